/*
 * Draws each header cell of a FileListJTable with the look and feel's header border and the header
 * font. It adds the ascending or descending sort icon only on the column whose index equals the
 * table's sortedColumnIndex. The same instance is returned for every column, so each call resets
 * the text, icon, border and font.
 */
package com.jalreren.fileapplet.filelist;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * header renderer showing an arrow on the column the table is sorted by
 */
public class SortTableCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1000L;

	private FileListJTable table;

	public SortTableCellRenderer(FileListJTable table) {
		this.table = table;
		setHorizontalAlignment(SwingConstants.CENTER);
		// The text sits left of the sort icon.
		setHorizontalTextPosition(SwingConstants.LEFT);
	}

	public Component getTableCellRendererComponent(JTable t, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		setText(value == null ? "" : value.toString());
		setIcon(column != table.sortedColumnIndex ? null : UIManager.getIcon(
				table.sortedColumnAscending ? "Table.ascendingSortIcon" : "Table.descendingSortIcon"));
		setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		setFont(table.getTableHeader().getFont());
		return this;
	}
}
