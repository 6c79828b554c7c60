/*
 * Panel that reports a minimum width of zero while keeping its inherited minimum height, so
 * layouts may shrink it to nothing horizontally.
 */
package com.melletor.jurtle;

import java.awt.Dimension;

import javax.swing.JPanel;

final class ZeroWidthPanel
    extends JPanel
{
    ZeroWidthPanel() {
    }
    
    public final Dimension getMinimumSize() {
	Dimension minimumSize;
	(minimumSize = super.getMinimumSize()).width = 0;
	return minimumSize;
    }
    
}
