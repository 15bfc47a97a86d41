package com.jalreren.fileapplet.filelist;

import java.util.Comparator;
import java.util.Vector;

/**
 * compares the rows of the table model by one column: nulls first, Strings without case,
 * other Comparable values by their natural order
 */
public class ColumnComparator implements Comparator<Vector> {

	private int column;

	private boolean ascending;

	public ColumnComparator(int column, boolean ascending) {
		this.column = column;
		this.ascending = ascending;
	}

	public int compare(Vector row1, Vector row2) {
		Object o1 = row1.get(column);
		Object o2 = row2.get(column);
		int result;
		if (o1 == null || o2 == null) {
			result = (o1 == null ? 0 : 1) - (o2 == null ? 0 : 1);
		} else if (o1 instanceof String && o2 instanceof String) {
			result = ((String) o1).compareToIgnoreCase((String) o2);
		} else {
			result = ((Comparable) o1).compareTo(o2);
		}
		return ascending ? result : -result;
	}
}
