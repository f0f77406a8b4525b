/*
 * Reads one or more properties files named by a project property and applies every entry to the
 * root project and to each of its subprojects. apply runs the steps in a fixed order: it reads the
 * delimiter, then resolves and checks the paths, then loads every file, and only then assigns
 * values. findFilesOrThrow reads the delimiter field, so readDelimiter must run first. Each
 * assignment yields a two-key result map, "applied" and "failed", and these are merged across all
 * entries and files. Any failures are thrown together after the whole batch has been attempted.
 */
package com.dorvorix.gradle;

import com.dorvorix.util.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;

/**
 * A plugin to read project properties from a file.
 * <p>
 * Normally, properties will be supplied to the build task by defining the
 * property <code>com.dorvorix.gradle.properties.paths</code>
 * <p>
 * The following standard Gradle properties are treated specially:
 * <ul>
 *     <li>description</li>
 *     <li>group</li>
 *     <li>status</li>
 *     <li>version</li>
 * </ul>
 * <p>
 * The description will be overwritten only if it has not been set in prior steps.
 * The status is always set. Group and version will be set, but an exception will be
 * thrown if they are already set.
 * <p>
 * All other properties will be set as extra properties only if they are not
 * already set, otherwise an exception will be thrown.
 * <p>
 * In general, it seems best to use a single file for all project-wide settings.
 * Only supply the location of that file at command line.
 * <pre>
 * gradle -q -Pcom.dorvorix.gradle.properties.delimiter=: -Pcom.dorvorix.gradle.properties.paths=path/to/project.properties
 * </pre>
 */
public class PropertiesPlugin implements Plugin<Project> {

  public static final String
      DEFAULT_PROPERTIES_PATH_DELIMITER = ",",
      PROPERTIES_PATH_DELIMITER_PROPERTY = "com.dorvorix.gradle.properties.delimiter",
      PROPERTIES_PATHS_PROPERTY = "com.dorvorix.gradle.properties.paths";

  /**
   * Set by apply and read by findFilesOrThrow. It is passed to String.split, so it is treated as a
   * regular expression.
   */
  public String delimiter;
  List<File> files;
  List<Map<String, String>> definitions;

  @Override
  public void apply(Project project) {
    project.getLogger().debug("Applying " + getClass().getCanonicalName() + ".");
    delimiter = readDelimiter(project);
    files = findFilesOrThrow(project);
    definitions = parse(files);
    // In the merged result, "applied" maps each name to its final value, and "failed" maps each
    // name to a list of value/message maps.
    Map<String, Map<String, Object>> results = applyProperties(project, definitions);
    project.getLogger().debug("Applied properties from files:\n\t"
        + files.stream().map(File::getAbsolutePath).collect(Collectors.joining("\n\t")));
    project.getLogger().debug("Resulting property values:\n\t" + formatApplied(results));
    // Successful assignments stay in place even when this exception is thrown, because every entry
    // was tried before the failures were checked.
    if (!results.get("failed").isEmpty())
      throw new GradleException("Failed to assign property values:\n\t" + formatFailed(results));
  }

  /**
   * A missing property and a null value both fall back to ",". Any other value is used through its
   * toString.
   */
  String readDelimiter(Project project) {
    if (!project.hasProperty(PROPERTIES_PATH_DELIMITER_PROPERTY))
      return DEFAULT_PROPERTIES_PATH_DELIMITER;
    Object value = project.property(PROPERTIES_PATH_DELIMITER_PROPERTY);
    if (null == value)
      return DEFAULT_PROPERTIES_PATH_DELIMITER;
    String delimiter = value.toString();
    assert null != delimiter && !delimiter.isEmpty();
    return delimiter;
  }

