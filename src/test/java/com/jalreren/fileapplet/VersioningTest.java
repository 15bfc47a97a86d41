/*
 * Opens VersioningPanel on the selected document and checks the version list it shows. It also
 * checks that opening a version downloads that version's content, and that a saved comment goes to
 * the server's versioning file and comes back in a new dialog.
 */
package com.jalreren.fileapplet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;

class VersioningTest {

	/**
	 * The dialog reads the versions of the row selected when it is built. In these tests the links
	 * put docs/report.txt at row 1.
	 */
	static VersioningPanel open(FileJPanel panel) {
		panel.fileListPanel.getFileListJtable().setRowSelectionInterval(1, 1);
		return new VersioningPanel(panel.findParentFrame(), panel, new Point(), Locale.ENGLISH, "");
	}

	@Test
	void versionsOfTheSelectedDocumentAreListedAndOpened() throws Exception {
		try (Fixture fixture = new Fixture()) {
			fixture.parameters.put("links", "docs/other.txt;docs/report.txt");
			VersioningPanel dialog = open(fixture.start());
			JTable table = Fixture.find(dialog.getContentPane(), JTable.class);
			// The list holds three rows, newest first: the current report.txt, then r_2.txt, then
			// r_1.txt.
			assertEquals(3, table.getRowCount());
			assertEquals("report.txt r_2.txt r_1.txt", table.getValueAt(0, 0) + " " + table.getValueAt(1, 0) + " " + table.getValueAt(2, 0));
			// Opened versions land in the doris folder under the temporary directory. Listing it
			// first lets the new file be found as the only one not there before.
			File temp = new File(System.getProperty("java.io.tmpdir"), "doris");
			List<File> before = Arrays.asList(temp.listFiles());
			table.changeSelection(2, 0, false, false);
			dialog.btnApplication.doClick();
			File[] opened = temp.listFiles(file -> !before.contains(file));
			assertEquals(1, opened.length);
			assertEquals("Quarterly report, first draft.\n", Files.readString(opened[0].toPath()));
		}
	}

	@Test
	void savedCommentIsStoredInTheVersioningFile() throws Exception {
		try (Fixture fixture = new Fixture()) {
			fixture.parameters.put("links", "docs/other.txt;docs/report.txt");
			FileJPanel panel = fixture.start();
			VersioningPanel dialog = open(panel);
			JTable table = Fixture.find(dialog.getContentPane(), JTable.class);
			// Column 4 is the comment. Setting it on the model stands for an edit in the table.
			table.getModel().setValueAt("checked by carl", 1, 4);
			dialog.btnSaveComment.doClick();
			File stored = new File(fixture.storage, "docs/report/versioning.xml");
			// The read can fail while the server has not yet written the file, so any exception
			// counts as not there yet.
			Fixture.waitFor(() -> {
				try {
					return Files.readString(stored.toPath()).contains("comment=\"checked by carl\"");
				} catch (Exception e) {
					return false;
				}
			});
			// The second dialog opens only after the save job ends, so that it reads the stored
			// file. Row 2 keeps its "first draft" comment, which shows that saving one comment
			// leaves the others.
			Fixture.waitFor(() -> panel.btnBrowse.isEnabled());
			JTable reopened = Fixture.find(open(panel).getContentPane(), JTable.class);
			assertEquals("checked by carl", reopened.getValueAt(1, 4));
			assertEquals("first draft", reopened.getValueAt(2, 4));
		}
	}
}
