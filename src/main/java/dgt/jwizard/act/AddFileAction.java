package dgt.jwizard.act;

import dgt.jwizard.ui.JWizard;

import java.io.File;

/**
 * Abstract 'Add file' action, that presents a dialog box of some sort,
 * in order to select files. Each plugin may define its own way to select
 * files, such as a local file selector box, or a translation memory lookup
 * etc.
 */
public interface AddFileAction {
	/**
	 * Registry of every selection method offered in the 'Add file' menu; a new plugin action must
	 * be added here to appear as a choice.
	 */
	AddFileAction[] ALL_ACTIONS = {new AddLocalFileAction()};
	/**
	 * Label to put as a choice in the 'Add file' button menu
	 */
	public String getLabel();
	/**
	 * Should present a dialog of some sort, where the user can chose 
	 * files in the way the plugin deems most appropriate.
	 * @param mainWin The JWizard main window, to use as father of dialog boxes
	 * @return An array of one or more files selected by the user, or null if nothing was selected
	 */
	public File[] doSelectFiles(JWizard mainWin);
	
}
