// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.cache;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Uploaded files kept for a while; here a file's url is its path on this machine. */
public class TempFileCache {

    TempFileCache() {
    }

    public InputStream getInputStream(String url) throws IOException {
        return new FileInputStream(url);
    }
}
