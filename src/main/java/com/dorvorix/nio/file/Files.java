package com.dorvorix.nio.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * File-based forms of {@link java.nio.file.Files} reads and writes.
 */
public class Files {

    /**
     * Writes (replaces) the whole file with the given content.
     */
    public static void writeString(File file, String content, Charset charset) throws IOException {
        java.nio.file.Files.writeString(file.toPath(), content, charset);
    }

    public static void writeString(File file, String content) throws IOException {
        java.nio.file.Files.writeString(file.toPath(), content);
    }

    public static String readString(File file, Charset charset) throws IOException {
        return java.nio.file.Files.readString(file.toPath(), charset);
    }

}
