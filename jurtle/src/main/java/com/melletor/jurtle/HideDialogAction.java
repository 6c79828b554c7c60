package com.melletor.jurtle;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * A utility class that provides an Action that hides the specified dialog.
 */

final class HideDialogAction extends AbstractAction {
    private final FindReplaceDialog dialog;

    /**
	 * Construct a HideDialog utility object for the supplied FindReplaceDialog,
	 */
    HideDialogAction(FindReplaceDialog dialog) {
        this.dialog = dialog;
    }

    /**
	 * Close the dialog.
	 */
    public final void actionPerformed(ActionEvent e) {
        // Hides rather than disposes, through the dialog's own setVisible, so text and position
        // are kept for the next show.
        dialog.setVisible(false);
    }
}
