/*
 * Builds a three-column window for shared memories kept on a REST server, using settings and
 * selections read from the main window. The left column lists the server's memories and links one
 * to the current project, the middle column lists memories already linked, and the right column
 * lists owned memories that can be dropped. Every server call goes through buildUrl, and every
 * link is a properties file at the path from memoryFileName, so both depend on the main window's
 * project field and language pair at the moment of the call. Connecting downloads that file,
 * creating the memory on the server first if the download fails. Disconnecting deletes the file,
 * and deleting drops the memory on the server and then removes it from the lists.
 */
package dgt.jwizard.ui;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.openide.awt.Mnemonics;

/**
 * The panel to interact with TeamBase
 */

@SuppressWarnings("serial")
public class TeambaseWindow extends JFrame {

	private JWizard mainWindow;
	private JList<String> sharedList;
	private JList<String> projMemList;
	private JList<String> ownMemList;
	private JTextField sharedChoice;
	private JTextField projMemChoice;
	private JTextField ownMemChoice;
	/**
	 * Holds the read/write mode for the next connection from the left column; ConnectToSelected
	 * reads its label, not a separate flag.
	 */
	private JButton modeBtn;
	/**
	 * Shows and edits the update mode stored in the selected linked memory's properties file.
	 */
	private JButton cModeBtn;

