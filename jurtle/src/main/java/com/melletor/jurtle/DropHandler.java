package com.melletor.jurtle;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.TransferHandler;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

final class DropHandler extends TransferHandler {
	private DataFlavor stringFlavor, fileListFlavor;

	/**
	 * One checkbox per distinct link text found on the last parsed page; it is cleared at the
	 * start of each downloadLinksFrom call.
	 */
	private Vector checkBoxes = new Vector();

	DropHandler() {
		fileListFlavor = DataFlavor.javaFileListFlavor;
		stringFlavor = DataFlavor.stringFlavor;
	}

	private JPanel createSelectionPanel() {
		JPanel panel = new JPanel();
		JLabel line1 = new JLabel("The following files have been found.");
		JLabel line2 = new JLabel("Please uncheck any that you do not wish downloaded.");
		panel.add(line1);
		panel.add(line2);

		JPanel checkBoxesPanel = new JPanel();
		checkBoxesPanel.setBackground(Color.white);
		GridBagHelper layout = new GridBagHelper();
		checkBoxesPanel.setLayout(layout);
		final int numCheckBoxes = checkBoxes.size();
		for (int i = 0; i < numCheckBoxes; i++) {
			JCheckBox checkBox = (JCheckBox) checkBoxes.elementAt(i);
			checkBoxesPanel.add(checkBox);
			// Only the last row passes 1.0 as the second weight; with three links, rows 0 and 1
			// pass 0.0 and row 2 passes 1.0.
			layout.addComponent(checkBox, 0, i, 1, 1, 1.0, i == numCheckBoxes - 1 ? 1.0 : 0.0, 'X', '1', 0, 0, 0, 0);
		}

		JScrollPane scrollPane = new JScrollPane(checkBoxesPanel);
		// A fixed preferred size makes a long list scroll inside the dialog instead of enlarging
		// it.
		scrollPane.setPreferredSize(new Dimension(200, 200));
		panel.add(scrollPane);

		layout = new GridBagHelper();
		layout.addComponent(line1, 0, 0, 1, 1, 0, 0, 'X', 'W', 10, 10, 0, 10);
		layout.addComponent(line2, 0, 1, 1, 1, 0, 0, 'X', 'W', 0, 10, 10, 10);
		layout.addComponent(scrollPane, 0, 2, 1, 1, 0, 0, 'H', 'N', 10, 10, 10, 10);
		panel.setLayout(layout);

		return panel;
	}

