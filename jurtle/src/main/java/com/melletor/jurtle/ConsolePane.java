package com.melletor.jurtle;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

/**
 * A ConsolePane is a text container, not unlike JTextArea (in fact, it contains
 * a JTextArea). It acts as a console that shows program output and lets users
 * type input in the usual way.
 */
public final class ConsolePane extends JScrollPane implements Printable {
    
    // General purpose margins for all printing purposes.
    private int bottomMargin = 50;
    private int leftMargin = 15;
    private int rightMargin = 15;
    private int topMargin = 50;

    // Starts the printed header, which goes on with the open file's name.
    String headerPrefix;
    
    /**
     * Each restore method puts back the stream saved by the matching redirect. A restore that runs
     * before its redirect passes null, because these fields start out null.
     */
    PrintStream savedOut;
    PrintStream savedErr;
    InputStream savedIn;
  
    Vector listeners = new Vector();

    /**
     * Document offset where the user's editable input begins. Text before it is output and cannot
     * be changed. It moves to the end on every append and after each Return.
     */
    int inputStart; // Gets updated as the user enters text.

    ConsoleInput consoleInput = new ConsoleInput();
    
    /**
     * Both array write overloads send their text to this console rather than to the wrapped byte
     * buffer.
     */
    PrintStream consoleOut = new PrintStream(new FilterOutputStream(new ByteArrayOutputStream()) {
        
        // Appends anything that gets written to the console, even output that's generated
        // by Java itself.
        private void appendOutput(String str) {
            // Swing text must only change on the event dispatch thread. On that thread, waiting
            // for a repaint would block the repaint itself, so the text is appended directly.
            if (EventQueue.isDispatchThread()) {
                appendText(str);
            } else {
                // The 100 ms wait for a repaint is skipped when the area isn't showing. A hidden
                // area never paints, so every write would stall for the full timeout.
                SwingUtilities.invokeLater(new AppendTask(ConsolePane.this, str));
                
                // Wait briefly for the text area to repaint with the new text.
                if (textArea.isShowing()) {
                    try {
                        synchronized (textArea) {
                            // Released early by the notifyAll in ConsoleTextArea.paintComponent,
                            // which locks this same object. This holds a fast-writing thread back
                            // until the display catches up.
                            textArea.wait(100);
                            return;
                        }
                    }
                    catch (InterruptedException ie) {
                        // Ignore. (We'll just run without the wait().)
                    }
                }
            }
        }
        
        // Bytes are decoded with the platform default charset.
        public final void write(byte[] buf) throws IOException {
            appendOutput(new String(buf));
        }
        
        public final void write(byte[] buf, int off, int len) throws IOException {
            appendOutput(new String(buf, off, len));
        }
    });
    
    // The actual text area that displays the console output.
    ConsoleTextArea textArea;
    
    public ConsolePane() {
        textArea = new ConsoleTextArea(this);
        // Line wrap plus no horizontal scroll bar makes long lines wrap to the viewport width.
        // Jurtle.instance must already exist, because it becomes a focus listener here.
        String fontName = JurtleUtils.isMacOSX ? "Monaco" : Font.MONOSPACED;
        textArea.setFont(new Font(fontName, Font.PLAIN, Jurtle.editorFontSize));
        textArea.addFocusListener(Jurtle.instance);
        setViewportView(textArea);
        textArea.setLineWrap(true);
        setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    }
    
    public final void addJurtle(Jurtle t) {
        this.listeners.add(t);
    }
    
    // Appends text, moves the caret to the end, marks the start of the user's
    // input there and notifies listeners.
    void appendText(String str) {
        if ( ! EventQueue.isDispatchThread()) {
            System.err.println("Jurtle: appendNewText called from non-dispatch thread");
        }
        textArea.append(str);
        int len = textArea.getDocument().getLength();
        textArea.setCaretPosition(len);
        inputStart = len;
        notifyListeners();
    }
    
