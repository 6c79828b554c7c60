/*
 * Carries one string so that, when run, it is appended to the owning console pane.
 */
package com.melletor.jurtle;

final class AppendTask implements Runnable {
    
    private final ConsolePane owner;
    String text;
    
    public AppendTask(ConsolePane owner, String text) {
        this.owner = owner;
        this.text = text;
    }
    
    public final void run() {
        // appendText warns on System.err unless this runs on the event dispatch thread.
        owner.appendText(text);
    }
}
