/*
 * A modal, tabbed preferences dialog: the General tab holds editor color, font size and the update
 * check, the Advanced tab holds the compiler path and options, and the LeJOS tab holds the LeJOS
 * switch, path and tower port. Every field is filled from the user Preferences or the static
 * Jurtle settings when the dialog is built. Pressing OK either removes the stored keys and reloads
 * the defaults, or writes each value that differs from what is stored, marks the preferences dirty
 * and refreshes the editors or menus when needed. Cancel, the window's close box and the close
 * keystrokes save nothing. buildLayout has to run before the default button is set and before
 * pack.
 */
package com.melletor.jurtle;

import java.awt.Color;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * Acts as the listener for OK, Cancel, the revert and LeJOS check boxes and both Choose buttons,
 * telling them apart by event source.
 */
public final class SettingsDialog extends JDialog implements ActionListener {
    private JButton cancelButton;
    private ColorSwatchPanel colorSwatch;
    /**
     * Working copy of the editor color; the color chooser changes it, and it is compared with the
     * live color only on OK.
     */
    private Color backgroundColor = Jurtle.editorBackgroundColor;
    private JTextField fontSizeField;
    private JCheckBox checkForUpdates;
    private JButton okButton;
    private JCheckBox revertCheckBox;
    private JButton colorButton;
    private JTabbedPane tabbedPane;
    private JCheckBox lejosCheckBox;
    private JLabel lejosPathLabel;
    private JTextField lejosPathField;
    private JButton lejosBrowseButton;
    private JLabel towerPortLabel;
    private JComboBox towerPortCombo;
    /**
     * Fixed tower port choices; a stored RCXTTY value that is not among them leaves the first
     * entry, usb, selected.
     */
    private String[] towerPorts = {"usb", "COM1", "COM2", "/dev/ttyS0", "/dev/ttyS1"};
    private JTextField compilerPathField;
    private JButton compilerBrowseButton;
    private JTextField compilerOptionsField;
    private Preferences prefs = Preferences.getUserPreferences();