  List<File> findFilesOrThrow(Project project) {
    String delimited = readPaths(project);
    List<String> paths = parsePaths(delimited, delimiter);
    // Relative paths are searched for from the project directory upward. For example,
    // "conf/p.properties" with project dir /a/b tries /a/b/conf/p.properties, then
    // /a/conf/p.properties, then /conf/p.properties.
    List<File> resolved = paths.stream().map(File::new)
        .map(maybe -> maybe.isAbsolute() ? maybe : resolve(project.getProjectDir(), maybe))
        .collect(Collectors.toList());
    Map<String, List<File>> categories = initializeCategories();
    // The identity map is mutated in place. A file that passes all three checks is put in no
    // category.
    Map<String, List<File>> bad = resolved.stream().reduce(
        categories,
        (cats, file) -> {
          // A path is still relative only when resolve found no existing candidate in any ancestor
          // directory.
          if (!file.isAbsolute()) {
            cats.get("unresolved").add(file);
          } else if (!file.exists()) {
            cats.get("notFound").add(file);
          } else if (!file.isFile()) {
            cats.get("invalid").add(file);
          }
          return cats;
        },
        (left, right) -> {
          left.get("unresolved").addAll(right.get("unresolved"));
          left.get("notFound").addAll(right.get("notFound"));
          left.get("invalid").addAll(right.get("invalid"));
          return left;
        });

    // All bad paths are collected first so that a single exception reports every problem at once.
    if (!bad.get("unresolved").isEmpty() || !bad.get("notFound").isEmpty() || !bad.get("invalid").isEmpty())
      throw new GradleException(formatBadPaths(bad));

    // The list keeps the order given on the command line, and that order matters later. For a key
    // repeated in a second file, group, version and extra properties end up as conflicts,
    // description keeps the first value, and status takes the second.
    return resolved;
  }

  Map<String, List<File>> initializeCategories() {
    Map<String, List<File>> empty = new HashMap<>();
    empty.put("unresolved", new ArrayList<>());
    empty.put("notFound", new ArrayList<>());
    empty.put("invalid", new ArrayList<>());
    return empty;
  }

  String readPaths(Project project) {
    if (!project.hasProperty(PROPERTIES_PATHS_PROPERTY))
      throw new GradleException(String.format("Properties path not found; set %s=<properties-file-path>",
          PROPERTIES_PATHS_PROPERTY));
    Object value = project.property(PROPERTIES_PATHS_PROPERTY);
    if (null == value)
      throw new GradleException(String.format("Null properties file path value; set %s=<properties-file-path>",
          PROPERTIES_PATHS_PROPERTY));
    String paths = value.toString();
    if (null == paths || paths.trim().isEmpty())
      throw new GradleException(String.format("Properties path not defined; set %s=<properties-file-path>",
          PROPERTIES_PATHS_PROPERTY));
    return paths;
  }

  /**
   * Segments are not trimmed, so "a, b" yields a path beginning with a space. String.split drops
   * trailing empty segments.
   */
  List<String> parsePaths(String paths, String delimiter) {
    return Arrays.asList(paths.split(delimiter));
  }

  /**
   * Walks up from dir one parent at a time. It returns the first candidate that exists, or the
   * original relative file once the filesystem root's null parent is reached.
   */
  File resolve(File dir, File relative) {

    if (relative.isAbsolute())
      return relative;

    if (null == dir)
      return relative;

    File absolute = new File(dir, relative.toString());

    // Existence is required at each level, so a file that is absent everywhere comes back relative
    // and is reported as unresolved rather than not found.
    return absolute.isAbsolute() && absolute.exists()
        ? absolute
        : resolve(dir.getParentFile(), relative);

  }

  String formatBadPaths(Map<String, List<File>> bad) {
    return "Bad paths\n:" +
        "\tUnresolved: " + formatBadPaths(bad.get("unresolved")) +
        "\tNot found:  " + formatBadPaths(bad.get("notFound")) +
        "\tInvalid:    " + formatBadPaths(bad.get("invalid"));
  }

  /**
   * One absolute path per line, indented under its category heading.
   */
  String formatBadPaths(List<File> bad) {
    return bad.stream().map(File::getAbsolutePath).collect(Collectors.joining("\n\t\t"));
  }

  /**
   * Each applied entry is shown as name=value. Every applied value here is non-null, because
   * description stores only a non-empty existing value or the assigned one.
   */
  String formatApplied(Map<String, Map<String, Object>> results) {
    return results.get("applied").entrySet().stream()
        .map(e -> e.getKey() + "=" + e.getValue().toString())
        .collect(Collectors.joining("\n\t"));
  }

  /**
   * The cast is needed because the "failed" map is typed with Object values, while
   * createFailedResult and combine always store lists of value/message maps there.
   */
  @SuppressWarnings("unchecked")
  String formatFailed(Map<String, Map<String, Object>> results) {
    return results.get("failed").entrySet().stream()
        .map(e -> e.getKey() + ":\n\t\t" + formatFailedValues((List<Map<String, Object>>) e.getValue()))
        .collect(Collectors.joining("\n\t"));
  }

