/*
 * Static replacements for the JOptionPane dialog helpers. The shorter overloads fill in defaults
 * and pass down to showOptionDialog or to the seven-argument showInputDialog. Each of those builds
 * its own pane and a non-resizable dialog, shows it, disposes it, and then turns the pane's value
 * into a return value. Message dialogs are option dialogs with DEFAULT_OPTION, and their result is
 * ignored.
 */
package com.melletor.jurtle;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

public final class OptionDialogs extends JOptionPane {
	public static final int showConfirmDialog(Component c, Object msg) {
		// The title comes from the look-and-feel's "OptionPane.titleText" string, with Yes, No and
		// Cancel buttons.
		return showConfirmDialog(c, msg, UIManager.getString("OptionPane.titleText"), JOptionPane.YES_NO_CANCEL_OPTION);
	}

	public static final int showConfirmDialog(
		Component c,
		Object msg,
		String title,
		int optionType) {
		// Confirm dialogs default to the question message type, and further down to no icon.
		return showConfirmDialog(c, msg, title, optionType, JOptionPane.QUESTION_MESSAGE);
	}

	public static final int showConfirmDialog(
		Component c,
		Object msg,
		String title,
		int optionType,
		int messageType) {
		return showConfirmDialog(
			c,
			msg,
			title,
			optionType,
			messageType,
			null);
	}

	public static final int showConfirmDialog(
		Component c,
		Object msg,
		String title,
		int optionType,
		int messageType,
		Icon icon) {
		return showOptionDialog(c, msg, title, optionType, messageType, icon, null, null);
	}

	public static final String showInputDialog(Component c, Object msg) {
		return showInputDialog(c, msg, "Input", JOptionPane.QUESTION_MESSAGE);
	}
	/**
	 * The cast holds because no selection values are passed, so the pane returns typed text as a
	 * String.
	 */
	public static final String showInputDialog(Component c, Object msg, String title, int msgType) {

		return (String) showInputDialog(c, msg, title, msgType, null, null, null);
	}

	public static final Object showInputDialog(
		Component parentComponent,
		Object message,
		String title,
		int messageType,
		Icon icon,
		Object[] selectionValues,
		Object initialSelectionValue) {

		// Options and initial value are null here, so the pane shows standard OK and Cancel
		// buttons.
		JOptionPane pane =
			new JOptionPane(
				message,
				messageType,
				JOptionPane.OK_CANCEL_OPTION,
				icon,
				null,
				null);

		pane.setWantsInput(true);
		pane.setSelectionValues(selectionValues);
		pane.setInitialSelectionValue(initialSelectionValue);

		JDialog dialog = pane.createDialog(parentComponent, title);
		dialog.setResizable(false);
		dialog.pack();
		// The initial value is selected after pack, once the dialog's components exist.
		pane.selectInitialValue();

		// The dialog from createDialog is modal, so show blocks until the user dismisses it.
		dialog.show();
		dialog.dispose();
		Object value = pane.getInputValue();

		// UNINITIALIZED_VALUE means no input was committed, such as after Cancel or closing the
		// dialog, and that case returns null.
		if(value == UNINITIALIZED_VALUE) {
			return null;
		}
		return value;
	}

	/**
	 * A null parent means the dialog has no owner component.
	 */
	public static final String showInputDialog(Object msg) {
		return showInputDialog(null, msg);
	}

	public static final void showMessageDialog(Component c, Object msg) {
		showMessageDialog(c, msg, "Message", JOptionPane.INFORMATION_MESSAGE);
	}

	public static final void showMessageDialog(
		Component c,
		Object msg,
		String title,
		int msgType) {
		showMessageDialog(c, msg, title, msgType, null);
	}

	public static final void showMessageDialog(
		Component c,
		Object message,
		String title,
		int messageType,
		Icon icon) {

		showOptionDialog(c, message, title, JOptionPane.DEFAULT_OPTION, messageType, icon, null, null);
	}

	public static final int showOptionDialog(
		Component c,
		Object msg,
		String title,
		int optionType,
		int msgType,
		Icon icon,
		Object[] options,
		Object initialValue) {

		JOptionPane pane =
			new JOptionPane(msg, msgType, optionType, icon, options, initialValue);

		pane.setInitialValue(initialValue);

		JDialog dialog = pane.createDialog(c, title);
		dialog.setResizable(false);
		dialog.pack();
		pane.selectInitialValue();

		dialog.show();
		dialog.dispose();
		Object selectedValue = pane.getValue();

		// A null value means the dialog was closed without any choice.
		if(selectedValue == null) {
			return CLOSED_OPTION;
		}
		// Without custom options the pane's value is an Integer option constant such as
		// YES_OPTION, which is returned as is.
		if(options == null) {
			if(selectedValue instanceof Integer) {
				return ((Integer) selectedValue).intValue();
			}
			return CLOSED_OPTION;
		}
		// With custom options the result is the index of the first option equal to the chosen
		// value. For example, options {"Save", "Discard"} with "Discard" chosen return 1, and a
		// value matching no option returns CLOSED_OPTION.
		int result = 0;
		int counter = options.length;

		while (result < counter) {
			if(options[result].equals(selectedValue)) {
				return result;
			}
			result += 1;
		}
		return CLOSED_OPTION;
	}
}
