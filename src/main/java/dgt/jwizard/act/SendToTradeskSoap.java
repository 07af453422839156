package dgt.jwizard.act;

import dgt.jwizard.ui.EuramisWindow;
import dgt.jwizard.ui.JWizard;
import dgt.lib.SoapCall;

import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.ListModel;

import org.w3c.dom.Document;

/**
 * Action to publish a list of files into Tradesk. 
 */
public class SendToTradeskSoap implements ActionListener
{
	private JWizard mainWindow;
	private EuramisWindow euramisWin;
	
	public SendToTradeskSoap(JWizard mainWindow,EuramisWindow ew)
	{
		this.mainWindow=mainWindow;
		this.euramisWin=ew;
	}
	
	public void LogToMain(String s)
	{
		mainWindow.msgArea.setText(mainWindow.msgArea.getText()+"\n"+s);
	}
	
	/**
	 * Tradesk dossier file name pattern. Groups:
	 * 1 requester, 2 year, 3 number, 4 version, 5 part, 6 optional subpart,
	 * 7 language, 8 document type, 9 subpart, 10 format
	 */
	private static final Pattern DOSSIER_PTN =
			Pattern.compile("^(\\w+)-(\\d{4})-(\\d{5})-(\\d\\d)-(\\d\\d)(?:-(\\d\\d))?-([A-Z]{2})-([A-Z]{3})-(\\d\\d)\\.(\\w+)");

	private SoapCall caller=null;	

	//----------------------------------------------------------------------------------
	// SendToTradeskSoap.actionPerformed
	// Send the list of files in finalizeListBox to Tradesk
	//----------------------------------------------------------------------------------
	public void actionPerformed(ActionEvent ev)
	{
		try {
			SendToTradeskServer();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(euramisWin,e.getMessage(),"alert",JOptionPane.ERROR_MESSAGE);
		}
	}
	
	private void SendToTradeskServer() throws Exception
	{
		// The caller is built once and reused on later clicks, so credentials asked for or read
		// here stay in force until the window is recreated or authentication fails.
		if(caller==null) {
			if("config".equalsIgnoreCase(mainWindow.GLOBAL_CONFIG.getProperty("http.secure"))) {
				caller=new SoapCall(
					mainWindow.GLOBAL_CONFIG.getProperty("http.Namespace.eu"),
					mainWindow.GLOBAL_CONFIG.getProperty("http.CATproxy.url"),
					mainWindow.GLOBAL_CONFIG.getProperty("http.CATproxy.user"),
					mainWindow.GLOBAL_CONFIG.getProperty("http.CATproxy.pass")
					);
			} else if("ask".equalsIgnoreCase(mainWindow.GLOBAL_CONFIG.getProperty("http.secure"))) {
				final JDialog passDialog=new JDialog(euramisWin);
				passDialog.setTitle("Please give internet credentials");
				passDialog.setModal(true);
				Container pane=passDialog.getContentPane();
				pane.setLayout(new GridLayout(3,2));
				pane.add(new JLabel("User name:"));
				final JTextField fUser=new JTextField();
				pane.add(fUser);
				pane.add(new JLabel("Password:"));
				final JPasswordField fPass=new JPasswordField();
				pane.add(fPass);
				final JButton btnOk=new JButton("OK");
				final JButton btnCancel=new JButton("Cancel");
				pane.add(btnOk);
				pane.add(btnCancel);
				btnCancel.addActionListener(ev->passDialog.setVisible(false));
				btnOk.addActionListener(ev->{
					passDialog.setVisible(false);
					caller=new SoapCall(
							mainWindow.GLOBAL_CONFIG.getProperty("http.Namespace.eu"),
							mainWindow.GLOBAL_CONFIG.getProperty("http.CATproxy.url"),
							fUser.getText(),fPass.getText()
						);
				});
				passDialog.setBounds(euramisWin.getX()+100,euramisWin.getY()+100,500,120);
				// The dialog is modal, so this blocks until OK or Cancel; only OK sets caller,
				// which is why a null caller afterwards means the user cancelled.
				passDialog.setVisible(true);
				if(caller==null) return;
			} else {
				caller=new SoapCall(
					mainWindow.GLOBAL_CONFIG.getProperty("http.Namespace.eu"),
					mainWindow.GLOBAL_CONFIG.getProperty("http.CATproxy.url")
					);
			}
		}
		ListModel<File> model=euramisWin.finalizeListBox.getModel();
		File targetPath=new File(mainWindow.GLOBAL_CONFIG.getProperty("Paths.OmegaTprojetsPath")+File.separator+
			mainWindow.fdProject.getText()+File.separator+"target-native");
		// Falls back to the "target" folder when "target-native" is absent; the log is always
		// written next to whichever folder is used.
		if(!targetPath.exists()) targetPath=new File(targetPath.getParentFile(),"target");
		PrintStream tradeskLog=new PrintStream(targetPath.getParentFile().getPath()+File.separator+"SendToTradesk.log");
		tradeskLog.println("Sending files from "+targetPath+" to Tradesk");
		mainWindow.msgArea.setText("Sending files to Tradesk");
		Document result;
		int success=0,failed=0;

		for(int i=0;i<model.getSize();i++)
		{
			File f=model.getElementAt(i);
			// Relative list entries are resolved against the chosen target folder, absolute ones
			// are sent as they are.
			if(!f.isAbsolute()) {
				f=new File(targetPath,f.getPath());
			}
			// A null or blank UID means no match (or a failed search), so the file is added rather
			// than replaced.
			String docUid=GetDocUid(f);
			tradeskLog.println("For file "+f+", doc uid = "+docUid);
			result=null;
			try {
				if( (docUid==null) || (docUid.trim().length()==0)) { // does not exist
					result=TradeskAdd(f);
				} else {
					result=TradeskReplace(f, docUid);
				}
				// A declined replace gives no result, so it is not counted as sent.
				if(result!=null) success++;
			} catch(Exception e) {
				// An authentication failure aborts the whole batch, since every later call would
				// fail the same way; the caller is dropped so that the next click builds it again.
				if(e.getMessage().contains("thentication")) {
					JOptionPane.showMessageDialog(euramisWin,"Could not authenticate, please check user/password","alert",JOptionPane.ERROR_MESSAGE);
					tradeskLog.close();
					caller=null;
					return;
				}
				tradeskLog.println(""+f+": Exception: "+e);
				failed++;			
			} finally {
				tradeskLog.println("Call result:");
				if(result==null) tradeskLog.println("null"); else SoapCall.dump(result, tradeskLog);
				LogToMain(f.getName()+" has "+(result==null ? "not ":"")+
						" been "+((docUid==null) || (docUid.trim().length()==0)?"added":"replaced")+" in TraDesk");
			}
		}
		LogToMain(""+success+"/"+model.getSize()+" files sent OK, "+failed+" failed");
		tradeskLog.println("OK:"+success+"; failed:"+failed+"; total: "+model.getSize());
		tradeskLog.close();
	}
	
