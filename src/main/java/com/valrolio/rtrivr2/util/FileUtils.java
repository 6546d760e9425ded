package com.valrolio.rtrivr2.util;

import java.io.File;

public class FileUtils {

    /**
     * False for a null path or on any exception. True for directories as well as files.
     */
    public static boolean fileExists(String filePath) {
        boolean isExists = false;
        try {
            File pdf = new File(filePath);
            isExists = pdf.exists();
        } catch (Exception ex) {
            return false;
        }

        if (!isExists) {
            return false;
        }

        return true;
    }
}
