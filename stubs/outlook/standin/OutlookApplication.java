// Stand-in for JACOB and Outlook: Outlook.Application's objects, read from a folder of mails on disk.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Each sub folder of the mails folder is a selected mail: mail.properties holds Subject, SenderName,
 * SenderEmailAddress, ReceivedTime (yyyy-MM-dd HH:mm) and Body; every other file is an attachment.
 * The explorer is the active window, so no attachment is selected in it.
 */
public class OutlookApplication {

	private final Explorer explorer;

	public OutlookApplication(File folder) {
		explorer = new Explorer(folder);
	}

	public String Version() {
		// A fixed string here, while Outlook reports the version that is installed.
		return "16.0.0.5000";
	}

	public Explorer ActiveExplorer() {
		return explorer;
	}

	public Explorer ActiveWindow() {
		return explorer;
	}

	public static class Explorer {
		private final List<Mail> mails = new ArrayList<>();

		Explorer(File folder) {
			File[] files = folder.listFiles(File::isDirectory);
			Arrays.sort(files);
			for (File file : files) mails.add(new Mail(file));
		}

		/** olExplorer */
		public int Class() {
			return 34;
		}

		public Items Selection() {
			return new Items(mails);
		}

		public Items AttachmentSelection() {
			return new Items(new ArrayList<>());
		}
	}

	public static class Items {
		private final List<?> items;

		Items(List<?> items) {
			this.items = items;
		}

		public int Count() {
			return items.size();
		}

		public Object Item(int index) {
			return items.get(index - 1);
		}
	}

	public static class Mail {
		private final File folder;
		private final Properties properties = new Properties();

		Mail(File folder) {
			this.folder = folder;
			try (InputStreamReader in = new InputStreamReader(new FileInputStream(new File(folder, "mail.properties")), StandardCharsets.UTF_8)) {
				properties.load(in);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		/** olMail */
		public int Class() {
			return 43;
		}

		public String Subject() {
			return properties.getProperty("Subject", "");
		}

		public String SenderName() {
			return properties.getProperty("SenderName", "");
		}

		public String SenderEmailAddress() {
			return properties.getProperty("SenderEmailAddress", "");
		}

		public String Body() {
			return properties.getProperty("Body", "");
		}

		public Date ReceivedTime() throws ParseException {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(properties.getProperty("ReceivedTime"));
		}

		public Items Attachments() {
			List<Attachment> attachments = new ArrayList<>();
			File[] files = folder.listFiles(file -> file.isFile() && !file.getName().equals("mail.properties"));
			Arrays.sort(files);
			for (File file : files) attachments.add(new Attachment(file));
			return new Items(attachments);
		}

		/** writes the mail as a text file */
		public void SaveAs(String path) throws IOException, ParseException {
			// The mail is saved as plain UTF-8 text whatever the path's extension. Outlook instead
			// saves in its own message format unless another type is passed.
			Files.write(new File(path).toPath(), ("From: " + SenderName() + " <" + SenderEmailAddress() + ">\r\nSubject: " + Subject()
					+ "\r\nDate: " + ReceivedTime() + "\r\n\r\n" + Body() + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
	}

	public static class Attachment {
		private final File file;

		Attachment(File file) {
			this.file = file;
		}

		public String FileName() {
			return file.getName();
		}

		public void SaveAsFile(String path) throws IOException {
			Files.copy(file.toPath(), new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
