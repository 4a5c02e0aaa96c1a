/*
 * Opens an address in the system's browser: through java.awt.Desktop where the platform supports
 * browsing, else through the system's own opener.
 */
package com.lanrovo.importer.platform;

import com.lanrovo.importer.jagex.JagexException;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.Locale;

/**
 * The user's browser.
 */
public class BrowserLauncher {
    /** Opens {@code url} in the browser; a failure becomes a sentence for the user. */
    public void open(String url) throws JagexException {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
                return;
            }
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            String[] command = os.contains("win") ? new String[] {"rundll32", "url.dll,FileProtocolHandler", url}
                    : os.contains("mac") ? new String[] {"open", url}
                    : new String[] {"xdg-open", url};
            new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        } catch (IOException | RuntimeException e) {
            throw new JagexException("Couldn't open your browser. Check that this computer has a default browser,"
                    + " then try again.", e);
        }
    }
}
