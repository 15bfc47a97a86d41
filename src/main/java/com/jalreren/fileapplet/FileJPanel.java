/*
 * Builds the panel that lists a document's files and sends new, changed or removed files to an
 * upload URL. Files arrive from a file chooser, a drop (plain file lists or the native
 * FileGroupDescriptor format, which goes through the Outlook helper), a scan script, or a polled
 * file-save check. Every path ends in addFiles, which updates the list and button state, and then
 * uploadFile, which starts an UploadThread. A Swing timer then polls that thread and restores the
 * buttons when it finishes. The uploadThread and timer fields are shared by all these paths, and
 * documentStatus LOCKED or READONLY blocks every path that changes the list.
 */
package com.jalreren.fileapplet;

import com.jalreren.fileapplet.filelist.FileListPanel;
import com.jalreren.fileapplet.outlook.Outlook;

import java.applet.AppletContext;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimerTask;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * main extended <code>JPanel </code> to show a list of all already uploaded files
 * with opportunity to upload
 * single file or multiple files by drag n drop
 * Button To Complete Upload and start Application when done
 * status and status Messages in the bottom Screen
 */

public final class FileJPanel extends JPanel implements ActionListener,DropTargetListener {
	
	/**
	 * Run modes passed in at start. Here only none and dragDropAndExit are tested: any mode other
	 * than none suppresses the JavaScript upLoaded callback after removals, and dragDropAndExit
	 * ends the process after a drop.
	 */
	public enum JnlpCommand { none, autoUpLoadAndExit,scanAndExit,commandAndExit,getTemplateAndExit,useTemplateAndExit,dragDropAndExit,dragDrop };
	
	private static final long serialVersionUID = 1000L;
	
	/**
	 * Used for the JavaScript callback after removals and passed on to UploadThread and the
	 * Outlook helper; it is only called when useAppletContext is true.
	 */
	protected  AppletContext appletContext = null;
	protected  String baseURL = null;
	protected  String uploadURL = null;
	protected  String downloadURL = null;
	protected  String miresXmlURL = null;
	protected  boolean singleFile=true;
	
	protected  JButton btnRemoveAll;
	protected  JButton btnRemove;
	protected  JButton btnBrowse;
	protected  JButton btnStop;
	protected  JButton btnApplication;
	protected  JButton btnTemplateDocs;
	protected  JButton btnScanButton;
	protected  JButton btnVersioning;
	protected  JButton btnUpload;

	private JFileChooser fileChooser = null;
	protected  FileListPanel fileListPanel=null;
	private JPanel buttonPanel;
	private JPanel progressPanel;
	protected JProgressBar progress=null;
	private JScrollPane statusPane=null;
	protected StatusTextArea status=null;
	protected Timer timer;
    /**
     * Delay in milliseconds of the repeating Swing timer that polls the upload thread, so the
     * finish check runs about every 120 ms.
     */
    private static final int TIMEOUT = 120;
    
    /**
     * Holds the most recently started upload; each uploadFile call replaces it, and the poll timer
     * and Stop button both read it through this field.
     */
    protected UploadThread uploadThread;
	protected boolean isNew=false; //set when files were added to the list
	protected boolean fileRemoved=false;// set when at least 1 file was removed
	protected boolean templateDocs=false;
	protected boolean scanButton=false;
	protected boolean versioning=false;
	protected String versioningFile="";
	private ResourceBundle applicationProperties=null;
	
	private String fileArchiveId=null;
	private String column=null;

	/**
	 * Background timer that runs Task; it is started in the constructor and restarted by
	 * prepareFileSave.
	 */
	private java.util.Timer fileSaveTimer=null; 
	
	/**
	 * Set by prepareFileSave and cleared by Task after fileSave finishes; isBusy reports true
	 * while it is set, so callers can wait for a pending save.
	 */
	boolean prepareFileSave=false;
	protected String documentStatus=null;
	
	private String allowExtensions=null;
	
	/**
	 * One-element array so the marker file created by uploadRemoved can be passed straight to
	 * uploadFile and reused on later removals.
	 */
	private File[] removeFile = new File[1];
	//drag'nDrop
	private SystemFlavorMap sfm=null;
	/**
	 * MIME flavors registered in the constructor for the native FileGroupDescriptor and
	 * FileContents formats; both stay null if that registration throws.
	 */
	private DataFlavor outlookFmFileGroupDescriptor=null;
	private DataFlavor outlookFmFileContents=null;
	private Locale locale=null;
	private String onOpenTemplate="";
	
	protected String userAgent="";

	protected JnlpCommand jnlpCommand=JnlpCommand.none;
	private String configString="";
	private boolean useAppletContext=false;

