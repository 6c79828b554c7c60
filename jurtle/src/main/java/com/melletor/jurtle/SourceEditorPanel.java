/*
 * Panel that holds either a syntax-highlighting Java editor or a plain placeholder panel, with a
 * line-number field below it. With an editor, moving the caret writes its 1-based line number into
 * the field and notifies the main window. Typing a number in the field and pressing Enter calls
 * gotoLine, which selects that line and moves focus back to the editor. Without an editor, editor
 * stays null and placeholder is set instead, so gotoLine can only beep.
 */
package com.melletor.jurtle;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.Element;

import org.syntax.jedit.TextAreaPainter;
import org.syntax.jedit.tokenmarker.JavaTokenMarker;

public final class SourceEditorPanel extends JPanel implements CaretListener,
	ActionListener {
	private SourceEditor editor;
	private JTextField lineField;
	private JComponent placeholder;

	public SourceEditorPanel(boolean isEditor) {
		JComponent editorComponent;
		if (isEditor) {
			this.editor = new SourceEditor();
			this.editor.setBorder(BorderFactory.createLineBorder(
					JurtleUtils.isWindows ? Color.gray : Color.lightGray, 1));
			this.editor.setTokenMarker(new JavaTokenMarker());
			TextAreaPainter painter = this.editor.getPainter();
			painter.setFont(new Font(
					JurtleUtils.isMacOSX ? "Monaco" : "Monospaced", Font.PLAIN,
					Jurtle.editorFontSize));
			painter.setBackground(Jurtle.editorBackgroundColor);
			this.add(this.editor);
			this.editor.addCaretListener(this);
			editorComponent = this.editor;
		} else {
			(editorComponent = new JPanel())
					.setBackground(Jurtle.editorBackgroundColor);
			editorComponent
					.setBorder(BorderFactory.createLineBorder(Color.gray, 1));
			this.add(editorComponent);
			this.placeholder = editorComponent;
		}
		this.lineField = new PreferredSizeTextField(8);
		this.lineField.setToolTipText("Line number");
		this.lineField.addActionListener(this);
		this.lineField.addFocusListener(Jurtle.instance);
		this.add(this.lineField);
		GridBagHelper layout;
		(layout = new GridBagHelper()).addComponent(editorComponent, 0, 0, 1, 1,
				1.0, 1.0, 'B', 'W', 10,
				10, 5, 10);
		layout
				.addComponent(this.lineField, 0, 1, 1, 1, 0.0, 0.0,
						'X', 'E', 0, 0,
						10, 12);
		this.setLayout(layout);
	}

	public final void actionPerformed(ActionEvent event) {
		if (event.getSource() == this.lineField) {
			try {
				// Text that is not an integer, including an empty field, beeps here, while
				// gotoLine rejects numbers that are out of range.
				this.gotoLine(Integer.parseInt(this.lineField.getText()));
			} catch (NumberFormatException e) {
				JurtleUtils.beep();
			}
		}
	}

	public final void caretUpdate(CaretEvent e) {
		// The mark, not the dot, decides which line is shown; getLineOfOffset counts from 0, so an
		// offset on the first line shows 1.
		int caretPosition = e.getMark();
		int lineNo;
		if ((lineNo = this.editor.getLineOfOffset(caretPosition)) >= 0) {
			this.lineField.setText(String.valueOf(lineNo + 1));
		}
		Jurtle.instance.caretMoved();
	}

	public final void focusLineField() {
		this.lineField.requestFocus();
		this.lineField.selectAll();
	}

	public final SourceEditor getEditor() {
		return this.editor;
	}

	public final JComponent getPlaceholder() {
		return this.placeholder;
	}

	/**
	 * The panel reports its minimum size as its preferred size, so it never asks for more room
	 * than its minimum.
	 */
	public final Dimension getPreferredSize() {
		return this.getMinimumSize();
	}

	/**
	 * lineNumber counts from 1. A line number outside the text, or any without an editor, beeps and
	 * returns focus to the field.
	 */
	public final void gotoLine(int lineNumber) {
		Element rootElement, lineElement;
		// Typing 12 looks up root element index 11; getElement returns null for an index past the
		// last line, which leads to the beep below.
		if (this.editor != null && lineNumber > 0 && (lineElement = (rootElement = this.editor
				.getDocument().getDefaultRootElement()).getElement(lineNumber - 1)) != null) {
			int electricScroll = this.editor.getElectricScroll();
			// The electric scroll is raised to 5 lines only for this select and then set back to its
			// saved value.
			this.editor.setElectricScroll(5);
			// The last line's end offset is one past the end of the text.
			this.editor.select(lineElement.getStartOffset(), Math.min(
					lineElement.getEndOffset(), this.editor.getDocumentLength()));
			this.editor.setElectricScroll(electricScroll);
			// The focus request is queued on the event thread, so it runs after the current event,
			// such as Enter in the line field, has finished.
			SwingUtilities.invokeLater(new Runnable() {
				public final void run() {
					SourceEditorPanel.this.editor.requestFocus();
				}
			});
			return;
		}
		JurtleUtils.beep();
		this.lineField.requestFocus();
		this.lineField.selectAll();
	}
}
