/*
 * Plain holder pairing a file with an archive id and a deletion flag that starts true until
 * deleteMe(false) clears it.
 */
package com.jalreren.fileapplet.filelist;

import java.io.File;

public class TmpFile 
{
	private File f = null;
	
	private String fileArchiveId = null;
	
	private boolean deleteMe = true;

	public final File getFile() 
	{
		return f;
	}

	public final void setFile(File f) 
	{
		this.f = f;
	}

	public final String getFileArchiveId() 
	{
		return fileArchiveId;
	}

	public final void setFileArchiveId(String fileArchiveId) 
	{
		this.fileArchiveId = fileArchiveId;
	}

	public final boolean deleteMe() 
	{
		return deleteMe;
	}

	public final void deleteMe(boolean deleteMe) 
	{
		this.deleteMe = deleteMe;
	}
}
