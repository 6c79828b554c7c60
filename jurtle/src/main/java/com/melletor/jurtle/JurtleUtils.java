package com.melletor.jurtle;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

/**
 * A class containing miscellaneous utility functions.
 */

public final class JurtleUtils {
  /**
   * Only detectPlatform sets these. It sets at most one of the three flags and never clears any of
   * them.
   */
  public static boolean isMacOS;             // detects Mac OS before Mac OS X
  public static boolean isMacOSX;            // detects Mac OS X and later
  public static boolean isWindows;           // detects Windows

  public static String appDir;               // appDir system property, or user.dir with a trailing separator
  public static String javaVersion;          // java.version system property

  /**
   * Return all the files in the specified directory that have that match the
   * specified suffix. Traverse the file tree if asked. Add the files to the specified
   * paths. The filenames are prefixed with the directory pathname and a separator.
   */
  public static final void collectFiles(StringBuffer paths, File dir,
    String suffix, boolean traverse) {
    String list[] = dir.list();
    for (int j = 0; j < list.length; j++) {
      String fileName = list[j];
      File file = new File(dir, fileName);
      // Subdirectories are searched before their own name is tested, so a directory whose name
      // ends with the suffix is added too.
      if (traverse && file.isDirectory())
        collectFiles(paths, file, suffix, traverse);
      if (fileName.endsWith(suffix)) {
        // Each match is added as a path separator followed by the absolute path, so the result
        // starts with a separator, e.g. ":/src/A.java:/src/B.java" where the separator is ':'.
        paths.append(File.pathSeparator);
        paths.append(dir.getAbsolutePath());
        paths.append(File.separator);
        paths.append(fileName);
      }
    }
  }

  /**
   * Beep under program control.
   */
  public static final void beep() {
    Toolkit.getDefaultToolkit().beep();
  }

  /**
	 * Centers the given Window on the given parent Window.
	 */
  public static final void centerWindow(Window window, Window parent) {
    Rectangle bounds = window.getBounds();
    Rectangle parentBounds;
    // A null parent means centring on the whole screen.
    if (parent != null)
      parentBounds = parent.getBounds();
    else {
      Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
      parentBounds = new Rectangle(0, 0, dimension.width, dimension.height);
    }
    // The window is centred horizontally but sits a third of the way down the free space: a
    // 300-high window over a 900-high parent lands 200 below the parent's top.
    window.setLocation(parentBounds.x + (parentBounds.width - bounds.width)/2,
                        parentBounds.y + (parentBounds.height - bounds.height)/3);
  }

