/*
 * Builds and drives the editor's main window and keeps the state behind it: the folder being
 * edited, the file shown, and whether a compile or run is in progress. main records the first
 * start, makes the license manager and builds the window on the event thread; the constructor
 * needs buildMenus before buildLayout, since the toolbar reuses the menu actions. Files go
 * loadDirectory, refreshDirectory, openItem, with prepareSelection saving a changed file before
 * another is shown. A run goes run, compile where needed, then the display pane; its end comes to
 * runFinished from the process watcher thread, from stop, or at once when nothing started. After
 * each command, updateMenus recomputes what is enabled from currentItem, its dirty flag, runOpen,
 * compiling and isRunning.
 */
package com.melletor.jurtle;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.text.JTextComponent;

/**
 * The main window: the class list on the left, the source editor above the error panel in the
 * centre and the turtle display with its console on the right. Every command of the menus, the
 * toolbar and the editors' right-click menu comes to actionPerformed.
 */
public final class Jurtle extends JFrame implements ActionListener, FocusListener {
    /**
     * The window. It is set first in the constructor, because the panes it builds register it.
     */
    static Jurtle instance;
    /**
     * Starts at 12; loadPreferences replaces it from the preferences, and refreshEditors applies
     * it to the open editors and both consoles.
     */
    static int editorFontSize = 12;
    static Color editorBackgroundColor = Color.white;
    /**
     * main creates it before the window is queued; the License command and quit both call it, so
     * they need main to have run first.
     */
    private static LicenseManager licenseManager;

    /**
     * Absolute path set by loadDirectory; every file name is resolved against it, and updateTitle
     * shows it as it stands, null before the first load.
     */
    String currentDirectory;
    ConsoleSplitPane displayPane;
    ErrorPanel errorPanel;
    /**
     * The external process of the current run, null otherwise.
     */
    Process activeRun;
    /**
     * Handled by its own listener rather than actionPerformed; useLejos counts it only while it is
     * both visible and selected.
     */
    JCheckBoxMenuItem lejosToggle = new JCheckBoxMenuItem("Use LeJOS");

    ItemListModel listModel = new ItemListModel();
    JList fileList = new JList(listModel);
    /**
     * The file shown in the editor, or null while the empty panel shows; Save, Compile, Run and Go
     * to Line read it without a null check, which updateMenus covers by disabling them when it is
     * null.
     */
    private ListItem currentItem;
    /**
     * Holds one panel at a time, swapped by showItem between emptyPanel and the current item's
     * editor panel.
     */
    private JPanel editorHolder = new JPanel(new BorderLayout());
    private JSplitPane editorSplit;
    private SourceEditorPanel emptyPanel;
    private JPopupMenu popupMenu = new JPopupMenu();
    /**
     * Made on the first Find/Replace and reused afterwards, so the dialog keeps its state between
     * uses.
     */
    private FindReplaceDialog findReplaceDialog;
    /**
     * The text that last had the focus: Cut, Copy, Paste and Select All act on it.
     */
    private Component lastFocused;
    /**
     * Name of the class last run, set by run and returned by getClassName; empty before the first
     * run.
     */
    private String className = "";
    /**
     * True only while CompilerLauncher.compileSource is running, which makes isBusy true so
     * Compile, Run, New Class and Open Folder are disabled.
     */
    private boolean compiling;
    /**
     * True from the start of a run until runFinished has reported its end.
     */
    private boolean runOpen;

    /**
     * actionPerformed tells commands apart by asking each of these actions whether it owns the
     * clicked component.
     */
    private ToolAction newClassAction, openFolderAction, saveAction, javadocAction,
        printSourceAction, printAction, printErrorsAction, preferencesAction, quitAction;
    private ToolAction undoAction, redoAction, cutAction, copyAction, pasteAction,
        selectAllAction, findAction, gotoLineAction, commentAction, selectBlockAction,
        completeWordAction, openAboveAction, openBelowAction;
    private ToolAction compileAction, runAction, stopAction, copyDisplayAction;
    private ToolAction tipsAction, updateAction, licenseAction, aboutAction;

