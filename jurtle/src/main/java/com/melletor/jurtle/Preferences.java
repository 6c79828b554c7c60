package com.melletor.jurtle;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Jurtle's preferences. User preferences are saved in a file called
 * Preferences in the preferences directory. Also supports a special file that
 * the administrator can use, whose values may contain $USER and $APP
 * placeholders for the user's home folder and the application directory.
 */
public final class Preferences {

    // Because we use the Singleton pattern, you can get at the preferences without 
    // worrying about opening and closing them all the time.
    private static Preferences adminInstance;
    /**
     * Each instance is created on first request and then reused.
     */
    private static Preferences userInstance;
    /**
     * The put and remove methods never set this, so callers must call setDirty(true) or save()
     * writes nothing.
     */
    private boolean dirty;
    private String filePath;
    private Properties properties = new Properties();
    
    /**
     * Admin preferences are stored in a file in the application directory
     * named AdminPreferences.
     */
    public static final Preferences getAdminPreferences() {
        // Only values read from this instance get $USER and $APP substituted in getString.
        if (adminInstance == null) {
            String appDirPath = JurtleUtils.appDir;
            appDirPath += File.separator + "AdminPreferences";
            adminInstance = new Preferences(appDirPath);
        }
        return adminInstance;
    }
    
    /**
     * Opens and returns a Preferences instance that can be used to get and 
     * store user preferences.
     */
    public static final Preferences getUserPreferences() {
        if (userInstance == null) {
            String filePath = JurtleUtils.getPreferencesDirectory();
            filePath += File.separator + "Preferences";
            userInstance = new Preferences(filePath);
        }
        return userInstance;
    }
    
    /**
     * Loads the preferences from the given file, if it can be read.
     */
    private Preferences(String s) {
        filePath = s;
        try (FileInputStream in = new FileInputStream(filePath)) {
            properties.load(in);
        }
        catch (IOException ioe) {
            // It's okay if the file didn't exist or couldn't be loaded. The 
            // caller can expect default values to be returned.
        }
    }
    
    public final boolean getBoolean(String key) {
        return getBoolean(key, false);
    }
    
    public final boolean getBoolean(String key, boolean defValue) {
        boolean result;
        String value;
        if ((value = getString(key)) != null) {
            // Only "true", in any case, gives true; any other stored text gives false.
            result = Boolean.valueOf(value).booleanValue();
        } else {
            result = defValue;
        }
        return result;
    }
    
    public final Color getColor(String key, Color defValue) {
        int colorInt;
        // A stored 0 counts as absent. Colours saved by putColor carry alpha bits, so opaque black
        // is stored as -16777216, not 0. new Color(int) ignores the alpha byte.
        if ((colorInt = getInt(key)) != 0) {
            return new Color(colorInt);
        } else {
            return defValue;
        }
    }
    
    public final int getInt(String key) {
        return getInt(key, 0);
    }
    
    public final int getInt(String key, int defValue) {
        int result;
        String value;
        if ((value = getString(key)) != null) {
            try {
                // A value that isn't a valid number is logged, and defValue is returned.
                result = Integer.parseInt(value);
            } 
            catch (NumberFormatException nfe) {
                System.out.println("Jurtle: Error reading preference: " + key);
                System.out.println(nfe);
                result = defValue;
            }
        } else {
            result = defValue;
        }
        return result;
    }
    
    public final long getLong(String key, long defValue) {
        long result;
        String value;
        if ((value = getString(key)) != null) {
            try {
                result = Long.parseLong(value);
            } 
            catch (NumberFormatException nfe) {
                System.out.println("Jurtle: Error reading preference: " + key);
                System.out.println(nfe);
                result = defValue;
            }
        } else {
            result = defValue;
        }
        return result;
    }
    
    public final String getString(String key) {
        return getString(key, null);
    }
    
    public final String getString(String key, String defValue) {
        // The default value also goes through the placeholder substitution below. $USER is
        // replaced before $APP.
        String returnVal = properties.getProperty(key, defValue);
        
        // Run any changes we need to make to the admin options; these don't apply to
        // user preferences.
        if (this == adminInstance) {
            String userSubst = JurtleUtils.replaceAll("$USER", 
                                        System.getProperty("user.home"), returnVal);
            returnVal = JurtleUtils.replaceAll("$APP", JurtleUtils.appDir, userSubst);
        }
        
        return returnVal;
    }
    
    public final void remove(String key) {
        properties.remove(key);
    }
    
    public final void save() {
        if (dirty) {
            // The dirty flag is cleared even when the write fails, so nothing is retried until the
            // flag is set again.
            try (FileOutputStream out = new FileOutputStream(filePath)) {
                properties.store(out, "Jurtle Preferences");
            }
            catch (IOException ioe) {
                System.out.println("Jurtle: " + ioe);
            }
            setDirty(false);
        }
    }
    
    public final void putBoolean(String key, boolean value) {
        putString(key, String.valueOf(value));
    }
    
    public final void putColor(String key, Color value) {
        // Stored as the signed ARGB int written in decimal, which is the form getColor reads back.
        putString(key, String.valueOf(value.getRGB()));
    }
    
    public final void setDirty(boolean v) {
        dirty = v;
    }
    
    public final void putInt(String key, int value) {
        putString(key, String.valueOf(value));
    }
    
    public final void putLong(String key, long value) {
        putString(key, String.valueOf(value));
    }
    
    public final void putString(String key, String value) {
        properties.setProperty(key, value);
    }
}
