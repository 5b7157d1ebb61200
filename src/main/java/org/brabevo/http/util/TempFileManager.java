package org.brabevo.http.util;

import java.io.File;
import java.io.IOException;

/**
 * Temporary files for received bodies, removed when the JVM exits.
 */
public class TempFileManager {

    /**
     * @param name the start of the file name; shorter names are padded
     * @param ext the file's ending, such as ".dat"
     */
    public static File createTempFile(String name, String ext) throws IOException {
        // createTempFile needs a prefix of at least three characters; the "___" keeps an empty
        // name valid.
        File f = File.createTempFile(name + "___", ext);
        // The file is deleted only when the JVM ends normally.
        f.deleteOnExit();
        return f;
    }
}
