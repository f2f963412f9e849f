// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.fileservice;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/** Stored files; here a file's url is its path on this machine. */
public class FileService {

    FileService() {
    }

    public InputStream getInputStream(String url) {
        try {
            return new FileInputStream(url);
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }
    }
}
