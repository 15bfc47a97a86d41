// Stand-in for JACOB and Outlook: a COM value, holding a Java value or an object of standin.OutlookApplication.
package com.jacob.com;

import java.util.Date;

public class Variant {

	Object value;

	public Variant(Object value) {
		this.value = value;
	}

	public Variant(int value) {
		this.value = value;
	}

	public String getString() {
		return (String) value;
	}

	public int getInt() {
		return ((Number) value).intValue();
	}

	public Date getJavaDate() {
		return (Date) value;
	}

	public Dispatch toDispatch() {
		return value instanceof Dispatch ? (Dispatch) value : new Dispatch(value);
	}

	public Dispatch getDispatch() {
		return toDispatch();
	}

	public String toString() {
		return String.valueOf(value);
	}

	public void safeRelease() {
		value = null;
	}
}