	public FileJPanel(String baseURL,String downloadURL, String uploadURL,
			String miresXmlURL,List links,
			List fileNamePrefixs,
			boolean singleFile,int debug,String documentStatus,boolean templateDocs,boolean scanButton,boolean versioning,
			AppletContext appletContext,String fileArchiveId,String column,String allowExtensions,String versioningFile,Locale locale, String userAgent,JnlpCommand jnlpCommand,boolean useAppletContext, String configString) {
		 
		// Stores all settings before building components, because initButtonPanel, setButtonState
		// and FileListPanel read these fields during construction.
		try {
			this.documentStatus=documentStatus;
			this.fileArchiveId=fileArchiveId;
			this.column=column;
			this.appletContext=appletContext;
			applicationProperties= ResourceBundle.getBundle("application", locale);

			this.baseURL=baseURL;
			this.uploadURL=uploadURL;
			this.downloadURL=downloadURL;
			this.miresXmlURL=miresXmlURL;
			this.singleFile=singleFile;
			this.allowExtensions=allowExtensions;
			this.templateDocs=templateDocs;
			this.scanButton=scanButton;
			this.versioning=versioning;
			this.versioningFile=versioningFile;
			this.locale=locale;
			this.userAgent=userAgent;
			this.jnlpCommand=jnlpCommand;
			this.useAppletContext=useAppletContext;
			this.configString=configString;
			try {
				// Maps the two native clipboard formats to InputStream-based flavors in the
				// default flavor map, so drop targets can ask for them by these flavor objects;
				// failures are ignored and leave the flavors null.
				this.outlookFmFileGroupDescriptor = new DataFlavor("application/x-file-list; class=java.io.InputStream");
				this.outlookFmFileContents        = new DataFlavor("application/x-file-contents; class=java.io.InputStream");
	            this.sfm = (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();
	            this.sfm.setFlavorsForNative("FileGroupDescriptor", new DataFlavor[] {outlookFmFileGroupDescriptor});
	            this.sfm.setFlavorsForNative("FileContents", new DataFlavor[] {outlookFmFileContents});
			} catch (Exception e) {
			}
			
			// Registers this panel as its own drop target, so dragEnter and drop receive copy or
			// move drags onto it.
			new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, this);
			GridBagLayout gridBagLayout = new GridBagLayout();
			this.setLayout(gridBagLayout ); 
			// split files to upload and already uploaded
			fileListPanel=new FileListPanel(this,singleFile,links,fileNamePrefixs,downloadURL,documentStatus,fileArchiveId,column,locale, userAgent,jnlpCommand,configString);
			// Layout grid: the file list spans rows 0 and 1 of column 0, the buttons sit at column
			// 1 row 0, the progress bar and Stop button share row 2, and the status area fills row
			// 3 across both columns.
			addComponent(this, gridBagLayout, fileListPanel, 0, 0, 1, 2, 1.0, 1.0 );
			
			//buttons for Browse/Remove/Remove All/Upload/Application
			initButtonPanel(singleFile,links);
			addComponent(this, gridBagLayout, buttonPanel, 1, 0, 1, 1, 0.0, 0.0 );
	
			//ProgressBar for file Transfer
			initProgressPanel();
			addComponent(this, gridBagLayout, progressPanel, 0, 2, 1, 1, 0.0, 0.0 );
	
			// a button to cancel file Transfer
			btnStop = new JButton(applicationProperties.getString("ButtonStop"));
			btnStop.setEnabled(false);
			btnStop.setVisible(false);
			btnStop.addActionListener(this);
			addComponent(this, gridBagLayout, btnStop, 1, 2, 1, 1, 0.0, 0.0 );
			
			//place a status field
			initStatus(debug);
			// The status pane and text area are created hidden in initStatus, so messages collect
			// there without being shown unless made visible elsewhere.
			addComponent(this, gridBagLayout, statusPane, 0, 3, 2, 1, 1.0, 1.0 );
			status.debug("downloadURL:"+downloadURL);
			try{
				// First run of Task after 3 seconds, then every 500 ms; Task does nothing until
				// prepareFileSave sets the flag.
				if (fileSaveTimer==null){
					fileSaveTimer=new java.util.Timer();		
					fileSaveTimer.schedule(new Task(), 3000, 500);
				} 
			}catch (Exception e){
			}
			
		} catch(Exception ee) {
			status.append("ERROR FileJPanel()  : "+ee.getMessage()+"\n");
		}
	}
//----------------------------------------------------------------------------
	//Routine to add a cell to the specified Container using GridBagLayout.
	void addComponent(Container cont,GridBagLayout gbl,Component c,
					   int x,int y,int width,int height,double weightx,double weighty)
	{
		// BOTH fill with the given weights: for example, weights 1.0/1.0 let the file list and
		// status take extra space, while 0.0 keeps buttons and progress at their preferred size.
		GridBagConstraints gbc=new GridBagConstraints();
		gbc.fill=GridBagConstraints.BOTH;
		gbc.gridx=x;gbc.gridy=y;gbc.gridwidth=width;gbc.gridheight=height;
		gbc.weightx=weightx;gbc.weighty=weighty;
		gbl.setConstraints(c,gbc);
		cont.add(c);
	}

	//--------------------------------------------------------------------------------------------------------
	/**
	 * helper Method to pass a message to the status text adding a linefeed
	 * @param message StringBuffer to pass a message
	 */
	public void infoMessage(StringBuffer message) {
		// Does nothing before initStatus has run; each message is preceded by a blank line.
		if(status!=null) {
			status.append("\n");
			status.append(message.toString()+"\n");
		}
	}

	public void infoMessage(String message) {
		if(status!=null) {
			status.append("\n");
			status.append(message+"\n");
		}
	}

	/**
	 * Initialize the buttons for browse, remove, remove all, upload and application
	 * and the optional buttons for templates, scanning and versioning
	 * if singleFile = false: a remove button is created as well
	 * if links == null or size equals 0: remove and remove all stay disabled
	 * 
	 * @param singleFile
	 * @param links
	 */
	private void initButtonPanel(boolean singleFile,List links) {
		// Four rows always exist (browse, remove all, upload, application); each enabled optional
		// button adds one, so templateDocs and versioning both true give a 6-row grid.
		int buttons=4;
		if (this.templateDocs){
			buttons=buttons+1;
		} // button for Document Templates
		if (this.scanButton){
			buttons=buttons+1;
		} // button for scanning
		if (this.versioning){
			buttons=buttons+1;
		} // button for versioning
		
		buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridLayout(buttons,1));

		// buttons for browse, remove and remove all	
		btnBrowse = new JButton(applicationProperties.getString("ButtonBrowse"));
		btnBrowse.setHorizontalAlignment(SwingConstants.LEFT);
		btnBrowse.addActionListener(this);
		btnBrowse.setEnabled(true);
		buttonPanel.add(btnBrowse);

		// The single-remove button is created only for multi-file panels; elsewhere btnRemove
		// stays null, which is why every use of it is null-checked.
		if (!singleFile){
			btnRemove = new JButton(applicationProperties.getString("ButtonRemove"));
			btnRemove.setEnabled(false);
			btnRemove.setHorizontalAlignment(SwingConstants.LEFT);
			btnRemove.addActionListener(this);
		}
		if (singleFile)
			btnRemoveAll = new JButton(applicationProperties.getString("ButtonRemoveAllSingleFile"));
			else
				btnRemoveAll = new JButton(applicationProperties.getString("ButtonRemoveAll"));

		btnRemoveAll.setEnabled(false);
		btnRemoveAll.setHorizontalAlignment(SwingConstants.LEFT);
		btnRemoveAll.addActionListener(this);
		buttonPanel.add(btnRemoveAll);
		
		// Add 2 Action Buttons Upload and Application
		
		btnUpload = new JButton(applicationProperties.getString("ButtonUpload"));
		// Upload starts hidden and disabled; enableUpload and the end of a failed upload are what
		// turn it on.
		btnUpload.setVisible(false);
		btnUpload.setEnabled(false);
		btnUpload.setHorizontalAlignment(SwingConstants.LEFT);
		btnUpload.addActionListener(this);
		buttonPanel.add(btnUpload);
		
		btnApplication = new JButton(applicationProperties.getString("ButtonApplication"));
		btnApplication.setVisible(true);
		btnApplication.setHorizontalAlignment(SwingConstants.LEFT);
		btnApplication.addActionListener(this);
		btnApplication.setEnabled(false);
		buttonPanel.add(btnApplication);
		
		// The optional buttons are always created so the rest of the class can call them without
		// null checks; only visibility, listener and panel membership depend on the flag.
		btnTemplateDocs = new JButton(applicationProperties.getString("ButtonTemplateDocs"));
		btnTemplateDocs.setVisible(templateDocs);
		if (templateDocs){
			btnTemplateDocs.setHorizontalAlignment(SwingConstants.LEFT);
			btnTemplateDocs.addActionListener(this);
			btnTemplateDocs.setEnabled(true);
			buttonPanel.add(btnTemplateDocs);
		}
		
		
		
		btnScanButton = new JButton(applicationProperties.getString("ButtonScanButton"));
		btnScanButton.setVisible(scanButton);
		if (scanButton){
			btnScanButton.setHorizontalAlignment(SwingConstants.LEFT);
			btnScanButton.addActionListener(this);
			btnScanButton.setEnabled(true);
			buttonPanel.add(btnScanButton);
		}
		
		btnVersioning = new JButton(applicationProperties.getString("ButtonVersioning"));
		btnVersioning.setVisible(versioning);
		if (versioning){
			btnVersioning.setHorizontalAlignment(SwingConstants.LEFT);
			btnVersioning.addActionListener(this);
			btnVersioning.setEnabled(true);
			buttonPanel.add(btnVersioning);
		}
		
		
		
