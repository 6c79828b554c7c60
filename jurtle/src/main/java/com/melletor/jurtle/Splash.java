/*
 * Shows a borderless window holding a startup image and a small version label, then starts the
 * main program through reflection while the window stays up. main sets display-related system
 * properties before the first window is created, choosing older property names when the Java
 * version string starts with "1.3". The static instance lets hideSplash close the window later
 * from elsewhere. The constructor loads the image first, because the window's size is taken from
 * its width and height.
 */
package com.melletor.jurtle;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;

public class Splash extends JWindow {
	private static Image image;
	private static Splash instance;

	public static final void hideSplash() {
		if (instance != null) {
			instance.setVisible(false);
			instance.dispose();
		}
	}

	/**
	 * Finds the file through the class loader of component's class, then waits on a MediaTracker
	 * so the image's size is known on return. component must not be null, as its class is read
	 * first.
	 */
	public static final Image loadImage(String filename, Component component) {
		Image theImage = null;
		ClassLoader classLoader = component.getClass().getClassLoader();
		URL imageUrl = classLoader.getResource(filename);
		theImage = Toolkit.getDefaultToolkit().createImage(imageUrl);
		if (theImage == null) {
			System.out.println("Error loading image: " + filename);
		} else if (component != null) {
			MediaTracker mediaTracker = new MediaTracker(component);
			try {
				mediaTracker.addImage(theImage, 0);
				// Blocks until the image loads or fails; an interrupt ends the wait early with the
				// image possibly incomplete.
				mediaTracker.waitForID(0);
			} catch (InterruptedException e) {
			}
		}
		return theImage;
	}

	public static void main(String[] args) {
		String version = System.getProperty("java.version");
		System.out.println("java.version = "+version);

		if (version.startsWith("1.3")) {
			System.setProperty("com.apple.hwaccel", "true");
			System.setProperty("com.apple.mrj.application.live-resize", "false");
			System.setProperty("com.apple.mrj.application.growbox.intrudes", "false");

			System.setProperty("com.apple.macos.useScreenMenuBar", "true");
			System.setProperty("com.apple.macosx.AntiAliasedGraphicsOn", "true");
			System.setProperty("com.apple.macosx.AntiAliasedTextOn", "true");
		} else {
			System.setProperty("apple.awt.antialiasing", "on");
			System.setProperty("apple.awt.showGrowBox", "true");
			System.setProperty("apple.laf.useScreenMenuBar", "true"); 
		}

		instance = new Splash();
		instance.setVisible(true);

		// Jurtle.main is looked up with a String[] parameter. Anything it throws arrives wrapped
		// in InvocationTargetException and is only printed, leaving the splash window showing.
		try {
			Object [] mainArgs = new Object[1];
			mainArgs[0] = args;
			Class [] mainParams = new Class[1];
			mainParams[0] = args.getClass();

			Class classObject = Class.forName("com.melletor.jurtle.Jurtle");
			Method method = classObject.getMethod("main", mainParams);
			method.invoke(null, mainArgs);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	public Splash() {
		Splash.image = loadImage("images/AboutImage.jpg", this);
		JPanel contentPanel = new JPanel() {
			public final void paintComponent(Graphics g) {
				super.paintComponent(g);
				g.drawImage(image, 0, 0, this);  
			}
		};

		JPanel glue = new JPanel();
		glue.setOpaque(false);
		contentPanel.add(glue);

		JLabel versionText = new JLabel("version 1.8.1");
		Font font = versionText.getFont();
		font = font.deriveFont(9f);
		versionText.setFont(font);
		versionText.setForeground(Color.darkGray);
		contentPanel.add(versionText);

		GridBagHelper helper = new GridBagHelper();
		helper.addComponent(glue, 0, 0, 1, 1, 1, 1, 'B', 'N', 0, 0, 0, 0);
		helper.addComponent(versionText, 0, 1, 1, 1, 0, 0, 'X', '4', 5, 5, 5, 20);
		contentPanel.setLayout(helper);
		contentPanel.setBorder(BorderFactory.createLineBorder(Color.black));
		setContentPane(contentPanel);
		setSize(image.getWidth(this), image.getHeight(this));
		centerOnScreen();
	}

	public final void centerOnScreen() {
		Rectangle bounds = getBounds();
		Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
		Rectangle screenRect = new Rectangle(0, 0, screenDim.width, screenDim.height);
		// The window sits a third of the way down: a 1920x1080 screen and a 400x300 window give x
		// = 760 and y = 780 / 3 = 260, above the centered position of 390.
		setLocation(screenRect.x + (screenRect.width - bounds.width) / 2,
			screenRect.y + (screenRect.height - bounds.height) / 3 ); // put it just north of center
	}
}
