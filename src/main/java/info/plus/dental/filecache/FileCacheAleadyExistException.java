/*
 * A checked exception that only carries a message and, optionally, a cause. Callers must declare
 * or catch it.
 */
package info.plus.dental.filecache;

public class FileCacheAleadyExistException extends Exception{

	private static final long serialVersionUID = 1L;
	
	
	public FileCacheAleadyExistException( String p_message ){
		super( p_message );
	}
	
	public FileCacheAleadyExistException( String p_message, Throwable p_throwable ){
		super( p_message, p_throwable );
	}
	
}
