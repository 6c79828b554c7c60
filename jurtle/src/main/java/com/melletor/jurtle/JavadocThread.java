/*
 * Runs the javadoc tool on a background thread for a path-separated list of source files, writing
 * the HTML into an output directory. The run method calls runJavadoc, which builds a class path,
 * finds the javadoc executable next to the configured javac, starts the process and drains its
 * output until it exits. Callers read success after the thread finishes; it is true only on exit
 * code 0. Whatever happens, notifyFinished asks the event thread to hide the ImageDialog, so that
 * dialog should be showing before start is called.
 */
package com.melletor.jurtle;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Public fields are filled once by the constructor; classPath is used as a directory, both as a
 * path prefix and as the place to scan for jars.
 */
final class JavadocThread extends Thread {
    public String outputDir;
    public String classPath;
    public String sourceFiles;
    /**
     * Stays false on an interrupt, an I/O failure or a non-zero exit code.
     */
    public boolean success = false;

    /**
     * Create a new thread to launch the Javadoc process.
     */
    public JavadocThread(String sourceFiles, String classPath, String outputDir) {
        this.outputDir = outputDir;
        this.classPath = classPath;
        this.sourceFiles = sourceFiles;
    }

    /** Build the class path by looking at the package name and the
     *  extension.  The file path without the source directory should be
     *  the package path.  */
    private int runJavadoc(String sourceFiles, String outputDir) {
        // The package name is taken from the source list itself, e.g. "com.x" becomes "com/x" on
        // Unix.
        String pkg = JurtleUtils.readPackageName(sourceFiles);
        String packagePath = JurtleUtils.replaceAll(".", File.separator, pkg);
        String sourcePath = classPath;
        // Strips the package directories to reach the source root, e.g. "/home/u/src/com/x" with
        // package com.x gives "/home/u/src/".
        if (sourcePath.endsWith(packagePath))
            sourcePath = sourcePath.substring(0, sourcePath.length() - packagePath.length());
        // This local buffer hides the classPath field, which is why the next line writes
        // this.classPath.
        StringBuffer classPath = new StringBuffer(sourcePath);
        JurtleUtils.collectFiles(classPath, new File(this.classPath), ".jar", false);
        classPath.append(File.pathSeparator);
        classPath.append(JurtleUtils.appDir);
        // The application jar sits inside the app bundle on Mac OS X and directly in appDir
        // elsewhere.
        classPath.append(JurtleUtils.isMacOSX ? "Jurtle.app/Contents/Resources/Java/Jurtle.jar" : "Jurtle.jar");
        classPath.append(File.pathSeparator);
        classPath.append(JurtleUtils.appDir + "Extensions");
        JurtleUtils.collectFiles(classPath, new File(JurtleUtils.appDir + "Extensions"), ".jar", true);

        try {
            Preferences prefs = Preferences.getUserPreferences();
            String javacPath = CompilerLauncher.findJavac();
            String userPath = prefs.getString("compilerPath");
            // A non-empty compilerPath preference wins, so a blank field in the settings dialog
            // falls back to findJavac.
            if (userPath != null && userPath.length() > 0)
                javacPath = userPath;

            // Derives javadoc from the javac path, e.g. "/usr/bin/javac" becomes
            // "/usr/bin/javadoc".
            String javadocPath = JurtleUtils.replaceAll("javac", "javadoc", javacPath);

            StringTokenizer st = new StringTokenizer(sourceFiles, File.pathSeparator, false);
            int numFiles = st.countTokens();

            // Ten fixed slots for the executable and options, then one per source file.
            String cmd[] = new String[10 + numFiles];
            cmd[0] = javadocPath;
            cmd[1] = "-classpath";
            cmd[2] = classPath.toString();
            cmd[3] = "-notree";
            cmd[4] = "-noindex";
            cmd[5] = "-nohelp";
            cmd[6] = "-nonavbar";
            cmd[7] = "-package";
            cmd[8] = "-d";
            cmd[9] = outputDir;
            for (int i = 0; i < numFiles; i++) {
                cmd[10 + i] = st.nextToken();
            }

            Process proc = Runtime.getRuntime().exec(cmd);
            // javadoc's error output is echoed to the console while its standard output is read, so
            // neither pipe fills up and blocks javadoc.
            StreamPrinter errors = new StreamPrinter(proc.getErrorStream());
            errors.start();
            // Discard the standard output of javadoc.
            BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            // Reading standard output to its end keeps javadoc from blocking on a full pipe.
            while (br.readLine() != null)
                ;
            br.close();
            // Waits for the error printer so all error text is out before the exit code is read.
            errors.join();

            proc.waitFor(); // This will suspend us while the external program runs
            return proc.exitValue();

        } catch (InterruptedException ex) {
            System.out.println("Executable program (javadoc) was interrupted and may not have completed.");
        } catch (IOException ex) {
            // Hides the dialog before the error message is shown; run's finally block posts the
            // same request again.
            notifyFinished();
            OptionDialogs.showMessageDialog(Jurtle.instance,
                    "Jurtle was unable to run the javadoc tool.\n"
                            + "Please make sure you have installed the Java SDK first \n"
                            + "and then reinstall Jurtle.  If the error persists,\n"
                            + "please contact Brightfield Software.", "Error", JOptionPane.ERROR_MESSAGE);
        }
        // javadoc did not run to its end.
        return -1;
    }

    /**
     * Posted through invokeLater because this code runs off the Swing event thread.
     */
    private void notifyFinished() {
        Runnable hideDialog = new Runnable() {
            public void run() {
                ImageDialog.hideDialog();
            }
        };
        SwingUtilities.invokeLater(hideDialog);
    }

    public final void run() {
        try {
            // Any exception that escapes runJavadoc still reaches the finally block, so the dialog
            // is always hidden.
            success = (0 == runJavadoc(sourceFiles, outputDir));
        } finally {
            notifyFinished();
        }
    }
}
