/*
 * Tests the TeamBase memories window against a single TeamBaseStub process, shared by the whole
 * class and started with SHARED1 as a memory the caller doesn't own. Server state carries over
 * from test to test, so assertions check containment rather than whole lists where other tests may
 * have added memories. Each test writes link files as proj/tm/NAME-EN-FR.properties and opens the
 * window on proj. It then works the window's three lists by index, and uses get to set up or
 * inspect the stub directly.
 */
package dgt.jwizard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dgt.jwizard.Gui;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TeambaseWindowTest {
	/**
	 * Lives for the whole class, since it holds the output of the stub started once.
	 */
	@ClassRule
	public static TemporaryFolder stubDir = new TemporaryFolder();
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String server;
	private static Process stub;
	private JWizard main;
	private TeambaseWindow window;
	// shared, linked to the project, owned
	@SuppressWarnings("rawtypes")
	private List<JList> lists;

	@BeforeClass
	public static void startStub() throws Exception {
		int port = Gui.freePort();
		// Names given at start are listed without is-owner, so SHARED1 counts as another user's
		// memory.
		stub = Gui.stub(stubDir.newFile(), "TeamBaseStub", "" + port, "SHARED1");
		server = "http://127.0.0.1:" + port + "/memrest";
	}

	@AfterClass
	public static void stopStub() {
		stub.destroy();
	}

	@After
	public void close() {
		Gui.closeAll();
	}

	/**
	 * The stub answers 200 even for failed commands, so a failure shows up only in the returned
	 * text, not as an exception.
	 */
	private static String get(String command) throws Exception {
		try (InputStream in = new URL(server + command).openStream()) {
			return new String(in.readAllBytes());
		}
	}

	/**
	 * The window is built on the click and reads fdProject, so the project is set first. The lists
	 * come in component-tree order.
	 */
	private void open(String project) throws Exception {
		main = Gui.start(tmp.getRoot(), "teambase.memrest.server", server);
		main.fdProject.setText(project);
		Gui.click(main, "TeamBase memories");
		window = Gui.window(TeambaseWindow.class);
		lists = Gui.all(window, JList.class);
	}

	/**
	 * The EN-FR suffix matches the main window's default source and target languages.
	 */
	private File linkedFile(String memory) {
		return new File(tmp.getRoot(), "proj/tm/" + memory + "-EN-FR.properties");
	}

	private File link(String memory, boolean update) throws Exception {
		File file = linkedFile(memory);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), ("name=" + memory + "\nupdate=" + update + "\n").getBytes());
		return file;
	}

	private String update(String memory) throws Exception {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(linkedFile(memory))) {
			p.load(in);
		}
		return p.getProperty("update");
	}

	private void select(int list, String name) throws Exception {
		// Runs on the event thread; the entry is chosen by its index in the list's current model.
		SwingUtilities.invokeAndWait(() -> lists.get(list).setSelectedIndex(Gui.entries(lists.get(list)).indexOf(name)));
	}

	@Test
	public void listsSharedOwnedAndLinkedMemories() throws Exception {
		get("/createdb?name=Mine1");
		link("LINKED", true);
		// A link file for another language pair, which must not appear among the linked memories.
		tmp.newFile("proj/tm/OTHERPAIR-EN-DE.properties");
		open("proj");
		// Mine1 is created here through the stub, so it is owned; SHARED1 is not.
		assertTrue(Gui.entries(lists.get(0)).containsAll(Arrays.asList("SHARED1", "Mine1")));
		assertEquals(Collections.singletonList("LINKED"), Gui.entries(lists.get(1)));
		// The owned list shows names upper-cased, so Mine1 appears as MINE1.
		assertTrue(Gui.entries(lists.get(2)).contains("MINE1"));
		assertFalse(Gui.entries(lists.get(2)).contains("SHARED1"));
	}

	@Test
	public void aProjectWithoutTmFolderIsNotOpened() throws Exception {
		open("nothere");
		// Without proj/tm the linked list holds only these two placeholder entries and is
		// disabled.
		assertEquals(Arrays.asList("Project not opened", "(nothere)"), Gui.entries(lists.get(1)));
		assertFalse(lists.get(1).isEnabled());
	}

	@Test
	public void connectsInReadThenReadWrite() throws Exception {
		new File(tmp.getRoot(), "proj/tm").mkdirs();
		open("proj");
		select(0, "SHARED1");
		// Each click toggles the mode button's caption. Connecting under Read writes update=false,
		// under Read/Write update=true.
		Gui.click(window, "Read/Write");
		Gui.click(window, "Connect To Shared");
		assertEquals("false", update("SHARED1"));
		// Connecting an already linked memory again rewrites its file but leaves a single entry.
		assertEquals(Collections.singletonList("SHARED1"), Gui.entries(lists.get(1)));
		Gui.click(window, "Read");
		Gui.click(window, "Connect To Shared");
		assertEquals("true", update("SHARED1"));
		assertEquals(Collections.singletonList("SHARED1"), Gui.entries(lists.get(1)));
	}

	@Test
	public void connectingAnUnknownMemoryCreatesIt() throws Exception {
		new File(tmp.getRoot(), "proj/tm").mkdirs();
		open("proj");
		// The first text field is taken to be the memory name; NEWMEM is not yet on the server.
		SwingUtilities.invokeAndWait(() -> Gui.all(window, JTextField.class).get(0).setText("NEWMEM"));
		Gui.click(window, "Connect To Shared");
		assertEquals("true", update("NEWMEM"));
		assertTrue(Gui.entries(lists.get(2)).contains("NEWMEM"));
		// The new memory is created on the server as owned by the caller.
		assertTrue(get("/list").contains("name='NEWMEM' is-owner='true'"));
	}

	@Test
	public void showsAndSwitchesTheModeOfALinkedMemory() throws Exception {
		link("LINKED", false);
		open("proj");
		select(1, "LINKED");
		// Connect's mode button still reads Read/Write, so "Read" is the linked memory's mode
		AbstractButton mode = Gui.button(window, "Read");
		// The position confirms that the Read button found is the one for the selected linked
		// memory.
		assertEquals(559, mode.getX());
		// Clicking switches the linked memory to Read/Write and rewrites its file with
		// update=true.
		SwingUtilities.invokeAndWait(mode::doClick);
		assertEquals("Read/Write", mode.getText());
		assertEquals("true", update("LINKED"));
	}

	@Test
	public void disconnectRemovesTheFileAndTheEntry() throws Exception {
		File file = link("LINKED", true);
		open("proj");
		select(1, "LINKED");
		Gui.click(window, "Disconnect From Shared");
		assertFalse(file.exists());
		assertEquals(Collections.emptyList(), Gui.entries(lists.get(1)));
		// The message area holds exactly this line, with nothing before it.
		assertEquals("Disconnected from TeamBase memory LINKED", main.msgArea.getText());
	}

	@Test
	public void deleteDropsAnOwnedMemoryEverywhere() throws Exception {
		// owned names show upper-cased, the file and the other lists keep the name's own case
		get("/createdb?name=DropMe");
		File file = link("DropMe", true);
		open("proj");
		select(2, "DROPME");
		Gui.click(window, "Delete shared memory");
		assertFalse(file.exists());
		// No list keeps the memory under either spelling.
		for (JList<?> list : lists) assertFalse(Gui.entries(list).contains("DropMe") || Gui.entries(list).contains("DROPME"));
		assertFalse(get("/list").contains("DropMe"));
	}

	@Test
	public void aFailedDeleteShowsTheServersCause() throws Exception {
		get("/createdb?name=GONE");
		new File(tmp.getRoot(), "proj/tm").mkdirs();
		open("proj");
		get("/dropdb?name=GONE");
		// GONE was dropped after the window loaded its lists, so it is still shown and selectable.
		select(2, "GONE");
		// The stub's failure cause is shown verbatim in one message pane.
		List<String> messages = Gui.answer(Gui.press("OK"));
		Gui.click(window, "Delete shared memory");
		assertEquals(Collections.singletonList("no memory GONE"), messages);
	}
}
