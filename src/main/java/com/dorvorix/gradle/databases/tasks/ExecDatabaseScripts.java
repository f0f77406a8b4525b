/*
 * Runs the database management scripts for one phase as external shell processes and checks each
 * result. After the configure closure, configure validates the phase and points scriptsDir at that
 * phase's directory. It also registers a task-graph hook that loads credentials only when this
 * task is scheduled. At execution, applyScripts lists the directory, skips ".log" files, sorts the
 * rest and builds a command from each file's extension. Each command refers to the script by its
 * path under the database's target path rather than its local path. applyCommand then runs it,
 * captures standard output, masks the password in the log and passes the result and output to a
 * per-file check.
 */
package com.dorvorix.gradle.databases.tasks;

import com.dorvorix.gradle.databases.CheckDatabaseScriptResults;
import com.dorvorix.gradle.databases.Credentials;
import com.dorvorix.gradle.databases.DatabaseAware;
import com.dorvorix.gradle.databases.DatabaseSpec;

import groovy.lang.Closure;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.gradle.api.Action;
import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.Task;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.TaskAction;
import org.gradle.process.ExecResult;
import org.gradle.process.ExecSpec;

public abstract class ExecDatabaseScripts extends DefaultTask implements DatabaseAware {

  /**
   * Set only by setDatabase, so setDatabase must run before getDatabase, configure or any command
   * building.
   */
  private DatabaseSpec databaseSpec;

  @Override
  @Internal
  public Database getDatabase() {
    return databaseSpec.getDatabase();
  }

  @Override
  public void setDatabase(Database d) {
    databaseSpec = new DatabaseSpec(d);
  }

  private String phase;

  @Internal
  public String getPhase() {
    return phase;
  }

  public void setPhase(String s) {
    phase = s;
  }

  private File scriptsDir;

  @Internal
  public File getScriptsDir() {
    return scriptsDir;
  }

  public void setScriptsDir(File d) {
    scriptsDir = d;
  }

  /**
   * Holds "username" and "password" and is filled only by the task-graph hook in configure, so it
   * stays null when this task is not in the graph.
   */
  private Map<String, String> credentials;

  @Override
  public Task configure(Closure closure) {
    super.configure(closure);
    // This runs after super.configure, so a phase set inside the closure is what gets checked; a
    // null or unlisted phase fails configuration and lists the allowed phases.
    if ((null == phase)
      || (!Database.PHASES.contains(phase)))
      throw new GradleException(String.format(
        "Phase '%s' not found in [%s]",
        phase,
        String.join(", ", Database.PHASES)));
    // Overwrites any scriptsDir set earlier, including one set in the closure.
    setScriptsDir(getDatabase().getPhaseDir(phase));
    getProject().getGradle().getTaskGraph().whenReady(taskGraph -> {
      // Only look up credentials when this task will actually run
      if(getProject().getGradle().getTaskGraph().hasTask(this)) {
        getProject().getLogger().debug(
          "Looking for database access credentials for "
            + getDatabase().getDockerContainer());
        credentials = Credentials.getOrFind(
          getProject(),
          getDatabase().getDockerContainer());
        getProject().getLogger().debug(String.format(
          "Retrieved username %s, password ******* for %s",
          credentials.get("username"),
          getDatabase().getDockerContainer()));
      }
    });
    doLast(executing -> {
      getProject().getLogger().info(
        String.format("Executed database management scripts for phase '%s' at %s.",
          phase, scriptsDir)); });
    return this;
  }

  @TaskAction
  public void apply() {
    applyScripts(scriptsDir);
  }

  public void applyScripts(File dir) {
    // A null directory is an error, but a missing, empty or unlistable directory only logs at
    // debug level and runs nothing.
    if (null == dir)
      throw new GradleException(String.format(
        "Null scripts directory for phase %s, phase directory %s",
        getPhase(),
        getDatabase().getPhaseDir(getPhase())));
    if (!dir.exists()) {
      getProject().getLogger().debug(
        "No scripts directory at " + dir.getAbsolutePath());
      return;
    }
    File[] files = dir.listFiles();
    if ((null == files)
      || (0 == files.length)) {
      getProject().getLogger().debug(
        "No scripts to execute in " + dir.getAbsolutePath() + ".");
      return;
    }
    // File's natural order compares path names as text, so order comes from name prefixes:
    // "002-a.sql" runs before "010-b.sql", but "10-b.sql" would run before "2-a.sql".
    List<File> scripts = Arrays.stream(files)
      .filter(file -> !file.getName().endsWith(".log"))
      .sorted(Comparator.naturalOrder())
      .collect(Collectors.toList());
    for (File file : scripts)
      applyScript(file, new CheckDatabaseScriptResults(getProject(), file).apply());
  }

