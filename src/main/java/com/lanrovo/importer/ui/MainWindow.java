package com.lanrovo.importer.ui;

import com.lanrovo.importer.Config;
import com.lanrovo.importer.TicketCode;
import com.lanrovo.importer.api.ApiException;
import com.lanrovo.importer.api.ImporterApi;
import com.lanrovo.importer.jagex.JagexCharacter;
import com.lanrovo.importer.jagex.JagexException;
import com.lanrovo.importer.jagex.JagexLogin;
import com.lanrovo.importer.platform.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * The whole importer UI: one window, four screens (card layout).
 *
 *   start      ticket code, the login button, a safety note below it.
 *   waiting    progress bar, tips, and the "paste the address from your
 *              browser" fallback for when the {@code http://localhost/#code=}
 *              redirect doesn't arrive.
 *   character  the character list Jagex returned; a character without a name
 *              shows a name box.
 *   result     "Sending…", "Sent to your ticket", "Received", or the failure
 *              with a retry.
 *
 * Runs on the Swing EDT. All network and login work happens on worker threads
 * and every UI touch goes back through {@code invokeLater}.
 */
public final class MainWindow extends JFrame {

    private static final String START = "start", WAITING = "waiting",
            CHARACTER = "character", RESULT = "result";

    /** How long to wait for the bot's confirmation, in seconds (one poll every two seconds). */
    private static final int POLL_SECONDS = 60;

    private final ImporterApi api = new ImporterApi();
    private final BrowserLauncher browser;

    /** True when this runs inside a remote AppStream session. */
    private final boolean appStream;

    private final CardLayout cards = new CardLayout();
    private final JPanel content = new JPanel(cards);
    private final StepBar stepBar = new StepBar();

    // ---- start screen ----
    private final JTextField codeField = new JTextField();
    private final JLabel codeStatus = Theme.small("");
    private final JLabel startError = Theme.wrapped("", Theme.ERROR, 0f);
    private final JButton loginButton = Theme.primary("Log in with Jagex");
    private final JButton recheckButton = Theme.link("Check again");
    private final JLabel safetyNote = Theme.small("The importer sends your character's details straight to our bot. Never "
            + "post login details, a Session ID or an Account ID in a chat or a DM, also not in your ticket.");

    // ---- waiting screen ----
    private final JLabel waitingError = Theme.wrapped("", Theme.ERROR, 0f);
    private final JPanel pasteCard = Theme.card(null, Theme.SURFACE);
    private final JLabel pasteTitle = Theme.heading("");
    private final JLabel pasteText = Theme.small("");
    private final JTextField pasteField = new JTextField();
    private final JButton pasteLink = Theme.link("Browser shows an error page after logging in?");

    // ---- character screen ----
    private final JPanel characterList = Theme.transparent(null);
    private final JTextField rsnField = new JTextField();
    private final JPanel rsnRow = Theme.transparent(null);
    private final JPasswordField pinField = new JPasswordField();
    private final JLabel characterError = Theme.wrapped("", Theme.ERROR, 0f);
    private final JButton sendButton = Theme.primary("Send to my ticket");

    // ---- result screen ----
    private final JPanel resultPanel = Theme.transparent(null);

    // ---- state ----
    private String code;

    /** The lookup result for the current code (job, expiry), null until verified. */
    private ImporterApi.CodeInfo codeInfo;

    /** Stale lookups must not paint over a newer code the user is typing. */
    private final AtomicInteger codeCheckSeq = new AtomicInteger();

    private JagexLogin login;
    private String sessionId;
    private List<JagexCharacter> characters = new ArrayList<>();
    private JagexCharacter selected;

