package com.lanvotro.lib.mockingbird.invocation;

import java.lang.reflect.Member;

/**
 * Holds the global flag that tells whether mock methods in the current
 * verifyCallsIn are executed in "verify" mode or in "recpb" mode.
 * 
 */
public abstract class VerificationMode {

    public interface VerificationMember {

        Class getTargetClass();

        Member switchMember(Member member);
    };

    /**
     * Defines whether methods defined in the current Mockingbird test verify
     * section are to be executed in verification mode.
     */
    private static boolean isOn;

    /**
     * Determines whether methods defined in the current Mockingbird test verify
     * section are to be executed in verification mode.
     * @return Returns true if Mockingbird is executing a method in "verify"
     *         mode, false if it is in "recpb" mode.
     */
    public static boolean isOn() {
        return isOn;
    }

    /**
     * Make the constructor private, since this class should be used completely
     * statically.
     */
    private VerificationMode() {
        // Not used
    }

    /**
     * Used to define whether any mock methods executed during the current
     * verifyCallsIn are "recpb" or "verify" methods.
     * @param isOn The new value of "on". If "on" is "true", then method
     *            calls are "verification" method calls. If it's false, then
     *            they are "recpb" calls.
     */
    public static void setOn(boolean isOn) {
        // A single static flag shared by every thread. It keeps its value until setOn is called
        // again.
        VerificationMode.isOn = isOn;
    }


}
