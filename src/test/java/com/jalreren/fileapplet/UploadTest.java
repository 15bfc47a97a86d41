/*
 * Covers the ways files reach the server: explicit upload, browsing with the extension filter,
 * dropping folders, and scanning. It also covers how a failed upload is reported. Uploads run off
 * the calling thread, so each test waits for the browse button to be enabled again before it
 * checks the status, the storage folder or the page calls Fixture recorded.
 */
package com.jalreren.fileapplet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class UploadTest {

	/**
	 * Each file gets a fresh temporary folder, so names can repeat between tests. The drop test
	 * also relies on that folder holding nothing but this file.
	 */
	static File file(String name, String text) throws Exception {
		File file = Files.createTempDirectory("up").resolve(name).toFile();
		Files.writeString(file.toPath(), text);
		return file;
	}

	@Test
	void uploadStoresTheFilesAndShowsTheServersAnswer() throws Exception {
		try (Fixture fixture = new Fixture()) {
			FileJPanel panel = fixture.start();
			File[] files = { file("a.txt", "first"), file("b.txt", "second") };
			panel.addFiles(files);
			panel.uploadFile(files);
			Fixture.waitFor(() -> panel.btnBrowse.isEnabled());
			// The status shows the fixed message followed by the server's answer, one "stored"
			// line per file.
			assertTrue(panel.status.getText().contains("Files uploaded."), panel.status.getText());
			assertTrue(panel.status.getText().contains("stored docs/a.txt\nstored docs/b.txt"));
			assertEquals("second", Files.readString(new File(fixture.storage, "docs/b.txt").toPath()));
			// The page hears the uploaded names joined by ';', in the order they were passed.
			assertTrue(Fixture.page.contains("javascript:upLoaded(\"a.txt;b.txt\")"));
			assertFalse(panel.btnStop.isEnabled());
		}
	}

	@Test
	void serverErrorIsShownAndTheButtonsComeBack() throws Exception {
		try (Fixture fixture = new Fixture()) {
			// A plain file named "blocked" stands where the upload folder should be, so storing
			// fails and the server answers HTTP 500.
			Files.writeString(fixture.storage.toPath().resolve("blocked"), "a file, not a folder");
			fixture.parameters.put("uploadURL", fixture.base + "upload.jsp?dir=blocked");
			FileJPanel panel = fixture.start();
			panel.uploadFile(new File[] { file("c.txt", "third") });
			Fixture.waitFor(() -> panel.btnBrowse.isEnabled());
			assertTrue(panel.status.getText().contains("ERROR actionPerformed(evt) : java.io.IOException: HTTP 500"));
			// After the failure every button is enabled again, and nothing is sent to the page.
			assertTrue(panel.btnUpload.isEnabled() && panel.btnRemoveAll.isEnabled() && panel.btnApplication.isEnabled());
			assertTrue(Fixture.page.isEmpty());
		}
	}

	@Test
	void browsedFilesAreAllCheckedBeforeTheyAreAdded() throws Exception {
		try (Fixture fixture = new Fixture()) {
			fixture.parameters.put("allowExtensions", "txt");
			fixture.parameters.put("userAgent", "Firefox");
			FileJPanel panel = fixture.start();
			// The chooser is modal, so the click runs on its own thread and the test finds the
			// dialog among the showing windows.
			Thread browse = new Thread(panel.btnBrowse::doClick);
			browse.start();
			// This is a one-element array so that the lambda below can store the chooser it finds.
			JFileChooser[] chooser = { null };
			Fixture.waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(window -> window.isShowing()
					&& (chooser[0] = Fixture.find(window, JFileChooser.class)) != null));
			File[] files = { file("f.txt", "allowed"), file("g.exe", "not allowed") };
			// The chooser is driven on the event thread. One allowed and one refused file are
			// selected together.
			SwingUtilities.invokeAndWait(() -> {
				chooser[0].setSelectedFiles(files);
				chooser[0].approveSelection();
			});
			browse.join();
			// Since g.exe fails the txt filter, neither file is added: the whole selection is
			// checked before any file is listed.
			assertEquals("[report.txt]", Fixture.names(panel));
		}
	}

	@Test
	void filesDroppedFromTheDesktopAreListedAndUploaded() throws Exception {
		try (Fixture fixture = new Fixture()) {
			FileJPanel panel = fixture.start();
			Path folder = file("d.txt", "dropped").getParentFile().toPath();
			Files.createDirectory(folder.resolve("sub"));
			Files.writeString(folder.resolve("sub/e.txt"), "nested");
			// The dropped folder is walked into its sub folder. That gives d.txt and e.txt beside
			// report.txt, three rows in all, and both files are uploaded flat into docs without a
			// further call.
			Fixture.drop(panel, DataFlavor.javaFileListFlavor, List.of(folder.toFile()));
			assertEquals(3, panel.fileListPanel.getFilesLength());
			assertTrue(Fixture.names(panel).contains("e.txt"));
			Fixture.waitFor(() -> new File(fixture.storage, "docs/e.txt").exists() && panel.btnBrowse.isEnabled());
			assertEquals("dropped", Files.readString(new File(fixture.storage, "docs/d.txt").toPath()));
		}
	}

	@Test
	void scanUploadsTheScannedFile() throws Exception {
		File script = new File("DoRISScan");
		// The scanner script is copied into the working folder for this test only, and the finally
		// block deletes it again.
		Files.copy(Path.of("stubs/scanner/DoRISScan"), script.toPath(), StandardCopyOption.REPLACE_EXISTING);
		try (Fixture fixture = new Fixture()) {
			fixture.parameters.remove("config");
			FileJPanel panel = fixture.start();
			panel.scanFile();
			// The scan is listed at row 1, after the fixture's report.txt, under a name starting
			// "scan-", and is uploaded to docs.
			String name = (String) panel.fileListPanel.getModel().getValueAt(1, 0);
			assertTrue(name.startsWith("scan-"), name);
			Fixture.waitFor(() -> new File(fixture.storage, "docs/" + name).exists());
		} finally {
			script.delete();
		}
	}
}
