/*
 * Shows a list of local files and remote links in a table placed over a drag-and-drop hint, and
 * turns rows back into File objects on request. Files and directories come in through addFiles and
 * are walked recursively unless only one file is allowed. Links come in through the constructor
 * and become rows with no local directory. getFileAt, reached through getFile and getFiles,
 * downloads a link row to a temporary file the first time it is asked for, then adjusts write
 * access by document status. Files are recorded in JVM system properties: one per canonical path
 * holding its modification time, and one path list per archive id and column.
 */
package com.jalreren.fileapplet.filelist;

import com.jalreren.fileapplet.FileJPanel;
import com.jalreren.fileapplet.Util;

import java.awt.Font;
import java.awt.Panel;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.OverlayLayout;
import javax.swing.SwingConstants;

public class FileListPanel extends Panel
{
	private FileListJTable jtable;
		
	private static final long serialVersionUID = 1000L;

	/**
	 * When true, directories are ignored and adding a new file first clears the table, so at most
	 * one row remains.
	 */
	private boolean singleFile = false;

	/**
	 * getFileAt appends "&TmpFile=" and the encoded temp path to this, so it should already carry
	 * a query string.
	 */
	private String downloadURL = null;

	private FileJPanel panel = null;

	/**
	 * Compared case-insensitively with READONLY and LOCKED in getFileAt to decide whether a file
	 * is made read-only or writable.
	 */
	private String documentStatus = null;

	/**
	 * Concatenated with column to form the system property key that holds the semicolon-separated
	 * path list.
	 */
	private String fileArchiveId = null;

	private String column = null;

	private ResourceBundle applicationProperties = null;

	private FileJPanel.JnlpCommand jnlpCommand = FileJPanel.JnlpCommand.none;
	
	private String configString = "";

	public FileListPanel(FileJPanel panel, boolean singleFile, List links, List fileNamePrefixs, String downloadURL, String documentStatus, String fileArchiveId, String column,
						Locale locale, String userAgent, FileJPanel.JnlpCommand jnlpCommand, String configString)
	{
		super();

		this.fileArchiveId = fileArchiveId;

		this.column = column;

		this.documentStatus = documentStatus;

		this.singleFile = singleFile;

		this.downloadURL = downloadURL;

		this.panel = panel;
		
		this.jnlpCommand = jnlpCommand;
		
		this.configString = configString;

		// set FileListPanel-Layout
		setLayout(new OverlayLayout(this));

		// get Locale specific Strings from Properties
		applicationProperties = ResourceBundle.getBundle("application", locale);

		// contruct Jlabel to show info and hints to user
		JLabel dragDrop = new JLabel(applicationProperties.getString("InfoDragDrop"), SwingConstants.CENTER);
		// Tooltip
		dragDrop.setToolTipText(applicationProperties.getString("InfoDragDrop"));
		// Font and centered alignment
		dragDrop.setFont(new Font("Times New Roman", Font.BOLD, 20));
		// OverlayLayout places both children in the same area; 0.5 alignment centers the label in
		// both directions.
		dragDrop.setAlignmentX(0.5f);
		dragDrop.setAlignmentY(0.5f);
		add(dragDrop);

		// construct JTable to show File-List
		jtable = new FileListJTable(this, locale, userAgent, jnlpCommand, configString);

		JScrollPane scrollPane = new JScrollPane(jtable);
		scrollPane.setToolTipText(applicationProperties.getString("InfoDragDrop"));
		add(scrollPane);

		// add a row for every link
		for (int i = 0; i < links.size(); i++)
		{
			String link = (String)links.get(i);

			String fileNamePrefix = "";
			
			// The prefix list may be shorter than the link list; with three links and one prefix,
			// the second and third rows get an empty prefix.
			if (i < fileNamePrefixs.size())
				fileNamePrefix = (String)fileNamePrefixs.get(i);
			
			addLink(link, fileNamePrefix);
		}
	}

	public FileListTableModel getModel()
	{
		return (FileListTableModel) jtable.getModel();
	}

	public void addFiles(File[] f, boolean setLastModified)
	{
		if (f == null)
			return;

		for (int i = 0; i < f.length; i++)
			addDirectoryFiles(f[i], setLastModified);
	}

	private void addDirectoryFiles(File f, boolean setLastModified)
	{
		try
		{
			// A plain file is added even in single-file mode; a directory is walked only when
			// several files are allowed.
			if (f.isDirectory() == false)
				addFileOnly(f, setLastModified);
			else if (singleFile == false)
			{
				File[] dirFiles = f.listFiles();

				for (int i = 0; i < dirFiles.length; i++)
				{
					if (dirFiles[i].isDirectory())
						addDirectoryFiles(dirFiles[i], setLastModified);
					else
						addFileOnly(dirFiles[i], setLastModified);
				}
			}
		}
		catch (Exception e)
		{
			// Any failure here, such as listFiles returning null for an unreadable directory, ends
			// this level's walk; rows already added stay.
			System.out.println("addDirectoryFiles: Exception " + e);
		}
	}

