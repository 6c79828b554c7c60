/*
 * Splits the text area's lines into pages by how many lines of the painter's font fit the
 * imageable height, then draws each page's lines in black. getPageCount and print share that page
 * size, so they agree on which lines fall on each page.
 */
package com.melletor.jurtle;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

import org.syntax.jedit.JEditTextArea;

/**
 * Prints every line of a text area's document on the pages in the area's font, as many lines to
 * a page as fit.
 */
final class SourcePrinter implements Printable {
    private final JEditTextArea area;

    SourcePrinter(JEditTextArea area) {
        this.area = area;
    }

    private int linesPerPage(PageFormat format) {
        FontMetrics metrics = area.getPainter().getFontMetrics();
        // At least one line per page, so a page shorter than a line still advances: 700 points of
        // height over 14-point lines gives 50.
        return Math.max(1, (int) (format.getImageableHeight() / metrics.getHeight()));
    }

    /** The number of pages that printing the document takes. */
    final int getPageCount(PageFormat format) {
        int perPage = linesPerPage(format);
        // Rounds up, so 101 lines at 50 per page gives 3 pages; with no lines it still counts one.
        return Math.max(1, (area.getLineCount() + perPage - 1) / perPage);
    }

    public final int print(Graphics graphics, PageFormat format, int pageIndex) {
        int perPage = linesPerPage(format);
        int first = pageIndex * perPage;
        // Page 0 is always printed, so an empty document gives one blank page.
        if (pageIndex > 0 && first >= area.getLineCount()) {
            return NO_SUCH_PAGE;
        }
        graphics.setFont(area.getPainter().getFont());
        graphics.setColor(Color.black);
        FontMetrics metrics = graphics.getFontMetrics();
        int x = (int) format.getImageableX();
        // drawString places text on its baseline, so the first line sits one ascent below the top
        // margin.
        int y = (int) format.getImageableY() + metrics.getAscent();
        int last = Math.min(area.getLineCount(), first + perPage);
        int lineHeight = area.getPainter().getFontMetrics().getHeight();
        for (int line = first; line < last; line++) {
            String text = area.getLineText(line).replace("\t", "    ");
            graphics.drawString(text, x, y);
            y += lineHeight;
        }
        return PAGE_EXISTS;
    }
}
