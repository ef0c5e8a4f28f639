/*
 * Runs a shell command through su and reports its exit code. It also caches a positive root check
 * so later calls skip the shell.
 */
package com.valvonex.sdwan.utils;

import com.valvonex.sdwan.DebugUtils;

import java.io.DataOutputStream;
import java.io.IOException;

public class RootUtils {

    /**
     * Only a successful probe sets this, so failed checks are retried on every call.
     */
    private static boolean haveRoot = false;

    /**
     * Returns the su process exit code, or -1 when starting, writing or waiting fails.
     */
    public static int runShellCommand(String cmd) {
        int ret = -1;
        Process process = null;
        DataOutputStream shellInput = null;
        try {
            try {
                process = Runtime.getRuntime().exec("su");
                shellInput = new DataOutputStream(process.getOutputStream());

                DebugUtils.log("SenseUtils: ", cmd);
                shellInput.writeBytes(cmd + "\n");
                shellInput.flush();
                // Sending exit ends the su shell so that waitFor can return instead of blocking on
                // an open shell.
                shellInput.writeBytes("exit\n");
                shellInput.flush();

                process.waitFor();
                ret = process.exitValue();
                return ret;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            if (shellInput != null) {
                try {
                    shellInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    public static boolean hasRootAccess() {
        if (!haveRoot) {
            // Only exit code 0 counts as success; su refusing root exits with another code.
            if (runShellCommand("echo test") == 0) {
                DebugUtils.log("SenseUtils: ", "have root!");
                haveRoot = true;
            } else {
                DebugUtils.log("SenseUtils: ", "not root!");
            }
        } else {
            DebugUtils.log("SenseUtils: ", "mHaveRoot = true, have root!");
        }

        return haveRoot;
    }

}
