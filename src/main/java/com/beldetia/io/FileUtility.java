/*
 * Tells whether a file or directory exists at a path; a null path gives false.
 */
package com.beldetia.io;

import java.io.File;

public class FileUtility {
    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }
}
