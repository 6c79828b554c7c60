/*
 * Handles clicks in the About window: a click on the credits label hides that label, swaps the
 * about image for the credits image, and repacks and recentres the window, while any other click
 * closes it.
 */
package com.melletor.jurtle;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;

final class CreditsClick extends MouseAdapter {
	private final AboutWindow window;
	
	CreditsClick(AboutWindow window) {
		this.window = window;
	}

	public final void mouseClicked(MouseEvent m) {
		if (m.getSource() == window.creditsLabel) {
			// Hidden while it is resized and recentred, then shown again, so later clicks come
			// from the content pane and close it.
			window.setVisible(false);
			window.creditsLabel.setVisible(false);
			
			Icon creditsImage = new ImageIcon(
				JurtleUtils.loadImage("images/CreditsImage.jpg", window));
			window.aboutLabel.setIcon(creditsImage);
			
			window.pack();
			JurtleUtils.centerWindow(window, Jurtle.instance);
			window.setVisible(true);
		}
		else {
			window.close();
		}
	}
}
