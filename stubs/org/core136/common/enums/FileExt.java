/*
 * Stand-in for org.core136.common.enums.FileExt of the maker's common library, which is not served:
 * file extensions by kind, each list wrapped in commas.
 */
package org.core136.common.enums;

import java.util.Collections;
import java.util.Map;

public class FileExt {
    private static final Map<String, String> fileextmap = Collections.singletonMap("img", ",.jpg,.jpeg,.png,.gif,.bmp,");

    public static Map<String, String> getFileextmap() {
        return fileextmap;
    }
}
