package com.dorvorix.util.jar;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.util.List;

/**
 * Reads and checks the manifest of a jar opened as a file system.
 */
public interface Manifests extends Attributes {

    static List<String> readAllLines(FileSystem fs) throws IOException {
        return Files.readAllLines(fs.getPath("META-INF", "MANIFEST.MF"));
    }

    static boolean hasAttribute(List<String> lines, String attribute) {
        return lines.contains(attribute);
    }
}
