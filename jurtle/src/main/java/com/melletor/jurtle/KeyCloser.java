/*
 * Closes the About window through AboutWindow.close on any key press, whatever the key.
 */
package com.melletor.jurtle;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class KeyCloser extends KeyAdapter {
	private final AboutWindow window;
	
	KeyCloser(AboutWindow window) {
		this.window = window;
	}
	
    public final void keyPressed(KeyEvent k) {
        window.close();
    }
}
