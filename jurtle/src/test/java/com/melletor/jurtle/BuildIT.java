package com.melletor.jurtle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The compiler as CompilerLauncher runs it, and the source editor on the jEdit text area.
 */
public class BuildIT {

    private static boolean compile(File dir, String name) throws Exception {
        Gui.window();
        return Gui.call(() -> CompilerLauncher.compileSource(dir.getPath(),
            new File(dir, name + ".java").getPath()));
    }

    @Test
    public void compilesAndReportsSyntaxErrors() throws Exception {
        File dir = Gui.folder("Good.java", "public class Good extends com.melletor.jurtle.Turtle {}\n",
            "Broken.java", "public class Broken {\n    void f() { return 1 }\n}\n");
        assertTrue(compile(dir, "Good"));
        assertTrue(new File(dir, "Good.class").exists());
        assertFalse(compile(dir, "Broken"));
        ErrorPanel errors = Gui.window().errorPanel;
        String error = Gui.call(() -> errors.errorList.getModel().getElementAt(0).toString());
        assertTrue(error, error.contains("Broken.java:2:") && error.contains("';' expected"));
        assertFalse(new File(dir, "Broken.class").exists());
        // A stack frame names its file with no space after the line number.
        Gui.edt(() -> {
            errors.clearErrors();
            errors.rawText.appendText("\tat Broken.main(Broken.java:2)\n");
            errors.parseErrors();
        });
        error = Gui.call(() -> errors.errorList.getModel().getElementAt(0).toString());
        assertEquals("\tat Broken.main(Broken.java:2)\n", error);
    }

    private static SourceEditor editor(String text) throws Exception {
        File dir = Gui.folder("Edited.java", text);
        Gui.open(dir, "Edited");
        return Gui.call(() -> Gui.window().getSourceEditor());
    }

