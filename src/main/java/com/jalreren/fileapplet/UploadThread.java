/*
 * Streams files to one URL in a single HTTP POST as multipart/form-data, reporting percent
 * progress on a JProgressBar, then reads the server's reply into serverOutput. setProgressPanel
 * must be called before start, because run writes to the bar without a null check. Any failure,
 * including a cancel or a status of 400 or more, is stored in exception instead of being thrown.
 * Callers read getException and getServerOutput once the thread ends. cancel and close act on the
 * connection and streams that run keeps in fields.
 */
package com.jalreren.fileapplet;

import java.applet.AppletContext;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JProgressBar;

/**
 * uploads files to the document server as multipart/form-data, one part per file;
 * FileJPanel.isBusy finds running uploads by the thread name "UploadThread"
 */
public class UploadThread extends Thread {

	private FileJPanel panel;
	private File[] files;
	private String url;
	private AppletContext appletContext;
	private boolean useAppletContext;
	private ResourceBundle applicationProperties;

	private JProgressBar progress = null;
	private StringBuffer serverOutput = new StringBuffer();
	private Exception exception = null;
	private volatile boolean canceled = false;

	private HttpURLConnection connection = null;
	private OutputStream out = null;
	private InputStream in = null;

	public UploadThread(FileJPanel panel, File[] files, String url, AppletContext appletContext, Locale locale, boolean useAppletContext) {
		super("UploadThread");
		this.panel = panel;
		this.files = files;
		this.url = url;
		this.appletContext = appletContext;
		this.useAppletContext = useAppletContext;
		applicationProperties = ResourceBundle.getBundle("application", locale);
	}

	public void setProgressPanel(JProgressBar progress) {
		this.progress = progress;
	}

	public void run() {
		try {
			// The boundary line separates the parts; it is built from the clock so that each
			// upload gets its own.
			String boundary = "FileApplet" + System.currentTimeMillis();
			// total starts at 1 so the percentage never divides by zero when every file is empty.
			// For example, files of 300 and 700 bytes give a total of 1001, so after the first
			// file the bar shows 300*100/1001 = 29.
			long total = 1;
			for (int i = 0; i < files.length; i++) total += files[i].length();
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			// Chunked streaming sends the body as it is written instead of buffering all of it to
			// compute a Content-Length, so large files are not held in memory.
			connection.setChunkedStreamingMode(8192);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			out = connection.getOutputStream();
			long sent = 0;
			String names = "";
			byte[] buffer = new byte[8192];
			for (int i = 0; i < files.length; i++) {
				progress.setString(MessageFormat.format(applicationProperties.getString("UploadThread.1"), files[i].getName()));
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file" + i + "\"; filename=\""
						+ files[i].getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				InputStream fileIn = new FileInputStream(files[i]);
				try {
					int bytesRead;
					while ((bytesRead = fileIn.read(buffer)) > 0) {
						// The cancel flag is checked once per buffer read, so a cancel takes
						// effect by the next 8192-byte chunk at the latest. The resulting
						// IOException ends up in exception.
						if (canceled) throw new IOException(applicationProperties.getString("UploadThread.2"));
						out.write(buffer, 0, bytesRead);
						sent += bytesRead;
						progress.setValue((int) (sent * 100 / total));
					}
				} finally {
					fileIn.close();
				}
				// The CRLF ends the file's content before the next boundary line or the closing
				// boundary.
				out.write("\r\n".getBytes("UTF-8"));
				names = names + (i > 0 ? ";" : "") + files[i].getName();
			}
			// The closing boundary carries a trailing "--" to mark the last part.
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.close();
			// getResponseCode completes the request. For 400 and above the body comes from
			// getErrorStream, which can be null, hence the null check.
			int status = connection.getResponseCode();
			in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in != null) {
				Reader reader = new InputStreamReader(in, "UTF-8");
				char[] chars = new char[4096];
				int charsRead;
				while ((charsRead = reader.read(chars)) > 0) serverOutput.append(chars, 0, charsRead);
			}
			// The reply is read before this check so that an error page is still available through
			// getServerOutput.
			if (status >= 400) throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
			// Only in the browser case is the page's upLoaded function called, with the file names
			// joined by ";". A failure here is only logged, so the upload still counts as
			// successful.
			if (useAppletContext && panel.jnlpCommand == FileJPanel.JnlpCommand.none) {
				try {
					appletContext.showDocument(new URL("javascript:upLoaded(\"" + names + "\")"));
				} catch (Exception e) {
					System.out.println("UploadThread: upLoaded() not called " + e);
				}
			}
		} catch (Exception e) {
			exception = e;
		}
	}

	/**
	 * stops a running upload
	 */
	public void cancel() {
		canceled = true;
		// Besides setting the flag, disconnect drops the connection that run is using.
		if (connection != null) connection.disconnect();
	}

	/**
	 * releases the connection and its streams
	 */
	public void close() {
		try {
			if (out != null) out.close();
			if (in != null) in.close();
		} catch (IOException e) {
			System.out.println(e);
		}
		if (connection != null) connection.disconnect();
	}

	public StringBuffer getServerOutput() {
		return serverOutput;
	}

	public Exception getException() {
		return exception;
	}
}
