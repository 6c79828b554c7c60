package com.melletor.jurtle;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Swing panel that keeps the turtles' drawing in an offscreen image and paints the visible turtles
 * over it on each repaint. It also launches user classes by their kind.
 */
public final class Display extends JPanel {
	BufferedImage image;

	Graphics graphics;

	int width;
	int height;

	Vector turtles;

	public Display() {
		turtles = new Vector();
		setBackground(Color.white);
		setBorder(BorderFactory.createLineBorder(Color.darkGray));
	}

	/**
	 * Recreates the offscreen image when the panel size changes. A resize throws away the old
	 * drawing and leaves the new image filled with the background colour.
	 */
	final void ensureBuffer() {
		Dimension size = getSize();
		// A zero width or height is raised to 1 because createCompatibleImage rejects sizes of
		// zero. This happens before the panel is laid out.
		if (size.width == 0) {
			size.width = 1;
		}
		if (size.height == 0) {
			size.height = 1;
		}
		if (image == null || size.width != width || size.height != height) {
			// The old Graphics is released before the field points at the new image's Graphics.
			if (graphics != null) {
				graphics.dispose();
			}
			width = size.width;
			height = size.height;
			GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice device = env.getDefaultScreenDevice();
			GraphicsConfiguration config = device.getDefaultConfiguration();
			image = config.createCompatibleImage(width, height, Transparency.OPAQUE);
			graphics = image.getGraphics();
			graphics.setColor(getBackground());
			graphics.fillRect(0, 0, width, height);
		}
	}

	/**
	 * Returns the turtles on this display.
	 *
	 * @return An Enumeration of turtles, which can be empty if there were no turtles.
	 */
	final Enumeration getTurtles() {
		return turtles.elements();
	}

