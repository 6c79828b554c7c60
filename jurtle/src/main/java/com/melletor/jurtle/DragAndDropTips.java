package com.melletor.jurtle;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

/**
* The DragAndDropTips class shows a dialog pointing out the
* some features of the drag and drop feature.
* <P>
* <B>Superclass:</B> None<BR>
* <B>Subclasses:</B> None<BR>
* <B>See Also:</B> {@link DropHandler}
*/
public final class DragAndDropTips {
	private static JFrame frame;

	/**
	* Shows the DragAndDropTips window.
	*/
	public static final void show() {
		if (frame != null) { // the tips window is already open
			frame.toFront();
			return;
		}

		frame = new JFrame("Drag and Drop Tips");
		try {
			Container container = frame.getContentPane();

			// Add an editor panel displaying Help/DragAndDropHelp.txt from the application directory
			JPanel editorPanel = new JPanel();
			editorPanel.setLayout(new BorderLayout());
			container.add(editorPanel);

			editorPanel.setBorder(BorderFactory.createLineBorder(Color.gray));

			String text = "file:///" + JurtleUtils.appDir + File.separator + "Help" + File.separator + "DragAndDropHelp.txt";
			JEditorPane editorPane = new JEditorPane(text);
			editorPane.setEditable(false);
			editorPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			JScrollPane scrollPane = new JScrollPane(editorPane);
			editorPanel.add(scrollPane, BorderLayout.CENTER);

			JButton closeButton = new JButton("Close");
			closeButton.addActionListener(new ActionListener() {
				public final void actionPerformed(ActionEvent e) {
					frame.dispose();
					frame = null;
				}
			});
			container.add(closeButton);

			GridBagHelper layout = new GridBagHelper();
			layout.addComponent(editorPanel, 0, 0, 1, 1, 1, 1, 'B', 'N', 10, 10, 10, 10);
			layout.addComponent(closeButton, 0, 1, 1, 1, 0, 0, 'X', 'N', 0, 10, 10, 10);
			container.setLayout(layout);

			// Display frame	
			frame.setBounds(0, 0, 600, 550);
			JurtleUtils.centerWindow(frame, null);
			frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			frame.addWindowListener(new WindowAdapter() {
				public final void windowClosing(WindowEvent e) {
					frame = null;
				}
			});
			frame.setVisible(true);
		} catch (IOException e) {
			System.out.println(e);
			// The window was never shown, so the next call builds it again.
			frame.dispose();
			frame = null;
		}
	}
}
