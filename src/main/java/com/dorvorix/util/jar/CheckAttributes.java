/*
 * Checks that required attributes appear in the manifest lines read from a file system. apply
 * delegates to throwIf, which reads the lines through Manifests and collects every attribute that
 * Manifests.hasAttribute does not find. If any are missing, it throws one exception naming them
 * all.
 */
package com.dorvorix.util.jar;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.gradle.api.GradleException;

public class CheckAttributes implements Manifests {

    public final List<String> attributes;

    public CheckAttributes(String... attributes) {
        // Arrays.asList gives a fixed-size list backed by the varargs array.
        this(Arrays.asList(attributes));
    }

    public CheckAttributes(List<String> attributes) {
        this.attributes = attributes;
    }

    public void apply(FileSystem fs) throws IOException {
        throwIf(fs);
    }

    public void throwIf(FileSystem fs) throws GradleException, IOException {
        throwIf(Manifests.readAllLines(fs));
    }

    public void throwIf(List<String> lines) throws IllegalStateException {
        List<String> missing = attributes.stream()
            .filter(attribute -> !Manifests.hasAttribute(lines, attribute))
            .collect(Collectors.toList());
        // For example, with attributes [A, B] and only A present, the message is "Missing
        // attribute: B"; several missing names are joined with single spaces.
        if (!missing.isEmpty())
            throw new IllegalStateException(
                String.format("Missing attribute: %s", String.join(" ", missing)));
    }
}
