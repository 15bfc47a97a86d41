package com.jalreren.fileapplet;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * dialog listing the versions of a file
 */
public class VersioningPanel extends JDialog implements MouseListener,
	ActionListener, ListSelectionListener, TableModelListener {

    private static final long serialVersionUID = -234302763927115923L;

    /**
     * number of rows in table which are editable
     */
    private final int maxEditableRows = 3;

    /**
     * editable column; only "comment" is editable
     */
    private final int colIdxComment = 4;

    /**
     * isActualFile is a hidden column written at the end of each table row
     */
    private final int colIdxIsActualFile = 5;

    /**
     * owning file panel
     */
    private FileJPanel panel = null;

    /**
     * list of versions found in versioning XML file
     */
    private JTable table = null;

    protected JButton btnApplication = null;

    protected JButton btnSaveComment = null;

    protected JButton btnCancel = null;
    
    /**
     * no changes allowed
     */
    protected boolean readOnly = true;
    
    /**
     * path in the repository to the version sub directory, to be retrieved from
     * filename
     */
    private String versionPath = "";
    
    /**
     * version sub directory name without path, to be retrieved from filename
     */
    private String versionDirName = "";
    
    /**
     * the versioning XML document
     */
    private Document versioningXmlDocument = null;
    
    /**
     * localized final strings
     */
    private ResourceBundle properties = null;
    /**
     * Only checked for "Firefox" to choose a non-modal alert.
     */
    private String userAgent;

    /**
     * constructor; build table from XML document
     * 
     * @param parentFrame
     * @param owner
     * @param location
     * @param locale
     * @param userAgent used to show a non-modal alert in Firefox
     */
    public VersioningPanel(Frame parentFrame, FileJPanel owner,
	    Point location, Locale locale, String userAgent) {

	// The title needs the bundle before the field can be set, because super must run first.
	super(parentFrame, ResourceBundle.getBundle("application", locale)
		.getString("VersioningPanel.1")); //$NON-NLS-1$

	properties = ResourceBundle.getBundle("application", locale); //$NON-NLS-1$
	this.panel = owner;
	this.userAgent = userAgent;
	this.setModal(true);
	this.setLocation(location);
	// The status is compared without case; the same check is repeated when cells are edited and
	// clicked.
	readOnly = "READONLY".equalsIgnoreCase(panel.documentStatus); //$NON-NLS-1$
	String link = null;

	/**
	 * "versioningFile" can be taken from application.properties = null
	 * (only one single file in document case) or from selected file in
	 * table from list
	 */
	if ((owner.versioningFile != null)
		&& (owner.versioningFile.trim().length() > 0)) {

	    // Only a path ending in "/versioning.xml" is loaded; any other value leaves the document
	    // null and the fallback below builds one. For example "docs/report/versioning.xml" gives
	    // versionPath "docs/" and versionDirName "report".
	    if (owner.versioningFile.endsWith("/versioning.xml")) {

		/**
		 * extracts path to /versioning.xml
		 */
		versionDirName = owner.versioningFile.substring(0,
			owner.versioningFile.lastIndexOf("/versioning.xml")); 
		// Backslashes become slashes so paths of either style split on "/".
		versionDirName = versionDirName.replaceAll("\\\\", "/");

		// The test is "> 0", so a path whose only slash is its first character is not split.
		if (versionDirName.indexOf("/") > 0) {
		    versionPath = versionDirName.substring(0, versionDirName
			    .lastIndexOf("/") + 1); 
		    versionDirName = versionDirName.substring(versionDirName
			    .lastIndexOf("/") + 1);
		}
		versioningXmlDocument = downloadVersionedFile(owner.versioningFile);
	    }

	}

	else {

	    // In single file mode row 0 is used if the list has any file; otherwise the selected row,
	    // which is -1 when nothing is selected.
	    int row = -1;

	    /**
	     * only one file
	     */
	    if (owner.singleFile && (owner.fileListPanel.getFilesLength() > 0)) {
		row = 0;
	    }

	    else {

		/**
		 * row number from list
		 */
		row = owner.fileListPanel.getFileListJtable().getSelectedRow();
	    }

	    if (row >= 0) {
		// Column 6 of the file list model holds the repository link of the file.
		link = (String) owner.fileListPanel.getFileListJtable()
			.getModel().getValueAt(row, 6);
		// The derived name is kept in the field, where openFile() builds the version paths from it.
		versionDirName = link;

		if (versionDirName.length() > 0) {
		    versionPath = "";
		    versionDirName = link;
		    versionDirName = versionDirName.replaceAll("\\\\", "/");

		    if (versionDirName.indexOf("/") > 0) {
			versionPath = versionDirName.substring(0,
				versionDirName.lastIndexOf("/") + 1); 
			versionDirName = versionDirName
				.substring(versionDirName.lastIndexOf("/") + 1); 
		    }

		    // The versioning file sits in a sub directory named after the file without its
		    // extension. For example link "docs\report.doc" gives versionPath "docs/", name
		    // "report" and the download path "docs/report/versioning.xml".
		    if (versionDirName.indexOf(".") > 0) {
			versionDirName = versionDirName.substring(0,
				versionDirName.lastIndexOf(".")); 
		    }
		    
		    versioningXmlDocument = downloadVersionedFile(versionPath
			    + versionDirName + "/versioning.xml"); 
		}
	    }
	}

	/**
	 * when no version exists, create one with actual file
	 */
	if (versioningXmlDocument == null) {

	    int row = -1;

	    if (owner.singleFile && (owner.fileListPanel.getFilesLength() > 0)) {
		row = 0;
	    }

	    else {
		row = owner.fileListPanel.getFileListJtable().getSelectedRow();
	    }

	    if (row >= 0) {
		link = (String) owner.fileListPanel.getFileListJtable()
			.getModel().getValueAt(row, 6);
		link = link.replaceAll("\\\\", "/");

		if (link.indexOf("/") > 0) {
		    String filename = link.substring(link.lastIndexOf("/") + 1);

		    try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
				.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			versioningXmlDocument = builder.newDocument();
			Element versions = versioningXmlDocument
				.createElement("versions"); 
			Element actualfile = versioningXmlDocument
				.createElement("actualfile"); 

			actualfile.setAttribute("filename", filename); 
			actualfile.setAttribute("date", ""); // TODO //$NON-NLS-1$ //$NON-NLS-2$
			actualfile.setAttribute("size", ""); // TODO //$NON-NLS-1$ //$NON-NLS-2$
			actualfile.setAttribute("user", ""); // TODO //$NON-NLS-1$ //$NON-NLS-2$
			actualfile.setAttribute("comment", ""); //$NON-NLS-1$ //$NON-NLS-2$

			versions.appendChild(actualfile);
			versioningXmlDocument.appendChild(versions);
		    } catch (Exception e) {
		    }
		}
	    }
	}

	JPanel gridBagPanel = new JPanel(new GridBagLayout());

	GridBagConstraints c = new GridBagConstraints();

	c.fill = GridBagConstraints.BOTH;
	// The table spans all three button columns of the row below.
	c.gridwidth = 3;
	c.gridheight = 1;
	c.weightx = 1.0;
	c.weighty = 1.0;
	c.gridx = 0;
	c.gridy = 0;

	table = createTable(properties, versioningXmlDocument);
	JScrollPane scrollPane = new JScrollPane(table);
	gridBagPanel.add(scrollPane, c);

	c.fill = GridBagConstraints.NONE;
	c.gridwidth = 1;
	c.gridheight = 1;
	c.weightx = 0.0;
	c.weighty = 0.0;
	c.gridx = 0;
	c.gridy = 1;
	c.insets = new Insets(10, 10, 10, 10);
	c.anchor = GridBagConstraints.LAST_LINE_START;

	btnApplication = new JButton(properties.getString("ButtonApplication")); 
	btnApplication.setVisible(true);
	btnApplication.addActionListener(this);
	// Enabled only once a selection exists, see valueChanged.
	btnApplication.setEnabled(false);
	gridBagPanel.add(btnApplication, c);
	
	c.fill = GridBagConstraints.NONE;
	c.gridwidth = 1;
	c.gridheight = 1;
	c.weightx = 0.0;
	c.weighty = 0.0;
	c.gridx = 1;
	c.gridy = 1;
	c.insets = new Insets(10, 10, 10, 10);
	c.anchor = GridBagConstraints.LAST_LINE_START;

	btnSaveComment = new JButton(properties.getString("ButtonSaveComment")); 
	// Hidden in read-only mode and enabled only after a table edit, see tableChanged.
	btnSaveComment.setVisible(!readOnly);
	btnSaveComment.addActionListener(this);
	btnSaveComment.setEnabled(false);
	gridBagPanel.add(btnSaveComment, c);
	
	c.fill = GridBagConstraints.NONE;
	c.gridwidth = 1;
	c.gridheight = 1;
	c.weightx = 0.0;
	c.weighty = 0.0;
	c.gridx = 2;
	c.gridy = 1;
	c.insets = new Insets(10, 10, 10, 10);
	c.anchor = GridBagConstraints.LAST_LINE_END;

	btnCancel = new JButton(properties.getString("ButtonCancel")); 
	btnCancel.setVisible(true);
	btnCancel.addActionListener(this);
	btnCancel.setEnabled(true);
	gridBagPanel.add(btnCancel, c);

	this.getContentPane().add(gridBagPanel);

	setSize(687, 350);
    }

    /**
     * download XML document of version database
     * 
     * @param versioningFile
     * @return document
     */
    protected Document downloadVersionedFile(String versioningFile) {

	InputStream inStream = null;
	try {
	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    // do not resolve external entities of the downloaded document
	    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    dbf.setXIncludeAware(false);
	    dbf.setExpandEntityReferences(false);
	    DocumentBuilder db = dbf.newDocumentBuilder();
	    Document document = null;

	    System.out.println("download link "
		    + versioningFile + " using " + panel.downloadURL);
	    String url = Util.replaceAll(panel.downloadURL, "%LINK%",
		    versioningFile);

	    URL u = new URL(url);

	    URLConnection con = u.openConnection();
	    // Caching is off so a versioning file changed by an earlier upload is fetched again, not
	    // read from a cached copy.
	    con.setUseCaches(false);
	    inStream = con.getInputStream();

	    if (inStream == null) {
		return null;
	    }

	    document = db.parse(inStream);

	    if (document != null) {
		System.out
			.println("downloadVersionedFile(): successfully parsed !");
	    } else {
		System.out
			.println("downloadVersionedFile(): parsing failed !");
	    }

	    return document;

	} catch (Exception e) {

	    System.err.println(e);
	    return null;

	} finally {

	    // The stream is closed on every path, also after a parse error.
	    try {
		if (inStream != null) {
		    inStream.close();
		    inStream = null;
		}

	    } catch (IOException e) {
		e.printStackTrace();
	    }
	}
    }

    /**
     * build JTable with version information (file names, dates, sizes, ...)
     * 
     * @param properties
     * @param document
     * @return
     */
    private JTable createTable(ResourceBundle properties, Document document) {

	// Each row holds six values in this order: filename, date, size, user, comment, isActualFile.
	Vector rowData = new Vector();

	/**
	 * go through XML document
	 */
	Node versions = null;

	// Only a top-level node named "versions" counts, any case; without one the table is empty.
	NodeList childs = document.getChildNodes();

	for (int i = 0; i < childs.getLength(); i++) {

	    Node child = childs.item(i);

	    if ("versions".equalsIgnoreCase(child.getNodeName())) { 
		versions = child;
	    }
	}

	if (versions != null) {
	    /**
	     * file sections should be reversed order to show newest at top
	     */
	    childs = versions.getChildNodes();

	    /**
	     * first add versions 1..n, later add non versioned file (not in sub
	     * directory)
	     */
	    for (int i = 0; i < childs.getLength(); i++) {

		Vector record = new Vector();

		/**
		 * go through all <file> tags (subversions)
		 */
		Node child = childs.item(i);

		if ("file".equalsIgnoreCase(child.getNodeName())) {

		    /**
		     * filename attribute
		     */
		    Node file = child.getAttributes().getNamedItem("filename"); 

		    record.add((file != null) ? file.getNodeValue() : ""); 

		    /**
		     * date attribute
		     */
		    Node date = child.getAttributes().getNamedItem("date"); 

		    record.add((date != null) ? date.getNodeValue() : ""); 

		    /**
		     * size attribute
		     */
		    Node size = child.getAttributes().getNamedItem("size"); 

		    record.add((size != null) ? size.getNodeValue() : ""); 

		    /**
		     * user attribute
		     */
		    Node user = child.getAttributes().getNamedItem("user"); 

		    record.add((user != null) ? user.getNodeValue() : ""); 

		    /**
		     * comment attribute
		     */
		    Node comment = child.getAttributes().getNamedItem("comment"); 

		    record.add((comment != null) ? comment.getNodeValue() : ""); 

		    /**
		     * is actual file attribute
		     */
		    record.add(new Boolean(false));

		    rowData.add(record);
		}
	    }

	    /**
	     * now add non versioned file (if there is one)
	     */
	    for (int i = 0; i < childs.getLength(); i++) {

		Vector record = new Vector();

		/**
		 * go through all <actualfile> tags (actual version)
		 */
		Node child = childs.item(i);

		if ("actualfile".equalsIgnoreCase(child.getNodeName())) { 

		    /**
		     * filename attribute
		     */
		    Node file = child.getAttributes().getNamedItem("filename"); 

		    record.add((file != null) ? file.getNodeValue() : ""); 

		    /**
		     * date attribute
		     */
		    Node date = child.getAttributes().getNamedItem("date"); 

		    record.add((date != null) ? date.getNodeValue() : ""); 

		    /**
		     * size attribute
		     */
		    Node size = child.getAttributes().getNamedItem("size"); 

		    record.add((size != null) ? size.getNodeValue() : ""); 

		    /**
		     * user attribute
		     */
		    Node user = child.getAttributes().getNamedItem("user"); 

		    record.add((user != null) ? user.getNodeValue() : ""); 

		    /**
		     * comment attribute
		     */
		    Node comment = child.getAttributes().getNamedItem("comment"); 

		    record.add((comment != null) ? comment.getNodeValue() : ""); 

		    /**
		     * is actual file attribute
		     */
		    record.add(new Boolean(true));

		    rowData.add(record);
		}
	    }	    
	}
	
	/**
	 * reverse order to get the more current versions at the top
	 */
	Collections.reverse(rowData);

	// The resource must hold exactly five comma-separated names, so the hidden flag lands at index
	// 5 (colIdxIsActualFile) and the widths below find columns 0 to 4; with fewer names
	// getColumn(4) throws.
	String columnNamesString = properties.getString("VersioningPanel.2"); 

	Vector columnNames = new Vector(Arrays
		.asList(columnNamesString.split(","))); 

	columnNames.add("isActualFile"); 

	/**
	 * implement defined columns as editable
	 */
	table = new JTable(rowData, columnNames) {

	    private static final long serialVersionUID = 1L;

	    // The row and column are view indexes; they match the model because the table has no
	    // sorter and the comment column sits before the hidden one.
	    public boolean isCellEditable(int rowIndex, int vColIndex) {
		if ((vColIndex == colIdxComment)
			&& (rowIndex < maxEditableRows)
			&& !"READONLY".equalsIgnoreCase(panel.documentStatus)) { 
		    return true;
		}

		return false;
	    }
	};

	table.addMouseListener(this);
	table.getModel().addTableModelListener(this);
	table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	table.getSelectionModel().addListSelectionListener(this);

	/**
	 * remove hidden column
	 */
	table.getColumnModel().removeColumn(
		table.getColumnModel().getColumn(
			table.getColumnModel().getColumnCount() - 1));

	// With auto resize off the preferred widths hold; they add up to 650, inside the 687 pixel
	// dialog.
	table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

	table.getColumnModel().getColumn(0).setPreferredWidth(100);
	table.getColumnModel().getColumn(1).setPreferredWidth(120);
	table.getColumnModel().getColumn(2).setPreferredWidth(80);
	table.getColumnModel().getColumn(3).setPreferredWidth(80);
	table.getColumnModel().getColumn(4).setPreferredWidth(270);

	return table;
    }

    /**
     * open file in table; currently file will be copied to temp to avoid not
     * deleting it it after opening
     */
    private void openFile() {

	String path = ""; //$NON-NLS-1$

	int rowIndex = table.getSelectedRow();

	if (rowIndex < 0) {
	    return;
	}

	String fileName = (String) table.getModel().getValueAt(rowIndex, 0);
	Boolean isActualFile = (Boolean) table.getModel().getValueAt(rowIndex,
		colIdxIsActualFile);

	/**
	 * a actual file is not stored in a version sub directory
	 */
	if ((isActualFile != null) && (isActualFile)) {
	    // The actual file lives beside the version sub directory. For example versionPath "docs/",
	    // versionDirName "report" and file "r_1.doc" give "docs/report/r_1.doc" for a version,
	    // "docs/r_1.doc" for the actual file.
	    path = this.versionPath + fileName;
	}

	/**
	 * only show files in version sub directory (for no "versioning.xml")
	 */
	else {
	    path = this.versionPath + this.versionDirName + "/" + fileName; //$NON-NLS-1$
	}

	String ext = null;

	// The extension is kept so the temp copy opens with the same type as the original; "> 0" means
	// a name like ".x" or one without a dot gets ".tmp". For example "a.b.doc" gives ".doc".
	if ((fileName != null) && (fileName.lastIndexOf(".") > 0)) {
	    ext = fileName.substring(fileName.lastIndexOf("."));
	} else {
	    ext = ".tmp";
	}

	File tmpFile = null;

	try {

	    // Temp copies go to a "doris" sub directory of java.io.tmpdir; createTempFile throws an
	    // IOException if that directory is missing, which ends in the catch below.
	    final java.io.File tempPath = new java.io.File(System
		    .getProperty("java.io.tmpdir") + "/doris"); 

	    tmpFile = java.io.File.createTempFile("mir", ext, tempPath);
	    // The opened copy may still be in use by the viewer, so deletion waits until the VM exits.
	    tmpFile.deleteOnExit();

	    // Both the repository path and the temp file path travel as URL parameters and are
	    // therefore UTF-8 URL-encoded.
	    Util.downloadLink(URLEncoder.encode(path, "UTF-8"), tmpFile, 
		    panel.downloadURL
			    + "&TmpFile=" //$NON-NLS-1$
			    + URLEncoder.encode(tmpFile.getCanonicalPath(),
				    "UTF-8")); //$NON-NLS-1$

	    // The copy is read-only because edits to it are never uploaded.
	    tmpFile.setReadOnly();

	    panel.fileListPanel.getFileListJtable().openFile(tmpFile.getPath());

	    /**
	     * Don't remove the tmpFile, delete will be done at end of java vm
	     */
	} catch (Exception e) {

	    System.out.println(e);

	    // On failure the partly written copy is removed at once instead of waiting for VM exit.
	    if ((tmpFile != null) && tmpFile.exists()) {

		tmpFile.delete();
	    }
	}
    }

    /**
     * update comments in XML file
     * 
     * @param document
     */
    private void updateVersioningFile(Document document) {

	boolean isDirty = false;

	if (document != null) {

	    /**
	     * go through XML document
	     */
	    Node versions = null;

	    NodeList childs = document.getChildNodes();

	    for (int i = 0; i < childs.getLength(); i++) {

		Node child = childs.item(i);

		if ("versions".equalsIgnoreCase(child.getNodeName())) { 
		    versions = child;
		}
	    }

	    if (versions != null) {
		/**
		 * file sections should be reversed order to show newest at top
		 */
		childs = versions.getChildNodes();

		/**
		 * update version file attributes
		 */
		for (int i = 0; i < childs.getLength(); i++) {

		    /**
		     * go through all <file> tags (versions)
		     */
		    Node child = childs.item(i);

		    if ("file".equalsIgnoreCase(child.getNodeName())) { 

			/**
			 * filename attribute
			 */
			Node file = child.getAttributes().getNamedItem(
				"filename"); 

			String fileNameString = ((file != null) ? file
				.getNodeValue() : ""); 

			/**
			 * comment attribute
			 */
			Node comment = child.getAttributes().getNamedItem(
				"comment"); 

			String commentString = ((comment != null) ? comment
				.getNodeValue() : ""); 

			/**
			 * get comment from table
			 */
			String newCommentString = getComment(fileNameString);

			if (!commentString.equals(newCommentString)) {

			    isDirty = true;
			    comment.setNodeValue(newCommentString);
			}
		    }
		}

		/**
		 * update actual file attributes
		 */
		for (int i = 0; i < childs.getLength(); i++) {

		    /**
		     * go through all <actualfile> tags (actual version)
		     */
		    Node child = childs.item(i);

		    if ("actualfile".equalsIgnoreCase(child.getNodeName())) { 

			/**
			 * filename attribute
			 */
			Node file = child.getAttributes().getNamedItem(
				"filename"); 

			String fileNameString = ((file != null) ? file
				.getNodeValue() : ""); 

			/**
			 * comment attribute
			 */
			Node comment = child.getAttributes().getNamedItem(
				"comment"); 

			String commentString = ((comment != null) ? comment
				.getNodeValue() : ""); 

			/**
			 * get comment from table
			 */
			String newCommentString = getComment(fileNameString);

			if (!commentString.equals(newCommentString)) {

			    isDirty = true;
			    comment.setNodeValue(newCommentString);
			}
		    }
		}
	    }

	    // The document is written and uploaded only if at least one comment differs from the
	    // table.
	    if (isDirty) {

		File tmpFile = null;
		
		try {
		    
		    final java.io.File tempPath = new java.io.File(System
			    .getProperty("java.io.tmpdir") + "/doris"); 

		    tmpFile = java.io.File.createTempFile("mir", ".xml", tempPath); //$NON-NLS-1$ //$NON-NLS-2$
		    tmpFile.deleteOnExit();
		    
		    // now write the document to a file
		    TransformerFactory transformerFactory = TransformerFactory
			    .newInstance();
		    Transformer transformer = transformerFactory.newTransformer();
		    DOMSource source = new DOMSource(document);
		    StreamResult result = new StreamResult(tmpFile);
		    transformer.transform(source, result);
		    
		    /**
		     * upload only if the written file is not nearly empty
		     */
		    if (tmpFile.exists() && (tmpFile.length() > 20)) {
			File[] fileList = { tmpFile };
			panel.uploadVersioningFile(fileList);
		    }
		    
		} catch (Exception e) {
		    System.out.println(e);
		}
	    }
	}
    }

    /**
     * return comment for specified row(file)
     * 
     * @param fileName
     * @return comment
     */
    private String getComment(String fileName) {

	// Rows are matched by file name and the first match wins; a name not found in the table yields
	// "", which replaces any stored comment.
	TableModel tableModel = table.getModel();

	for (int i = 0; i < tableModel.getRowCount(); i++) {

	    if (fileName.equals(tableModel.getValueAt(i, 0))) {
		return (String) tableModel.getValueAt(i, colIdxComment);
	    }
	}

	return ""; //$NON-NLS-1$
    }

    /**
     * show alert box; in Firefox the alert is not modal
     * 
     * @param msg
     */
    protected void alert(String msg) {

	// The alert is owned by the first Frame among the parents; without one a new Frame is used.
	Frame f = null;
	Container c = this;

	/**
	 * first search parent frame
	 */
	while ((c != null) && (!(c instanceof Frame))) {

	    c = c.getParent();
	}

	if (c == null) {

	    f = new Frame();
	} else {

	    f = (Frame) c;
	}

	boolean modal = true;
	
	// In Firefox a modal alert would block, so it is shown non-modal there.
	if ( userAgent.indexOf("Firefox") >= 0 ) {
	    modal = false;
	}
	
	Alert d = new Alert(f, msg, modal);
	d.show();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
     */
    public void mouseReleased(MouseEvent event) {

	/**
	 * open file only if one of the first columns < editable comment
	 */
	if (table.getSelectedColumn() < colIdxComment) {

	    // Double-clicking any column before the comment opens the file; clicks on the comment
	    // column only explain why it cannot be edited.
	    if (event.getClickCount() == 2) {
		System.out.println("openFile()"); //$NON-NLS-1$
		openFile();
	    }
	}

	else {

	    /**
	     * cannot change in read only case
	     */
	    if ("ReadOnly".equalsIgnoreCase(panel.documentStatus)) { 
		String msg = properties.getString("VersioningPanel.4"); //$NON-NLS-1$
		alert(msg);
	    }

	    else if (table.getSelectedRow() >= maxEditableRows) {

		// The message gets maxEditableRows as its first argument, e.g. 3.
		Object[] arguments = { new Integer(maxEditableRows) };
		String message = MessageFormat.format(properties
			.getString("VersioningPanel.3"), //$NON-NLS-1$
			arguments);

		alert(message);
	    }
	}
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
     */
    public void mouseClicked(MouseEvent e) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
     */
    public void mouseEntered(MouseEvent e) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
     */
    public void mouseExited(MouseEvent e) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
     */
    public void mousePressed(MouseEvent e) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {

	try {
	    if (e.getActionCommand() == btnApplication.getActionCommand()) {

		openFile();
	    }

	    if (e.getActionCommand() == btnSaveComment.getActionCommand()) {

		/**
		 * save comment button has been pushed
		 */
		updateVersioningFile(versioningXmlDocument);

		// Comments are saved before the dialog closes; cancel closes without saving.
		hide();
		dispose();
	    }
	    if (e.getActionCommand() == btnCancel.getActionCommand()) {
		hide();
		dispose();
	    }
	} catch (Exception exception) {
	    System.out.print(exception);
	}
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
     */
    public void valueChanged(ListSelectionEvent e) {

	// Enabled while exactly one column is reported as selected.
	btnApplication.setEnabled(table.getSelectedColumns().length == 1);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.event.TableModelListener#tableChanged(javax.swing.event.TableModelEvent)
     */
    public void tableChanged(TableModelEvent e) {

	// Any model change, such as an edited comment, enables saving.
	btnSaveComment.setEnabled(true);
    }
}
