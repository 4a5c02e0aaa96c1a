/*
 * Drives one login. The random state, nonce and authorize address are fixed when the object is
 * built. run() starts a local listener that shares a future, opens the browser, then blocks until
 * that future is settled. The listener, a pasted address, cancel() or the timeout can each settle
 * it. A future settles only once, so the first source wins and later ones are ignored. The
 * parameters are then validated and exchanged for a session and a character list.
 */
package com.lanrovo.importer.jagex;

import com.lanrovo.importer.platform.BrowserLauncher;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The whole login, start to finish, behind one method: {@link #run()}.
 *
 * <p>Order matters. The loopback server is bound to the {@code state} <em>before</em> the browser
 * opens, so the page Jagex redirects to can never arrive ahead of the listener. The result is
 * validated — including the {@code state} — before anything touches Jagex's session API.
 *
 * <p>If the loopback server cannot be started, the listener is told so the user can paste the
 * address instead, and the flow keeps waiting for that pasted address.
 */
public final class JagexLogin {
    /** How long {@link #run()} waits for the login to come back. */
    public static final long TIMEOUT_MINUTES = 10L;

    /** Called on the thread running {@link #run()}. Implementations must marshal to the UI themselves. */
    public interface Listener {
        /**
         * Receives the loopback start failure message; run() calls it at most once.
         */
        void pasteNeeded(String message);
    }

    /** The outcome: a server session and the characters on the account. The token is not kept. */
    public static final class Result {
        private final String sessionId;
        /**
         * Kept as listCharacters returned it; never empty when run() builds the Result.
         */
        private final List<JagexCharacter> characters;

        Result(String sessionId, List<JagexCharacter> characters) {
            this.sessionId = sessionId;
            this.characters = characters;
        }

        public String getSessionId() {
            return sessionId;
        }

        public List<JagexCharacter> getCharacters() {
            return characters;
        }
    }

    private final BrowserLauncher browser;
    private final Listener listener;
    /**
     * Field initialisers run in order, so state and nonce exist before authUrl is built from them.
     */
    private final String state = JagexAuth.randomToken();
    private final String nonce = JagexAuth.randomToken();
    private final String authUrl = JagexAuth.buildAuthUrl(state, nonce);
    /**
     * The single meeting point for the loopback server, submitPastedAddress and cancel.
     */
    private final CompletableFuture<Map<String, String>> callback = new CompletableFuture<>();

    /**
     * volatile because cancel() reads it from another thread; it is set only while run() is inside
     * its try.
     */
    private volatile LoopbackServer server;
    /**
     * Covers a cancel() that arrives before or during the server start, which the check before
     * opening the browser catches.
     */
    private volatile boolean cancelled;

    public JagexLogin(BrowserLauncher browser) {
        // With no listener, a loopback start failure goes unreported and only a pasted address can
        // finish the login.
        this(browser, null);
    }

    public JagexLogin(BrowserLauncher browser, Listener listener) {
        this.browser = browser;
        this.listener = listener;
    }

    /** The exact URL the user may open or copy. */
    public String getAuthUrl() {
        return authUrl;
    }

    /** Opens the login page again. */
    public void reopenBrowser() throws JagexException {
        // Reuses the same authUrl, so the same state and nonce, and the running server and future,
        // still apply.
        browser.open(authUrl);
    }

    /**
     * Feeds an address pasted by the user back into the running login. Full validation happens in
     * {@link #run()}; this only rejects at once text that is clearly not an address from this login.
     */
    public void submitPastedAddress(String text) throws JagexException {
        // Bad text throws at once and leaves the future untouched. Once the future is settled or
        // cancelled, complete has no effect, so a late paste is ignored.
        Map<String, String> params = parsePastedAddress(text, state);
        callback.complete(params);
    }

    /**
     * Pulls the callback parameters out of text that should be the login page's address. The text
     * must mention {@code localhost} and contain a {@code #} or {@code ?}. Only presence of a token
     * or error and the {@code state} are checked here; {@link JagexAuth#validateCallback} decides
     * whether the login succeeded.
     */
    static Map<String, String> parsePastedAddress(String text, String expectedState) throws JagexException {
        // Null and surrounding whitespace are tolerated.
        String t = text == null ? "" : text.trim();

        // The fragment is what holds the login token. Prefer it, fall back to the query.
        int hash = t.indexOf('#');
        int query = t.indexOf('?');
        int start = hash >= 0 ? hash : query;

        // The localhost test is a case-insensitive substring match anywhere in the text.
        if (start < 0 || !t.toLowerCase(Locale.ROOT).contains("localhost")) {
            throw new JagexException("That isn't the right address. After logging in, copy the whole address from"
                    + " your browser's address bar. It starts with http://localhost/#");
        }

        Map<String, String> params = JagexAuth.parseParams(t.substring(start + 1));
        // An address carrying only a code, with neither id_token nor error, is rejected here.
        if (!params.containsKey("error") && !params.containsKey("id_token")) {
            throw new JagexException("That address is incomplete. Copy the whole address from the address bar,"
                    + " including everything after the #.");
        }
        // An error response is passed through without a state check, for validateCallback to turn
        // into its message.
        if (!params.containsKey("error") && !expectedState.equals(params.get("state"))) {
            throw new JagexException("That address is from a different login. Use the address from the login page this"
                    + " window opened, or press \"Open login page again\".");
        }
        return params;
    }

    /** Cancels the wait. Safe to call from any thread; the in-flight {@link #run()} unblocks. */
    public void cancel() {
        // The flag is set before the future is cancelled. run() then sees the cancel either at its
        // check after the server start or as a CancellationException from get.
        cancelled = true;
        callback.cancel(true);
        // Read once into a local, so run() clearing the field at the same moment cannot cause a
        // null dereference.
        LoopbackServer s = server;
        if (s != null) {
            s.stop();
        }
    }

    /** Runs the full flow. Blocking: call from a worker thread, never the UI one. */
    public Result run() throws JagexException {
        // Published before start so cancel() can stop it even while starting.
        LoopbackServer s = new LoopbackServer(state, callback);
        server = s;
        try {
            try {
                s.start();
            } catch (JagexException e) {
                // Not fatal: the user can still log in by pasting the address, so offer it.
                if (listener != null) {
                    listener.pasteNeeded(e.getMessage());
                }
            }

            if (cancelled) {
                throw new JagexException("Cancelled.");
            }

            // If opening the browser throws, the exception leaves run() and the finally block
            // stops the server.
            browser.open(authUrl);

            Map<String, String> params;
            try {
                // Waits at most TIMEOUT_MINUTES, 10 by default, for whichever source settles the
                // future first.
                params = callback.get(TIMEOUT_MINUTES, TimeUnit.MINUTES);
            } catch (TimeoutException e) {
                throw new JagexException("The login took longer than " + TIMEOUT_MINUTES + " minutes. Please start again.");
            } catch (CancellationException e) {
                throw new JagexException("Cancelled.");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new JagexException("Cancelled.");
            } catch (ExecutionException e) {
                // The future was settled with an exception; its cause's message is appended to the
                // user text.
                throw new JagexException("The login failed: " + e.getCause().getMessage(), e.getCause());
            }

            // Give the browser a moment before the server stops.
            sleepQuietly(500);
            // stop() is called here and again in finally, so it must tolerate repeated calls.
            s.stop();

            // Each step feeds the next: the token goes into createSession, and the session id goes
            // into listCharacters. Any failure throws and skips the rest.
            String idToken = JagexAuth.validateCallback(params, state, nonce);
            String sessionId = JagexAuth.createSession(idToken);
            List<JagexCharacter> characters = JagexAuth.listCharacters(sessionId);
            if (characters.isEmpty()) {
                throw new JagexException("This Jagex account has no characters yet."
                        + " Create a character in the Jagex Launcher first, then try again.");
            }
            return new Result(sessionId, characters);
        } finally {
            // Runs on every exit, including cancel, timeout and failed validation.
            s.stop();
            // Cleared so a later cancel() no longer reaches this finished server.
            server = null;
        }
    }

    private static void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag instead of throwing, so the login continues without losing
            // the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