	/**
	 * The list must hold at least one entry, because the first file is read unconditionally and
	 * alone decides which dialog is shown, even when the drop mixes files and directories.
	 */
	private void handleDroppedFiles(List files) {
		// Determine whether the file is a directory or .java file
		File file = (File)files.get(0);
		if (file.isDirectory()) {
			Object[] options = {"Copy", "Load Directory", "Cancel"};
			int buttonID = OptionDialogs.showOptionDialog(Jurtle.instance,
				"Would you like to copy the directory into  \n" +
				"the currently loaded directory or load  \n" +
				"the directory, making it the current directory?",
				"Drag And Drop",
				JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null, options, options[0]);
			// The result is compared with the index into options: 0 is Copy and 1 is Load
			// Directory; any other result does nothing.
			if (buttonID == 0) { // copy
				for (int j = 0; j < files.size(); j++) {
					// make sure the dragged directory does not contain the current directory
					File droppedDir = (File)files.get(j);
					// Only directories are checked, since a plain file cannot contain the current
					// directory. With current directory /a/b/c, dropping /a/b compares "/a/b/c/"
					// with "/a/b/" and is refused, as is dropping /a/b/c itself.
					if (droppedDir.isDirectory()) {
						File currentDir = new File(Jurtle.instance.currentDirectory);
						// Whole path components are compared, so /a/b2 is not inside /a/b.
						if ((currentDir.getAbsolutePath() + File.separator).startsWith(droppedDir.getAbsolutePath() + File.separator)) {
							String fileName = droppedDir.getName();
							OptionDialogs.showMessageDialog(Jurtle.instance,
								"Cannot copy \"" + fileName + "\" to the current directory since \n" +
								"\"" + fileName + "\" contains the current directory.   ",
								"Copy Directory",
								JOptionPane.ERROR_MESSAGE);
							// Returning here stops the whole drop: items copied earlier in the
							// loop stay, and the directory listing is not refreshed.
							return;
						}
					}

					JurtleUtils.copyRecursively((File)files.get(j), Jurtle.instance.currentDirectory);
				}
				Jurtle.instance.refreshDirectory();
			} else if (buttonID == 1) { // load directory as the current directory
				for (int j = 0; j < files.size(); j++) {
					handleDroppedFile((File)files.get(j));
				}
			}
		} else {
			// Reached when the first item is a plain file; later items can still be directories,
			// so the same containment check is repeated below.
			Object[] options = {"Copy", "Select File", "Cancel"};
			int buttonID = OptionDialogs.showOptionDialog(Jurtle.instance,
				"Would you like to copy the file into   \n" +
				"the currently loaded directory or \n" +
				"simply select the file where it is?",
				"Drag And Drop",
				JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null, options, options[0]);
			if (buttonID == 0) { // copy
				for (int j = 0; j < files.size(); j++) {
					// make sure a dragged directory does not contain the current directory
					File droppedFile = (File)files.get(j);
					if (droppedFile.isDirectory()) {
						File currentDir = new File(Jurtle.instance.currentDirectory);
						if ((currentDir.getAbsolutePath() + File.separator).startsWith(droppedFile.getAbsolutePath() + File.separator)) {
							String fileName = droppedFile.getName();
							OptionDialogs.showMessageDialog(Jurtle.instance,
								"Cannot copy \"" + fileName + "\" to the current directory since \n" +
								"\"" + fileName + "\" contains the current directory.   ",
								"Copy Directory",
								JOptionPane.ERROR_MESSAGE);
							return;
						}
					}
					JurtleUtils.copyRecursively(droppedFile, Jurtle.instance.currentDirectory);
				}
				Jurtle.instance.refreshDirectory();
			} else if (buttonID == 1) { // select file
				for (int j = 0; j < files.size(); j++) {
					handleDroppedFile((File)files.get(j));
				}
			}
		}
	}

