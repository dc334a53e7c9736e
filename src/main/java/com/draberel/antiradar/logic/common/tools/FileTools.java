/*
 * Passes only the file's name, without its directory, to the library helper.
 */
package com.draberel.antiradar.logic.common.tools;

import java.io.File;

public class FileTools {

    public static String getFileNameWithoutExtension(File file) {
        return com.draberel.android_tools.FileTools.getFileNameWithoutExtension(file.getName());
    }
}