    private static void type(SourceEditor editor, String text) throws Exception {
        Gui.edt(() -> {
            for (char c : text.toCharArray()) {
                if (c == '\n') {
                    editor.processKeyEvent(new KeyEvent(editor, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, c));
                }
                editor.processKeyEvent(new KeyEvent(editor, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
            }
        });
    }

    @Test
    public void undoTakesBackARunOfTypingOrATypedOverSelectionAsOneStep() throws Exception {
        SourceEditor editor = editor("int a;\n");
        Gui.edt(() -> editor.setCaretPosition(6));
        type(editor, " b c");
        Gui.edt(() -> editor.select(0, 3));
        type(editor, "long");
        assertEquals("long a; b c\n", Gui.call(editor::getText));
        Gui.edt(editor::undo);
        assertEquals("int a; b c\n", Gui.call(editor::getText));
        Gui.edt(editor::undo);
        assertEquals("int a;\n", Gui.call(editor::getText));
        assertFalse(Gui.call(editor::canUndo));
        Gui.edt(editor::redo);
        Gui.edt(editor::redo);
        assertEquals("long a; b c\n", Gui.call(editor::getText));
        // Typing after an undo ends the redo history.
        Gui.edt(editor::undo);
        Gui.edt(() -> editor.setCaretPosition(0));
        type(editor, "X");
        Gui.edt(editor::redo);
        assertEquals("Xint a; b c\n", Gui.call(editor::getText));
        assertFalse(Gui.call(editor::canRedo));
    }

    @Test
    public void enterAndClosingBraceIndentFromTheLineAbove() throws Exception {
        SourceEditor editor = editor("class A {\n\tvoid f() {");
        Gui.edt(() -> editor.setCaretPosition(editor.getDocumentLength()));
        type(editor, "\nx();\n}");
        assertEquals("class A {\n\tvoid f() {\n        x();\n    }", Gui.call(editor::getText));
        // A line opened below the last line is indented like it.
        Gui.edt(() -> editor.openLine(1));
        assertEquals("class A {\n\tvoid f() {\n        x();\n    }\n    ", Gui.call(editor::getText));
    }

    @Test
    public void toggleCommentAddsAndRemovesSlashesAtColumnZero() throws Exception {
        SourceEditor editor = editor("a();\n  b();\nc();\n");
        Gui.edt(() -> {
            editor.select(1, 11);
            editor.toggleComment();
        });
        assertEquals("//a();\n//  b();\nc();\n", Gui.call(editor::getText));
        Gui.edt(() -> {
            editor.select(0, 0);
            editor.toggleComment();
        });
        assertEquals("a();\n//  b();\nc();\n", Gui.call(editor::getText));
        Gui.edt(editor::undo);
        Gui.edt(editor::undo);
        assertEquals("a();\n  b();\nc();\n", Gui.call(editor::getText));
    }

    @Test
    public void selectBlockTakesTheEnclosingBraces() throws Exception {
        SourceEditor editor = editor("f() { a { b } c }");
        Gui.edt(() -> {
            editor.setCaretPosition(15);
            editor.selectEnclosingBlock();
        });
        assertEquals("{ a { b } c }", Gui.call(editor::getSelectedText));
        Gui.edt(() -> {
            editor.setCaretPosition(2);
            editor.selectEnclosingBlock();
        });
        // No brace encloses the caret: the selection stays.
        assertEquals(2, (int) Gui.call(editor::getSelectionStart));
        assertEquals(2, (int) Gui.call(editor::getSelectionEnd));
        // With the caret at the end of an unclosed block, the selection stays too.
        SourceEditor open = editor("f() { a");
        Gui.edt(() -> {
            open.setCaretPosition(7);
            open.selectEnclosingBlock();
        });
        assertEquals(7, (int) Gui.call(open::getSelectionStart));
    }

    @Test
    public void completeWordCyclesThroughEarlierWords() throws Exception {
        SourceEditor editor = editor("println print input pr");
        Gui.edt(() -> {
            editor.setCaretPosition(editor.getDocumentLength());
            editor.autoComplete();
        });
        assertEquals("println print input print", Gui.call(editor::getText));
        Gui.edt(editor::autoComplete);
        assertEquals("println print input println", Gui.call(editor::getText));
        // Escape takes back the tentative completion.
        type(editor, "\u001b");
        assertEquals("println print input pr", Gui.call(editor::getText));
        // A match at the very end of the text adds nothing.
        SourceEditor atEnd = editor("a pr b pr");
        Gui.edt(() -> {
            atEnd.setCaretPosition(4);
            atEnd.autoComplete();
        });
        assertEquals("a pr b pr", Gui.call(atEnd::getText));
        // A word equal to the prefix is passed over, and what was typed stays.
        SourceEditor same = editor("pr prin ");
        Gui.edt(() -> same.setCaretPosition(8));
        type(same, "pr");
        Gui.edt(same::autoComplete);
        Gui.edt(same::autoComplete);
        assertEquals("pr prin prin", Gui.call(same::getText));
        // Nothing to complete after a space, however often it is asked.
        SourceEditor space = editor("a ");
        Gui.edt(() -> space.setCaretPosition(2));
        type(space, "b ");
        Gui.edt(space::autoComplete);
        Gui.edt(space::autoComplete);
        assertEquals("a b ", Gui.call(space::getText));
    }

    private static void ctrlKey(SourceEditor editor, int id, int keyCode, char c) {
        editor.processKeyEvent(new KeyEvent(editor, id, 0, InputEvent.CTRL_DOWN_MASK, keyCode, c));
    }

    @Test
    public void keysTypedWithTheShortcutKeyAreNotText() throws Exception {
        SourceEditor editor = editor("a();\nb();\nc();\n");
        Gui.edt(() -> {
            editor.select(0, 9);
            ctrlKey(editor, KeyEvent.KEY_PRESSED, KeyEvent.VK_SLASH, '/');
            ctrlKey(editor, KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, '/');
        });
        assertEquals("//a();\n//b();\nc();\n", Gui.call(editor::getText));
        // A locked editor counts no shortcut as an attempt to type, so no third one shows the dialog.
        Gui.edt(() -> editor.setEditable(false));
        for (int i = 0; i < 3; i++) {
            SwingUtilities.invokeLater(() -> ctrlKey(editor, KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, '\u000b'));
        }
        Gui.edt(() -> { });
        for (Window window : Window.getWindows()) {
            assertFalse(window.isShowing() && Gui.text(window).contains("read-only"));
        }
    }

    @Test
    public void goToLineSelectsTheLastLine() throws Exception {
        SourceEditor editor = editor("a();\nb();");
        Gui.edt(() -> ((SourceEditorPanel) editor.getParent()).gotoLine(2));
        assertEquals("b();", Gui.call(editor::getSelectedText));
        // With no file open, a line number typed into the field only beeps.
        Jurtle jurtle = Gui.window();
        File empty = Gui.folder();
        Gui.edt(() -> jurtle.loadDirectory(empty.getPath()));
        SourceEditorPanel panel = Gui.call(() -> Gui.all(jurtle.getContentPane(), SourceEditorPanel.class).get(0));
        assertEquals(null, panel.getEditor());
        Gui.edt(() -> {
            JTextField field = Gui.all(panel, JTextField.class).get(0);
            field.setText("1");
            field.postActionEvent();
        });
    }
}
