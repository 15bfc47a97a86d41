package com.jalreren.fileapplet;

import com.jalreren.fileapplet.FileJPanel.JnlpCommand;

import java.applet.AppletContext;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JApplet;
import javax.swing.JFrame;

/**
 * the applet a browser loads, and the Java Web Start entry main with a jnlpCommand;
 * both show a FileJPanel built from the parameters
 */
public class FileApplet extends JApplet {

	private static final long serialVersionUID = 1000L;

	/**
	 * parameter names, after the FileJPanel constructor's parameters; links and fileNamePrefixs are separated by ";"
	 */
	private static final String[] PARAMETERS = { "baseURL", "downloadURL", "uploadURL", "miresXmlURL", "links",
			"fileNamePrefixs", "singleFile", "debug", "documentStatus", "templateDocs", "scanButton", "versioning",
			"fileArchiveId", "column", "allowExtensions", "versioningFile", "locale", "userAgent", "useAppletContext",
			"config" };

	protected FileJPanel panel = null;

	public void init() {
		Map<String, String> parameters = new HashMap<String, String>();
		for (int i = 0; i < PARAMETERS.length; i++) {
			parameters.put(PARAMETERS[i], getParameter(PARAMETERS[i]));
		}
		panel = createPanel(parameters, getAppletContext(), JnlpCommand.none);
		getContentPane().add(panel);
	}

	private static FileJPanel createPanel(Map<String, String> p, AppletContext appletContext, JnlpCommand jnlpCommand) {
		// FileListPanel and VersioningPanel write their temp copies there
		new File(System.getProperty("java.io.tmpdir"), "doris").mkdirs();
		String locale = value(p, "locale");
		String debug = value(p, "debug");
		return new FileJPanel(value(p, "baseURL"), value(p, "downloadURL"), value(p, "uploadURL"),
				value(p, "miresXmlURL"), list(p, "links"), list(p, "fileNamePrefixs"),
				Boolean.parseBoolean(value(p, "singleFile")), debug.length() > 0 ? Integer.parseInt(debug) : 0,
				value(p, "documentStatus"), Boolean.parseBoolean(value(p, "templateDocs")),
				Boolean.parseBoolean(value(p, "scanButton")), Boolean.parseBoolean(value(p, "versioning")),
				appletContext, value(p, "fileArchiveId"), value(p, "column"), value(p, "allowExtensions"),
				value(p, "versioningFile"),
				locale.length() > 0 ? Locale.forLanguageTag(locale.replace('_', '-')) : Locale.getDefault(),
				value(p, "userAgent"), jnlpCommand, Boolean.parseBoolean(value(p, "useAppletContext")),
				value(p, "config"));
	}

	private static String value(Map<String, String> p, String name) {
		return p.get(name) == null ? "" : p.get(name);
	}

	private static List<String> list(Map<String, String> p, String name) {
		String value = value(p, name).trim();
		return value.length() == 0 ? new ArrayList<String>() : Arrays.asList(value.split(";"));
	}

	// the page's JavaScript calls these

	public String fileSave() {
		return panel.fileSave();
	}

	public String prepareFileSave() {
		return panel.prepareFileSave();
	}

	public boolean isBusy() {
		return panel.isBusy();
	}

	public void scanFile() {
		panel.scanFile();
	}

	public void startApplication() {
		panel.startApplication();
	}

	public void setOnOpenTemplate(String onOpenTemplate) {
		panel.setOnOpenTemplate(onOpenTemplate);
	}

	/**
	 * Java Web Start entry
	 * @param args the applet parameters as name=value, plus jnlpCommand=&lt;FileJPanel.JnlpCommand&gt;
	 * and, for commandAndExit, command=&lt;script&gt;
	 */
	public static void main(String[] args) throws Exception {
		Map<String, String> parameters = new HashMap<String, String>();
		for (int i = 0; i < args.length; i++) {
			parameters.put(args[i].substring(0, args[i].indexOf("=")), args[i].substring(args[i].indexOf("=") + 1));
		}
		JnlpCommand jnlpCommand = JnlpCommand.valueOf(value(parameters, "jnlpCommand"));
		parameters.put("useAppletContext", "false");
		FileJPanel panel = createPanel(parameters, null, jnlpCommand);
		JFrame frame = new JFrame("FileApplet");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(panel);
		frame.setSize(800, 400);
		frame.setVisible(true);
		switch (jnlpCommand) {
		case autoUpLoadAndExit:
		case getTemplateAndExit:
		case useTemplateAndExit:
			// the watcher of FileListJTable uploads a changed file and exits
			panel.startApplication();
			break;
		case scanAndExit:
			panel.scanFile();
			exitAfterUpload(panel);
			break;
		case commandAndExit:
			panel.callScript(value(parameters, "command"));
			exitAfterUpload(panel);
			break;
		default:
			// none, dragDrop and dragDropAndExit only show the window; the drop handler exits for dragDropAndExit
		}
	}

	private static void exitAfterUpload(FileJPanel panel) throws InterruptedException {
		do {
			Thread.sleep(500);
		} while (panel.isBusy());
		System.exit(0);
	}
}
