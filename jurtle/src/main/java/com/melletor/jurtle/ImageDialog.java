package com.melletor.jurtle;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
* The ImageDialog class displays an image as a modal dialog. The dialog is
* centered over the main Jurtle window.
* <P>
* <B>Superclass:</B> None<BR>
* <B>Subclasses:</B> None<BR>
* <B>See Also:</B> None
*/
public final class ImageDialog extends JDialog {
	private static JDialog dialog;
	private static JPanel panel;
	private static String imagePath;

	/**
	* Hides the ImageDialog.
	*/
	public static final void hideDialog() {
		if (dialog != null) {
			if (!EventQueue.isDispatchThread()) {
				JurtleUtils.runOnEventThread(
					new Runnable() {
						public final void run() {
							dialog.setVisible(false);
						}
					}
				);
			 } else {
				dialog.setVisible(false);
			 }
		}
	}

	/**
	* Shows a modal ImageDialog.
	*
	* @param imagePath the path of the file to display
	*/
	public static final void showImage(String imagePath) {
		showImage(imagePath, true);
	}

	/**
	* Shows an ImageDialog. The dialog is centered over the main Jurtle window and
	* displayed as the specified modality.
	*
	* @param imagePath the path of the file to display
	* @param modal <CODE>true</CODE> to show a modal dialog.
	*/
	public static final void showImage(String imagePath, boolean modal) {
		if (dialog == null || !imagePath.equals(ImageDialog.imagePath)) {
			if (dialog != null) {
				dialog.dispose();
			}
			dialog = new ImageDialog(imagePath, modal);
		}
		JurtleUtils.centerWindow(dialog, Jurtle.instance);
		dialog.setVisible(true);  
		panel.paintImmediately(panel.getBounds());  
		Toolkit.getDefaultToolkit().sync();  // force the image to repaint
	}

	private ImageDialog(String imagePath, boolean modal) {
		super(Jurtle.instance, modal);
		ImageDialog.imagePath = imagePath;

		setResizable(false);
		try {
			setUndecorated(true);
		} catch (Error e) {
		}

		Container container = getContentPane();
		// An anonymous subclass, so that loadImage finds the image through this program's class
		// loader; JPanel's own is the bootstrap loader.
		panel = new JPanel() {
		};
		panel.setBorder(BorderFactory.createLineBorder(Color.black));
		panel.setLayout(new BorderLayout());
		ImageIcon imageIcon = new ImageIcon(JurtleUtils.loadImage(imagePath, panel));
		JLabel label = new JLabel(imageIcon);
		panel.add(label, BorderLayout.CENTER);
		container.add(panel, BorderLayout.CENTER);
		pack();
	}
}
