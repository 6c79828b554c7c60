package com.melletor.jurtle;

import java.awt.Dimension;

import javax.swing.JTextField;

/**
 * PreferredSizeTextField--A text field with the minimum size equal to the
 * preferred size.
 */
public final class PreferredSizeTextField extends JTextField {
    public PreferredSizeTextField(int numChars) {
	super(numChars);
    }

    /**
     * Returning the preferred size keeps layouts that fall back to the minimum from shrinking the
     * field below numChars columns.
     */
    public final Dimension getMinimumSize() {
	return getPreferredSize();
    }
}
