/*
 * Modal dialog that collects an applet's width, height and name/value parameters, writes them into
 * an HTML page built from a template, and records whether the applet should run in a browser or
 * the applet viewer. The constructor builds the UI and fills it from the page written on an
 * earlier run, or uses 300 by 300 when no page exists. Run writes the page and only then clears
 * cancelled, so a caller shows the dialog, then reads isCancelled and isViewerSelected after it
 * closes. The page is both output and saved state: writeParamTags writes each parameter as a PARAM
 * tag, and loadSavedParams parses those tags back into lines of text.
 */
package com.melletor.jurtle;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public final class AppletParamsDialog
    extends javax.swing.JDialog
    implements java.awt.event.ActionListener {
    JTextField widthField;
    JTextField heightField; JTextArea parameterArea; JButton cancelButton;
    JButton runButton; JRadioButton browserRadio;
    JRadioButton viewerRadio;
    /**
     * Markers in the saved page; writeParamTags writes the name and value prefixes and
     * loadSavedParams searches for the same strings, so both sides must keep them identical for
     * parameters to round-trip.
     */
    static String widthPrefix = "width=";
    static String heightPrefix = "height=";
    static String paramNamePrefix = "NAME = ";
    static String paramValuePrefix = "VALUE = ";
    /**
     * Template placeholders: writeAppletHtml puts the class name and the field texts in place of
     * the class, width and height markers, and replaces any whole line holding the parameters
     * marker with PARAM tags.
     */
    static String widthPlaceholder = "$width$";
    static String heightPlaceholder = "$height$";
    static String parametersPlaceholder = "$parameters$";
    static String appletClassPlaceholder = "$AppletClass$";
    String directory;
    String appletName;
    /**
     * Only a successful Run sets this to false, and Cancel sets it back to true.
     */
    String htmlPath; boolean cancelled = true;
    
    public AppletParamsDialog(String directory, String appletName) {
	// Because the dialog is modal, setVisible(true) blocks the caller until one of the handlers
	// below hides the dialog.
	setModal(true);
	setResizable(false);
	setTitle("Applet Parameters");
	this.directory = directory;
	this.appletName = appletName;
	// writeAppletHtml writes this same path, so loadSavedParams reads back the last page
	// written.
	this.htmlPath = directory + File.separator + appletName + ".html";
	buildUi();
	getRootPane().getActionMap().put("close", new AbstractAction() {
	    public final void actionPerformed(ActionEvent e) {
		setVisible(false);
	    }
	});
	// The platform menu shortcut key is Command on a Mac and Ctrl elsewhere, and these bindings
	// work while any component in the dialog has focus.
	int menuShortcutKeyMask = Toolkit.getDefaultToolkit
	    ().getMenuShortcutKeyMask();
	InputMap inputMap;
	(inputMap = getRootPane()
	 .getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)).put
	    (KeyStroke.getKeyStroke(KeyEvent.VK_W, menuShortcutKeyMask),
	     "close");
	// All three bindings only hide the dialog and leave cancelled unchanged.
	inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
		     "close");
	inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD,
					    menuShortcutKeyMask),
		     "close");
    }
    
    public final void actionPerformed(ActionEvent event) {
	Object source;
	if (((source = event.getSource()) == this.runButton)) {
	    // A page that could not be written keeps the dialog open.
	    if (!writeAppletHtml()) {
		return;
	    }
	    this.cancelled = false;
	    setVisible(false);
	}
	else if (source == this.cancelButton) {
	    this.cancelled = true;
	    setVisible(false);
	}
	else if (source == this.browserRadio || source == this.viewerRadio) {
	    // The choice is saved as soon as a radio button is clicked, whether or not the applet is
	    // then run, and setDirty marks the preferences as changed.
	    Preferences prefs;
	    (prefs = Preferences.getUserPreferences())
		.putBoolean("runAppletInAppletViewer",
			    source == this.viewerRadio);
	    prefs.setDirty(true);
	}
    }
    
    public final boolean isCancelled() {
	return this.cancelled;
    }
    
    /**
     * Creates the components, lays them out with GridBagHelper, sizes the dialog and centres it
     * over the main window, and only then fills the fields, which must already exist when
     * loadSavedParams runs.
     */
    private void buildUi() {
	Container contentPane = getContentPane();
	JPanel dimensionsPanel;
	(dimensionsPanel = new JPanel()).setBorder
	    (BorderFactory.createTitledBorder("Applet dimensions"));
	JLabel widthLabel;
	dimensionsPanel.add(widthLabel = new JLabel("width:"));
	dimensionsPanel.add(this.widthField = new JTextField(5));
	JLabel heightLabel;
	dimensionsPanel.add(heightLabel = new JLabel("height:"));
	dimensionsPanel.add(this.heightField = new JTextField(5));
	GridBagHelper dimLayout;
	(dimLayout = new GridBagHelper()).addComponent
	    (widthLabel, 0, 0, 1, 1, 0.0, 0.0, 'X', 'C', 5, 5, 5, 0);
	dimLayout.addComponent
	    (this.widthField, 1, 0, 1, 1, 0.0, 0.0, 'X', 'C', 5, 5, 5, 10);
	dimLayout.addComponent
	    (heightLabel, 2, 0, 1, 1, 0.0, 0.0, 'X', 'C', 5, 5, 5, 0);
	dimLayout.addComponent
	    (this.heightField, 3, 0, 1, 1, 0.0, 0.0, 'X', 'C', 5, 5, 5, 5);
	dimensionsPanel.setLayout(dimLayout);
	contentPane.add(dimensionsPanel);
	JLabel instructionLine1;
	contentPane.add
	    (instructionLine1 = new JLabel
	     ("In the text area below, enter the applet's other parameters"));
	JLabel instructionLine2;
	contentPane.add
	    (instructionLine2 = new JLabel
	     ("as name/value pairs with one pair per line.  Separate names"));
	JLabel instructionLine3;
	contentPane.add
	    (instructionLine3 = new JLabel
	     ("and values with an \"=\" sign."));
	JScrollPane parameterPane;
	contentPane.add
	    (parameterPane = new JScrollPane
	     (this.parameterArea = new JTextArea()));
	JPanel runPanel;
	(runPanel = new JPanel()).setBorder
	    (BorderFactory.createTitledBorder("Run using:"));
	runPanel.setLayout(new GridLayout(2, 1, 0, 0));
	contentPane.add(runPanel);
	runPanel.add
	    (this.browserRadio = new JRadioButton("Browser"));
	this.browserRadio.addActionListener(this);
	runPanel.add
	    (this.viewerRadio = new JRadioButton("Applet viewer"));
	this.viewerRadio.addActionListener(this);
	ButtonGroup group;
	(group = new ButtonGroup()).add(this.browserRadio);
	group.add(this.viewerRadio);
	Preferences prefs;
	// setSelected fires no action events, so restoring the saved choice here does not write the
	// preference again.
	if ((prefs = Preferences.getUserPreferences())
	    .getBoolean("runAppletInAppletViewer", false)) {
	    this.viewerRadio.setSelected(true);
	}
	else {
	    this.browserRadio.setSelected(true);
	}
	contentPane.add(this.cancelButton = new JButton("Cancel"));
	this.cancelButton.addActionListener(this);
	contentPane.add(this.runButton = new JButton("Run Applet"));
	this.runButton.addActionListener(this);
	GridBagHelper mainLayout;
	(mainLayout = new GridBagHelper()).addComponent
	    (dimensionsPanel, 0, 0, 3, 1, 0.0, 0.0, 'H', 'W', 10, 10, 0, 10);
	mainLayout.addComponent
	    (instructionLine1, 0, 1, 3, 1, 0.0, 0.0, 'B', 'W', 10, 10, 0, 10);
	mainLayout.addComponent
	    (instructionLine2, 0, 2, 3, 1, 0.0, 0.0, 'B', 'W', 0, 10, 0, 10);
	mainLayout.addComponent
	    (instructionLine3, 0, 3, 3, 1, 0.0, 0.0, 'B', 'W', 0, 10, 0, 10);
	mainLayout.addComponent
	    (parameterPane, 0, 4, 3, 1, 0.0, 1.0, 'B', 'W', 10, 20, 0, 20);
	mainLayout.addComponent
	    (runPanel, 0, 5, 1, 1, 1.0, 0.0, 'X', 'W', 10, 10, 10, 10);
	mainLayout.addComponent
	    (this.cancelButton, 1, 5, 1, 1, 0.0, 0.0, 'X', '3', 10, 20, 10, 10);
	mainLayout.addComponent
	    (this.runButton, 2, 5, 1, 1, 0.0, 0.0, 'X', '3', 10, 0, 10, 10);
	contentPane.setLayout(mainLayout);
	pack();
	Dimension size = getSize();
	// Adds 100 pixels to the packed height before the dialog is centred.
	setSize(size.width, size.height + 100);
	JurtleUtils.centerWindow(this, Jurtle.instance);
	loadSavedParams();
    }
    
    /**
     * Reads the whole page into one string and takes the first whitespace-delimited token after
     * the first "width=" and the first "height=" as the sizes, then walks the PARAM tags. For
     * example, "<PARAM NAME = speed  VALUE = 5>" yields the name token speed and everything up to
     * the next ">" as the value, giving the line speed=5. If the file exists but cannot be opened,
     * or reading fails, the fields stay empty.
     */
    private void loadSavedParams() {
	File file;
	if ((file = new File(this.htmlPath)).exists()) {

		FileReader reader = null;
		try {
			reader = new FileReader(file);
		}catch(FileNotFoundException e) {
			return;
		}
	    try{
		BufferedReader breader;
		String readLine = (breader = new BufferedReader(reader))
		    .readLine();
		StringBuffer buffer = new StringBuffer();
		while ((readLine != null)) {
		    buffer.append(readLine);
		    buffer.append("\n");
		    readLine = breader.readLine();
		}
		breader.close();
		reader.close();
		String contents;
		int widthIndex = (contents = buffer.toString())
		    .indexOf(widthPrefix);
		StringTokenizer widthTokenizer
		    = new StringTokenizer(contents.substring
					  (widthIndex + widthPrefix.length()));
		this.widthField.setText(widthTokenizer.nextToken());
		int heightIndex = contents.indexOf(heightPrefix);
		StringTokenizer heightTokenizer
		    = new StringTokenizer(contents.substring
					  (heightIndex
					   + heightPrefix.length()));
		this.heightField.setText(heightTokenizer.nextToken());
		StringBuffer params = new StringBuffer();
		int searchFrom = 0;
		int nameIndex;
		while (((nameIndex = contents.indexOf(paramNamePrefix,
						      searchFrom))
			>= 0)) {
		    int valueStart = nameIndex + paramNamePrefix.length();
		    params.append(new StringTokenizer
				  (contents.substring(valueStart))
				  .nextToken());
		    params.append("=");
		    int valueIndex;
		    if ((valueIndex
			 = contents.indexOf(paramValuePrefix, valueStart))
			< 0) {
			// A name with no value prefix after it ends the scan, leaving that name and its "=" as
			// the last text in the area.
			break;
		    }
		    // The next search starts after this value, so each tag is read only once.
		    searchFrom = valueIndex + paramValuePrefix.length();
		    params.append(new StringTokenizer
				  (contents.substring(searchFrom), ">")
				  .nextToken());
		    params.append("\n");
		}
		this.parameterArea.setText(params.toString());
		return;
	    }catch(IOException e ) {
	    }
	    return;
	}
	// No saved page exists yet, so both sizes default to 300.
	this.widthField.setText("300");
	this.heightField.setText("300");
    }
    
    final boolean isViewerSelected() {
	return this.viewerRadio.isSelected();
    }
    
    /**
     * Copies the template line by line and replaces the class, width and height placeholders in
     * that order. Returns false when the page could not be written.
     */
    private boolean writeAppletHtml() {
	File templateFile
	    = new File(JurtleUtils.appDir + "Templates" + File.separator + "AppletTemplate.html");
	File outputFile = new File(this.htmlPath);
	// The resources open in order, so a missing template fails before the FileWriter is created,
	// and an existing page is then not truncated.
	try (BufferedReader reader = new BufferedReader(new FileReader(templateFile));
	     BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile))) {
	    String readLine = reader.readLine();
	    while ((readLine != null)) {
		// The whole line holding the parameters placeholder is replaced by the tags, and any other
		// text on that line is dropped.
		if ((readLine.indexOf(parametersPlaceholder) >= 0)) {
		    writeParamTags(writer);
		}
		else {
		    String contents
			= (JurtleUtils.replaceAll
			   (appletClassPlaceholder, this.appletName,
			    readLine));
		    // The width and height texts are inserted exactly as typed, with no check that they
		    // are numbers.
		    String withWidth
			= (JurtleUtils.replaceAll
			   (widthPlaceholder, this.widthField.getText(),
			    contents));
		    String withHeight
			= (JurtleUtils.replaceAll
			   (heightPlaceholder, this.heightField.getText(),
			    withWidth));
		    writer.write(withHeight, 0, withHeight.length());
		    writer.newLine();
		}
		readLine = reader.readLine();
	    }
	    return true;
	} catch (IOException e) {
	    System.out.println("Jurtle -- IOException creating new turtle");
	    OptionDialogs.showMessageDialog(this, "Unable to write \"" + outputFile + "\":\n" + e,
		"Run Applet", JOptionPane.ERROR_MESSAGE);
	    // try-with-resources has already closed both streams, and returning false keeps the dialog
	    // open.
	    return false;
	}
    }
    
    /**
     * Splits the text area on newlines and writes one tag for each line whose first "=" comes
     * after index 0, taking everything after that "=" as the value. For example, "speed=5" becomes
     * "<PARAM NAME = speed  VALUE = 5>". Lines without "=" and lines that start with "=" are
     * skipped.
     */
    private void writeParamTags(BufferedWriter writer)
	throws IOException
    {
	StringTokenizer tokenizer = new StringTokenizer(this.parameterArea.getText(), "\n");
	while ((tokenizer.hasMoreTokens())) {
	    String readLine;
	    int eq;
	    if ((eq = (readLine = tokenizer.nextToken())
		 .indexOf("="))
		<= 0) {
		continue;
	    }
	    writer.write("<PARAM " + paramNamePrefix + readLine.substring(0, eq) + "  "
			 + paramValuePrefix + readLine.substring(eq + 1) + ">");
	    writer.newLine();
	}
    }
}
