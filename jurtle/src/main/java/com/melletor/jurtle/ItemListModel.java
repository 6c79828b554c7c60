package com.melletor.jurtle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.AbstractListModel;

/**
 * ItemListModel--A model for a list of items.
 */
public final class ItemListModel extends AbstractListModel {

    ArrayList items = new ArrayList();

    /** addItem--Append the specified object to this model's list. */
    public final void addItem(Object item) {
        // Fires a change over the whole list rather than an added interval. ArrayList.add always
        // returns true.
        if (items.add(item))
            fireContentsChanged(this, 0, getSize());
    }

    /** clearItems--Clear all items from list. */
    public final void clearItems() {
        items.clear();
        fireContentsChanged(this, 0, getSize());
    }

    /** getElementAt--Return item at the specified index. */
    public final Object getElementAt(int index) {
        return items.get(index);
    }

    /** getSize--Return number of items in this list model. */
    public final int getSize() {
        return items.size();
    }

    /** removeItem--Removes the specified item from list. */
    public final boolean removeItem(Object obj) {
        boolean result;
        if ((result = items.remove(obj)))
            fireContentsChanged(this, 0, getSize());
        return result;
    }

    /** sortItems--Call this method after adding elements.  It ensures
     *  that the order of the menu items makes sense. */
    public final void sortItems() {
        Collections.sort(items, new Comparator() {
            public int compare(Object lh, Object rh) {
                ListItem l = (ListItem) lh, r = (ListItem) rh;
                String left = lh.toString();
                String right = rh.toString();
                // Do we have an editable file object as left argument?
                if (l.editable) {
                    // Yes.  Return values based on type of right arg
                    if (r.editable) // Right is also editable
                        return left.compareTo(right);
                    return (r.locked) ? -1 : 1; // Right is a locked example
                }
                // Else Not editable, so left must be an example or other item
                if (l.locked) {
                    // Left is a locked example
                    if (r.locked)
                        return left.compareTo(right); // Both are examples
                    return 1; // Right is an editable file or other item
                }
                if (r.editable || r.locked)
                    return -1;
                return left.compareTo(right);
            }
        });
        fireContentsChanged(this, 0, getSize());
    }
}