	private void handleDroppedString(String str) {
		if (str.startsWith("http://") || str.startsWith("file://")) {
			StringTokenizer st = new StringTokenizer(str);
			String url = st.nextToken();
			if (url.endsWith(".html") || url.endsWith(".htm")) {
				downloadLinksFrom(url);
			} else if (url.endsWith(".java") || url.endsWith(".gif") || url.endsWith(".jpg") || url.endsWith(".jpeg") || url.endsWith(".png") || url.endsWith(".zip")) {
				boolean success = downloadFile(url, null);
				if (success) {
					Jurtle.instance.refreshDirectory();
					// if the file is a .java file then load it
					if (url.endsWith(".java")) {
						File file = new File(url);
						String name = file.getName();
						int index = name.length() - ".java".length();
						name = name.substring(0, index);
						Jurtle.instance.prepareSelection();
						Jurtle.instance.selectFile(name);
					}
				}
			}
		} else {
			OptionDialogs.showMessageDialog(Jurtle.instance,
				"Unable to process \"" + str + "\"\n\n" +
				"You must drag and drop \"http://\"  or \"file://\" referenced files.   ",
				"Drag and Drop",
				JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Reads the page, collects links with a supported suffix, lets the user uncheck them, then
	 * downloads each checked link relative to the page's URL.
	 */
	private void downloadLinksFrom(String url) {
		// Only this page's links are offered.
		checkBoxes.clear();
		try {
			URL inputUrl = new URL(url);
			BufferedReader reader = new BufferedReader(
				new InputStreamReader(inputUrl.openStream()));

			HTMLEditorKit.ParserCallback parserCallback = new HTMLEditorKit.ParserCallback() {
				boolean inTitle = false;
				String text;
				public final void handleStartTag(HTML.Tag tag,
									MutableAttributeSet attrSet,
									int pos) {
					if (tag == HTML.Tag.TITLE) inTitle = true;

					if (tag == HTML.Tag.A) {
						String url = (String) attrSet.getAttribute(HTML.Attribute.HREF);
						// Anchors without an href, such as named anchors, are skipped.
						if (url == null) return;
						url = url.trim();

						if (url.endsWith(".java") || url.endsWith(".gif") || url.endsWith(".jpg") || url.endsWith(".jpeg") || url.endsWith(".png") || url.endsWith(".zip")) {
							// determine whether we've already got one of these links
							boolean addLink = true;
							// Duplicates are found by exact text, so a link listed twice yields
							// one checkbox, but "a.java" and "./a.java" yield two.
							for (int i = 0; i < checkBoxes.size(); i++) {
								JCheckBox checkBox = (JCheckBox) checkBoxes.elementAt(i);
								String label = checkBox.getLabel();
								if (label.equals(url)) addLink = false;
							}
							if (addLink) {
								JCheckBox checkBox = new JCheckBox(url);
								checkBox.setOpaque(false);
								checkBox.setSelected(true);
								checkBoxes.add(checkBox);
							}
						}
					}
				}
				public final void handleText(char [] data, int pos) {
					if (inTitle) {
						text = new String(data);
						text = JurtleUtils.replaceAll("/", "-", text);
						text = JurtleUtils.replaceAll(":", "--", text);
						inTitle = false;
					}
				}
			};
			ParserDelegator delegator = new ParserDelegator();
			try {
				// The third argument tells the parser to ignore charset directives in the page.
				delegator.parse(reader, parserCallback, true);
			} finally {
				// The reader is closed even when parsing throws.
				reader.close();
			}

			if (checkBoxes.size() == 0) {
				String message = "No downloadable files were found on the web page.   ";
				OptionDialogs.showMessageDialog(Jurtle.instance,
					message,
					"Download Files",
					JOptionPane.INFORMATION_MESSAGE);
			} else {
				JPanel selectionPanel = createSelectionPanel();

				int option = OptionDialogs.showConfirmDialog(Jurtle.instance,
					selectionPanel,
					"Download Files",
					JOptionPane.OK_CANCEL_OPTION);

				if (option == JOptionPane.OK_OPTION) {
					for (int i = 0; i < checkBoxes.size(); i++) {
						JCheckBox checkBox = (JCheckBox) checkBoxes.elementAt(i);
						if (checkBox.isSelected()) {
							URL downloadUrl = new URL(inputUrl, checkBox.getLabel());
							boolean success = downloadFileFromUrl(downloadUrl, checkBox.getLabel());
							// The first failed or cancelled download stops the rest and skips the
							// refresh; files already saved remain.
							if (!success) return;
						}
					}
					Jurtle.instance.refreshDirectory();
				}
			}
		} catch (IOException e) {
			// Also reached for a malformed page URL, since MalformedURLException is an
			// IOException.
			e.printStackTrace();
			OptionDialogs.showMessageDialog(Jurtle.instance,
				"Unable to read the web page \"" + url + "\".   ",
				"Download Files",
				JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * A malformed URL only prints a stack trace and returns false, with no dialog. The saved name
	 * is always taken from the URL, not from filename.
	 */
	private boolean downloadFile(String urlStr, String filename) {
		try {
			URL url = new URL(urlStr);
			return downloadFileFromUrl(url, filename);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns false when the user cancels or the download fails; a failed download is reported
	 * and leaves no file behind.
	 */
	private boolean downloadFileFromUrl(URL url, String filename) {
		// Set only after both streams open, so a failure before the output file is opened deletes
		// nothing.
		File written = null;
		try {
			String dirName = Jurtle.instance.currentDirectory;

			File file = new File(url.toString());
			filename = dirName + File.separator + file.getName();
			File outFile = new File(filename);
			boolean unzip = false;
			if (outFile.getAbsolutePath().endsWith(".zip")) {
				// Cancelling or closing this prompt returns false before anything is opened or
				// written.
				int option = OptionDialogs.showConfirmDialog(Jurtle.instance,
					"Unzip the file \"" + file.getName() + "\" after downloading?  ",
					"Download zip file",
					JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE);
				if (option == JOptionPane.YES_OPTION) unzip = true;
				else if (option == JOptionPane.NO_OPTION) unzip = false;
				else return false;
			}
			byte [] buffer = new byte[1024];

			try (BufferedInputStream in = new BufferedInputStream(url.openStream());
				BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outFile))) {
				written = outFile;
				int size;
				// read returns -1 at end of stream; a zero-length read simply loops.
				while ((size = in.read(buffer)) >= 0) {
					out.write(buffer, 0, size);
				}
			}

			if (unzip) {
				JurtleUtils.unzip(outFile, outFile.getParent());
			}
		} catch (IOException e) {
			// A missing page (FileNotFoundException) or a failed read or write.
			e.printStackTrace();
			// A partly written file is not kept.
			if (written != null) {
				written.delete();
			}
			OptionDialogs.showMessageDialog(Jurtle.instance,
				"Unable to download \"" + url + "\".   ",
				"Download Files",
				JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * Rechecking canImport refuses a drop that arrives while the program is busy. When a drop
	 * offers both text and a file list, it is treated as text.
	 */
	public final boolean importData(JComponent comp, Transferable t) {
		if (!canImport(comp, t.getTransferDataFlavors())) {
			return false;
		}

		try {
			if (hasStringFlavor(t.getTransferDataFlavors())) {
				String str = (String) t.getTransferData(stringFlavor);
				handleDroppedString(str);
				return true;
			} else if (hasFileListFlavor(t.getTransferDataFlavors())) {
				List files = (List) t.getTransferData(fileListFlavor);
				handleDroppedFiles(files);
				return true;
			} else {
				return false;
			}
		} catch (UnsupportedFlavorException e) {
			System.out.println("importData: unsupported data flavor");
			return false;
		} catch (IOException e) {
			System.out.println("importData: I/O exception");
			return false;
		}
	}

	/**
	 * The component only accepts drops and never acts as a drag source.
	 */
	public final int getSourceActions(JComponent component) {
		return NONE;
	}

	public final boolean canImport(JComponent component, DataFlavor[] flavors) {
		if (Jurtle.instance.isBusy()) return false;
		if (hasFileListFlavor(flavors)) return true;
		if (hasStringFlavor(flavors)) return true;
		return false;
	}

	private boolean hasFileListFlavor(DataFlavor [] flavors) {
		for (int i = 0; i < flavors.length; i++) {
			if (fileListFlavor.equals(flavors[i])) return true;
		}
		return false;
	}
	
	private boolean hasStringFlavor(DataFlavor [] flavors) {
		for (int i = 0; i < flavors.length; i++) {
			if (stringFlavor.equals(flavors[i])) return true;
		}
		return false;
	}

	/**
	 * A directory becomes the loaded directory; a .java file loads its parent directory and then
	 * selects the file by name without the extension.
	 */
	private void handleDroppedFile(File droppedFile) {
		Jurtle jurtle = Jurtle.instance;
		String filename = droppedFile.getAbsolutePath();
		if (droppedFile.isDirectory()) {	
			jurtle.loadDirectory(filename);
		} else {
			if (filename.endsWith(".java")) {
				jurtle.loadDirectory(droppedFile.getParent());
				String name = droppedFile.getName();
				int index = name.length() - ".java".length();
				name = name.substring(0, index);
				jurtle.selectFile(name);
			} else {
				OptionDialogs.showMessageDialog(Jurtle.instance,
					"You can only drag and drop directories or Java source files    ",
					"Drag and Drop",
					JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}
