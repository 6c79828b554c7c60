/*
 * One Swing action shared by a menu item, a popup item and a toolbar button, each created by one
 * of the add methods and stored so that ownsComponent can tell which of them a component is. Every
 * activation is passed to the owner's actionPerformed. The menu items use the icon given to the
 * constructor, while the toolbar button gets its own normal and pressed icons and shows no text.
 */
package com.melletor.jurtle;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

final class ToolAction extends AbstractAction {
    JButton toolButton;
    JMenuItem menuItem, popupItem;
    private final Jurtle owner;
 
    public ToolAction(Jurtle owner, String string, String imageFile) {
	super(string,
	      ((imageFile == null) ? null
	       : (new ImageIcon
		  (JurtleUtils.loadImage(imageFile, owner)))));
	this.owner = owner;
    }
    
    public final void actionPerformed(ActionEvent event) {
	owner.actionPerformed(event);
    }
    
    final void addToPopup(JPopupMenu menu, int keyCode, int modifiers) {
	this.popupItem = menu.add(this);
	// A key code of 0 means the item gets no accelerator.
	if ((keyCode != 0)) {
	    this.popupItem
		.setAccelerator(KeyStroke.getKeyStroke(keyCode, modifiers));
	}
    }
    
    final void addToMenu(JMenu menu, int keyCode, int modifiers) {
	this.menuItem = menu.add(this);
	if ((keyCode != 0)) {
	    this.menuItem
		.setAccelerator(KeyStroke.getKeyStroke(keyCode, modifiers));
	}
    }
    
    final JButton addToToolBar(JToolBar toolBar, String imageFile,
				 String buttonImageFile) {
	(this.toolButton = toolBar.add(this)).setToolTipText
	    ((String) getValue("Name"));
	// With focus requests disabled, clicking the button leaves keyboard focus where it was.
	this.toolButton.setRequestFocusEnabled(false);
	this.toolButton.setIcon
	    (imageFile == null ? null
	     : new ImageIcon
	     (JurtleUtils.loadImage(imageFile, this.owner)));
	this.toolButton.setPressedIcon
	    (buttonImageFile == null ? null
	     : new ImageIcon
	     (JurtleUtils.loadImage(buttonImageFile, this.owner)));
	this.toolButton.setText("");
	this.toolButton.setBorderPainted(false);
	return this.toolButton;
    }
    
    public final boolean ownsComponent(Component component) {
	return (component == this.menuItem || component == this.toolButton
		|| component == this.popupItem);
    }
    
}