  public void applyScript(
    File file,
    BiFunction<ExecResult, String, Void> check) {

    applyCommand( createCommand(file), check);
  }

  public void applyCommand(
    List<String> command,
    BiFunction<ExecResult, String, Void> check) {

    // Only standard output is redirected into this buffer; the IOException handled below is the
    // one closing the stream may declare.
    try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
      String logged = String.valueOf(command);
      String password = null == credentials ? null : credentials.get("password");
      // An empty password is skipped because replacing "" would put the mask between every
      // character of the logged command.
      if (null != password && !password.isEmpty())
        logged = logged.replace(password, "*******");
      getProject().getLogger().info("Executing " + logged + "...");
      ExecResult result = getProject().exec(new Action<ExecSpec>() {
        @Override
        public void execute(ExecSpec spec) {
          // The working directory is the local scripts directory, while the script itself is named
          // by its target path.
          spec.setWorkingDir(scriptsDir);
          spec.commandLine(command.toArray());
          spec.setStandardOutput(os);
        }
      });

      String output = os.toString();
      getProject().getLogger().info("... output: [" + output + "]");

      check.apply(result, output);
    } catch (IOException x) {
      throw new GradleException(
        "Unable to apply command: [" + command + "].", x);
    }
  }

  public List<String> createCommand(File file) {
    // The extension keeps its leading dot, e.g. "002-create-service.sql" gives ".sql". A file name
    // without a dot gives an empty extension, which is reported as unsupported.
    int dot = file.getName().lastIndexOf(".");
    String extension = dot < 0 ? "" : file.getName().substring(dot);
    // The target path is built from the phase field, not from the directory passed to
    // applyScripts.
    String targetPath = getTargetPath(phase, file);
    return createCommand(extension, targetPath);
  }

  public List<String> createCommand(
    String extension,
    String targetPath) {

    List<String> command;
    // Matching is exact and case-sensitive, so ".SQL" or ".bash" fails as unsupported.
    switch(extension) {
      case ".sh" :
        command = createShFileCommand(targetPath);
        break;
      case ".sql" :
        command = createShCSqlFileCommand(targetPath);
        break;
      default :
        throw new GradleException(String.format(
          "Unsupported script type: %s [%s]",
          extension,
          targetPath));
    }
    return command;
  }

  public String getTargetPath(String phase) {
    // With a target path "/t" and phase "setup" this gives "/t/setup", and the file
    // "002-create-service.sql" then maps to "/t/setup/002-create-service.sql".
    return getDatabase().getTargetPath()
        + "/" + phase;
  }

  public String getTargetPath(String phase, File file) {
    return getTargetPath(phase) + "/" + file.getName();
  }

  public List<String> createShCSqlFileCommand(String targetPath) {
    // The result is sh, -c, the SQL pipeline string, then the shell's $0 to $3 arguments.
    return createShCCommand(createSqlFileCommand(targetPath));
  }

  public List<String> createShCCommand(List<String> shCParam) {
    // getShCPrefix builds a new list on each call, so appending here changes no shared state.
    List<String> command = getShCPrefix();
    command.addAll(shCParam);
    return command;
  }

  public List<String> createShFileCommand(String targetPath) {
    List<String> command = new ArrayList<>();
    command.add("sh");
    command.add(targetPath);
    return command;
  }

  @Internal
  public List<String> getShCPrefix() {
    List<String> command = new ArrayList<>();
    command.add("sh");
    command.add("-c");
    return command;
  }

  public List<String> createSqlFileCommand(String targetPath) {
    List<String> command = new ArrayList<>();
    // Piping "exit" into sqlplus makes it quit after running the script instead of waiting at its
    // prompt. The credentials and path follow as the shell's arguments $1 to $3, so the shell does
    // not parse them. This call needs credentials to be non-null.
    command.add(
      "echo exit" +
      " | sqlplus" +
      " \"$1/$2\"" +
      " as sysdba" +
      " @\"$3\"");
    // With sh -c, the first argument after the command string becomes $0, which is why "sh" comes
    // before the three values the string reads as $1 to $3.
    command.add("sh");
    command.add(credentials.get("username"));
    command.add(credentials.get("password"));
    command.add(targetPath);
    return command;
  }

}
