/*
 * Tests the properties plug-in, which applies the files listed, comma-separated, in
 * PROPERTIES_PATHS_PROPERTY to the project. Standard fields such as version and status are set,
 * and other keys become project properties. Failures surface as the cause of the exception that
 * apply throws. A version that conflicts with an existing one is reported with the value kept, and
 * conflicts from several files are gathered into one message.
 */
package com.dorvorix.gradle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertiesPluginTest {

  @TempDir
  File dir;

  /**
   * a.properties sets version 2.0 along with the other fields; b.properties disagrees on version
   * (3.0) and status. Each test picks the paths and may change the project before applying the
   * plug-in.
   */
  Project project(String paths) throws Exception {
    Files.writeString(new File(dir, "a.properties").toPath(),
        "version=2.0\ngroup=g\ndescription=d\nstatus=release\ncolor=blue\n");
    Files.writeString(new File(dir, "b.properties").toPath(), "version=3.0\nstatus=milestone\n");
    Project project = ProjectBuilder.builder().withProjectDir(dir).build();
    project.getExtensions().getExtraProperties().set(PropertiesPlugin.PROPERTIES_PATHS_PROPERTY, paths);
    return project;
  }

  @Test
  void appliesPropertiesFromFile() throws Exception {
    Project project = project("a.properties");
    project.getPluginManager().apply("com.dorvorix.gradle.properties");
    // The standard fields and the extra key "color" all come from a.properties.
    assertEquals("2.0 g d release blue", String.join(" ", project.getVersion().toString(),
        project.getGroup().toString(), project.getDescription(), project.getStatus().toString(),
        project.property("color").toString()));
  }

  @Test
  void conflictingVersionIsReported() throws Exception {
    Project project = project("a.properties,b.properties");
    Exception x = assertThrows(Exception.class,
        () -> project.getPluginManager().apply("com.dorvorix.gradle.properties"));
    // The plug-in's failure arrives wrapped, so the report is on the cause.
    String message = x.getCause().getMessage();
    // Each conflict is listed under its key as "\t\t<new value>: Unable to assign ..., existing
    // value: '<old>'".
    assertTrue(message.contains("version:\n\t\t3.0: Unable to assign version='3.0', existing value: '2.0'"),
        message);
    // The later file's status replaces "release" without being reported.
    assertEquals("milestone", project.getStatus().toString());
  }

  @Test
  void conflictsInSeveralFilesAreAllReported() throws Exception {
    Project project = project("a.properties,b.properties");
    // With version preset to 1.0, both files' versions conflict and their entries follow one
    // another in the message.
    project.setVersion("1.0");
    Exception x = assertThrows(Exception.class,
        () -> project.getPluginManager().apply("com.dorvorix.gradle.properties"));
    assertTrue(String.valueOf(x.getCause().getMessage())
        .contains("existing value: '1.0'\n\t\t3.0: Unable to assign version='3.0'"), x.getCause().toString());
  }

  @Test
  void missingFileIsReported() throws Exception {
    Project project = project("a.properties,none.properties");
    Exception x = assertThrows(Exception.class,
        () -> project.getPluginManager().apply("com.dorvorix.gradle.properties"));
    // A path that does not resolve fails with a GradleException naming it after "Unresolved: ".
    assertTrue(x.getCause() instanceof GradleException);
    assertTrue(x.getCause().getMessage().contains("Unresolved: " + new File("none.properties").getAbsolutePath()),
        x.getCause().getMessage());
  }

}
