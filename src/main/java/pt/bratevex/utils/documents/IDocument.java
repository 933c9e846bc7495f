/*
 * Common contract for generated documents that can be named, serialized to bytes or a stream, and
 * written to a file.
 */
package pt.bratevex.utils.documents;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public interface IDocument
{
	public ByteArrayOutputStream exportAsOutputStream();
	
	public byte[] getBytes();
	
	public String getName();
	
	public void setName(String name);
	
	public void saveToFile(String fileName)
			throws IOException;
}
