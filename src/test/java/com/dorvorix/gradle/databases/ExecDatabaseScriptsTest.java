/*
 * Runs ExecDatabaseScripts for real against a configured project and checks its logs and failures.
 * The tests cover shell and generated SQL scripts in the setup phase, an SQL error that fails the
 * task, and the rejection of an unknown phase at configuration. They also check how Credentials
 * parses the databaseCredentials property.
 */
package com.dorvorix.gradle.databases;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvorix.example.Launcher;
import com.dorvorix.gradle.DatabasesExtension;
import com.dorvorix.gradle.databases.tasks.Database;
import com.dorvorix.gradle.databases.tasks.ExecDatabaseScripts;
import com.dorvorix.gradle.databases.tasks.InsertDatabaseScripts;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.gradle.api.GradleException;
import org.gradle.api.InvalidUserDataException;
import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs phases through stubs/sqlplus, which the test JVM's PATH holds (see pom.xml).
 */
class ExecDatabaseScriptsTest {

  @TempDir
  File dir;

  /**
   * databaseCredentials holds ";"-separated NAME=user/password entries and has one entry under the
   * container's name, EXEC. The target path is the local db dir, so scripts need no copying.
   */
  ExecDatabaseScripts task(String phase) {
    Project project = ProjectBuilder.builder().withProjectDir(dir).build();
    // The quote and space in the password reach sqlplus as they are, not through the shell.
    project.getExtensions().getExtraProperties().set("databaseCredentials", "OTHER=x/y;EXEC=sys/se'cret 1");
    project.getPluginManager().apply("com.dorvorix.gradle.databases");
    DatabasesExtension databases = project.getExtensions().getByType(DatabasesExtension.class);
    // db/setup is created up front so the tests can write scripts into the task's scripts dir.
    new File(dir, "db/setup").mkdirs();
    databases.sourceDir(new File(dir, "db").getPath());
    databases.docker(Map.of("container", "EXEC", "targetPath", new File(dir, "db").getPath()));
    databases.setServiceName("PDB1");
    databases.setTemplateName("TPL");
    Database database = (Database) project.getTasks().getByName("database");
    ExecDatabaseScripts exec = project.getTasks().create("exec", ExecDatabaseScripts.class);
    // Configured the same way Launcher does; setPhase validates the phase right away.
    exec.configure(Launcher.closure(exec, () -> {
      exec.setDatabase(database);
      exec.setPhase(phase);
    }));
    return exec;
  }

  @Test
  void setupPhaseRunsShellAndGeneratedSql() throws Exception {
    ExecDatabaseScripts exec = task("setup");
    new InsertDatabaseScripts(exec.getProject(), exec.getDatabase(),
        new HashMap<>(Map.of("setup", 0, "startup", 0, "teardown", 0))).apply();
    // The generated mkdir script needs the container's file system; a local one stands for it.
    File setup = exec.getScriptsDir();
    Files.delete(new File(setup, "001-mkdir-oradata.sh").toPath());
    // The prefix 000 sorts before the generated scripts, and $0 prints the script's path, so its
    // log starts with "checked ". The gap left at 001 does not stop the run.
    Files.writeString(new File(setup, "000-check.sh").toPath(), "echo checked $0\n");
    Launcher.runTask(exec);
    assertTrue(Files.readString(new File(setup, "000-check.sh.log").toPath()).startsWith("checked "));
    String sql = Files.readString(new File(setup, "002-create-service.sql.log").toPath());
    // One log holds both messages, so the generated setup SQL both creates and alters the service.
    assertTrue(sql.contains("Pluggable database created."), sql);
    assertTrue(sql.contains("Pluggable database altered."), sql);
  }

  @Test
  void badStatementFailsTheTask() throws Exception {
    ExecDatabaseScripts exec = task("setup");
    // "whenever sqlerror exit" makes the client quit on the bad statement, which turns the error
    // into a failed task.
    Files.writeString(new File(exec.getScriptsDir(), "001-bad.sql").toPath(),
        "whenever sqlerror exit ;\ncreate tablespace x ;\n");
    GradleException x = assertThrows(GradleException.class, () -> Launcher.runTask(exec));
    // The task fails with a message starting "Script execution failed: ", while the script's log
    // still keeps the client's output.
    assertTrue(x.getMessage().startsWith("Script execution failed: "));
    assertTrue(Files.readString(new File(exec.getScriptsDir(), "001-bad.sql.log").toPath())
        .contains("ORA-00900"));
  }

  @Test
  void unknownPhaseFailsAtConfiguration() {
    GradleException x = assertThrows(GradleException.class, () -> task("deploy"));
    // The message lists the allowed phases in PHASES order.
    assertEquals("Phase 'deploy' not found in [setup, startup, teardown]", x.getMessage());
  }

  @Test
  void credentialsNeedUserAndPassword() {
    Project project = ProjectBuilder.builder().withProjectDir(dir).build();
    // Entry A parses into username and password. Entry B has a blank user and is rejected with
    // InvalidUserDataException. An unknown name makes find return null.
    project.getExtensions().getExtraProperties().set("databaseCredentials", "A=u/p;B= /p");
    assertEquals(Map.of("username", "u", "password", "p"), Credentials.find(project, "A"));
    assertThrows(InvalidUserDataException.class, () -> Credentials.find(project, "B"));
    assertEquals(null, Credentials.find(project, "C"));
    // Without a console there is nobody to ask, so no empty credentials are handed on.
    System.setProperty("java.awt.headless", "true");
    assertThrows(InvalidUserDataException.class, () -> Credentials.getOrFind(project, "C"));
  }

}
