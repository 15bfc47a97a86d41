/*
 * Copies stubs/server/data to a temporary directory, serves it with DocumentServer, and starts a
 * FileApplet from the parameters map. The javascript: URLs the applet shows are recorded in the
 * shared page list. Tests construct the fixture, adjust parameters, then call start; close stops
 * the server and disposes the frame. Static helpers poll for conditions, search the component
 * tree, simulate drops and render table columns as text.
 */
package com.jalreren.fileapplet;

import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpServer;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.table.TableModel;

import standin.DocumentServer;

/** the document server stand-in on a copy of its sample data, and the applet started as the browser starts it */
class Fixture implements AutoCloseable {

	/** the javascript: calls the page received */
	static final List<String> page = Collections.synchronizedList(new ArrayList<>());

	static {
		// URL.setURLStreamHandlerFactory may be set only once per JVM, so it runs in this class's
		// static block. Returning null leaves other protocols to the defaults. The javascript
		// handler lets new URL accept such URLs, while opening one throws, since only their text
		// is recorded.
		URL.setURLStreamHandlerFactory(protocol -> !"javascript".equals(protocol) ? null : new URLStreamHandler() {
			protected URLConnection openConnection(URL url) {
				throw new UnsupportedOperationException();
			}
		});
	}

	final File storage;
	final String base;
	final Map<String, String> parameters = new HashMap<>();
	private final HttpServer server;
	private JFrame frame;

	Fixture() throws IOException {
		Path data = Path.of("stubs/server/data");
		// Working on a copy lets tests upload and overwrite files without changing the sample
		// data.
		storage = Files.createTempDirectory("store").toFile();
		try (Stream<Path> files = Files.walk(data)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				// Files.walk lists a directory before its contents, so directories are created
				// before their files are copied. The root itself is skipped because the temporary
				// directory already exists.
				if (!file.equals(data)) Files.copy(file, storage.toPath().resolve(data.relativize(file).toString()));
			}
		}
		// Port 0 lets the system choose a free port, which is then read back into base.
		server = DocumentServer.start(0, storage);
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// %LINK% is replaced by the encoded link at download time.
		parameters.put("downloadURL", base + "download.jsp?link=%LINK%");
		parameters.put("uploadURL", base + "upload.jsp?dir=docs");
		parameters.put("miresXmlURL", base + "download.jsp?link=templates/templates.xml");
		parameters.put("links", "docs/report.txt");
		parameters.put("templateDocs", "true");
		parameters.put("versioning", "true");
		parameters.put("useAppletContext", "true");
		parameters.put("locale", "en");
		// INI text with the section openFileMethod and the key Linux, as read by
		// Util.getINIStrKey.
		parameters.put("config", "[openFileMethod]\nLinux=true");
		// page is static and shared by all tests, so each fixture starts it empty.
		page.clear();
	}

	/** an AppletContext that records the documents shown in page */
	static AppletContext context() {
		return (AppletContext) Proxy.newProxyInstance(Fixture.class.getClassLoader(),
				new Class<?>[] { AppletContext.class }, (proxy, method, args) -> {
					// Records the text of the shown URL; every method, including showDocument,
					// returns null.
					if (method.getName().equals("showDocument")) page.add(args[0].toString());
					return null;
				});
	}

	/** the panel of a FileApplet started with the parameters, an AppletStub and an AppletContext */
	FileJPanel start() {
		AppletContext context = context();
		// Parameters missing from the map answer null, which FileApplet turns into an empty value.
		// Other boolean methods of the stub answer true and the rest answer null.
		AppletStub stub = (AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AppletStub.class }, (proxy, method, args) -> method.getName().equals("getParameter")
						? parameters.get(args[0]) : method.getName().equals("getAppletContext") ? context
						: method.getReturnType() == boolean.class ? true : null);
		FileApplet applet = new FileApplet();
		applet.setStub(stub);
		// init reads parameters and the context through the stub, so setStub must come first.
		applet.init();
		frame = new JFrame();
		frame.add(applet);
		frame.setSize(800, 400);
		frame.setVisible(true);
		return applet.panel;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 200 times at 50 ms intervals, about ten seconds, before failing the test.
		for (int i = 0; i < 200; i++) {
			if (condition.getAsBoolean()) return;
			Thread.sleep(50);
		}
		fail("timed out");
	}

	static <T> T find(Container container, Class<T> type) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) return type.cast(component);
			// Searches depth first, so the first match in component order wins.
			T found = component instanceof Container ? find((Container) component, type) : null;
			if (found != null) return found;
		}
		return null;
	}

	/** drops data of one flavor onto the panel, as a drag from the desktop or from Outlook does */
	static void drop(FileJPanel panel, DataFlavor flavor, Object data) {
		Transferable transferable = new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { flavor };
			}

			public boolean isDataFlavorSupported(DataFlavor other) {
				return flavor.equals(other);
			}

			public Object getTransferData(DataFlavor other) {
				return data;
			}
		};
		// The event overrides getTransferable, acceptDrop and rejectDrop so it works without a
		// real drag. The drop runs on the calling thread.
		panel.drop(new DropTargetDropEvent(panel.getDropTarget().getDropTargetContext(), new Point(1, 1),
				DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
			public Transferable getTransferable() {
				return transferable;
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return transferable.isDataFlavorSupported(flavor);
			}

			public void acceptDrop(int dropAction) {
			}

			public void rejectDrop() {
			}
		});
	}

	static String names(FileJPanel panel) {
		return column(panel.fileListPanel.getModel(), 0);
	}

	static String column(TableModel model, int column) {
		List<Object> values = new ArrayList<>();
		for (int row = 0; row < model.getRowCount(); row++) values.add(model.getValueAt(row, column));
		// For example, two rows give "[report.txt, prices.txt]".
		return values.toString();
	}

	public void close() {
		server.stop(0);
		// frame is null when start was never called.
		if (frame != null) frame.dispose();
	}
}