    public MainWindow(String initialCode, BrowserLauncher browser, boolean appStream) {
        super("LCG Importer");
        this.browser = browser;
        this.appStream = appStream;

        // Title-bar/taskbar icon.
        List<Image> icons = new ArrayList<>();
        for (String name : new String[] {"icon.png", "icon-256.png"}) {
            BufferedImage img = Theme.image(name);
            if (img != null) {
                icons.add(img);
            }
        }
        if (!icons.isEmpty()) {
            setIconImages(icons);
        }

        setDefaultCloseOperation(EXIT_ON_CLOSE);

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(Theme.BG);
        root.setBorder(Theme.padding(18, 26, 12, 26));
        root.add(buildHeader(), BorderLayout.NORTH);

        content.setOpaque(false);
        content.add(buildStart(), START);
        content.add(buildWaiting(), WAITING);
        content.add(buildCharacter(), CHARACTER);
        content.add(scroll(resultPanel), RESULT);
        root.add(content, BorderLayout.CENTER);
        root.add(buildFooter(), BorderLayout.SOUTH);
        setContentPane(root);

        // The content cards scroll if the window gets cramped.
        setMinimumSize(new Dimension(540, 700));
        setSize(560, 740);
        setLocationRelativeTo(null);

        if (initialCode != null) {
            codeField.setText(TicketCode.format(initialCode));
            if (appStream) {
                // In a remote session the code arrives ready-made; it can't be edited.
                codeField.setEditable(false);
            }
        }
        show(START);
        updateCode();
    }

    // ===== Shell ============================================================

