/*
 * Shows compiler error output in two bottom tabs: a raw console that captures redirected output,
 * and a clickable list built from that console's text. parseErrors reads the console text, applies
 * the wording translations and splits it into one list entry per error, starting a new entry at
 * each line containing ".java:". Clicking an entry passes its text to ConsolePane.openSourceLink.
 * The redirect and restore methods only forward to the console, so output must reach it before
 * parseErrors is called.
 */
package com.melletor.jurtle;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

public final class ErrorPanel extends JTabbedPane {
    JScrollPane errorScrollPane;
    /**
     * The model must stay a DefaultListModel, because clearErrors and parseErrors cast to it, and
     * each element must be a StringBuffer, because the click handler casts it back.
     */
    JList errorList = new JList(new DefaultListModel());
    ConsolePane rawText;
    /**
     * Each row pairs a compiler phrase with friendlier wording. The pairs are applied in array
     * order to the whole raw text before it is split, so a phrase that spans a newline can still
     * match.
     */
    private static final String[][] errorTranslations = {
            { "cannot resolve symbol\nsymbol  : ",
                    "The compiler doesn't know what the following symbol refers to:\n" }
    };

    public ErrorPanel() {
        super(JTabbedPane.BOTTOM);
        ErrorCellRenderer cellRenderer = new ErrorCellRenderer();
        errorList.setCellRenderer(cellRenderer);
        errorList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        errorList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent mouseEvent) {
                // locationToIndex gives -1 when the list is empty, which the check below ignores.
                int index = errorList.locationToIndex(mouseEvent.getPoint());
                if (index >= 0) {
                    ListModel listModel = errorList.getModel();
                    errorList.ensureIndexIsVisible(index);
                    ConsolePane.openSourceLink(((StringBuffer) listModel.getElementAt(index)).toString());
                    // Clearing the selection returns the entry to the black text the renderer uses
                    // for unselected rows.
                    errorList.clearSelection();
                }
            }
        });
        errorScrollPane = new JScrollPane(errorList);

        rawText = new ConsolePane();
        rawText.setLinkEnabled(true);
        rawText.addJurtle(Jurtle.instance);
        rawText.setHeaderPrefix("Errors from: ");
        rawText.setEditable(false);

        addTab("Clickable Errors", null, errorScrollPane, null);
        addTab("Raw Text", null, rawText, null);
    }

    /**
     * A single JTextArea paints every row, which lets an entry show the line breaks parseErrors
     * inserts. Because the component is shared, every property is set again on each call so
     * nothing carries over from the previous row.
     */
    private final class ErrorCellRenderer extends JTextArea implements ListCellRenderer {
        Font font = new Font(JurtleUtils.isMacOSX ? "Monaco" : "Monospaced", Font.PLAIN, Jurtle.editorFontSize);
        Color background = new Color(0xffeeee);

        public ErrorCellRenderer() {
            setOpaque(true);
            setBorder(BorderFactory.createEtchedBorder());
        }

        public final Component getListCellRendererComponent(JList list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus) {
            setFont(font);
            setBackground(background);
            setForeground( isSelected ? Color.red : Color.black );
            setText(value.toString());

            return this;
        }
    }

    public final void clearErrors() {
        rawText.clear();
        ((DefaultListModel)errorList.getModel()).clear();
    }

    public final void parseErrors() {
        DefaultListModel defaultListModel  = (DefaultListModel)errorList.getModel();

        // The list is not cleared here, so calling this twice without clearErrors adds every entry
        // a second time.
        String errors = rawText.getText();
        if (errors.length() > 0) {
            for (int i = 0; i < errorTranslations.length; i++) {
                errors = JurtleUtils.replaceAll(errorTranslations[i][0], errorTranslations[i][1], errors);
            }

            // Both \r and \n act as delimiters, and runs of them yield no empty tokens, so blank
            // lines are dropped.
            StringTokenizer stringTokenizer = new StringTokenizer(errors, "\r\n");
            StringBuffer currentError = null;
            while (stringTokenizer.hasMoreTokens()) {
                String line = stringTokenizer.nextToken();
                String terminator = ".java:";

                int javaLoc = line.indexOf(terminator);
                if (javaLoc >= 0) {
                    // The split point starts one character past ".java:" and moves to the next
                    // space. For "Foo.java:12: cannot find symbol", javaLoc is 3 and the scan
                    // starts at 10. It stops on the space at 12, and the +1 below makes 13, so the
                    // head is "Foo.java:12: ".
                    int javaIndex = javaLoc + terminator.length() + 1;
                    while (javaIndex < line.length() && line.charAt(javaIndex) != ' ') {
                        javaIndex++;
                    }

                    // Taking the minimum keeps the index inside the line when no space follows, so
                    // substring cannot throw.
                    javaIndex = Math.min(javaIndex + 1, line.length());

                    // A new file location means the previous entry is complete.
                    if (currentError != null) {
                        defaultListModel.addElement(currentError);
                    }

                    currentError = new StringBuffer();
                    currentError.append(line.substring(0, javaIndex));
                    currentError.append("\n");
                    currentError.append(line.substring(javaIndex));
                } else {
                    // Text before the first location line still gets an entry of its own.
                    if (currentError == null) {
                        currentError = new StringBuffer();
                    }

                    currentError.append("\n");
                    currentError.append(line);
                }
            }

            // The last entry has no following location line to flush it, so it is added here.
            if (currentError != null) {
                defaultListModel.addElement(currentError);
            }
        }
    }

    public final void printErrors() {
        rawText.printConsole();
    }

    public final void redirectErr() {
        rawText.redirectErr();
    }

    public final void redirectOut() {
        rawText.redirectOut();
    }

    public final void restoreErr() {
        rawText.restoreErr();
    }

    public final void restoreOut() {
        rawText.restoreOut();
    }
}
