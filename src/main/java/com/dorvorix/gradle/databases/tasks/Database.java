package com.dorvorix.gradle.databases.tasks;

import com.dorvorix.gradle.DatabasesExtension;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.Internal;

/**
 * The database that the "databases" extension describes; each getter reads the extension when
 * called, so values set in databases { ... } after the task was created are seen.
 */
public class Database extends DefaultTask {

  public static final List<String> PHASES = Arrays.asList("setup", "startup", "teardown");

  @Internal
  DatabasesExtension getDatabases() {
    return getProject().getExtensions().getByType(DatabasesExtension.class);
  }

  /**
   * The phase's folder under the source dir, e.g. "db/setup"; null when no source dir is set.
   */
  public File getPhaseDir(String phase) {
    File sourceDir = getDatabases().readSourceDir();
    return (null == sourceDir) ? null : new File(sourceDir, phase);
  }

  @Internal
  public File getSetupDir() {
    return getPhaseDir("setup");
  }

  @Internal
  public File getStartupDir() {
    return getPhaseDir("startup");
  }

  @Internal
  public File getTeardownDir() {
    return getPhaseDir("teardown");
  }

  @Internal
  public String getServiceName() {
    return getDatabases().readServiceName();
  }

  @Internal
  public String getTemplateName() {
    return getDatabases().readTemplateName();
  }

  @Internal
  public String getSchemaUser() {
    return getDatabases().readSchemaUser();
  }

  @Internal
  public String getSchemaPassword() {
    return getDatabases().readSchemaPassword();
  }

  @Internal
  public String getHostName() {
    return getDatabases().readHostname();
  }

  @Internal
  public Integer getPort() {
    return getDatabases().readPort();
  }

  @Internal
  public String getDockerContainer() {
    return getDatabases().readDockerContainer();
  }

  @Internal
  public String getTargetPath() {
    return getDatabases().readDockerContainerTargetPath();
  }

}
