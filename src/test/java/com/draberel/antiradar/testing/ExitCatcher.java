/*
 * Swaps in a security manager whose checkExit throws, so a System.exit inside the given code
 * surfaces as an exception carrying the status. The previous manager is restored afterwards,
 * however the code ends.
 */
package com.draberel.antiradar.testing;

import java.security.Permission;

/**
 * Runs code that ends the process with System.exit (AntiRadarSystem.exit) and returns the exit
 * status instead of letting it stop the test JVM; -1 when the code did not exit.
 */
public final class ExitCatcher {

    public interface Code {
        void run() throws Exception;
    }

    /**
     * A SecurityException, as checkExit is allowed to throw, so System.exit is abandoned rather
     * than ending the JVM.
     */
    private static final class ExitException extends SecurityException {
        final int status;

        ExitException(int status) {
            super("System.exit(" + status + ")");
            this.status = status;
        }
    }

    private ExitCatcher() {}

    @SuppressWarnings("removal")
    public static int exitStatusOf(Code code) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Every other permission check passes, so only exiting is blocked.
            @Override public void checkPermission(Permission permission) {}
            @Override public void checkPermission(Permission permission, Object context) {}
            @Override public void checkExit(int status) { throw new ExitException(status); }
        });
        try {
            code.run();
            return -1;
        } catch (Throwable thrown) {
            // The exit may be wrapped by code between System.exit and this call, so the whole
            // cause chain is searched.
            for (Throwable cause = thrown; cause != null; cause = cause.getCause()) {
                if (cause instanceof ExitException) {
                    return ((ExitException) cause).status;
                }
            }
            throw thrown instanceof RuntimeException ? (RuntimeException) thrown : new RuntimeException(thrown);
        } finally {
            System.setSecurityManager(previous);
        }
    }
}
