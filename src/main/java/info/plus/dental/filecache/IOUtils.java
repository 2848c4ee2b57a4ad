/*
 * Static stream helpers that the ByteProvider factories rely on. They read a stream fully into a
 * String, copy bytes between streams, files and strings, and close resources quietly. Methods that
 * open a stream themselves close it in a finally block, while streams passed in by the caller are
 * left open, except in CP_read, whose reader closes the stream it wraps.
 */
package info.plus.dental.filecache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public abstract class IOUtils{

	/**
	 * Reads until read returns -1, in chunks of up to 1024 chars, and decodes with the platform
	 * default charset; an empty stream gives "".
	 */
	public static String CP_read( InputStream p_inputStream ) throws IOException{
		
		InputStreamReader tmp_reader = null;
		try{
			tmp_reader = new InputStreamReader( p_inputStream );
			
			StringBuilder tmp_strBuilder = new StringBuilder();
			
			char[] tmp_readData = new char[1024];
			while( true ){
				
				int len = tmp_reader.read( tmp_readData );
				if( len == -1 ){
					break;
				}
				
				tmp_strBuilder.append( tmp_readData, 0, len );
			}
			
			return tmp_strBuilder.toString();
		}finally{
			// Closing the reader also closes the caller's input stream.
			CP_close( tmp_reader );
		}
	}
	
	/**
	 * Copies in 4096-byte chunks until end of stream. It neither flushes nor closes either stream,
	 * so a buffered output needs flushing by the caller.
	 */
	public static void CP_copy( InputStream p_inputStream, OutputStream p_outputStream ) throws IOException{
		
		byte[] buff = new byte[ 4096 ];
		
		while( true ){
			
			int len = p_inputStream.read( buff );
			if( len == -1 ){
				break;
			}
			
			p_outputStream.write( buff, 0, len );
		}
		
	}
	
	/**
	 * The file stream is opened here and closed in the finally block even if the copy throws; the
	 * output stays open.
	 */
	public static void CP_copy( File p_file, OutputStream p_outputStream ) throws IOException{
		
		BufferedInputStream tmp_bInputStream = null;
		try{
			tmp_bInputStream = new BufferedInputStream( new FileInputStream( p_file ) );
			
			CP_copy( tmp_bInputStream, p_outputStream );
		}finally{
			CP_close( tmp_bInputStream );
		}
		
	}
	
	/**
	 * Creates or truncates the file. The buffered bytes are flushed before the finally block
	 * closes the stream, so a failed write of the tail is thrown.
	 */
	public static void CP_copy( InputStream p_inputStream, File p_file ) throws IOException{
		
		OutputStream tmp_outputStream = null;
		try{
			tmp_outputStream = new BufferedOutputStream( new FileOutputStream( p_file ) );
			
			CP_copy( p_inputStream, tmp_outputStream );
			tmp_outputStream.flush();
		}finally{
			CP_close( tmp_outputStream );
		}
		
	}
	
	/**
	 * Encodes with the platform default charset and does not flush.
	 */
	public static void CP_copy( String p_strData, OutputStream p_outputStream ) throws IOException{
		
		p_outputStream.write( p_strData.getBytes() );
		
	}
	
	
	/**
	 * A null argument is ignored, and an IOException from close is swallowed, so cleanup in
	 * finally blocks never replaces the original exception.
	 */
	public static void CP_close( Closeable p_closeableStream ){
		
		if( p_closeableStream != null ){
			
			try{
				p_closeableStream.close();
			} catch (IOException e){}
		}
		
	}
	
}
