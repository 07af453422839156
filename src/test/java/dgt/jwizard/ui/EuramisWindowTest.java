/*
 * Tests the Euramis file list: what it holds when the window opens, and the files appended through
 * the Local file... menu item.
 */
package dgt.jwizard.ui;

import static org.junit.Assert.assertEquals;

import dgt.jwizard.Gui;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.JFileChooser;
import javax.swing.JList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EuramisWindowTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void close() {
		Gui.closeAll();
	}

	private JList<File> open(String project) throws Exception {
		JWizard main = Gui.start(tmp.getRoot());
		main.fdProject.setText(project);
		Gui.click(main, "Euramis");
		return Gui.window(EuramisWindow.class).finalizeListBox;
	}

	@Test
	public void listsTheTargetFilesAndAddsLocalFiles() throws Exception {
		// The sub folder must be left out of the list.
		tmp.newFolder("proj", "target-native", "sub");
		tmp.newFile("proj/target-native/b.docx");
		tmp.newFile("proj/target-native/a.docx");
		File x = tmp.newFile("x.docx"), y = tmp.newFile("y.docx");
		JList<File> list = open("proj");
		// Bare names sorted, although b.docx was created first.
		assertEquals(Arrays.asList(new File("a.docx"), new File("b.docx")), Gui.entries(list));

		Gui.click(Gui.window(EuramisWindow.class), "Add file");
		// Registered before clicking the menu item, whose chooser dialog blocks the click until it
		// is approved.
		Gui.answer(d -> {
			JFileChooser chooser = Gui.all(d, JFileChooser.class).get(0);
			chooser.setSelectedFiles(new File[] {x, y});
			chooser.approveSelection();
		});
		// Root null searches every showing window, which covers wherever the popup item is shown.
		Gui.click(null, "Local file...");
		// Chosen files keep their full paths and follow the target files.
		assertEquals(Arrays.asList(new File("a.docx"), new File("b.docx"), x, y), Gui.entries(list));
	}

	@Test
	public void listsTheTargetFolderWhenThereIsNoTargetNative() throws Exception {
		// Only target exists here, so the fallback folder is listed.
		tmp.newFolder("proj", "target");
		tmp.newFile("proj/target/c.docx");
		assertEquals(Collections.singletonList(new File("c.docx")), Gui.entries(open("proj")));
	}
}
