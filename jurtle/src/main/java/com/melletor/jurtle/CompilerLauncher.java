package com.melletor.jurtle;

import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 *  <code>CompilerLauncher</code> is responsible for starting and monitoring the
 *  compiler task.
 *
 */
public final class CompilerLauncher {
    /**
     * Set by the caller before a compile that uses the LeJOS compiler; CompilerThread reads it.
     */
    public static boolean useLejos;
    
    /**
     * Runs a {@link CompilerThread} and waits for it.  Compiler errors are not
     * displayed, except when the compiler could not be run and for unexpected
     * exit codes.
     * @param workingDirectory the working directory handed to the compile task
     * @param compilerTarget the target handed to the compile task
     * @return <code>true</code> if the compiler exited with code 0,
     * <code>false</code> otherwise
     */
    public static final boolean compileSource(String workingDirectory, String compilerTarget) {
        // The editor is locked before the compile task is created. The matching unlock, finish and
        // refresh calls below run on every path, because no branch returns early.
        Jurtle myWindow = Jurtle.instance;
        myWindow.lockEditor();
        myWindow.clearOutput();
        myWindow.prepareCompile();
        final CompilerThread compileTask =
                new CompilerThread(compilerTarget, workingDirectory);
        // start() is handed to invokeLater, so it runs on the event dispatch thread once the modal
        // dialog below is showing. The dialog returns when the compile task hides it at its end.
        SwingUtilities.invokeLater(new Runnable() {
            public final void run() {
                compileTask.start();
            }
        });
        ImageDialog.showImage("images/Compiling.jpg");
        int exitCode = compileTask.exitCode;
        // ioErrorCode means the compiler process could not be run. The dialog shows the compiler
        // path and java.home so the JDK install can be checked.
        if (exitCode == CompilerThread.ioErrorCode) {
            OptionDialogs.showMessageDialog(Jurtle.instance, "" +
                    "Jurtle was unable to run the compiler." + '\n' +
                    "Please make sure you have installed the Java JDK " + '\n' +
                    "If the error persists, please contact Northwind Labs." + '\n' + '\n' +
                    "Compiler: " + compileTask.compilerPath  + '\n' +
                    "Java home: " + System.getProperty("java.home")
                    , "Error", JOptionPane.ERROR_MESSAGE);
        } else if ((exitCode != 0) && (exitCode != 1)) {
            // Show a warning if the compiler exited with an unexpected code.
            OptionDialogs.showMessageDialog(Jurtle.instance,
                    "The compiler exited with error code: " + exitCode, "Error",
                    JOptionPane.ERROR_MESSAGE);
        }
        myWindow.unlockEditor();
        myWindow.finishCompile();
        myWindow.refreshErrors();
        
        // Only exit code 0 counts as success. Code 1 gets no dialog above but still returns false.
        return compileTask.exitCode == 0;
    }
    
    /**
     *  Finds and returns the path to the Java compiler.  On Windows, it looks
     *  for <code>javac.exe</code> in the <code>bin</code> directory next to
     *  <code>java.home</code>; if that file does not exist, the path is derived
     *  from <code>java.home</code> by replacing <em>jre</em> with <em>jdk</em>
     *  (or <em>re</em> with <em>sdk</em> for Java 1.4).  On other platforms the
     *  single token <code>javac</code> is returned.
     * @return the pathname of the compiler, the String token <code>javac</code>,
     * or an empty String if the path could not be resolved
     */
    public static final String findJavac() {
        try {
            String path;
            // On platforms other than Windows this bare token is returned unchanged.
            String javac = "javac";
            if (JurtleUtils.isWindows) {
                path = System.getProperty("java.home");
                // For example, a java.home of C:\jdk\jre gives C:\jdk\jre\..\bin\javac.exe, which
                // canonicalises to C:\jdk\bin\javac.exe.
                String javacPath = path + File.separator +
                ".." + File.separator + "bin" + File.separator + "javac.exe";
                File javacFile = new File(javacPath);
                // The canonical path is taken before the existence check, so a compiler found here
                // is returned in resolved form. This is the only call that can throw IOException.
                javac = javacFile.getCanonicalPath();
                if (!javacFile.exists()) {
                    if (JurtleUtils.javaVersion.startsWith("1.4")) {
                        File jrepath = new File(path);
                        String jrename = jrepath.getName();
                        // For Java 1.4, a JRE directory named j2re1.4.2 becomes j2sdk1.4.2.
                        jrename = JurtleUtils.replaceAll("re", "sdk", jrename);
                        // This assumes java.home starts with a drive letter and a colon. Only the
                        // drive is kept, for example C:\j2sdk1.4.2\bin\javac.exe.
                        String drive = path.substring(0, 2);
                        javac = drive + File.separator + jrename + File.separator +
                                "bin" + File.separator + "javac.exe";
                    } else {
                        // For example, C:\Java\jre1.5.0 becomes C:\Java\jdk1.5.0, then
                        // \bin\javac.exe is appended.
                        javac = JurtleUtils.replaceAll("jre", "jdk", path);
                        javac = javac + File.separator + "bin" + File.separator +
                                "javac.exe";
                    }
                }
            }
            return javac;
        } catch (IOException ie) {
            // A path that cannot be resolved yields an empty string instead of an exception.
            return "";
        }
    }
}
