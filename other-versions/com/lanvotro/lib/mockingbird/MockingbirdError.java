package com.lanvotro.lib.mockingbird;

public class MockingbirdError extends Error
{

    /**
     * @param t the exception that occurred
     */
    public MockingbirdError(Throwable t)
    {
        super(t);
    }

    /**
     * @param detailMessage description of the fault
     */
    public MockingbirdError(String detailMessage)
    {
        super(detailMessage);
    }

    /**
     * @param detailMessage description of the fault
     * @param t the exception that occurred
     */
    public MockingbirdError(String detailMessage, Throwable t)
    {
        super(detailMessage, t);
    }
}
