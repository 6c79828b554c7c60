/*
 * Handles double clicks on a list of ListItem entries. Editable items always open through the
 * owner, locked read-only items open in a browser from the owner's current directory, and any
 * other item opens only when no program is running, beeping otherwise.
 */
package com.melletor.jurtle;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JList;

final class ListClickListener
    extends MouseAdapter
{
    JList list;

	private final Jurtle owner;
    
    public ListClickListener(Jurtle owner, JList list) {
	this.owner = owner;
	this.list = list;
    }
    
    public final void mouseClicked(MouseEvent event) {
	// A double click on an empty list hits no item.
	if (event.getClickCount() == 2 && this.list.locationToIndex(event.getPoint()) >= 0) {
	    ListItem item
		= (ListItem) this.list.getModel().getElementAt(this.list.locationToIndex
					     (event.getPoint()));
	    this.list.ensureIndexIsVisible(this.list.locationToIndex
					   (event.getPoint()));
	    if (item.editable) {
		this.owner.openItem(item);
	    }
	    else if (item.locked) {
		BrowserControl.openUrl("file:///" + this.owner.currentDirectory + File.separator
				 + item.name);
	    }
	    else if ((this.owner.displayPane.display.isAnyRunning()
		      || this.owner.activeRun != null)) {
		JurtleUtils.beep();
	    }
	    else {
		this.owner.openItem(item);
	    }
	}
    }
}
