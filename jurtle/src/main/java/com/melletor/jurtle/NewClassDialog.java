package com.melletor.jurtle;

import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A dialog used to get the name of a new Java class source file to be created.
 */

public final class NewClassDialog extends JDialog implements ActionListener, DocumentListener {
  private JButton okButton, cancelButton;
  private JTextField nameField;
  /**
   * Column indices into each templates row. buttonColumn holds null until buildLayout stores the
   * row's radio button there.
   */
  private static int buttonColumn = 0;
  private static int labelColumn  = 1;
  private static int fileColumn   = 2;

  //  (button, label, file)
  Object templates[][] =
    new Object[][] { {null, "Blank file", "BlankTemplate.java"},
                     {null, "Plain class", "PlainTemplate.java"},
                     {null, "Plain class with main()", "PlainMainTemplate.java"},
                     {null, "Turtle", "TurtleTemplate.java"},
                     {null, "Turtle with main()", "TurtleMainTemplate.java"},
                     {null, "Applet", "AppletTemplate.java"},
                     {null, "Lejos class", "LejosTemplate.java"},
  };

  /**
	 * Create and display a dialog to get the name of a new Java source class file.
	 */
  public NewClassDialog() {
    setResizable(false);
    setModal(true);
    setTitle("New Class");
    buildLayout();
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      public final void windowClosing(WindowEvent ev) {
        nameField.setText("");                // to cancel
      }
    });

    // pack must come before centring because centerWindow uses the dialog's current size.
    pack();
    JurtleUtils.centerWindow(this, Jurtle.instance);
    // -- Add keyboard behaviors for close
    // Closing cancels, as the Cancel button does, so the name is cleared first.
    Action close = new AbstractAction() {
      public final void actionPerformed(ActionEvent ev) {
        nameField.setText("");
        dispose();
      } 
    };
    getRootPane().getActionMap().put("close", close);
    int shortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes these shortcuts work whichever control has the
    // focus.
    InputMap im = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_W, shortcutMask), "close");    // Cmd-W or Ctrl-W
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");   // Esc
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, shortcutMask), "close");    // Cmd-. or Ctrl-.
  }

  /**
	 * Respond to the button push.
	 */
  public final void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    // The dialog is modal, so dispose returns control to the code that showed it, which then reads
    // getClassName.
    if (source == okButton)
      dispose();
    else
    if (source == cancelButton) {
      // Clearing the name is how a cancel is reported: getClassName then returns "".
      nameField.setText("");                // to cancel
      dispose();
    } else
    if (source == nameField)
      dispose();
    else
    for (int j = 0; j < templates.length; j++) {      // Check each of the radio buttons
      // Choosing a template saves its row index at once as the user's default.
      if (source == templates[j][buttonColumn]) {
        Preferences prefs = Preferences.getUserPreferences();
        prefs.putInt("defaultCodeIndex", j);
        prefs.setDirty(true);
        return;
      }
    }
  }

  /* (non-Javadoc)
   * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
   */
  public final void changedUpdate(DocumentEvent e) {
    // Do nothing
  }

  /**
	 * Build the layout.
	 */
  private void buildLayout() {
    Container contentPane = getContentPane();
    // -- Create the label
    JLabel descriptLabel = new JLabel("Enter a name for the new Class:");
    contentPane.add(descriptLabel);
    // -- Create the text fields
    nameField = new JTextField(20);
    // Document changes drive the OK button. changedUpdate only reports attribute changes, which a
    // plain text field does not make.
    nameField.getDocument().addDocumentListener(this);
    // Enter in the field closes the dialog like OK even while OK is disabled. An empty name then
    // reads as a cancel.
    nameField.addActionListener(this);
    contentPane.add(nameField);
    // -- Build the radio button box
    JPanel chkPanel = new JPanel();
    chkPanel.setBorder(BorderFactory.createTitledBorder("Class Template to Use"));
    chkPanel.setLayout(new GridLayout(templates.length, 1, 0, 0));
    contentPane.add(chkPanel);
    //---- Construct a group of radio buttons----------
    ButtonGroup group = new ButtonGroup();
    for (int j = 0; j < templates.length; j++) {
      JRadioButton button = new JRadioButton((String) templates[j][labelColumn]);
      button.addActionListener(this);
      templates[j][buttonColumn] = button;
      chkPanel.add(button);
      group.add(button);
    }
    //---- Add the initial selected button
    Preferences prefs = Preferences.getUserPreferences();
    // The stored value is a row index into templates; 3 is the "Turtle" row.
    int defaultCode = prefs.getInt("defaultCodeIndex", 3);
    JRadioButton b = (JRadioButton) templates[defaultCode][buttonColumn];
    b.setSelected(true);
    // -- Create the Cancel button
    cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(this);
    contentPane.add(cancelButton);
    // -- Create the OK button
    okButton = new JButton("OK");
    okButton.addActionListener(this);
    okButton.setEnabled(false);    // enable only when a character is typed
    getRootPane().setDefaultButton(okButton);
    contentPane.add(okButton);
    // -- Set up the layout manager:
    GridBagHelper gh = new GridBagHelper();
    gh.addComponent(descriptLabel, 0, 0, 2, 1, 0.0, 0.0, 'X', 'W', 10, 10, 0, 10);
    gh.addComponent(nameField,     0, 1, 2, 1, 0.0, 0.0, 'H', 'W',  0, 10, 0, 10);
    gh.addComponent(chkPanel,      0, 2, 2, 1, 0.0, 0.0, 'H', 'W', 10, 10, 0, 10);
    gh.addComponent(cancelButton,  0, 3, 1, 1, 1.0, 0.0, 'X', 'E', 10,  0, 10, 10);
    gh.addComponent(okButton,      1, 3, 1, 1, 0.0, 0.0, 'X', 'E', 10,  0, 10, 10);
    contentPane.setLayout(gh);
  }

  /* (non-Javadoc)
   * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
   */
  public final void insertUpdate(DocumentEvent e) {
    String className = nameField.getText();
    // -- Enable the OK button only with a name:
    boolean buttonState = (className.length() > 0);
    okButton.setEnabled(buttonState);
  }

  /* (non-Javadoc)
   * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
   */
  public final void removeUpdate(DocumentEvent e) {
    String className = nameField.getText();
    // -- Enable the OK button only with a name:
    boolean buttonState = (className.length() > 0);
    okButton.setEnabled(buttonState);
  }

  /**
	 * Return the name of the class to be created.
	 */
  public final String getClassName() {
    return nameField.getText();
  }

  /**
	 * Return the user's choice of template files.
	 */
  public final String getSelectedTemplate() {
    // The ButtonGroup keeps at most one button selected and buildLayout selects one, so the first
    // selected row is the choice.
    for (int j = 0; j < templates.length; j++)
      if (((JRadioButton)templates[j][buttonColumn]).isSelected())
        return (String)templates[j][fileColumn];
    return (String)templates[0][fileColumn];      // should never get here
  }
  
}
