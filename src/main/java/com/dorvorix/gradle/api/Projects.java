package com.dorvorix.gradle.api;

import groovy.lang.MissingPropertyException;

import org.gradle.api.Project;

/**
 * Utilities related to {@link Project}s.
 */
public class Projects
{
  /**
   * Get the given project property, or if missing, get the given default.
   * @param project The project to get the property from
   * @param name The name of the property to retrieve
   * @param defaultValue The value to return in case the project property is missing
   * @return The project property, or the default value if the property is missing or null
   */
  public static Object findPropertyOr(Project project, String name, Object defaultValue)
  {
    // Checked first because project.property throws MissingPropertyException for an unknown name,
    // so a missing property falls back to the default instead of throwing.
    if (!project.hasProperty(name)) { return defaultValue; }
    // Get the actual property value (from the project or its extra properties)
    Object p = project.property(name);
    // Return the value, unless it is null ...
    return (null != p) ? p : defaultValue;
  }
  /**
   * Get the given project property as a String.
   * This method will throw a MissingPropertyException if the property is missing or null.
   * @param project The project to get the property from
   * @param name The name of the property to retrieve
   * @return The project property converted to a String
   */
  public static String asString(Project project, String name)
  {
    Object p = findPropertyOr(project, name, null);
    // A property that exists but holds null is reported the same way as a missing one, so callers
    // always get a non-null String or an exception.
    if (null == p) { throw new MissingPropertyException(name); }
    return p.toString();
  }
}