	private void addFileOnly(File f, boolean setLastModified)
	{
		// Duplicates by name and parent directory, ignoring case, are skipped, and only a new file
		// clears the table in single-file mode.
		if (contains(f) == false)
		{
			if (singleFile == true)
				removeAll();

			addFile(f, setLastModified);
		}
	}

	private void addFile(File file, boolean setLastModified)
	{
		// The eight values follow FileListTableModel's column order; the parent directory in
		// column 2 is what lets getFileAt use the file directly.
		Object[] rowData = new Object[8];

		rowData[0] = file.getName();
		rowData[1] = new Long(file.length());
		rowData[2] = file.getParent();
		rowData[3] = "";
		rowData[4] = new Date(file.lastModified());
		rowData[5] = file.canRead() ? Boolean.TRUE : Boolean.FALSE;
		rowData[6] = "";
		rowData[7] = "";

		this.getModel().addRow(rowData);

		// Failures while recording properties are swallowed; the row is already in the table.
		try
		{
			if (setLastModified)
			{
				System.out.println("Set lastmodified to " + file.lastModified());

				System.setProperty(file.getCanonicalPath(), file.lastModified() + "");
			}

			// The list is newest first: adding a and then b yields "b;a" (canonical paths).
			String files = System.getProperty(fileArchiveId + column);

			// prepend entry or start the list
			if (files != null && files.length() > 0)
				files = file.getCanonicalPath() + ";" + files;
			else
				files = file.getCanonicalPath();

			System.setProperty(fileArchiveId + column, files);
		}
		catch (Exception e)
		{
			// do nothing
		}
	}

	private void addLink(String link, String fileNamePrefix)
	{
		String fileName = null;

		String filePath = null;

		// Splits at the last slash if there is one, otherwise at the last backslash; "a/b/c.txt"
		// gives name "c.txt" and path "a/b".
		if (link.indexOf("/") > -1)
		{
			fileName = link.substring(link.lastIndexOf("/") + 1);

			filePath = link.substring(0, link.lastIndexOf("/"));
		}
		else
		{
			fileName = link.substring(link.lastIndexOf("\\") + 1);

			filePath = link.substring(0, link.lastIndexOf("\\"));
		}

		// Column 2 stays empty, so getFileAt downloads this row; column 3 holds the link's
		// directory part and column 6 the whole link.
		Object[] rowData = new Object[8];

		rowData[0] = fileName;
		rowData[1] = null;
		rowData[2] = "";
		rowData[3] = filePath;
		rowData[4] = null;
		rowData[5] = Boolean.TRUE;
		rowData[6] = link;
		rowData[7] = fileNamePrefix;

		this.getModel().addRow(rowData);
	}

	/**
	 * Matches columns 0 and 2 ignoring case; link rows have an empty directory, so a local file
	 * matches only local rows.
	 */
	public boolean contains(File file)
	{
		boolean contain = false;

		for (int i = 0; i < this.getModel().getRowCount(); ++i)
		{
			if (file.getName().equalsIgnoreCase((String) this.getModel().getValueAt(i, 0)) && file.getParent().equalsIgnoreCase((String) this.getModel().getValueAt(i, 2)))
			{
				contain = true;
				break;
			}
		}

		return contain;
	}

	public void removeSelected()
	{
		int[] rows = jtable.getSelectedRows();

		// Selected indices come in ascending order; removing from the last keeps the smaller
		// indices pointing at the same rows.
		for (int i = rows.length - 1; i >= 0; --i)
		{
			this.getModel().removeRow(rows[i]);
		}
	}

	/**
	 * Each element comes from getFileAt, so this can trigger downloads, and an element is null
	 * where a download failed.
	 */
	public File[] getFiles()
	{
		File[] files = new File[this.getFilesLength()];

		for (int i = 0; i < files.length; ++i)
		{
			files[i] = this.getFileAt(i);
		}

		return files;
	}

	public File getFile(int row)
	{
		return this.getFileAt(row);
	}

	public int getFilesLength()
	{
		return jtable.getRowCount();
	}

	/**
	 * Overrides Container.removeAll, so it clears table rows and leaves the label and scroll pane
	 * in place.
	 */
	public void removeAll()
	{
		for (int i = this.getFilesLength() - 1; i >= 0; --i)
		{
			this.getModel().removeRow(i);
		}
	}

