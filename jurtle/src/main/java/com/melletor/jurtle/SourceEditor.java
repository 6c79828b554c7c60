package com.melletor.jurtle;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.print.Book;
import java.awt.print.PrinterJob;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;

import org.syntax.jedit.JEditTextArea;
import org.syntax.jedit.SyntaxDocument;

/**
 * Editor with its own undo and redo stacks, modified and compile-needed flags, word completion,
 * block selection, auto indent and line commenting.
 */
public final class SourceEditor extends JEditTextArea
implements DocumentListener, CaretListener {
    /**
     * editCounter is static, so edit ids are unique across all editors. Entries sharing an id are
     * undone and redone as one step.
     */
    private static int editCounter = 0;
    private boolean applyingHistory;
    private UndoableDocument document;
    private boolean modified;
    private boolean compileNeeded;
    private Vector undoStack = new Vector();
    private Vector redoStack = new Vector();
    /**
     * While groupDepth is above 0, new entries reuse the current editCounter instead of
     * incrementing it.
     */
    private int groupDepth;
    private int readOnlyAttempts;
    /**
     * Set during setText so that loading text neither marks the editor modified nor records undo
     * entries.
     */
    private boolean suppressChanges;
    /**
     * Set while completion makes its own edits, so caretUpdate keeps the pending completion.
     */
    private boolean internalChange;
    /**
     * Forces the next insert into a separate undo entry, so undo removes exactly one tentative
     * completion.
     */
    private boolean completing;
    private HashSet completedWords = new HashSet();
    private int caretOffset;
    private String text;
    private String completionPrefix;
    private int wordStart;
    private int searchOffset;
    
    public SourceEditor() {
        document = new UndoableDocument(this);
        document.putProperty("tabSize", new Integer(4));
        setDocument(document);
        document.addDocumentListener(this);
        addCaretListener(this);
        addFocusListener(Jurtle.instance);
        setRightClickPopup(Jurtle.instance.getPopupMenu());
    }
    
    /**
     * A new edit ends the redo history, whose offsets belong to the text before it. Edit menus are
     * refreshed only when the undo stack goes from empty to non-empty or the redo stack empties.
     */
    private void addUndoEntry(UndoEntry entry) {
        boolean refreshMenus = !canUndo() || canRedo();
        undoStack.addElement(entry);
        redoStack.removeAllElements();
        if (refreshMenus) {
            Jurtle.instance.refreshEditMenus();
        }
    }
    
    /**
     * Must be paired with endCompoundEdit. The counter is incremented first, so every entry in the
     * group shares a fresh id.
     */
    public final void beginCompoundEdit() {
        editCounter++;
        groupDepth++;
    }
    
    public final boolean canRedo() {
        return !redoStack.isEmpty();
    }
    
    public final boolean canUndo() {
        return !undoStack.isEmpty();
    }
    
    /**
     *  Responds to caret events sent by code editor components.
     */
    public final void caretUpdate(CaretEvent caretEvent) {
        // Any caret move not caused by completion drops the prefix, so the next autoComplete
        // starts a new search.
        if (!internalChange) {
            completionPrefix = null;
        }
    }
    
    public final void changedUpdate(DocumentEvent documentEvent) {
    }
    
    /**
     * Repeated calls cycle through earlier words that start with the prefix before the caret. The
     * search runs backwards from the word and wraps once to the end of the text. Before each new
     * candidate, the previous one is undone.
     */
    public final void autoComplete() {
        String word;
        
        if (completionPrefix == null) {
            caretOffset = getSelectionStart();
            if (caretOffset == 0) {
                JurtleUtils.beep();
                return;
            }
            
            text = getText();
            completedWords.clear();
            int wordOffset = caretOffset;

            // Scans back over identifier characters and stops at offset 0. Example: with text "x
            // pri" and caretOffset 5, wordStart is 2 and the prefix is "pri".
            char ch = text.charAt(wordOffset - 1);
            while (Character.isJavaIdentifierPart(ch)) {
                wordOffset--;
                if (wordOffset == 0) {
                    break;
                }
                ch = text.charAt(wordOffset - 1);
            }
            
            wordStart = wordOffset;
            // The search begins before wordStart, so the word being completed is not its own first
            // match.
            searchOffset = wordOffset - 1;
            completionPrefix = text.substring(wordStart, caretOffset);
            
        } else {

            // Clear out the last tentative completion so we can try another
            internalChange = true;

            // The previous candidate was recorded as its own undo entry, so one undo removes just
            // that candidate.
            undo();

            internalChange = false;
        }
        
        completing = true;

        // An empty prefix, for example with the caret right after a space, beeps without
        // searching, and the next call starts a new search.
        if ((completionPrefix == null) || (completionPrefix.length() == 0)) {
            completionPrefix = null;
            JurtleUtils.beep();
            return;
        }
        
        int match = -1;
        boolean mustWrap = false;
        while (true) {


            match = text.lastIndexOf(completionPrefix, searchOffset);
            if (match < 0) {
                if (mustWrap) {
                    completionPrefix = null;
                    JurtleUtils.beep();
                    return;
                }
                // Only one wrap to the end of the text is allowed. A second miss clears the prefix
                // and beeps.
                mustWrap = true;
                searchOffset = text.length();
                continue;
            }


            // Make sure found word contains prefix at its beginning
            int identifierStart = match;
            searchOffset = identifierStart - 1;

            // Reaching the word being completed ends a full cycle. The seen set is cleared so the
            // candidates can be offered again.
            if (identifierStart == wordStart) {
                completedWords.clear();
                continue;
            } else if (identifierStart > 0) {
                // Make sure previous char isn't a javaID char
                if (Character.isJavaIdentifierPart(text.charAt(identifierStart - 1))) {
                    // This skips matches inside a longer identifier, such as prefix "put" inside
                    // "input".
                    continue;
                }
            }

            // Make sure it's not already in the completed list
            int wordEnd = identifierStart + completionPrefix.length();
            int maxOffset = text.length();
            char ch = (wordEnd < maxOffset) ? text.charAt(wordEnd) : ' ';
            while (Character.isJavaIdentifierPart(ch)) {
                wordEnd++;
                if (wordEnd >= maxOffset) {
                    break;
                }
                ch = text.charAt(wordEnd);
            }
            // word holds only the suffix after the prefix, which is the part inserted at the
            // caret.
            word = text.substring(identifierStart + completionPrefix.length(),
                    wordEnd).intern();

            // Each suffix is offered once per cycle, so repeated words in the text are skipped. A
            // word equal to the prefix adds nothing and is skipped too.
            if ((word.length() == 0) || completedWords.contains(word)) {
                continue;
            } else {
                completedWords.add(word);
            }
            try {
                // internalChange stops caretUpdate from clearing the prefix while the candidate is
                // inserted.
                internalChange = true;
                document.insertString(caretOffset, word, null);
                internalChange = false;
                return;
            } catch (BadLocationException be) {
                // On a bad location the loop moves on to the next candidate.
                System.out.println("Jurtle caught exception:\n" + be);
            }
        }
    }
    
    /**
     *  Prints whatever text is in the task editor.
     */
    public final void printText() {
        setOrigin(0, 0);
        
        PrinterJob printJob = PrinterJob.getPrinterJob();
        Book book = new Book();
        SourcePrinter printer = new SourcePrinter(this);
        book.append(printer, printJob.defaultPage(), printer.getPageCount(printJob.defaultPage()));
        printJob.setPageable(book);
        
        if (printJob.printDialog()) {
            try {
                printJob.print();
            } catch (Exception e) {
                OptionDialogs.showMessageDialog(Jurtle.instance, "Unable to print:\n" + e, "Print",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    public final void endCompoundEdit() {
        editCounter++;
        groupDepth--;
    }
    
    /**
     * Selects from the nearest unmatched '{' before the caret through its matching '}' after it,
     * braces included. Beeps if either side is missing.
     */
    public final void selectEnclosingBlock() {
        String text = getText();
        int currentOffset;
        int startOffset = -1;
        boolean blockFound = false;
        
        currentOffset = getSelectionStart();
        if (currentOffset == 0) {
            return;
        }
        
        // During the backward scan, each '}' cancels one '{'. In "{ a { b } c" the inner pair
        // cancels and the outer '{' is chosen.
        int matchingOffset = 0;
        char ch;
        currentOffset--;
        while (!blockFound) {
            ch = text.charAt(currentOffset);
            if (ch == '}') {
                matchingOffset--;
            } else if (ch == '{') {
                matchingOffset++;
                if (matchingOffset > 0) {
                    blockFound = true;
                    startOffset = currentOffset;
                }
            }
            currentOffset--;
            if (currentOffset < 0) {
                blockFound = true; // exit the while loop, but still unfound
            }
        }
        if (startOffset == -1) {
            JurtleUtils.beep();
            return;
        }
        
        int matchingOpen = 0;
        // A caret at the very end of the text leaves nothing to scan.
        blockFound = getSelectionEnd() >= text.length();
        // The forward scan starts at the selection end and stops at the first '}' not balanced by a
        // '{' seen on the way. endOffset is one past that brace so the brace is included.
        currentOffset = getSelectionEnd();
        int endOffset = -1;
        while (!blockFound) {
            ch = text.charAt(currentOffset);
            if (ch == '{') {
                matchingOpen++;
            } else if (ch == '}') {
                matchingOpen--;
                if (matchingOpen < 0) {
                    blockFound = true;
                    endOffset = currentOffset + 1;
                }
            }
            currentOffset++;
            if (currentOffset >= text.length()) {
                blockFound = true;
            }
        }
        if (endOffset == -1) {
            JurtleUtils.beep();
            return;
        }
        select(startOffset, endOffset);
    }
    
    /**
     * Re-indents the line at the selection start from the line above: each space counts 1 column
     * and each tab 4, plus 4 if the line above ends with "{\n", minus 4 if this line starts with
     * '}'. Example: the line "\t  if (x) {\n" gives 10 spaces. The first line is never changed.
     */
    private void autoIndent() {
        int caretStart = getSelectionStart();
        int elementsFound = 0;
        
        Element rootElement = document.getDefaultRootElement();
        int rootCount = rootElement.getElementCount();
        for (int i = 0; i < rootCount; i++) {
            Element element = rootElement.getElement(i);
            if (element.getEndOffset() > caretStart) {
                elementsFound = i;
                break;
            }
        }
        
        int thisCol = 0;
        int lastCol = 0;
        Element thisElement, lastElement;
        if (elementsFound > 0) {
            try {
                int thisStart = 0;
                int thisEnd = 0;
                
                thisElement = rootElement.getElement(elementsFound);
                thisStart = thisElement.getStartOffset();
                thisEnd = thisElement.getEndOffset();
                String thisLine = document.getText(
                        thisStart, thisEnd - thisStart);
                
                if (elementsFound > 0) {
                    int startLast = 0;
                    int endLast = 0;
                    
                    lastElement = rootElement.getElement(elementsFound - 1);
                    startLast = lastElement.getStartOffset();
                    endLast = lastElement.getEndOffset();
                    String lastLine = document.getText(
                            startLast, endLast - startLast);
                    
                    
                    char ch = lastLine.charAt(lastCol);
                    while ((ch == '\t') || (ch == ' ')) {
                        if (ch == ' ') {
                            thisCol += 1;
                        } else if (ch == '\t') {
                            thisCol += 4;
                        }
                        lastCol++;
                        ch = lastLine.charAt(lastCol);
                    }
                    
                    // Bump up the count of thisCol if the previous line ended 
                    // with an open curly brace
                    if (lastLine.endsWith("{\n")) {
                        thisCol += 4;
                    }
                    
                    int leadingSpaces = 0;
                    ch = thisLine.charAt(leadingSpaces);
                    while ((ch == '\t') || (ch == ' ')) {
                        leadingSpaces++;
                        ch = thisLine.charAt(leadingSpaces);
                    }
                    // Knock off 4 columns if this line starts with close brace
                    if (ch == '}') {
                        thisCol -= 4;
                    }
                    
                    // Replace this line's leading whitespace with the new indent
                    if (leadingSpaces > 0) {
                        // The old leading whitespace is removed first, so the new indent replaces
                        // it instead of adding to it.
                        document.remove(thisStart, leadingSpaces);
                    }
                    
                    StringBuffer tabs = new StringBuffer();
                    for (int i = 0; i < thisCol; i++) {
                        tabs.append(" ");
                    }
                    document.insertString(thisStart,
                            tabs.toString(), null);
                }
            } catch (BadLocationException oops) {
                System.out.println(oops);
                return;
            }
        }
    }
    
    /**
     *  @param where 0 for before the current line, non-0 for after.
     */
    public final void openLine(int where) {
        // Inserts a newline at the start (where == 0) or the end of the caret's line, then
        // re-indents. The compound edit makes the insert and the indent a single undo step.
        int caretOffset = getSelectionStart();
        
        Element rootElement = document.getDefaultRootElement();
        int rootCount = rootElement.getElementCount();
        for (int i = 0; i < rootCount; i++) {
            Element element = rootElement.getElement(i);
            if (element.getEndOffset() > caretOffset) {
                try {
                    beginCompoundEdit();
                    
                    int newLineOffset = 0;
                    if (where == 0) {
                        newLineOffset = element.getStartOffset();
                    } else {
                        newLineOffset = element.getEndOffset();
                    }
                    // The last line ends one past the end of the text, so its new line is
                    // inserted at the end, and setCaretPosition below then puts the caret on it.
                    document.insertString(Math.min(newLineOffset, document.getLength()), "\n",
                            null);
                    
                    setCaretPosition(newLineOffset); // position cursor correctly
                    autoIndent();     // make tab indenting match previous
                } catch (BadLocationException oops) {
                    System.out.println(oops);
                    return;
                } finally {
                    // The finally block keeps groupDepth balanced even after a bad location.
                    endCompoundEdit();
                }
                return;
            }
        }
    }
    
    /**
     * Only the first change after modified is cleared marks the window. Changes made during
     * setText are ignored.
     */
    public final void insertUpdate(DocumentEvent documentEvent) {
        if (suppressChanges || modified) {
            return;
        }
        
        modified = true;
        Jurtle.instance.markChanged();
    }
    
    public final boolean isModified() {
        return modified;
    }
    
    public final boolean isCompileNeeded() {
        return compileNeeded;
    }
    
    /**
     * When not editable, keys are not passed on and typed keys other than shortcuts count as
     * read-only attempts.
     */
    public final void processKeyEvent(KeyEvent keyEvent) {
        // Ignore a key typed while the menu shortcut key is held: it is a shortcut, not text
        if ((keyEvent.getID() == KeyEvent.KEY_TYPED) && ((keyEvent.getModifiers() &
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0)) {
            return;
        }
        
        if (isEditable()) {
            char keyChar = keyEvent.getKeyChar();
            boolean noSelection;
            
            // Escape with a pending completion undoes the tentative text and ends the cycle.
            if ((keyChar == KeyEvent.VK_ESCAPE) && (completionPrefix != null)) {
                undo();
                completionPrefix = null;
            }
            
            // Typing over a selection is grouped into a single undo step
            noSelection = true;
            // Delete or an empty selection passes straight through. Typing over a selection
            // is wrapped so the removal and the insertion undo together.
            if ((keyChar == KeyEvent.VK_DELETE) || (getSelectionStart() == getSelectionEnd())) {
                super.processKeyEvent(keyEvent);
            } else {
                noSelection = false;
                beginCompoundEdit();
                super.processKeyEvent(keyEvent);
            }
            // JEditTextArea passes no key on, so one it leaves unused goes to the key bindings
            // around it, such as the window's menu shortcuts.
            if (!keyEvent.isConsumed()) {
                SwingUtilities.processKeyBindings(keyEvent);
            }
            
            // Enter and '}' re-indent inside the same compound edit as the keystroke.
            if ((keyEvent.getID() == KeyEvent.KEY_TYPED) &&
                    ((keyChar == KeyEvent.VK_ENTER) || (keyChar == '}'))) {
                autoIndent();
            }
            
            if (!noSelection) {
                endCompoundEdit();
            }
            
            return;
        }
        
        if (keyEvent.getID() == KeyEvent.KEY_TYPED) {
            // The first two typed keys beep. The third shows the dialog and resets the count.
            boolean showDialog = (++readOnlyAttempts > 2);
            if (showDialog) {
                String message = null;
                if (Jurtle.instance.isRunning()) {
                    message = "You must stop the running class " +
                            "before editing its text.  ";
                } else {
                    message = "This file is currently read-only " +
                            "and cannot be edited.  ";
                }
                OptionDialogs.showMessageDialog(Jurtle.instance,
                        message, "Change Text",
                        JOptionPane.ERROR_MESSAGE);
                readOnlyAttempts = 0;
            } else {
                JurtleUtils.beep();
            }
        }
    }
    
    public final void redo() {
        if (!canRedo()) {
            return;
        }
        
        applyingHistory = true;
        
        // Replays every entry sharing the top entry's id and moves each one to the undo stack.
        // applyingHistory stops the document from recording these edits again.
        UndoEntry lastEntry = (UndoEntry) redoStack.lastElement();
        int thisID = lastEntry.id;
        int lastID = thisID;
        UndoEntry entry;
        
        while (thisID == lastID) {
            entry = lastEntry;
            try {
                if (entry.wasInsert) {
                    document.insertString(entry.offset,
                            entry.text, null);
                } else {
                    document.remove(entry.offset, entry.length);
                }
                select(entry.postSelectionStart,
                        entry.postSelectionEnd);
                restoreCaret(entry.postCaret);
            } catch (BadLocationException e) {
                System.out.println(e);
            }
            undoStack.addElement(entry);
            redoStack.removeElementAt(redoStack.size() - 1);
            
            if (redoStack.isEmpty()) {
                break;
            }
            
            lastEntry = (UndoEntry) redoStack.lastElement();
            lastID = lastEntry.id;
        }
        
        applyingHistory = false;
        
        Jurtle.instance.refreshEditMenus();
    }
    
    public final void removeUpdate(DocumentEvent documentEvent) {
        if (suppressChanges || modified) {
            return;
        }
        
        modified = true;
        Jurtle.instance.markChanged();
    }
    
    public final void setModified(boolean modified) {
        this.modified = modified;
    }
    
    public final void setCompileNeeded(boolean compileNeeded) {
        this.compileNeeded = compileNeeded;
    }
    /**
     * suppressChanges keeps this replacement out of the undo history and the modified flag.
     */
    public final void setText(String newText) {
        suppressChanges = true;
        super.setText(newText);
        suppressChanges = false;
    }
    
    /**
     * Adds or removes "//" at column 0 of each line from the line at the selection start through
     * the line holding the offset before the selection end, as one undo step. Indented "//" is not
     * recognised, so those lines gain another prefix.
     */
    public final void toggleComment() {
        beginCompoundEdit();
        int numLines, startLine = 0, stopLine = 0;
        int thisOffset = getSelectionStart();
        
        Element rootElement = document.getDefaultRootElement();
        numLines = rootElement.getElementCount();
        for (int i = 0; i < numLines; i++) {
            Element element = rootElement.getElement(i);
            if (element.getEndOffset() > thisOffset) {
                startLine = i;
                break;
            }
        }
        // Subtracting 1 keeps a selection that ends at a line start from including that line. The
        // result is clamped to at least 0 and at least the selection start.
        if ((thisOffset = getSelectionEnd() - 1) < 0) {
            thisOffset = 0;
        } else if (thisOffset < getSelectionStart()) {
            thisOffset = getSelectionStart();
        }
        for (int i = 0; i < numLines; i++) {
            Element element = rootElement.getElement(i);
            if (element.getEndOffset() > thisOffset) {
                stopLine = i;
                break;
            }
        }
        
        try {
            for (int i = startLine; i <= stopLine; i++) {
                Element lineElement = rootElement.getElement(i);
                int startOffset = lineElement.getStartOffset();
                int endOffset = lineElement.getEndOffset();
                String line = document.getText(
                        startOffset, endOffset - startOffset);
                if (line.startsWith("//")) {
                    document.remove(startOffset, 2);
                } else {
                    document.insertString(startOffset, "//", null);
                }
            }
        } catch (BadLocationException oops) {
            System.out.println(oops);
        }
        endCompoundEdit();
    }
    
    public final void undo() {
        if (!canUndo()) {
            return;
        }
        
        applyingHistory = true;
        
        // Reverts every entry sharing the top entry's id, newest first, restoring the selection
        // and caret from before the edit. An entry whose location fails is still moved, so the two
        // stacks stay in step.
        UndoEntry lastEntry = (UndoEntry) undoStack.lastElement();
        int thisID = lastEntry.id;
        int lastID = thisID;
        UndoEntry entry;
        
        while (thisID == lastID) {
            entry = lastEntry;
            try {
                if (entry.wasInsert) {
                    document.remove(entry.offset, entry.length);
                } else {
                    document.insertString(entry.offset,
                            entry.text, null);
                }
                select(entry.preSelectionStart,
                        entry.preSelectionEnd);
                restoreCaret(entry.preCaret);
            } catch (BadLocationException e) {
                System.out.println(e);
            }
            redoStack.addElement(entry);
            undoStack.removeElementAt(undoStack.size() - 1);
            
            if (undoStack.isEmpty()) {
                break;
            }
            
            lastEntry = (UndoEntry) undoStack.lastElement();
            lastID = lastEntry.id;
        }
        
        applyingHistory = false;
        
        Jurtle.instance.refreshEditMenus();
    }

    /**
     * Puts the caret at the given end of the current selection, keeping the selection.
     */
    private void restoreCaret(int caret) {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (caret == start && start != end) {
            select(end, start);
        } else if (caret != end) {
            setCaretPosition(caret);
        }
    }

    /**
     *  <code>UndoableDocument</code> intercepts calls to document manipulation
     *  methods and adds {@link UndoEntry} objects to the undo stack in
     *  {@link SourceEditor}.
     *
     */
    static final class UndoableDocument extends SyntaxDocument {
        /**
         * Records inserts and removes unless applyingHistory or suppressChanges is set.
         */
        private final SourceEditor editor;

        /**
         * Constructs an instance.
         */
        private UndoableDocument(SourceEditor editor) {
            super();
            this.editor = editor;
        }

        /**
         * Records the insertion as an undo entry before passing it to the
         * super method.
         * @param offset the offset to start at
         * @param text the string to insert
         * @param attributes the attribute set
         */
        public final void insertString(int offset, String text,
                AttributeSet attributes)
                throws BadLocationException {
            // Empty inserts return before recording, so no empty entries reach the undo stack.
            if (text.length() == 0) {
                return;
            }
            
            UndoEntry entry = null;
            if (!editor.applyingHistory && !editor.suppressChanges) {
                // Text inserted where the previous insert ended is merged
                // into the previous entry, unless a completion is pending.
                UndoEntry lastEntry = editor.undoStack.isEmpty() ? null :
                    (UndoEntry) editor.undoStack.lastElement();
                // Text inserted where the last insert left the selection start joins that entry,
                // so a run of typing undoes at once.
                if ((lastEntry == null) || !lastEntry.wasInsert ||
                        (lastEntry.postSelectionStart != offset) ||
                        editor.completing) {
                    entry = new UndoEntry();
                    // Outside a compound edit each entry gets a new id. Inside one, it shares the
                    // group's id.
                    if (editor.groupDepth == 0) {
                        SourceEditor.editCounter++;
                    }
                    entry.id = SourceEditor.editCounter;
                    entry.wasInsert = true;
                    entry.offset = offset;
                    entry.length = text.length();
                    entry.preSelectionStart = editor.getSelectionStart();
                    entry.preSelectionEnd = editor.getSelectionEnd();
                    entry.text = text;
                    entry.preCaret = editor.getCaretPosition();
                    editor.addUndoEntry(entry);
                    // Clearing completing here lets later typing merge again.
                    editor.completing = false;
                } else {
                    entry = lastEntry;
                    entry.text = entry.text + text;
                    entry.length = entry.text.length();
                }
            }
            super.insertString(offset, text, attributes);
            // Selection and caret are read after the insert, so the entry is filled in two stages.
            // entry is non-null here under the same condition as above.
            if (!editor.applyingHistory && !editor.suppressChanges) {
                entry.postSelectionStart = editor.getSelectionStart();
                entry.postSelectionEnd = editor.getSelectionEnd();
                entry.postCaret = editor.getCaretPosition();
            }
        }

        /**
         * Records the removal as an undo entry before passing it to the
         * super method.
         * @param offset the offset to start at
         * @param length the length of the text to remove
         */
        public final void remove(int offset, int length)
                throws BadLocationException {
            if (length == 0) {
                return;
            }
            
            UndoEntry entry = null;
            if (!editor.applyingHistory && !editor.suppressChanges) {
                entry = new UndoEntry();
                if (editor.groupDepth == 0) {
                    SourceEditor.editCounter++;
                }
                entry.id = SourceEditor.editCounter;
                entry.wasInsert = false;
                entry.offset = offset;
                entry.length = length;
                entry.preSelectionStart = editor.getSelectionStart();
                entry.preSelectionEnd = editor.getSelectionEnd();
                entry.preCaret = editor.getCaretPosition();
                try {
                    // The removed text is captured before the removal so undo can reinsert it.
                    entry.text = getText(offset, length);
                } catch (BadLocationException ble) {
                    System.out.println(ble);
                }
                editor.addUndoEntry(entry);
            }
            
            super.remove(offset, length);
            if (!editor.applyingHistory && !editor.suppressChanges) {
                entry.postSelectionStart = editor.getSelectionStart();
                entry.postSelectionEnd = editor.getSelectionEnd();
                entry.postCaret = editor.getCaretPosition();
            }
        }
    }

    /**
     *  The <code>UndoEntry</code> class is instantiated by the
     *  {@link UndoableDocument} class's text document methods during editing
     *  operations.
     *
     */
    static final class UndoEntry {
        /**
         * Entries with equal id form one undo step.
         */
        int id;
        
        boolean wasInsert;
        int preSelectionStart;
        int preSelectionEnd;
        int postSelectionStart;
        int postSelectionEnd;
        int offset;
        int length;
        String text;
        int preCaret;
        int postCaret;

        /**
         * Constructs an instance.
         */
        private UndoEntry() {
            super();
        }
        
        /**
         * Prints the entry's ID, selection points, edit operation (insert or
         * delete), edit offset and length, and the edit text.
         * @return a <code>String</code> formatted as a single-line labeled list
         */
        public final String toString() {
            StringBuffer toString = new StringBuffer();
            toString.append("id = " + id);
            toString.append("; wasInsert = " + wasInsert);
            toString.append("; preSelectionStart = " + preSelectionStart);
            toString.append("; preSelectionEnd = " + preSelectionEnd);
            toString.append("; postSelectionStart = " + postSelectionStart);
            toString.append("; postSelectionEnd = " + postSelectionEnd);
            toString.append("; offset = " + offset);
            toString.append("; length = " + length);
            toString.append("; text = " + text);
            return toString.toString();
        }
    }
}
