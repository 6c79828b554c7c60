/*
 * Compiles Java sources by running javac, or lejosc when CompilerLauncher.useLejos is set, in a
 * child process on a separate thread. run calls compile, which builds a class path from the given
 * directory, any jar files found there, the Jurtle jar and the Extensions folder. compile then
 * assembles the command line from fixed flags, the user's compiler options and the source files,
 * echoes the compiler's error output to standard output, and stores the process exit status in
 * exitCode. When the process cannot be started or the wait is interrupted, exitCode gets one of
 * the two sentinel codes instead. run hides the ImageDialog when it finishes, whatever the
 * outcome.
 */
package com.melletor.jurtle;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

final class CompilerThread extends Thread {

        /**
         * One entry, or several joined by File.pathSeparator; compile splits it so that each file
         * becomes its own command-line argument.
         */
        public String       sourceFile;
        public String       classPath;
        /**
         * Starts at 0 and is overwritten only when compile reaches waitFor or one of its catch
         * blocks.
         */
        public int          exitCode = 0;
        /**
         * Set during compile to the javac path, or to the user's compilerPath preference when that
         * is not empty; with leJOS it is used only to build the child's PATH.
         */
        public String       compilerPath;
        /**
         * Written to exitCode when starting or talking to the process throws IOException.
         */
        public static int   ioErrorCode       = -13343;
        /**
         * Written to exitCode when the wait for the compiler is interrupted.
         */
        public static int   interruptedCode   = -13344;


    public CompilerThread(String sourceFile, String classPath) {
        this.sourceFile = sourceFile;
        this.classPath  = classPath;
    }


