package com.melletor.jurtle;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Dialog for searching and replacing text strings in the text editor.
 */

public final class FindReplaceDialog extends JDialog implements ActionListener, DocumentListener {
  private Jurtle editor;
  /**
   * Closing hides the dialog rather than disposing it, so fields persist between uses. firstShow
   * limits automatic positioning to the first show.
   */
  private boolean firstShow = true;

  private JCheckBox ignoreCaseBox;
  private JButton findButton, replaceButton, replaceFindButton;
  /**
   * Package-private so FindReplaceWindowListener can focus it.
   */
  JTextField findField;
  private JTextField replaceField;

  /**
	 * Constructor.
	 */
  public FindReplaceDialog(Jurtle editor) {
    this.editor = editor;
    setResizable(false);
    setModal(true);
    setTitle("Find/Replace");
    buildLayout();
    setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
    this.addWindowListener(new FindReplaceWindowListener(this));

    // -- Add keyboard behaviors for close
    Action close = new HideDialogAction(this);
    getRootPane().getActionMap().put("close", close);
    int shortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    InputMap im = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_W, shortcutMask), "close");    // Cmd-W or Ctrl-W
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");   // Esc
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, shortcutMask), "close");    // Cmd-. or Ctrl-.
    pack();
  }

  /**
	 * Respond to the button push.
	 */
  public final void actionPerformed(ActionEvent e) {
    // Enter in the find field acts as the Find button. doClick fires nothing while that button is
    // disabled, so an empty field is ignored.
    Object source = e.getSource();
    if (source == findButton)
      findNext();
    else
    if (source == replaceButton)
      replaceCurrent();
    else
    if (source == replaceFindButton)
      replaceAndFind();
    else
    if (source == findField)
      findButton.doClick();
  }

  /* (non-Javadoc)
   * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
   */
  public final void changedUpdate(DocumentEvent e) {
  }

  private JPanel buildButtonPanel() {
    JPanel panel = new JPanel();

    findButton = new JButton("Find");
    panel.add(findButton);
    findButton.addActionListener(this);

    replaceButton = new JButton("Replace");
    panel.add(replaceButton);
    replaceButton.addActionListener(this);

    replaceFindButton = new JButton("Replace, then Find");
    panel.add(replaceFindButton);
    replaceFindButton.addActionListener(this);

    ignoreCaseBox = new JCheckBox("ignore case");
    ignoreCaseBox.setSelected(true);
    panel.add(ignoreCaseBox);

    GridBagHelper gh = new GridBagHelper();
    gh.addComponent(ignoreCaseBox,      0, 0, 1, 1, 1.0, 0.0, 'X', 'E', 0, 0,  0, 15);
    gh.addComponent(replaceFindButton,  1, 0, 1, 1, 0.0, 0.0, 'X', 'N', 0, 0,  0, 10);
    gh.addComponent(replaceButton,      2, 0, 1, 1, 0.0, 0.0, 'X', 'N', 0, 0,  0, 10);
    gh.addComponent(findButton,         3, 0, 1, 1, 0.0, 0.0, 'X', 'N', 0, 0,  0,  0);
    panel.setLayout(gh);

    // All three start disabled. The document listeners enable them once there is text to find and
    // a matching selection.
    findButton.setEnabled(false);
    replaceButton.setEnabled(false);
    replaceFindButton.setEnabled(false);

    return panel;
  }

  /**
	 * Find the next occurrence of the string in the text pane.
	 * <br/><tt>value</tt> must be a String that is not empty.
	 */
  public final void findNext() {
    String value = findField.getText();
    SourceEditor edit = editor.getSourceEditor();
    String full = edit.getText();
    String str =  value;
    if (ignoreCaseBox.isSelected()) {      // ignore case
      str = str.toLowerCase();
      full = full.toLowerCase();
    }
    // Searching from the selection end makes repeated Finds move forward past the current match.
    int endPos = edit.getSelectionEnd();
    int startPos = full.indexOf(str, endPos);
    if (startPos >= 0) {
      edit.select(startPos, startPos + str.length());
      updateReplaceEnabled();
    } else {
      // With no match after the selection, the search wraps to the top and beeps only if the text
      // has no match at all. When the current selection is the only match, it is selected again.
      startPos = full.indexOf(str, 0);    // wrap back to the top
      if (startPos >= 0 && startPos < endPos) {
        edit.select(startPos, startPos + str.length());
        updateReplaceEnabled();
      } else
        JurtleUtils.beep();
    }
  }

  /**
	 * Build the layout.
	 */
  public final void buildLayout() {
    Container contentPane = getContentPane();

    JLabel findLabel = new JLabel("Find:");
    contentPane.add(findLabel);
    findField = new JTextField();
    contentPane.add(findField);
    findField.addActionListener(this);

    JLabel replaceLabel = new JLabel("Replace:");
    contentPane.add(replaceLabel);
    replaceField = new JTextField();
    contentPane.add(replaceField);

    JSeparator separator = new JSeparator();
    contentPane.add(separator);

    JPanel buttPanel = buildButtonPanel();
    contentPane.add(buttPanel);

    // -- Set up the layout manager again:
    GridBagHelper gh = new GridBagHelper();
    gh.addComponent(findLabel,      0, 0, 1, 1, 0.0, 0.0, 'X', '1', 10, 10, 0, 5);
    gh.addComponent(findField,      1, 0, 1, 1, 1.0, 0.0, 'H', '1', 10,  0, 0, 10);
    gh.addComponent(replaceLabel,   0, 1, 1, 1, 0.0, 0.0, 'X', '1', 10, 10, 0,  5);
    gh.addComponent(replaceField,   1, 1, 1, 1, 1.0, 0.0, 'H', '1', 10,  0, 0, 10);
    gh.addComponent(separator,      0, 2, 2, 1, 1.0, 0.0, 'H', '1', 10, 10, 0, 10);
    gh.addComponent(buttPanel,      0, 3, 2, 1, 1.0, 0.0, 'X', '1', 10, 10, 10, 10);

    contentPane.setLayout(gh);

    // Listeners are attached last, after buildButtonPanel has created the buttons they update.
    findField.getDocument().addDocumentListener(this);
    replaceField.getDocument().addDocumentListener(this);
  }

  /* (non-Javadoc)
   * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
   */
  public final void insertUpdate(DocumentEvent e) {
    // Changes to the replace field also re-check the Replace buttons.
    if (e.getDocument() == findField.getDocument()) {
      updateFindEnabled();
    } else
      updateReplaceEnabled();
  }

  /* (non-Javadoc)
   * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
   */
  public final void removeUpdate(DocumentEvent e) {
    if (e.getDocument() == findField.getDocument()) {
      updateFindEnabled();
    } else
      updateReplaceEnabled();
  }

  /**
	 * Replace the currently selected/found text with the string in the replace field.
	 * These two must match if this method is effect.
	 */
  public final void replaceCurrent() {
    SourceEditor edit = editor.getSourceEditor();
    // The replacement and reselection form one compound edit, so a single undo reverts both.
    edit.beginCompoundEdit();
    int startPos = edit.getSelectionStart();
    String replaceText = replaceField.getText();
    edit.setSelectedText(replaceText);
    // The inserted text is left selected, so Replace stays enabled only if it equals the find
    // text.
    edit.select(startPos, startPos + replaceText.length());
    edit.endCompoundEdit();
    updateReplaceEnabled();
  }

  /**
	 * Replace and Find.
	 * <br/>Replace the currently selected/found text with the string in the replace field.
	 * <br/>First, these two must match if this method is effective.
	 * <br/>Find the next occurrence of the string in the find field in the document.
	 */
  public final void replaceAndFind() {
    replaceCurrent();
    // findNext starts at the end of the new selection, so inserted text is never matched again,
    // e.g. when "a" is replaced by "aa".
    findNext();
  }

  /**
	 * Set the text of the find field.
	 */
  public final void setFindText(String findText) {
    findField.setText(findText);
  }

  /**
	 * Set the visibility of the dialog.
	 * If the dialog becomes visible, select the find text and transfer focus to the
	 * find field.
	 */
  public final void setVisible(boolean visible) {
    if (visible && firstShow) {
      // -- If we've never been shown before, position this dialog so that it's centered
      // over the editor window horizontally but below the menubar:
        Rectangle editRect = editor.getBounds();
        Rectangle myRect = getBounds();
        // Centred horizontally over the editor window and 10 pixels below its top.
        setLocation(editRect.x + (editRect.width-myRect.width)/2, editRect.y + 10);
	  firstShow = false;
    }
    if (visible) {
      // Selecting all lets typing replace the previous search. Focus is requested after a delay so
      // it is not lost while the dialog appears.
      findField.selectAll();
      JurtleUtils.requestFocusDelayed(findField);
    }
    super.setVisible(visible);
  }

  /**
	 * Update the enabled status of the Find and FindReplace buttons.
	 */
  private void updateFindEnabled() {
    // The selection may no longer match the changed find text.
    updateReplaceEnabled();
    String findString = findField.getText();
    boolean buttonState = (findString.length() > 0);
  
    findButton.setEnabled(buttonState);
  
    // -- ReplaceFind is enabled only if there is find text and Replace is enabled:
    replaceFindButton.setEnabled(buttonState && replaceButton.isEnabled());
  
  }

  /**
	 * Update the enabled state of the Replace and ReplaceFind buttons.
	 */
  void updateReplaceEnabled() {
    String findText = findField.getText();
    SourceEditor edit = editor.getSourceEditor();
    String selection = edit.getSelectedText();
    // Replace is possible only while the editor selection equals the find text, in any case when
    // case is ignored; a null selection disables it.
    boolean buttonState = (selection != null && (ignoreCaseBox.isSelected()
        ? selection.equalsIgnoreCase(findText) : selection.equals(findText)));
    replaceButton.setEnabled(buttonState);
    replaceFindButton.setEnabled(buttonState);
  }
  
}
