/*
 * Tests Outlook.saveSelectedOutlookMails and Outlook.getVersion against mail folders named by the
 * outlook.mails system property, plus a drop of attachment data onto a panel started by Fixture.
 * Tests that change the property restore it in finally, because the property is shared by the
 * whole JVM.
 */
package com.jalreren.fileapplet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalreren.fileapplet.outlook.Outlook;

import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** runs against the JACOB and Outlook stand-in with its sample mails */
class OutlookTest {

	static {
		System.setProperty("outlook.mails", "stubs/outlook/mails");
	}

	static String names(File[] files) {
		List<String> names = new ArrayList<>();
		for (File file : files) names.add(file.getName());
		return names.toString();
	}

	@Test
	void namedAttachmentsComeBackOnceEach() throws Exception {
		Fixture.page.clear();
		// The empty name and the repeated offer.txt are skipped, so two files come back in the
		// order first named. Each saved attachment gives one dropOutlook call on the page, with
		// the same name.
		File[] files = Outlook.saveSelectedOutlookMails(Fixture.context(), new String[] { "offer.txt", "", "invoice.txt", "offer.txt" }, true);
		assertEquals("[offer.txt, invoice.txt]", names(files));
		assertEquals("Invoice 2026/118 (corrected): 7560.00 EUR\n", Files.readString(files[1].toPath()));
		assertEquals(Arrays.asList("javascript:dropOutlook(\"Carla+Meyer\", \"\", \"offer.txt\", \"14.12.2026\", \"09:30\")",
				"javascript:dropOutlook(\"David+Brandt\", \"\", \"invoice.txt\", \"18.12.2026\", \"15:05\")"), Fixture.page);
	}

	@Test
	void withoutNamesTheMailsThemselvesComeBack() throws Exception {
		// With null names and false, the mails themselves are saved as .msg files named after
		// their subjects. The expected names show that characters unusable in file names come back
		// as underscores.
		File[] files = Outlook.saveSelectedOutlookMails(null, null, false);
		assertEquals("[Offer for the new office chairs.msg, Re_ Invoice 2026_118.msg]", names(files));
		assertTrue(Files.readString(files[0].toPath()).contains("Subject: Offer for the new office chairs"));
	}

	@Test
	void mailsWithTheSameSubjectAreSavedApart() throws Exception {
		// Two mails share a subject; the second gets a " (2)" suffix instead of overwriting the
		// first.
		Path mails = Files.createTempDirectory("mails");
		for (String name : new String[] { "1", "2" }) {
			Files.createDirectories(mails.resolve(name));
			Files.writeString(mails.resolve(name + "/mail.properties"), "Subject=Minutes\nReceivedTime=2026-12-20 10:00\nBody=mail " + name);
		}
		System.setProperty("outlook.mails", mails.toString());
		try {
			File[] files = Outlook.saveSelectedOutlookMails(null, null, false);
			assertEquals("[Minutes.msg, Minutes (2).msg]", names(files));
			assertTrue(Files.readString(files[0].toPath()).contains("mail 1"));
		} finally {
			System.setProperty("outlook.mails", "stubs/outlook/mails");
		}
	}

	@Test
	void droppedOutlookAttachmentsAreListedAndUploaded() throws Exception {
		try (Fixture fixture = new Fixture()) {
			FileJPanel panel = fixture.start();
			DataFlavor fileGroupDescriptor = new DataFlavor("application/x-file-list; class=java.io.InputStream");
			byte[] descriptor = new byte[76 + 10];
			System.arraycopy("prices.txt".getBytes(StandardCharsets.US_ASCII), 0, descriptor, 76, 10);
			Fixture.drop(panel, fileGroupDescriptor, new ByteArrayInputStream(descriptor));
			// The upload runs in its own thread, so the test waits for the file under docs, the
			// folder named by dir=docs in uploadURL.
			Fixture.waitFor(() -> new File(fixture.storage, "docs/prices.txt").exists());
			assertTrue(Fixture.names(panel).contains("prices.txt"));
			assertTrue(Fixture.page.get(0).startsWith("javascript:dropOutlook(\"Carla+Meyer\", \"\", \"prices.txt\""));
		}
	}

	@Test
	void versionIsReadFromOutlook() {
		// The version is read through the outlook.mails folder; with the property cleared,
		// getVersion returns an empty string.
		assertEquals("16.0.0.5000", Outlook.getVersion());
		System.clearProperty("outlook.mails");
		try {
			assertEquals("", Outlook.getVersion());
		} finally {
			System.setProperty("outlook.mails", "stubs/outlook/mails");
		}
	}
}
