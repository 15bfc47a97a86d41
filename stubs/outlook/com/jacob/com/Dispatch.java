// Stand-in for JACOB and Outlook: a COM dispatch handle, calling the methods of a standin.OutlookApplication object by name.
package com.jacob.com;

import java.lang.reflect.Method;

public class Dispatch {

	/** not 0 while the handle points at an object */
	public int m_pDispatch;

	Object target;

	public Dispatch(Object target) {
		this.target = target;
		// This is only 0 or 1 here, while JACOB keeps a native COM interface pointer in this
		// field.
		m_pDispatch = target == null ? 0 : 1;
	}

	public static Variant get(Dispatch dispatch, String name) {
		return invoke(dispatch, name);
	}

	public static void put(Dispatch dispatch, String name, Object value) {
		invoke(dispatch, name, value);
	}

	public static Variant call(Dispatch dispatch, String name, Object arg) {
		return invoke(dispatch, name, arg);
	}

	private static Variant invoke(Dispatch dispatch, String name, Object... args) {
		for (Method method : dispatch.target.getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				Object[] values = new Object[args.length];
				for (int i = 0; i < args.length; i++) {
					values[i] = args[i] instanceof Variant ? ((Variant) args[i]).value : args[i];
				}
				try {
					return new Variant(method.invoke(dispatch.target, values));
				} catch (Exception e) {
					throw new RuntimeException("Invoke of: " + name + " failed: " + e.getCause(), e);
				}
			}
		}
		throw new RuntimeException("Can't map name to dispid: " + name);
	}

	public void safeRelease() {
		target = null;
		m_pDispatch = 0;
	}
}
