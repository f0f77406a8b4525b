/*
 * Checks the property helpers against extra properties on a bare project. Projects.findPropertyOr
 * and Projects.asString treat missing and null values in different ways, and Optionals trims
 * values and joins the ones present.
 */
package com.dorvorix.gradle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dorvorix.gradle.api.Projects;
import com.dorvorix.gradle.util.Optionals;

import groovy.lang.MissingPropertyException;

import java.util.List;
import java.util.Optional;

import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;

class HelpersTest {

  @Test
  void projectsFallBackOrThrow() {
    Project project = ProjectBuilder.builder().build();
    project.getExtensions().getExtraProperties().set("set", "value");
    // A property set to null counts as absent for findPropertyOr, which returns the default, yet
    // asString throws MissingPropertyException for it.
    project.getExtensions().getExtraProperties().set("none", null);
    assertEquals("value", Projects.asString(project, "set"));
    assertEquals("default", Projects.findPropertyOr(project, "none", "default"));
    assertEquals("default", Projects.findPropertyOr(project, "absent", "default"));
    assertThrows(MissingPropertyException.class, () -> Projects.asString(project, "none"));
  }

  @Test
  void optionalsTrimAndJoin() {
    Project project = ProjectBuilder.builder().build();
    project.getExtensions().getExtraProperties().set("blank", "  ");
    // A value that is blank after trimming gives an empty Optional.
    assertEquals(Optional.empty(), Optionals.optional(project, "blank"));
    // The join skips empty entries and trims present ones, so " a ", absent and "c" with "-" give
    // "a-c".
    assertEquals(Optional.of("a-c"), Optionals.optional(List.of(Optionals.optional(" a "),
        Optionals.optional(project, "absent"), Optional.of("c")), "-"));
  }

}
