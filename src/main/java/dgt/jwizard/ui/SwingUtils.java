package dgt.jwizard.ui;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;

import org.openide.awt.Mnemonics;

/**
 * Helpers shared by the windows, which place their components by hand.
 */
public class SwingUtils {
	/**
	 * Adds to parent a button at bounds; '&' in the label marks its mnemonic. An empty tooltip
	 * and a null icon are left out.
	 */
	public static JButton createButton(Container parent, String label, String tooltip, Rectangle bounds, Icon icon, ActionListener listener) {
		JButton button = new JButton();
		// The '&' is taken out of the text, so "&Add file" reads back as "Add file", the text
		// Gui.button matches.
		Mnemonics.setLocalizedText(button, label);
		// tooltip must not be null; pass "" for none.
		if (!tooltip.isEmpty()) button.setToolTipText(tooltip);
		if (icon != null) button.setIcon(icon);
		button.setBounds(bounds);
		button.addActionListener(listener);
		parent.add(button);
		return button;
	}
}
