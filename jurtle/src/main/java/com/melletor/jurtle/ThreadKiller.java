/*
 * Stops the given thread at once by calling Thread.stop on it.
 */
package com.melletor.jurtle;

public final class ThreadKiller {

    public static final void stopThread(Thread t) {
        t.stop();
    }
}