	/**
	 * Returns true if any turtle on this is display is running.
	 *
	 * @return true if any turtle on this is display is running.
	 */
	final boolean isAnyRunning() {
		int count = turtles.size();
		for (int i = 0; i < count; i++) {
			Turtle turtle = (Turtle) turtles.elementAt(i);
			if (turtle.isRunning()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Walks up the superclass chain and compares each class with the one looked up by name.
	 * java.lang.Object itself never matches. A name that cannot be found is printed and counts as
	 * false.
	 */
	private boolean isSubclassOf(Class instance, String superclass) {
		try {
			Class c = instance;
			while (c != null && c != Class.forName("java.lang.Object")) {
				if (c == Class.forName(superclass)) {
					return true;
				}
				c = c.getSuperclass();
			}
		}
		catch (ClassNotFoundException e) {
			System.out.println(e);
		}
		return false;
	}

	/**
	 * Paint the display.  This assumes it is called from the Swing event dispatch
	 * thread.
	 *
	 * @param g the graphics to paint on
	 */
	public final void paintComponent(Graphics g) {
		// Only warns; painting still goes ahead off the dispatch thread.
		if (!EventQueue.isDispatchThread()) {
			System.err.println("Jurtle: Display's paintComponent() called from non-dispatch thread");
		}
		if (image == null) {
			super.paintComponent(g);
		}
		else {
			g.drawImage(image, 0, 0, null);
			Enumeration e = turtles.elements();
			while (e.hasMoreElements()) {
				Turtle turtle = (Turtle) e.nextElement();
				if (turtle != null && turtle.isVisible()) {
					turtle.paintTurtle(g);
				}
			}
		}
		// Wakes any thread waiting on this display, after every paint, including the one with no
		// image yet.
		synchronized (this) {
			notifyAll();
		}
	}

	final void homeTurtles() {
		Enumeration e = turtles.elements();
		while (e.hasMoreElements()) {
			Turtle turtle = (Turtle) e.nextElement();
			if (turtle != null) {
				turtle.home();
			}
		}
	}

	/**
	 * Print a development run message to the console.
	 *
	 */
	final void printFinished() {
		System.out.println();
		System.out.println("Execution finished.");
	}

	final void runClass(String workingDir, String classFile) {
		try {
			String cwd = workingDir;
			String className = classFile;
			// An empty package name means the default package, and the working directory is then
			// the class path root.
			String packageName = JurtleUtils.readPackageName(cwd + File.separator + classFile + ".java");
			if (packageName.length() > 0) {
				String dots = JurtleUtils.replaceAll(".", File.separator, packageName);
				// For package "a.b", dots is "a" + separator + "b", and the working directory must
				// end with it.
				if (! cwd.endsWith(dots)) {
					OptionDialogs.showMessageDialog(
						Jurtle.instance,
						"The class \""
							+ classFile
							+ "\" belongs to the package \n"
							+ '\"'
							+ packageName
							+ '\"'
							+ " and must be under the \n"
							+ '\"'
							+ dots
							+ '\"'
							+ " directory in order to be run.  ",
						"Run",
						JOptionPane.ERROR_MESSAGE);
					return;
				}
				// For example, "/src/a/b" with dots "a/b" gives cwd "/src/" and className
				// "a.b.Foo".
				cwd = cwd.substring(0, cwd.length() - dots.length());
				className = packageName + "." + classFile;
			}

			StringBuffer classPath = new StringBuffer(cwd + File.separator);
			// A packaged class also gets its own directory on the class path, after the package
			// root.
			if (!workingDir.equals(cwd)) {
				classPath.append(File.pathSeparator);
				classPath.append(workingDir + File.separator);
			}
			File workingDirFile = new File(workingDir);
			JurtleUtils.collectFiles(classPath, workingDirFile, ".jar", false);

			// add the Extensions directory to the classpath
			classPath.append(File.pathSeparator);
			classPath.append(JurtleUtils.appDir + "Extensions" + File.separator);

			File extensionsDirFile = new File(JurtleUtils.appDir + "Extensions");
			JurtleUtils.collectFiles(classPath, extensionsDirFile, ".jar", true);

			JurtleClassLoader jLoader = JurtleClassLoader.fromClassPath(classPath.toString());

			// resolve the class here because otherwise we won't know if it needs to 
			// be run as an applet turtle, etc.
			Class cls = jLoader.findAndResolveClass(className);

			String[] args = new String[0];
			Object[] methodArgs = { args };
			Class[] methodParams = { args.getClass() };
			// Stays null when there is no public main(String[]). The branches below pick how to
			// run the class from this and the superclass.
			Method main = null;
			try {
				main = cls.getMethod("main", methodParams);
			}
			catch (NoSuchMethodException nsme) {
				// will catch later when checking to see how to run this guy
			}

			// Turtle subclasses are checked first, so a Turtle with a main still runs inside this
			// display.
			if (isSubclassOf(cls, "com.melletor.jurtle.Turtle")) {
				try {
					// run this thing in development mode
					ensureBuffer();
					Dimension size = getSize();
					graphics.setClip(0, 0, size.width, size.height);
					// Old turtles are dropped and the image is cleared to white. paintImmediately
					// shows the blank panel before any user code runs.
					turtles.clear();
					setBackground(Color.white);
					graphics.setColor(Color.white);

					graphics.fillRect(0, 0, size.width, size.height);
					paintImmediately(0, 0, size.width, size.height);
					System.out.println("Execution started...");
					System.out.println();
					if (main != null) {
						// run it in main
						main.invoke(null, methodArgs);
					}
					else {
						// create the turtle
						try {
							Turtle turtle = (Turtle) cls.newInstance();
							turtle.start();
						}
						catch (InstantiationException ie) {
							ie.printStackTrace();
						}
					}
					// When no turtle was added, the run is reported finished right here.
					if (turtles.size() == 0) {
						Jurtle.instance.runFinished();
					}
				}
				catch (InvocationTargetException ite) {
					ite.printStackTrace();
				}
			}
			else if (isSubclassOf(cls, "java.applet.Applet")) {
				AppletParamsDialog dialog = new AppletParamsDialog(workingDir, className);
				dialog.setVisible(true);
				if (!dialog.isCancelled()) {
					// Builds the page name from the working directory and class name plus ".html".
					String address = "file:///" + workingDir + File.separator + className + ".html";
					if (dialog.isViewerSelected()) {
						System.out.println("Execution started...");
						System.out.println();

						try {
							String invokeString = "appletviewer";
							if (!JurtleUtils.isMacOSX) {
								// look for the tool in the bin directory of java.home
								String jhome = System.getProperty("java.home");
								// For example, java.home "/opt/jdk" gives "/opt/jdk/bin/appletviewer".
								// On Mac OS X the bare name is used as is.
								invokeString = jhome + File.separator + "bin" + File.separator + invokeString;
							}
							Process proc = Runtime.getRuntime().exec(new String[] { invokeString, address });
							Jurtle.instance.watchProcess(proc, null);
						}
						catch (IOException ioe) {
							System.out.println("Jurtle caught exception:\n" + ioe);
						}
					}
					else {
						BrowserControl.openUrl(address);
					}
				}
			}
			else if (main != null) {
				// run external, they have a main
				Jurtle.instance.displayPane.setDividerLocation(0.0);
				System.out.println("Execution started...");
				System.out.println();

				try {
					String invokeString = "java";
					if (!JurtleUtils.isMacOSX) {
						// look for the launcher in the bin directory of java.home
						String jhome = System.getProperty("java.home");
						invokeString = jhome + File.separator + "bin" + File.separator + invokeString;
					}
					// The separate JVM runs with assertions enabled and the same class path built
					// above.
					Process proc = Runtime.getRuntime().exec(new String[] { invokeString, "-ea", "-cp", classPath.toString(), className });
					Jurtle.instance.watchProcess(proc, null);
				}
				catch (IOException ioe) {
					System.out.println("Jurtle caught exception:\n" + ioe);
				}
			}
			else {
				// not runnable!
				OptionDialogs.showMessageDialog(
					Jurtle.instance,
					"This class is not runnable.  It is neither a Turtle \nnor does it have a main() method.",
					"Run",
					JOptionPane.ERROR_MESSAGE);
			}
		}
		catch (IllegalAccessException iae) {
			System.out.println(iae);
		}
		catch (ClassNotFoundException cnfe) {
			System.out.println(cnfe);
		}
	}

	/**
	 * Sets the background color of this display.
	 *
	 * @param color the background color.
	 *
	 * @see java.awt.Component#getBackground()
	 *
	 */
	public final void setBackground(Color color) {
		// Changing the background also wipes the drawing. The constructor calls this before any
		// Graphics exists, which is why there is a null check.
		super.setBackground(color);
		if (graphics != null) {
			// so we don't clear the graphics at the same time that
			// we're performing graphics commands on it.
			Graphics2D g2 = (Graphics2D) graphics;
			synchronized (g2) {
				Dimension size = getSize();
				g2.setColor(color);
				g2.fillRect(0, 0, size.width, size.height);
			}
		}
	}
}
