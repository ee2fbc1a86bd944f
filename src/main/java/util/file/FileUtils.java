/*
 * Static facade over file helpers: byte reads and writes delegate to FileBytes, and existence
 * checks delegate to FileUtilsBase.
 */
package util.file;

import java.io.File;
import java.io.IOException;

public final class FileUtils extends FileUtilsBase {
    public static byte[] readBytes(File file) throws IOException {
        return FileBytes.readBytes(file);
    }
	
	public static void writeBytes(File file, byte[] bytes) throws IOException {
        FileBytes.writeBytes(file, bytes);
    }

	public static boolean exists(final File file) {
	    return FileUtilsBase.exists(file);
	}
}
