// Stand-in for JACOB and Outlook: creates Outlook.Application from the mails folder named by the system property outlook.mails.
package com.jacob.activeX;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.io.File;

import standin.OutlookApplication;

public class ActiveXComponent extends Dispatch {

	public ActiveXComponent(String programId) {
		super(create(programId));
	}

	private static Object create(String programId) {
		String mails = System.getProperty("outlook.mails");
		if (!"Outlook.Application".equals(programId) || mails == null || !new File(mails).isDirectory()) {
			// as on a machine without that program
			throw new RuntimeException("Can't get object clsid from progid: " + programId);
		}
		return new OutlookApplication(new File(mails));
	}

	public Variant getProperty(String name) {
		return Dispatch.get(this, name);
	}

	public Dispatch getObject() {
		return this;
	}
}
