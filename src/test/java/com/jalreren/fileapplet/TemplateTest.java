/*
 * Opens TemplateDocsTreePanel over a started FileJPanel. A picked template must be listed,
 * uploaded to docs and announced to the page. When the template list cannot be read, the dialog
 * must show the error and add nothing.
 */
package com.jalreren.fileapplet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.io.File;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JTree;

import org.junit.jupiter.api.Test;

class TemplateTest {

	@Test
	void pickedTemplateIsListedUploadedAndAnnounced() throws Exception {
		try (Fixture fixture = new Fixture()) {
			FileJPanel panel = fixture.start();
			TemplateDocsTreePanel dialog = new TemplateDocsTreePanel(panel.findParentFrame(), panel, new Point(), Locale.ENGLISH, "");
			dialog.setOnOpenTemplate("templateOpened");
			JTree tree = Fixture.find(dialog.getContentPane(), JTree.class);
			// Expanding row 1 brings the template "Standard letter" to row 2, which is then
			// selected.
			tree.expandRow(1);
			assertEquals("Standard letter", tree.getPathForRow(2).getLastPathComponent().toString());
			tree.setSelectionRow(2);
			// Applying does four things: it lists letter.txt after the fixture's report.txt,
			// uploads it, calls the page function set by setOnOpenTemplate with the file name, and
			// disposes the dialog.
			dialog.btnApplication.doClick();
			assertEquals("[report.txt, letter.txt]", Fixture.names(panel));
			Fixture.waitFor(() -> new File(fixture.storage, "docs/letter.txt").exists());
			assertTrue(Fixture.page.contains("javascript:templateOpened(\"letter.txt\")"));
			assertFalse(dialog.isDisplayable());
		}
	}

	@Test
	void unreadableTemplateListShowsTheError() throws Exception {
		try (Fixture fixture = new Fixture()) {
			// The template list URL points at a file the server does not have. The dialog must
			// still open and carry the error, naming the missing file, in a label.
			fixture.parameters.put("miresXmlURL", fixture.base + "download.jsp?link=templates/missing.xml");
			FileJPanel panel = fixture.start();
			TemplateDocsTreePanel dialog = new TemplateDocsTreePanel(panel.findParentFrame(), panel, new Point(), Locale.ENGLISH, "");
			String message = Fixture.find(dialog.getContentPane(), JLabel.class).getText();
			assertTrue(message.startsWith("The templates could not be read: ") && message.contains("missing.xml"), message);
			// Apply with no readable templates adds nothing, and Cancel still disposes the dialog.
			dialog.btnApplication.doClick();
			assertEquals("[report.txt]", Fixture.names(panel));
			dialog.btnCancel.doClick();
			assertFalse(dialog.isDisplayable());
		}
	}
}
