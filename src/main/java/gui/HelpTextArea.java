package gui;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Read-only help text, wrapped at word boundaries, that looks like a label.
 */
public class HelpTextArea extends JTextArea {
	private static final long serialVersionUID = -8307424307424779612L;
	
	public HelpTextArea(String text) {
		super(text);
		setEditable(false);
		setLineWrap(true);
		setWrapStyleWord(true);
		setOpaque(false);
		setFocusable(false);
		setFont(UIManager.getFont("Label.font"));
		setForeground(UIManager.getColor("Label.foreground"));
		setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
	}
}
