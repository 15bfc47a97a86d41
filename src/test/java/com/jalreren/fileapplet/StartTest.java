/*
 * Starts the applet's FileJPanel through Fixture and checks what it lists and shows for the applet
 * parameters. It also opens linked documents by downloading them, removes all files in both the
 * page and the server, and checks that main refuses bad arguments. Server jobs run in the
 * background, so checks on them poll with Fixture.waitFor.
 */
package com.jalreren.fileapplet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class StartTest {

	@Test
	void appletListsTheLinkedDocumentsAndTheButtonsAskedFor() throws Exception {
		try (Fixture fixture = new Fixture()) {
			// The links parameter is split on ';'. The list shows only the last path segment,
			// while column 6 keeps the full link for later downloads.
			fixture.parameters.put("links", "docs/report.txt;docs/report/r_1.txt");
			FileJPanel panel = fixture.start();
			assertEquals("[report.txt, r_1.txt]", Fixture.names(panel));
			assertEquals("docs/report.txt", panel.fileListPanel.getModel().getValueAt(0, 6));
			assertTrue(panel.btnTemplateDocs.isVisible());
			assertFalse(panel.btnScanButton.isVisible());
			assertTrue(panel.btnRemoveAll.isEnabled());
		}
	}

	@Test
	void openingALinkedDocumentDownloadsIt() throws Exception {
		try (Fixture fixture = new Fixture()) {
			fixture.parameters.put("fileNamePrefixs", "report");
			fixture.parameters.put("links", "docs/report.txt;docs/none.txt");
			FileJPanel panel = fixture.start();
			// With no row selected the first row is opened. Its row then points at a local copy:
			// column 2 holds the folder and column 0 the file name, which starts with the
			// fileNamePrefixs value.
			panel.startApplication();
			File copy = new File((String) panel.fileListPanel.getModel().getValueAt(0, 2),
					(String) panel.fileListPanel.getModel().getValueAt(0, 0));
			assertEquals("Quarterly report, current version.\n", Files.readString(copy.toPath()));
			assertTrue(copy.getName().startsWith("report"));
			panel.fileListPanel.getFileListJtable().setRowSelectionInterval(1, 1);
			panel.startApplication();
			// A link the server cannot serve ends in a status message naming
			// FileNotFoundException, not in an exception out of startApplication.
			assertTrue(panel.status.getText().contains("ERROR getFileAt : java.io.FileNotFoundException"));
		}
	}

	@Test
	void removeAllTellsThePageAndTheServer() throws Exception {
		try (Fixture fixture = new Fixture()) {
			FileJPanel panel = fixture.start();
			panel.btnRemoveAll.doClick();
			assertEquals("[]", Fixture.names(panel));
			// The page is told of the removal through the "_REMOVED" marker. On the server only
			// docs/report.txt goes, and the versioning file one folder down stays.
			assertTrue(Fixture.page.contains("javascript:upLoaded(\"_REMOVED\")"));
			Fixture.waitFor(() -> !new File(fixture.storage, "docs/report.txt").exists());
			assertTrue(new File(fixture.storage, "docs/report/versioning.xml").exists());
			// a second removal is told to the server too
			Fixture.waitFor(() -> panel.btnBrowse.isEnabled());
			// The file is placed in storage directly, so the wait below shows that the second
			// removal reached the server.
			Files.writeString(fixture.storage.toPath().resolve("docs/later.txt"), "uploaded later");
			panel.addFiles(new File[] { UploadTest.file("later.txt", "uploaded later") });
			panel.btnRemoveAll.doClick();
			Fixture.waitFor(() -> !new File(fixture.storage, "docs/later.txt").exists());
		}
	}

	@Test
	void unknownJnlpCommandIsRefused() {
		// An unknown jnlpCommand is refused, and so are arguments that carry no jnlpCommand at
		// all.
		assertThrows(IllegalArgumentException.class, () -> FileApplet.main(new String[] { "jnlpCommand=upload" }));
		assertThrows(IllegalArgumentException.class, () -> FileApplet.main(new String[] { "links=docs/report.txt" }));
	}
}
