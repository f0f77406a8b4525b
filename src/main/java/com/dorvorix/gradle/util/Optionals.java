package com.dorvorix.gradle.util;

import java.util.List;
import java.util.Optional;

import org.gradle.api.Project;

public class Optionals
{
  /**
   * Trim the given value and wrap it in an optional.
   * @param v The value to wrap
   * @return The trimmed value, or an empty optional if the value is null or blank
   */
  public static Optional<String> optional(String v)
  {
    if (null == v) { return Optional.empty(); }
    String s = v.trim();
    return s.isEmpty() ? Optional.empty() : Optional.of(s);
  }
  /**
   * Get the given project property as a non-empty String.
   * This method will return an empty optional if the property is missing or blank.
   * @param project The project to get the property from
   * @param name The name of the property to retrieve
   * @return The non-empty project property, or an empty optional
   */
  public static Optional<String> optional(Project project, String name)
  {
    // Checked first so that an unknown name gives an empty optional instead of the exception
    // project.property would throw.
    if (!project.hasProperty(name)) { return Optional.empty(); }
    Object p = project.property(name); // Get the actual property value (from the project or its extra properties)
    // Goes through optional(String), so a whitespace-only value also comes back empty and a
    // present value comes back trimmed.
    return (null != p) ? optional(p.toString()) : Optional.empty();
  }
  /**
   * Combine a list of optionals into a single optional, using the given separator between items.
   * Missing optionals are ignored.
   * @param items The list of items to combine
   * @param separator The separator to use between items
   * @return The combined optional string
   */
  public static Optional<String> optional(List<Optional<String>> items, String separator)
  {
    // Empty items are skipped and add no separator. For example, [a, empty, c] with "-" gives
    // "a-c", and a list with no present items (or no items at all) gives empty.
    return items.stream().reduce(Optional.empty(),
      (a, b) -> b.isPresent() ? a.map(s -> Optional.of(s + separator + b.get())).orElse(b) : a);
  }
}
