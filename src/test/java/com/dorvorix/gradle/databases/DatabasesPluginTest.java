/*
 * Tests the databases plug-in's "database" task, script generation and header insertion. configure
 * sets up the extension as a build script would. The tests then check that the task reads the
 * values back and that InsertDatabaseScripts writes service scripts per phase and counts them in
 * the offsets map. They also check that InsertDatabaseScriptHeader prepends a connection header
 * and fails without schema values.
 */
package com.dorvorix.gradle.databases;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvorix.gradle.DatabasesExtension;
import com.dorvorix.gradle.databases.tasks.Database;
import com.dorvorix.gradle.databases.tasks.InsertDatabaseScriptHeader;
import com.dorvorix.gradle.databases.tasks.InsertDatabaseScripts;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabasesPluginTest {

  @TempDir
  File dir;

  /**
   * The db folder is created before sourceDir is set because sourceDir rejects a missing
   * directory. The template name decides whether service scripts are generated.
   */
  Database configure(String template) {
    Project project = ProjectBuilder.builder().withProjectDir(dir).build();
    project.getPluginManager().apply("com.dorvorix.gradle.databases");
    DatabasesExtension databases = project.getExtensions().getByType(DatabasesExtension.class);
    new File(dir, "db").mkdirs();
    databases.sourceDir(new File(dir, "db").getPath());
    databases.schema(Map.of("user", "app", "password", "pw"));
    databases.docker(Map.of("container", "ORCL", "targetPath", "/scripts"));
    databases.setServiceName("PDB1");
    databases.setTemplateName(template);
    return (Database) project.getTasks().getByName("database");
  }

  @Test
  void databaseTaskReadsTheDsl() {
    Database database = configure("TPL");
    assertEquals(new File(dir, "db/setup"), database.getPhaseDir("setup"));
    assertEquals(new File(dir, "db/teardown"), database.getTeardownDir());
    // Hostname and port are never set here, so "localhost" and 1521 are the extension's defaults.
    assertEquals("PDB1 TPL app pw localhost 1521 ORCL /scripts", String.join(" ",
        database.getServiceName(), database.getTemplateName(), database.getSchemaUser(),
        database.getSchemaPassword(), database.getHostName(), database.getPort().toString(),
        database.getDockerContainer(), database.getTargetPath()));
  }

  @Test
  void missingSourceDirFails() {
    Project project = ProjectBuilder.builder().withProjectDir(dir).build();
    project.getPluginManager().apply("com.dorvorix.gradle.databases");
    GradleException x = assertThrows(GradleException.class, () -> project.getExtensions()
        .getByType(DatabasesExtension.class).sourceDir(new File(dir, "none").getPath()));
    assertTrue(x.getMessage().startsWith("Source directory not found: "));
  }

  @Test
  void servicesScriptsAreWrittenAndCounted() throws Exception {
    Database database = configure("TPL");
    // The map is mutable because the generator adds its per-phase script counts to it.
    Map<String, Integer> offsets = new HashMap<>(Map.of("setup", 0, "startup", 0, "teardown", 0));
    new InsertDatabaseScripts(database.getProject(), database, offsets).apply();
    // With a template, setup gets two scripts (an oradata mkdir shell script and the create SQL),
    // and startup and teardown get one each.
    assertEquals(Map.of("setup", 2, "startup", 1, "teardown", 1), offsets);
    assertTrue(Files.readString(new File(dir, "db/setup/001-mkdir-oradata.sh").toPath())
        .contains("mkdir -p /opt/oracle/oradata/SAMPLECDB/PDB1\n"));
    assertTrue(Files.readString(new File(dir, "db/setup/002-create-service.sql").toPath())
        .contains("create pluggable database PDB1 from TPL"));
    assertTrue(Files.readString(new File(dir, "db/teardown/001-drop-service.sql").toPath())
        .contains("drop pluggable database PDB1 including datafiles"));
  }

  @Test
  void noServiceScriptsWithoutTemplate() {
    // An empty template name generates no scripts at all, so not even db/setup is created.
    Database database = configure("");
    Map<String, Integer> offsets = new HashMap<>(Map.of("setup", 0, "startup", 0, "teardown", 0));
    new InsertDatabaseScripts(database.getProject(), database, offsets).apply();
    assertFalse(new File(dir, "db/setup").exists());
  }

  @Test
  void headerIsPrependedToScript() throws Exception {
    Database database = configure("TPL");
    File script = new File(dir, "init.sql");
    Files.writeString(script.toPath(), "select 1 from dual ;\n");
    new InsertDatabaseScriptHeader(database.getProject(), database).apply(script);
    // The header turns on echo, switches the container to the service and connects as
    // user/password@//host:port/service. The script's own content follows unchanged; note the
    // space before the newline in the first two lines.
    assertEquals("set echo on ; \nalter session set container=PDB1 ; \n"
        + "connect app/pw@//localhost:1521/PDB1\nselect 1 from dual ;\n",
        Files.readString(script.toPath()));
  }

  @Test
  void headerNeedsSchemaUser() {
    Database database = configure("TPL");
    // Replacing the schema values with an empty map removes the user, so building the header
    // fails.
    database.getProject().getExtensions().getByType(DatabasesExtension.class)
        .setSchemaValues(new HashMap<>());
    GradleException x = assertThrows(GradleException.class,
        () -> new InsertDatabaseScriptHeader(database.getProject(), database).getHeader());
    assertTrue(x.getMessage().contains("missing field value for schema"));
  }

}
