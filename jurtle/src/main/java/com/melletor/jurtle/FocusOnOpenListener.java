package com.melletor.jurtle;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 *  <code>FocusOnOpenListener</code> sets focus to a specified component
 *  when the listened-to window is opened, then stops listening.
 *
 */
final class FocusOnOpenListener extends WindowAdapter {
    Component component;
    Window window;
    
    /**
     * The listener registers itself. After the first windowOpened it removes itself, so later
     * openings do not move focus.
     */
    public FocusOnOpenListener(Component component, Window window) {
        this.component = component;
        this.window = window;
        window.addWindowListener(this);
    }
    
    public final void windowOpened(WindowEvent windowEvent) {
        component.requestFocus();
        window.removeWindowListener(this);
    }	
}