    /**
     * Clearing replaces consoleOut and consoleInput. System streams installed by an earlier
     * redirect keep the old objects until the redirect method is called again.
     */
    public final void clear() {
        try {
            textArea.getDocument().remove(0, getTextLength());
            inputStart = 0;
            consoleOut = new PrintStream(new FilterOutputStream(new ByteArrayOutputStream()) {
                
                private void appendOutput(String str) {
                    if (EventQueue.isDispatchThread()) {
                        appendText(str);
                    } else {
                        SwingUtilities.invokeLater(new AppendTask(ConsolePane.this, str));
                        if (textArea.isShowing()) {
                            try {
                                synchronized (textArea) {
                                    textArea.wait(100);
                                    return;
                                }
                            }
                            catch (InterruptedException ie) {
                                // Ignore. (We'll just run without the wait().)
                            }
                        }
                    }
                }
                
                public final void write(byte[] buf) throws IOException {
                    appendOutput(new String(buf));
                }
                
                public final void write(byte[] buf, int off, int len) throws IOException {
                    appendOutput(new String(buf, off, len));
                }
            });
            consoleInput = new ConsoleInput();
        }
        catch (BadLocationException ble) {
            // If the removal fails, inputStart and both streams are left as they were.
            System.out.println(ble);
        }
    }
    
    int getTextLength() {
        return textArea.getDocument().getLength();
    }    
    
