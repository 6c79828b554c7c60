/*
 * Starts the lejos tool found under the LEJOS_HOME preference's bin directory, passing it the
 * class name, with the given directory as working directory and CLASSPATH. The started process is
 * handed to Jurtle.instance.watchProcess with a listener that reports exit codes other than 0 and
 * 1 in an error dialog. Returns true once the process has started, or shows a setup hint and
 * returns false if exec throws IOException.
 */
package com.melletor.jurtle;

import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

public final class LejosRunner {
public static final boolean runLejos(String className, String dir) {
	Preferences prefs = Preferences.getUserPreferences();

	try {
		String leJOShome = prefs.getString("LEJOS_HOME");
		String fullpath = leJOShome + File.separator + "bin" + 
			File.separator + "lejos";
		String[] args = new String[2];
		args[0] = fullpath;
		args[1] = className;

		// With this exec form, the child gets only these three variables, so PATH holds just the
		// running Java's bin directory.
		String[] envp = new String[3];
		envp[0] = "CLASSPATH=" + dir;
		String javaHome = System.getProperty("java.home");
		envp[1] = "PATH=" + javaHome + File.separator + "bin";
		// RCXTTY falls back to "usb" when the preference is unset.
		envp[2] = "RCXTTY=" + prefs.getString("RCXTTY", "usb");

		Process proc = Runtime.getRuntime().exec(args, envp, new File(dir));
		ProcessHandler listener = new ProcessHandler() {
			public final void handleProcess(Process proc) {
				int exitValue = proc.exitValue();
				// Exit codes 0 and 1 are left silent.
				if(exitValue != 0) {
					if(exitValue != 1) {
						OptionDialogs.showMessageDialog(
							Jurtle.instance,
							"Lejos exited with error code: "
								+ exitValue,
							"Error",
							JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		};
		Jurtle.instance.watchProcess(
			proc,
			listener);
		// True means the process was launched, not that lejos succeeded.
		return true;
	}
	catch (IOException ioe) {
		OptionDialogs.showMessageDialog(
			Jurtle.instance,
			"Jurtle was unable to run the lejos program.\n"
				+ "Please make sure you have installed LeJOS \n"
				+ "and set the LEJOS_HOME preference.",
			"Error",
			JOptionPane.ERROR_MESSAGE);
		return false;
	}
}

}
