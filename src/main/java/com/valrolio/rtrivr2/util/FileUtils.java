/*
 * Tells whether a path exists on the file system. A null path, or any exception from File such as
 * a SecurityException, gives false instead of throwing.
 */
package com.valrolio.rtrivr2.util;

import java.io.File;

public class FileUtils {

    public static boolean fileExists(String filePath) {
        boolean exists = false;
        try {
            File file = new File(filePath);
            exists = file.exists();
        } catch (Exception ex) {
            return false;
        }

        if (!exists) {
            return false;
        }

        return true;
    }
}
