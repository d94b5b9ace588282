package filecheck;

import java.io.File;

/**
 * Only the size is computed here; nothing reads the file's bytes.
 */
public final class FileChecksum
{
	/** The file's size in bytes, 0 when it does not exist. */
	public static long computeSize(File file)
	{
		return file.length();
	}
}