	/*
	 * Builds the Tradesk request parameters from the parts of the dossier file name.
	 */
	private Map<String,Object> FileToTradeskParams(File f, boolean withName) throws Exception
	{
		// find() anchors on "^" but not the end, so trailing text after the format is tolerated.
		// Example: "ABC-2023-00012-01-02-EN-TRA-03.docx" gives version 01, part 02, subpart 03,
		// language EN, type TRA, format docx.
		Matcher dossierMatch=DOSSIER_PTN.matcher(f.getName());
		if(!dossierMatch.find()) throw new Exception("Not a valid Tradesk dossier name: "+f.getName());
		Map<String,String> reqRef=new HashMap<>(); 
		reqRef.put("requester",dossierMatch.group(1));
		reqRef.put("year",dossierMatch.group(2));
		reqRef.put("number",dossierMatch.group(3));
		Map<String,Object> cmdRef=new HashMap<>();
		cmdRef.put("requestReference",reqRef);
		cmdRef.put("version",dossierMatch.group(4));
		reqRef.put("part",dossierMatch.group(5));
		// The subpart comes from the optional group after the part when present, otherwise from
		// the group before the extension.
		if((dossierMatch.group(6)!=null) && (dossierMatch.group(6).length()==2)) 
			cmdRef.put("subpart",dossierMatch.group(6));
		else
			cmdRef.put("subpart",dossierMatch.group(9));
		cmdRef.put("language",dossierMatch.group(7));
		cmdRef.put("documentType",dossierMatch.group(8));
		reqRef.put("requestType","TRA");
		if(withName) {
			cmdRef.put("filename",f.getName());
			cmdRef.put("format",dossierMatch.group(10));
		}
		return cmdRef;
	}

	private String GetDocUid(File f)
	{
		// Searches the document in Tradesk; returns its doc UID, or null if not found or on error
		try {
			// Searching uses name parts only, without filename or format, so versions of a dossier
			// in another format still match.
			return SoapCall.findElementContent(caller.call("searchDocuments", FileToTradeskParams(f,false), null),"docUID|documentUID");
		} catch(Exception e) {
			return null;
		}
		
	}

	private Document TradeskAdd(File f) throws Exception
	{
		LogToMain("Adding "+f.getName()+" to TRADESK");
		
		Map<String,Object> cmdRef=FileToTradeskParams(f,true);
		cmdRef.put("username",System.getProperty("user.name"));
		cmdRef.put("file",encodeFile(f));
		return caller.call("addDocument",cmdRef,null);
	}
	
	private Document TradeskReplace(File f, String docUid) throws Exception
	{
		// Any answer but Yes (No, or the dialog closed) returns null: the upload is skipped, and the
		// caller does not count it as sent.
		if(JOptionPane.showConfirmDialog(mainWindow,f.getName()+"\n is already present in TRADESK!\n Would you replace it?","Ext: Send to TRADESK",JOptionPane.YES_NO_OPTION)!=JOptionPane.YES_OPTION)
			return null;
		LogToMain("Replacing "+f.getName()+" into TRADESK");
		Map<String,Object> cmdRef=new HashMap<>();
		cmdRef.put("username",System.getProperty("user.name"));
		cmdRef.put("file",encodeFile(f));
		cmdRef.put("filename",f.getName());
		cmdRef.put("documentUID",docUid);
		return caller.call("replaceDocument",cmdRef,null);
	}
	

	private String encodeFile(File theFile) throws IOException
	{
	    try (InputStream inStream = new FileInputStream(theFile))
	    {
	        // The whole file is loaded into memory; lengths over Integer.MAX_VALUE bytes do not
	        // fit this cast.
	        byte[] fileContent = new byte[(int)theFile.length()];
	        // A single read may fill fewer bytes than requested; any unread tail stays
	        // zero and is encoded as such.
	        inStream.read(fileContent);
	        return Base64.getEncoder().encodeToString(fileContent);
	    }
	}

}
