/*
 * Requests keyboard focus for the About window once it opens, so its KeyCloser receives key
 * presses.
 */
package com.melletor.jurtle;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class FocusOnOpen extends WindowAdapter {
	private final AboutWindow window;
	
	FocusOnOpen(AboutWindow window) {
		this.window = window;
	}
	
    public final void windowOpened(WindowEvent w) {
        window.requestFocus();
    }
}
