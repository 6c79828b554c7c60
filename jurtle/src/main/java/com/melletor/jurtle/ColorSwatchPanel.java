package com.melletor.jurtle;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

/**
* The ColorSwatchPanel class displays a color with a beveled border
* in the specified color.
* <P>
* <B>Superclass:</B> None<BR>
* <B>Subclasses:</B> None<BR>
* <B>See Also:</B> None
*/
public final class ColorSwatchPanel extends JPanel {
	Dimension size;

	/**
	* Creates a panel with a beveled border colored with the specifed color.
	*
	* @param color the color to display on the panel
	*/
	public ColorSwatchPanel(Color color) {
		size = new Dimension(30, 30);
		Border outerBevel = BorderFactory.createBevelBorder(BevelBorder.RAISED, color.brighter(), color.darker());
		Border lineBorder = BorderFactory.createLineBorder(color, 4);
		Border innerBevel = BorderFactory.createBevelBorder(BevelBorder.LOWERED, color.brighter(), color.darker());
		CompoundBorder compoundBorder = BorderFactory.createCompoundBorder(outerBevel, lineBorder);
		compoundBorder = BorderFactory.createCompoundBorder(compoundBorder, innerBevel);
		setBorder(compoundBorder);
	}

	/**
	* Returns 30 pixels by 30 pixels.
	*/
	public final Dimension getPreferredSize() {
		return size;
	}
}
