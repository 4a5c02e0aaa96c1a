/*
 * The step bar under the logo: ticket code, Jagex login, character, send. The current step is
 * outlined, the ones before it are ticked off.
 */
package com.lanrovo.importer.ui;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

/**
 * Four steps in a row; {@link #setCurrent(int)} moves the marker.
 */
final class StepBar extends JComponent {
    private static final String[] STEPS = {"Ticket code", "Jagex login", "Character", "Send"};
    private static final int DOT = 22;

    /** 0 to 3 is the current step; 4 means every step is done. */
    private int current;

    StepBar() {
        setPreferredSize(new Dimension(480, 46));
    }

    /** Marks step {@code index} current and those before it done; 4 marks all done. */
    void setCurrent(int index) {
        current = index;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        Font font = Theme.base().deriveFont(Theme.base().getSize2D() - 1f);
        int slot = getWidth() / STEPS.length;
        for (int i = 0; i < STEPS.length; i++) {
            int cx = slot * i + slot / 2;
            boolean done = i < current;
            boolean now = i == current;
            if (i > 0) {
                // The line from the previous step, green once that step is done.
                g2.setColor(done || now ? Theme.SUCCESS : Theme.SURFACE);
                g2.setStroke(new BasicStroke(2f));
                g2.drawLine(cx - slot + DOT / 2 + 4, DOT / 2, cx - DOT / 2 - 4, DOT / 2);
            }
            g2.setColor(done ? Theme.SUCCESS : Theme.SURFACE);
            g2.fillOval(cx - DOT / 2, 0, DOT, DOT);
            if (now) {
                g2.setColor(Theme.SUCCESS);
                g2.setStroke(new BasicStroke(2f));
                g2.drawOval(cx - DOT / 2 + 1, 1, DOT - 2, DOT - 2);
            }
            g2.setFont(font.deriveFont(Font.BOLD));
            String mark = done ? "✓" : String.valueOf(i + 1);
            FontMetrics fm = g2.getFontMetrics();
            g2.setColor(done ? Theme.BG : now ? Theme.TEXT : Theme.MUTED);
            g2.drawString(mark, cx - fm.stringWidth(mark) / 2, (DOT - fm.getHeight()) / 2 + fm.getAscent());
            g2.setFont(font);
            fm = g2.getFontMetrics();
            g2.setColor(done || now ? Theme.TEXT : Theme.MUTED);
            g2.drawString(STEPS[i], cx - fm.stringWidth(STEPS[i]) / 2, DOT + 6 + fm.getAscent());
        }
        g2.dispose();
    }
}