    private void compile(String sourceFile, String classPath) {
        String      packageName      = JurtleUtils.readPackageName(sourceFile);
        // Used as a path suffix. If the class path ends with it, that suffix is cut off so that
        // -sourcepath names the root above the package folders. For example, "/work/src/com/foo"
        // ending in "com/foo" becomes "/work/src/".
        String      packagePath      = JurtleUtils.replaceAll(".", File.separator, packageName);
        String      theClassPath     = classPath;
        
        if (theClassPath.endsWith(packagePath)) {
            theClassPath = theClassPath.substring(0, theClassPath.length() - packagePath.length());
        }

        // Built from the untrimmed classPath. The trimmed theClassPath is used only for
        // -sourcepath.
        StringBuffer classPathBuffer = new StringBuffer(classPath);

        // Now walk the class path and add any found jar files to the class
        // path as well.
        //
        JurtleUtils.collectFiles(classPathBuffer, new File(classPath), ".jar", false);
    
        // Now, add the Jurtle jar to the class path.
        //
        classPathBuffer.append(File.pathSeparator);
        classPathBuffer.append(JurtleUtils.appDir);
        // appDir is concatenated with no separator, so it must already end with one. On Mac OS X
        // the jar sits inside the application bundle.
        classPathBuffer.append(JurtleUtils.isMacOSX ? "Jurtle.app/Contents/Resources/Java/Jurtle.jar" : "Jurtle.jar");

        // Finally, add the Extensions folder and the jar files in it:
        //
        classPathBuffer.append(File.pathSeparator);
        classPathBuffer.append(JurtleUtils.appDir + "Extensions");

        // The Extensions folder itself was appended just above, so loose classes in it are found
        // as well as its jars.
        JurtleUtils.collectFiles(classPathBuffer, new File(JurtleUtils.appDir + "Extensions"), ".jar", true);
            
        try {
            boolean    useLejos         = CompilerLauncher.useLejos;
            Process    compilerProcess;
            Preferences preferences     = Preferences.getUserPreferences();
            String      compilerOptions = preferences.getString("compilerOptions", "");
            String      lejosHome       = null;
            String      lejosc          = null;
            String      pathExportStmt  = null;
            
            compilerPath = CompilerLauncher.findJavac();
            
            String customCompiler = preferences.getString("compilerPath");
        
            if (customCompiler != null && customCompiler.length() > 0) {
                compilerPath = customCompiler;
            }
            
            if (useLejos) {
                String separator = File.separator;
                
                // Gives lejosc under LEJOS_HOME/bin, with ".exe" added on Windows. If the
                // preference is missing, the path begins with "null".
                lejosHome = preferences.getString("LEJOS_HOME");
                
                lejosc = lejosHome + separator + "bin" + separator + "lejosc";
                if (JurtleUtils.isWindows) {
                    lejosc += ".exe";
                }
                
                File compilerPathObj = new File(compilerPath);
                String parentDir = compilerPathObj.getParent();
                
                if (JurtleUtils.isWindows && parentDir != null) {
                    // Later passed to exec as the whole environment of the child, which puts
                    // javac's directory on its PATH. Only Windows with a known parent directory
                    // gets this; otherwise the child inherits the current environment.
                    pathExportStmt = "PATH=" + parentDir;
                }
            }

            // We need to pass any user supplied compiler options to
            // the javac that runs.  To allow multiple options to be
            // entered, we need to treat them as java command line args.
            //
            StringTokenizer    optionsTokenizer  = new StringTokenizer(compilerOptions, " ", false);
            int                optionsCount      = optionsTokenizer.countTokens();
            StringTokenizer    paramTokenizer    = new StringTokenizer(sourceFile, File.pathSeparator, false);
            int                paramsCount       = paramTokenizer.countTokens();
            // Number of fixed argument slots: program, -deprecation, -classpath value and
            // -sourcepath value make 6, and leJOS adds "-source 1.2" for 8. For example, without
            // leJOS, 2 options and 3 source files give an array of 6 + 2 + 3 = 11.
            int                argIndex          = useLejos ? 8 : 6;
            String []          args          = new String[argIndex + optionsCount + paramsCount];

            args[0] = useLejos ? lejosc : compilerPath;
            
            args[1] = "-deprecation";
            args[2] = "-classpath";
            args[3] = classPathBuffer.toString();
            args[4] = "-sourcepath";
            args[5] = theClassPath;
            
            if (useLejos) {
                args[6] = "-source";
                args[7] = "1.2";
            }
            
            // Options are split on single spaces only, so an option value cannot itself contain a
            // space.
            for (int i = 0; i < optionsCount; i++) {
                args[argIndex + i] = optionsTokenizer.nextToken();
            }
            
            // Source files come last, after all options.
            for (int i = 0; i < paramsCount; i++) {
                args[argIndex + optionsCount + i] = paramTokenizer.nextToken();
            }

            if (useLejos && pathExportStmt != null) {
                String [] pathArray = new String[1];
                
                pathArray[0] = pathExportStmt;
                // With a non-null envp, the child process gets only PATH and none of this
                // process's other variables.
                compilerProcess = Runtime.getRuntime().exec(args, pathArray);
            }
            else {
                compilerProcess = Runtime.getRuntime().exec(args);
            }
            
            // Echo the compiler's error output before waiting for it to finish. The compiler reads
            // no input and its standard output is not read, so those streams are closed as well.
            compilerProcess.getOutputStream().close();
            InputStreamReader isr = new InputStreamReader(compilerProcess.getErrorStream());
            try (BufferedReader br = new BufferedReader(isr)) {
                String line = br.readLine();
                
                while (line != null) {
                    System.out.println(line);
                    line = br.readLine();
                }
            }
            compilerProcess.getInputStream().close();
                
            // The exit status is read only after waitFor returns, because exitValue throws if the
            // process is still running.
            compilerProcess.waitFor();
            exitCode = compilerProcess.exitValue();
        }
        catch(InterruptedException e) {
            exitCode = interruptedCode;
        }
        catch(IOException e) {
            // This branch also covers a compiler executable that cannot be found or started.
            exitCode = ioErrorCode;
        }
    }


    /**
     * The finally block hides the dialog even when compile throws an unchecked exception. In that
     * case exitCode keeps its previous value.
     */
    public final void run() {
        try {
            compile(sourceFile, classPath);
        }
        finally {
            ImageDialog.hideDialog();
        }
    }
}
