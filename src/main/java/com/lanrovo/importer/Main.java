/*
 * The start: sets up the look, then opens the one window on the Swing thread with the ticket code
 * from the command line or from the remote session.
 */
package com.lanrovo.importer;

import com.formdev.flatlaf.FlatDarkLaf;
import com.lanrovo.importer.platform.BrowserLauncher;
import com.lanrovo.importer.ui.MainWindow;

import javax.swing.SwingUtilities;

/**
 * Starts the LCG Importer.
 *
 * <p>The ticket code is the first argument, or else {@code APPSTREAM_SESSION_CONTEXT}; AWS AppStream
 * sets that and {@code AppStream_Session_ID} in its sessions.
 */
public final class Main {
    private Main() {}

    public static void main(String[] args) {
        String code = args.length > 0 ? args[0] : System.getenv("APPSTREAM_SESSION_CONTEXT");
        boolean appStream = System.getenv("AppStream_Session_ID") != null;
        FlatDarkLaf.setup();
        SwingUtilities.invokeLater(() -> new MainWindow(code, new BrowserLauncher(), appStream).setVisible(true));
    }
}
