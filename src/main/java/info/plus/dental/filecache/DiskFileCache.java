/*
 * Keeps cache entries as plain files in one folder and tracks each file's size in insertion order,
 * so the total can be held under a byte limit by deleting from the front. The constructor rebuilds
 * that order from file times, and every write goes through addEntry, which appends and then trims.
 * Every public method is synchronized, so the map and the running total always change together.
 */
package info.plus.dental.filecache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * FileCache kept as files in one folder, each entry a file under its own name. Past the size limit
 * the entries written longest ago are deleted.
 */
class DiskFileCache implements FileCache{

	private File cacheDir;
	
	private long maxByteSize;
	
	// file name -> size in bytes, oldest first
	private LinkedHashMap<String, Long> mapEntrySize = new LinkedHashMap<String, Long>();
	
	private long totalByteSize = 0;
	
	
	DiskFileCache( File p_cacheDir, int p_maxKbSize ){
		
		cacheDir = p_cacheDir;
		// A long multiply, so large limits cannot overflow int; for example, 512 KB gives 524288
		// bytes.
		maxByteSize = p_maxKbSize * 1024L;
		
		cacheDir.mkdirs();
		
		loadEntries();
		// Trimmed at once, so a limit smaller than an earlier run's deletes the oldest leftover
		// files here.
		trim();
	}
	
	// Files left by an earlier run, ordered by the time they were written.
	private void loadEntries(){
		
		File[] tmp_files = cacheDir.listFiles();
		if( tmp_files == null ){
			return;
		}
		
		Arrays.sort( tmp_files, new Comparator<File>(){

			@Override
			public int compare( File p_file1, File p_file2 ){
				return Long.compare( p_file1.lastModified(), p_file2.lastModified() );
			}
		});
		
		for( File tmp_file : tmp_files ){
			
			// Only regular files count; subfolders are neither tracked nor sized.
			if( tmp_file.isFile() ){
				mapEntrySize.put( tmp_file.getName(), tmp_file.length() );
				totalByteSize += tmp_file.length();
			}
		}
		
	}
	
	@Override
	public synchronized void CP_put( String p_strFileName, InputStream p_inputStream ) throws IOException{
		
		CP_put( p_strFileName, ByteProviderUtil.CP_create( p_inputStream ) );
		
	}
	
	/**
	 * On failure no partial entry is left under the name.
	 */
	@Override
	public synchronized void CP_put( String p_strFileName, ByteProvider p_byteProvider ) throws IOException{
		
		// Removed first because LinkedHashMap.put keeps an existing key in its old place; removing
		// it moves a rewritten name to the newest end.
		removeEntry( p_strFileName );
		
		File tmp_file = new File( cacheDir, p_strFileName );
		cacheDir.mkdirs();
		
		OutputStream tmp_outputStream = null;
		boolean tmp_flagWritten = false;
		try{
			tmp_outputStream = new BufferedOutputStream( new FileOutputStream( tmp_file ) );
			
			p_byteProvider.writeTo( tmp_outputStream );
			
			// closed here so that a failed flush is thrown
			tmp_outputStream.close();
			// Nulled so the finally block has no stream left to close.
			tmp_outputStream = null;
			
			tmp_flagWritten = true;
		}finally{
			IOUtils.CP_close( tmp_outputStream );
			
			if( !tmp_flagWritten ){
				tmp_file.delete();
			}
		}
		
		addEntry( p_strFileName, tmp_file.length() );
		
	}
	
	/**
	 * A file the user provided is copied and left as it is. Any other file is moved into the cache.
	 */
	@Override
	public synchronized void CP_put( String p_strFileName, File p_file, boolean p_flagIsUserProvied ) throws IOException{
		
		if( !p_flagIsUserProvied ){
			
			removeEntry( p_strFileName );
			
			File tmp_file = new File( cacheDir, p_strFileName );
			cacheDir.mkdirs();
			// Any old file is deleted first, since renameTo may not replace an existing target.
			tmp_file.delete();
			
			// When renameTo fails, for example across file systems, the bytes are copied instead.
			// The source is deleted only after the copy succeeds; a failed copy throws before
			// that.
			if( p_file.renameTo( tmp_file ) ){
				addEntry( p_strFileName, tmp_file.length() );
				return;
			}
		}
		
		CP_put( p_strFileName, ByteProviderUtil.CP_create( p_file ) );
		
		if( !p_flagIsUserProvied ){
			p_file.delete();
		}
		
	}
	
	/**
	 * Null when the cache has no file under the name.
	 */
	@Override
	public synchronized FileEntry CP_get( String p_strFileName ){
		
		File tmp_file = new File( cacheDir, p_strFileName );
		
		if( !tmp_file.isFile() ){
			// A file deleted outside the cache drops its stale size here, so the total stays
			// right.
			removeEntry( p_strFileName );
			return null;
		}
		
		// Reading does not move the entry, so eviction follows write order, not use.
		return new FileEntry( tmp_file );
	}
	
	@Override
	public synchronized void CP_remove( String p_strFileName ){
		
		removeEntry( p_strFileName );
		new File( cacheDir, p_strFileName ).delete();
		
	}
	
	@Override
	public synchronized void CP_clear(){
		
		File[] tmp_files = cacheDir.listFiles();
		if( tmp_files != null ){
			
			for( File tmp_file : tmp_files ){
				
				if( tmp_file.isFile() ){
					tmp_file.delete();
				}
			}
		}
		
		mapEntrySize.clear();
		totalByteSize = 0;
		
	}
	
	// The entry becomes the newest one.
	private void addEntry( String p_strFileName, long p_byteSize ){
		
		mapEntrySize.put( p_strFileName, p_byteSize );
		totalByteSize += p_byteSize;
		
		trim();
	}
	
	private void removeEntry( String p_strFileName ){
		
		Long tmp_byteSize = mapEntrySize.remove( p_strFileName );
		if( tmp_byteSize != null ){
			totalByteSize -= tmp_byteSize;
		}
		
	}
	
	// Deletes the oldest entries until the cache fits its size.
	private void trim(){
		
		Iterator<String> tmp_iterator = mapEntrySize.keySet().iterator();
		
		// The loop stops when the total fits or no entries are left, so an entry bigger than the
		// whole limit is deleted right after it is written. For example, with a limit of 100 and
		// sizes 40, 50 and 30, the total is 120; the 40 goes, leaving 80.
		while( totalByteSize > maxByteSize && tmp_iterator.hasNext() ){
			
			String tmp_strFileName = tmp_iterator.next();
			
			totalByteSize -= mapEntrySize.get( tmp_strFileName );
			tmp_iterator.remove();
			
			new File( cacheDir, tmp_strFileName ).delete();
		}
		
	}
	
}
