/*
 * Checks a web page for a newer Jurtle download and offers to open it. checkForNewerVersion
 * fetches the page and passes its text to findNewerVersion. findNewerVersion scans the page's HREF
 * links for installer files matching this platform's extension and keeps the highest version
 * according to compareVersions, which uses splitVersionNumber to separate numbers from letter
 * suffixes. If the newest is higher than the built-in current version, promptForDownload asks the
 * user, and on a yes openDownloadPage opens the file's address and quits. Manual checks report "up
 * to date" and connection failures in dialogs; scheduled checks stay silent unless something newer
 * is found.
 */
package com.melletor.jurtle;

import java.awt.BorderLayout;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public final class UpdateChecker {

    /**
     * isScheduledCheck selects quiet behaviour: only a found update produces a dialog, and that
     * dialog also offers to turn automatic checks off.
     */
    public static final void checkForNewerVersion( boolean isScheduledCheck) {
        long           startTime = System.currentTimeMillis();
        URL            updateUrl;
        
        try {
            updateUrl = new URL("http://www.updates.example/Jurtle/");
        
            // First, we load the html file into a string.
            //
            HttpURLConnection connection = (HttpURLConnection) updateUrl.openConnection();
            int    responseCode = connection.getResponseCode();

            // Any status other than 200 ends the check with no message, even on a manual check.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Lines are rejoined with "\n" so that findNewerVersion can search the page as one
                // string.
                StringBuffer cacheBuffer  = new StringBuffer();
                BufferedInputStream bis   = new BufferedInputStream(connection.getInputStream());
                BufferedReader br         = new BufferedReader(new InputStreamReader(bis));
                String line               = br.readLine();

                while (line != null) {
                    cacheBuffer.append(line);
                    cacheBuffer.append("\n");
                    line = br.readLine();
                }
                br.close();
        
                String page       = cacheBuffer.toString();
                String newVersion = findNewerVersion(page);
                
                if (newVersion != null) {
                    if (promptForDownload(newVersion, isScheduledCheck)) {
                        openDownloadPage(newVersion);
                    }
                }
                else {
                    if ( !isScheduledCheck) {
                        StringBuffer message = new StringBuffer();
                        
                        message.append("Your version 1.8.1");
                        message.append(" of Jurtle is the latest available.     ");
                        
                        OptionDialogs.showMessageDialog(
                            Jurtle.instance,
                            message.toString(),
                            "Check For Newer Version",
                            JOptionPane.INFORMATION_MESSAGE
                        );
                    }
                }
            }
            connection.disconnect();
        }
        catch(MalformedURLException e) {
            System.err.println("http://www.updates.example/Jurtle/ is not a parseable URL");
            return;
        }
        catch(IOException e) {
            // The error is shown to the user only on a manual check, but the stack trace is
            // printed either way.
            if ( !isScheduledCheck) {
                StringBuffer message = new StringBuffer();
                        
                message.append("Unable to establish a connection to:     \n");
                message.append("http://www.updates.example/Jurtle/.      ");
                        
                OptionDialogs.showMessageDialog(
                    Jurtle.instance,
                    message.toString(),
                    "Check For Newer Version",
                    JOptionPane.INFORMATION_MESSAGE
                );
            }
            e.printStackTrace();
            System.err.println(e);
        }
    }


    /**
     * newVersion is a file name such as "Jurtle_1.9.2.zip" from findNewerVersion, appended to the
     * update address. The application quits right after handing that address to the browser.
     */
    private static void openDownloadPage(String newVersion) {
        StringBuffer  urlBuffer  = new StringBuffer();
        String        urlString  = "http://www.updates.example/Jurtle/";
        
        urlBuffer.append(urlString);
        urlBuffer.append(newVersion);
        
        urlString = urlBuffer.toString();
        
        BrowserControl.openUrl(urlString);
        Jurtle.instance.quit();
    }


    /**
     * The checkbox appears only on scheduled checks; a manual check shows a blank line in its
     * place.
     */
    private static boolean promptForDownload(String newVersion, boolean isScheduledCheck) {
        Preferences preferences = Preferences.getUserPreferences();
        String      title       = "New Version";
        int         msgType     = JOptionPane.INFORMATION_MESSAGE;
        int         optionType  = JOptionPane.YES_NO_OPTION;
        Object      messageObject;
        StringBuffer message    = new StringBuffer();
        
        message.append("\nA newer version of Jurtle has been found at the\n");
        message.append("Brightfield web site.  [");
        message.append(newVersion);
        message.append("]");
        message.append("\n\nWould you like Jurtle to download it and then quit?   ");
        
        // Show a checkbox that lets the user disable automatic checks:
        //
        JCheckBox      checkBox = new JCheckBox("Disable automatic checks for newer versions");
        
        // Ticked when the checkForNewerVersions preference is false or missing. Its state is
        // written back and saved on every call, whatever the answer. On manual checks the hidden
        // box is saved unchanged, so the preference keeps its old value.
        checkBox.setSelected( !preferences.getBoolean("checkForNewerVersions", false));
        
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        panel.add(checkBox, BorderLayout.WEST);
        panel.setBorder(BorderFactory.createEmptyBorder(20, 0, 20, 0));
        
        if (isScheduledCheck) {
            messageObject = panel;
        }
        else {
            messageObject = " ";
        }
        
        int status = OptionDialogs.showConfirmDialog(
            null,
            new Object[] { message.toString(), messageObject },
            title,
            optionType,
            msgType
         );
         
         preferences.putBoolean("checkForNewerVersions", !checkBox.isSelected());
         preferences.setDirty(true);
         preferences.save();

         // Yes returns true. No or closing the dialog returns false.
         if (status == JOptionPane.YES_OPTION) {
            return true;
         }
         else {
            return false;
         }
    }


    /**
     * Returns the installer file name for the newest version above the current one, or null when
     * none is newer. Only links whose target starts right after HREF="Jurtle_" are examined.
     */
    private static String findNewerVersion(String page) {
        String   prefix           = "Jurtle_";
        String   searchString     = "HREF=\"" + prefix;
        String   currentVersion   = "1.8.1";
        String   newestVersion    = currentVersion;
        String   extension;
        int      index            = 0;
        
        // Each of the three extensions is four characters long, which the later substring that
        // removes the extension relies on.
        if (JurtleUtils.isMacOSX) {
            extension = ".dmg";
        }
        else if (JurtleUtils.isWindows) {
            extension = ".exe";
        }
        else {
            extension = ".zip";
        }
        
        while (index >= 0) {
            index = page.indexOf(searchString, index);

            if (index >= 0) {
                int next      = index + searchString.length();
                StringBuffer  sb   = new StringBuffer();

                index = next;
                            
                // Collects characters up to the closing quote. For a link to Jurtle_1.9.2.zip this
                // gives "1.9.2.zip", which becomes the version "1.9.2".
                char  c = page.charAt(index++);
                
                while (c != '\"') {
                    sb.append(c);
                    c = page.charAt(index++);
                }
                
                String url     = sb.toString();
                
                if (url.endsWith(extension)) {
                    String version = url.substring(0, url.length() - 4);
                    
                    // Links for other platforms are skipped by the extension test, and among the
                    // rest the highest version wins, whatever order they appear in.
                    if (compareVersions(version, newestVersion) > 0) {
                        newestVersion = version;
                    }
                }
            }
        }

        // The result is rebuilt from prefix, version and extension. For example, newest "1.9.2" on
        // a non-Mac, non-Windows system gives "Jurtle_1.9.2.zip".
        if (compareVersions(currentVersion, newestVersion) < 0) {
            StringBuffer urlBuffer = new StringBuffer();
            
            urlBuffer.append(prefix);
            urlBuffer.append(newestVersion);
            urlBuffer.append(extension);

            return urlBuffer.toString();
        }
        return null;
    }
    
    
    /**
     * Returns a negative, zero or positive result, comparing major, minor and patch numbers in
     * turn and then the letter suffixes without regard to case. Suffixes are padded with 'z' to
     * two characters, so "1.9b" (suffix "bz") ranks below "1.9" (suffix "zz"). Any part that does
     * not parse as a number makes the versions compare equal.
     */
    private static int compareVersions(String version1, String version2) {
        StringBuffer   v1Letter = new StringBuffer();
        StringBuffer   v2Letter = new StringBuffer();

        String         c1 = splitVersionNumber(version1, v1Letter);
        String         c2 = splitVersionNumber(version2, v2Letter);
        
        String         L1 = v1Letter.toString();
        String         L2 = v2Letter.toString();
        
        int            d1 = c1.indexOf(".");
        int            d2 = c2.indexOf(".");
        // splitVersionNumber always returns a string with a dot, so d1 and d2 are never -1. If the
        // version starts with a non-digit, the major part is empty and the parse below throws.
        String         maj1 = c1.substring(0, d1);
        String         maj2 = c2.substring(0, d2);
        String         min1 = c1.substring(d1 + 1);
        String         min2 = c2.substring(d2 + 1);
        
        
        // A missing third number counts as patch 0, so "1.9" and "1.9.0" compare equal. Anything
        // after a third dot stays in the patch string and makes parsing fail.
        String         pat1 = "0";
        String         pat2 = "0";
        int            d;

        if ((d = min1.indexOf(".")) >= 0) {
            pat1 = min1.substring(d + 1);
            min1 = min1.substring(0, d);
        }
        if ((d = min2.indexOf(".")) >= 0) {
            pat2 = min2.substring(d + 1);
            min2 = min2.substring(0, d);
        }
        
        try {
            int      major1     = Integer.parseInt(maj1);
            int      major2     = Integer.parseInt(maj2);
            int      minor1     = Integer.parseInt(min1);
            int      minor2     = Integer.parseInt(min2);
            int      patch1     = Integer.parseInt(pat1);
            int      patch2     = Integer.parseInt(pat2);
            
            
            if (major1 < major2) {
                return -1;
            }
            else if (major1 > major2) {
                return 1;
            }
            else { // equal
                if (minor1 < minor2) {
                    return -1;
                }
                else if (minor1 > minor2) {
                    return 1;
                }
                else { // equal
                    if (patch1 < patch2) {
                        return -1;
                    }
                    else if (patch1 > patch2) {
                        return 1;
                    }
                    else { // equal
                        return L1.compareToIgnoreCase(L2);
                    }
                }
            }
        }
        catch(NumberFormatException e) {
        }
        return 0;
    }
    
    
    /**
     * Splits v at the first character that is neither a digit nor a dot. The numeric part is
     * returned and the rest is appended to letters. For example, "2.1beta" returns "2.1" and
     * appends "beta".
     */
    private static String splitVersionNumber(String v, StringBuffer letters) {
        StringBuffer   number = new StringBuffer();
        int            n      = v.length();
        int            i      = 0;
        char           c;
        
        while (i < n) {
            c = v.charAt(i);
            if (Character.isDigit(c) || c == '.') {
                number.append(c);
                ++i;
            }
            else {
                break;
            }
        }
        
        while (i < n) {
            letters.append(v.charAt(i++));
        }
        
        // Padding gives a version with no suffix the letters "zz", so it ranks after any suffixed
        // version with the same numbers.
        while (letters.length() < 2) {
            letters.append('z');
        }
        
        // A version without a dot, such as "2", is read as "2.0".
        if (number.indexOf(".") < 0) {
            number.append(".0");
        }
        
        return number.toString();
    }
}