    public Jurtle() {
        super("Jurtle");
        instance = this;
        loadPreferences();
        buildMenus();
        buildLayout();
        // Closing the window goes through quit instead, so Cancel in the save questions can keep
        // the window open.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public final void windowClosing(WindowEvent e) {
                quit();
            }
        });
        setSize(1100, 750);
        JurtleUtils.centerWindow(this, null);
    }

    /**
     * Starts the program: records the start of the trial on the first start, checks the license,
     * then opens the window.
     */
    public static void main(String[] args) {
        JurtleUtils.detectPlatform();
        Preferences prefs = Preferences.getUserPreferences();
        // The first start's time in milliseconds goes under this key once; later starts find it
        // set, and it is saved at once rather than left for quit.
        if (prefs.getString("id_1.8.1") == null) {
            prefs.putLong("id_1.8.1", System.currentTimeMillis());
            prefs.setDirty(true);
            prefs.save();
        }
        licenseManager = new LicenseManager();
        // The window is built on the event thread while main goes on to the update check.
        JurtleUtils.runOnEventThread(new Runnable() {
            public final void run() {
                openWindow();
            }
        });
        // Runs on the main thread, passing true where the Help command passes false.
        if (prefs.getBoolean("checkForNewerVersions")) {
            UpdateChecker.checkForNewerVersion(true);
        }
    }

    /**
     * Builds the window, loads the directory used last (else the working directory), hides the
     * splash and shows the window.
     */
    static final Jurtle openWindow() {
        Jurtle jurtle = new Jurtle();
        String directory = Preferences.getUserPreferences().getString("currentDirectory");
        // Falls back to the working directory when no folder is stored or the stored one is no
        // longer a directory.
        if (directory == null || !new File(directory).isDirectory()) {
            directory = System.getProperty("user.dir");
        }
        // Loaded before setVisible, so the list is already filled when the window first appears.
        jurtle.loadDirectory(directory);
        Splash.hideSplash();
        jurtle.setVisible(true);
        return jurtle;
    }

    /**
     * Makes an action bound to this window and puts it in the menu; a key code and modifiers of 0,
     * as several calls use, mean no shortcut.
     */
    private ToolAction addMenuItem(JMenu menu, String name, int keyCode, int modifiers) {
        ToolAction action = new ToolAction(this, name, null);
        action.addToMenu(menu, keyCode, modifiers);
        return action;
    }

    private void buildMenus() {
        // The platform's shortcut modifier, Command on macOS and Ctrl elsewhere, is shared by
        // every shortcut below.
        int key = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        JMenuBar menuBar = new JMenuBar();

        JMenu menu = new JMenu("File");
        newClassAction = addMenuItem(menu, "New Class...", KeyEvent.VK_N, key);
        openFolderAction = addMenuItem(menu, "Open Folder...", KeyEvent.VK_O, key);
        saveAction = addMenuItem(menu, "Save", KeyEvent.VK_S, key);
        menu.addSeparator();
        javadocAction = addMenuItem(menu, "Make Javadoc", 0, 0);
        menu.addSeparator();
        printSourceAction = addMenuItem(menu, "Print Source...", KeyEvent.VK_P, key);
        printAction = addMenuItem(menu, "Print...", 0, 0);
        printErrorsAction = addMenuItem(menu, "Print Errors...", 0, 0);
        menu.addSeparator();
        preferencesAction = addMenuItem(menu, "Preferences...", 0, 0);
        quitAction = addMenuItem(menu, "Quit", KeyEvent.VK_Q, key);
        menuBar.add(menu);

        menu = new JMenu("Edit");
        undoAction = addMenuItem(menu, "Undo", KeyEvent.VK_Z, key);
        redoAction = addMenuItem(menu, "Redo", KeyEvent.VK_Y, key);
        menu.addSeparator();
        cutAction = addMenuItem(menu, "Cut", KeyEvent.VK_X, key);
        copyAction = addMenuItem(menu, "Copy", KeyEvent.VK_C, key);
        pasteAction = addMenuItem(menu, "Paste", KeyEvent.VK_V, key);
        selectAllAction = addMenuItem(menu, "Select All", KeyEvent.VK_A, key);
        menu.addSeparator();
        findAction = addMenuItem(menu, "Find/Replace...", KeyEvent.VK_F, key);
        gotoLineAction = addMenuItem(menu, "Go to Line", KeyEvent.VK_L, key);
        menu.addSeparator();
        commentAction = addMenuItem(menu, "Comment/Uncomment", KeyEvent.VK_SLASH, key);
        selectBlockAction = addMenuItem(menu, "Select Block", KeyEvent.VK_B, key);
        completeWordAction = addMenuItem(menu, "Complete Word", KeyEvent.VK_SPACE, key);
        openAboveAction = addMenuItem(menu, "Open Line Above", 0, 0);
        openBelowAction = addMenuItem(menu, "Open Line Below", 0, 0);
        menuBar.add(menu);

        menu = new JMenu("Run");
        compileAction = addMenuItem(menu, "Compile", KeyEvent.VK_K, key);
        runAction = addMenuItem(menu, "Run", KeyEvent.VK_R, key);
        stopAction = addMenuItem(menu, "Stop", KeyEvent.VK_PERIOD, key);
        menu.addSeparator();
        copyDisplayAction = addMenuItem(menu, "Copy Display", 0, 0);
        // The checkbox is added as a plain item with its own listener, so choosing it does not
        // pass through actionPerformed or its final updateMenus.
        menu.add(lejosToggle);
        lejosToggle.addActionListener(new LejosToggleListener(this));
        menuBar.add(menu);

        menu = new JMenu("Help");
        tipsAction = addMenuItem(menu, "Drag and Drop Tips", 0, 0);
        updateAction = addMenuItem(menu, "Check for Newer Version", 0, 0);
        licenseAction = addMenuItem(menu, "License...", 0, 0);
        aboutAction = addMenuItem(menu, "About Jurtle", 0, 0);
        menuBar.add(menu);
        setJMenuBar(menuBar);

        // The right-click menu reuses the same actions and shortcuts, so a popup item leads to the
        // same branch of actionPerformed as its menu item.
        undoAction.addToPopup(popupMenu, KeyEvent.VK_Z, key);
        redoAction.addToPopup(popupMenu, KeyEvent.VK_Y, key);
        popupMenu.addSeparator();
        cutAction.addToPopup(popupMenu, KeyEvent.VK_X, key);
        copyAction.addToPopup(popupMenu, KeyEvent.VK_C, key);
        pasteAction.addToPopup(popupMenu, KeyEvent.VK_V, key);
        popupMenu.addSeparator();
        commentAction.addToPopup(popupMenu, KeyEvent.VK_SLASH, key);
        selectBlockAction.addToPopup(popupMenu, KeyEvent.VK_B, key);
        completeWordAction.addToPopup(popupMenu, KeyEvent.VK_SPACE, key);
    }

    private void buildLayout() {
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        newClassAction.addToToolBar(toolBar, "images/NewClass.png", null);
        saveAction.addToToolBar(toolBar, "images/Save.png", null);
        compileAction.addToToolBar(toolBar, "images/Compile.png", null);
        runAction.addToToolBar(toolBar, "images/Run.png", null);
        stopAction.addToToolBar(toolBar, "images/Stop.png", null);

        // One handler takes drops on both the class list and the editor area.
        DropHandler dropHandler = new DropHandler();
        fileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        fileList.addMouseListener(new ListClickListener(this, fileList));
        fileList.setTransferHandler(dropHandler);
        ZeroWidthPanel listPanel = new ZeroWidthPanel();
        listPanel.setLayout(new BorderLayout());
        listPanel.add(new JScrollPane(fileList), BorderLayout.CENTER);

        // Stands in whenever no file is selected, and showItem puts it back when currentItem
        // becomes null.
        emptyPanel = new SourceEditorPanel(false);
        editorHolder.add(emptyPanel, BorderLayout.CENTER);
        editorHolder.setTransferHandler(dropHandler);
        errorPanel = new ErrorPanel();
        editorSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, editorHolder, errorPanel);
        // A weight of 1.0 gives all extra height to the editor, so the error panel keeps its size
        // as the window grows.
        editorSplit.setResizeWeight(1.0);
        editorSplit.setOneTouchExpandable(true);
        editorSplit.setDividerLocation(520);

        displayPane = new ConsoleSplitPane();
        JSplitPane right = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, editorSplit, displayPane);
        // A weight of 0.5 shares extra width equally between the editor and the turtle display.
        right.setResizeWeight(0.5);
        right.setDividerLocation(470);
        JSplitPane main = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, listPanel, right);
        main.setDividerLocation(160);

        getContentPane().add(toolBar, BorderLayout.NORTH);
        getContentPane().add(main, BorderLayout.CENTER);
        // Shown by AboutWindow, the glass pane then takes the clicks meant for the window.
        getGlassPane().addMouseListener(new JurtleMouseAdapter());
    }

    /**
     * Compares the source with each action in turn and runs the first that owns it; a source owned
     * by none does nothing. Every path ends in updateMenus, so enabled states follow whatever the
     * command changed.
     */
    public final void actionPerformed(ActionEvent event) {
        Component source = (Component) event.getSource();
        if (newClassAction.ownsComponent(source)) {
            newClass();
        } else if (openFolderAction.ownsComponent(source)) {
            // The chooser opens at the current folder and accepts only directories.
            JFileChooser chooser = new JFileChooser(currentDirectory);
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                loadDirectory(chooser.getSelectedFile().getPath());
            }
        } else if (saveAction.ownsComponent(source)) {
            saveItem(currentItem);
        } else if (javadocAction.ownsComponent(source)) {
            makeJavadoc();
        } else if (printSourceAction.ownsComponent(source)) {
            // getSourceEditor is null when no file is open; updateMenus disables Print Source
            // then, as it does the other editor commands here.
            getSourceEditor().printText();
        } else if (printAction.ownsComponent(source)) {
            displayPane.printDisplay();
        } else if (printErrorsAction.ownsComponent(source)) {
            errorPanel.printErrors();
        } else if (preferencesAction.ownsComponent(source)) {
            SettingsDialog dialog = new SettingsDialog();
            JurtleUtils.centerWindow(dialog, this);
            dialog.setVisible(true);
        } else if (quitAction.ownsComponent(source)) {
            quit();
        } else if (undoAction.ownsComponent(source)) {
            getSourceEditor().undo();
        } else if (redoAction.ownsComponent(source)) {
            getSourceEditor().redo();
        } else if (cutAction.ownsComponent(source) || copyAction.ownsComponent(source)
                || pasteAction.ownsComponent(source) || selectAllAction.ownsComponent(source)) {
            editText(source);
        } else if (findAction.ownsComponent(source)) {
            // Created on first use only, then shown again on later calls.
            if (findReplaceDialog == null) {
                findReplaceDialog = new FindReplaceDialog(this);
            }
            findReplaceDialog.setVisible(true);
        } else if (gotoLineAction.ownsComponent(source)) {
            currentItem.editorPanel.focusLineField();
        } else if (commentAction.ownsComponent(source)) {
            getSourceEditor().toggleComment();
        } else if (selectBlockAction.ownsComponent(source)) {
            getSourceEditor().selectEnclosingBlock();
        } else if (completeWordAction.ownsComponent(source)) {
            getSourceEditor().autoComplete();
        } else if (openAboveAction.ownsComponent(source)) {
            // 0 opens a new line above the caret and 1 one below, matching the two menu items.
            getSourceEditor().openLine(0);
        } else if (openBelowAction.ownsComponent(source)) {
            getSourceEditor().openLine(1);
        } else if (compileAction.ownsComponent(source)) {
            compile();
        } else if (runAction.ownsComponent(source)) {
            run();
        } else if (stopAction.ownsComponent(source)) {
            stop();
        } else if (copyDisplayAction.ownsComponent(source)) {
            displayPane.copyDisplay();
        } else if (tipsAction.ownsComponent(source)) {
            DragAndDropTips.show();
        } else if (updateAction.ownsComponent(source)) {
            UpdateChecker.checkForNewerVersion(false);
        } else if (licenseAction.ownsComponent(source)) {
            licenseManager.showLicenseDialog();
        } else if (aboutAction.ownsComponent(source)) {
            AboutWindow.showAbout();
        }
        updateMenus();
    }

    /**
     * Cut, Copy, Paste or Select All on the text that last had the focus: the source editor, a
     * console or the line number field.
     */
    private void editText(Component source) {
        // SourceEditor is tested first so its own cut, copy and paste handle it; other text
        // components get Swing's. If the last focused component is neither, the command does
        // nothing.
        if (lastFocused instanceof SourceEditor) {
            SourceEditor editor = (SourceEditor) lastFocused;
            if (cutAction.ownsComponent(source)) {
                editor.cut();
            } else if (copyAction.ownsComponent(source)) {
                editor.copy();
            } else if (pasteAction.ownsComponent(source)) {
                editor.paste();
            } else {
                // editText is called only for the four commands, so what is left here is Select
                // All.
                editor.selectAll();
            }
        } else if (lastFocused instanceof JTextComponent) {
            JTextComponent text = (JTextComponent) lastFocused;
            if (cutAction.ownsComponent(source)) {
                text.cut();
            } else if (copyAction.ownsComponent(source)) {
                text.copy();
            } else if (pasteAction.ownsComponent(source)) {
                text.paste();
            } else {
                text.selectAll();
            }
        }
    }

    /**
     * focusLost leaves this field as it is, so edit commands keep reaching the text that had focus
     * last.
     */
    public final void focusGained(FocusEvent event) {
        lastFocused = event.getComponent();
        refreshEditMenus();
    }

    public final void focusLost(FocusEvent event) {
    }

    // The files of the current directory

    /**
     * Saves the current file, then makes the path the current directory.
     */
    final void loadDirectory(String path) {
        // The current file is saved before the folder changes, since its editor goes away with the
        // list.
        prepareSelection();
        currentDirectory = new File(path).getAbsolutePath();
        Preferences prefs = Preferences.getUserPreferences();
        prefs.putString("currentDirectory", currentDirectory);
        prefs.setDirty(true);
        // The list is emptied before refreshDirectory, which reuses items by name from the list;
        // without this a file in the new folder could take over an editor for the old folder's
        // file of the same name.
        listModel.clearItems();
        showItem(null);
        refreshDirectory();
    }

    /**
     * Lists the current directory: each Name.java as Name, read-only where the file cannot be
     * written, and each .html file under its full name, locked. Items of names that remain keep
     * their open editors.
     */
    final void refreshDirectory() {
        // Maps each listed name to its item, so files still present keep their editor, unsaved
        // text and dirty flag.
        Hashtable oldItems = new Hashtable();
        for (int i = 0; i < listModel.getSize(); i++) {
            ListItem item = (ListItem) listModel.getElementAt(i);
            oldItems.put(item.name, item);
        }
        listModel.clearItems();
        // list returns null when the path is not a readable directory; the loop guard then leaves
        // the list empty.
        String[] names = new File(currentDirectory).list();
        for (int i = 0; names != null && i < names.length; i++) {
            File file = new File(currentDirectory, names[i]);
            if (names[i].endsWith(".java") && file.isFile()) {
                // For example, "Spiral.java" gives the item name "Spiral".
                String name = names[i].substring(0, names[i].length() - ".java".length());
                ListItem item = (ListItem) oldItems.get(name);
                if (item == null) {
                    item = new ListItem(name);
                }
                // Rechecked on every refresh, so a file made read-only on disk becomes read-only
                // here too.
                item.editable = file.canWrite();
                listModel.addItem(item);
            } else if (names[i].endsWith(".html") && file.isFile()) {
                ListItem item = new ListItem(names[i]);
                item.locked = true;
                listModel.addItem(item);
            }
        }
        listModel.sortItems();
        // When the current file has gone from disk, the empty panel is shown in its place.
        if (currentItem != null && !listModel.items.contains(currentItem)) {
            showItem(null);
        }
        fileList.setSelectedValue(currentItem, true);
        updateTitle();
    }

    /**
     * Saves the current file where it was changed, before another one is selected.
     */
    final void prepareSelection() {
        // Only a changed file is written; a failed save shows its error and the switch goes ahead
        // regardless.
        if (currentItem != null && currentItem.dirty) {
            saveItem(currentItem);
        }
    }

    /**
     * Opens the file of that name in the current directory and makes it the current file.
     */
    final void selectFile(String name) {
        // The first unlocked item with exactly this name is opened; when none matches, the only
        // effect is a beep.
        for (int i = 0; i < listModel.getSize(); i++) {
            ListItem item = (ListItem) listModel.getElementAt(i);
            if (item.name.equals(name) && !item.locked) {
                openItem(item);
                return;
            }
        }
        JurtleUtils.beep();
    }

    /**
     * Shows the item's editor, made on first open with the file's text, and makes it the current
     * file.
     */
    final void openItem(ListItem item) {
        // Reopening the item already shown does not save it.
        if (item != currentItem) {
            prepareSelection();
        }
        // The editor is made on first open and kept on the item, so switching away and back keeps
        // its text and undo state. If reading fails the error is printed and the editor stays
        // empty.
        if (item.editorPanel == null) {
            item.editorPanel = new SourceEditorPanel(true);
            try {
                item.editorPanel.getEditor().setText(readFile(sourceFile(item)));
            } catch (IOException e) {
                System.out.println("Jurtle caught exception:\n" + e);
            }
            item.editorPanel.getEditor().setCaretPosition(0);
        }
        // Made read-only while a compile or run is in progress as well as for files that cannot be
        // written.
        item.editorPanel.getEditor().setEditable(item.editable && !isBusy());
        showItem(item);
        fileList.setSelectedValue(item, true);
        item.editorPanel.getEditor().requestFocus();
    }

    private void showItem(ListItem item) {
        currentItem = item;
        editorHolder.removeAll();
        // A null item shows the empty panel; revalidate and repaint are needed because children
        // were swapped in a visible container.
        editorHolder.add(item == null ? emptyPanel : item.editorPanel, BorderLayout.CENTER);
        editorHolder.revalidate();
        editorHolder.repaint();
        updateTitle();
        updateMenus();
    }

    private File sourceFile(ListItem item) {
        // For example, item "Spiral" in "/home/u/work" gives "/home/u/work/Spiral.java".
        return new File(currentDirectory, item.name + ".java");
    }

    private static String readFile(File file) throws IOException {
        // Decoded with the platform default charset, the same one FileWriter uses when saveItem
        // writes the file back.
        return new String(Files.readAllBytes(file.toPath()));
    }

    /**
     * Needs an item that has an editor. On failure it shows the error and returns false, which
     * makes compile and quit stop; only after a successful write are the modified and dirty flags
     * cleared.
     */
    private boolean saveItem(ListItem item) {
        SourceEditor editor = item.editorPanel.getEditor();
        try {
            FileWriter writer = new FileWriter(sourceFile(item));
            writer.write(editor.getText());
            writer.close();
        } catch (IOException e) {
            OptionDialogs.showMessageDialog(this, "Unable to save \"" + item.name + ".java\":\n" + e,
                "Save", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // Clearing the editor's flag lets its next change call markChanged again.
        editor.setModified(false);
        item.dirty = false;
        updateTitle();
        updateMenus();
        return true;
    }

    /**
     * Called by the editor on the first change after it was loaded or saved.
     */
    final void markChanged() {
        if (currentItem != null) {
            // Setting both flags together lets run treat any changed file as needing a compile.
            currentItem.dirty = true;
            getSourceEditor().setCompileNeeded(true);
        }
        updateTitle();
        updateMenus();
    }

    private void updateTitle() {
        // For example "Jurtle - /home/u/work/Spiral.java (changed)"; with no file open only the
        // folder follows the dash.
        StringBuffer title = new StringBuffer("Jurtle - ");
        title.append(currentDirectory);
        if (currentItem != null) {
            title.append(File.separator).append(currentItem.name).append(".java");
            if (currentItem.dirty) {
                title.append(" (changed)");
            }
        }
        setTitle(title.toString());
    }

    private void newClass() {
        NewClassDialog dialog = new NewClassDialog();
        dialog.setVisible(true);
        String name = dialog.getClassName().trim();
        // A name that is empty after trimming ends the command without creating anything.
        if (name.length() == 0) {
            return;
        }
        File file = new File(currentDirectory, name + ".java");
        // An existing file is never overwritten; the command stops with a message.
        if (file.exists()) {
            OptionDialogs.showMessageDialog(this, "The file \"" + name + ".java\" already exists.  ",
                "New Class", JOptionPane.ERROR_MESSAGE);
            return;
        }
        try {
            // The chosen template file is read from the Templates folder and every $ClassName$ in
            // it replaced, so "Spiral" with the turtle template gives "public class Spiral extends
            // Turtle".
            String template = readFile(new File(JurtleUtils.appDir + "Templates", dialog.getSelectedTemplate()));
            FileWriter writer = new FileWriter(file);
            writer.write(JurtleUtils.replaceAll("$ClassName$", name, template));
            writer.close();
        } catch (IOException e) {
            OptionDialogs.showMessageDialog(this, "Unable to create \"" + name + ".java\":\n" + e,
                "New Class", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The list is refreshed first so that selectFile can find and open the new file.
        refreshDirectory();
        selectFile(name);
    }

    private void makeJavadoc() {
        StringBuffer files = new StringBuffer();
        JurtleUtils.collectFiles(files, new File(currentDirectory), ".java", false);
        // Beeps and stops when the folder has no Java files to document.
        if (files.length() == 0) {
            JurtleUtils.beep();
            return;
        }
        // The current file is saved first so the documentation reflects the editor's text.
        prepareSelection();
        // collectFiles puts a separator before each file.
        JavadocBuilder.buildJavadocs(files.substring(1), currentDirectory,
            currentDirectory + File.separator + "javadoc");
    }

    // Compile, run and stop

    private boolean useLejos() {
        // A hidden toggle turns LeJOS off even if it is still selected.
        return lejosToggle.isVisible() && lejosToggle.isSelected();
    }

    /**
     * Saves and compiles the current file. Returns true when the compiler succeeded.
     */
    private boolean compile() {
        // Requires an open file; a changed file is saved first, and a failed save cancels the
        // compile.
        if (currentItem.dirty && !saveItem(currentItem)) {
            return false;
        }
        CompilerLauncher.useLejos = useLejos();
        // The flag is raised and menus updated before compileSource, then cleared once it returns,
        // so isBusy is true for the whole call.
        compiling = true;
        updateMenus();
        boolean success = CompilerLauncher.compileSource(currentDirectory,
            sourceFile(currentItem).getPath());
        compiling = false;
        // compileNeeded is cleared only on success, so a failed compile is retried on the next
        // Run.
        if (success) {
            getSourceEditor().setCompileNeeded(false);
        }
        updateMenus();
        return success;
    }

    /**
     * Runs the current class, compiling it first where the class file is not up to date.
     */
    private void run() {
        File source = sourceFile(currentItem);
        File classFile = new File(currentDirectory, currentItem.name + ".class");
        // A changed file is always one that needs compiling: markChanged sets both.
        if (getSourceEditor().isCompileNeeded() || !classFile.exists()
                || classFile.lastModified() < source.lastModified()) {
            if (!compile()) {
                return;
            }
        }
        className = currentItem.name;
        // runOpen is raised before the program starts, so runFinished has a run to close even if
        // the start fails.
        runOpen = true;
        lockEditor();
        updateMenus();
        // A main() run folded the display; each run starts with it showing.
        displayPane.dividerPending = displayPane.getDisplay().getHeight() == 0;
        // A LeJOS run goes through runLejos; any other runs in the display pane.
        if (useLejos()) {
            displayPane.runLejos(className, currentDirectory);
        } else {
            displayPane.displayProgram(currentDirectory, className);
        }
        // A run that started neither a process nor a turtle is over already.
        if (runOpen && activeRun == null && !displayPane.getDisplay().getTurtles().hasMoreElements()) {
            runFinished();
        } else {
            // Otherwise the console takes the focus so typed input reaches the program.
            displayPane.focusConsole();
        }
    }

    /**
     * Ends the run: destroys its process, whose end watchProcess reports once its output is
     * copied, and stops every turtle of the display.
     */
    private void stop() {
        // Destroying the process does not end the run here; the watcher thread in watchProcess
        // reports it once output is copied.
        if (activeRun != null) {
            activeRun.destroy();
        }
        Enumeration turtles = displayPane.getDisplay().getTurtles();
        while (turtles.hasMoreElements()) {
            Turtle turtle = (Turtle) turtles.nextElement();
            // Turtles without a thread are skipped; each running turtle's thread is stopped.
            if (turtle.thread != null) {
                ThreadKiller.stopThread(turtle.thread);
            }
        }
        // With no process to wait for, the run is ended here; turtles ending afterwards reach
        // runFinished only to refresh the menus.
        if (activeRun == null) {
            runFinished();
        }
    }

    /**
     * Runs an external process as the current run: its output goes to the console and what is
     * typed into the console goes to its input. When it exits, the handler is given the process
     * and the run is reported finished.
     */
    final void watchProcess(final Process proc, final ProcessHandler handler) {
        // activeRun stays set until runFinished clears it, so isRunning and the Stop item follow
        // the process.
        activeRun = proc;
        // Output and errors are read on separate threads, so a process filling one pipe is not
        // held up while the other is read.
        final StreamPrinter output = new StreamPrinter(proc.getInputStream());
        final StreamPrinter errors = new StreamPrinter(proc.getErrorStream());
        output.start();
        errors.start();
        // System.in is taken once at the start, while it is the run's console.
        final InputStream console = System.in;
        final Thread input = new Thread() {
            public final void run() {
                OutputStream stdin = proc.getOutputStream();
                try {
                    // Copies typed bytes one at a time and flushes at each newline, so the program
                    // receives each line as soon as it is finished.
                    for (int c = console.read(); c != -1; c = console.read()) {
                        stdin.write(c);
                        if (c == '\n') {
                            stdin.flush();
                        }
                    }
                } catch (IOException e) {
                    // The process has ended.
                }
            }
        };
        input.start();
        // Waits for the process to exit and for both copying threads to finish, so all output is
        // shown before the run is reported finished.
        new Thread() {
            public final void run() {
                try {
                    proc.waitFor();
                    output.join();
                    errors.join();
                } catch (InterruptedException e) {
                }
                // The console never ends its input, so the copying is stopped here.
                ThreadKiller.stopThread(input);
                // The handler and runFinished touch Swing components, so they are passed to the
                // event thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public final void run() {
                        if (handler != null) {
                            handler.handleProcess(proc);
                        }
                        runFinished();
                    }
                });
            }
        }.start();
    }

    /**
     * Reports the end of the run: the console prints "Execution finished." and gives back the
     * standard streams, and the editor is unlocked. Later reports of the same run, such as a
     * turtle stopped by Stop ending, only update the menus.
     */
    final void runFinished() {
        // A second report of the same run only refreshes the menus.
        if (!runOpen) {
            updateMenus();
            return;
        }
        runOpen = false;
        displayPane.refreshDisplay();
        // activeRun is cleared before updateMenus so isRunning can turn false and Run can be
        // enabled again.
        activeRun = null;
        unlockEditor();
        updateMenus();
    }

    final boolean isRunning() {
        // True while an external process is set or any turtle of the display is running.
        return activeRun != null || displayPane.getDisplay().isAnyRunning();
    }

    final boolean isBusy() {
        // Adds the open run and a compile in progress to isRunning; this is what disables Compile,
        // Run and the file commands.
        return runOpen || compiling || isRunning();
    }

    // Called by CompilerLauncher.compileSource

    final void lockEditor() {
        if (currentItem != null) {
            currentItem.setEnabled(false);
        }
    }

    final void unlockEditor() {
        if (currentItem != null) {
            // Read-only files stay disabled after the run.
            currentItem.setEnabled(currentItem.editable);
        }
    }

    final void clearOutput() {
        errorPanel.clearErrors();
    }

    /**
     * Sends the standard output and error streams into the error panel.
     */
    final void prepareCompile() {
        // Paired with finishCompile; in between, anything printed to either standard stream goes
        // into the error panel.
        errorPanel.redirectOut();
        errorPanel.redirectErr();
    }

    /**
     * Gives back the standard output and error streams.
     */
    final void finishCompile() {
        errorPanel.restoreOut();
        errorPanel.restoreErr();
    }

    /**
     * Lists the compiler's errors and shows the error panel when it reported something.
     */
    final void refreshErrors() {
        // When the compiler printed anything, the first error is selected, and a panel almost
        // hidden is opened: with a height of 700 and the divider at 650, past 600, it moves to 65
        // percent, 455.
        errorPanel.parseErrors();
        if (errorPanel.rawText.getTextLength() > 0) {
            errorPanel.setSelectedIndex(0);
            if (editorSplit.getDividerLocation() > editorSplit.getHeight() - 100) {
                editorSplit.setDividerLocation(0.65);
            }
        }
    }

    // Called by the other parts of the window

    final SourceEditor getSourceEditor() {
        // Null when no file is open; callers that act on the editor rely on updateMenus having
        // disabled their command.
        return currentItem == null ? null : currentItem.editorPanel.getEditor();
    }

    final String getSourceBaseName() {
        return currentItem == null ? "" : currentItem.name;
    }

    final String getClassName() {
        return className;
    }

    /**
     * Opens the named file of the current directory at the line, counted from 1.
     */
    final void showSourceLine(String name, int line) {
        // selectFile can fail with only a beep, so the line is shown only when the named file
        // became current.
        selectFile(name);
        if (currentItem != null && currentItem.name.equals(name)) {
            currentItem.editorPanel.gotoLine(line);
        }
    }

    final void consoleChanged(ConsolePane console) {
        refreshEditMenus();
    }

    final void caretMoved() {
        refreshEditMenus();
    }

    final JPopupMenu getPopupMenu() {
        return popupMenu;
    }

    /**
     * Undo and Redo follow the current editor; the four edit commands are enabled once any
     * listened component has gained focus and stay enabled after that.
     */
    final void refreshEditMenus() {
        SourceEditor editor = getSourceEditor();
        undoAction.setEnabled(editor != null && editor.canUndo());
        redoAction.setEnabled(editor != null && editor.canRedo());
        boolean hasText = lastFocused != null;
        cutAction.setEnabled(hasText);
        copyAction.setEnabled(hasText);
        pasteAction.setEnabled(hasText);
        selectAllAction.setEnabled(hasText);
    }

    /**
     * Recomputes every enabled state from the current file, its dirty flag and isBusy, so it can
     * be called after any change.
     */
    final void updateMenus() {
        boolean open = currentItem != null;
        boolean busy = isBusy();
        saveAction.setEnabled(open && currentItem.dirty);
        compileAction.setEnabled(open && !busy);
        runAction.setEnabled(open && !busy);
        // Stop stays enabled while the run is open or anything is still running, including turtles
        // still ending after a Stop.
        stopAction.setEnabled(runOpen || isRunning());
        printSourceAction.setEnabled(open);
        findAction.setEnabled(open);
        gotoLineAction.setEnabled(open);
        commentAction.setEnabled(open);
        selectBlockAction.setEnabled(open);
        completeWordAction.setEnabled(open);
        openAboveAction.setEnabled(open);
        openBelowAction.setEnabled(open);
        newClassAction.setEnabled(!busy);
        openFolderAction.setEnabled(!busy);
        javadocAction.setEnabled(!busy);
        // Read again on each update, so turning LeJOS on or off in the preferences shows at once.
        lejosToggle.setVisible(Preferences.getUserPreferences().getBoolean("enableLejos"));
        refreshEditMenus();
    }

    /**
     * Reads the editor font size and colour and the LeJOS settings from the preferences.
     */
    final void loadPreferences() {
        Preferences prefs = Preferences.getUserPreferences();
        // Defaults to 12 points and white when the preferences hold no value.
        editorFontSize = prefs.getInt("editorFontSize", 12);
        editorBackgroundColor = prefs.getColor("editorBackgroundColor", Color.white);
        lejosToggle.setVisible(prefs.getBoolean("enableLejos"));
        lejosToggle.setSelected(prefs.getBoolean("useLejos"));
    }

    /**
     * Applies the editor font size and colour to the open editors and the consoles.
     */
    final void refreshEditors() {
        // Monaco on macOS and the logical Monospaced font elsewhere; only editors already made are
        // updated here.
        Font font = new Font(JurtleUtils.isMacOSX ? "Monaco" : "Monospaced", Font.PLAIN, editorFontSize);
        for (int i = 0; i < listModel.getSize(); i++) {
            ListItem item = (ListItem) listModel.getElementAt(i);
            if (item.editorPanel != null) {
                item.editorPanel.getEditor().getPainter().setFont(font);
                item.editorPanel.getEditor().getPainter().setBackground(editorBackgroundColor);
            }
        }
        emptyPanel.getPlaceholder().setBackground(editorBackgroundColor);
        displayPane.console.setFontSize(editorFontSize);
        errorPanel.rawText.setFontSize(editorFontSize);
    }

    final void aboutWindowClosed() {
        // Gives the focus back to the editor when a file is open.
        if (getSourceEditor() != null) {
            getSourceEditor().requestFocus();
        }
    }

    /**
     * Asks about each changed file, saves the preferences and ends the program. Cancel in any of
     * the questions keeps the program running.
     */
    final void quit() {
        // Asks about each changed file in list order: Yes saves it and a failed save stops the
        // quit, No skips it, and any other answer, such as Cancel, stops the quit with earlier
        // files already saved.
        for (int i = 0; i < listModel.getSize(); i++) {
            ListItem item = (ListItem) listModel.getElementAt(i);
            if (item.dirty) {
                int answer = OptionDialogs.showConfirmDialog(this,
                    "Save the changes to \"" + item.name + ".java\" before quitting?");
                if (answer == JOptionPane.YES_OPTION) {
                    if (!saveItem(item)) {
                        return;
                    }
                } else if (answer != JOptionPane.NO_OPTION) {
                    return;
                }
            }
        }
        // The preferences marked dirty during the session are written here, before the program
        // ends.
        Preferences.getUserPreferences().save();
        licenseManager.announceShutdown();
        System.exit(0);
    }
}
