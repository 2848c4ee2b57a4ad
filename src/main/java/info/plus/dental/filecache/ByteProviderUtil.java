/*
 * Factory methods that wrap an input stream, a file or a string as a ByteProvider, delaying the
 * copy until writeTo is called. Each one delegates to the matching IOUtils.CP_copy, and none of
 * them closes the output stream.
 */
package info.plus.dental.filecache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class ByteProviderUtil{

	/**
	 * Reads the stream from its current position without closing it. A second writeTo only copies
	 * whatever is left.
	 */
	public static ByteProvider CP_create( final InputStream p_inputStream ){
		
		return new ByteProvider(){

			@Override
			public void writeTo( OutputStream p_outputStream ) throws IOException{
				IOUtils.CP_copy(p_inputStream, p_outputStream);
			}
		};
		
	}
	
	/**
	 * Opens the file again on each writeTo, so it can be written more than once.
	 */
	public static ByteProvider CP_create( final File p_file ){
		
		return new ByteProvider(){

			@Override
			public void writeTo( OutputStream p_outputStream ) throws IOException{
				IOUtils.CP_copy(p_file, p_outputStream);
			}
		};
		
	}
	/**
	 * The string is encoded with the platform default charset.
	 */
	public static ByteProvider CP_create( final String p_strData ){
		
		return new ByteProvider(){

			@Override
			public void writeTo( OutputStream p_outputStream ) throws IOException{
				IOUtils.CP_copy(p_strData, p_outputStream);
			}
		};
		
	}
	
}
