/*
 * Runs the databases plug-in outside a Gradle build, for one phase of a sample project. run splits
 * the arguments into positional values and -P properties, builds an in-memory project with
 * ProjectBuilder and sets the properties on it as extra properties. It then configures the
 * databases extension from those properties, creates an ExecDatabaseScripts task for the phase,
 * generates and copies scripts into the task's scripts dir and runs the task through runTask.
 * After printing each script's log it can check a jar's manifest. The result is 0 on success, 2 on
 * a usage error and 1 on any exception.
 */
package com.dorvorix.example;

import com.dorvorix.gradle.DatabasesExtension;
import com.dorvorix.gradle.PropertiesPlugin;
import com.dorvorix.gradle.api.Projects;
import com.dorvorix.gradle.databases.tasks.Database;
import com.dorvorix.gradle.databases.tasks.ExecDatabaseScripts;
import com.dorvorix.gradle.databases.tasks.InsertDatabaseScriptHeader;
import com.dorvorix.gradle.databases.tasks.InsertDatabaseScripts;
import com.dorvorix.gradle.scripts.IndexedScripts;
import com.dorvorix.gradle.util.Optionals;
import com.dorvorix.util.jar.CheckAttributes;
import com.dorvorix.util.jar.Manifests;

import groovy.lang.Closure;

import java.io.File;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.GradleInternal;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.execution.plan.ExecutionPlan;
import org.gradle.execution.plan.ExecutionPlanFactory;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * An example start that does Gradle's part for the plug-ins:
 * Launcher &lt;projectDir&gt; &lt;phase&gt; [jar] [-Pkey=value ...]
 */
public class Launcher {

  /**
   * The int from run becomes the process exit status, so callers such as tests should call run
   * directly to avoid exiting the JVM.
   */
  public static void main(String[] args) {
    System.exit(run(args));
  }

