package com.melletor.jurtle;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Drives the main window as a user would: the window is built as Jurtle.main builds it after the
 * license check, once for all tests, and dialogs are answered from the test thread.
 */
final class Gui {
    static final long TIMEOUT = 60000;

    private Gui() {
    }

    static synchronized Jurtle window() throws Exception {
        if (Jurtle.instance == null) {
            JurtleUtils.detectPlatform();
            call(Jurtle::openWindow);
        }
        return Jurtle.instance;
    }

    static void edt(Runnable task) throws Exception {
        SwingUtilities.invokeAndWait(task);
    }

    static <T> T call(Callable<T> task) throws Exception {
        List<Object> result = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.add(task.call());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return (T) result.get(0);
    }

    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!call(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** A new folder holding the given files, name followed by text. */
    static File folder(String... namesAndTexts) throws IOException {
        File dir = Files.createTempDirectory("jurtle").toFile();
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            Files.writeString(new File(dir, namesAndTexts[i]).toPath(), namesAndTexts[i + 1]);
        }
        return dir;
    }

    /** Loads the folder and opens the named file in the editor. */
    static void open(File dir, String name) throws Exception {
        Jurtle jurtle = window();
        edt(() -> {
            jurtle.loadDirectory(dir.getPath());
            jurtle.selectFile(name);
        });
    }

    /** Chooses the menu command as a click would; dialogs it opens are left showing. */
    static void menu(String text) throws Exception {
        SwingUtilities.invokeLater(item(text)::doClick);
    }

    /** The menu item with the text. */
    static JMenuItem item(String text) throws Exception {
        Jurtle jurtle = window();
        JMenuItem item = call(() -> {
            for (int i = 0; i < jurtle.getJMenuBar().getMenuCount(); i++) {
                JMenu menu = jurtle.getJMenuBar().getMenu(i);
                for (int j = 0; j < menu.getItemCount(); j++) {
                    if (menu.getItem(j) != null && text.equals(menu.getItem(j).getText())) {
                        return menu.getItem(j);
                    }
                }
            }
            return null;
        });
        assertTrue("no menu item " + text, item != null);
        return item;
    }

    /** Waits for a showing dialog whose title or text contains the words. */
    static Window dialog(String words) throws Exception {
        Window[] found = new Window[1];
        waitFor("a dialog with \"" + words + "\"", () -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && !(window instanceof Jurtle)
                        && (title(window).contains(words) || text(window).contains(words))) {
                    found[0] = window;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static String title(Window window) {
        if (window instanceof Dialog) {
            return String.valueOf(((Dialog) window).getTitle());
        }
        return window instanceof Frame ? String.valueOf(((Frame) window).getTitle()) : "";
    }

    /** The text of the labels, buttons and text fields in the container. */
    static String text(Container container) {
        StringBuilder text = new StringBuilder();
        for (Component c : container.getComponents()) {
            if (c instanceof javax.swing.JLabel) {
                text.append(((javax.swing.JLabel) c).getText()).append('\n');
            } else if (c instanceof AbstractButton) {
                text.append(((AbstractButton) c).getText()).append('\n');
            } else if (c instanceof JTextComponent) {
                text.append(((JTextComponent) c).getText()).append('\n');
            }
            if (c instanceof Container) {
                text.append(text((Container) c));
            }
        }
        return text.toString();
    }

    /** The components of the type in the container, in order. */
    static <T> List<T> all(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(all((Container) c, type));
            }
        }
        return found;
    }

    /** Clicks the button with the text; a modal dialog it opens is left showing. */
    static void click(Container container, String text) throws Exception {
        AbstractButton button = call(() -> {
            for (AbstractButton b : all(container, AbstractButton.class)) {
                if (text.equals(b.getText())) {
                    return b;
                }
            }
            return null;
        });
        assertTrue("no button " + text, button != null);
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Answers the dialog with the words by clicking the button. */
    static void answer(String words, String button) throws Exception {
        Window window = dialog(words);
        click(window, button);
        waitFor("the dialog to close", () -> !window.isShowing());
    }

    /** Types the line into the console of the run and presses Return. */
    static void typeIntoConsole(String line) throws Exception {
        ConsoleTextArea area = window().displayPane.console.textArea;
        edt(() -> {
            area.append(line + "\n");
            area.dispatchEvent(new KeyEvent(area, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
                KeyEvent.VK_UNDEFINED, '\n'));
        });
    }

    static String console() throws Exception {
        Jurtle jurtle = window();
        return call(() -> jurtle.displayPane.console.getText());
    }

    /** Clears the console, then chooses Run, so that only this run's output is read. */
    static void run() throws Exception {
        Jurtle jurtle = window();
        edt(() -> jurtle.displayPane.console.clear());
        menu("Run");
    }

    /** Waits until the run has reported its end in the console. */
    static void waitForFinish() throws Exception {
        Jurtle jurtle = window();
        waitFor("the run to finish",
            () -> jurtle.displayPane.console.getText().contains("Execution finished."));
    }

    /** Types the text into the open editor, one key at a time. */
    static void typeIntoEditor(String text) throws Exception {
        SourceEditor editor = window().getSourceEditor();
        edt(() -> {
            for (char c : text.toCharArray()) {
                editor.processKeyEvent(new KeyEvent(editor, KeyEvent.KEY_TYPED,
                    System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c));
            }
        });
    }

    /** Waits until the opener stub has recorded the address in the log named by XDG_OPEN_LOG. */
    static void waitForBrowser(String address) throws Exception {
        File log = new File(System.getenv("XDG_OPEN_LOG"));
        waitFor("the browser to get " + address, () -> {
            try {
                return log.exists() && Arrays.asList(read(log).split("\n")).contains(address);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    static String read(File file) throws IOException {
        return Files.readString(file.toPath());
    }
}