    private JComponent buildHeader() {
        JPanel header = Theme.transparent(null);
        header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));

        JLabel logo = new JLabel(Theme.scaled(Theme.image("lcg_logo.png"), 250));
        logo.setAlignmentX(Component.CENTER_ALIGNMENT);
        header.add(logo);
        header.add(Box.createVerticalStrut(10));
        stepBar.setAlignmentX(Component.CENTER_ALIGNMENT);
        stepBar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46));
        header.add(stepBar);
        header.add(Box.createVerticalStrut(14));
        return header;
    }

    private JComponent buildFooter() {
        JPanel footer = Theme.transparent(new BorderLayout());
        footer.setBorder(Theme.padding(8, 0, 0, 0));

        // The version shows which build a customer runs.
        JLabel version = new JLabel("LCG Importer " + Config.version()
                + (appStream ? " · remote session" : ""));
        version.setForeground(new Color(0x6B7480));
        version.setFont(Theme.base().deriveFont(Theme.base().getSize2D() - 1f));
        footer.add(version, BorderLayout.WEST);

        JButton guide = Theme.link("Guide");
        guide.addActionListener(e -> openQuietly(Config.GUIDE_URL));
        // Not offered in a remote session.
        if (!appStream) {
            footer.add(guide, BorderLayout.EAST);
        }
        return footer;
    }

    private JComponent buildStart() {
        JPanel p = column();
        p.add(Theme.title("Give a worker access"));
        p.add(Box.createVerticalStrut(6));
        p.add(Theme.body("You log in on Jagex's own website. The worker only gets access to the one "
                + "character you pick here. Your email, password and 2FA code stay with Jagex."));
        p.add(Box.createVerticalStrut(18));

        JPanel codeCard = Theme.card(null, Theme.SURFACE);
        codeCard.setLayout(new BoxLayout(codeCard, BoxLayout.Y_AXIS));
        codeCard.add(Theme.heading("Ticket code"));
        codeCard.add(Box.createVerticalStrut(4));
        codeCard.add(Theme.small("In your ticket, press Submit Credentials, then Use the importer."));
        codeCard.add(Box.createVerticalStrut(10));
        codeField.setFont(Theme.mono(22f));
        codeField.setForeground(Theme.GOLD);
        codeField.setHorizontalAlignment(JTextField.CENTER);
        codeField.putClientProperty("JTextField.placeholderText", "XXXX-XXXX");
        codeField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 52));
        ((AbstractDocument) codeField.getDocument()).setDocumentFilter(new MaxLengthFilter(12));
        codeField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateCode();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateCode();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateCode();
            }
        });
        codeField.addActionListener(e -> {
            if (loginButton.isEnabled()) {
                startLogin();
            }
        });
        codeCard.add(codeField);
        codeCard.add(Box.createVerticalStrut(8));
        codeCard.add(codeStatus);
        recheckButton.addActionListener(e -> updateCode());
        recheckButton.setVisible(false);
        codeCard.add(recheckButton);
        Theme.alignLeft(codeCard);
        for (Component c : codeCard.getComponents()) {
            ((JComponent) c).setAlignmentX(Component.LEFT_ALIGNMENT);
        }
        p.add(codeCard);
        p.add(Box.createVerticalStrut(18));

        loginButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        loginButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
        loginButton.addActionListener(e -> startLogin());
        p.add(loginButton);
        p.add(Box.createVerticalStrut(10));
        p.add(safetyNote);
        p.add(Box.createVerticalStrut(8));
        p.add(startError);
        startError.setVisible(false);
        return scroll(p);
    }

    private JComponent buildWaiting() {
        JPanel p = column();
        p.add(Theme.title("Log in on Jagex's website"));
        p.add(Box.createVerticalStrut(6));
        p.add(Theme.body("We opened Jagex's login page in your browser. Log in with your Jagex "
                + "account email and password, and enter the code Jagex sends you. Then come back to this window."));
        p.add(Box.createVerticalStrut(20));

        JProgressBar bar = new JProgressBar();
        bar.setIndeterminate(true);
        bar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 6));
        bar.setPreferredSize(new Dimension(100, 6));
        p.add(bar);
        p.add(Box.createVerticalStrut(20));

        JPanel tips = Theme.card(null, Theme.SURFACE);
        tips.setLayout(new BoxLayout(tips, BoxLayout.Y_AXIS));
        tips.add(Theme.heading("Check the address bar"));
        tips.add(Box.createVerticalStrut(4));
        tips.add(Theme.small("The login page must be on account.jagex.com. Never enter your Jagex "
                + "login anywhere else."));
        Theme.alignLeft(tips);
        p.add(tips);
        p.add(Box.createVerticalStrut(16));

        JPanel row = Theme.transparent(new FlowLayout(FlowLayout.LEFT, 0, 0));
        JButton again = Theme.secondary("Open login page again");
        again.addActionListener(e -> {
            if (login != null) {
                try {
                    login.reopenBrowser();
                } catch (JagexException ex) {
                    showWaitingError(ex.getMessage());
                }
            }
        });
        // Not offered in a remote session.
        JButton copy = Theme.secondary("Copy login link");
        copy.addActionListener(e -> {
            if (login != null) {
                copyToClipboard(login.getAuthUrl());
                copy.setText("Copied");
                Timer t = new Timer(1500, ev -> copy.setText("Copy login link"));
                t.setRepeats(false);
                t.start();
            }
        });
        JButton cancel = Theme.link("Cancel");
        cancel.addActionListener(e -> cancelLogin());
        row.add(again);
        row.add(Box.createHorizontalStrut(8));
        if (!appStream) {
            row.add(copy);
            row.add(Box.createHorizontalStrut(8));
        }
        row.add(cancel);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(row);
        p.add(Box.createVerticalStrut(14));

        // Paste fallback, hidden until needed: the user pastes the localhost
        // address the browser ended on after logging in.
        pasteCard.setLayout(new BoxLayout(pasteCard, BoxLayout.Y_AXIS));
        pasteCard.add(pasteTitle);
        pasteCard.add(Box.createVerticalStrut(4));
        pasteCard.add(pasteText);
        pasteCard.add(Box.createVerticalStrut(10));
        JPanel pasteRow = Theme.transparent(new BorderLayout(8, 0));
        pasteField.putClientProperty("JTextField.placeholderText", "http://localhost/#code=...");
        pasteField.addActionListener(e -> submitPastedAddress());
        pasteRow.add(pasteField, BorderLayout.CENTER);
        JButton pasteButton = Theme.primary("Continue");
        pasteButton.addActionListener(e -> submitPastedAddress());
        pasteRow.add(pasteButton, BorderLayout.EAST);
        pasteRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46));
        pasteCard.add(pasteRow);
        for (Component c : pasteCard.getComponents()) {
            ((JComponent) c).setAlignmentX(Component.LEFT_ALIGNMENT);
        }
        pasteCard.setVisible(false);
        p.add(pasteCard);

        pasteLink.addActionListener(e -> showPasteBox(null));
        p.add(pasteLink);
        p.add(Box.createVerticalStrut(12));

        waitingError.setVisible(false);
        p.add(waitingError);
        return scroll(p);
    }

    private void showPasteBox(String reason) {
        if (reason != null) {
            pasteTitle.setText("One extra step on this computer");
            Theme.setWrappedText(pasteText, reason + " No problem: after logging in, your browser shows a "
                    + "page that can't load. Copy the whole address from the address bar (it starts "
                    + "with http://localhost/#) and paste it here. Only paste it into this window.");
        } else {
            pasteTitle.setText("Paste the address instead");
            Theme.setWrappedText(pasteText, "If your browser shows a page that can't load after logging "
                    + "in, copy the whole address from the address bar (it starts with http://localhost/#) "
                    + "and paste it here.");
        }
        pasteCard.setVisible(true);
        pasteLink.setVisible(false);
        pasteCard.revalidate();
        pasteField.requestFocusInWindow();
    }

    private void submitPastedAddress() {
        JagexLogin l = login;
        if (l == null) {
            return;
        }
        try {
            l.submitPastedAddress(pasteField.getText());
            waitingError.setVisible(false);
        } catch (JagexException ex) {
            showWaitingError(ex.getMessage());
        }
    }

    private JComponent buildCharacter() {
        JPanel p = column();
        p.add(Theme.title("Pick the character"));
        p.add(Box.createVerticalStrut(6));
        p.add(Theme.body("Choose the character this order is for. The worker can only log in to this one."));
        p.add(Box.createVerticalStrut(14));

        characterList.setLayout(new BoxLayout(characterList, BoxLayout.Y_AXIS));
        p.add(characterList);
        p.add(Box.createVerticalStrut(10));

        rsnRow.setLayout(new BoxLayout(rsnRow, BoxLayout.Y_AXIS));
        rsnRow.add(Theme.heading("Character name (RSN)"));
        rsnRow.add(Box.createVerticalStrut(4));
        rsnRow.add(Theme.small("This character has no name on Jagex's list. Type the name you see in game."));
        rsnRow.add(Box.createVerticalStrut(6));
        rsnField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        ((AbstractDocument) rsnField.getDocument()).setDocumentFilter(new MaxLengthFilter(12));
        rsnRow.add(rsnField);
        rsnRow.add(Box.createVerticalStrut(12));
        Theme.alignLeft(rsnRow);
        for (Component c : rsnRow.getComponents()) {
            ((JComponent) c).setAlignmentX(Component.LEFT_ALIGNMENT);
        }
        rsnRow.setVisible(false);
        p.add(rsnRow);

        p.add(Theme.heading("Bank PIN (optional)"));
        p.add(Box.createVerticalStrut(4));
        p.add(Theme.small("Only if the worker needs to open your bank for this order."));
        p.add(Box.createVerticalStrut(6));
        pinField.setMaximumSize(new Dimension(140, 40));
        pinField.setPreferredSize(new Dimension(140, 40));
        pinField.setFont(Theme.mono(18f));
        ((AbstractDocument) pinField.getDocument()).setDocumentFilter(new DigitsFilter(4));
        p.add(pinField);
        p.add(Box.createVerticalStrut(18));

        sendButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
        sendButton.addActionListener(e -> confirmCharacter());
        p.add(sendButton);
        p.add(Box.createVerticalStrut(8));
        JButton back = Theme.link("Start over");
        back.addActionListener(e -> startOver());
        p.add(back);
        p.add(Box.createVerticalStrut(8));

        characterError.setVisible(false);
        p.add(characterError);
        Theme.alignLeft(back, sendButton, pinField, characterList, rsnRow);
        return scroll(p);
    }

    // ===== Layout helpers ===================================================

    /** A transparent, vertical content column with the shared padding. */
    private JPanel column() {
        JPanel p = Theme.transparent(null);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(Theme.padding(0, 2, 8, 2));
        return p;
    }

    private JScrollPane scroll(JPanel inner) {
        for (Component c : inner.getComponents()) {
            if (c instanceof JComponent) {
                // Left-align every child so the column reads as one flow.
                ((JComponent) c).setAlignmentX(Component.LEFT_ALIGNMENT);
            }
        }
        // Content sits at the top and scrolls when it doesn't fit. The
        // holder tracks the viewport width so wrapped text wraps at the real
        // width (see WidthTrackingPanel).
        JPanel holder = new WidthTrackingPanel();
        holder.add(inner, BorderLayout.NORTH);
        JScrollPane sp = new JScrollPane(holder);
        sp.setBorder(BorderFactory.createEmptyBorder());
        sp.setOpaque(false);
        sp.getViewport().setOpaque(false);
        sp.getVerticalScrollBar().setUnitIncrement(16);
        sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        return sp;
    }

    private void show(String card) {
        cards.show(content, card);
        switch (card) {
            case START:
                stepBar.setCurrent(0);
                break;
            case WAITING:
                stepBar.setCurrent(1);
                break;
            case CHARACTER:
                stepBar.setCurrent(2);
                break;
            default:
                stepBar.setCurrent(3);
                break;
        }
    }

    // ===== Start: code field ================================================

    private void updateCode() {
        String normalized = TicketCode.normalize(codeField.getText());
        startError.setVisible(false);
        // Every change invalidates any lookup in flight, even for an
        // incomplete code — a stale "valid" must never re-enable the button.
        int seq = codeCheckSeq.incrementAndGet();
        codeInfo = null;
        recheckButton.setVisible(false);
        loginButton.setEnabled(false);
        if (normalized.isEmpty()) {
            code = null;
            setCodeStatus("Paste or type the 8-character code from your ticket.", Theme.MUTED);
            return;
        }
        if (!TicketCode.isValid(normalized)) {
            code = null;
            loginButton.setEnabled(false);
            setCodeStatus(normalized.length() < 8 ? "The code has 8 characters." : "That doesn't look like a ticket code. Check it in your ticket.",
                    Theme.MUTED);
            return;
        }
        code = normalized;
        // Ask the bot right away whether the code is known and still valid.
        loginButton.setEnabled(false);
        setCodeStatus("Checking the code…", Theme.MUTED);
        new Thread(() -> {
            try {
                ImporterApi.CodeInfo info = api.checkCode(normalized);
                SwingUtilities.invokeLater(() -> {
                    if (seq != codeCheckSeq.get()) {
                        return; // the field changed while we were asking
                    }
                    codeInfo = info;
                    long minutes = Math.max(1, info.expiresInSeconds / 60);
                    String job = info.job != null ? "job #" + info.job : "your ticket";
                    setCodeStatus("✓ Code for " + job + " (valid for " + minutes + " more minute" + (minutes == 1 ? "" : "s") + ")",
                            Theme.SUCCESS);
                    loginButton.setEnabled(true);
                });
            } catch (ApiException e) {
                SwingUtilities.invokeLater(() -> {
                    if (seq != codeCheckSeq.get()) {
                        return;
                    }
                    setCodeStatus(e.getMessage(), Theme.ERROR);
                    if (ApiException.NETWORK.equals(e.getError())) {
                        recheckButton.setVisible(true);
                    }
                });
            }
        }, "lcg-code-check").start();
    }

    private void setCodeStatus(String text, Color color) {
        codeStatus.setForeground(color);
        Theme.setWrappedText(codeStatus, text);
    }

    // ===== Start: Jagex login ===============================================

    private void startLogin() {
        if (code == null || codeInfo == null) {
            return;
        }
        waitingError.setVisible(false);
        startError.setVisible(false);
        pasteField.setText("");
        pasteCard.setVisible(false);
        pasteLink.setVisible(true);

        // JagexLogin reports when the callback may not arrive; show the paste
        // box then, unless a newer login has replaced this one.
        JagexLogin[] holder = new JagexLogin[1];
        JagexLogin l = new JagexLogin(browser, reason -> SwingUtilities.invokeLater(() -> {
            if (login == holder[0]) {
                showPasteBox(reason);
            }
        }));
        holder[0] = l;
        login = l;
        show(WAITING);

        new Thread(() -> {
            try {
                JagexLogin.Result r = l.run();
                SwingUtilities.invokeLater(() -> {
                    if (login != l) {
                        return; // cancelled while we were fetching
                    }
                    sessionId = r.getSessionId();
                    characters = r.getCharacters();
                    showCharacters();
                });
            } catch (JagexException e) {
                SwingUtilities.invokeLater(() -> {
                    if (login != l) {
                        return;
                    }
                    login = null;
                    show(START);
                    // A cancel is not an error — silently back on the start screen.
                    if (!"Cancelled.".equals(e.getMessage())) {
                        Theme.setWrappedText(startError, e.getMessage());
                        startError.setVisible(true);
                    }
                    updateLoginButtonAfterError();
                });
            }
        }, "lcg-login").start();
    }

    private void updateLoginButtonAfterError() {
        loginButton.setEnabled(code != null && codeInfo != null);
    }

    private void cancelLogin() {
        JagexLogin l = login;
        login = null;
        if (l != null) {
            l.cancel();
        }
        show(START);
        updateLoginButtonAfterError();
    }

    private void showWaitingError(String message) {
        Theme.setWrappedText(waitingError, message);
        waitingError.setVisible(true);
    }

    // ===== Character ========================================================

    private void showCharacters() {
        characterList.removeAll();
        ButtonGroup group = new ButtonGroup();
        selected = null;
        for (JagexCharacter c : characters) {
            JPanel row = Theme.card(new BorderLayout(), Theme.SURFACE);
            row.setBorder(Theme.padding(10, 12, 10, 12));
            JRadioButton radio = new JRadioButton(c.toString());
            radio.setOpaque(false);
            radio.setFont(Theme.base().deriveFont(Font.BOLD, Theme.base().getSize2D() + 2f));
            radio.setForeground(c.hasName() ? Theme.TEXT : Theme.MUTED);
            radio.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            group.add(radio);
            radio.addActionListener(e -> selectCharacter(c, row));
            row.add(radio, BorderLayout.CENTER);
            row.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            row.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    radio.setSelected(true);
                    selectCharacter(c, row);
                }
            });
            row.setAlignmentX(Component.LEFT_ALIGNMENT);
            row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 52));
            characterList.add(row);
            characterList.add(Box.createVerticalStrut(8));
            if (characters.size() == 1) {
                radio.setSelected(true);
                selectCharacter(c, row);
            }
        }
        rsnRow.setVisible(selected != null && !selected.hasName());
        rsnField.setText("");
        pinField.setText("");
        characterError.setVisible(false);
        sendButton.setEnabled(selected != null);
        characterList.revalidate();
        show(CHARACTER);
    }

    private void selectCharacter(JagexCharacter c, JPanel row) {
        selected = c;
        // Highlight the chosen row by lifting it off SURFACE.
        for (Component comp : characterList.getComponents()) {
            if (comp instanceof JPanel) {
                comp.setBackground(Theme.SURFACE);
            }
        }
        row.setBackground(new Color(0x1E3A28));
        characterList.repaint();
        rsnRow.setVisible(!c.hasName());
        sendButton.setEnabled(true);
        characterError.setVisible(false);
    }

    private void confirmCharacter() {
        if (selected == null) {
            return;
        }
        String rsn = selected.hasName() ? selected.getDisplayName() : rsnField.getText().trim();
        if (rsn.isEmpty() || rsn.length() > 12) {
            Theme.setWrappedText(characterError, "Type the character's name (1 to 12 characters).");
            characterError.setVisible(true);
            return;
        }
        String pin = new String(pinField.getPassword());
        if (!pin.isEmpty() && !pin.matches("\\d{4}")) {
            Theme.setWrappedText(characterError, "A bank PIN has 4 digits. Leave it empty if the worker doesn't need it.");
            characterError.setVisible(true);
            return;
        }
        send(rsn, selected.getAccountId(), pin);
    }

    // ===== Submit + poll ====================================================

    private void send(String rsn, String accountId, String pin) {
        showSending();
        String sid = sessionId;
        String c = code;
        new Thread(() -> {
            try {
                ImporterApi.Submission sub = api.submit(c, rsn, sid, accountId, pin);
                // Poll every two seconds until the bot reports delivered or
                // failed; network hiccups are retried on the next poll.
                ImporterApi.Status status = null;
                for (int i = 0; i < POLL_SECONDS / 2; i++) {
                    Thread.sleep(2000);
                    try {
                        status = api.status(sub);
                    } catch (ApiException e) {
                        if (!ApiException.NETWORK.equals(e.getError())) {
                            throw e;
                        }
                        continue;
                    }
                    if (status.isDelivered() || status.isFailed()) {
                        break;
                    }
                }
                ImporterApi.Status fin = status;
                SwingUtilities.invokeLater(() -> {
                    if (fin != null && fin.isDelivered()) {
                        showDelivered(rsn, fin.message);
                    } else if (fin != null && fin.isFailed()) {
                        showSendFailed(rsn, accountId, fin.message != null ? fin.message
                                : "The bot couldn't add the details to your ticket.");
                    } else {
                        showStillPending(rsn);
                    }
                });
            } catch (ApiException e) {
                SwingUtilities.invokeLater(() -> showSendFailed(rsn, accountId, e.getMessage()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "lcg-submit").start();
    }

    private JPanel resetResult() {
        resultPanel.removeAll();
        resultPanel.setLayout(new BoxLayout(resultPanel, BoxLayout.Y_AXIS));
        resultPanel.setBorder(Theme.padding(0, 2, 8, 2));
        show(RESULT);
        return resultPanel;
    }

    /** Align-left every child (the panel centers children by default). */
    private void finishResult() {
        for (Component c : resultPanel.getComponents()) {
            if (c instanceof JComponent) {
                ((JComponent) c).setAlignmentX(Component.LEFT_ALIGNMENT);
            }
        }
        resultPanel.revalidate();
        resultPanel.repaint();
    }

    private void showSending() {
        JPanel p = resetResult();
        p.add(Theme.title("Sending to your ticket…"));
        p.add(Box.createVerticalStrut(6));
        p.add(Theme.body("This takes a few seconds."));
        p.add(Box.createVerticalStrut(20));
        JProgressBar bar = new JProgressBar();
        bar.setIndeterminate(true);
        bar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 6));
        bar.setPreferredSize(new Dimension(100, 6));
        p.add(bar);
        finishResult();
    }

    private void showDelivered(String rsn, String serverMessage) {
        forgetSession();
        JPanel p = resetResult();
        stepBar.setCurrent(4);
        JLabel check = new JLabel("✓");
        check.setFont(Theme.base().deriveFont(Font.BOLD, 54f));
        check.setForeground(Theme.SUCCESS);
        p.add(check);
        p.add(Theme.title("Sent to your ticket"));
        p.add(Box.createVerticalStrut(6));
        JLabel text = Theme.body("");
        Theme.setWrappedHtml(text, "The worker can now log in to <b>" + Theme.escape(rsn)
                + "</b>. The bot confirms it in your ticket. Access ends when the ticket is completed or cancelled, and after 30 days at the latest.");
        p.add(text);
        if (serverMessage != null && !serverMessage.isEmpty()) {
            p.add(Box.createVerticalStrut(8));
            p.add(Theme.small(serverMessage));
        }
        p.add(Box.createVerticalStrut(20));
        if (appStream) {
            JLabel closing = Theme.wrapped("This remote session closes in 15 seconds.", Theme.GOLD, 0f);
            p.add(closing);
            startExitCountdown(closing, 15);
        } else {
            p.add(Theme.body("You can close this window."));
            p.add(Box.createVerticalStrut(14));
            JButton close = Theme.primary("Close");
            close.addActionListener(e -> System.exit(0));
            p.add(close);
        }
        finishResult();
    }

    private void showStillPending(String rsn) {
        forgetSession();
        JPanel p = resetResult();
        p.add(Theme.title("Received"));
        p.add(Box.createVerticalStrut(6));
        JLabel text = Theme.body("");
        Theme.setWrappedHtml(text, "We received the details for <b>" + Theme.escape(rsn)
                + "</b>. The bot will confirm in your ticket shortly. If nothing shows up within a "
                + "few minutes, let us know in the ticket.");
        p.add(text);
        p.add(Box.createVerticalStrut(20));
        if (appStream) {
            JLabel closing = Theme.wrapped("This remote session closes in 20 seconds.", Theme.GOLD, 0f);
            p.add(closing);
            startExitCountdown(closing, 20);
        } else {
            JButton close = Theme.primary("Close");
            close.addActionListener(e -> System.exit(0));
            p.add(close);
        }
        finishResult();
    }

    private void showSendFailed(String rsn, String accountId, String sendError) {
        JPanel p = resetResult();
        p.add(Theme.title("Couldn't send it"));
        p.add(Box.createVerticalStrut(6));
        p.add(Theme.wrapped(sendError, Theme.ERROR, 0f));
        p.add(Box.createVerticalStrut(14));
        if (sessionId != null) {
            JButton retry = Theme.primary("Try again");
            retry.addActionListener(e -> send(rsn, accountId, new String(pinField.getPassword())));
            p.add(retry);
            p.add(Box.createVerticalStrut(14));
        }
        p.add(Theme.body("If it keeps failing, press Submit Credentials in your ticket again for a "
                + "new code, then start over with that code."));
        p.add(Box.createVerticalStrut(14));
        JButton again = Theme.secondary("Start over");
        again.addActionListener(e -> startOver());
        p.add(again);
        finishResult();
    }

    // ===== Reset / lifecycle ================================================

    private void startOver() {
        forgetSession();
        characters = new ArrayList<>();
        selected = null;
        pinField.setText("");
        rsnField.setText("");
        show(START);
        updateCode();
    }

    /** Drops the window's references to the session and the login. */
    private void forgetSession() {
        sessionId = null;
        login = null;
    }

    /**
     * In a remote AppStream session on Windows, force-closes Edge, Chrome and
     * Firefox by image name before the window exits. Does nothing elsewhere.
     */
    private void closeBrowsersInSession() {
        if (!appStream || !System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("win")) {
            return;
        }
        for (String image : new String[] {"msedge.exe", "chrome.exe", "firefox.exe"}) {
            try {
                new ProcessBuilder("taskkill", "/IM", image, "/F").redirectErrorStream(true).start()
                        .waitFor(5, java.util.concurrent.TimeUnit.SECONDS);
            } catch (Exception ignored) {
                // best effort
            }
        }
    }

    private void startExitCountdown(JLabel label, int seconds) {
        int[] left = {seconds};
        Timer t = new Timer(1000, null);
        t.addActionListener(e -> {
            left[0]--;
            if (left[0] <= 0) {
                t.stop();
                closeBrowsersInSession();
                System.exit(0);
            }
            Theme.setWrappedText(label, "This remote session closes in " + left[0] + " second" + (left[0] == 1 ? "" : "s") + ".");
        });
        t.start();
    }

    private static void copyToClipboard(String text) {
        try {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
        } catch (IllegalStateException ignored) {
            // clipboard unavailable — nothing to do about it
        }
    }

    private void openQuietly(String url) {
        try {
            browser.open(url);
        } catch (JagexException ignored) {
            // nothing the user could act on here
        }
    }

    /**
     * Scrollable content holder that tracks the viewport's width, so wrapped
     * labels wrap at the real width. Its height stays the preferred height,
     * so taller content scrolls vertically.
     */
    static final class WidthTrackingPanel extends JPanel implements Scrollable {
        WidthTrackingPanel() {
            super(new BorderLayout());
            setOpaque(false);
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
            return 16;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
            return visible.height - 32;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

    /** Caps a text field at {@code max} characters (paste included), trimming pasted text. */
    static final class MaxLengthFilter extends DocumentFilter {
        private final int max;

        MaxLengthFilter(int max) {
            this.max = max;
        }

        @Override
        public void insertString(DocumentFilter.FilterBypass fb, int offset, String s, AttributeSet a) throws BadLocationException {
            replace(fb, offset, 0, s, a);
        }

        @Override
        public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String s, AttributeSet a) throws BadLocationException {
            // A single typed character stays as it is, so a name can have a space in it.
            String text = s == null ? "" : s.length() == 1 ? s : s.trim();
            int room = max - (fb.getDocument().getLength() - length);
            if (room <= 0) {
                return;
            }
            super.replace(fb, offset, length, text.length() > room ? text.substring(0, room) : text, a);
        }
    }

    /** Digits only, capped (the bank PIN). */
    static final class DigitsFilter extends DocumentFilter {
        private final int max;

        DigitsFilter(int max) {
            this.max = max;
        }

        @Override
        public void insertString(DocumentFilter.FilterBypass fb, int offset, String s, AttributeSet a) throws BadLocationException {
            replace(fb, offset, 0, s, a);
        }

        @Override
        public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String s, AttributeSet a) throws BadLocationException {
            String digits = s == null ? "" : s.replaceAll("\\D", "");
            int room = max - (fb.getDocument().getLength() - length);
            if (room <= 0 && !digits.isEmpty()) {
                return;
            }
            super.replace(fb, offset, length, digits.length() > room ? digits.substring(0, Math.max(room, 0)) : digits, a);
        }
    }
}
