/*
 * Stand-in for org.core136.common.utils.WordUtils of the maker's common library, which is not served:
 * a .doc that Word opens, a POI file system holding the HTML.
 */
package org.core136.common.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class WordUtils {
    public static void writeStringToOutputStreamAsWord(String html, OutputStream out) throws IOException {
        try (POIFSFileSystem fs = new POIFSFileSystem()) {
            fs.getRoot().createDocument("WordDocument", new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
            fs.writeFilesystem(out);
        }
        out.flush();
    }
}
