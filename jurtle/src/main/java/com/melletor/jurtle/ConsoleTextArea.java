package com.melletor.jurtle;

import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.event.KeyEvent;

import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

/**
 * A heavily customized JTextArea, to allow us to limit interaction in a 
 * console text area to starting at a certain starting point and afterwards.
 * Also has to pass text along to the console's input reader upon hitting
 * return, and wake up waiting writers when the text area is painted.
 */
final class ConsoleTextArea extends JTextArea {
    
    private final ConsolePane owner;
    
    ConsoleTextArea(ConsolePane owner) {
        super();
        this.owner = owner;
    }
    
    /**
     * Cuts only when the selection starts inside the input region; otherwise nothing happens.
     */
    public final void cut() {
        int selectionStart = getSelectionStart();
        if (selectionStart >= owner.inputStart) {
            super.cut();
        }
    }
    
    public final int getRowHeight() {
        return super.getRowHeight();
    }
    
    /**
     * These keys leave the caret where it is, so shortcuts such as copy still work on earlier
     * output.
     */
    private boolean isModifierKey(KeyEvent ke) {
        int i = ke.getKeyCode();
        return ke.isControlDown() || ke.isMetaDown() || 
                i == KeyEvent.VK_META || i == KeyEvent.VK_CONTROL || i == KeyEvent.VK_SHIFT
                || i == KeyEvent.VK_ALT;
    }
    
    // We need to know when paintComponent() has been called, since that's a
    // sign the text has been updated/displayed.
    public final void paintComponent(Graphics g) {
        if ( ! EventQueue.isDispatchThread()) {
            System.err.println("Jurtle: ConsolePane's paintComponent called from non-dispatch thread");
        }
        super.paintComponent(g);
        synchronized (this) {
            notifyAll();
        }
    }
    
    public final void paste() {
        int selectionStart = getSelectionStart();
        int textLength = getDocument().getLength();
        // Pasting into the output moves the caret to the end first, so the pasted text lands in
        // the input region.
        if (selectionStart < owner.inputStart) {
            setCaretPosition(textLength);
        }
        super.paste();
    }

    public final void processKeyEvent(KeyEvent ke) {
        int selectionStart = getSelectionStart();
        int textLength = getDocument().getLength();
        
        // Outside the editable range, any key other than a modifier moves the
        // caret to the end.
        if (selectionStart < owner.inputStart) {
            if ( ! isModifierKey(ke)) {
                setCaretPosition(textLength);
            }
        }
        
        char c = ke.getKeyChar();
        if (c == KeyEvent.VK_BACK_SPACE) {
            // Backspace at or before inputStart is consumed, so output and entered lines can't be
            // erased.
            if (selectionStart <= owner.inputStart) {
                ke.consume();
                return;
            }
        } else if (c == KeyEvent.VK_ENTER) {
            if (selectionStart != textLength) {
                setCaretPosition(textLength); // Move the caret to the end
            }
        }
        
        if (ke.getID() == KeyEvent.KEY_TYPED) {
            if (c == KeyEvent.VK_ENTER) {
                // Pass the text the user has keyed in since the input start
                // to the console's input stream.
                try {
                    String str = owner.textArea.getDocument().getText(owner.inputStart,
                            owner.getTextLength() - owner.inputStart);
                    // The text is encoded with the platform default charset, with which the
                    // console decodes output too.
                    byte[] bytes = str.getBytes();
                    for (int i = 0; i < bytes.length; i++) {
                        owner.consoleInput.feedByte(bytes[i]);
                    }
                }
                catch (BadLocationException ble) {
                    ble.printStackTrace();
                }
                owner.consoleInput.wakeReaders();
                // Moving inputStart past the entered text keeps it from being edited or fed again.
                owner.inputStart = owner.getTextLength();
                
            }
        }
        super.processKeyEvent(ke);
    }

}
