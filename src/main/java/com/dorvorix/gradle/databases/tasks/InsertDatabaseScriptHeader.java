/*
 * Prepends a connection header to SQL script files in place. Each file is read with the default
 * charset, the header is prepended and the result is written back to the same file. Before
 * building the header, every connection field is checked, and a missing one fails with the field's
 * name.
 */
package com.dorvorix.gradle.databases.tasks;

import com.dorvorix.nio.file.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.api.tasks.Internal;

public class InsertDatabaseScriptHeader {

  private final Project project;

  private final Database database;

  public InsertDatabaseScriptHeader(Project project, Database database) {
    this.project = project;
    this.database = database;
  }

  @Internal
  public Database getDatabase() {
    return database;
  }

  public void apply(File dir, List<String> basenames) {
    // Base names are resolved against dir without an existence check; a missing file fails on read
    // and becomes a GradleException.
    apply(basenames.stream()
      .map(basename -> new File(dir, basename))
      .collect(Collectors.toList()));
  }

  public void apply(List<File> files) {
    for (File file : files)
      apply(file);
  }

  public void apply(File file) {
    // Nothing detects an existing header, so applying twice to the same file leaves two headers.
    try {
      Files.writeString(
        file,
        apply(Files.readString(
          file, Charset.defaultCharset())));
    } catch (IOException e) {
      throw new GradleException("Unable to process file: "
        + file.getAbsolutePath() + ".");
    }
    project.getLogger().info("Inserted "
      + "connection header into " + file.getAbsolutePath());
  }

  public String apply(String content) {
    return getHeader() + content;
  }

  public String getHeader() {
    checkHeaderFields();
    // For service "svc", user "u", password "p", host "h" and port 1234, the connect line reads
    // "connect u/p@//h:1234/svc".
    return "set echo on ; \n"
      + "alter session set container="
      + getDatabase().getServiceName() + " ; \n"
      + "connect "
      + getDatabase().getSchemaUser()
      + "/" + getDatabase().getSchemaPassword()
      + "@//" + getDatabase().getHostName()
      + ":" + getDatabase().getPort()
      + "/" + getDatabase().getServiceName() + "\n";
  }

  public void checkHeaderFields() {
    // A HashMap gives no fixed iteration order, so when several fields are missing, which one is
    // reported is not fixed.
    Map<String, Object> map = new HashMap<>();
    map.put("schemaPassword", getDatabase().getSchemaPassword());
    map.put("schemaUser", getDatabase().getSchemaUser());
    map.put("hostname", getDatabase().getHostName());
    map.put("port", getDatabase().getPort());
    map.put("serviceName", getDatabase().getServiceName());
    for (Map.Entry<String, Object> entry : map.entrySet()) {
      checkFieldValue(entry.getKey(), entry.getValue());
    }
  }

  public void checkFieldValue(String name, Object value) {
    // A null value always fails; only String values are also checked for emptiness, so the port is
    // checked only for null.
    if (null == value)
      throw new GradleException(
        "Unable to insert SQL script header; missing field " + name);
    if (value instanceof String
      && ((String)value).isEmpty())
      throw new GradleException(
        "Unable to insert SQL script header; missing field value for " + name);
  }

}
