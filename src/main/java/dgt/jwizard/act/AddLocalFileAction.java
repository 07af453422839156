/*
 * Lets the user pick one or more files from this machine's disk. It returns them, or null when the
 * chooser is closed without approval.
 */
package dgt.jwizard.act;

import dgt.jwizard.ui.JWizard;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * 'Add file' from this machine's disk, through a file chooser.
 */
public class AddLocalFileAction implements AddFileAction {
	public String getLabel() {
		return "Local file...";
	}

	public File[] doSelectFiles(JWizard mainWin) {
		JFileChooser chooser = new JFileChooser();
		chooser.setMultiSelectionEnabled(true);
		// Cancel, closing the dialog or a chooser error all give null.
		if (chooser.showOpenDialog(mainWin) != JFileChooser.APPROVE_OPTION) return null;
		return chooser.getSelectedFiles();
	}
}
