package dgt.jwizard;

import dgt.jwizard.ui.JWizard;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drives the program's windows from the tests as a user would, and starts the stand-ins of stubs/.
 */
public class Gui {
	/**
	 * Starts the program on the shipped settings, with the projects in dir and the given key/value
	 * changes, and returns its main window.
	 */
	public static JWizard start(File dir, String... changes) throws Exception {
		Properties settings = new Properties();
		try (FileInputStream in = new FileInputStream("jwizard.properties")) {
			settings.load(in);
		}
		settings.setProperty("Paths.OmegaTprojetsPath", dir.getPath());
		// changes alternate key and value; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < changes.length; i += 2) settings.setProperty(changes[i], changes[i + 1]);
		// GLOBAL_CONFIG is static and load only adds keys, so a key set by an earlier start in the
		// same run stays unless overwritten.
		File file = new File(dir, "test.properties");
		try (FileOutputStream out = new FileOutputStream(file)) {
			settings.store(out, null);
		}
		JWizard.main(new String[] {file.getPath()});
		return window(JWizard.class);
	}

	/** The showing window of that class */
	public static <T extends Window> T window(Class<T> type) {
		// Disposed and hidden windows are skipped; with several showing, the first listed is
		// returned, and null when none shows.
		for (Window w : Window.getWindows()) if (type.isInstance(w) && w.isShowing()) return type.cast(w);
		return null;
	}

	public static void closeAll() {
		// Disposed windows stop showing, so window and all ignore them in the next test.
		for (Window w : Window.getWindows()) w.dispose();
	}

	/** Every component of that class under root, or under every showing window when root is null */
	public static <T extends Component> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (root == null) {
			// Window.getWindows also lists hidden and disposed windows, hence the isShowing check.
			for (Window w : Window.getWindows()) if (w.isShowing()) found.addAll(all(w, type));
			return found;
		}
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) found.add(type.cast(c));
			// Containers that match are searched too, so components are found at any depth.
			if (c instanceof Container) found.addAll(all((Container) c, type));
		}
		return found;
	}

	public static List<Object> entries(JList<?> list) {
		List<Object> entries = new ArrayList<>();
		for (int i = 0; i < list.getModel().getSize(); i++) entries.add(list.getModel().getElementAt(i));
		return entries;
	}

	public static AbstractButton button(Container root, String text) {
		for (AbstractButton b : all(root, AbstractButton.class)) if (text.equals(b.getText())) return b;
		// Matches the first button in component order whose text, mnemonic removed, equals text
		// exactly.
		throw new AssertionError("no button " + text);
	}

	/** Clicks the button on the event thread and returns once its action, dialogs included, is over */
	public static void click(Container root, String text) throws Exception {
		AbstractButton b = button(root, text);
		// A modal dialog opened by the action keeps invokeAndWait from returning until it closes,
		// so answer must be called before click.
		SwingUtilities.invokeAndWait(b::doClick);
	}

	public static Consumer<JDialog> press(String text) {
		return d -> button(d, text).doClick();
	}

	/**
	 * Answers the next dialogs, one step each, in the order they show; returns the messages of the
	 * option panes among them.
	 */
	@SafeVarargs
	public static List<String> answer(Consumer<JDialog>... steps) {
		// Filled by the answering thread while the test reads it, hence the synchronized list.
		List<String> messages = Collections.synchronizedList(new ArrayList<>());
		Thread answering = new Thread(() -> {
			List<Window> answered = new ArrayList<>();
			for (Consumer<JDialog> step : steps) {
				JDialog dialog = null;
				// Polls every 50 ms for up to 20 s for a showing dialog not yet answered.
				for (long end = System.currentTimeMillis() + 20000; dialog == null && System.currentTimeMillis() < end; sleep(50)) {
					for (Window w : Window.getWindows()) {
						if (w instanceof JDialog && w.isShowing() && !answered.contains(w)) dialog = (JDialog) w;
					}
				}
				// After a wait with no dialog the remaining steps are dropped without error.
				if (dialog == null) return;
				answered.add(dialog);
				// The messages are read before the step runs, while the pane still shows them.
				for (JOptionPane pane : all(dialog, JOptionPane.class)) messages.add(String.valueOf(pane.getMessage()));
				JDialog shown = dialog;
				// The step runs on the event thread, where Swing components must be touched.
				SwingUtilities.invokeLater(() -> step.accept(shown));
			}
		});
		// A daemon thread still waiting for a dialog does not keep the JVM alive.
		answering.setDaemon(true);
		answering.start();
		return messages;
	}

	/** A port of 127.0.0.1 that nothing listens on */
	public static int freePort() throws Exception {
		// Port 0 lets the system pick a free port; it is released on return so the stub can bind
		// it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Starts stubs/NAME.java as its own process, as the README does, with its output in out, and
	 * waits until it listens.
	 */
	public static Process stub(File out, String name, String... args) throws Exception {
		// Runs the stub in source-file mode with the tests' own Java, from the current folder.
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "stubs/" + name + ".java"));
		command.addAll(List.of(args));
		Process stub = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
		// Waits up to 60 s for the stub's "listening" line and fails at once if the process exits
		// first.
		for (long end = System.currentTimeMillis() + 60000; !read(out).contains("listening"); sleep(100)) {
			if (!stub.isAlive() || System.currentTimeMillis() > end) throw new AssertionError(name + " did not start: " + read(out));
		}
		return stub;
	}

	public static String read(File file) throws Exception {
		// A file not written yet reads as "", not as an error.
		return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
