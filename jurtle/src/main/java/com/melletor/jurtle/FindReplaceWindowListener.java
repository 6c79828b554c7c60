package com.melletor.jurtle;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;

/**
 * A WindowListener used to update the enabled status of Replace buttons on a
 * Find/Replace dialog.
 */
final class FindReplaceWindowListener extends WindowAdapter {
	private final FindReplaceDialog dialog;

	/**
	 * Constructor for a FindReplaceWindowListener.
	 * <br/><tt>dialog</tt> is a FindReplaceDialog object that is to have this listener installed.
	 */
	FindReplaceWindowListener(FindReplaceDialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * Refreshes the Replace buttons each time the dialog comes forward, since the editor selection
	 * may have changed.
	 */
	public final void windowActivated(WindowEvent e) {
		dialog.updateReplaceEnabled();
	}

	public final void windowOpened(WindowEvent e) {
		Runnable requestFocus = new Runnable() {
			public final void run() {
				dialog.findField.requestFocus();
			}
		};
		// Deferred so the focus request runs after the window has finished opening.
		SwingUtilities.invokeLater(requestFocus);
	}

}