  /**
	 * Copy the file at srcPath to dstPath.
	 */
  public static final void copyFile(String srcPath, String dstPath) throws FileNotFoundException, IOException {
    File srcFile = new File(srcPath);
    File dstFile = new File(dstPath);
    try (BufferedInputStream in  = new BufferedInputStream(new FileInputStream(srcFile));
         BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(dstFile))) {
      int c;
      while ( (c = in.read() ) != -1) {
        out.write(c);
      }
    }
    // The timestamp is copied after both streams are closed, so no later write to the destination
    // can overwrite it.
    dstFile.setLastModified(srcFile.lastModified());
  }

  /**
	 * Delete the specified file, and, if it's a directory, recursively delete all its files.
	 */
  public static final boolean deleteRecursively(File f) {
    // Children must go first because File.delete refuses a non-empty directory.
    if (f.isDirectory()) { // If it's a directory
    String files[] = f.list(); // Get its contents
      for (int i = 0; i < files.length; i++) // And delete them all
      {
        boolean b = deleteRecursively(new File(f, files[i])); // recursive
        // Deletion stops at the first failure and returns false, leaving the remaining entries and
        // this directory in place.
        if (!b)
          return false;
      }
    }
    return f.delete();
  }

  /**
	 * Disables all of the components in a container, recursively.
	 */
  public static final void disableComponents(Container container) {
    Component component[] = container.getComponents();
    for (int i = 0; i < component.length; i++) {
      Component comp = component[i];
      // Each container is disabled itself as well as its children, so every descendant is reached.
      comp.setEnabled(false);
      if (comp instanceof Container) {
        disableComponents((Container)comp);
      }
    }
  }

  /**
	 * Request the keyboard focus for a JTextComponent after a short delay.
	 * Necessary to ensure that the component actually receives the focus.
	 */
  public static final void requestFocusDelayed(JTextComponent textComponent) {
    ActionListener actionListener = new ActionListener() {
      public final void actionPerformed(ActionEvent actionEvent) {
        textComponent.requestFocusInWindow();
        Timer timer = (Timer)actionEvent.getSource();
        timer.stop();
      }
    };
    // The timer fires once on the event thread after 300 ms and stops itself, so focus is
    // requested only once.
    Timer timer = new Timer(300, actionListener);
    timer.start();
  }

  /**
	 * Read the specified Java source file and return as a String its package name.
	 */
  public static final String readPackageName(String srcName) {
    // Only the first entry of a path-separator list is read.
    int j = srcName.indexOf(File.pathSeparator);
    if (j >= 0)
      srcName = srcName.substring(0, j);
    try {
      File file = new File(srcName);
      FileReader in = new FileReader(file);
      BufferedReader reader = new BufferedReader(in);
      String buf = reader.readLine();
      while (buf != null) {
        // Only the first line beginning with "package" is examined. If it has no name, "" is
        // returned, just as when no such line exists or the file cannot be read.
        if (!buf.startsWith("package")) {
          buf = reader.readLine();
          continue;
        }
        // ';' is a delimiter, so "package a.b;" yields "a.b".
        StringTokenizer tokenizer = new StringTokenizer(buf, " \t\r\f;");
        if (tokenizer.hasMoreTokens()) {
          tokenizer.nextToken();      // skip "package"
          if (tokenizer.hasMoreTokens()) {
            reader.close();
            return tokenizer.nextToken();
          }
        }
        break;
      }
      reader.close();
      return "";
    } catch (IOException e) {
      System.out.println("Jurtle -- Unable to get package info from " + srcName);
      return "";
    }
  }

	/**
	 * Return the path to the directory that contains Jurtle's preference files.
	 * Creates the directory if it does not exist.
	 */
	public static final String getPreferencesDirectory() {
	  String userDir = System.getProperty("user.home");
	  String defaultPrefDir;
	  if (isMacOSX)
	    defaultPrefDir = userDir + "/Library/Preferences/Jurtle";
      else
        defaultPrefDir = userDir + "/.Jurtle";
    // The admin preference, when set, overrides the per-platform default.
    String preferencesDirectoryPath =
        Preferences.getAdminPreferences().getString("preferencesDirectory",
                                                    defaultPrefDir);
      // Insure that the preference directory exists:
      File pDir = new File(preferencesDirectoryPath);
	  // mkdir creates only the last level and its result is not checked, so the path is returned
	  // either way.
	  if (!pDir.exists())
		pDir.mkdir();
	  return preferencesDirectoryPath;
	}

  /**
	 * Copy the file or directory (recursively) at src to the dstDir.
	 */
  public static final void copyRecursively(File src, String dstDir) {
    try {
      // A directory is recreated under dstDir by name and filled recursively. A failure on one
      // file is printed and copying continues with the next entry.
      if (src.isDirectory()) {
        File dstFile = new File(dstDir + File.separator + src.getName());
        dstFile.mkdirs();
        String list[] = src.list();
        for (int i = 0; i < list.length; i++) {
          String fileName = list[i];
          File srcFile = new File(src, fileName);
          copyRecursively(srcFile, dstFile.getAbsolutePath());
        }
      } else {
        copyFile(src.getAbsolutePath(), dstDir + File.separator + src.getName());
      }
    } catch (FileNotFoundException ex) {
      System.out.println(ex);
    } catch (IOException ex) {
      System.out.println(ex);
    }
  }

  /**
	 * Detect which platform (OS) we're running on.
	 */
  public static final void detectPlatform() {
    String osName = System.getProperty("os.name");
    System.out.println("os.name = " + osName);
    // "Mac OS X" must be tested first because "Mac OS" is a substring of it.
    if (osName.indexOf("Mac OS X") >= 0)
      isMacOSX = true;
    else
    if (osName.indexOf("Mac OS") >= 0) {
      isMacOS = true;
    } else
    if (osName.indexOf("Windows") >= 0) {
      isWindows = true;
    }
    // An appDir property is used as given; only the user.dir fallback gets a trailing separator.
    appDir = System.getProperty("appDir");
    if (appDir == null)
  	appDir = System.getProperty("user.dir") + File.separator;
    javaVersion = System.getProperty("java.version");
  }

  /**
	 * Run the given Runnable on the event thread.
	 */
  public static final void runOnEventThread(Runnable result) {
    try {
      // invokeAndWait blocks until the Runnable has run and must not be called from the event
      // thread itself. Exceptions from the Runnable are printed, not passed on, and an interrupt
      // ends the wait silently.
      SwingUtilities.invokeAndWait(result);
    } catch (InvocationTargetException exception) {
      exception.printStackTrace();
    } catch (InterruptedException exception) {
    }
  }

	/**
	* Load and return a image given its relative filename.
	* Wait until it has been completely loaded.
	* Return null if can't be loaded.
	*/
    public static final Image loadImage(String imageName, Component comp) {
      Image image = null;
      // The resource is found through comp's class loader, or this class's without comp, so
      // imageName is relative to the classpath roots.
      URL imageUrl = (comp != null ? comp.getClass() : JurtleUtils.class).getClassLoader()
        .getResource(imageName);
      image = Toolkit.getDefaultToolkit().createImage(imageUrl);
      if (image == null)
        System.out.println("Error loading image: " + imageName);
      else {
        if (comp != null) {
          MediaTracker mt = new MediaTracker(comp);
          try {
            mt.addImage(image, 0);
            // Blocks the calling thread until loading completes or fails; an interrupt just ends
            // the wait early.
            mt.waitForID(0);
          } catch (InterruptedException ex) {
          }
        }
      }
      return image;
    }

  /**
	 * Replace all occurrences of target in string with replacement.
	 */
  public static final String replaceAll(String target, String replacement, String string) {
    StringBuffer buf = new StringBuffer();
    int k = 0;
    // Matches are replaced left to right without overlap: replacing "aa" with "b" in "aaa" gives
    // "ba".
    for (int j = string.indexOf(target); j >= 0;
        j = string.indexOf(target, k)) {
      buf.append(string.substring(k, j));
      buf.append(replacement);
      k = j + target.length();    // skip target
    }
    buf.append(string.substring(k));     // add rest of string
    return buf.toString();
  }

  /**
	 * Sleep for the specified number of milliseconds, catching (ignoring) the
	 * InterruptedException if it occurs.
	 */
  public static final void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
    }
  }

  /**
	 * Unzip the file.
	 */
  public static final void unzip(File zipFile, String dstPath) {
    // Any exception ends the extraction with a stack trace, including an entry that would land
    // outside dstPath. Files already written are kept, and the archive is closed.
    try (ZipFile zipFile2 = new ZipFile(zipFile)) {
      BufferedOutputStream dest = null;
      BufferedInputStream is  = null;
      // -- Get an enumeration of the entries in the zip file
      for (Enumeration<?> entries = zipFile2.entries(); entries.hasMoreElements();) {
        ZipEntry entry = (ZipEntry) entries.nextElement();
        if (entry.isDirectory()) {     // create directory
          // Every entry name goes through entryFile before anything is created for it.
          File dir = entryFile(dstPath, entry.getName());
          dir.mkdirs();
          continue;
        } else {
          // -- Load up an input stream for this entry
          is = new BufferedInputStream(zipFile2.getInputStream(entry));
          // -- Create a place to store the uncompressed file, and its folder if the archive
          // -- lists no entry for it
          int count;
          byte data[] = new byte[2048];
          File outFile = entryFile(dstPath, entry.getName());
          outFile.getParentFile().mkdirs();
          FileOutputStream fos = new FileOutputStream(outFile);
          dest = new BufferedOutputStream(fos, 2048);
          // -- Read out of the compressed stream and write to the uncompressed file
          while ((count = is.read(data, 0, 2048)) != -1) {
            dest.write(data, 0, count);
          }
          // -- Close the destination file
          dest.flush();
          dest.close();
          is.close();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
	 * Return the file for the named zip entry under dstPath, which must lie inside dstPath.
	 */
  private static File entryFile(String dstPath, String entryName) throws IOException {
    // Both paths are canonical, so ".." segments and symbolic links are resolved before comparing.
    String basePath = new File(dstPath + File.separator).getCanonicalPath();
    File file = new File(dstPath + File.separator + entryName);
    String filePath = file.getCanonicalPath();
    // The prefix ends in a separator so that a sibling such as /out2/x does not pass as being
    // inside /out.
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    if (!filePath.equals(basePath) && !filePath.startsWith(prefix))
      throw new IOException("Zip entry outside destination directory: " + entryName);
    return file;
  }

}
