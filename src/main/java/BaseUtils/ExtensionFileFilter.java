package BaseUtils;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts folders and the files whose extension is one of the given ones, in any case.
 */
public class ExtensionFileFilter extends FileFilter
{
	private final String description;
	private final String[] extensions;

	public ExtensionFileFilter(String description, String[] extensions)
	{
		this.description = description;
		this.extensions = extensions;
	}

	@Override
	public boolean accept(File file)
	{
		// Folders pass so the chooser can still be browsed into them.
		if (file.isDirectory())
			return true;
		String name = file.getName();
		for (String extension : extensions)
		{
			// Both sides are lower-cased and the dot is required: "b.PDF" matches "PDF", but a
			// file named just "pdf" does not.
			if (name.toLowerCase().endsWith("." + extension.toLowerCase()))
				return true;
		}
		return false;
	}

	@Override
	public String getDescription()
	{
		return description;
	}
}
