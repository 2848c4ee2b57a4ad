/*
 * Holds one registry, for the whole process, of named DiskFileCache instances under the app's
 * cache directory. CP_initialize must run before CP_getInstance, and a name must be created with
 * CP_create before CP_get returns it; both kinds of misuse throw IllegalStateException.
 */
package info.plus.dental.filecache;

import android.content.Context;

import java.io.File;
import java.util.HashMap;

/**
 * Keeps the app's named file caches. Each cache is a folder of the same name in the app's cache
 * directory, so files written in an earlier run are found again by a cache of that name.
 */
public class FileCacheFactory{

	private static FileCacheFactory instance;
	
	private File cacheRootDir;
	
	private HashMap<String, FileCache> mapFileCache = new HashMap<String, FileCache>();
	
	
	private FileCacheFactory( File p_cacheRootDir ){
		cacheRootDir = p_cacheRootDir;
	}
	
	/**
	 * May be called again: the instance and its caches are kept while the cache directory is the
	 * same one.
	 */
	public static synchronized void CP_initialize( Context p_context ){
		
		File tmp_cacheRootDir = p_context.getCacheDir();
		
		// A different cache directory replaces the instance, which drops every cache created so
		// far; CP_get for those names then throws until they are created again.
		if( instance == null || !instance.cacheRootDir.equals( tmp_cacheRootDir ) ){
			instance = new FileCacheFactory( tmp_cacheRootDir );
		}
		
	}
	
	public static synchronized FileCacheFactory CP_getInstance(){
		
		if( instance == null ){
			throw new IllegalStateException( "FileCacheFactory.CP_initialize has not been called." );
		}
		
		return instance;
	}
	
	public synchronized boolean CP_getFlaghasCacheName( String p_strCacheName ){
		
		return mapFileCache.containsKey( p_strCacheName );
	}
	
	/**
	 * The cache keeps at most p_maxKbSize KB, dropping its oldest entries past it. A name that is
	 * already created is a programming error: the callers check CP_getFlaghasCacheName first.
	 */
	public synchronized void CP_create( String p_strCacheName, int p_maxKbSize ){
		
		if( mapFileCache.containsKey( p_strCacheName ) ){
			// Wrapped in an unchecked exception, so callers need no throws clause.
			throw new IllegalStateException( new FileCacheAleadyExistException( "File cache already exists: " + p_strCacheName ) );
		}
		
		// The new cache loads the folder's leftover files and trims them to this limit right away.
		mapFileCache.put( p_strCacheName, new DiskFileCache( new File( cacheRootDir, p_strCacheName ), p_maxKbSize ) );
		
	}
	
	/**
	 * A name that was not created is a programming error, as with CP_create.
	 */
	public synchronized FileCache CP_get( String p_strCacheName ){
		
		FileCache tmp_fileCache = mapFileCache.get( p_strCacheName );
		
		if( tmp_fileCache == null ){
			throw new IllegalStateException( new FileCacheNotFoundException( "File cache not found: " + p_strCacheName ) );
		}
		
		return tmp_fileCache;
	}
	
}
