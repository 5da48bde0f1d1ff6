/*
 * Checked, so every caller of sendShell must catch or declare it.
 */
package com.stericson.RootTools.exceptions;

/**
 * Stand-in for RootTools' exception for a failed root shell command (see RootTools).
 */
public class RootToolsException extends Exception {

    private static final long serialVersionUID = 1L;

    public RootToolsException(String message) {
        super(message);
    }
}
