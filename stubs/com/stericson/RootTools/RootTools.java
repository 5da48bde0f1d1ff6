/*
 * All state is static and shared by every caller, so a test sets access and output first, then
 * reads getCommands and clears them before the next test.
 */
package com.stericson.RootTools;

import com.stericson.RootTools.exceptions.RootToolsException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * Stand-in for RootTools, the root shell of a rooted device. This machine has no rooted device:
 * root access is not given unless a test grants it, and no command is run. The commands sent are
 * kept for a test to read; the shell answers with no lines unless a test sets the lines it prints.
 */
public class RootTools {

    private static boolean sAccessGiven = false;

    private static final List<String> sCommands = new ArrayList<String>();

    private static List<String> sOutput = new ArrayList<String>();

    public static synchronized boolean isAccessGiven() {
        return sAccessGiven;
    }

    public static synchronized void setAccessGiven(boolean accessGiven) {
        sAccessGiven = accessGiven;
    }

    /**
     * Keeps the command and returns the lines set by {@link #setShellOutput(String...)}.
     */
    public static synchronized List<String> sendShell(String command, int timeout)
            throws IOException, RootToolsException, TimeoutException {
        sCommands.add(command);
        return new ArrayList<String>(sOutput);
    }

    /**
     * The commands sent so far, oldest first.
     */
    public static synchronized List<String> getCommands() {
        return new ArrayList<String>(sCommands);
    }

    public static synchronized void clearCommands() {
        sCommands.clear();
    }

    /**
     * The lines the shell prints for each later command.
     */
    public static synchronized void setShellOutput(String... lines) {
        sOutput = new ArrayList<String>(Arrays.asList(lines));
    }
}
