package com.lanrovo.importer.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrovo.importer.Config;
import com.lanrovo.importer.TestServer;
import com.lanrovo.importer.jagex.FakeJagex;
import com.lanrovo.importer.jagex.JagexException;
import com.lanrovo.importer.platform.BrowserLauncher;

import java.awt.Component;
import java.awt.Container;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;

import org.junit.jupiter.api.Test;

/** Drives the real window from the ticket code to "Sent to your ticket", as a user does. */
class MainWindowTest {
    /** Plays the browser: Jagex sends it back to localhost, whose page posts the fragment to /capture. */
    private static final class Browser extends BrowserLauncher {
        @Override
        public void open(String url) throws JagexException {
            try {
                FakeJagex.capture(FakeJagex.fragmentFor(url));
            } catch (Exception e) {
                throw new JagexException("The test browser failed.", e);
            }
        }
    }

    @Test
    void sendsThePickedCharacterToTheTicket() throws Exception {
        try (TestServer bot = new TestServer(0); TestServer jagex = FakeJagex.start()) {
            bot.answer("GET /codes/ABCD2345", 200, "{\"job\":42,\"expiresInSeconds\":900}")
                    .answer("POST /submissions", 201, "{\"id\":\"sub-1\"}")
                    .answer("GET /submissions/sub-1", 200, "{\"status\":\"delivered\",\"message\":\"Posted.\"}");
            System.setProperty(Config.API_URL_PROPERTY, bot.url());
            AtomicReference<MainWindow> window = new AtomicReference<>();
            SwingUtilities.invokeAndWait(() -> {
                window.set(new MainWindow(null, new Browser(), false));
                window.get().setVisible(true);
            });
            try {
                Container root = window.get().getContentPane();
                JTextField code = find(root, JTextField.class,
                        f -> "XXXX-XXXX".equals(f.getClientProperty("JTextField.placeholderText")));
                SwingUtilities.invokeAndWait(() -> code.setText("abcd-2345"));
                click(root, "Log in with Jagex");
                click(root, "Zezima");
                click(root, "Send to my ticket");
                find(root, JLabel.class, l -> String.valueOf(l.getText()).contains("Sent to your ticket"));
                assertTrue(bot.requests.stream().anyMatch(r -> r.startsWith("POST /submissions")
                        && r.contains("\"code\":\"ABCD2345\",\"rsn\":\"Zezima\",\"sessionId\":\"sid-1\",\"accountId\":\"111\"")));
            } finally {
                SwingUtilities.invokeAndWait(() -> window.get().dispose());
            }
        }
    }

    @Test
    void nameFieldsKeepTypedSpacesAndTrimAndCapPastedText() throws Exception {
        JTextField rsn = new JTextField();
        ((AbstractDocument) rsn.getDocument()).setDocumentFilter(new MainWindow.MaxLengthFilter(12));
        for (String typed : new String[] {"I", "r", "o", "n", " ", "G"}) {
            rsn.getDocument().insertString(rsn.getDocument().getLength(), typed, null);
        }
        assertEquals("Iron G", rsn.getText());
        rsn.setText("  Zezima the Great  ");
        assertEquals("Zezima the G", rsn.getText());
    }

    /** Waits until an enabled button with this text shows, then clicks it. */
    private static void click(Container root, String text) throws Exception {
        AbstractButton b = find(root, AbstractButton.class, x -> text.equals(x.getText()) && x.isEnabled());
        SwingUtilities.invokeAndWait(b::doClick);
    }

    /** Waits up to 20 seconds for a showing component of this type that matches. */
    private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) throws Exception {
        for (int i = 0; i < 200; i++) {
            AtomicReference<T> found = new AtomicReference<>();
            SwingUtilities.invokeAndWait(() -> found.set(search(root, type, match)));
            if (found.get() != null) {
                return found.get();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Nothing on screen matched, waiting for a " + type.getSimpleName());
    }

    private static <T extends Component> T search(Container c, Class<T> type, Predicate<T> match) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && child.isShowing() && match.test(type.cast(child))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T t = search((Container) child, type, match);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
