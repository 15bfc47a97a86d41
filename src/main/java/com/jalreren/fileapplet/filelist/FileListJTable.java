/*
 * Shows the files of a FileListPanel in a single-selection Swing table that sorts when a header is
 * clicked, opens a row's file on double-click and lets a row be dragged out as a file list.
 * Opening builds an OS-specific command, or on some paths uses Desktop.open, and runs it. In the
 * three JNLP "...AndExit" modes it then starts a watcher thread that waits until the editor is
 * done with the file. The watcher compares the file's modification time with the value taken
 * before it started, asks the panel's FileJPanel to save if it changed, and ends the JVM.
 */
package com.jalreren.fileapplet.filelist;

import com.jalreren.fileapplet.Alert;
import com.jalreren.fileapplet.FileJPanel.JnlpCommand;
import com.jalreren.fileapplet.Util;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Frame;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.regex.Matcher;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

/**
 * One instance listens to mouse events on both its own body and its header; mouseClicked acts only
 * for the header and mouseReleased only for the body, telling them apart by the event source's
 * class name.
 */
public final class FileListJTable extends JTable implements MouseListener,
		DragGestureListener {

	private static final long serialVersionUID = 123L;

	/**
	 * Strategies for telling when the opened file is no longer being edited; openFile picks one
	 * from the OS and whether a process was started.
	 */
	private enum ControlFileModificationType {
		WaitProcess, CheckFileLock, CheckProcess
	};

	private FileListPanel panel;

	/**
	 * View index of the last sorted column, or -1 before any sort; clicking the same view column
	 * again flips the direction.
	 */
	protected int sortedColumnIndex = -1;

	/**
	 * Kept when another column is clicked, so the new column sorts in the direction last used.
	 */
	protected boolean sortedColumnAscending = true;

	private DragSource dragSource = null;

	private ResourceBundle applicationProperties = null;

	private String userAgent = "";

	/**
	 * Decides the Windows launch form and whether openFile starts a watcher thread that ends the
	 * program.
	 */
	private JnlpCommand jnlpCommand = JnlpCommand.none;

	/**
	 * Passed to Util.getINIStrKey to look up a per-OS "openFileMethod" command that replaces the
	 * built-in launcher.
	 */
	private String configString = "";

	public FileListJTable(FileListPanel panel, Locale locale, String userAgent,
			JnlpCommand jnlpCommand, String configString) {
		this.panel = panel;
		this.userAgent = userAgent;
		this.jnlpCommand = jnlpCommand;
		this.configString = configString;

		// Get resource bundle
		applicationProperties = ResourceBundle.getBundle("application", locale);

		// Set auto resize mode
		setAutoResizeMode(AUTO_RESIZE_OFF);

		// Set the default renderer for date columns
		setDefaultRenderer(Date.class, new DateTableCellRenderer());

		// openFile and dragGestureRecognized both read a single row through getSelectedRow.
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// Add a mouse listener for column sorting
		final JTableHeader header = getTableHeader();
		header.setDefaultRenderer(new SortTableCellRenderer(this));
		header.addMouseListener(this);

		// Add open mouse listener
		addMouseListener(this);

		// Allow to get dragged
		dragSource = DragSource.getDefaultDragSource();

		// Rows can only be dragged out as a copy; clearing the drop target keeps the table from
		// accepting drops.
		dragSource.createDefaultDragGestureRecognizer(this,
				DnDConstants.ACTION_COPY, this);
		this.setDropTarget(null);

		FileListTableModel model = new FileListTableModel(locale);

		// Plug the model
		setModel(model);

		TableColumnModel colModel = getColumnModel();

		// Set appropriate widths to columns
		for (int i = 0; i < colModel.getColumnCount(); i++) {
			// No column has been moved yet, so view index i equals model index i here.
			colModel.getColumn(i).setPreferredWidth(model.getColumnSize(i));
		}

		// Remove the columns beyond getRealColumnCount from the view
		for (int i = colModel.getColumnCount() - 1; i > model
				.getRealColumnCount() - 1; i--) {
			// Walks down from the last column so earlier indexes stay valid; e.g. with 6 columns
			// and a real count of 4, view columns 5 then 4 are removed while the model keeps them.
			colModel.removeColumn(colModel.getColumn(i));
		}

		// Set auto resize mode
		setAutoResizeMode(AUTO_RESIZE_LAST_COLUMN);
	}

	/**
	 * Opens only on a double-click whose source is this table class, not the header that shares
	 * this listener.
	 */
	public void mouseReleased(MouseEvent event) {

		// check for double click on file
		if (event.getSource()
				.getClass()
				.getName()
				.equalsIgnoreCase(
						"com.jalreren.fileapplet.filelist.FileListJTable")
				&& event.getClickCount() == 2) {
			openFile();
		}

	}

	/**
	 * With no selection row 0 is opened. The wait cursor covers the launch and, in exit modes,
	 * only the start of the watcher thread, which runs on its own.
	 */
	public void openFile() {
		System.out.println("call FileListJTable.openFile()");
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		if (getSelectedRow() == -1) {
			openFile(0);
		} else {
			openFile(getSelectedRow());
		}
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	public void mousePressed(MouseEvent event) {
	}

	public void mouseClicked(MouseEvent event) {
		// Maps the click's x to a view column, then to a model index for the model. E.g. clicking
		// a sortable column sorts it ascending, clicking it again sorts descending, and clicking
		// another column then sorts that one descending too.
		if (event.getSource().getClass().getName()
				.equalsIgnoreCase("javax.swing.table.JTableHeader")) {
			final FileListTableModel model = (FileListTableModel) getModel();
			final TableColumnModel colModel = getColumnModel();

			final int index = colModel.getColumnIndexAtX(event.getX());

			final int modelIndex = colModel.getColumn(index).getModelIndex();

			if (model.isSortable(modelIndex)) {
				if (sortedColumnIndex == index) {
					sortedColumnAscending = !sortedColumnAscending;
				}

				sortedColumnIndex = index;
				model.sortColumn(modelIndex, sortedColumnAscending);
			}
		}
	}

	public void mouseEntered(MouseEvent event) {
	}

	public void mouseExited(MouseEvent event) {
	}

	/**
	 * A null file from the panel means nothing is opened.
	 */
	private void openFile(final int rowNumber) {
		File file = panel.getFile(rowNumber);
		if (file != null)
			openFile(file.getPath());
	}

	/**
	 * Chooses a launcher for the running OS, runs it unless Desktop.open already succeeded,
	 * reports launch errors in a dialog, then starts the watcher for the exit modes and finally
	 * re-enables upload.
	 */
	public void openFile(final String path) {
		String[] cmd = null;
		System.out.println(path);
		boolean WINDOWS = false;
		boolean MAC_OS_X = false;
		boolean LINUX = false;
		// Any OS name that is neither Windows nor Mac OS X is treated as Linux.
		String lcOSName = System.getProperty("os.name").toLowerCase();
		WINDOWS = lcOSName.indexOf("windows") > -1;
		MAC_OS_X = lcOSName.startsWith("mac os x");
		LINUX = !WINDOWS && !MAC_OS_X;
		boolean desktopAction = false;
		Process process = null;

		double javaVersion = 0;

		try {
			// Keeps only the first two dot-separated parts, e.g. "1.8.0_291" gives 1.8, "17.0.2"
			// gives 17.0 and "21" gives 21; a parse failure leaves 0, which turns off the Desktop
			// path.
			String javaVersionString = System.getProperty("java.version");
			String[] javaVersionArray = javaVersionString.split("\\.");
			javaVersionString = javaVersionArray[0];
			if (javaVersionArray.length > 1) {
				javaVersionString += "." + javaVersionArray[1];
			}
			javaVersion = Double.parseDouble(javaVersionString);
		} catch (Exception e) {
		}

		// E.g. "10.0" gives 10.0 and "6.1" gives 6.1, while a value like "5.15.0-generic" fails to
		// parse and leaves 0; the value only chooses which alert text is shown.
		String osVersionString = System.getProperty("os.version");
		double osVersion = 0;
		try {
			osVersion = Double.parseDouble(osVersionString);
		} catch (Exception e) {
		}

		// An empty value for the running OS selects the built-in launcher; any other value becomes
		// the command.
		String openFileStringWindows = Util.getINIStrKey(configString,
				"openFileMethod", "Windows");
		String openFileStringMac = Util.getINIStrKey(configString,
				"openFileMethod", "Mac");
		String openFileStringLinux = Util.getINIStrKey(configString,
				"openFileMethod", "Linux");

		if (WINDOWS) {
			if (openFileStringWindows.length() == 0) {
				cmd = new String[3];

				// With JnlpCommand.none, Desktop.open is tried first and the rundll32 command runs
				// only if that did not succeed. In the exit modes Desktop is skipped and "start
				// /wait" is used, so the exec'd process lasts as long as the opened program, which
				// WaitProcessThread relies on.
				if (jnlpCommand == JnlpCommand.none) {
					// Use Desktop for Java >= 1.6
					if ((javaVersion >= 1.6)
							&& (Desktop.isDesktopSupported())) {
						Desktop desktop = Desktop.getDesktop();

						if (desktop
								.isSupported(Desktop.Action.OPEN)) {
							try {
								desktop.open(new File(path));
								desktopAction = true;
							} catch (Exception e) {
								System.out.println(e);
							}
						}
					}
					// Open using command line options
					cmd[0] = "rundll32";
					cmd[1] = "SHELL32.DLL,ShellExec_RunDLL";
					cmd[2] = path;
				} else {
					// The path is handed to "start" as a quoted argument, so
					// that cmd does not interpret characters in the file name
					cmd = new String[] { "cmd", "/c", "start", "\"\"", "/wait",
							"\"" + path + "\"" };
				}
			} else {
				// The configured text is split on runs of spaces and the path is appended as one
				// last argument, e.g. "notepad.exe /A" gives ["notepad.exe", "/A", path].
				String[] openFileStringWindowsArray = openFileStringWindows
						.trim().split(" +");
				cmd = Arrays.copyOf(openFileStringWindowsArray,
						openFileStringWindowsArray.length + 1);
				cmd[openFileStringWindowsArray.length] = path;
			}

		} else if (MAC_OS_X) {
			// On Mac OS X the default is always the "open" command; Desktop is not tried.
			if (openFileStringMac.length() == 0) {
				cmd = new String[2];
				cmd[0] = "open";
				cmd[1] = path;
			} else {
				String[] openFileStringMacArray = openFileStringMac.trim()
						.split(" +");
				cmd = Arrays.copyOf(openFileStringMacArray,
						openFileStringMacArray.length + 1);
				cmd[openFileStringMacArray.length] = path;
			}
		} else if (LINUX) {
			if (openFileStringLinux.length() == 0) {
				// Use Desktop for Java >= 1.6
				if ((javaVersion >= 1.6)
						&& (Desktop.isDesktopSupported())) {
					Desktop desktop = Desktop.getDesktop();

					// Logs which Desktop actions are available, for diagnosis only.
					for (Desktop.Action action : Desktop.Action.values()) {
						System.out.println("action " + action + " supported?  "
								+ desktop.isSupported(action));
					}

					if (desktop
							.isSupported(Desktop.Action.OPEN)) {
						try {
							desktop.open(new File(path));
							desktopAction = true;
						} catch (Exception e) {
							System.out.println(e);
						}
					}
				}
				// Built in every case but run only when Desktop.open did not succeed.
				cmd = new String[2];
				cmd[0] = "xdg-open";
				cmd[1] = path;
			} else {
				String[] openFileStringLinuxArray = openFileStringLinux.trim()
						.split(" +");
				cmd = Arrays.copyOf(openFileStringLinuxArray,
						openFileStringLinuxArray.length + 1);
				cmd[openFileStringLinuxArray.length] = path;
			}
		}

		// process stays null when Desktop handled the file or exec threw. The exception message is
		// substituted for "%e%" with quoteReplacement, so "$" or "\" in it are copied literally.
		try {
			if (!desktopAction) {
				process = Runtime.getRuntime().exec(cmd);
			}
		} catch (SecurityException e) {
			System.out.println("Error exec : " + e);
			// Above os.version 6.0 a different message key is used than for older or unparsed
			// versions.
			if (osVersion >= 6.0) {
				alert(applicationProperties.getString("FileListJTable.2")
						.replaceFirst("%e%", Matcher.quoteReplacement(e.getMessage())));
			} else {
				alert(applicationProperties.getString("FileListJTable.1")
						.replaceFirst("%e%", Matcher.quoteReplacement(e.getMessage())));
			}
		} catch (Exception e) {
			System.out.println("Error exec : " + e);
			if (osVersion >= 6.0) {
				alert(applicationProperties.getString("FileListJTable.4")
						.replaceFirst("%e%", Matcher.quoteReplacement(e.getMessage())));
			} else {
				alert(applicationProperties.getString("FileListJTable.3")
						.replaceFirst("%e%", Matcher.quoteReplacement(e.getMessage())));
			}
		}

		// The three exit modes pick a strategy the same way. Linux always polls the process list.
		// Windows waits on the process when one was started. Mac, and Windows when exec failed,
		// fall back to watching the file lock.
		if (jnlpCommand == JnlpCommand.autoUpLoadAndExit) {
			ControlFileModificationType type = ControlFileModificationType.WaitProcess;
			if (!WINDOWS || process == null) {
				type = ControlFileModificationType.CheckFileLock;
			}
			if (LINUX) {
				type = ControlFileModificationType.CheckProcess;
			}
			controlFileModification(process, path, type);
		} else if (jnlpCommand == JnlpCommand.getTemplateAndExit) {
			ControlFileModificationType type = ControlFileModificationType.WaitProcess;
			if (!WINDOWS || process == null) {
				type = ControlFileModificationType.CheckFileLock;
			}
			if (LINUX) {
				type = ControlFileModificationType.CheckProcess;
			}
			controlFileModification(process, path, type);
		} else if (jnlpCommand == JnlpCommand.useTemplateAndExit) {
			ControlFileModificationType type = ControlFileModificationType.WaitProcess;
			if (!WINDOWS || process == null) {
				type = ControlFileModificationType.CheckFileLock;
			}
			if (LINUX) {
				type = ControlFileModificationType.CheckProcess;
			}
			controlFileModification(process, path, type);
		}

		// enable upload
		panel.getFileJPanel().enableUpload();

	}

	// Implementation of DragGestureListener Interface
	public void dragGestureRecognized(DragGestureEvent e) {
		// The dragged data is the file of the single selected row.
		File file = panel.getFile(getSelectedRow());

		final FileSelection transferable = new FileSelection(file);

		e.startDrag(DragSource.DefaultCopyDrop, transferable,
				new MyDragSourceListener());
	}

	/**
	 * Climbs the parents to find the enclosing Frame to own the dialog, or makes a fresh Frame
	 * when there is none.
	 */
	private void alert(String msg) {
		Frame frame = null;
		Container container = this;
		while (container != null && !(container instanceof Frame)) {
			container = container.getParent();
		}
		if (container == null) {
			frame = new Frame();
		} else {
			frame = (Frame) container;
		}

		boolean modal = true;
		// The dialog is non-modal when the user agent contains this token, modal otherwise.
		if (userAgent.indexOf("Firefox") >= 0) {
			modal = false;
		}

		Alert dialog = new Alert(frame, msg, modal);
		dialog.show();
	}

	/******************************************************************************
	 * Listener for drags started from this table
	 ******************************************************************************/

	public final class MyDragSourceListener implements DragSourceListener {

		public void dragEnter(DragSourceDragEvent dsde) {
		}

		public void dragExit(DragSourceEvent dse) {
		}

		public void dragOver(DragSourceDragEvent dsde) {
		}

		public void dropActionChanged(DragSourceDragEvent dsde) {
		}

		/**
		 * Show an error message if the drop failed
		 */
		public void dragDropEnd(DragSourceDropEvent dsde) {
			// Only a failed drop shows a message; as in openFile, os.version above 6.0 chooses the
			// message key.
			boolean dropSuccess = dsde.getDropSuccess();
			if (!dropSuccess) {
				String versionString = System.getProperty("os.version");
				double version = 0;
				try {
					version = Double.parseDouble(versionString);
				} catch (Exception e) {
				}
				if (version >= 6.0) {
					alert(applicationProperties
							.getString("FileListJTable.6"));
				} else {
					alert(applicationProperties
							.getString("FileListJTable.5"));
				}
			}
		}
	}

	/**
	 * Extends Vector so the object is itself the java.util.List that javaFileListFlavor delivers,
	 * holding exactly the one dragged file.
	 */
	public final class FileSelection extends Vector implements Transferable {

		private static final long serialVersionUID = 1000L;

		/**
		 * Index into flavors of the file-list flavor, the only flavor offered.
		 */
		static final int FILE = 0;

		static final int STRING = 1;

		static final int PLAIN = 2;

		DataFlavor[] flavors = { DataFlavor.javaFileListFlavor, };

		public FileSelection(File file) {
			addElement(file);
		}

		// Returns the array of flavors in which it can provide the data.
		public synchronized DataFlavor[] getTransferDataFlavors() {
			return flavors;
		}

		// Returns whether or not the specified data flavor is supported for
		// this object.
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			boolean b = false;
			b |= flavor.equals(flavors[FILE]);
			return b;
		}

		// Returns an object which represents the data to be transferred.
		// The class of the object returned is defined by the representation
		// class
		// of the flavor.
		public synchronized Object getTransferData(DataFlavor flavor)
				throws UnsupportedFlavorException, IOException {
			// The object itself is returned as the file list.
			if (flavor.equals(flavors[FILE])) {
				return this;
			} else {
				throw new UnsupportedFlavorException(flavor);
			}
		}
	}

	/**
	 * Each strategy records the file's modification time before its thread starts; saveAndExit
	 * later compares against it to decide whether to save.
	 */
	private void controlFileModification(Process process, String path,
			ControlFileModificationType type) {
		if (type == ControlFileModificationType.WaitProcess) {
			File file = new File(path);
			long firstModified = file.lastModified();
			WaitProcessThread waitProcess = new WaitProcessThread(process,
					file, firstModified);
			System.out.println("controlFileModification() : before start");
			waitProcess.start();
		} else if (type == ControlFileModificationType.CheckFileLock) {
			File file = new File(path);
			long firstModified = file.lastModified();
			CheckLockThread checkLock = new CheckLockThread(file, firstModified);
			System.out.println("controlFileModification() : before start");
			checkLock.start();
		} else if (type == ControlFileModificationType.CheckProcess) {
			File file = new File(path);
			long firstModified = file.lastModified();
			CheckProcessThread checkProcess = new CheckProcessThread(file,
					firstModified);
			System.out.println("controlFileModification() : before start");
			checkProcess.start();
		}
	}

	/**
	 * Saves only if the modification time changed, then polls isBusy every 250 ms up to 400 times
	 * (100 s) before exiting. An interrupted sleep is not counted, and the program exits whether
	 * or not the save finished.
	 */
	private void saveAndExit(File file, long firstModified) {
		long lastModified = file.lastModified();
		// save && exit
		if (firstModified != lastModified) {
			// file was modified
			System.out.println("last modified now: " + file.lastModified());
			// save the file automatically
			panel.getFileJPanel().prepareFileSave();

			// wait as long as the file is being saved
			int saveCount = 0;
			while (panel.getFileJPanel().isBusy() && saveCount < 400) {
				// wait up to 100 seconds (waits 0.25 seconds)
				try {
					Thread.sleep(250);
					saveCount++;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// exit the applet
		exitApplet();
	}

	/**
	 * System.exit(0) ends the JVM, so nothing after this call runs in any thread.
	 */
	private void exitApplet() {
		System.out.println("Close Window");

		JFrame frame = new JFrame("Close Window");
		frame.add(this);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.dispose();
		System.exit(0);
	}

	/**
	 * Used on Windows when a launcher process exists; waits for it, then saves and exits or hands
	 * over to lock polling.
	 */
	public class WaitProcessThread extends Thread {
		Process process = null;
		long firstModified = 0;
		File file = null;

		public WaitProcessThread(Process process, File file, long firstModified) {
			this.process = process;
			this.file = file;
			this.firstModified = firstModified;
		}

		public void run() {
			boolean hasBlocked = false;
			try {
				long actTime = (new Date()).getTime();
				System.out.println("before waitFor()");
				process.waitFor();
				// A wait longer than 1500 ms means the process lasted as long as the editing; a
				// quicker return means the launcher exited on its own.
				if (((new Date()).getTime() - actTime) > 1500)
					hasBlocked = true;
				System.out.println("hasBlocked : " + hasBlocked);
			} catch (Exception e) {
				System.out.println(e);
				interrupt();
			}
			if (hasBlocked)
				saveAndExit(file, firstModified);
			else {
				// Compares now against the file's own timestamp. E.g. a timestamp 0.4 s old
				// refreshes the baseline and hands over to CheckLockThread, while an older one
				// goes straight to saveAndExit, which exits without saving if the timestamp has
				// not changed.
				if (((new Date()).getTime() - firstModified) < 1000) {
					firstModified = file.lastModified();
					CheckLockThread checkLock = new CheckLockThread(file,
							firstModified);
					checkLock.start();
				} else
					saveAndExit(file, firstModified);
			}
		}
	}

	public class CheckLockThread extends Thread {
		File file = null;
		long firstModified = 0;

		public CheckLockThread(File file, long firstModified) {
			this.file = file;
			this.firstModified = firstModified;
		}

		/**
		 * Polls the lock every 250 ms. It stops on the first poll that finds the file unlocked
		 * after a locked poll, e.g. unlocked, locked, locked, unlocked stops at the fourth. It
		 * also stops if no lock was ever seen and more than 4 s have passed since firstModified;
		 * since that is the file's timestamp, an older unlocked file stops on the first poll.
		 */
		public void run() {
			boolean hasLocked = false;
			try {
				boolean newLocked = false;
				boolean locked = false;
				while (!this.isInterrupted()) {
					newLocked = isLocked(file.getPath());
					if (newLocked)
						hasLocked = true;
					if (!hasLocked
							&& (((new Date()).getTime() - firstModified) > 4000)) {
						// duration of nonlocked file greater 4 seconds
						System.out.println("File wasn't locked within "
								+ "4 seconds");
						break;
					}
					// exit condition
					if (!newLocked && locked) {
						System.out.println("File was locked and was just "
								+ "released from the program");
						break;
					}
					locked = newLocked;
					try {
						sleep(250);
					} catch (Exception e) {
						// Setting the interrupt flag ends the loop at its next check.
						interrupt();
					}
				}
			} catch (Exception e) {
				interrupt();
			}
			if (hasLocked)
				saveAndExit(file, firstModified);
			else
				saveAndExit(file, firstModified);

		}
	}

	// Tests if the specified file is locked
	private boolean isLocked(String fileName) {
		// Reports locked if opening for read-write or taking an exclusive lock throws IOException.
		// Otherwise the lock is released and the channel closed at once, and false is returned.
		// Opening in "rw" mode creates the file if it is missing.
		FileChannel channel = null;
		FileLock lock = null;
		try {
			channel = new RandomAccessFile(fileName, "rw").getChannel();
			lock = channel.lock();
		} catch (IOException e) {
			return true;
		} finally {
			if (lock != null) {
				try {
					lock.release();
				} catch (IOException e) {
				}
				lock = null;
			}

			if (channel != null) {
				try {
					channel.close();
				} catch (IOException e) {
				}
				channel = null;
			}
		}
		return false;
	}

	public class CheckProcessThread extends Thread {
		Process process = null;
		File file = null;
		long firstModified = 0;
		String[] command = null;

		/**
		 * The path is wrapped in single quotes, and each quote inside it becomes '\'' to close,
		 * add a literal quote and reopen, e.g. /tmp/it's.txt becomes grep '/tmp/it'\''s.txt'; grep
		 * -v grep drops the grep lines themselves.
		 */
		public CheckProcessThread(File file, long firstModified) {
			this.file = file;
			this.firstModified = firstModified;
			// single quotes in the path are escaped for the shell
			command = new String[] { "/bin/sh", "-c",
					"ps -ef | grep '" + file.getPath().replace("'", "'\\''")
							+ "' | grep -v grep" };
		}

		/**
		 * Every second it runs the ps pipeline and looks for an output line containing the path,
		 * repeating while one is found. When a check finds none, or a sleep, exec or read fails,
		 * it falls through to saveAndExit; the first check runs only after one second.
		 */
		public void run() {
			if (command != null && command.length > 0) {
				System.out.println("before CheckProcess");
				InputStream inputStream = null;
				BufferedReader bufferedReader = null;
				String line = null;
				boolean isFileOpen = false;
				do {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						System.out.println("Interupt while sleeping " + e);
						break;
					}
					try {
						process = Runtime.getRuntime().exec(command);
					} catch (IOException e) {
						System.out.println("Error executing command " + e);
						break;
					}
					try {
						inputStream = process.getInputStream();
						bufferedReader = new BufferedReader(
								new InputStreamReader(inputStream), 1);
						isFileOpen = false;
						while ((line = bufferedReader.readLine()) != null) {
							if (line != null && line.contains(file.getPath()))
								isFileOpen = true;
						}
					} catch (IOException e) {
						System.out.print("Error reading InputStream " + e);
						break;
					} finally {
						if (inputStream != null) {
							try {
								inputStream.close();
							} catch (IOException e) {
								System.out.println(e);
							}
						}
						if (bufferedReader != null) {
							try {
								bufferedReader.close();
							} catch (IOException e) {
								System.out.println(e);
							}
						}
						// Closing the child's other streams and waiting for it finishes each
						// poll's process before the next one starts.
						try {
							process.getErrorStream().close();
							process.getOutputStream().close();
							process.waitFor();
						} catch (Exception e) {
							System.out.println(e);
						}
					}
				} while (process != null && isFileOpen == true);
			}
			saveAndExit(file, firstModified);
		}
	}

}
