/*
 * A label that behaves like a link: it turns bold while the mouse is over it, red while pressed,
 * and draws an underline when the underlined flag is set and it is enabled. It keeps a plain and a
 * bold version of its font, and its preferred size is the larger of the two measurements, so
 * switching fonts on hover does not change the layout. setText and setFont both redo that
 * measurement.
 */
package com.melletor.jurtle;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;

public final class LinkLabel extends JLabel implements MouseListener {

    Font plainFont, boldFont; // Cache fonts for fast performance
    /**
     * Read only in paintComponent; nothing in this class sets it.
     */
    boolean underlined;
    Color disabledColor = Color.lightGray.darker();
    /**
     * Null until the first press; restored on release and on exit.
     */
    Color savedForeground;

    public LinkLabel(String str) {
        this(str, JLabel.LEFT);
    }

    public LinkLabel(String str, int align) {
        super(str, align);
        // Fonts must be cached before the size is measured, since adjustPreferredSize uses both.
        initFonts();
        adjustPreferredSize();
        addMouseListener(this);
    }

    private void initFonts() {
        plainFont = getFont(); // Record plainFont to later restore appearance
        if (plainFont != null) // Cache a bold-style font
            boldFont = plainFont.deriveFont(Font.BOLD);
    }

    public final void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (underlined && isEnabled()) {
            Rectangle r = getBounds();
            g.setColor(isEnabled() ? getForeground() : disabledColor);
            g.setFont(getFont());
            FontMetrics fm = g.getFontMetrics();
            // The line runs 2 pixels above the bottom edge, from x 0 to the text's width in the
            // current font.
            g.drawLine(0, r.height - 2, fm.stringWidth(getText()), r.height - 2);
        }
    }

    private void adjustPreferredSize() {
        if (plainFont == null)
            return; // prevents NPE in the superclass constructor
        // Clearing the fixed size makes getPreferredSize measure the content again instead of
        // returning the old value.
        setPreferredSize(null);
        // super.setFont bypasses this class's setFont, which would call initFonts and measure
        // again.
        super.setFont(boldFont);
        Dimension boldSize = getPreferredSize();
        super.setFont(plainFont);
        Dimension plainSize = getPreferredSize();
        // E.g. plain 80x16 and bold 88x16 give 88x16; the label is left in its plain font.
        Dimension newSize = new Dimension(Math.max(plainSize.width, boldSize.width),
                Math.max(plainSize.height, boldSize.height));
        setPreferredSize(newSize);
    }

    public final void setText(String text) {
        super.setText(text);
        adjustPreferredSize();
    }

    public final void setFont(Font plainFont) {
        super.setFont(plainFont);
        initFonts();
        adjustPreferredSize();
    }

    public final void mouseClicked(MouseEvent e) {
    }

    public final void mousePressed(MouseEvent e) {
        savedForeground = getForeground();
        setForeground(Color.red);
    }

    public final void mouseReleased(MouseEvent e) {
        if (savedForeground != null)
            setForeground(savedForeground);
    }

    public final void mouseEntered(MouseEvent e) {
        if (isEnabled())
            super.setFont(boldFont);
    }

    public final void mouseExited(MouseEvent e) {
        super.setFont(plainFont);
        if (savedForeground != null)
            setForeground(savedForeground);
    }
}
