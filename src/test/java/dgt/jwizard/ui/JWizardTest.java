/*
 * Starts the program through main with one setting changed, then checks that the settings are
 * loaded and that the main window shows with its defaults.
 */
package dgt.jwizard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dgt.jwizard.Gui;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JWizardTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void close() {
		Gui.closeAll();
	}

	@Test
	public void mainLoadsTheSettingsAndShowsTheMainWindow() throws Exception {
		JWizard main = Gui.start(tmp.getRoot(), "http.secure", "ask");
		assertEquals("ask", JWizard.GLOBAL_CONFIG.getProperty("http.secure"));
		// Gui.start always points the projects path at the temporary folder.
		assertEquals(tmp.getRoot().getPath(), JWizard.GLOBAL_CONFIG.getProperty("Paths.OmegaTprojetsPath"));
		assertTrue(main.fdProject.isShowing() && main.msgArea.isShowing());
		// The constructor preselects EN as source and FR as target.
		assertEquals("EN", main.srcBox.getSelectedItem());
		assertEquals("FR", main.traBox.getSelectedItem());
		assertTrue(Gui.button(main, "TeamBase memories").isShowing() && Gui.button(main, "Euramis").isShowing());
	}
}
