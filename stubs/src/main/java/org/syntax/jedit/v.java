/*
 * Stand-in for the jEdit text area under the shortened name that the editor was built against.
 * Each member hands on to org.syntax.jedit.JEditTextArea from the jedit-syntax package.
 */
package org.syntax.jedit;

import java.awt.event.KeyEvent;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretListener;

public class v extends JEditTextArea {
    /** The printable view of this area. */
    protected N g;

    public v() {
        g = new N(this);
    }

    /**
     * Hands the key to the text area, then one it leaves unused to the key bindings around it,
     * such as the window's menu shortcuts, which JEditTextArea does not pass on itself.
     */
    public void processKeyEvent(KeyEvent event) {
        super.processKeyEvent(event);
        if (!event.isConsumed()) {
            SwingUtilities.processKeyBindings(event);
        }
    }

    /** Selection start. */
    public final int F() {
        return getSelectionStart();
    }

    /** Selection end. */
    public final int H() {
        return getSelectionEnd();
    }

    /** Caret position. */
    public final int v() {
        return getCaretPosition();
    }

    /** The whole text. */
    public final String E() {
        return getText();
    }

    /** Whether the text can be edited. */
    public final boolean O() {
        return isEditable();
    }

    /** The document. */
    public final SyntaxDocument A() {
        return getDocument();
    }

    /** Selects from start to end. */
    public final void h(int start, int end) {
        select(start, end);
    }

    /** Puts the caret at the given end of the current selection, keeping the selection. */
    public final void d(int caret) {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (caret == start && start != end) {
            select(end, start);
        } else if (caret != end) {
            setCaretPosition(caret);
        }
    }

    /** Puts the caret at the offset. */
    public final void m(int caret) {
        setCaretPosition(caret);
    }

    /** Replaces the whole text. */
    public final void b(String text) {
        super.setText(text);
    }

    /** Scrolls to the given first line and horizontal offset. */
    public final void b(int firstLine, int horizontalOffset) {
        setOrigin(firstLine, horizontalOffset);
    }

    public final void a(T document) {
        setDocument(document);
    }

    public final void a(CaretListener listener) {
        addCaretListener(listener);
    }

    public final void a(JPopupMenu popup) {
        setRightClickPopup(popup);
    }

    public final N getTextArea() {
        return g;
    }

    public final int getScrollMargin() {
        return getElectricScroll();
    }

    public final void setScrollMargin(int lines) {
        setElectricScroll(lines);
    }

    public final String getDocumentText() {
        return getText();
    }

    public final int getSelectionStartPos() {
        return getSelectionStart();
    }

    public final int getSelectionEndPos() {
        return getSelectionEnd();
    }

    public final void selectRange(int start, int end) {
        select(start, end);
    }

    public final void replaceSelectedText(String text) {
        setSelectedText(text);
    }

    public final String getSelectedString() {
        return getSelectedText();
    }

    public final boolean isActive() {
        return isEditable();
    }

    public final void setActive(boolean active) {
        setEditable(active);
    }
}
