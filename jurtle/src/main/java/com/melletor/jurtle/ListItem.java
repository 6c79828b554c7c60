/*
 * Holds one named entry together with its optional editor panel and console pane, and orders
 * entries by name. Its enabled state is the editability of the panel's editor, and it counts as
 * disabled when no panel is attached.
 */
package com.melletor.jurtle;

public final class ListItem implements Comparable {

    String name;
    ConsoleSplitPane state;
    SourceEditorPanel editorPanel;
    boolean dirty;
    boolean visible;
    boolean editable;
    boolean locked;

    public ListItem(String name) {
        this.name = name;
    }

    public final int compareTo(Object obj) {
        // Compares against the other object's toString, so an item can be compared with a plain
        // String. A null argument throws.
        return name.compareTo(obj.toString());
    }

    public final boolean isEnabled() {
        if (editorPanel == null) {
            return false;
        }
        return editorPanel.getEditor().isEditable();
    }

    public final void setEnabled(boolean state) {
        // Does nothing when no editor panel is attached.
        if (editorPanel != null) {
            editorPanel.getEditor().setEditable(state);
        }
    }

    public final String toString() {
        return name;
    }
}
