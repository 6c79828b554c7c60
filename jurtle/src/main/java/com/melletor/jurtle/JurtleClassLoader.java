package com.melletor.jurtle;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.StringTokenizer;

/**
 * JurtleClassLoader--Custom class loader for Jurtle.
 *
 */
public final class JurtleClassLoader extends URLClassLoader {

    public static final JurtleClassLoader fromClassPath(String classPath) {

        // Turn each entry of the class path into a file URL.
        StringTokenizer st = new StringTokenizer(classPath, File.pathSeparator, false);
        URL urlPath[] = new URL[st.countTokens()];
        try {
            for (int i = 0; i < urlPath.length; i++) {
                String path = st.nextToken();
                urlPath[i] = new URL("file:///" + path);
            }
        } catch (MalformedURLException ex) {
            System.out.println(ex);
        }
        return new JurtleClassLoader(urlPath);
    }

    /**
     * JurtleClassLoader--Create new class loader using the flattened
     * class path specified.
     * @param classPath URLs to load classes from
     */
    public JurtleClassLoader(URL[] classPath) {
        super(classPath);
    }

    /**
     * findAndResolveClass--Find the named class and resolve it.
     */
    public final Class findAndResolveClass(String name) throws ClassNotFoundException {
        Class klass = super.findClass(name);
        resolveClass(klass);
        return klass;
    }

}
