/*
 * A MockingbirdError subtype that only adds a message constructor.
 */
package com.lanvotro.lib;

import com.lanvotro.lib.mockingbird.MockingbirdError;

public class TestException extends MockingbirdError
{
    public TestException(String msg)
    {
        super(msg);
    }

}
