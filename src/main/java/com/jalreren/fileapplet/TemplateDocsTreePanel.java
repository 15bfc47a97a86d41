package com.jalreren.fileapplet;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Matcher;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeSelectionModel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * dialog listing the template documents of the panel's miresXmlURL as a tree, e.g.
 * &lt;templates&gt;&lt;folder name="Letters"&gt;&lt;template name="Letter" link="templates/letter.txt"/&gt;&lt;/folder&gt;&lt;/templates&gt;;
 * a chosen template is downloaded, added to the file list, uploaded and opened
 */
public class TemplateDocsTreePanel extends JDialog implements ActionListener {

    private static final long serialVersionUID = 1000L;

    /**
     * owning file panel
     */
    private FileJPanel panel = null;

    private JTree tree = null;

    /**
     * shows why the templates could not be read or fetched
     */
    private JLabel message = new JLabel();

    protected JButton btnApplication = null;

    protected JButton btnCancel = null;

    /**
     * JavaScript function of the page called with the file name of an opened template
     */
    private String onOpenTemplate = "";

    private ResourceBundle properties = null;

    /**
     * tree node of a template: its display name and its repository link
     */
    private static class Template {
	String name;
	String link;

	Template(String name, String link) {
	    this.name = name;
	    this.link = link;
	}

	public String toString() {
	    return name;
	}
    }

    /**
     * constructor; build tree from the templates XML
     * 
     * @param parentFrame
     * @param owner
     * @param location
     * @param locale
     * @param userAgent the dialog is not modal in Firefox
     */
    public TemplateDocsTreePanel(Frame parentFrame, FileJPanel owner,
	    Point location, Locale locale, String userAgent) {

	super(parentFrame, ResourceBundle.getBundle("application", locale)
		.getString("TemplateDocsTreePanel.1"));

	properties = ResourceBundle.getBundle("application", locale);
	this.panel = owner;
	this.setModal(userAgent.indexOf("Firefox") < 0);
	this.setLocation(location);

	DefaultMutableTreeNode root = new DefaultMutableTreeNode(
		properties.getString("TemplateDocsTreePanel.1"));
	InputStream inStream = null;
	try {
	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    // do not resolve external entities of the downloaded document
	    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    URLConnection con = new URL(panel.miresXmlURL).openConnection();
	    con.setUseCaches(false);
	    inStream = con.getInputStream();
	    Document document = dbf.newDocumentBuilder().parse(inStream);
	    addNodes(root, document.getDocumentElement());
	} catch (Exception e) {
	    System.out.println(e);
	    showError("TemplateDocsTreePanel.2", e);
	} finally {
	    try {
		if (inStream != null) inStream.close();
	    } catch (Exception e) {
	    }
	}

	tree = new JTree(root);
	tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
	tree.addMouseListener(new MouseAdapter() {
	    public void mouseClicked(MouseEvent event) {
		if (event.getClickCount() == 2) openTemplate();
	    }
	});

	btnApplication = new JButton(properties.getString("ButtonApplication"));
	btnApplication.addActionListener(this);
	btnCancel = new JButton(properties.getString("ButtonCancel"));
	btnCancel.addActionListener(this);
	JPanel buttonPanel = new JPanel();
	buttonPanel.add(btnApplication);
	buttonPanel.add(btnCancel);

	this.getContentPane().add(message, BorderLayout.NORTH);
	this.getContentPane().add(new JScrollPane(tree), BorderLayout.CENTER);
	this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
	setSize(300, 400);
    }

    public void setOnOpenTemplate(String onOpenTemplate) {
	this.onOpenTemplate = onOpenTemplate;
    }

    /**
     * adds the folders and templates of an element to a tree node
     */
    private void addNodes(DefaultMutableTreeNode parent, Element element) {
	NodeList childs = element.getChildNodes();
	for (int i = 0; i < childs.getLength(); i++) {
	    if (childs.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
	    Element child = (Element) childs.item(i);
	    if ("folder".equalsIgnoreCase(child.getNodeName())) {
		DefaultMutableTreeNode folder = new DefaultMutableTreeNode(child.getAttribute("name"));
		addNodes(folder, child);
		parent.add(folder);
	    } else if ("template".equalsIgnoreCase(child.getNodeName())) {
		parent.add(new DefaultMutableTreeNode(new Template(child.getAttribute("name"),
			child.getAttribute("link")), false));
	    }
	}
    }

    /**
     * downloads the selected template into tmpdir/doris, adds it to the file list, uploads and opens it
     */
    private void openTemplate() {
	DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
	if (node == null || !(node.getUserObject() instanceof Template)) {
	    return;
	}
	Template template = (Template) node.getUserObject();
	try {
	    String link = template.link.replaceAll("\\\\", "/");
	    File file = new File(System.getProperty("java.io.tmpdir") + "/doris",
		    link.substring(link.lastIndexOf("/") + 1));
	    Util.downloadLink(URLEncoder.encode(template.link, "UTF-8"), file,
		    panel.downloadURL + "&TmpFile=" + URLEncoder.encode(file.getCanonicalPath(), "UTF-8"));
	    File[] files = { file };
	    panel.addFiles(files);
	    panel.uploadFile(files);
	    panel.fileListPanel.getFileListJtable().openFile(file.getPath());
	    if (onOpenTemplate != null && onOpenTemplate.trim().length() > 0
		    && panel.appletContext != null && panel.jnlpCommand == FileJPanel.JnlpCommand.none) {
		panel.appletContext.showDocument(new URL("javascript:" + onOpenTemplate + "(\"" + file.getName() + "\")"));
	    }
	    dispose();
	} catch (Exception e) {
	    System.out.println(e);
	    showError("TemplateDocsTreePanel.3", e);
	}
    }

    private void showError(String key, Exception e) {
	message.setText(properties.getString(key).replaceFirst("%e%",
		Matcher.quoteReplacement(String.valueOf(e.getMessage()))));
    }

    public void actionPerformed(ActionEvent e) {
	if (e.getSource() == btnApplication) {
	    openTemplate();
	} else if (e.getSource() == btnCancel) {
	    dispose();
	}
    }
}
