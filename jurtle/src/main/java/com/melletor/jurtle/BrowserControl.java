package com.melletor.jurtle;

import java.io.IOException;

/**
 * Hands an address (file:, http:, https: or mailto:) to the system's opener, which shows it in
 * the user's browser or mail program.
 */
public final class BrowserControl {

    public static final void openUrl(String url) {
        String[] command;
        if (JurtleUtils.isMacOSX) {
            command = new String[] { "open", url };
        } else if (JurtleUtils.isWindows) {
            command = new String[] { "rundll32", "url.dll,FileProtocolHandler", url };
        } else {
            command = new String[] { "xdg-open", url };
        }
        try {
            Runtime.getRuntime().exec(command);
        } catch (IOException e) {
            System.out.println("Jurtle caught exception:\n" + e);
        }
    }
}
