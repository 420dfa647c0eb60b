package com.lanvotro.lib.mockingbird.invocation;

import java.lang.reflect.Member;

/**
 * The InvocationHandler handles interception of method calls via the
 * Interceptor facility and returns the proper return value when a stubbed
 * method is intercepted.
 * 
 */
public interface InvocationHandler {

    /**
     * Stops any threads that may be associated with the
     * <code>InvocationHandler</code>. Sometimes this may come at great cost to
     * performance, so this should be used carefully.
     */
    void stopThread();

    /**
     * Records a method invocation. During playback, if the record method exists
     * in the record tape, the next return value from the tape will be returned.
     * If the object is being recorded (i.e., the real behavior is to be
     * serialized to the record tape, then invoke should be called on the method
     * and returnValue will be ignored.
     * @param record The record of the method call.
     */
    void recordCall(CallRecord record, boolean verifying);

    /**
     * Invokes a method, recording the method invocation. During playback, if
     * the invoke method exists in the tape, the next return value from the tape
     * will be returned. If the object is being recorded (i.e., the real
     * behavior is to be serialized to the record tape, then invoke should be
     * called on the method and returnValue will be ignored.
     * @param member The member called.
     * @param thisObject The object from which the member is being called.
     * @param params The method parameters. This includes the stub throw
     *            exception as the last parameter.
     * @param className The actual class (or interface) that contains the
     *            member.
     * @param methodName The name of the method.
     * @param descriptor The method descriptor.
     * @return returnValue The returnValue (or a VoidPlaceHolder if the call is
     *         void) intercepted from the call. If throwException on the stub is
     *         set to true, this should be cast as a Throwable and thrown.
     * @throws Throwable Thrown only by unit test code.
     */
    Object invoke(Member member, Object thisObject, Object[] params, String className, String methodName, String descriptor) throws Throwable;

}
