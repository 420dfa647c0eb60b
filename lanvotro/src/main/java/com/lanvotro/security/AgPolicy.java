package com.lanvotro.security;

import java.security.AccessController;
import java.security.CodeSource;
import java.security.Permission;
import java.security.Permissions;
import java.security.Policy;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;

/**
 * The test-case security policy. While it is enabled, the code under test is
 * granted what the policy it replaces grants, plus the auxiliary permissions
 * that tests add; while it is disabled, it grants what that policy grants.
 * Install it with <code>Policy.setPolicy(new AgPolicy(Policy.getPolicy()))</code>.
 */
public class AgPolicy extends Policy {

    /** The code source of the classes the library generates for user code. */
    public static final CodeSource USER_CODE = new CodeSource(null, (Certificate[]) null);

    private static boolean testCasePolicyEnabled;

    private final Policy parent;

    private final Permissions auxiliary = new Permissions();

    public AgPolicy(Policy parent) {
        this.parent = parent;
    }

    public static void setEnableTestCasePolicy(boolean enable) {
        testCasePolicyEnabled = enable;
    }

    /** Runs the action with the library's own privileges. */
    public static Object doPrivilegedAction(PrivilegedAction action) {
        return AccessController.doPrivileged(action);
    }

    public synchronized void addAuxiliaryPermission(Permission permission) {
        auxiliary.add(permission);
    }

    public synchronized boolean implies(ProtectionDomain domain, Permission permission) {
        if (testCasePolicyEnabled && auxiliary.implies(permission)) {
            return true;
        }
        return parent == null || parent.implies(domain, permission);
    }
}
