package com.melletor.jurtle;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;

/**
 * A mouse listener that listens for double clicks that can then attempt
 * to open source files on disk.
 */
final class SourceLinkListener extends MouseAdapter {

    private final ConsolePane owner;

    SourceLinkListener(ConsolePane owner) {
        super();
        this.owner = owner;
    }

    /**
     * On a double click, the line holding the selection start is checked first, then each earlier
     * line. The first one with a file name and line number is opened, so clicking below a link
     * opens the nearest link above it.
     */
    public final void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
            Document doc = owner.textArea.getDocument();
            int selCaret = owner.textArea.getSelectionStart();
            Element root = doc.getDefaultRootElement();
            int numLines = root.getElementCount();
            for (int i = 0; i < numLines; i++) {
                Element line = root.getElement(i);
                // The first line whose end offset is past the caret is the line that contains it.
                if (line.getEndOffset() > selCaret) {
                    try {
                        // Search backward, hopefully finding the link you clicked on.
                        for (int j = i; j >= 0; j--) {
                            Element inLine = root.getElement(j);
                            int start = inLine.getStartOffset();
                            int len = inLine.getEndOffset() - start;
                            // The line's text includes its newline, which ends the digit scan in
                            // openSourceLink.
                            String lineText = doc.getText(start, len);
                            // The first valid link (i.e., one that contains
                            // a source file name and a line number) gets opened.
                            if (ConsolePane.openSourceLink(lineText)) {
                                return;
                            }
                        }
                    }
                    catch (BadLocationException ble) {
                        System.out.println(ble);
                    }
                    // Links below the clicked line are never opened.
                    return;
                }
            }
        }
    }
}
