/*
 * Runs Launcher.run end to end on a copy of the sample project. It checks that the setup phase
 * succeeds and logs the generated create statement, and that an unknown phase returns 1.
 */
package com.dorvorix.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest {

  @TempDir
  File dir;

  @Test
  void runsTheSampleSetupPhase() throws Exception {
    // The copy goes to a temporary dir so generated scripts and logs stay out of the sample tree.
    ProjectBuilder.builder().build().copy(spec -> spec.from(new File("example/project").getAbsoluteFile()).into(dir));
    String[] args = {dir.getPath(), "setup", "-PdatabaseCredentials=ORCL=sys/secret",
        "-Pcom.dorvorix.gradle.properties.paths=project.properties"};
    assertEquals(0, Launcher.run(args));
    assertTrue(Files.readString(new File(dir, "db/setup/001-create-app.sql.log").toPath())
        .contains("create pluggable database SAMPLEPDB_APP from SAMPLEPDB ;"));
    // The same arguments with another phase fail when the task is configured, before any script
    // runs.
    args[1] = "deploy";
    assertEquals(1, Launcher.run(args));
  }

}
