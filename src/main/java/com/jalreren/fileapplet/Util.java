package com.jalreren.fileapplet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * helper methods shared by the panels and the file list
 */
public final class Util {

	private Util() {
	}

	/**
	 * reads the value of a key in a section of an INI text, e.g. the applet's config string
	 * @param config INI text with [section] lines and key=value lines
	 * @param section section name, compared without case
	 * @param key key name, compared without case
	 * @return the trimmed value, or "" when the text, the section or the key is missing
	 */
	public static String getINIStrKey(String config, String section, String key) {
		if (config == null) return "";
		boolean inSection = false;
		String[] lines = config.split("\r?\n|\r");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.startsWith("[") && line.endsWith("]")) {
				inSection = line.substring(1, line.length() - 1).trim().equalsIgnoreCase(section);
			} else if (inSection && line.indexOf("=") > 0
					&& line.substring(0, line.indexOf("=")).trim().equalsIgnoreCase(key)) {
				return line.substring(line.indexOf("=") + 1).trim();
			}
		}
		return "";
	}

	/**
	 * checks whether a browsed or dropped file may be added to the list
	 * @param file the file or directory
	 * @param allowExtensions allowed extensions separated by "," ";" or blanks, e.g. "pdf,.doc";
	 * empty or null allows all files
	 * @param singleFile a directory is refused in single file mode; otherwise all its files must be allowed
	 * @return true if the file may be added
	 */
	public static boolean isFileAllowed(File file, String allowExtensions, boolean singleFile) {
		if (file.isDirectory() && singleFile) return false;
		if (allowExtensions == null || allowExtensions.trim().length() == 0) return true;
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				if (!isFileAllowed(files[i], allowExtensions, false)) return false;
			}
			return true;
		}
		String name = file.getName();
		String ext = name.lastIndexOf(".") > 0 ? name.substring(name.lastIndexOf(".") + 1) : "";
		String[] allowed = allowExtensions.trim().split("[,; ]+");
		for (int i = 0; i < allowed.length; i++) {
			if (allowed[i].replaceFirst("^\\*?\\.", "").equalsIgnoreCase(ext)) return true;
		}
		return false;
	}

	/**
	 * downloads a link from the document server into a file
	 * @param encodedLink URL encoded link, replaces %LINK% in url
	 * @param file file to write the answer to
	 * @param url download URL holding %LINK%
	 * @throws IOException on a connection or HTTP error
	 */
	public static void downloadLink(String encodedLink, File file, String url) throws IOException {
		URLConnection con = new URL(replaceAll(url, "%LINK%", encodedLink)).openConnection();
		con.setUseCaches(false);
		InputStream in = con.getInputStream();
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int bytesRead;
			while ((bytesRead = in.read(buffer)) > 0) {
				out.write(buffer, 0, bytesRead);
			}
		} finally {
			in.close();
			if (out != null) out.close();
		}
	}

	/**
	 * replaces every occurrence of find literally, not as a regular expression
	 */
	public static String replaceAll(String s, String find, String replacement) {
		return s.replace(find, replacement);
	}
}
