package com.melletor.jurtle;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;

public final class AboutWindow extends JWindow {
	/**
	 * Package-private so the listener classes can compare event sources against these labels and
	 * swap the about label's icon.
	 */
	LinkLabel emailLink;
	JLabel aboutLabel;
	JLabel creditsLabel;

	public AboutWindow() {
		super(Jurtle.instance);
		Container content = getContentPane();
		this.getRootPane().setBorder(BorderFactory.createLineBorder(Color.black));

		Color myColor = new Color(153, 204, 153);
		content.setBackground(myColor);

		aboutLabel = new JLabel(new ImageIcon(JurtleUtils.loadImage("images/AboutImage.jpg", this)));
		content.add(aboutLabel);

		Icon creditsIcon = new ImageIcon(JurtleUtils.loadImage("images/CreditsBtn.jpg", this));
		creditsLabel = new JLabel(creditsIcon);
		content.add(creditsLabel);

		JLabel versionLabel = new JLabel("version 1.8.1");
		content.add(versionLabel);

		JLabel jvLabel = new JLabel("Java version " + System.getProperty("java.version"));
		content.add(jvLabel);

		JLabel copyright = new JLabel("\u00A9 2002-2004 Example Works");
		content.add(copyright);

		// One 10-point font, derived from the version label's default font, is shared by all three
		// text lines and the email link.
		Font f = versionLabel.getFont().deriveFont(10F);
		versionLabel.setFont(f);
		jvLabel.setFont(f);
		copyright.setFont(f);

		emailLink = new LinkLabel("support@vendor.example");
		emailLink.addMouseListener(new EmailLinkClick(this));
		emailLink.setForeground(Color.blue);
		emailLink.setFont(f);
		content.add(emailLink);

		// fill and anchor are given as the layout helper's character codes
		GridBagHelper helper = new GridBagHelper();
		helper.addComponent(
			aboutLabel,
			0,
			0,
			2,
			1,
			1.0,
			1.0,
			'X',
			'W',
			0,
			0,
			0,
			0);
		helper.addComponent(
			versionLabel,
			0,
			1,
			1,
			1,
			0,
			0,
			'X',
			'4',
			10,
			13,
			2,
			10);
		helper.addComponent(
			jvLabel,
			0,
			2,
			1,
			1,
			0,
			0,
			'X',
			'4',
			0,
			13,
			2,
			10);
		helper.addComponent(
			copyright,
			0,
			3,
			1,
			1,
			0,
			0,
			'X',
			'4',
			0,
			10,
			10,
			10);

		helper.addComponent(
			creditsLabel,
			1,
			1,
			1,
			2,
			0,
			0,
			'X',
			'3',
			10,
			10,
			10,
			15);

		helper.addComponent(
			emailLink,
			1,
			3,
			1,
			1,
			0,
			0,
			'X',
			'3',
			0,
			10,
			10,
			10);
		// The layout is set after every component is added and before pack, so pack takes its size
		// from the helper's constraints.
		content.setLayout(helper);
		this.pack();

		// The content pane and the credits label share one listener, which checks the event
		// source: a click on the credits label shows the credits, and a click anywhere else closes
		// the window.
		CreditsClick click = new CreditsClick(this);
		content.addMouseListener(click);
		creditsLabel.addMouseListener(click);
		this.addKeyListener(new KeyCloser(this));
		// Without this focus request, KeyCloser would not receive key presses.
		this.addWindowListener(new FocusOnOpen(this));
	}

	/**
	 * The glass pane is hidden and the main window notified only after this window is disposed.
	 */
	void close() {
		setVisible(false);
		dispose();

		Jurtle.instance.getGlassPane().setVisible(false);
		Jurtle.instance.aboutWindowClosed();
	}

	/**
	 * The glass pane is shown before the window, and close hides it again.
	 */
	public static final void showAbout() {
		AboutWindow window = new AboutWindow();
		JurtleUtils.centerWindow(window, Jurtle.instance);
		Jurtle.instance.getGlassPane().setVisible(true);
		window.setVisible(true);
	}
}
