package com.jalreren.fileapplet;

import javax.swing.JTextArea;

/**
 * status messages under the file list
 */
public class StatusTextArea extends JTextArea {

	private static final long serialVersionUID = 1000L;

	private int debugLevel = 0;

	/**
	 * @param debugLevel debug level from the applet parameter; above 0 debug messages are shown
	 */
	public StatusTextArea(int rows, int cols, int debugLevel) {
		super(rows, cols);
		this.debugLevel = debugLevel;
		setEditable(false);
	}

	public void debug(String message) {
		if (debugLevel > 0) append(message + "\n");
	}
}
