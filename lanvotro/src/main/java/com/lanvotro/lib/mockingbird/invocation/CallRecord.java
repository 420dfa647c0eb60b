package com.lanvotro.lib.mockingbird.invocation;

import java.lang.reflect.Member;

/**
 * Records the signature object members, parameters, and return value from one
 * call.
 * 
 */
public class CallRecord {

    /**
     * Construct a new recording of a particular method call.
     * @param member The member called.
     * @param thisObject The object from which the member is being called or the
     *            class if this is a static call.
     * @param params The method parameters.
     * @param returnValue The returnValue (or a VoidPlaceHolder if the call is
     *            void) intercepted from the call.
     */
    public CallRecord(Member member, Object thisObject, Object[] params, Object returnValue) {
        this.member = member;
        this.thisObject = thisObject;
        // The array is stored as passed, not copied, so later changes by the caller show through
        // getParams.
        this.params = params;
        this.returnValue = returnValue;
    }

    public Member getMember() {
        return member;
    }

    private final Member member;


    public Object[] getParams() {
        return params;
    }

    private final Object[] params;


    public Object getThisObject() {
        return thisObject;
    }

    private final Object returnValue;


    public Object getReturnValue() {
        return returnValue;
    }

    private final Object thisObject;


    public CallRecord getNext() {
        return next;
    }


    public void setNext(CallRecord next) {
        this.next = next;
    }

    /**
     * Link to a following record, forming a singly linked chain; it stays null until setNext is
     * called.
     */
    private CallRecord next;


}
