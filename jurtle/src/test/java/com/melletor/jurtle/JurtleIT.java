/*
 * Drives the main window through its menus, dialogs and list clicks as a user would, then checks
 * the files on disk, the window title, the editor's selection and the console. Each test builds
 * its own folder of sources with Gui.folder and opens it, then waits with Gui.waitFor or
 * Gui.answer for work that finishes after the menu action returns. Most reads and writes of Swing
 * state go through Gui.edt and Gui.call; a few waitFor conditions and field checks read components
 * directly.
 */
package com.melletor.jurtle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;

import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * The commands of the main window, each through its menu item as a user chooses it.
 */
public class JurtleIT {

    @Test
    public void opensAFolderAndListsItsFilesSorted() throws Exception {
        // The folder holds two classes, a page and a text file. The list is expected to show the
        // classes by base name in alphabetical order, keep page.html with its extension and leave
        // out notes.txt, which gives the string checked below.
        File dir = Gui.folder("Zeta.java", "class Zeta {}", "Alpha.java", "class Alpha {}",
            "page.html", "<html></html>", "notes.txt", "text");
        Jurtle jurtle = Gui.window();
        Gui.edt(() -> jurtle.loadDirectory(dir.getPath()));
        // The model's items are copied inside Gui.call, so the assertions read a snapshot rather
        // than the live model.
        List items = Gui.call(() -> new java.util.ArrayList(jurtle.listModel.items));
        assertEquals("[Alpha, Zeta, page.html]", items.toString());
        // Index 0 is Alpha, a class, which must be editable; index 2 is page.html, which must be
        // locked.
        assertTrue(((ListItem) items.get(0)).editable);
        assertTrue(((ListItem) items.get(2)).locked);
        assertTrue(Gui.call(jurtle::getTitle).contains(dir.getPath()));
        // A double click opens a class in the editor and a page in the browser.
        click(jurtle.fileList, 1, 2);
        // After sorting, row 1 is Zeta, so a double click there must make it the editor's source.
        assertEquals("Zeta", Gui.call(jurtle::getSourceBaseName));
        click(jurtle.fileList, 2, 2);
        // The browser is expected to receive a file URL built from the folder path plus the page
        // name.
        Gui.waitForBrowser("file:///" + dir.getPath() + "/page.html");
    }

