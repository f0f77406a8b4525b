/*
 * Copies a directory of numbered scripts into a destination directory, substituting tokens in each
 * file's content and renumbering each file name. Each name has an integer index before its first
 * hyphen. That index is shifted by an offset and written back with zero padding. The new names are
 * collected and returned in the order Gradle renames the files.
 */
package com.dorvorix.gradle.scripts;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.filters.ReplaceTokens;
import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.api.file.CopySpec;

public class IndexedScripts {

  public static List<String> copySequence(Project project,
                                          String sequenceDirPath,
                                          File destinationDir,
                                          Integer offset,
                                          Map<String, Object> tokens) {
    // new File resolves a relative path against the JVM working directory, not the project
    // directory.
    return copySequence(project, new File(sequenceDirPath), destinationDir, offset, tokens);
  }

  /**
   * Copies the given scripts into the specified destination directory.
   *
   * @param project the project
   * @param sequenceDir the directory containing the scripts
   * @param dir the destination directory
   * @param offset the script index offset
   * @param tokens defines the substitutions to be performed
   */
  public static List<String> copySequence(Project project,
                                          File sequenceDir,
                                          File dir,
                                          Integer offset,
                                          Map<String, Object> tokens) {
    // The rename lambda fills this list while project.copy runs, so it is complete only after copy
    // returns.
    List<String> mappings = new ArrayList<>();
    project.copy(
      spec -> {
        spec.from(sequenceDir);
        spec.into(dir);
        spec.include("**/*");
        spec.exclude("README.md", "MANIFEST.MF");
        // Ant ReplaceTokens replaces each @key@ in file content with the matching value from
        // tokens.
        spec.filter(tokens, ReplaceTokens.class);
        spec.rename(
          filename -> {
            // A file whose name has no valid index prefix throws GradleException and stops the
            // copy.
            String mapping = filenameWithSequenceOffset(filename, offset);
            project.getLogger().debug(String.format("Renaming %s to %s.", filename, mapping));
            mappings.add(mapping);
            return mapping;
          }
        );
      }
    );
    project.getLogger().info(
      String.format("Copied dependency scripts from %s to %s", sequenceDir, dir));
    return mappings;
  }

  public static String filenameWithSequenceOffset(String filename, Integer offset) {
    Map<String, Object> parsed = parseFilename(filename);
    // With offset 10, "007-create.sql" parses to index 7, giving 17 and then "017-create.sql".
    String prefixWithOffset = format3(offset + (Integer)parsed.get("offset"));
    return prefixWithOffset + "-" + parsed.get("suffix");
  }

  public static Map<String, Object> parseFilename(String filename) {
    if (!filename.contains("-"))
      throw new GradleException("Unable to locate database script index prefix: " + filename);
    // The split uses the first hyphen only, so "002-add-users.sql" gives prefix "002" and suffix
    // "add-users.sql".
    int cutoff = filename.indexOf("-");
    String prefix = filename.substring(0, cutoff);
    String suffix = filename.substring(cutoff +1);
    if (prefix.isEmpty())
      throw new GradleException("Empty database script index prefix: " + filename);
    while (prefix.startsWith("0")) prefix = prefix.substring(1);
    // An all-zero prefix such as "000" is stripped to empty, so it is reset to index 0.
    if (prefix.isEmpty()) prefix = "0";
    int index;
    try {
      index = Integer.parseInt(prefix);
    } catch (NumberFormatException x) {
      throw new GradleException(String.format("Invalid database script index prefix: %s (%s)", filename, x.getMessage()));
    }
    Map<String, Object> parsed = new HashMap<>();
    parsed.put("offset", index);
    parsed.put("suffix", suffix);
    return parsed;
  }

  public static String format3(Integer i) {
    // Pads to a minimum of three digits; wider values such as 1002 stay "1002".
    return String.format("%03d", i);
  }

}
