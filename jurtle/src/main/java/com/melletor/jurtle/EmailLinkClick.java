/*
 * When the About window's email link is clicked, opens a mailto URL for the support address with a
 * subject line, encoding its spaces as %20; events from other sources do nothing.
 */
package com.melletor.jurtle;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class EmailLinkClick extends MouseAdapter {
	private final AboutWindow window;
	
	EmailLinkClick(AboutWindow window) {
		this.window = window;
	}
	
	public final void mouseClicked(MouseEvent m) {
		Object source = m.getSource();
		if (source == window.emailLink) {
			String urlString = JurtleUtils.replaceAll(" ", "%20", "mailto:support@vendor.example?subject=Support Question ( Jurtle version 1.8.1 )");
			BrowserControl.openUrl(urlString);
		}
	}
}
