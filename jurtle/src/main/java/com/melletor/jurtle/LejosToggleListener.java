/*
 * Each time the owner's Lejos toggle is clicked, its state is stored in the user preferences under
 * "useLejos" and the preferences are marked as changed.
 */
package com.melletor.jurtle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class LejosToggleListener
    implements ActionListener
{
    private final Jurtle owner;
    
    LejosToggleListener(Jurtle owner) {
	this.owner = owner;
    }
    
    public final void actionPerformed(ActionEvent event) {
	Preferences.getUserPreferences().putBoolean("useLejos", this.owner.lejosToggle
					 .isSelected());
	Preferences.getUserPreferences().setDirty(true);
    }
    
}