	/**
	 * Rows with an empty name or directory are downloaded into tmpdir/doris. Columns 0 and 2 are
	 * then rewritten, so later calls take the local branch and don't download again. If the
	 * download fails, the error is shown in the status and null is returned.
	 */
	private File getFileAt(int row)
	{
		String fileName = (String) this.getModel().getValueAt(row, 0);

		String filePath = (String) this.getModel().getValueAt(row, 2);

		// For link rows this is the link's directory part, joined with the name to form the
		// download argument.
		String link = (String) this.getModel().getValueAt(row, 3);

		String fileNamePrefix = (String) this.getModel().getValueAt(row, 7);

		panel.infoMessage("link:'" + link + "'");

		File file = null;

		System.out.println("getFileAt: found file '" + fileName + "' in path '" + filePath + '"');

		String ext = null;
		
		// "report.pdf" gives ".pdf"; a name with no dot or only a leading one, like ".profile",
		// gets ".tmp".
		if (fileName != null && fileName.lastIndexOf(".") > 0)
			ext = fileName.substring(fileName.lastIndexOf("."));
		else
			ext = ".tmp";
				
		if ((fileName != null && fileName.length() > 0) && (filePath != null && filePath.length() > 0))
		{
			file = new File(filePath, fileName);
		}
		else
		{
			try
			{
				File tempPath = new File(System.getProperty("java.io.tmpdir")+"/doris");

				// File.createTempFile rejects prefixes under three characters, so short or failing
				// prefixes fall back to "mir".
				if (fileNamePrefix != null && fileNamePrefix.trim().length() >= 3)
				{
					try
					{
						file = File.createTempFile(fileNamePrefix.trim(), ext, tempPath);
					}
					catch (Exception e)
					{
					}
				}

				if (file == null)
					file = File.createTempFile("mir", ext, tempPath);

				file.deleteOnExit();

				// try to download link to file
				Util.downloadLink(URLEncoder.encode(link+"/" + fileName, "UTF-8"), file, downloadURL+"&TmpFile="+URLEncoder.encode(file.getCanonicalPath(), "UTF-8"));

				this.getModel().setValueAt(file.getName(), row, 0);

				this.getModel().setValueAt(file.getParent(), row, 2);

				System.out.println("Set lastmodified to " + file.lastModified());

				// Records the same properties as addFile, here always including the modification
				// time.
				System.setProperty(file.getCanonicalPath(), file.lastModified() + "");

				String files = System.getProperty(fileArchiveId + column);

				// prepend entry or start the list
				if (files != null && files.length() > 0)
					files = file.getCanonicalPath() + ";" + files;
				else
					files = file.getCanonicalPath();

				System.setProperty(fileArchiveId + column, files);
			}
			catch (Exception e)
			{
				// nothing was downloaded: show the error and return no file
				panel.infoMessage("ERROR getFileAt : " + e);
				return null;
			}
		}

		if ("READONLY".equalsIgnoreCase(documentStatus) || "LOCKED".equalsIgnoreCase(documentStatus))
		{
			if (file.canWrite())
			{
				// set file readOnly if document in archiv
				// is readOnly or locked
				System.out.println("set file read only " + file.getAbsolutePath());

				file.setReadOnly();
			}
		}
		else
		{
			try
			{
				// replace a non-writable file by a writable copy
				if (file.canWrite() == false)
				{
					System.out.println("copy file to make readable " + file.getAbsolutePath());

					File tempPath = new File(System.getProperty("java.io.tmpdir")+"/doris");

					File myWritableFile = null;

					if (fileNamePrefix != null && fileNamePrefix.trim().length() >= 3)
					{
						try
						{
							myWritableFile = File.createTempFile(fileNamePrefix.trim(), ext, tempPath);
						}
						catch (Exception e)
						{
						}
					}
					
					if (myWritableFile == null)
						myWritableFile = File.createTempFile("mir", ext, tempPath);

					copyFile(file, myWritableFile);

					// This IllegalStateException is not caught by the IOException handler below
					// and reaches the caller.
					if (file.delete() == false)
						throw new IllegalStateException("Can't delete file " + file.getAbsolutePath());

					// rename fails e.g. across file systems; then the copy is written under the old name
					if (myWritableFile.renameTo(file) == false)
					{
						copyFile(myWritableFile, file);
						myWritableFile.delete();
					}
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return file;
	}

	public final FileJPanel getFileJPanel()
	{
		return panel;
	}

	public final FileListJTable getFileListJtable()
	{
		return jtable;
	}

	/**
	 * FileOutputStream truncates destFile and transferFrom copies from position 0 up to the source
	 * size; both channels close in finally even if the transfer throws.
	 */
	private static void copyFile(File sourceFile, File destFile) throws IOException
	{
		if (!destFile.exists())
		{
			destFile.createNewFile();
		}

		FileChannel source = null;
		FileChannel destination = null;

		try
		{
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			destination.transferFrom(source, 0, source.size());
		}
		finally
		{
			if (source != null)
			{
				source.close();
			}
			if (destination != null)
			{
				destination.close();
			}
		}
	}
}
