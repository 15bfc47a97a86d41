/*
 * Formats each Date column value with a short date-and-time pattern of the default locale. Null
 * cells are shown as empty text, and only setValue of the default renderer is overridden.
 */
package com.jalreren.fileapplet.filelist;

import java.text.DateFormat;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * shows the Date column with date and time
 */
public class DateTableCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1000L;

	private DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

	protected void setValue(Object value) {
		setText(value == null ? "" : format.format(value));
	}
}