	public TeambaseWindow(JWizard mainWindow) {
		super("TeamBase Memories");
		this.mainWindow = mainWindow;
		setIconImage(new ImageIcon(getClass().getResource("/dgt/jwizard/ui/smiley-write.png")).getImage());
		setBounds(0, 0, 1080, 480);
		// With a null layout each component is placed only by its setBounds call: columns start at
		// x 5, 355 and 705, lists fill y 20 to 380, and the fields and buttons sit below them.
		getContentPane().setLayout(null);
		/********************************************************
		 * Shared Memories LHS 
		 ********************************************************/
		// List of memories available
		JLabel lAv=new JLabel("Available shared memories");
		getContentPane().add(lAv); 
		lAv.setBounds(5, 5, 345, 15);
		sharedList = new JList<String>(new DefaultListModel<String>());
		JScrollPane scroll;
		getContentPane().add(scroll=new JScrollPane(sharedList));
		scroll.setBounds(3, 20, 345, 360);
		// Chosen memory
		sharedChoice = new JTextField();
		getContentPane().add(sharedChoice);
		sharedChoice.setBounds(5, 382, 200, 25);
		// The choice field stays editable, so a name typed here that is not on the server reaches
		// Connect, which then creates it.
		sharedList.addListSelectionListener((ev)->{if(sharedList.getSelectedIndex()>=0) sharedChoice.setText(sharedList.getModel().getElementAt(sharedList.getSelectedIndex()));});
		// Default read mode
		modeBtn=SwingUtils.createButton(getContentPane(), "Re&ad/Write", "", new Rectangle(209, 382, 138, 25), null,(ev)->{
			// Mnemonics strips the ampersand, so getText returns "Read" or "Read/Write", and later
			// code tests for "Write" to get the mode.
			if(modeBtn.getText().contains("Write")) Mnemonics.setLocalizedText(modeBtn, "R&ead");
			else Mnemonics.setLocalizedText(modeBtn, "R&ead/Write");
		});
		// Connect button 
		SwingUtils.createButton(getContentPane(), "Connect &To Shared", "", new Rectangle(5, 412, 343, 25), null, this::Connect);
		// Get list of available memories and own memories
		Set<String> ownedMemoriesSet=new TreeSet<String>();
		try {
			// Each response line holding name='...' adds that name to the left list, and lines
			// also marked is-owner='true' add it upper-cased to a TreeSet, so the owned list comes
			// out sorted with case-only duplicates merged.
			Pattern PTN_NAME=Pattern.compile("name='(.+?)'");
			Pattern PTN_OWN=Pattern.compile("is-owner='true'");
			DefaultListModel<String> model=(DefaultListModel<String>)sharedList.getModel();
	        try (BufferedReader reader = new BufferedReader( new InputStreamReader( (new URL(buildUrl("list",sharedChoice))).openStream()))) {  
	            String line;  
	            while ((line = reader.readLine()) != null) { 
	            	Matcher m=PTN_NAME.matcher(line);
	            	if(m.find()) model.addElement(m.group(1));
	            	if(PTN_OWN.matcher(line).find()) ownedMemoriesSet.add(m.group(1).toUpperCase());
	            }
	        }
		} catch(Exception ex) {
			JOptionPane.showMessageDialog(null,ex.getMessage(),"get memories:"+ex.getClass(),JOptionPane.ERROR_MESSAGE);
		}
		
		/********************************************************
		 * Shared Memories connected to current project section
		 ********************************************************/
		// List of connected memories
		JLabel lProjMem=new JLabel("Shared memories linked to my project");
		getContentPane().add(lProjMem); 
		lProjMem.setBounds(355, 5, 345, 15);
		projMemList = new JList<String>(new DefaultListModel<String>());
		getContentPane().add(scroll=new JScrollPane(projMemList));
		scroll.setBounds(353, 20, 345, 360);
		// Chosen shared memory
		projMemChoice = new JTextField();
		getContentPane().add(projMemChoice);
		projMemChoice.setBounds(355, 382, 200, 25);
		// Not editable, so Disconnect only ever acts on a name picked from the linked list.
		projMemChoice.setEditable(false);
		projMemList.addListSelectionListener((ev)->{
			if(projMemList.getSelectedIndex()>=0) {
				projMemChoice.setText(projMemList.getModel().getElementAt(projMemList.getSelectedIndex()));
				
				// Show the update mode stored in the memory's properties file
				String memoryFile = memoryFileName(projMemList.getModel().getElementAt(projMemList.getSelectedIndex()));
				try (FileInputStream fis = new FileInputStream(memoryFile)) {
					Properties prop = new Properties();
					prop.load(fis);
					// A missing update property counts as read/write, because only an explicit
					// "false" selects Read; an unreadable file leaves the button label as it was.
					if(!("false".equalsIgnoreCase(prop.getProperty("update")))) {
						Mnemonics.setLocalizedText(cModeBtn, "Re&ad/Write");
					} else {
						Mnemonics.setLocalizedText(cModeBtn, "R&ead");
					}        				
				} catch (Exception ignore) {
				} 
				
		}});
		// Connected memory read mode
		cModeBtn=SwingUtils.createButton(getContentPane(), "Re&ad/Write", "", new Rectangle(559, 382, 138, 25), null,(ev)->{
			// The label is toggled before the file is written so the stored value matches the new
			// label: "Read/Write" becomes "R&ead" and stores update=false.
			if(cModeBtn.getText().contains("Write")) Mnemonics.setLocalizedText(cModeBtn, "R&ead");
			else Mnemonics.setLocalizedText(cModeBtn, "Re&ad/Write");
			// With nothing selected only the label changes and no file is touched.
			if(projMemList.getSelectedIndex()<0) return;
			String memoryFile = memoryFileName(projMemList.getModel().getElementAt(projMemList.getSelectedIndex()));
			// UPDATE= field in omegaT project main file
			try {
				Properties prop = new Properties();
				try(FileInputStream fis = new FileInputStream(memoryFile)) {
					prop.load(fis);
				}
				// Other properties loaded from the file are kept; only update is rewritten.
				prop.setProperty("update", Boolean.toString(cModeBtn.getText().contains("Write")));
				try(FileOutputStream fos = new FileOutputStream(memoryFile)) {
					prop.store(fos, "");
				}
			} catch (Exception ignore) {
			}
		});
		// Disconnect button
		JButton disconnectBtn = SwingUtils.createButton(getContentPane(), "Disconnect &From Shared", "", new Rectangle(355, 412, 343, 25), null, this::Disconnect);
		// Fill up list of shared available for the current pair
		try {
			// Linked memories are the files in the project's tm folder whose names end in the
			// current pair, e.g. the glob "*-EN-FR.properties".
			Path projPath = Paths.get(mainWindow.GLOBAL_CONFIG.getProperty("Paths.OmegaTprojetsPath")+File.separator+mainWindow.fdProject.getText().trim()+File.separator+"tm");
			String pattern="*-"+mainWindow.srcBox.getSelectedItem().toString()+"-"+mainWindow.traBox.getSelectedItem().toString()+".properties";
			DefaultListModel<String> model=(DefaultListModel<String>)projMemList.getModel();
		    try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(projPath,pattern)) {
		        for (Path p : dirStream) { 
		        	String name=p.getFileName().toString();
		        	// The file name is stripped back to the memory name: "mymem-EN-FR.properties"
		        	// cuts at the last dot to "mymem-EN-FR", then drops "-FR" and "-EN", leaving
		        	// "mymem". Using lastIndexOf keeps dots and hyphens inside the memory name.
		        	name=name.substring(0, name.lastIndexOf('.'));
		        	name=name.substring(0, name.lastIndexOf('-'));
		        	name=name.substring(0, name.lastIndexOf('-'));
		        	model.addElement(name);
		        }
		    }  
		} catch(NoSuchFileException nsf) {
			((DefaultListModel<String>)projMemList.getModel()).addElement("Project not opened");
			((DefaultListModel<String>)projMemList.getModel()).addElement("("+mainWindow.fdProject.getText()+")");
			// A missing tm folder is reported inside the list itself, and the list and Disconnect
			// button are disabled so the placeholder lines cannot be used as memory names.
			projMemList.setEnabled(false);
			disconnectBtn.setEnabled(false);
		} catch(Exception ex) {
			JOptionPane.showMessageDialog(null,ex.getClass()+":\n"+ex.getMessage(),"open connections list:alert",JOptionPane.ERROR_MESSAGE);
		}