  String formatFailedValues(List<Map<String, Object>> values) {
    return values.stream()
        .map(this::formatValueAndMessage)
        .collect(Collectors.joining("\n\t\t"));
  }

  String formatValueAndMessage(Map<String, Object> map) {
    return String.format("%s: %s", map.get("value"), map.get("message"));
  }

  /**
   * Every file is fully loaded before any assignment, so an unreadable file aborts the build with
   * no properties applied.
   */
  List<Map<String, String>> parse(Collection<File> files) {
    return files.stream().map(this::parse).collect(Collectors.toList());
  }

  /**
   * Any exception while opening or reading the file is wrapped with the file's path, and the
   * stream is closed by try-with-resources.
   */
  Map<String, String> parse(File file) {
    try (FileInputStream stream = new FileInputStream(file)) {
      return parse(stream);
    } catch (Exception x) {
      throw new GradleException("Unable to load properties file: " + file, x);
    }
  }

  Map<String, String> parse(InputStream stream) {
    Properties parsed = new Properties();
    try {
      // Properties.load(InputStream) decodes the input as ISO 8859-1. For a key repeated within
      // one file, the last occurrence wins.
      parsed.load(stream);
    } catch (Exception x) {
      throw new GradleException("Unable to load properties from stream: " + stream, x);
    }
    // Keys and values are copied into a plain String map, losing the Properties ordering (which is
    // unordered anyway).
    return parsed.entrySet().stream()
        .collect(Collectors.toMap(e -> e.getKey().toString(), e -> e.getValue().toString()));
  }

