package dgt.jwizard.ui;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.io.FileInputStream;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.openide.awt.Mnemonics;

/**
 * The main window: the project and its language pair, the status messages, and the ways to the
 * TeamBase and Euramis windows.
 */
@SuppressWarnings("serial")
public class JWizard extends JFrame {

	/** Every setting, loaded by main from jwizard.properties */
	public static final Properties GLOBAL_CONFIG = new Properties();
	/**
	 * The codes offered in both boxes; the defaults EN and FR set below must be among them, or
	 * setSelectedItem leaves BG selected.
	 */
	private static final String[] LANGUAGES = {"BG", "CS", "DA", "DE", "EL", "EN", "ES", "ET", "FI", "FR", "GA", "HR",
		"HU", "IT", "LT", "LV", "MT", "NL", "PL", "PT", "RO", "SK", "SL", "SV"};

	/** The project's folder name under Paths.OmegaTprojetsPath */
	public final JTextField fdProject = new JTextField();
	public final JComboBox<String> srcBox = new JComboBox<String>(LANGUAGES);
	public final JComboBox<String> traBox = new JComboBox<String>(LANGUAGES);
	public final JTextArea msgArea = new JTextArea();

	public JWizard() {
		super("JWizard");
		// Closing the main window ends the whole program, the TeamBase and Euramis windows with
		// it.
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setBounds(0, 0, 600, 400);
		getContentPane().setLayout(null);
		addLabelled("&Project:", fdProject, new Rectangle(5, 5, 300, 25));
		srcBox.setSelectedItem("EN");
		addLabelled("&Source:", srcBox, new Rectangle(310, 5, 130, 25));
		traBox.setSelectedItem("FR");
		addLabelled("Tar&get:", traBox, new Rectangle(445, 5, 130, 25));
		msgArea.setEditable(false);
		JScrollPane scroll = new JScrollPane(msgArea);
		getContentPane().add(scroll);
		scroll.setBounds(3, 50, 575, 270);
		// Each click opens a new window; one already open is not reused.
		SwingUtils.createButton(getContentPane(), "&TeamBase memories", "", new Rectangle(5, 330, 285, 25), null, (ev)->new TeambaseWindow(this).setVisible(true));
		SwingUtils.createButton(getContentPane(), "&Euramis", "", new Rectangle(295, 330, 283, 25), null, (ev)->new EuramisWindow(this).setVisible(true));
	}

	// The label sits above its field, and its mnemonic moves the focus to it
	private void addLabelled(String label, JComponent field, Rectangle bounds) {
		JLabel lField = new JLabel();
		Mnemonics.setLocalizedText(lField, label);
		lField.setLabelFor(field);
		getContentPane().add(lField);
		// The label takes 15 pixels on top and the field goes below: with y 5 and height 25 the
		// label spans 5 to 20 and the field 20 to 45.
		lField.setBounds(bounds.x, bounds.y, bounds.width, 15);
		getContentPane().add(field);
		field.setBounds(bounds.x, bounds.y + 15, bounds.width, bounds.height);
	}

	/**
	 * Loads the settings from the file named by the first argument, else jwizard.properties in
	 * the current folder, and shows the main window.
	 */
	public static void main(String[] args) throws Exception {
		// A missing or unreadable settings file throws here, before any window is shown.
		try (FileInputStream in = new FileInputStream(args.length > 0 ? args[0] : "jwizard.properties")) {
			GLOBAL_CONFIG.load(in);
		}
		// invokeAndWait makes main return only once the window shows, which Gui.start relies on
		// when it looks for it.
		EventQueue.invokeAndWait(()->new JWizard().setVisible(true));
	}
}