  public static int run(String[] args) {
    List<String> plain = new ArrayList<>();
    Map<String, String> properties = new HashMap<>();
    for (String arg : args) {
      // Only arguments with both "-P" and "=" become properties, split at the first "=": "-Pa=b=c"
      // sets a to "b=c". "-Pflag" with no "=" falls through to the positional list and shifts
      // projectDir, phase and jar.
      if (arg.startsWith("-P") && arg.contains("=")) {
        properties.put(arg.substring(2, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
      } else {
        plain.add(arg);
      }
    }
    // At least projectDir and phase are required; any extra positional value after them is taken
    // as the jar path.
    if (plain.size() < 2) {
      System.err.println("Usage: Launcher <projectDir> <phase> [jar] [-Pkey=value ...]");
      return 2;
    }
    try {
      File projectDir = new File(plain.get(0)).getAbsoluteFile();
      String phase = plain.get(1);
      Project project = ProjectBuilder.builder()
          .withProjectDir(projectDir).withName(projectDir.getName()).build();
      // The properties are set before any plug-in is applied, so the hasProperty check below and
      // the plug-ins see them.
      properties.forEach(project.getExtensions().getExtraProperties()::set);

      // The properties plug-in is applied only when its paths property was passed; the printf then
      // shows the group, name, version, status and description it left on the project.
      if (project.hasProperty(PropertiesPlugin.PROPERTIES_PATHS_PROPERTY)) {
        project.getPluginManager().apply("com.dorvorix.gradle.properties");
        System.out.printf("Project %s:%s %s (%s): %s%n", project.getGroup(), project.getName(),
            project.getVersion(), project.getStatus(), project.getDescription());
      }

      // What a build script's databases { ... } block would say
      project.getPluginManager().apply("com.dorvorix.gradle.databases");
      DatabasesExtension databases = project.getExtensions().getByType(DatabasesExtension.class);
      // sourceDir rejects a directory that does not exist with a GradleException, as
      // DatabasesPluginTest shows, so a project without a "db" folder ends here with result 1.
      File sourceDir = new File(projectDir, "db");
      databases.sourceDir(sourceDir.getPath());
      // Projects.asString throws MissingPropertyException for a property set to null, while the
      // template name below is set only when present and not blank after trimming.
      databases.setServiceName(Projects.asString(project, "serviceName"));
      Optionals.optional(project, "templateName").ifPresent(databases::setTemplateName);
      // Schema credentials fall back to empty strings and the container to "ORCL". The container's
      // target path is the local source dir, so generated scripts live where the task reads them.
      databases.schema(Map.of(
          "user", Projects.findPropertyOr(project, "schemaUser", ""),
          "password", Projects.findPropertyOr(project, "schemaPassword", "")));
      databases.docker(Map.of(
          "container", Projects.findPropertyOr(project, "databaseContainer", "ORCL"),
          "targetPath", sourceDir.getPath()));
      Database database = (Database) project.getTasks().getByName("database");

      // setPhase checks the phase against Database.PHASES during configure and throws a
      // GradleException for any other value, which is how an unknown phase yields 1.
      ExecDatabaseScripts exec = project.getTasks().create("database_" + phase, ExecDatabaseScripts.class);
      exec.configure(closure(exec, () -> {
        exec.setDatabase(database);
        exec.setPhase(phase);
      }));

      // The map must be mutable: InsertDatabaseScripts raises each phase's entry by the number of
      // scripts it generates. Example: two generated setup scripts give setup 2, so a copied
      // "001-x.sql" becomes "003-x.sql" and runs after them.
      Map<String, Integer> offsets = new HashMap<>(Map.of("setup", 0, "startup", 0, "teardown", 0));
      new InsertDatabaseScripts(project, database, offsets).apply();
      File sequence = new File(projectDir, "sequence/" + phase);
      if (sequence.isDirectory()) {
        // The nested "tokens" map fills @serviceName@ and @schemaUser@ placeholders in the copied
        // files.
        Map<String, Object> tokens = Map.of("tokens", Map.of(
            "serviceName", database.getServiceName(), "schemaUser", database.getSchemaUser()));
        List<String> copied = IndexedScripts.copySequence(
            project, sequence, exec.getScriptsDir(), offsets.get(phase), tokens);
        // Only the copied .sql files get the connection header; shell scripts are copied
        // unchanged.
        new InsertDatabaseScriptHeader(project, database).apply(exec.getScriptsDir(),
            copied.stream().filter(name -> name.endsWith(".sql")).toList());
      }

      runTask(exec);
      // The task writes each script's output to "<script>.log" beside it. Sorting by path keeps
      // the zero-padded index prefixes in run order.
      File[] ran = exec.getScriptsDir().listFiles((dir, name) -> name.endsWith(".log"));
      Arrays.sort(ran == null ? new File[0] : ran);
      for (File log : ran) {
        // Only a trailing ".log" is stripped, so "001-create-app.sql.log" prints as
        // "001-create-app.sql".
        System.out.println("Ran " + log.getName().replaceAll("\\.log$", "") + ":");
        System.out.print(Files.readString(log.toPath()));
      }
      System.out.printf("Phase %s done.%n", phase);

      if (plain.size() > 2) {
        // The jar is opened as a zip file system and closed by try-with-resources. CheckAttributes
        // throws IllegalStateException when the manifest lacks the attribute, which makes the
        // result 1.
        try (FileSystem fs = FileSystems.newFileSystem(Path.of(plain.get(2)))) {
          new CheckAttributes(Manifests.ALL_PERMISSIONS).apply(fs);
        }
        System.out.println("Jar " + plain.get(2) + " has " + Manifests.ALL_PERMISSIONS);
      }
      return 0;
    } catch (Exception x) {
      // Each message in the cause chain is printed, because plug-in failures arrive wrapped and
      // the useful text is often on a cause.
      for (Throwable t = x; t != null; t = t.getCause()) {
        System.err.println(t.getMessage());
      }
      return 1;
    }
  }

  /**
   * Gradle's part: the task graph becomes ready with the task in it, then the task's actions run.
   */
  public static void runTask(Task task) {
    // The plan takes the task as its entry and populates the task graph, so code that asks the
    // graph finds it ready. Only this task's own actions then run, in list order on the calling
    // thread; any exception propagates to the caller.
    ExecutionPlan plan = ((ProjectInternal) task.getProject()).getServices()
        .get(ExecutionPlanFactory.class).createPlan();
    plan.addEntryTasks(List.of(task));
    plan.determineExecutionPlan();
    ((GradleInternal) task.getProject().getGradle()).getTaskGraph().populate(plan.finalizePlan());
    for (var action : task.getActions()) {
      action.execute(task);
    }
  }

  /**
   * A closure, as a build script would pass to configure, that runs the given body.
   */
  public static Closure<Object> closure(Object owner, Runnable body) {
    // Every call overload goes to call(Object...), which ignores its arguments, runs body and
    // returns null. Groovy may pick any overload by arity, so all three are overridden.
    return new Closure<>(owner) {
      @Override
      public Object call(Object... args) {
        body.run();
        return null;
      }

      @Override
      public Object call() {
        return call(new Object[0]);
      }

      @Override
      public Object call(Object arg) {
        return call(new Object[] {arg});
      }
    };
  }

}
