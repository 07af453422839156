/*
 * Tests sending to Tradesk end to end. Each test creates proj/target-native holding one
 * dossier-named file and starts TradeskStub as its own process on a free port. It then starts the
 * program on the temporary folder, points http.CATproxy.url at the stub and opens the Euramis
 * window. Dialogs are answered by Gui.answer's background thread, which must be set up before the
 * blocking click. The checks read the stub's printed lines, the main window's message area and
 * proj/SendToTradesk.log.
 */
package dgt.jwizard.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dgt.jwizard.Gui;
import dgt.jwizard.ui.EuramisWindow;
import dgt.jwizard.ui.JWizard;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SendToTradeskSoapTest {
	/**
	 * A file name the program accepts as a dossier name, unlike notes.txt in the second test.
	 */
	private static final String DOSSIER = "ABC-2023-00012-01-02-EN-TRA-03.docx";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Takes the stub's merged output, where it prints lines such as "added DOC1 name 3 bytes".
	 */
	private File stubOut;
	private Process stub;
	private JWizard main;
	private EuramisWindow euramis;

	@Before
	public void project() throws Exception {
		tmp.newFolder("proj", "target-native");
		// The content "one" is 3 bytes, which is why the assertions expect "3 bytes".
		Files.write(new File(tmp.getRoot(), "proj/target-native/" + DOSSIER).toPath(), "one".getBytes());
		stubOut = tmp.newFile("stub.out");
	}

	@After
	public void close() {
		Gui.closeAll();
		stub.destroy();
	}

	// Starts the stand-in, then the program with these settings, and opens the Euramis window
	private void open(String stubAuth, String... settings) throws Exception {
		int port = Gui.freePort();
		// Without stubAuth the stub checks no authorization; with user:pass it faults on any
		// request not carrying exactly that Basic header.
		stub = stubAuth == null ? Gui.stub(stubOut, "TradeskStub", "" + port) : Gui.stub(stubOut, "TradeskStub", "" + port, stubAuth);
		main = Gui.start(tmp.getRoot(), settings);
		// Set after main has loaded the settings file, so it overrides the shipped value in the
		// shared properties.
		JWizard.GLOBAL_CONFIG.setProperty("http.CATproxy.url", "http://127.0.0.1:" + port + "/tradesk");
		main.fdProject.setText("proj");
		// The Euramis window reads fdProject when it is built, so the project name must be set
		// before this click.
		Gui.click(main, "Euramis");
		euramis = Gui.window(EuramisWindow.class);
	}

	@SuppressWarnings("unchecked")
	private List<String> send(String... answers) throws Exception {
		// Registered before the click, because Gui.click waits until the action and its dialogs
		// are over. Each answer presses one button in the next dialog shown.
		List<String> messages = Gui.answer(Arrays.stream(answers).map(Gui::press).toArray(Consumer[]::new));
		Gui.click(euramis, "Send to Tradesk");
		return messages;
	}

	@Test
	public void addsThenReplacesAfterYes() throws Exception {
		open(null);
		// An empty file outside the target folder, put straight into the model without the
		// chooser, hence "0 bytes".
		File local = tmp.newFile("XYZ-2024-00001-01-01-EN-TRA-01.txt");
		((DefaultListModel<File>) euramis.finalizeListBox.getModel()).addElement(local);
		// The stub holds no documents yet, so nothing is asked and both files are added as DOC1
		// and DOC2 in list order.
		send();
		assertTrue(Gui.read(stubOut).contains("added DOC1 " + DOSSIER + " 3 bytes"));
		assertTrue(Gui.read(stubOut).contains("added DOC2 " + local.getName() + " 0 bytes"));
		assertTrue(main.msgArea.getText().endsWith("has  been added in TraDesk\n2/2 files sent OK, 0 failed"));
		assertTrue(Gui.read(new File(tmp.getRoot(), "proj/SendToTradesk.log")).contains("<docUID>DOC2</docUID>"));

		// Now the stub finds both references, so one question is shown for each file. Two Yes
		// answers give two messages and two replacements.
		assertEquals(2, send("Yes", "Yes").size());
		assertTrue(Gui.read(stubOut).contains("replaced DOC1 " + DOSSIER + " 3 bytes"));
		assertTrue(Gui.read(stubOut).contains("replaced DOC2 " + local.getName()));
		assertTrue(main.msgArea.getText().endsWith("been replaced in TraDesk\n2/2 files sent OK, 0 failed"));
	}

	@Test
	public void aNameThatIsNoDossierNameFailsAndTheOthersGoOn() throws Exception {
		// An extra file that is not a dossier name: it fails and is logged, while the dossier file
		// is still added.
		tmp.newFile("proj/target-native/notes.txt");
		open(null);
		send();
		assertTrue(Gui.read(stubOut).contains("added DOC1 " + DOSSIER));
		assertTrue(main.msgArea.getText().contains("notes.txt has not  been added"));
		assertTrue(main.msgArea.getText().endsWith("1/2 files sent OK, 1 failed"));
		assertTrue(Gui.read(new File(tmp.getRoot(), "proj/SendToTradesk.log")).contains("Not a valid Tradesk dossier name: notes.txt"));
	}

	@Test
	public void noOrClosingTheQuestionLeavesThePresentFileAndIsNotCountedAsSent() throws Exception {
		open(null);
		send();
		// Declining counts as neither sent nor failed: 0/1 sent, 0 failed.
		send("No");
		assertFalse(Gui.read(stubOut).contains("replaced"));
		assertTrue(main.msgArea.getText().endsWith("has not  been replaced in TraDesk\n0/1 files sent OK, 0 failed"));

		// Closing the question window behaves like No.
		Gui.answer(d -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
		Gui.click(euramis, "Send to Tradesk");
		assertFalse(Gui.read(stubOut).contains("replaced"));
		assertTrue(main.msgArea.getText().endsWith("0/1 files sent OK, 0 failed"));
	}

	// Fills the credentials dialog, if that is the dialog shown, and presses OK
	private static Consumer<JDialog> logIn(String user, String pass) {
		return d -> {
			// JPasswordField is a JTextField, so the password field gets pass and every other text
			// field gets user.
			for (JTextField field : Gui.all(d, JTextField.class)) field.setText(field instanceof JPasswordField ? pass : user);
			Gui.button(d, "OK").doClick();
		};
	}

	@Test
	public void askSendsTheCredentialsGivenAndAsksAgainAfterAFailure() throws Exception {
		open("me:secret", "http.secure", "ask");
		// Cancelling the credentials dialog sends nothing and writes no summary.
		send("Cancel");
		assertFalse(Gui.read(stubOut).contains("added"));
		assertEquals("", main.msgArea.getText());

		// Wrong credentials bring an error pane answered with OK; the next click asks for
		// credentials again.
		List<String> messages = Gui.answer(logIn("me", "wrong"), Gui.press("OK"));
		Gui.click(euramis, "Send to Tradesk");
		assertEquals(Collections.singletonList("Could not authenticate, please check user/password"), messages);
		Gui.answer(logIn("me", "secret"));
		Gui.click(euramis, "Send to Tradesk");
		assertTrue(Gui.read(stubOut).contains("added DOC1 " + DOSSIER));
	}

	@Test
	public void wrongCredentialsStopTheBatch() throws Exception {
		// In config mode the credentials come from the settings, here with a wrong password.
		open("me:secret", "http.secure", "config", "http.CATproxy.user", "me", "http.CATproxy.pass", "wrong");
		// One error message and nothing added: the summary line is never written, so the batch
		// stopped at the first failure.
		assertEquals(Collections.singletonList("Could not authenticate, please check user/password"), send("OK"));
		assertFalse(Gui.read(stubOut).contains("added"));
		assertFalse(main.msgArea.getText().contains("files sent OK"));
	}
}
