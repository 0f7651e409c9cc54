/*
 * Counts how many of the given paths FR.se returns true for, making one native call per path. An
 * error thrown by that call is caught, so that path counts as not existing.
 */
package com.misarel.everisk.util;

public final class RootChecker {

    public static boolean isExistingFile(String filePath) {
        boolean exists = false;
        // Throwable is caught, not just Exception, so an UnsatisfiedLinkError from the native call
        // also yields false.
        try {
            if (FR.se(filePath)) {
                exists = true;
                StringBuilder sb = new StringBuilder();
                sb.append("FileNative.checkForRoot() filePath ");
                sb.append(filePath);
                sb.append(" exists");
            }
        } catch (Throwable th) {
            th.printStackTrace();
            StringBuilder sb2 = new StringBuilder();
            sb2.append("FileNative.checkForRoot()->Error#");
            sb2.append(th.toString());
        }
        return exists;
    }

    /**
     * isExistingFile already catches its own errors, so this catch only sees failures of the loop
     * itself; a null array, for example, returns 0.
     */
    public static int countExistingFiles(String[] pathsArg) {
        int i = 0;
        try {
            for (String path : pathsArg) {
                if (isExistingFile(path)) {
                    i++;
                }
            }
        } catch (Throwable th) {
            StringBuilder sb = new StringBuilder();
            sb.append("FileNative.checkForRoot()->Error#");
            sb.append(th.getMessage());
        }
        return i;
    }
}