		/********************************************************
		 * Shared Memories I own section
		 ********************************************************/
		// List of owned memories
		JLabel lOwnMem=new JLabel("Shared memories I own");
		getContentPane().add(lOwnMem); 
		lOwnMem.setBounds(705, 5, 345, 15);
		DefaultListModel<String> ownModel=new DefaultListModel<String>();
		ownMemList = new JList<String>(ownModel);
		getContentPane().add(scroll=new JScrollPane(ownMemList));
		scroll.setBounds(703, 20, 345, 360);
		// Filled here from the set built while reading the server list earlier in the constructor.
		for(String mem : ownedMemoriesSet)
			ownModel.addElement(mem);
		// Chosen owned memory
		ownMemChoice = new JTextField();
		getContentPane().add(ownMemChoice);
		ownMemChoice.setBounds(705, 382, 345, 25);
		ownMemChoice.setEditable(false);
		ownMemList.addListSelectionListener((ev)->{
			if(ownMemList.getSelectedIndex()>=0) 
				ownMemChoice.setText(ownMemList.getModel().getElementAt(ownMemList.getSelectedIndex()));
		});
		// Delete (drop) memory button
		SwingUtils.createButton(getContentPane(), "&Delete shared memory", "", new Rectangle(705, 412, 343, 25), null, this::Delete);
	}
	/**
	 * Builds <projects path>/<project>/tm/<name>-<src>-<tra>.properties, the reverse of the name
	 * stripping done when the linked list is filled; the same name gives a different file once the
	 * language pair changes.
	 */
	private String  memoryFileName(String memoryName){
	     return (mainWindow.GLOBAL_CONFIG.getProperty("Paths.OmegaTprojetsPath")+File.separator+mainWindow.fdProject.getText().trim()+File.separator+"tm"+File.separator+memoryName
	        +"-"+mainWindow.srcBox.getSelectedItem().toString()+
	        "-"+mainWindow.traBox.getSelectedItem().toString()+".properties") ;
	}
	/**
	 * Fills $src$, $tra$ and $projname$ in the configured command, taking the name, URL-encoded,
	 * from the given field.
	 */
	private String buildUrl(String cmd, JTextField memName) {
		// The template is looked up under "teambase.memrest.command." plus cmd, e.g. "list",
		// "createdb", "dropdb" or "OmegaT-tm", and appended to the server setting.
		String url=mainWindow.GLOBAL_CONFIG.getProperty("teambase.memrest.server")+mainWindow.GLOBAL_CONFIG.getProperty("teambase.memrest.command."+cmd);
		url=url.replace("$src$", mainWindow.srcBox.getSelectedItem().toString()).replace("$tra$", mainWindow.traBox.getSelectedItem().toString());
		url=url.replace("$projname$", URLEncoder.encode(memName.getText(), StandardCharsets.UTF_8));
		return url;
	}
	/**
	 * Any failure of the first connection, such as "Memory does not exist", is taken as a missing
	 * memory: createdb is called, the name is added to the owned list and the connection is tried
	 * again.
	 */
	private void Connect(ActionEvent ev) {
		try {
			ConnectToSelected();
		} catch(Exception ex) {
			try {
				// create the repository
		        try (BufferedReader reader = new BufferedReader( new InputStreamReader( (new URL(buildUrl("createdb",sharedChoice))).openStream()))) {  
		            String line;  
		            while ((line = reader.readLine()) != null) { 
		            	if(line.contains("failed")) { 
			            	// Gets the failure text from a quoted cause: for cause = 'db exists',
			            	// group 1 is the quote, the back-reference ends the match on the same
			            	// quote, and group 2 "db exists" becomes the error message.
			            	Matcher m=Pattern.compile("cause\\s*=\\s*(\\W)(.+)\\1").matcher(line);
			            	if(m.find()) throw new Exception(m.group(2));
		            	}
		            }
		        }
		        // move memory to owned tabs
				((DefaultListModel<String>)ownMemList.getModel()).addElement(sharedChoice.getText().toUpperCase());
		        // connect to newly created repository
				ConnectToSelected();
			} catch(Exception ex2) {
				JOptionPane.showMessageDialog(null,ex2.getMessage(),"connect:alert",JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	private void ConnectToSelected() throws Exception {
		String url = buildUrl("OmegaT-tm",sharedChoice);
		// Only an "update=true" already in the template is rewritten, so the mode applies only to
		// command templates that contain it.
		url=url.replace("update=true", "update=" + Boolean.toString(this.modeBtn.getText().contains("Write")));
        try (BufferedReader reader = new BufferedReader( new InputStreamReader( (new URL(url)).openStream()))) {  
            String projPath=memoryFileName(sharedChoice.getText());
            // The response is copied line by line into the memory's properties file, replacing any
            // earlier link file for the same name and pair.
            try(PrintWriter out=new PrintWriter(new FileOutputStream(projPath))) {
	            String line;  
	            while ((line = reader.readLine()) != null) { 
	            	if(line.contains("project not found")) {
	            		// No empty or partial file is left behind as a linked memory
	            		out.close();
	            		new File(projPath).delete();
	            		throw new Exception("Memory does not exist");
	            	}
	            	out.println(line);
	            }
            }
            File f=new File(projPath);
        	// A response with no lines leaves an empty file, which is deleted so it never shows up
        	// as a linked memory.
        	if(f.length()==0) {
        		f.delete();
        		throw new Exception("Could not build OmegaT file, maybe memory does not exist");
        	}
        }
        // The linked list is changed only after the file has been written, and a name already
        // present is not added again.
        if(!((DefaultListModel<String>)projMemList.getModel()).contains(sharedChoice.getText()))
        	((DefaultListModel<String>)projMemList.getModel()).addElement(sharedChoice.getText());
	}
	private void Disconnect(ActionEvent ev) {
		if(projMemChoice.getText()==null) return;
		if(projMemChoice.getText().trim().length()==0) return;
		try {
			// Deleting a missing file is not an error here; the message is shown only when a file
			// existed, but the name leaves the list either way.
			File f=new File(memoryFileName(projMemChoice.getText()));
			boolean exist=f.exists();
			f.delete();
			if(exist) mainWindow.msgArea.setText("Disconnected from TeamBase memory "+projMemChoice.getText());
			((DefaultListModel<String>)projMemList.getModel()).removeElement(projMemChoice.getText());
		} catch(Exception ex) {
			JOptionPane.showMessageDialog(null,ex.getClass()+":"+ex.getMessage(),"disconnect:alert",JOptionPane.ERROR_MESSAGE);
			ex.printStackTrace();
		}
	}
	/**
	 * On any server failure the dialog is shown and the method returns before any list or file is
	 * touched.
	 */
	private void Delete(ActionEvent ev) {
		if(ownMemChoice.getText()==null) return;
		if(ownMemChoice.getText().trim().length()==0) return;
		try {
	        try (BufferedReader reader = new BufferedReader( new InputStreamReader( (new URL(buildUrl("dropdb",ownMemChoice))).openStream()))) {  
	            String line;  
	            while ((line = reader.readLine()) != null) { 
	            	if(line.contains("failed")) { 
		            	Matcher m=Pattern.compile("cause\\s*=\\s*(\\W)(.+)\\1").matcher(line);
		            	if(m.find()) throw new Exception(m.group(2));
	            	}
	            }
	        }
		} catch(Exception ex) { JOptionPane.showMessageDialog(null,ex.getMessage(),"alert",JOptionPane.ERROR_MESSAGE); return; }
		// The owned list shows the name upper-cased; the other lists and the linked file keep its own case
		String memName=ownMemChoice.getText();
		// The chosen name is upper-case, so it is matched without case against the left and middle
		// lists to recover the stored spelling; the last match found wins, checking the linked
		// list after the shared list.
		for(JList<String> list : List.of(sharedList,projMemList))
			for(int i=0;i<list.getModel().getSize();i++)
				if(list.getModel().getElementAt(i).equalsIgnoreCase(memName)) memName=list.getModel().getElementAt(i);
        // Disconnect project from it
		projMemChoice.setText(memName);
		// Disconnect reads projMemChoice, so it is set first; it also deletes the link file and
		// removes the name from the linked list, which makes the later removal from that list a
		// no-op.
		Disconnect(ev); 
		// Remove from lists
		((DefaultListModel<String>)sharedList.getModel()).removeElement(memName);
		((DefaultListModel<String>)projMemList.getModel()).removeElement(memName);
		((DefaultListModel<String>)ownMemList.getModel()).removeElement(ownMemChoice.getText());
	}
}