  Map<String, Map<String, Object>> applyProperties(Project project, Collection<Map<String, String>> allAssignments) {
    // Files are applied in list order, and each file's results are merged into the single
    // accumulator that starts as the identity.
    return allAssignments.stream().reduce(
        createEmptyResults(),
        (results, assignments) -> combine(results, applyProperties(project, assignments)),
        (results, moreResults) -> results);
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  Map<String, Map<String, Object>> combine(
      Map<String, Map<String, Object>> results, Map<String, Map<String, Object>> result) {
    assert results.containsKey("applied");
    assert results.containsKey("failed");
    assert result.containsKey("applied");
    assert result.containsKey("failed");
    // For a name applied from more than one file, the later value replaces the earlier one in the
    // report. For example, status=dev then status=rc is reported as rc.
    results.get("applied").putAll(result.get("applied"));
    Map<String, Object> accumulator = results.get("failed");
    for (Map.Entry<String, Object> failed : result.get("failed").entrySet()) {
      String name = failed.getKey();
      Object value = failed.getValue();
      // Failures of the same name are concatenated. A group conflict in two files gives one
      // "group" entry holding two value/message maps.
      if (accumulator.containsKey(name)) {
        ((List) accumulator.get(name)).addAll((List) value);
      } else {
        accumulator.put(name, value);
      }
    }
    return results;
  }

  Map<String, Map<String, Object>> applyProperties(Project project, Map<String, String> assignments) {
    return assignments.entrySet().stream().reduce(
        createEmptyResults(),
        (results, assignment) -> combine(results, applyProperty(project, assignment)),
        (left, right) -> left);
  }

  /**
   * The four Project built-ins get their own rules, and every other key becomes an extra property.
   * Any exception is turned into a failed result, so one bad key does not stop the rest.
   */
  Map<String, Map<String, Object>> applyProperty(Project project, Map.Entry<String, String> assignment) {
    String name = assignment.getKey();
    Object value = assignment.getValue();
    try {
      switch (name) {
        case "description":
          return applyDescription(project, value);
        case "group":
          return applyGroup(project, value);
        case "status":
          return applyStatus(project, value);
        case "version":
          return applyVersion(project, value);
        default:
          return applyProperty(project, name, value);
      }
    } catch (Exception x) {
      return createExceptionResult(name, value, x);
    }
  }

  Map<String, Map<String, Object>> applyDescription(Project project, Object value) {
    // Do not overwrite if already set:
    assert null != value;
    String existing = project.getDescription();
    // An existing non-empty description is kept and reported as applied with its old value, not as
    // a failure.
    if (null != existing && !existing.isEmpty()) {
      project.getLogger().debug(String.format(
          "Not overwriting project description: existing '%s', proposed '%s'",
          project.getDescription(), value));
      return createAppliedResult("description", project.getDescription());
    }
    project.getLogger().debug("Assigning project description: " + value);
    project.setDescription(value.toString());
    // Subprojects are overwritten without checking their own descriptions.
    project.subprojects(subproject -> subproject.setDescription(value.toString()));
    return createAppliedResult("description", value);
  }

  Map<String, Map<String, Object>> applyGroup(Project project, Object value) {
    // Prevent overwrite if already set:
    Object existing = project.getGroup();
    // Only an empty group string counts as unset. Any other existing group produces a conflict,
    // and subprojects are left untouched.
    if (existing.toString().isEmpty()) {
      project.setGroup(value);
      project.subprojects(subproject -> subproject.setGroup(value));
      return createAppliedResult("group", value);
    }
    return createConflictResult("group", value, existing);
  }

  Map<String, Map<String, Object>> applyStatus(Project project, Object value) {
    // Status has no conflict check, so the last file that sets it wins, for the root and every
    // subproject alike.
    project.setStatus(value);
    project.subprojects(subproject -> subproject.setStatus(value));
    return createAppliedResult("status", value);
  }

  Map<String, Map<String, Object>> applyVersion(Project project, Object value) {
    // Prevent overwrite if already set:
    String existing = project.getVersion().toString();
    // "unspecified" is Gradle's default version string, so it is treated the same as no version.
    if (null != existing && !existing.isEmpty() && !"unspecified".equals(existing))
      return createConflictResult("version", value, project.getVersion());
    project.setVersion(value);
    project.subprojects(subproject -> subproject.setVersion(value));
    return createAppliedResult("version", value);
  }

  Map<String, Map<String, Object>> applyProperty(Project project, String name, Object value) {
    // Prevent overwrite if already set:
    Object existing = project.hasProperty(name) ? project.property(name) : null;
    // Null and the empty string count as unset. Every other existing value, including non-String
    // objects, is a conflict.
    if (null != existing && (!(existing instanceof String) || !((String) existing).isEmpty()))
      return createConflictResult(name, value, existing);
    // Else assign the extra property:
    project.getExtensions().getExtraProperties().set(name, value);
    // Subprojects receive the value without any check of their own existing properties.
    project.subprojects(subproject ->
        subproject.getExtensions().getExtraProperties().set(name, value));
    return createAppliedResult(name, value);
  }

  /**
   * Each call returns new mutable maps because combine writes into the accumulator it is given.
   */
  Map<String, Map<String, Object>> createEmptyResults() {
    Map<String, Map<String, Object>> map = new HashMap<>();
    map.put("applied", new HashMap<>());
    map.put("failed", new HashMap<>());
    return map;
  }

  /**
   * The "failed" map is still present, so combine's assertions hold for success results.
   */
  Map<String, Map<String, Object>> createAppliedResult(String name, Object value) {
    Map<String, Object> applied = new HashMap<>();
    applied.put(name, value);
    Map<String, Map<String, Object>> map = new HashMap<>();
    map.put("applied", applied);
    map.put("failed", new HashMap<>());
    return map;
  }

  /**
   * The message quotes both the proposed and the existing value so the report shows what blocked
   * the assignment.
   */
  Map<String, Map<String, Object>> createConflictResult(String name, Object value, Object existing) {
    assert null != existing;
    String message = String.format("Unable to assign %s='%s', existing value: '%s'",
        name, value, existing);
    return createFailedResult(name, value, message);
  }

  Map<String, Map<String, Object>> createExceptionResult(String name, Object value, Exception x) {
    assert null != x;
    // The message is followed by the full stack trace, captured through a StringWriter, so the
    // final GradleException text shows where the assignment threw.
    StringBuilder builder = new StringBuilder(
        String.format("Unable to assign %s='%s', exception: %s", name, value, x.getMessage()));
    StringWriter stringWriter = new StringWriter();
    PrintWriter printWriter = new PrintWriter(stringWriter);
    x.printStackTrace(printWriter);
    printWriter.close();
    builder.append("\n").append(stringWriter);
    return createFailedResult(name, value, builder.toString());
  }

  Map<String, Map<String, Object>> createFailedResult(String name, Object value, String message) {
    Map<String, List<Map<String, Object>>> failed = new HashMap<>();
    // Each failed name maps to a list of value and message entries, the shape that formatFailed
    // casts to; combine adds later failures of the same name to it.
    failed.put(name, new ArrayList<>(Arrays.<Map<String, Object>>asList(Maps.asMap("value", value, "message", message))));
    return Maps.asMap("applied", new HashMap<>(), "failed", failed);
  }

}
