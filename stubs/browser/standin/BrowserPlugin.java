// Stand-in for the browser's Java plug-in: runs the real FileApplet with the applet parameters of a properties file, printing the page's javascript: calls and calling the applet's page methods named on standard input.
package standin;

import com.jalreren.fileapplet.FileApplet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.JFrame;

/**
 * Usage: BrowserPlugin PARAMETERS_FILE
 */
public class BrowserPlugin implements AppletStub, AppletContext {

	private final Properties parameters = new Properties();

	public static void main(String[] args) throws Exception {
		// the plug-in hands javascript: URLs to the page instead of opening them
		URL.setURLStreamHandlerFactory(protocol -> !"javascript".equals(protocol) ? null : new URLStreamHandler() {
			protected URLConnection openConnection(URL url) {
				throw new UnsupportedOperationException(url.toString());
			}
		});
		BrowserPlugin browser = new BrowserPlugin();
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(args[0]), StandardCharsets.UTF_8)) {
			browser.parameters.load(in);
		}
		FileApplet applet = new FileApplet();
		applet.setStub(browser);
		applet.init();
		applet.start();
		if (browser.parameters.getProperty("onOpenTemplate") != null) {
			// the page's script hands the applet its callback for opened templates
			applet.setOnOpenTemplate(browser.parameters.getProperty("onOpenTemplate"));
		}
		JFrame frame = new JFrame("Document page");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(applet);
		frame.setSize(800, 400);
		frame.setVisible(true);
		// the page's script calls the applet's public methods; here they are typed on standard input
		BufferedReader page = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String method; (method = page.readLine()) != null;) {
			Object result = "";
			switch (method.trim()) {
			case "fileSave": result = applet.fileSave(); break;
			case "prepareFileSave": result = applet.prepareFileSave(); break;
			case "isBusy": result = applet.isBusy(); break;
			case "scanFile": applet.scanFile(); break;
			case "startApplication": applet.startApplication(); break;
			default: System.out.println("page: the applet has no page method " + method); continue;
			}
			System.out.println("page: " + method.trim() + "() -> " + result);
		}
	}

	public String getParameter(String name) {
		return parameters.getProperty(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void showDocument(URL url) {
		System.out.println("page: " + url);
	}

	public void showDocument(URL url, String target) {
		showDocument(url);
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return getCodeBase();
	}

	public URL getCodeBase() {
		try {
			return new File(".").toURI().toURL();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void appletResize(int width, int height) {
	}

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return null;
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.emptyEnumeration();
	}

	public void showStatus(String status) {
		System.out.println("status: " + status);
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.emptyIterator();
	}
}
