package info.plus.dental.filecache;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A source of bytes that writes its whole content into a caller-supplied stream.
 */
public interface ByteProvider{

	void writeTo( OutputStream pOutputStream ) throws IOException;
	
}
