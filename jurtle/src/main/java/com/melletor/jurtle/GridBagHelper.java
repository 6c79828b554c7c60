/*
 * Extends GridBagLayout with a single reusable GridBagConstraints that addComponent fills from
 * compact arguments before registering it for a component. GridBagLayout.setConstraints stores a
 * copy, so reusing the one object across calls does not disturb components laid out earlier.
 * Constraint fields that addComponent never sets keep their defaults for every component.
 * addComponent only registers constraints; the caller still has to add the component to the
 * container that uses this layout.
 */
package com.melletor.jurtle;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

public final class GridBagHelper extends GridBagLayout {

    /**
     * Shared by every addComponent call. Each call overwrites gridx, gridy, size, weights, insets,
     * fill and anchor before it is stored.
     */
    GridBagConstraints   constraints;

    public GridBagHelper() {
        constraints = new GridBagConstraints();
    }

    public final void addComponent(
        Component component, 
        int x, 
        int y,
        int width,
        int height,
        double wtx,
        double wty,
        char fillStyle,
        char anchor,
        int insetTop,
        int insetLeft,
        int insetBottom,
        int insetRight
    ) {
        constraints.gridx = x;
        constraints.gridy = y;

        // Zero or a negative value makes the cell span to the end of its row. For example, width 0
        // makes the component the last in its row.
        if (width <= 0) {
            width = GridBagConstraints.REMAINDER;
        }
        constraints.gridwidth = width;

        if (height <= 0) {
            height = GridBagConstraints.REMAINDER;
        }
        constraints.gridheight = height;

        constraints.weightx = wtx;
        constraints.weighty = wty;
        constraints.insets.top = insetTop;                    
        constraints.insets.left = insetLeft;
        constraints.insets.right = insetRight;
        constraints.insets.bottom = insetBottom;

        // Fill codes ignore case: B is both, H is horizontal, V is vertical, and any other
        // character means no fill.
        if (fillStyle == 'B' || fillStyle == 'b') {
            constraints.fill = GridBagConstraints.BOTH;
        }
        else if (fillStyle == 'H' || fillStyle == 'h') {
            constraints.fill = GridBagConstraints.HORIZONTAL;
        }
        else if (fillStyle == 'V' || fillStyle == 'v') {
            constraints.fill = GridBagConstraints.VERTICAL;
        }
        else {
            constraints.fill = GridBagConstraints.NONE;
        }

        // Anchor letters N, S, E and W ignore case. The digits 1 to 4 run clockwise through the
        // corners from north-west: 1 is NW, 2 NE, 3 SE, 4 SW. Anything else centres the component.
        if (anchor == 'N' || anchor == 'n') {
            constraints.anchor = GridBagConstraints.NORTH;
        }
        else if (anchor == 'S' || anchor == 's') {
            constraints.anchor = GridBagConstraints.SOUTH;
        }
        else if (anchor == 'E' || anchor == 'e') {
            constraints.anchor = GridBagConstraints.EAST;
        }
        else if (anchor == 'W' || anchor == 'w') {
            constraints.anchor = GridBagConstraints.WEST;
        }
        else if (anchor == '1') {
            constraints.anchor = GridBagConstraints.NORTHWEST;
        }
        else if (anchor == '2') {
            constraints.anchor = GridBagConstraints.NORTHEAST;
        }
        else if (anchor == '3') {
            constraints.anchor = GridBagConstraints.SOUTHEAST;
        }
        else if (anchor == '4') {
            constraints.anchor = GridBagConstraints.SOUTHWEST;
        }
        else {
            constraints.anchor = GridBagConstraints.CENTER;
        }

        setConstraints(component, constraints);
    }
}
