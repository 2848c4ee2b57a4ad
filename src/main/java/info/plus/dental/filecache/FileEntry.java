/*
 * Holds only the file's path; the content is read from disk each time a stream is opened.
 */
package info.plus.dental.filecache;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One file of a FileCache.
 */
public class FileEntry{

	private File file;
	
	
	FileEntry( File p_file ){
		file = p_file;
	}
	
	/**
	 * A new stream on each call; the caller closes it. Fails if the entry was dropped from the
	 * cache since.
	 */
	public InputStream CP_getInputStream() throws IOException{
		
		return new BufferedInputStream( new FileInputStream( file ) );
	}
	
}
