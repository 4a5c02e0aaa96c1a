/*
 * The importer's look: the palette of the callback page, its fonts, and factories for the labels,
 * buttons and panels the window is built from. Labels wrap at the width their column gives them,
 * so no text runs off the window.
 */
package com.lanrovo.importer.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

/**
 * Colours, fonts and component factories shared by the whole UI.
 */
public final class Theme {
    private Theme() {}

    public static final Color BG = new Color(0x121519);
    public static final Color SURFACE = new Color(0x1B2027);
    public static final Color TEXT = new Color(0xF2F4F7);
    public static final Color MUTED = new Color(0x9AA4B2);
    public static final Color SUCCESS = new Color(0x3DD36A);
    public static final Color ERROR = new Color(0xFF6B6B);
    public static final Color GOLD = new Color(0xE8B64C);
    /** The page's button and spinner green. */
    private static final Color ACCENT = new Color(0x22A447);

    /** The look-and-feel's label font. */
    public static Font base() {
        Font f = UIManager.getFont("Label.font");
        return f != null ? f : new Font(Font.SANS_SERIF, Font.PLAIN, 13);
    }

    public static Font mono(float size) {
        return new Font(Font.MONOSPACED, Font.BOLD, Math.round(size));
    }

    public static JLabel title(String text) {
        return label(text, TEXT, Font.BOLD, 8f);
    }

    public static JLabel heading(String text) {
        return label(text, TEXT, Font.BOLD, 2f);
    }

    public static JLabel body(String text) {
        return label(text, TEXT, Font.PLAIN, 1f);
    }

    public static JLabel small(String text) {
        return label(text, MUTED, Font.PLAIN, -1f);
    }

    /** A plain label in {@code colour}, {@code sizeDelta} points off the base size. */
    public static JLabel wrapped(String text, Color colour, float sizeDelta) {
        return label(text, colour, Font.PLAIN, sizeDelta);
    }

    private static JLabel label(String text, Color colour, int style, float sizeDelta) {
        JLabel l = new WrappedLabel();
        l.setFont(base().deriveFont(style, base().getSize2D() + sizeDelta));
        l.setForeground(colour);
        setWrappedText(l, text);
        return l;
    }

    /** The main action: green, bold, white text. */
    public static JButton primary(String text) {
        JButton b = button(text);
        b.setBackground(ACCENT);
        b.setForeground(Color.WHITE);
        b.setFont(base().deriveFont(Font.BOLD, base().getSize2D() + 2f));
        b.setMargin(new Insets(10, 18, 10, 18));
        return b;
    }

    public static JButton secondary(String text) {
        JButton b = button(text);
        b.setBackground(SURFACE);
        b.setForeground(TEXT);
        b.setMargin(new Insets(7, 14, 7, 14));
        return b;
    }

    /** A text-only button that reads like a link. */
    public static JButton link(String text) {
        JButton b = button(text);
        b.setForeground(SUCCESS);
        b.putClientProperty("JButton.buttonType", "borderless");
        b.setMargin(new Insets(4, 0, 4, 0));
        return b;
    }

    private static JButton button(String text) {
        JButton b = new JButton(text);
        b.setFocusPainted(false);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return b;
    }

    /** A rounded panel that paints its own background, so {@code setBackground} recolours it. */
    public static JPanel card(LayoutManager layout, Color colour) {
        JPanel p = new JPanel(layout) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(getBackground());
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 16, 16);
                g2.dispose();
            }
        };
        p.setOpaque(false);
        p.setBackground(colour);
        p.setBorder(padding(14, 16, 14, 16));
        return p;
    }

    public static JPanel transparent(LayoutManager layout) {
        JPanel p = new JPanel(layout);
        p.setOpaque(false);
        return p;
    }

    public static Border padding(int top, int left, int bottom, int right) {
        return BorderFactory.createEmptyBorder(top, left, bottom, right);
    }

    /** Left-aligns each component and its children in their BoxLayout columns. */
    public static void alignLeft(JComponent... components) {
        for (JComponent c : components) {
            c.setAlignmentX(Component.LEFT_ALIGNMENT);
            for (Component child : c.getComponents()) {
                if (child instanceof JComponent) {
                    ((JComponent) child).setAlignmentX(Component.LEFT_ALIGNMENT);
                }
            }
        }
    }

    /** An image from the program's resources, or null when it is missing or unreadable. */
    public static BufferedImage image(String name) {
        try (InputStream in = Theme.class.getResourceAsStream("/" + name)) {
            return in == null ? null : ImageIO.read(in);
        } catch (IOException e) {
            return null;
        }
    }

    /** The image scaled to {@code width}, keeping its proportions; null for a null image. */
    public static Icon scaled(BufferedImage image, int width) {
        if (image == null) {
            return null;
        }
        int height = Math.max(1, image.getHeight() * width / image.getWidth());
        return new ImageIcon(image.getScaledInstance(width, height, Image.SCALE_SMOOTH));
    }

    /** Shows plain text, escaped, wrapped at the label's width. */
    public static void setWrappedText(JLabel label, String text) {
        setWrappedHtml(label, escape(text));
    }

    /** Shows an HTML fragment (its text escaped by the caller), wrapped at the label's width. */
    public static void setWrappedHtml(JLabel label, String html) {
        label.setText("<html>" + html + "</html>");
    }

    public static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("\n", "<br>");
    }

    /**
     * A label whose preferred height is that of its HTML text wrapped at its current width, and whose
     * width follows its column. When the width changes, the column is laid out again.
     */
    private static final class WrappedLabel extends JLabel {
        private int laidOutWidth;

        WrappedLabel() {
            addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    if (getWidth() != laidOutWidth) {
                        revalidate();
                    }
                }
            });
        }

        @Override
        public Dimension getPreferredSize() {
            View view = (View) getClientProperty(BasicHTML.propertyKey);
            if (view == null || getWidth() <= 0 || isPreferredSizeSet()) {
                return super.getPreferredSize();
            }
            laidOutWidth = getWidth();
            Insets in = getInsets();
            view.setSize(Math.max(1, laidOutWidth - in.left - in.right), 0);
            return new Dimension(laidOutWidth,
                    (int) Math.ceil(view.getPreferredSpan(View.Y_AXIS)) + in.top + in.bottom);
        }

        @Override
        public Dimension getMinimumSize() {
            return new Dimension(0, getPreferredSize().height);
        }

        @Override
        public Dimension getMaximumSize() {
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }
    }
}
