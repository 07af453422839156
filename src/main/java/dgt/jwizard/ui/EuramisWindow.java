/*
 * Builds the window that lists the files to send to Tradesk. On opening, it fills the list with
 * the sorted bare names of the files in the project's target-native folder, or in target when
 * target-native is missing. The Add file button opens a menu with one item for each AddFileAction,
 * and every file an item returns is appended as given. Send to Tradesk hands both windows to a new
 * SendToTradeskSoap listener.
 */
package dgt.jwizard.ui;

import dgt.jwizard.act.AddFileAction;
import dgt.jwizard.act.SendToTradeskSoap;

import java.awt.Component;
import java.awt.Rectangle;
import java.io.File;
import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

/**
 * The panel that sends the project's finished files to Tradesk
 */
@SuppressWarnings("serial")
public class EuramisWindow extends JFrame {

	/**
	 * Backed by a DefaultListModel of File; the tests cast the model to add entries directly.
	 */
	public JList<File> finalizeListBox;

	public EuramisWindow(JWizard mainWindow) {
		super("Euramis");
		setBounds(0, 0, 600, 400);
		// With no layout manager, every component is placed by its own setBounds.
		getContentPane().setLayout(null);
		JLabel lFiles = new JLabel("Files to finalize");
		getContentPane().add(lFiles);
		lFiles.setBounds(5, 5, 575, 15);
		DefaultListModel<File> model = new DefaultListModel<File>();
		finalizeListBox = new JList<File>(model);
		JScrollPane scroll = new JScrollPane(finalizeListBox);
		getContentPane().add(scroll);
		scroll.setBounds(3, 20, 577, 300);
		// Names relative to target-native, else target: the folder SendToTradeskSoap resolves them against
		File targetPath = new File(JWizard.GLOBAL_CONFIG.getProperty("Paths.OmegaTprojetsPath") + File.separator +
			mainWindow.fdProject.getText() + File.separator + "target-native");
		// Only the existence of target-native is checked. When neither folder exists, listFiles
		// returns null and the list starts empty.
		if (!targetPath.exists()) targetPath = new File(targetPath.getParentFile(), "target");
		// Subfolders are left out, so a target-native/sub folder never shows.
		File[] files = targetPath.listFiles(File::isFile);
		if (files != null) {
			Arrays.sort(files);
			// Only the name is kept: target-native/a.docx becomes a.docx, equal to new
			// File("a.docx").
			for (File f : files) model.addElement(new File(f.getName()));
		}
		// One menu item for each way of selecting files
		JPopupMenu addMenu = new JPopupMenu();
		for (AddFileAction action : AddFileAction.ALL_ACTIONS) {
			addMenu.add(action.getLabel()).addActionListener((ev)->{
				File[] chosen = action.doSelectFiles(mainWindow);
				// A null result (cancelled chooser) adds nothing. The same file chosen twice is
				// added twice.
				if (chosen != null) for (File f : chosen) model.addElement(f);
			});
		}
		SwingUtils.createButton(getContentPane(), "&Add file", "", new Rectangle(5, 330, 285, 25), null, (ev)->{
			Component btn = (Component) ev.getSource();
			// Drops the menu just below the button, using its height as the y offset.
			addMenu.show(btn, 0, btn.getHeight());
		});
		SwingUtils.createButton(getContentPane(), "&Send to Tradesk", "", new Rectangle(295, 330, 285, 25), null, new SendToTradeskSoap(mainWindow, this));
	}
}
