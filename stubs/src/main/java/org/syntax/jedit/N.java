/*
 * Stand-in for the jEdit text area's printable view under the shortened name that the editor was
 * built against. Font and background go to the area's painter from the jedit-syntax package;
 * printing puts every line of the document on the pages in the painter's font.
 */
package org.syntax.jedit;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

public class N implements Printable {
    private final JEditTextArea area;

    N(JEditTextArea area) {
        this.area = area;
    }

    public final void setFont(Font font) {
        area.getPainter().setFont(font);
    }

    public final void setBackground(Color color) {
        area.getPainter().setBackground(color);
    }

    private int linesPerPage(PageFormat format) {
        FontMetrics metrics = area.getPainter().getFontMetrics();
        return Math.max(1, (int) (format.getImageableHeight() / metrics.getHeight()));
    }

    /** The number of pages that printing the document takes. */
    public final int a(PageFormat format) {
        int perPage = linesPerPage(format);
        return Math.max(1, (area.getLineCount() + perPage - 1) / perPage);
    }

    public final int print(Graphics graphics, PageFormat format, int pageIndex) {
        int perPage = linesPerPage(format);
        int first = pageIndex * perPage;
        if (pageIndex > 0 && first >= area.getLineCount()) {
            return NO_SUCH_PAGE;
        }
        graphics.setFont(area.getPainter().getFont());
        graphics.setColor(Color.black);
        FontMetrics metrics = graphics.getFontMetrics();
        int x = (int) format.getImageableX();
        int y = (int) format.getImageableY() + metrics.getAscent();
        int last = Math.min(area.getLineCount(), first + perPage);
        for (int line = first; line < last; line++) {
            String text = area.getLineText(line).replace("\t", "    ");
            graphics.drawString(text, x, y);
            y += area.getPainter().getFontMetrics().getHeight();
        }
        return PAGE_EXISTS;
    }
}
