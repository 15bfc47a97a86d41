/*
 * Checks the helpers the jobs rest on, each against fixed input. It covers INI lookup in Util, the
 * extension filter, column sorting in FileListTableModel, and download of a link through a URL
 * template whose %LINK% placeholder takes the link. Only the last one needs the server at
 * fixture.base.
 */
package com.jalreren.fileapplet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalreren.fileapplet.filelist.FileListTableModel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/** the rules the jobs rest on */
class RulesTest {

	@Test
	void iniLookup() {
		// The wanted section is written with spaces and a lower-case key, yet it is found. So
		// section and key match ignoring case, and values are trimmed. The Linux key in [other] is
		// not taken. A missing key, a missing section or a null text all give "", never null.
		String config = "[other]\nLinux=nano\n[ openFileMethod ]\n linux = gedit --new-window \nMac=open -a TextEdit";
		assertEquals("gedit --new-window", Util.getINIStrKey(config, "openFileMethod", "Linux"));
		assertEquals("open -a TextEdit", Util.getINIStrKey(config, "OPENFILEMETHOD", "Mac"));
		assertEquals("", Util.getINIStrKey(config, "openFileMethod", "Windows"));
		assertEquals("", Util.getINIStrKey("[other]\nWindows=notepad.exe", "openFileMethod", "Windows"));
		assertEquals("", Util.getINIStrKey(null, "openFileMethod", "Windows"));
	}

	@Test
	void allowedExtensions() throws IOException {
		File folder = Files.createTempDirectory("allowed").toFile();
		File pdf = new File(folder, "scan.PDF");
		File exe = new File(folder, "setup.exe");
		Files.writeString(pdf.toPath(), "");
		// The list may mix ';' and ',' separators, spaces and a leading dot, and matching ignores
		// case (scan.PDF passes "pdf"). An empty list lets any file through. setup.exe does not
		// exist yet at this point.
		assertTrue(Util.isFileAllowed(pdf, "doc; .pdf", true));
		assertFalse(Util.isFileAllowed(exe, "doc,pdf", true));
		assertTrue(Util.isFileAllowed(exe, "", true));
		// With the flag true a folder is refused even by an empty list. With it false the folder
		// is judged by its files: it passes while it holds only scan.PDF, and fails once setup.exe
		// is written.
		assertFalse(Util.isFileAllowed(folder, "", true));
		assertTrue(Util.isFileAllowed(folder, "pdf", false));
		Files.writeString(exe.toPath(), "");
		assertFalse(Util.isFileAllowed(folder, "pdf", false));
	}

	@Test
	void columnSort() {
		FileListTableModel model = new FileListTableModel(Locale.ENGLISH);
		model.addRow(new Object[] { "beta.txt", 20L });
		model.addRow(new Object[] { null, 3L });
		model.addRow(new Object[] { "Alpha.txt", null });
		// Ascending, a null cell sorts first. Descending on longs gives 20, 3, null, which is
		// numeric order: as text, "3" would come before "20".
		model.sortColumn(0, true);
		assertEquals("[null, Alpha.txt, beta.txt]", Fixture.column(model, 0));
		model.sortColumn(1, false);
		assertEquals("[20, 3, null]", Fixture.column(model, 1));
		assertFalse(model.isSortable(5));
	}

	@Test
	void downloadFailsOnAMissingLink() throws Exception {
		try (Fixture fixture = new Fixture()) {
			File file = File.createTempFile("download", ".txt");
			// The link goes in already encoded (%2F). A missing file gives an IOException, not an
			// empty copy.
			assertThrows(IOException.class, () -> Util.downloadLink("docs%2Fnone.txt", file, fixture.base + "download.jsp?link=%LINK%"));
			Util.downloadLink("docs%2Freport%2Fr_2.txt", file, fixture.base + "download.jsp?link=%LINK%");
			assertEquals("Quarterly report, second draft.\n", Files.readString(file.toPath()));
		}
	}
}