    /** Clicks the list's row as often as count says, as the mouse does. */
    private static void click(JList list, int row, int count) throws Exception {
        // The click is dispatched on the event thread 5 pixels into the cell, with no modifiers
        // and with count as the event's click count, so a count of 2 reads as a double click to
        // the list's listeners. getCellBounds returns null for a row the list lacks, so this would
        // then throw.
        Gui.edt(() -> {
            Rectangle cell = list.getCellBounds(row, row);
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                cell.x + 5, cell.y + 5, count, false));
        });
    }

    @Test
    public void editsAndSavesAFile() throws Exception {
        File dir = Gui.folder("Note.java", "class Note {}\n");
        Gui.open(dir, "Note");
        Jurtle jurtle = Gui.window();
        // The typed text lands before the existing source, so the saved file becomes "// mine "
        // followed by the original line, and the title gains the changed marker.
        Gui.typeIntoEditor("// mine ");
        assertTrue(Gui.call(jurtle::getTitle).endsWith("Note.java (changed)"));
        Gui.menu("Save");
        // The save is awaited by watching the title lose its marker, and only then is the file
        // read.
        Gui.waitFor("the file to be saved", () -> !jurtle.getTitle().contains("(changed)"));
        assertEquals("// mine class Note {}\n", Gui.read(new File(dir, "Note.java")));
    }

    @Test
    public void newClassComesFromTheChosenTemplate() throws Exception {
        File dir = Gui.folder();
        Jurtle jurtle = Gui.window();
        Gui.edt(() -> jurtle.loadDirectory(dir.getPath()));
        // The same name is entered twice: the first pass writes Walker.java from the main()
        // template, and the second finds that file present and raises a warning.
        for (int attempt = 0; attempt < 2; attempt++) {
            Gui.menu("New Class...");
            Window dialog = Gui.dialog("New Class");
            Gui.edt(() -> Gui.all(dialog, JTextField.class).get(0).setText("Walker"));
            Gui.click(dialog, "Turtle with main()");
            Gui.click(dialog, "OK");
        }
        // The second time the file exists and the name is refused.
        Gui.answer("already exists", "OK");
        // The file must hold the class header and a main that starts a new Walker, and it becomes
        // the open source.
        String source = Gui.read(new File(dir, "Walker.java"));
        assertTrue(source, source.contains("public class Walker extends Turtle"));
        assertTrue(source, source.contains("new Walker().start();"));
        assertEquals("Walker", Gui.call(jurtle::getSourceBaseName));
        // Esc cancels even after a name was typed.
        Gui.menu("New Class...");
        Window dialog = Gui.dialog("New Class");
        Gui.edt(() -> {
            JTextField name = Gui.all(dialog, JTextField.class).get(0);
            name.setText("Runner");
            // The Escape press is dispatched straight on the name field. The test then waits for
            // the dialog to hide and checks that no Runner.java was written.
            name.dispatchEvent(new KeyEvent(name, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE,
                KeyEvent.CHAR_UNDEFINED));
        });
        Gui.waitFor("the dialog to close", () -> !dialog.isShowing());
        assertFalse(new File(dir, "Runner.java").exists());
    }

    @Test
    public void compileErrorLeadsToItsLine() throws Exception {
        File dir = Gui.folder("Bad.java", "public class Bad {\n    int x = ;\n}\n");
        Gui.open(dir, "Bad");
        Jurtle jurtle = Gui.window();
        Gui.menu("Compile");
        // Compiling finishes after the menu action returns, so the test waits until the error list
        // has at least one entry before clicking it.
        Gui.waitFor("the error list", () -> jurtle.errorPanel.errorList.getModel().getSize() > 0);
        click(jurtle.errorPanel.errorList, 0, 1);
        SourceEditor editor = Gui.call(jurtle::getSourceEditor);
        assertEquals(19, (int) Gui.call(editor::getSelectionStart));
        assertEquals("    int x = ;\n", Gui.call(editor::getSelectedText));
    }

    @Test
    public void runsAMainClassThatReadsATypedLine() throws Exception {
        // The program prints a prompt and then blocks reading one line from standard input, so the
        // test must answer through the console before the run can end.
        File dir = Gui.folder("Greeter.java", "import java.io.*;\npublic class Greeter {\n"
            + "    public static void main(String[] args) throws IOException {\n"
            + "        System.out.println(\"Name?\");\n"
            + "        System.out.println(\"Hello, \" + new BufferedReader(new InputStreamReader(System.in)).readLine());\n"
            + "    }\n}\n");
        Gui.open(dir, "Greeter");
        Gui.run();
        Jurtle jurtle = Gui.window();
        Gui.waitFor("the question", () -> jurtle.displayPane.console.getText().contains("Name?"));
        Gui.typeIntoConsole("World");
        Gui.waitForFinish();
        assertTrue(Gui.console(), Gui.console().contains("Hello, World"));
        // Once the run has finished, the window's process field is cleared.
        assertNull(jurtle.activeRun);
    }

    @Test
    public void stopEndsARunThatNeverEnds() throws Exception {
        // The loop has no exit, so only Stop can end this program.
        File dir = Gui.folder("Talker.java", "public class Talker {\n"
            + "    public static void main(String[] args) {\n"
            + "        for (int i = 0; ; i++) { System.out.println(\"talking \" + i); }\n    }\n}\n");
        Gui.open(dir, "Talker");
        Gui.run();
        Jurtle jurtle = Gui.window();
        Gui.waitFor("the program", () -> jurtle.displayPane.console.getText().contains("talking"));
        // The process is captured before Stop because activeRun is expected to be null afterwards.
        Process process = jurtle.activeRun;
        Gui.menu("Stop");
        Gui.waitForFinish();
        // Waiting on the process itself, then half a second more, lets any output still on its way
        // reach the console, so the end check sees the final text.
        process.waitFor();
        Thread.sleep(500);
        assertTrue(Gui.console().trim().endsWith("Execution finished."));
        assertNull(jurtle.activeRun);
        assertFalse(Gui.call(jurtle::isBusy));
    }

    @Test
    public void findsAndReplaces() throws Exception {
        // The source holds three candidates: "old", "Old" and the prefix of "older".
        File dir = Gui.folder("Words.java", "class Words { int old, Old, older; }\n");
        Gui.open(dir, "Words");
        Jurtle jurtle = Gui.window();
        SourceEditor editor = Gui.call(jurtle::getSourceEditor);
        Gui.menu("Find/Replace...");
        Window dialog = Gui.dialog("Find/Replace");
        Gui.edt(() -> {
            List<JTextField> fields = Gui.all(dialog, JTextField.class);
            fields.get(0).setText("old");
            fields.get(1).setText("new");
        });
        Gui.click(dialog, "Find");
        // The editor's selection shows which match the dialog has reached after each click.
        Gui.waitFor("the first match", () -> "old".equals(editor.getSelectedText()));
        Gui.click(dialog, "Replace, then Find");
        // Case is ignored, so the next match is "Old".
        Gui.waitFor("the second match", () -> "Old".equals(editor.getSelectedText()));
        // Only two replacements are made, so "older" keeps its text and the result holds "new"
        // twice.
        Gui.click(dialog, "Replace");
        Gui.waitFor("the second replacement", () -> "new".equals(editor.getSelectedText()));
        Gui.edt(() -> dialog.setVisible(false));
        assertEquals("class Words { int new, new, older; }\n", Gui.call(editor::getText));
    }

    @Test
    public void preferencesChangeTheEditorFont() throws Exception {
        File dir = Gui.folder("Big.java", "class Big {}\n");
        Gui.open(dir, "Big");
        Jurtle jurtle = Gui.window();
        Gui.menu("Preferences...");
        Window dialog = Gui.dialog("Jurtle Preferences");
        // The first field of the preferences dialog takes the font size.
        Gui.edt(() -> Gui.all(dialog, JTextField.class).get(0).setText("20"));
        Gui.click(dialog, "OK");
        // The new size must reach the editor's painter, the stored preference and the console's
        // text area alike.
        Gui.waitFor("the new font", () -> jurtle.getSourceEditor().getPainter().getFont().getSize() == 20);
        assertEquals(20, Preferences.getUserPreferences().getInt("editorFontSize"));
        assertEquals(20, Gui.call(() -> jurtle.displayPane.console.textArea.getFont().getSize()).intValue());
    }

    @Test
    public void quitAsksAboutAChangedFile() throws Exception {
        File dir = Gui.folder("Draft.java", "class Draft {}\n");
        Gui.open(dir, "Draft");
        Jurtle jurtle = Gui.window();
        // One typed character is enough to mark the file as changed.
        Gui.typeIntoEditor("x");
        Gui.menu("Quit");
        // Cancelling the save question must abort the quit: the window stays up, the file on disk
        // is untouched and the title still shows the change.
        Gui.answer("Save the changes to \"Draft.java\"", "Cancel");
        assertTrue(Gui.call(jurtle::isShowing));
        assertEquals("class Draft {}\n", Gui.read(new File(dir, "Draft.java")));
        assertTrue(Gui.call(jurtle::getTitle).endsWith("(changed)"));
    }
}
