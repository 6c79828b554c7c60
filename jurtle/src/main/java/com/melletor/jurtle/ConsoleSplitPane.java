/*
 * Vertical split pane with the turtle display above and a console below, used to run a user
 * program while the standard streams go through the console. displayProgram and runLejos first
 * call rebuildDisplay, which clears the console, redirects System.out, err and in to it, and swaps
 * in a new Display. refreshDisplay later restores the streams and makes the console read-only
 * again. The display field is replaced on every run, so getDisplay returns only the current
 * instance.
 */
package com.melletor.jurtle;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.print.PrinterJob;

import javax.swing.JOptionPane;
import javax.swing.JSplitPane;

public final class ConsoleSplitPane
    extends JSplitPane
{
    ConsolePane console;
    Display display;
    DisplayPrinter displayPanel;
    boolean dividerPending = true;
    
    public ConsoleSplitPane() {
	super(JSplitPane.VERTICAL_SPLIT);
	setOneTouchExpandable(true);
	initComponents();
	(this.console = new ConsolePane()).setMinimumSize(new Dimension(0, 0));
	this.console.addJurtle(Jurtle.instance);
	this.console.setEditable(false);
	this.console.setHeaderPrefix("Console output from: ");
	setBottomComponent(this.console);
	// A resize weight of 1.0 gives all extra height to the display, so the console keeps its
	// height when the window grows.
	setResizeWeight(1.0);
	setDividerLocation(0.8);
    }
    
    public final void copyDisplay() {
	this.displayPanel.copyToClipboard();
    }
    
    public final void printDisplay() {
	Object[] options;
	int choice;
	// The return value is the index of the chosen option, so 2 is "Cancel"; closing the dialog
	// gives -1.
	if (((choice = JOptionPane.showOptionDialog
	      (this, "Which part of the Display do you wish to print?",
	       "Print", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null,
	       (options = (new Object[] { "Turtle Display", "Console",
					  "Cancel" })),
	       options[0]))
	     == 2) || (choice < 0)) {
	    return;
	}
	PrinterJob printerJob;
	(printerJob = PrinterJob.getPrinterJob()).setPrintable
	    (choice == 0 ? this.displayPanel : this.console);
	if (printerJob.printDialog()) {
	    try {
		printerJob.print();
	    }catch (Exception ex) {
		OptionDialogs.showMessageDialog(Jurtle.instance, "Unable to print:\n" + ex, "Print",
		    JOptionPane.ERROR_MESSAGE);
	    }
	}
    }
    
    public final Display getDisplay() {
	return this.display;
    }
    
    private void initComponents() {
	(this.displayPanel = new DisplayPrinter()).setLayout
	    (new BorderLayout());
	this.displayPanel.setMinimumSize(new Dimension(0, 0));
	(this.display = new Display()).setMinimumSize(new Dimension(0, 0));
	this.displayPanel.add(this.display, "Center");
	setTopComponent(this.displayPanel);
    }
    
    public final void focusConsole() {
	this.console.requestFocus();
    }
    
    private void rebuildDisplay() {
	this.console.clear();
	this.console.setEditable(true);
	this.console.redirectOut();
	this.console.redirectErr();
	this.console.redirectIn();
	// Bounds and divider position are saved before initComponents replaces the top component, so
	// the new display appears in the same place.
	Rectangle bounds = this.displayPanel.getBounds();
	int dividerLocation = getDividerLocation();
	initComponents();
	this.displayPanel.setBounds(bounds);
	setResizeWeight(1.0);
	setDividerLocation(dividerLocation);
	invalidate();
	validate();
	System.gc();
    }
    
    public final void displayProgram(String directory, String className) {
	rebuildDisplay();
	this.display.runClass(directory, className);
    }
    
    public final void runLejos(String className, String directory) {
	rebuildDisplay();
	// A location of 0.0 collapses the display and leaves the whole pane to the console.
	setDividerLocation(0.0);
	LejosRunner.runLejos(className, directory);
    }
    
    public final void refreshDisplay() {
	this.display.printFinished();
	this.console.setEditable(false);
	this.console.restoreOut();
	this.console.restoreErr();
	this.console.restoreIn();
	this.display.repaint();
    }
    
    public final void validateTree() {
	// A proportional divider location depends on the pane's size, which is zero before the first
	// layout, so 0.8 is applied again once, at the first validation.
	if (this.dividerPending) {
	    setDividerLocation(0.8);
	    this.dividerPending = false;
	}
    	super.validateTree();
    }
}
