/*
 * Table model with eight fixed columns whose classes, names and widths sit in parallel arrays. The
 * constructor overrides names and widths from the comma-separated FileTableColumnNames and
 * FileTableColumnSizes entries of the locale's application bundle. Entries past the eighth are
 * ignored, and missing ones keep their defaults. Users cannot edit cells, but code may still set
 * values.
 */
package com.jalreren.fileapplet.filelist;

import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.table.DefaultTableModel;

/**
 * Represents the files listed in the files listed table
 */
public final class FileListTableModel extends DefaultTableModel
{
	private static final long serialVersionUID = 1000L;

	private int realColumnCount = 0;

	protected Class[] columnClasses = {String.class, Long.class, String.class, String.class, Date.class, Boolean.class, String.class, String.class};

	protected String[] columnNames = {"Name", "Size", "Directory", "Link", "Modified", "Readable?", "Org-Link", "FileNamePrefix"};

	protected int[] columnSize = {150, 75, 199, 130, 130, 75, 75, 75};
	
	public FileListTableModel(Locale locale)
	{
		ResourceBundle applicationProperties = ResourceBundle.getBundle("application", locale);

		String fileTableColumnNames = applicationProperties.getString("FileTableColumnNames");

		String fileTableColumnSizes = applicationProperties.getString("FileTableColumnSizes");

		if (fileTableColumnNames != null)
		{
			String[] colNameArray = fileTableColumnNames.split(",");
			
			// Counts every name in the bundle, so it can differ from getColumnCount, which stays
			// at eight.
			realColumnCount = colNameArray.length;
			
			for (int i=0; i < colNameArray.length && i < columnNames.length; ++i)
			{
				columnNames[i] = colNameArray[i];
			}
		}

		if (fileTableColumnSizes != null)
		{
			String[] colSizeArray = fileTableColumnSizes.split(",");

			for (int i=0; i < colSizeArray.length && i < columnSize.length; ++i)
			{
				// Each size must be a plain integer; "150, 75" fails on the space before 75 with
				// NumberFormatException.
				columnSize[i] = Integer.parseInt(colSizeArray[i]);
			}
		}
	}

	public int getRealColumnCount()
	{
		return realColumnCount;
	}
	
	public boolean isCellEditable(int row, int column)
	{
		return false;
	}

    public int getColumnCount()
    {
        return columnNames.length;
    }

    public String getColumnName(int col)
    {
        return columnNames[col];
    }
    
    public int getColumnSize(int col)
    {
        return columnSize[col];
    }

    public Class getColumnClass(int col)
    {
        return columnClasses[col];
    }
    
    public boolean isSortable(int col)
    {
        // Only the Boolean column, index 5, is excluded from sorting.
        if (Boolean.class == getColumnClass(col))
        {
            return false;
        }
        
        return true;
    }
    
    public void sortColumn(int col, boolean ascending)
    {
        // Reorders the row vectors in place with ColumnComparator for the given column and
        // direction.
        Collections.sort(getDataVector(), new ColumnComparator(col, ascending));
    }
}