		// Initial state: remove, remove-all and application are enabled only when the document
		// already has links.
		setButtonState(links!=null && links.size()>0);
	}
	
//----------------------------------------------------------------------------
	/**
	 * Initialize a Progressbar for the file transfer
	 */
	private void initProgressPanel() {
		progressPanel = new JPanel();
	    progressPanel.setLayout(new BoxLayout(progressPanel, BoxLayout.X_AXIS));
	    progress = new JProgressBar(JProgressBar.HORIZONTAL);
	    progress.setStringPainted(true);
	    progressPanel.add(progress);
	}
// ---------------------------------------------------------------------------------------
	/**
	 * Initialize the status-Textarea with a Scrollpane
	 * @param debug debug Level from the parameter to enable more information in the status
	 */
	private void initStatus(int debug) {
		status = new StatusTextArea(5,20,debug);
		status.setVisible(false);
		statusPane = new JScrollPane();
		statusPane.setVisible(false);
		statusPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		statusPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		// add the status to a scroll pane
		statusPane.getViewport().add(status);
	}

	// ---------------------------------------------------------------------------------------
	/**
	 * setting the Status of the Buttons depending on the document status
	 * and activation of the 'versioning button'
	 * @param hasFiles
	 */

	private void setButtonState(boolean hasFiles) {
		
		//for honoring the document status
		if ( "READONLY".equalsIgnoreCase(documentStatus) ){ //document is readonly
			// READONLY and LOCKED disable the same set of list-changing buttons; the application
			// button is handled below independently of status.
			btnBrowse.setEnabled(false);
			btnTemplateDocs.setEnabled(false);
			btnScanButton.setEnabled(false);
			if (btnRemove!=null) btnRemove.setEnabled(false);
			btnRemoveAll.setEnabled(false);
		} else if ("LOCKED".equalsIgnoreCase(documentStatus)){
			btnBrowse.setEnabled(false);
			btnTemplateDocs.setEnabled(false);
			btnScanButton.setEnabled(false);
			if (btnRemove!=null) btnRemove.setEnabled(false);
			btnRemoveAll.setEnabled(false);
		}
		else {
			// This method only turns remove buttons on; turning them off for an empty list is done
			// by the callers.
			if (hasFiles) {
				if (btnRemove!=null) btnRemove.setEnabled(true);
				btnRemoveAll.setEnabled(true);
			}
		}
		if(hasFiles)
			btnApplication.setEnabled(true);
		
		//activation of 'versioning button'
		//if versioningFile is set: activate
		//otherwise: activate if the current file has a name
		btnVersioning.setEnabled(false); //button is deactivated at default
		// Versioning order: off by default, stays off for NEW documents, on when a versioningFile
		// is given, otherwise on only if the relevant row's link yields a non-empty base name.
		if ("NEW".equalsIgnoreCase(documentStatus)){
			btnVersioning.setEnabled(false); //new files can not be versioned yet
		} else if (versioningFile!=null && versioningFile.trim().length()>0) {
			btnVersioning.setEnabled(true);
		} else if (fileListPanel!=null && fileListPanel.getFilesLength()>0){
			try{
				int row=-1;
				// In single-file mode row 0 is checked; otherwise the table's selected row, and no
				// selection (-1) leaves the button off.
				if ( singleFile && fileListPanel.getFilesLength()>0) row=0;
				else row=fileListPanel.getFileListJtable().getSelectedRow();
				if (row>=0){
					// Column 6 of the table model holds the link. For example
					// "C:\docs\report.v1.pdf" becomes "C:/docs/report.v1.pdf", then
					// "report.v1.pdf", then "report.v1", which is non-empty, so the button is
					// enabled.
					String link = (String) fileListPanel.getFileListJtable().getModel().getValueAt(row,6);
					String versionDirName = link==null? "": link;
					versionDirName = versionDirName.replaceAll("\\\\", "/");
					if (versionDirName.indexOf("/") > 0) versionDirName = versionDirName.substring(versionDirName.lastIndexOf("/")+1);
					if (versionDirName.indexOf(".") > 0) versionDirName = versionDirName.substring(0, versionDirName.lastIndexOf(".")); //versionDir name is the filename without extension 
					if (versionDirName.length()>0) btnVersioning.setEnabled(true);
				}
			} catch (Exception e){
				
			}
		}

	}

	// ---------------------------------------------------------------------------------------
	/**
	 * Adds files either from browsing or dnd, calls the method from 
	 * fileListPanel to add them to the list
	 * @param file array of files to add
	 */
	public void addFiles(File[] file)
	{
		// Null or empty input adds nothing but still refreshes the button state; the true flag
		// marks the files as new uploads, unlike initFiles.
		if (file != null && file.length > 0) {
			isNew=true;
			fileListPanel.addFiles(file, true);
		}
		setButtonState(fileListPanel!=null && fileListPanel.getFilesLength() > 0);
	}

	
	/**
	 * Adds files as "already existing" files, does not upload them
	 * calls the method from fileListPanel to add the files to the list
	 * @param file array of files to add
	 */
	public void initFiles(File[] file)
	{
		// Same as addFiles but passes false, so FileListPanel treats the files as already
		// existing; isNew is still set.
		if (file != null && file.length > 0) {
			isNew=true;
			fileListPanel.addFiles(file, false);
		}
		setButtonState(fileListPanel!=null && fileListPanel.getFilesLength() > 0);
	}
	
	
	/**
	 * start Application
	 */
	public void startApplication()
	{
		fileListPanel.getFileListJtable().openFile();
	}
	/**
	 * every action on the button do the work here.
	 * A) Browse				open a filechooser and add the files to the
	 * 							filelist and to the uploadList after
	 * B) Upload				upload the files to the server
	 * C) Remove All			Remove all files from list
	 * D) Remove				remove the selected Row from the List
	 * E) Stop					interrupt uploading file
	 * F) Application			start the application
	 */
	public void actionPerformed(ActionEvent e) {
		status.append("Action : "+e.getActionCommand() + "\n");
		// Commands are matched against each button's action command. Application and Versioning
		// are checked before the status checks, so they still work for LOCKED and READONLY
		// documents.
		if (e.getActionCommand() == btnApplication.getActionCommand()) {
			fileListPanel.getFileListJtable().openFile();			
			return;
		} 
		
		else if (e.getActionCommand() == btnVersioning.getActionCommand()) {
			// Places the dialog 687 pixels left of the panel's right edge: a panel at screen x 100
			// with width 800 gives x 213.
			Point location=getLocationOnScreen();
			location.x=location.x+this.getWidth()-687;
			VersioningPanel wnd = new VersioningPanel(this.findParentFrame(),this,location,locale, userAgent);
			wnd.setVisible(true);
			return;
		} else if ("LOCKED".equalsIgnoreCase(documentStatus)){
			alert(applicationProperties.getString("FileJPanel.1"));
			return;
		} else if ("READONLY".equalsIgnoreCase(documentStatus)){
			alert(applicationProperties.getString("FileJPanel.4"));
			return;
		}
		// The wait cursor is set only for the branches below; the early returns above never change
		// the cursor.
		setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
		if (e.getActionCommand() == btnBrowse.getActionCommand()) {
			initFileChooser();
			if (fileChooser != null) {
				try {
					if (fileChooser.showOpenDialog(new Frame()) == JFileChooser.APPROVE_OPTION) {
						if (fileChooser.getCurrentDirectory()!=null){
							// Remembers the chosen folder in a system property; initFileChooser
							// reads it only when it first creates the chooser, which then keeps
							// its own directory.
							System.setProperty("FileApplet.CurrentDirectory", fileChooser.getCurrentDirectory().getPath());
						}
						boolean isAllowed = true; //check whether all files are allowed
						// All-or-nothing check: one disallowed file rejects the whole selection.
						// Allowed selections are added as chosen, but folders are expanded by
						// getAllFiles only for the upload.
						for (File file : fileChooser.getSelectedFiles()) isAllowed = isAllowed && Util.isFileAllowed(file,this.allowExtensions,this.singleFile);
						if (isAllowed){
							addFiles(fileChooser.getSelectedFiles());
							uploadFile(getAllFiles(fileChooser.getSelectedFiles()));
						}else{
							alert(applicationProperties.getString("FileJPanel.3"));
						}
					}
				} catch(Exception ee) {
					status.append("ERROR actionPerformed(e) : "+ee.getMessage()+" "+e.getActionCommand()+"\n");
				}
			}
		} 
		else if (btnRemove!=null && e.getActionCommand() == btnRemove.getActionCommand()) {
			fileListPanel.removeSelected();
			try {
				// A removal is reported by uploading the _REMOVED marker file; the page callback
				// follows only when the applet context is in use and no JNLP command is set.
				uploadRemoved();
				if (useAppletContext && jnlpCommand==JnlpCommand.none ){ appletContext.showDocument(new URL("javascript:upLoaded(\"_REMOVED\")"));
				}
			} catch (Exception ee) {}
			// An empty list after removal disables every button that needs a file before the
			// general state refresh.
			if (fileListPanel.getFilesLength() <= 0)
			{
				if (btnRemove!=null) btnRemove.setEnabled(false);
				btnRemoveAll.setEnabled(false);
				btnUpload.setEnabled(false);
				btnApplication.setEnabled(false);
			}
			setButtonState(fileListPanel!=null && fileListPanel.getFilesLength() > 0);//also sets the state of the 'versioning button'
			fileRemoved=true;
		} else if (e.getActionCommand() == btnRemoveAll.getActionCommand()) {
			
			fileListPanel.removeAll();
			if (btnRemove!=null) btnRemove.setEnabled(false);
			try {
				uploadRemoved();
				if (useAppletContext && jnlpCommand==JnlpCommand.none ){ appletContext.showDocument(new URL("javascript:upLoaded(\"_REMOVED\")"));
				}

			} catch (Exception ee) {}
			btnRemoveAll.setEnabled(false);
			btnApplication.setEnabled(false);
			btnUpload.setEnabled(false);
			fileRemoved=true;
		} else if (e.getActionCommand() == btnUpload.getActionCommand()) {
			uploadFile(fileListPanel.getFiles());
		} else if (e.getActionCommand() == btnTemplateDocs.getActionCommand()) {
			Point location=getLocationOnScreen();
			location.x=location.x+this.getWidth()-300;
			TemplateDocsTreePanel wnd = new TemplateDocsTreePanel(this.findParentFrame(),this,location,locale, userAgent);
			
			wnd.setOnOpenTemplate(onOpenTemplate);
			wnd.setVisible(true);
		} else if (e.getActionCommand() == btnScanButton.getActionCommand()) {
			// Runs the DoRISScan script; its trimmed output is taken as the path of the scanned
			// file, and an empty output does nothing.
			File[] files = new File[1];
			String scanFile = this.callScript("DoRISScan");
			if (scanFile!=null && scanFile.trim().length()>0) {
				File file = new File(scanFile);
				if (file.exists()) {
					files[0]=file;
					addFiles(files);
					uploadFile(files);
				} else {
					alert(applicationProperties.getString("FileJPanel.5").replaceFirst("%e%",scanFile));   
				}
			}
		}
		
		
		
		else if (e.getActionCommand() == btnStop.getActionCommand()) {
			// The poll timer is stopped first so it cannot read uploadThread after it is cleared;
			// the thread is then cancelled and given up to one second to end before it is closed.
			btnStop.setEnabled(false);
			if (timer!=null)timer.stop();
			timer=null;
			if (uploadThread!=null) {
				if (uploadThread.isAlive()) {
					uploadThread.cancel();
					try {
						uploadThread.join(1000);
					} catch(InterruptedException ie) {}
				}
				uploadThread.close();
			}
			uploadThread=null;
			// After a stop every action button is re-enabled regardless of documentStatus or list
			// size.
			if (btnRemove!=null) btnRemove.setEnabled(true);
			btnRemoveAll.setEnabled(true);
			btnUpload.setEnabled(true);
			btnBrowse.setEnabled(true);
			btnTemplateDocs.setEnabled(true);
			btnScanButton.setEnabled(true);
			btnApplication.setEnabled(true);
		}
		setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
	}

	public void dragEnter(DropTargetDragEvent e) {
	      try {
	    	// Wrapped because the flavor field is null if its setup failed in the constructor;
	    	// both accepted kinds of drag are accepted as references.
	    	if (e.isDataFlavorSupported(this.outlookFmFileGroupDescriptor) ) {
		        e.acceptDrag(java.awt.dnd.DnDConstants.ACTION_REFERENCE);        
		    	return; 
			}	
	      } catch(Exception exep) { }
	      
	      if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)){
				e.acceptDrag(java.awt.dnd.DnDConstants.ACTION_REFERENCE);
		        return;
			}
	      try {
	        e.rejectDrag();
	      } catch(Exception eee){
	        System.out.println(eee);
	      }
    }

	public void dragOver(DropTargetDragEvent e) {
	}

	public void dragExit(DropTargetEvent e) {
    }

	public void drop(DropTargetDropEvent e) {
	      Object transfer=null;
	      
	      // LOCKED and READONLY reject the drop and show the matching message before any data is
	      // read.
	      if  ("LOCKED".equalsIgnoreCase(documentStatus)) {
			  try{
				  e.rejectDrop();
			  } catch(Exception eee){
				  System.out.println(eee);
			  }				  
			alert(applicationProperties.getString("FileJPanel.1"));
			return;
		  } else if  ("READONLY".equalsIgnoreCase(documentStatus)) {
			  try{
				  e.rejectDrop();
			  } catch(Exception eee){
				  System.out.println(eee);
			  }				  
			alert(applicationProperties.getString("FileJPanel.4"));
			return;
		  }
		      
	      try {
	        // Read only to detect drags out of this panel's own file list; any failure leaves
	        // transfer null and the drop continues.
	        transfer=e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
	      } catch(Exception exc){}
	   
	      // files dragged from the own file list are rejected
	      if(transfer!=null && transfer.getClass().getName().equalsIgnoreCase("com.jalreren.fileapplet.filelist.FileListJTable$FileSelection")){
	        try{
	          e.rejectDrop();
	        } catch(Exception eee){
	          System.out.println(eee);
	        }
	      }else{
	        // Native FileGroupDescriptor drops: file names or copied files are collected first,
	        // and when no usable files result, the Outlook helper saves the named items and
	        // returns files.
	        if (e.isDataFlavorSupported(this.outlookFmFileGroupDescriptor)) {
		      File[] fileListArray = null;
		      try {
		        e.acceptDrop(DnDConstants.ACTION_COPY);
		        String[] filenames = null;

		        try {
		        	// Keeps only major.minor of java.version: "1.6.0_45" gives 1.6, which takes
		        	// the stream branch; "1.8.0" gives 1.8 and "17.0.1" gives 17.0, which take the
		        	// file-list branch. A parse failure keeps 1.4.
		        	double javaVersion=1.4;
		        	try{
			        	String javaVersionString = System.getProperty("java.version");
			        	String[] javaVersionArray=javaVersionString.split("\\.");
			        	javaVersionString=javaVersionArray[0];
			        	if (javaVersionArray.length>1){
				        	javaVersionString=javaVersionArray[0]+"."+javaVersionArray[1];
				        }
			        	javaVersion = Double.parseDouble(javaVersionString);
		        	}catch(Exception ex){
		        		
		        	}
		        	if (e.isDataFlavorSupported (DataFlavor.javaFileListFlavor) && javaVersion > 1.6) {
		        		List<File> fileList = (List<File>) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
		        		filenames = new String[fileList.size()];
		        		fileListArray = new File[fileList.size()];
		        		for(int i=0;i<fileList.size();i++){
		        			File file=fileList.get(i);
		        			filenames[i] = file.getName();
		        			
		        			// Each readable file is copied into the Outlook temp folder under its
		        			// own name; the first missing or unreadable file drops the whole array
		        			// to null, so the Outlook helper is used instead.
		        			if (file.exists() && file.canRead()){
		                        
		                        File newFile = new File (Outlook.getTmpFolder().getPath(),file.getName()); 
		                        copyFile(fileList.get(i),newFile);
		                        fileListArray[i] =newFile;
		                        
		                    }else{
		                        fileListArray=null;
		                        break;
		                    }
		        		}
					}else{
						// Reads the whole descriptor stream in 512-byte chunks. It skips the first
						// 76 bytes, decodes the rest with the platform charset, and splits on NUL
						// characters to get the names.
						InputStream fileList = (InputStream)e.getTransferable().getTransferData(this.outlookFmFileGroupDescriptor);
						byte[] buffer = new byte[512];
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						int nRead;
						while ((nRead=fileList.read(buffer, 0, buffer.length)) != -1) {
							baos.write(buffer, 0, nRead);
						}
						baos.flush();
						byte[] fileGroupDescriptor = baos.toByteArray();
						String st = new String(fileGroupDescriptor, 76, fileGroupDescriptor.length-76);
		        		filenames = st.split("\0");
					}
				}catch (Exception ex) {}
	        		
		        // fileListArray is still null here when the stream branch ran or a copy failed, so
		        // the names gathered above are handed to the Outlook helper.
		        if (fileListArray == null){
		        	fileListArray=Outlook.saveSelectedOutlookMails(appletContext, filenames, useAppletContext);
		        }
		        System.out.println("dropComplete");
		        e.getDropTargetContext().dropComplete(true);
		        // In dragDropAndExit mode exitApplet ends the process right after the drop is
		        // completed.
		        if (jnlpCommand==JnlpCommand.dragDropAndExit){
		        	//close the applet
		        	exitApplet();
		        }
		        
		        
		      } catch (UnsupportedClassVersionError ee){
		        try{
		          e.getDropTargetContext().dropComplete(true);
		        } catch(Exception eee){
		          System.out.println(eee);
		        }				
					alert(applicationProperties.getString("FileJPanel.11"));
					System.out.println(ee);
					return;
		      } catch (Exception ee) {
		        try{
		          e.getDropTargetContext().dropComplete(true);
		        } catch(Exception eee){
		          System.out.println(eee);
		        }				
				alert(applicationProperties.getString("FileJPanel.12").replaceFirst("%e%",ee.getMessage()));
		        System.out.println(ee);
		        return;
		      }

		      try {
		        if(fileListArray!=null) {
					// Every resulting file must pass Util.isFileAllowed; one failure aborts the
					// whole drop.
					for (int i=0;i<fileListArray.length;i++){ //check if all files are allowed
						boolean isAllowed = Util.isFileAllowed(fileListArray[i],this.allowExtensions,this.singleFile);
						if (!isAllowed){
							try {
				                e.getDropTargetContext().dropComplete(true);
				              } catch(Exception eee){
				                System.out.println(eee);
				              }
				            alert(applicationProperties.getString("FileJPanel.3"));
				            return;
						}
					}
					addFiles(fileListArray);
			        System.out.println("uploadFile start"); 
			        // Folders among the dropped files are expanded recursively before the upload,
			        // while the list receives the files and folders as dropped.
			        uploadFile(getAllFiles(fileListArray));
			        System.out.println("uploadFile end");
		        }else{
	                try {
	                  e.getDropTargetContext().dropComplete(true);
	                } catch(Exception eee){
	                  System.out.println(eee);
	                }				
	    			alert(applicationProperties.getString("FileJPanel.12").replaceFirst("%e%",""));
		        }
		      } catch (Exception ee) {
		        try {
		          e.getDropTargetContext().dropComplete(true);
		        } catch(Exception eee){
		          System.out.println(eee);
		        }				
				alert(applicationProperties.getString("FileJPanel.12").replaceFirst("%e%",ee.getMessage()));
		        System.out.println(ee);
		      }
		      
	        } else {
	          if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)){
	            try {
	              // Plain file-list drops are accepted as references and used in place, without
	              // the temp-folder copy of the other branch.
	              e.acceptDrop(DnDConstants.ACTION_REFERENCE);
	              List fileList = (List)e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
	              File[] fileListArray = (File[])fileList.toArray(new File[0]);
					//check if all files are allowed
					for (int i=0;i<fileListArray.length;i++){
						boolean isAllowed = Util.isFileAllowed(fileListArray[i],this.allowExtensions,this.singleFile);
						if (!isAllowed){
							// The drop is completed before the alert, so the drag source is
							// released before a modal message appears.
							e.getDropTargetContext().dropComplete(true);
							alert(applicationProperties.getString("FileJPanel.3"));
							return;
						}
					}            
	              addFiles(fileListArray);    
	              System.out.println("dropComplete");
	              e.getDropTargetContext().dropComplete(true);
	              System.out.println("uploadFile start"); 
	              uploadFile(getAllFiles(fileListArray));
	              System.out.println("uploadFile end");
	            
	            } catch (IOException ioe) {
	              ioe.printStackTrace();
	              try {
	                e.rejectDrop();
	              } catch(Exception eee){
	                System.out.println(eee);
	              }
	            } catch (UnsupportedFlavorException ufe) {
	              ufe.printStackTrace();
	              try {
	                e.rejectDrop();
	              } catch(Exception eee){
	                System.out.println(eee);
	              }
	            }
			}else{
			  try{
			  //unsupported data, reject the drop
				e.rejectDrop();
			  } catch(Exception eee){
				System.out.println(eee);
			  } 
			}
	      }
      }
    }
	public void dropActionChanged(DropTargetDragEvent e) {}
	// ---------------------------------------------------------------------------------------
	/**
	 * transform a deep file-array to a plain file-array
	 * @param files file-array with more than 1 element and maybe a deep of more than 1
	 * @return a file-array without a deep and all children folders elements are inside
	 */
		private File[] getAllFiles(File[] files) {
		// Recursively expands folders: [dir(a.txt, sub(b.txt)), c.txt] gives [a.txt, b.txt,
		// c.txt], with order inside a folder taken from listFiles. A null array, including one
		// from a folder listFiles cannot read, adds nothing.
		ArrayList fileArray=new ArrayList();
		for (int i=0;files!=null && i < files.length;i++) {
			if (files[i].isDirectory()){
				File[] retFile = getAllFiles(files[i].listFiles());
				for (int j=0;retFile!=null && j < retFile.length;j++) {
					fileArray.add(retFile[j]);
				}
			} else{
				fileArray.add(files[i]);
			}
		}
		return (File[])fileArray.toArray(new File[0]);
	}
	
	public boolean uploadFile(File[] files){
    	try{
    		// A null argument uploads every file in the list; an empty array throws when files[0]
    		// is printed, which is caught and returns false.
    		if (files==null) files=this.fileListPanel.getFiles();
    	    System.out.println("uploadFile: creating new upload stream to "+uploadURL+"   File0="+files[0]);
	    	uploadThread=new UploadThread(this, files, uploadURL ,appletContext,locale,useAppletContext);
	    	uploadThread.setProgressPanel(progress);
    	    System.out.println("uploadFile: starting upload thread");
	     	uploadThread.start();
	     	System.out.println("uploadFile: upload thread started");
	     	// While the thread runs only Stop stays active; the timer below undoes this when the
	     	// thread ends.
	     	btnBrowse.setEnabled(false);
	     	btnTemplateDocs.setEnabled(false);
			btnScanButton.setEnabled(false);
			if (btnRemove!=null) btnRemove.setEnabled(false);
			btnRemoveAll.setEnabled(false);
			btnUpload.setEnabled(false);
			btnStop.setEnabled(true);
			btnApplication.setEnabled(false);
			// Polls every TIMEOUT ms on the Swing event thread. When the thread has ended, it
			// reports success or the exception and shows the server output on success. It
			// re-enables browse, template and scan every time, but remove, upload and application
			// only after a failure.
			timer = new javax.swing.Timer(TIMEOUT, new ActionListener() {  
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					if (!uploadThread.isAlive()) {
						timer.stop();
						boolean isSuccess=false;
						if (uploadThread.getException()!=null) {
							status.append("ERROR actionPerformed(evt) : "+uploadThread.getException().toString()+"\n");
						} else {
							status.append("INFO   : "+fileListPanel.getFilesLength()+" Files uploaded.\n");
							isSuccess=true;
						}
						StringBuffer svrRet = uploadThread.getServerOutput();

						uploadThread.close();
						uploadThread=null;
						progress.setString(null);
						progress.setValue(0);
						if (isSuccess) {
							infoMessage(svrRet);
						}
						btnStop.setEnabled(false);
						if (!isSuccess){
							if (btnRemove!=null) btnRemove.setEnabled(true);
							btnRemoveAll.setEnabled(true);
							btnUpload.setEnabled(true);
							btnApplication.setEnabled(true);
						}
						btnBrowse.setEnabled(true);
						btnTemplateDocs.setEnabled(true);
				    	btnScanButton.setEnabled(true);
					}
				}
			});
			timer.start();
			// True means the thread was started, not that the upload succeeded; the result only
			// shows later in the status area.
			return true;
    	} catch(Exception e) {
    		System.out.println("Error in Uploadfile() "+e);
    		return false;
    	}
    }
	
	 public boolean uploadVersioningFile(File[] files){
    	try{
    		if (files==null) files=this.fileListPanel.getFiles();
    	    System.out.println("uploadFile: creating new upload stream to "+uploadURL+"   File0="+files[0]);
    	    // Same flow as uploadFile, but the request goes to the URL with upload.jsp replaced by
    	    // versioning.jsp: ".../upload.jsp?id=1" becomes ".../versioning.jsp?id=1".
    	    String versioningUploadURL = uploadURL.replaceAll("upload.jsp", "versioning.jsp");
	    	uploadThread=new UploadThread(this, files, versioningUploadURL ,appletContext,locale,useAppletContext);
	    	uploadThread.setProgressPanel(progress);
    	    System.out.println("uploadFile: starting upload thread");
	     	uploadThread.start();
	     	System.out.println("uploadFile: upload thread started");
	     	btnBrowse.setEnabled(false);
	     	btnTemplateDocs.setEnabled(false);
			btnScanButton.setEnabled(false);
			if (btnRemove!=null) btnRemove.setEnabled(false);
			btnRemoveAll.setEnabled(false);
			btnUpload.setEnabled(false);
			btnStop.setEnabled(true);
			btnApplication.setEnabled(false);
			timer = new javax.swing.Timer(TIMEOUT, new ActionListener() {  
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					if (!uploadThread.isAlive()) {
						timer.stop();
						boolean isSuccess=false;
						if (uploadThread.getException()!=null) {
							status.append("ERROR actionPerformed(evt) : "+uploadThread.getException().toString()+"\n");
						} else {
							status.append("INFO   : "+fileListPanel.getFilesLength()+" Files uploaded.\n");
							isSuccess=true;
						}
						StringBuffer svrRet = uploadThread.getServerOutput();

						uploadThread.close();
						uploadThread=null;
						progress.setString(null);
						progress.setValue(0);
						if (isSuccess) {
							infoMessage(svrRet);
						}
						btnStop.setEnabled(false);
						if (!isSuccess){
							if (btnRemove!=null) btnRemove.setEnabled(true);
							btnRemoveAll.setEnabled(true);
							btnUpload.setEnabled(true);
							btnApplication.setEnabled(true);
						}
						btnBrowse.setEnabled(true);
						btnTemplateDocs.setEnabled(true);
				    	btnScanButton.setEnabled(true);
					}
				}
			});
			timer.start();
			return true;
    	} catch(Exception e) {
    		System.out.println("Error in Uploadfile() "+e);
    		return false;
    	}
    }
	
	public void setCursor (java.awt.Cursor cursor){
		super.setCursor(cursor);
		// Also applies the cursor to the status text area, so the wait cursor shows over it too.
		status.setCursor(cursor);
	}
	
	public void enableUpload(){
		btnUpload.setEnabled(true);
	}

	public final String fileSave(){
		try{
			System.out.println("fileSave()------------");
			String file = null;
			boolean uploadIsRunning=false;
			
			// The property named by fileArchiveId followed by column holds a semicolon-separated
			// list of file paths. Each path is itself a property key holding the lastModified time
			// recorded when the file was fetched.
			file = System.getProperty(fileArchiveId+column); 
			System.out.println("Files for "+fileArchiveId+column+": "+file);
			
			
			if (file!=null && file.length()>0){
				File tempFile=null;
				String[] files=file.split(";");
				long lastModified=0;
				String lm=null;
				LinkedList filesToUpload=new LinkedList();
				for (int i=0;i<files.length;i++){
					tempFile=new File(files[i]);
					System.out.println("found file "+files[i]);
					try{
						// A missing property counts as 0, so any existing file whose time is not 0
						// counts as changed. A non-numeric value throws on parsing and is caught
						// by the outer handler, which returns its message.
						lm=System.getProperty(files[i]);
					}catch (Exception e){
						lm="0";
					}
					if (lm!=null){
						lastModified=Long.parseLong(lm);
					}else{
						lastModified=0;
					}
					if (tempFile.exists()){
						System.out.println("lastModified while fetching: "+lastModified);
						System.out.println("lastModified now: "+tempFile.lastModified());
						// Example: recorded "1000" and current 2000 differ, so the property is
						// updated to 2000 before the upload, so the next check sees no change
						// unless the file is saved again.
						if (tempFile.lastModified()!=lastModified){
							System.out.println("File changed. Starting upload to webserver");
							System.setProperty(files[i],tempFile.lastModified()+"");
							uploadIsRunning = true; 
							filesToUpload.add(tempFile);
						}else{
							System.out.println("Tempfile is not modified.");
						}
					}else{
						System.out.println("file not exists");
					}
				}
				try {
					if (filesToUpload.size()>0){
						// Each changed file gets its own uploadFile call, and each call replaces
						// the shared uploadThread and timer fields.
						for (int i=0;i<filesToUpload.size();i++){
							File[] uploadFiles = new File[1];
							uploadFiles[0]=(File)filesToUpload.get(i);
							if (uploadFile(uploadFiles)){
								System.out.println("Upload successful started for "+uploadFiles[0].getName());
							}
							
						}
					}
				} catch (Exception e){
					System.out.println("startin Thred"+e);
				}
			}else{
				System.out.println("No tempfiles found");
			}
			System.out.println("fileSave() end------------");
			// Empty string on success, the exception message on failure, so a caller can test for
			// an empty result.
			return "";
		}catch (Exception e){
			System.out.println(e.getMessage()+e.getStackTrace());
			return e.getMessage();
		}
	}
	
	public String prepareFileSave(){
		prepareFileSave=true;
		// Replaces the running timer, because a cancelled java.util.Timer cannot schedule again;
		// the first check now comes after 500 ms.
		if (fileSaveTimer!=null) fileSaveTimer.cancel();
		fileSaveTimer=new java.util.Timer();		
		fileSaveTimer.schedule(new Task(), 500, 500);		
		return "";
	}
	class Task extends TimerTask{ 
		/**
		 * Runs on the timer thread, not the Swing thread. It cancels its own timer before saving,
		 * so after one save no further checks run until prepareFileSave is called again.
		 */
		public void run(){ 
			if (prepareFileSave){
				System.out.println("prepareFileSave: "+prepareFileSave);
				setCursor (java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));				
				fileSaveTimer.cancel();
				fileSave();				
				prepareFileSave=false;
			}
		}
	}

	/**
	 * @return true while a file save is pending or an upload thread is running
	 */
	public final boolean isBusy() {
		if (prepareFileSave){
			System.out.println("prepareFileSave = "+prepareFileSave);
			return true; 
		}
		// Thread.enumerate fills the array with active threads of the current thread group and
		// returns how many it stored, which bounds the loop.
		Thread[] th=null;
		int count=Thread.activeCount();
		int countRunnable=0;
		th=new Thread[count];
		count=Thread.enumerate(th);
		for (int i=0;i<count;i++){
			// Only threads named UploadThread (ignoring case) that are RUNNABLE count; a thread
			// blocked or waiting on I/O is not counted.
			if ("UploadThread".equalsIgnoreCase(th[i].getName()) ){
				if (th[i].getState()==Thread.State.RUNNABLE) countRunnable=countRunnable+1;
			}
		}
		System.out.println("currently active threads"+" = "+count+" runnable "+countRunnable);
		if (countRunnable>0) return true; else return false;
	}


	/**
	 * Show a messagebox
	 *
	 * @param msg Message to display
	 */
	protected void alert(String msg)
	{
		// Uses the nearest Frame ancestor as owner, or a new hidden Frame if there is none.
		Frame f = null;
		for (Container c = this; c != null; c = c.getParent())
			if (c instanceof Frame) {
				f = (Frame) c;
				break;
			}
		if(f==null) f=new Frame();
		boolean modal=true;
		// The dialog is non-modal when userAgent contains the tested browser token and modal
		// otherwise.
		if (this.userAgent.indexOf("Firefox")>=0){
			modal=false;
			System.out.println("modal is false - Firefox");
		}else{
			System.out.println("modal is true - others");
		}
		Alert d = new Alert(f,msg,modal);
		d.show();
	}
	
	/**
	 * load the file chooser once
	 */
	private void initFileChooser() {
		// The chooser is built once and reused, so its folder and settings persist between
		// browses.
		if (fileChooser!=null)return;
		String currentDirectory=null;
		status.debug("Start new JFileChooser()");
		try {
			fileChooser=new JFileChooser();
		} catch(Exception e) {
			status.append("ERROR new JFileChooser()  : "+e.getMessage()+"\n");
		}
		try {
			currentDirectory = System.getProperty("FileApplet.CurrentDirectory");
			// Start folder order: the remembered FileApplet.CurrentDirectory, else user.dir when
			// non-blank, else "/".
			if (currentDirectory==null || currentDirectory.trim().length()==0) {
				currentDirectory=(System.getProperty("user.dir")!=null && System.getProperty("user.dir").trim().length()!=0)?System.getProperty("user.dir"):"/";
			} 
			fileChooser.setCurrentDirectory(new File(currentDirectory));
			
		} catch(Exception e) {
			status.append("ERROR setCurrentDirectory "+currentDirectory+" : "+e.getMessage()+"\n");
		}
		fileChooser.setDialogTitle(applicationProperties.getString("FileChooser"));
		status.debug("setCurrentDirectory "+currentDirectory);


		status.debug("setFileSelectionMode");
		// Folders may be chosen, because the browse branch expands them with getAllFiles before
		// uploading.
		fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		status.debug("setMultiSelectionEnabled");
		fileChooser.setMultiSelectionEnabled(true);
	}

	/**
	 * Executes a script with the operating system specific command,
	 * which can be configured by the openFileMethod section of the config string
	 * @param filePath the script to execute 
	 * @return output of the script
	 */
	public String callScript(String filePath) {
		String retValue="";
		String[] cmd=null;
		String path = filePath;
	    System.out.println(path);
	    
	    String lcOSName = System.getProperty("os.name").toLowerCase();
	    boolean WINDOWS = lcOSName.indexOf("windows") > -1;
	    boolean MAC_OS_X = lcOSName.startsWith("mac os x");
	    
	    String osVersionString = System.getProperty("os.version");
	    // Parses os.version as a number to choose between message keys: "6.1" or "10.0" pick the
	    // 6.0-and-above texts, "5.1" the older ones. A value that does not parse, such as
	    // "3.10.0", stays 0.
	    double osVersion = 0;
		try{
	      osVersion = Double.parseDouble(osVersionString);
		}catch(Exception ex){
			
		}
	    
	    // Loads the bundle for the default locale into a local variable that shadows the field
	    // built for the panel's locale, so these alerts use default-locale texts.
	    ResourceBundle applicationProperties = ResourceBundle.getBundle("application");
	    
	    String openFileStringWindows=Util.getINIStrKey(configString,"openFileMethod","Windows");
	    String openFileStringMac=Util.getINIStrKey(configString,"openFileMethod","Mac");
	    String openFileStringLinux=Util.getINIStrKey(configString,"openFileMethod","Linux");
	    
	    if (WINDOWS){
	    	if (openFileStringWindows.length()==0){	
		    	cmd= new String[3];
		        cmd[0] = "cmd";
		        cmd[1] = "/C";
		        cmd[2] = path;
	    	}else{
	    		// A configured command is split on runs of spaces and the path is appended: "cmd
	    		// /C start" gives cmd, /C, start, path.
	    		String[] openFileStringWindowsArray=openFileStringWindows.trim().split(" +");
	    		cmd= Arrays.copyOf(openFileStringWindowsArray, openFileStringWindowsArray.length+1);
	    		cmd[openFileStringWindowsArray.length]=path;
	    	}
	    } else if (MAC_OS_X){
	    	if (openFileStringMac.length()==0){	
	    		cmd = new String[2];
	            cmd[0] = "open";
	            cmd[1] = path;
	    	}else{
	    		String[] openFileStringMacArray=openFileStringMac.trim().split(" +");
	    		cmd= Arrays.copyOf(openFileStringMacArray, openFileStringMacArray.length+1);
	    		cmd[openFileStringMacArray.length]=path;
	    	}
	    } else {
	    	if (openFileStringLinux.length()==0){	
	    		cmd = new String[2];
	            cmd[0] = "/bin/sh";
	            cmd[1] = path;
	    	}else{
	    		String[] openFileStringLinuxArray=openFileStringLinux.trim().split(" +");
	    		cmd= Arrays.copyOf(openFileStringLinuxArray, openFileStringLinuxArray.length+1);
	    		cmd[openFileStringLinuxArray.length]=path;
	    	}
	    }
	    try {
			String text = null;
			Process p = Runtime.getRuntime().exec(cmd);
			BufferedReader in =
				new BufferedReader(new InputStreamReader(p.getInputStream()));
			// Standard output lines are trimmed and joined with no separator, and blank lines are
			// skipped, so a single-line path such as " C:\tmp\a.pdf " comes back as
			// "C:\tmp\a.pdf".
			while ((text = in.readLine()) != null) {
				text = text.replaceAll("\r","");
				text = text.replaceAll("\n","");
				text = text.trim();
				if (text!=null && text.length()>0){
					retValue = retValue + text ;
				}
			}
			// On a non-zero exit code, standard error is read and shown in an alert, and the
			// output collected so far is still returned.
			if (p.waitFor()!=0){
				BufferedReader err =
					new BufferedReader(new InputStreamReader(p.getErrorStream()));
				String errValue="";
				while ((text = err.readLine()) != null) {
					text = text.replaceAll("\r","");
					text = text.replaceAll("\n","");
					text = text.trim();
					if (text!=null && text.length()>0){
						errValue = errValue + text ;
					}
				}
				if (errValue!=null && errValue.trim().length()>0){
					alert(applicationProperties.getString("FileJPanel.5").replaceFirst("%e%",errValue));
					return retValue;
				}else{
					alert(applicationProperties.getString("FileJPanel.6"));
					return retValue;
				}
			}
		} catch (SecurityException e) {
			System.out.println("Error exec : "+e);
			retValue="";
			if (osVersion >= 6.0){
				alert(applicationProperties.getString("FileJPanel.8").replaceFirst("%e%",e.getMessage()));
			}else{
				alert(applicationProperties.getString("FileJPanel.7").replaceFirst("%e%",e.getMessage()));
			}
			
		}catch (Exception e) {
			System.out.println("Error exec : "+e);
			retValue="";
			if (osVersion >= 6.0){
				alert(applicationProperties.getString("FileJPanel.10").replaceFirst("%e%",e.getMessage()));
			}else{
				alert(applicationProperties.getString("FileJPanel.9").replaceFirst("%e%",e.getMessage()));
			}
		} 
		return retValue;
	}
	
	public void uploadRemoved(){
		try{
			// The marker file is created once, with a random middle part in its name, and reused
			// for later removals; it is deleted when the JVM exits.
			if(removeFile[0]==null){
				removeFile[0] = File.createTempFile("_REMOVED", ".tmp");
				removeFile[0].deleteOnExit();
			}
			uploadFile(removeFile);
		} catch (IOException exc) {
			exc.printStackTrace();
		}
	}
	
	public void setOnOpenTemplate(String onOpenTemplate){
		this.onOpenTemplate=onOpenTemplate;
	}
	
	/**
	 * Returns null when the panel has no Frame ancestor; that null is passed to the versioning and
	 * template dialogs as their owner.
	 */
	protected Frame findParentFrame() {
		for (Container c = this; c != null; c = c.getParent()) {
			if (c instanceof Frame) {
				return (Frame) c;
			}
		}
		return null;
	}
	
	/**
	 * Same steps as the scan button branch of actionPerformed, but without the status checks or
	 * cursor change.
	 */
	public void scanFile() {
		File[] files = new File[1];
		String scanFile = this.callScript("DoRISScan");
		if (scanFile!=null && scanFile.trim().length()>0) {
			File file = new File(scanFile);
			if (file.exists()) {
				files[0]=file;
				addFiles(files);
				uploadFile(files);
			} else {
				alert(applicationProperties.getString("FileJPanel.5").replaceFirst("%e%",scanFile));   
			}
		}
	}
	
	private static void copyFile(File sourceFile, File destFile) throws IOException {
	       // FileOutputStream truncates an existing target, so a file of the same name already in
	       // the temp folder is overwritten.
	       if(!destFile.exists()) {
	           destFile.createNewFile();
	       }

	       FileChannel source = null;
	       FileChannel destination = null;

	       try {
	           source = new FileInputStream(sourceFile).getChannel();
	           destination = new FileOutputStream(destFile).getChannel();
	           // Copies the whole source in one transferFrom call starting at position 0, and the
	           // finally block closes both channels even if the copy fails.
	           destination.transferFrom(source, 0, source.size());
	       } finally {
	           if(source != null) {
	               source.close();
	           }
	           if(destination != null) {
	               destination.close();
	           }
	       }
	}
	
	private void exitApplet (){
		//close the applet
    	System.out.println("Close Window");
    	JFrame frame = new JFrame("Close Window");
        // Adding the panel to a new frame removes it from its current parent before that frame is
        // disposed and the JVM exits with status 0.
        frame.add(this);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.dispose();
    	System.exit(0);
	}
}