    public SettingsDialog() {
        setResizable(false);
        setModal(true);
        setTitle("Jurtle Preferences");
        buildLayout();
        // Enter in any field triggers OK.
        getRootPane().setDefaultButton(okButton);
        // Closing the window goes through the listener below, which hides and disposes the dialog
        // without saving, as Cancel does.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public final void windowClosing(WindowEvent e) {
                setVisible(false);
                dispose();
            }
        });
        // Runs after buildLayout so the size fits every tab.
        pack();

        // Close me with keystroke
        Action closeAction = new AbstractAction() {
            public final void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        };
        // The menu shortcut mask is Command on Mac OS X and Control on most other systems.
        int menuShortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        getRootPane().getActionMap().put("close", closeAction);
        // This input map fires whichever child has focus, so the close keys work from any field.
        InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_W, menuShortcutMask), "close");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, menuShortcutMask), "close");
    }

    public final void actionPerformed(ActionEvent ev) {
        Object source = ev.getSource();
        if (source == okButton) {
            // Set only for the color and font size, the settings that need the editors redrawn.
            boolean anyChanges = false;
            // Reverting ignores every edit made in the dialog; LEJOS_HOME is not among the removed
            // keys, so the installation path survives.
            if (revertCheckBox.isSelected()) {
                // User has selected 'Revert to Default Settings'
                prefs.remove("editorBackgroundColor");
                prefs.remove("editorFontSize");
                prefs.remove("checkForNewerVersions");
                prefs.remove("defaultCodeIndex");
                prefs.remove("enableLejos");
                prefs.remove("useLejos");
                prefs.remove("RCXTTY");
                prefs.remove("compilerPath");
                prefs.remove("compilerOptions");
                prefs.setDirty(true);

                // Update the GUI with new values
                Jurtle.instance.loadPreferences();
                Jurtle.instance.refreshEditors();
                Jurtle.instance.updateMenus();
            } else {

                // Save the prefs
                if (backgroundColor.equals(Jurtle.editorBackgroundColor) == false) {
                    Jurtle.editorBackgroundColor = backgroundColor;
                    anyChanges = true;
                    prefs.setDirty(true);
                    prefs.putColor("editorBackgroundColor", backgroundColor);
                }
                // With a default of false, an unchecked box writes nothing when the key has never
                // been stored.
                if (checkForUpdates.isSelected() != prefs.getBoolean("checkForNewerVersions", false)) {
                    prefs.putBoolean("checkForNewerVersions", checkForUpdates.isSelected());
                    prefs.setDirty(true);
                }
                if (lejosCheckBox.isSelected() != prefs.getBoolean("enableLejos", false)) {
                    prefs.putBoolean("enableLejos", lejosCheckBox.isSelected());
                    prefs.setDirty(true);
                    // Update menu items
                    Jurtle.instance.updateMenus();
                }
                if (!lejosPathField.getText().equals(prefs.getString("LEJOS_HOME", ""))) {
                    prefs.putString("LEJOS_HOME", lejosPathField.getText());
                    prefs.setDirty(true);
                }
                // The cast holds because the combo box only holds the Strings from towerPorts.
                if (!((String)towerPortCombo.getSelectedItem()).equals(prefs.getString("RCXTTY", "usb"))) {
                    prefs.putString("RCXTTY", (String) towerPortCombo.getSelectedItem());
                    prefs.setDirty(true);
                }

                // Compares with findJavac as the default, so an untouched default path is never
                // stored; an emptied field stores "", which JavadocThread treats as unset.
                if (!compilerPathField.getText().equals(prefs.getString("compilerPath", CompilerLauncher.findJavac()))) {
                    prefs.putString("compilerPath", compilerPathField.getText());
                    prefs.setDirty(true);
                }
                if (!compilerOptionsField.getText().equals(prefs.getString("compilerOptions", ""))) {
                    prefs.putString("compilerOptions", compilerOptionsField.getText());
                    prefs.setDirty(true);
                }
                // The key filter in createGeneralPanel does not stop pasted text or an empty
                // field, so the parse can still fail, e.g. "" is ignored while "14" is applied.
                try {
                    // This tests to make sure the font size is an Integer.
                    int size = Integer.parseInt(fontSizeField.getText());
                    if (size != Jurtle.editorFontSize) {
                        Jurtle.editorFontSize = size;
                        prefs.setDirty(true);
                        prefs.putInt("editorFontSize", size);
                        anyChanges = true;
                    }
                } catch (NumberFormatException nfe) {
                    // A font size that is not a number is ignored.
                }

                // Only changes to color or font size trigger a redraw.
                if (anyChanges)
                    Jurtle.instance.refreshEditors(); // Redraw everything with new preferences, if needed
            }

            setVisible(false);
            dispose();
        } else if (source == cancelButton) {

            setVisible(false);
            dispose();
        } else if (source == lejosCheckBox) {
            // Toggles the LeJOS widgets at once; the setting itself is stored only on OK.
            updateLejosEnabled();
        } else if (source == lejosBrowseButton) {
            browseLejosPath();
        } else if (source == compilerBrowseButton) {
            browseCompilerPath();
        }
    }

    /**
     * getFile returns null when the user cancels, so the field keeps its text.
     */
    private void browseCompilerPath() {
        FileDialog fd = new FileDialog(Jurtle.instance);
        fd.setMode(FileDialog.LOAD);
        fd.setVisible(true);
        String directory, file;
        if ((file = fd.getFile()) != null) {
            directory = fd.getDirectory();
            compilerPathField.setText(directory + File.separator + file);
        }
    }

    /**
     * On Mac OS X this tries the native file dialog in directory mode and falls back to a
     * directories-only JFileChooser if it throws; other systems always get the JFileChooser.
     */
    private void browseLejosPath() {
        boolean showJFileChooser = true;
        File leJOSHome = new File(prefs.getString("LEJOS_HOME", ""));

        if (JurtleUtils.isMacOSX) {
            try {
                // On Mac OS X, this will cause only directories to be selectable.
                System.setProperty("apple.awt.fileDialogForDirectories", "true");
                FileDialog fd = new FileDialog(Jurtle.instance);
                fd.setTitle("Choose new LeJOS directory");
                fd.setMode(FileDialog.LOAD);
                // Compares the first three characters as text, e.g. "1.3.1" gives "1.3", which
                // sorts before "1.4", while "1.5.0" keeps LOAD mode.
                String javaVersion = JurtleUtils.javaVersion.substring(0, 3);
                // Mode 3 is rejected with an IllegalArgumentException, which leads to the JFileChooser below.
                if (javaVersion.compareTo("1.4") < 0)
                    fd.setMode(3);
                // Starts from the stored LeJOS path; an empty path resolves to the absolute path
                // of the working directory.
                fd.setFile(leJOSHome.getAbsolutePath());
                fd.setVisible(true);
                String file, directory;
                file = fd.getFile();
                directory = fd.getDirectory();
                // Cleared only after the native dialog has returned, so an exception thrown before
                // this still falls through to the JFileChooser.
                showJFileChooser = false;
                // Reset to default behavior
                System.setProperty("apple.awt.fileDialogForDirectories", "false");
                if (file != null) { // null if user cancels
                    lejosPathField.setText(directory + file);
                }
            } catch (IllegalArgumentException iae) {
                // Fall back to JFileChooser, with later file dialogs choosing files again.
                System.setProperty("apple.awt.fileDialogForDirectories", "false");
                showJFileChooser = true;
            }
        }

        if (showJFileChooser) {
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle("Choose new LeJOS directory");
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            // Preselects the current LeJOS home in the chooser.
            chooser.setSelectedFile(leJOSHome);
            int returnVal = chooser.showOpenDialog(Jurtle.instance);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                lejosPathField.setText(chooser.getSelectedFile().getPath());
            }
        }
    }

    /**
     * Builds the Advanced tab; the path field starts from the stored compilerPath or, if unset,
     * findJavac, and the field references are kept for the OK handler.
     */
    private JPanel createAdvancedPanel() {

        Preferences prefs = Preferences.getUserPreferences();

        JPanel p1 = new JPanel();

        JLabel compLabel = new JLabel("Java compiler path:");
        p1.add(compLabel);
        compilerPathField = new JTextField(20);
        compilerPathField.setText(prefs.getString("compilerPath", CompilerLauncher.findJavac()));
        p1.add(compilerPathField);
        compilerBrowseButton = new JButton("Choose...");
        p1.add(compilerBrowseButton);
        compilerBrowseButton.addActionListener(this);

        JLabel compOptionsLabel = new JLabel("Java compiler option string:");
        p1.add(compOptionsLabel);
        compilerOptionsField = new JTextField(20);
        compilerOptionsField.setText(prefs.getString("compilerOptions", ""));
        p1.add(compilerOptionsField);

        GridBagHelper gb = new GridBagHelper();

        gb.addComponent(compLabel, 0, 0, 1, 1, 0.0, 0.0, 'X', 'W', 5, 10, 0, 0);
        gb.addComponent(compilerPathField, 0, 1, 1, 1, 1.0, 0.0, 'H', 'W', 0, 10, 10, 10);
        gb.addComponent(compilerBrowseButton, 2, 1, 1, 1, 0.0, 0.0, 'X', 'W', 0, 0, 10, 10);
        gb.addComponent(compOptionsLabel, 0, 2, 1, 1, 0.0, 0.0, 'X', 'W', 0, 10, 0, 0);
        gb.addComponent(compilerOptionsField, 0, 3, 1, 1, 1.0, 0.0, 'H', 'W', 0, 10, 10, 10);

        p1.setLayout(gb);

        return p1;
    }

    /**
     * Builds the LeJOS tab from the stored enableLejos, LEJOS_HOME and RCXTTY values.
     */
    private JPanel createLejosPanel() {

        Preferences prefs = Preferences.getUserPreferences();

        JPanel p1 = new JPanel();
        JLabel label1 = new JLabel("LeJOS is a Java programming environment", JLabel.CENTER);
        JLabel label2 = new JLabel("for the Lego Mindstorms RCX robotic system", JLabel.CENTER);
        p1.add(label1);
        p1.add(label2);

        lejosCheckBox = new JCheckBox("Enable LeJOS");
        p1.add(lejosCheckBox);
        lejosCheckBox.setSelected(prefs.getBoolean("enableLejos"));
        lejosCheckBox.addActionListener(this);

        lejosPathLabel = new JLabel("LeJOS installation path:");
        p1.add(lejosPathLabel);
        lejosPathField = new JTextField(20);
        lejosPathField.setText(prefs.getString("LEJOS_HOME", ""));
        p1.add(lejosPathField);
        lejosBrowseButton = new JButton("Choose...");
        p1.add(lejosBrowseButton);
        lejosBrowseButton.addActionListener(this);

        towerPortLabel = new JLabel("Tower port:");
        p1.add(towerPortLabel);
        towerPortCombo = new JComboBox(towerPorts);
        towerPortCombo.setSelectedItem(prefs.getString("RCXTTY", "usb"));
        p1.add(towerPortCombo);

        // Must come after all five dependent widgets exist, since updateLejosEnabled touches each
        // of them.
        updateLejosEnabled();

        GridBagHelper gb = new GridBagHelper();

        gb.addComponent(label1, 0, 0, 3, 1, 0.0, 0.0, 'H', 'W', 5, 10, 0, 10);
        gb.addComponent(label2, 0, 1, 3, 1, 0.0, 0.0, 'H', 'W', 0, 10, 10, 10);
        gb.addComponent(lejosCheckBox, 0, 2, 3, 1, 0.0, 0.0, 'X', 'W', 5, 10, 10, 10);
        gb.addComponent(lejosPathLabel, 0, 3, 3, 1, 0.0, 0.0, 'X', 'W', 5, 10, 0, 10);
        gb.addComponent(lejosPathField, 0, 4, 2, 1, 1.0, 0.0, 'H', 'W', 0, 10, 10, 10);
        gb.addComponent(lejosBrowseButton, 2, 4, 1, 1, 0.0, 0.0, 'X', 'W', 0, 0, 10, 10);
        gb.addComponent(towerPortLabel, 0, 5, 1, 1, 0.0, 0.0, 'X', 'W', 0, 10, 10, 0);
        gb.addComponent(towerPortCombo, 1, 5, 1, 1, 0.0, 0.0, 'X', 'W', 0, 5, 10, 10);

        p1.setLayout(gb);

        return p1;
    }

    /**
     * Builds the color row; the swatch shows the working copy, not the saved color.
     */
    private JPanel createColorPanel() {
        JPanel p1 = new JPanel();
        p1.setOpaque(false); // Use the default color

        colorSwatch = new ColorSwatchPanel(new Color(225, 225, 225));
        colorSwatch.setBackground(backgroundColor);
        p1.add(colorSwatch);
        colorButton = new JButton("Editor background color...");
        ActionListener colorButtonListener = new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                // The chooser opens at the saved editor color; a cancel returns null and leaves
                // the working copy alone.
                Color newColor = JColorChooser.showDialog(SettingsDialog.this,
                        "Set Editor Background Color", Jurtle.editorBackgroundColor);
                if (newColor != null) {
                    backgroundColor = newColor;
                    colorSwatch.setBackground(backgroundColor);
                }
            }
        };
        colorButton.addActionListener(colorButtonListener);
        p1.add(colorButton);

        GridBagHelper gb = new GridBagHelper();

        gb.addComponent(colorButton, 0, 0, 1, 1, 0.0, 0.0, 'X', 'W',
                10, 0, 5, 0);
        gb.addComponent(colorSwatch, 1, 0, 1, 1, 1.0, 0.0, 'X', 'W',
                10, 20, 5, 0);
        p1.setLayout(gb);
        return p1;
    }

    /**
     * Builds the General tab; the color panel comes first so colorSwatch and colorButton exist
     * before the layout refers to them.
     */
    private JPanel createGeneralPanel() {

        JPanel p1 = new JPanel();

        JPanel bgPanel = createColorPanel();
        p1.add(bgPanel);

        JLabel label = new JLabel("Editor font size:");
        p1.add(label);
        fontSizeField = new JTextField(4);
        fontSizeField.setText(String.valueOf(Jurtle.editorFontSize));
        KeyAdapter kl = new KeyAdapter() {
            public void keyTyped(KeyEvent ev) {
                char ch = ev.getKeyChar();
                // Drops any typed character that is not a digit, delete or backspace; typing is
                // the only input this filter sees.
                if (!Character.isDigit(ch) && ch != KeyEvent.VK_DELETE && ch != KeyEvent.VK_BACK_SPACE)
                    ev.consume();
            }
        };
        fontSizeField.addKeyListener(kl);
        p1.add(fontSizeField);

        checkForUpdates = new JCheckBox("Check for newer versions at start up");
        checkForUpdates.setSelected(prefs.getBoolean("checkForNewerVersions", false));
        p1.add(checkForUpdates);

        GridBagHelper gb = new GridBagHelper();

        gb.addComponent(label, 0, 0, 1, 1, 0.0, 0.0, 'H', '1',
                10, 10, 0, 10);
        gb.addComponent(fontSizeField, 1, 0, 1, 1, 1.0, 0.0, 'X', '1',
                10, 0, 0, 10);
        gb.addComponent(bgPanel, 0, 1, 2, 1, 1.0, 0.0, 'H', 'N',
                10, 10, 10, 10);
        gb.addComponent(checkForUpdates, 0, 4, 2, 1, 1.0, 0.0, 'H', 'N',
                10, 10, 10, 10);
        p1.setLayout(gb);

        return p1;
    }

    /**
     * buildLayout--Create all components for this modal dialog.
     */
    public final void buildLayout() {
        Container contentPane = getContentPane();

        tabbedPane = new JTabbedPane();
        contentPane.add(tabbedPane);

        JPanel p1 = createGeneralPanel();
        tabbedPane.addTab("General", p1);

        p1 = createAdvancedPanel();
        tabbedPane.addTab("Advanced", p1);

        p1 = createLejosPanel();
        tabbedPane.addTab("LeJOS", p1);

        okButton = new JButton("OK");
        contentPane.add(okButton);
        okButton.addActionListener(this);
        cancelButton = new JButton("Cancel");
        contentPane.add(cancelButton);
        cancelButton.addActionListener(this);
        revertCheckBox = new JCheckBox("Revert to Default Settings");
        contentPane.add(revertCheckBox);
        // actionPerformed has no branch for this box; its state matters only when OK is pressed.
        revertCheckBox.addActionListener(this);

        GridBagHelper gb = new GridBagHelper();

        gb.addComponent(tabbedPane, 0, 0, 3, 1, 1.0, 1.0, 'H',
                '1', 10, 10, 0, 10);
        gb.addComponent(revertCheckBox, 0, 1, 1, 1, 1.0, 1.0, 'X',
                'W', 10, 10, 10, 0);
        gb.addComponent(cancelButton, 1, 1, 1, 1, 0.0, 1.0, 'X',
                'E', 10, 10, 10, 0);
        gb.addComponent(okButton, 2, 1, 1, 1, 0.0, 1.0, 'X',
                'E', 10, 10, 10, 10);
        contentPane.setLayout(gb);
    }

    /**
     * Enables or disables the path label, path field, Choose button, port label and port combo
     * together to match the checkbox; the checkbox itself stays enabled.
     */
    private void updateLejosEnabled() {
        boolean lejosEnabled = lejosCheckBox.isSelected();
        lejosPathLabel.setEnabled(lejosEnabled);
        lejosPathField.setEnabled(lejosEnabled);
        lejosBrowseButton.setEnabled(lejosEnabled);
        towerPortLabel.setEnabled(lejosEnabled);
        towerPortCombo.setEnabled(lejosEnabled);
    }
}
