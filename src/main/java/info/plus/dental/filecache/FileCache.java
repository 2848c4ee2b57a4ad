/*
 * Cache contract keyed by file name: add from a stream, a ByteProvider or a file with a flag, then
 * look up as a FileEntry, remove one entry, or clear all.
 */
package info.plus.dental.filecache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface FileCache{

	void CP_put( String p_strFileName, InputStream p_inputStream ) throws IOException;
	void CP_put( String p_strFileName, ByteProvider p_byteProvider ) throws IOException;
	
	void CP_put( String p_strFileName, File p_file, boolean p_flagIsUserProvied ) throws IOException;
	
	FileEntry CP_get( String p_strFileName );
	
	void CP_remove( String p_strFileName );
	
	void CP_clear();
	
}