    public final void printConsole() {
        PrinterJob printJob = PrinterJob.getPrinterJob();
        Book b = new Book();
        PageFormat page = printJob.defaultPage();
        // The page count is fixed here for the Book, so getPageCount must use the same layout
        // arithmetic as print().
        int pageCount = getPageCount(page);
        b.append(this, page, pageCount);
        printJob.setPageable(b);
        if (printJob.printDialog()) {
            try {
                printJob.print();
            }
            catch (Exception pe) {
                OptionDialogs.showMessageDialog(Jurtle.instance, "Unable to print:\n" + pe, "Print",
                    JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    // Layout stuff for printing the console.
    private int getPageCount(PageFormat pf) {
        // Number of lines per page.
        double pageHeight = pf.getImageableHeight() - topMargin - bottomMargin;
        // Example: a 540 x 720 imageable area leaves 510 x 620 after margins. A 1020-wide text
        // area gives fontScale 0.5. With a row height of 16, each printed row is 8, so 77 lines
        // fit per page. 200 lines give 200/77 + 1 = 3 pages.
        double pageWidth = pf.getImageableWidth() - leftMargin - rightMargin;
        double columnWidth = textArea.getWidth();
        double fontScale = 1.0;
        if (columnWidth >= pageWidth) { 
            fontScale = pageWidth / columnWidth;
        }
        int lineCount = textArea.getLineCount();
        // Shrinking the font also shrinks each row, so more lines fit on a page.
        int linesPerPage = (int)(pageHeight / (textArea.getRowHeight() * fontScale));
        int pageCount = (lineCount / linesPerPage) + 1;
        return pageCount;
    }
    
    public final String getText() {
        return textArea.getText();
    }
    
    // Lets listeners know the contents of the console have changed.
    public final void notifyListeners() {
        for (int i = 0; i < listeners.size(); i++) {
            Jurtle t = (Jurtle)listeners.elementAt(i);
            t.consoleChanged(this);
        }
    }
    
    /**
     * pi is zero-based. A header in an 8-point font goes in the top margin. The body is clipped to
     * a band of whole lines and shifted up by pi pages, so each page shows the next slice of the
     * text.
     */
    public final int print(Graphics g, PageFormat pf, int pi) {
        Graphics2D g2 = (Graphics2D)g;
        
        // Get the page height.
        double pageHeight = pf.getImageableHeight() - topMargin - bottomMargin;
        double pageWidth = pf.getImageableWidth() - leftMargin - rightMargin;

        // The console width may be too large for the horizontal space we have. Shrink it
        // to fit.
        double columnWidth = textArea.getWidth();
        double fontScale = 1.0;
        if (columnWidth >= pageWidth) { 
            fontScale = pageWidth / columnWidth;
        }
        
        // Scale the page height to reflect the reduced font size as well.
        double rowHeight = textArea.getRowHeight();
        int linesPerPage = (int)(pageHeight / (rowHeight * fontScale));
        int pageCount = (textArea.getLineCount() / linesPerPage) + 1;
        // Page height rounded down to a whole number of scaled rows, so no line is split across
        // pages. Example: 77 * 16 * 0.5 = 616.
        double newPageHeight = linesPerPage * rowHeight * fontScale;
        
        // Are we done yet?
        if (pi >= pageCount) {
            return Printable.NO_SUCH_PAGE;
        }
        
        Font oldFont = textArea.getFont();
        Font newFont = oldFont.deriveFont(8.0f);
        g2.setFont(newFont);
        
        // Print a header.
        FontMetrics fm = g2.getFontMetrics();
        int lineHeight = fm.getHeight();
        g2.setColor(Color.black);
        String fileName = headerPrefix + Jurtle.instance.getSourceBaseName() + ".java";
        g2.drawString(fileName, (int)pf.getImageableX(), (int)pf.getImageableY() + lineHeight);
        String pageStr = "Page: " + (pi + 1);
        g2.drawString(pageStr, (int)(pf.getImageableX() + pf.getImageableWidth()
        - fm.stringWidth(pageStr)),
        (int)(pf.getImageableY() + lineHeight));
        
        // Print the date and time the text was printed.
        DateFormat df = DateFormat.getDateTimeInstance();
        String dateAndTime = "Printed: " + df.format(new Date());
        g2.drawString(dateAndTime, (int)pf.getImageableX(), (int)pf.getImageableY() + 2 * lineHeight);
        
        // This is where the actual text printing is done.
        g2.setFont(oldFont);
        // The clip is set before translating and scaling, so it stays in page coordinates.
        // clipRect intersects with the existing clip.
        Rectangle clip = g2.getClipBounds();
        clip.height = (int)newPageHeight;
        clip.width = (int)pageWidth;
        g2.clipRect(clip.x + leftMargin, clip.y + topMargin, clip.width, clip.height);
        g2.translate(pf.getImageableX() + leftMargin, pf.getImageableY() + topMargin);
        // This runs before scale(), so the offset is in page units. Example: with pi = 1 and a
        // page height of 616, the text moves up 616.
        g2.translate(0, -pi * newPageHeight);
        g2.scale(fontScale, fontScale);
        textArea.print(g2);
        return Printable.PAGE_EXISTS;
    }
    
    public final void requestFocus() {
        this.textArea.requestFocus();
    }
    
    public final void setEditable(boolean editable) {
        this.textArea.setEditable(editable);
    }
    
    public final void setFontSize(int size) {
        Font oldFont = textArea.getFont();
        Font newFont = oldFont.deriveFont((float)size);
        textArea.setFont(newFont);
    }
    
    public final void setLinkEnabled(boolean linkEnabled) {
        // Passing false does nothing. Each call with true adds another listener.
        if (linkEnabled) {
            textArea.addMouseListener(new SourceLinkListener(this));
        }
    }
    
    public final void setHeaderPrefix(String prefix) {
        headerPrefix = prefix;
    }
    
    // These methods redirect the standard streams to this console and restore
    // the previous ones.
    public final void redirectErr() {
        savedErr = System.err;
        System.setErr(consoleOut);
    }
    
    public final void redirectIn() {
        savedIn = System.in;
        System.setIn(consoleInput);
    }
    
    public final void redirectOut() {
        savedOut = System.out;
        System.setOut(consoleOut);
    }
    
    public final void restoreErr() {
        System.setErr(savedErr);
    }
    
    public final void restoreIn() {
        System.setIn(savedIn);
    }
    
    public final void restoreOut() {
        System.setOut(savedOut);
    }
    
    // Returns true if a source file name and line number were found in the
    // line and the source was shown.
    static final boolean openSourceLink(String lineText) {
        int javaFileIdx;
        if ((javaFileIdx = lineText.indexOf(".java:")) > 0) {
            // Walk backwards from javaFileIdx to collect the source file name.
            String fileName = "";
            char c = lineText.charAt(--javaFileIdx);
            while (Character.isJavaIdentifierPart(c)) {
                fileName = c + fileName;
                // Stops at the start of the string after taking character 0 as part of the name.
                if (javaFileIdx == 0) {
                    break;
                }
                c = lineText.charAt(--javaFileIdx);
            }
            
            // Walk forwards from javaFileIdx until a non-digit is found.
            int lineNum;
            int lineNumIdx = lineText.indexOf(".java:") + ".java:".length();
            String lineNumStr = "";
            // The scan needs a non-digit after the number, such as the line's trailing newline, to
            // stop.
            c = lineText.charAt(lineNumIdx++);
            while (Character.isDigit(c)) {
                lineNumStr += c;
                c = lineText.charAt(lineNumIdx++);
            }
            if (lineNumStr.length() > 0) {
                lineNum = Integer.parseInt(lineNumStr);
                Jurtle.instance.showSourceLine(fileName, lineNum);
                return true;
            }
        }
        return false;
    }
}
