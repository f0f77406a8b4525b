/*
 * Writes the phase scripts that create a service database from a template, open it at startup and
 * drop it at teardown. apply does nothing unless both the template name and the service name are
 * non-empty. It then writes two setup scripts, "001-mkdir-oradata.sh" and
 * "002-create-service.sql", one startup script and one teardown script, overwriting same-named
 * files and creating directories as needed. After each write, the matching phase count in the
 * shared offsets map goes up by one.
 */
package com.dorvorix.gradle.databases.tasks;

import com.dorvorix.gradle.databases.DatabaseSpec;
import com.dorvorix.nio.file.Files;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.api.tasks.Internal;

public class InsertDatabaseScripts {

  private final Project project;

  private final DatabaseSpec databaseSpec;

  /**
   * The caller's map, changed in place; it must already hold "setup", "startup" and "teardown", or
   * unboxing the missing count throws a NullPointerException.
   */
  private final Map<String, Integer> offsets;

  public InsertDatabaseScripts(
    Project project,
    Database database,
    Map<String, Integer> offsets) {

    this.project = project;
    this.databaseSpec = new DatabaseSpec(database);
    this.offsets = offsets;
  }

  @Internal
  public Database getDatabase() {
    return databaseSpec.getDatabase();
  }

  public void apply() {
    // With a null or empty template or service name, no files are written and offsets stay
    // unchanged.
    if (hasTemplateAndService())
      insertTemplatedServiceScripts();
  }

  public Boolean hasTemplateAndService() {
    return (null != getDatabase().getTemplateName())
      && !getDatabase().getTemplateName().isEmpty()
      && (null != getDatabase().getServiceName())
      && !getDatabase().getServiceName().isEmpty();
  }

  void insertTemplatedServiceScripts() {
    insertCreateServiceDirScript();
    insertCreateServiceScript();
    insertOpenServiceScript();
    insertDropServiceScript();
  }

  //  Create oradata directory
  void insertCreateServiceDirScript() {
    File targetDir = getDatabase().getSetupDir();
    // Creation is attempted only when the directory is missing; if it fails, the write below
    // raises the IOException instead.
    if (!targetDir.exists()
      && targetDir.mkdirs())
      project.getLogger().debug("Created " + targetDir);
    File script = new File(
      targetDir, "001-mkdir-oradata.sh");
    try {
      Files.writeString(
        script,
        getCreateServiceDirContent());
    } catch (IOException x) {
      throw new GradleException(
        "Unable to write script at " + script.getAbsolutePath(), x);
    }
    offsets.put("setup", offsets.get("setup") + 1);
    project.getLogger().info("Created "
      + "'mkdir oradata' script at " + script);
  }

  private String getCreateServiceDirContent() {
    // The first placeholder takes the fixed "SAMPLECDB" segment and the second the service name,
    // so service "svc" gives "mkdir -p /opt/oracle/oradata/SAMPLECDB/svc".
    return String.format(
      "#!/usr/bin/env bash\n"
        + "set -e -o pipefail\n"
        + "echo \"Executing \\$0...\"\n"
        + "mkdir -p /opt/oracle/oradata/%s/%s\n"
        + "echo \"Successfully executed \\$0\"\n",
      "SAMPLECDB", getDatabase().getServiceName());
  }

  private void insertCreateServiceScript() {
    File targetDir = getDatabase().getSetupDir();
    if (!targetDir.exists()
      && targetDir.mkdirs())
      project.getLogger().debug("Created "
        + targetDir + ".");
    File script = new File(
      targetDir, "002-create-service.sql");
    try {
      Files.writeString(
        script,
        getCreateServiceContent());
    } catch (IOException x) {
      throw new GradleException(
        "Unable to write script " + script, x);
    }
    offsets.put("setup", offsets.get("setup") + 1);
    project.getLogger().info("Created "
      + "'create service' script at " + script + ".");
  }

  String getCreateServiceContent() {
    String serviceName = getDatabase().getServiceName();
    String templateName = getDatabase().getTemplateName();
    // The arguments fill the placeholders in order: template "tpl" and service "svc" give "create
    // pluggable database svc from tpl", map files from ".../SAMPLECDB/tpl" to ".../SAMPLECDB/svc",
    // then open svc read write; "whenever sqlerror exit" stops at the first SQL error.
    return String.format(String.join("\n", Arrays.asList(
      "whenever sqlerror exit ; ",
      "create pluggable database %s from %s ",
      "file_name_convert=( ",
      "  '/opt/oracle/oradata/SAMPLECDB/%s',",
      "  '/opt/oracle/oradata/SAMPLECDB/%s') ; ",
      "alter pluggable database %s open read write ; ")),
        serviceName,
        templateName,
        templateName,
        serviceName,
        serviceName);
  }

  public void insertOpenServiceScript() {
    File targetDir = getDatabase().getStartupDir();
    if (!targetDir.exists()
      && targetDir.mkdirs())
      project.getLogger().debug("Created " + targetDir);
    File script = new File(
      targetDir, "001-open-service.sql");
    try {
      Files.writeString(
        script,
        getOpenServiceContent());
    } catch (IOException x) {
      throw new GradleException(
        "Unable to write script at " + script, x);
    }
    // Startup holds only this generated script, so its count rises by one, against two for setup.
    offsets.put("startup", offsets.get("startup") + 1);
    project.getLogger().info("Created "
      + "'open service' script at " + script);
  }

  public String getOpenServiceContent() {
    return String.format(String.join("\n", Arrays.asList(
      "whenever sqlerror exit ; ",
      "alter pluggable database %s open read write ; ")),
        getDatabase().getServiceName());
  }

  public void insertDropServiceScript() {
    File targetDir = getDatabase().getTeardownDir();
    if (!targetDir.exists()
      && targetDir.mkdirs())
      project.getLogger().debug("Created " + targetDir);
    File script = new File(
      targetDir, "001-drop-service.sql");
    try {
      Files.writeString(
        script,
        getDropServiceContent());
    } catch (IOException x) {
      throw new GradleException(
        "Unable to write script " + script, x);
    }
    offsets.put("teardown", offsets.get("teardown") + 1);
    project.getLogger().info("Created "
      + "'drop service' script at " + script.getAbsolutePath() + ".");
  }

  String getDropServiceContent() {
    String serviceName = getDatabase().getServiceName();
    // The service is closed before it is dropped, and "including datafiles" also removes its data
    // files.
    return String.format(String.join("\n", Arrays.asList(
      "whenever sqlerror exit ; ",
      "alter pluggable database %s close immediate ; ",
      "drop pluggable database %s including datafiles ; ")),
      serviceName,
      serviceName);
  }

}
