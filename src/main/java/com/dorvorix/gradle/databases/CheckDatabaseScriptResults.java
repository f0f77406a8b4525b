/*
 * Builds the check that judges one executed script from its result and output, choosing the check
 * by the script's file extension. Shell scripts fail on a non-zero exit value or an execution
 * failure, SQL scripts fail on output lines starting with ERROR, and any other extension always
 * fails. Every check hands its messages to processCheckMessages, which writes the output log
 * beside the script and throws GradleException when any message was collected.
 */
package com.dorvorix.gradle.databases;

import com.dorvorix.nio.file.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;

import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.process.ExecResult;
import org.gradle.process.internal.ExecException;

public class CheckDatabaseScriptResults {

    private final Project project;
    private final File script;

    public CheckDatabaseScriptResults(Project project, File script) {
        this.project = project;
        this.script = script;
    }

    /**
     * Create a check procedure based on the script file name.
     * @return A check procedure (BiFunction);
     * the BiFunction expects the execution result as the first argument
     * and the script output as a string as the second argument
     */
    public BiFunction<ExecResult, String, Void> apply() {
        String scriptName = script.getName();
        // The suffix test is case-sensitive, so a file ending in .SQL gets the check for
        // unexpected types.
        if (scriptName.endsWith(".sh")) {
            return getChecksForShell();
        }
        if (scriptName.endsWith(".sql")) {
            return getChecksForSql();
        }
        return getChecksForUnexpected();
    }

    BiFunction<ExecResult, String, Void> getChecksForShell() {
        return (result, output) -> {
            project.getLogger().debug("Checking script results for " + script + "...");
            List<String> messages = new ArrayList<>();
            // The exit value and the rethrown failure are checked separately, so one run can add
            // two messages.
            if (0 != result.getExitValue()) {
                messages.add("Non-zero exit value: " + result);
            }
            try {
                result.rethrowFailure();
            } catch (ExecException x) {
                messages.add("Execution failure: " + x.getMessage());
            }
            processCheckMessages(result, output, messages);
            return null;
        };
    }

    BiFunction<ExecResult, String, Void> getChecksForSql() {
        return (result, output) -> {
            project.getLogger().debug("Checking script results for " + script.getAbsolutePath() + "...");
            List<String> messages = new ArrayList<>();
            String[] lines = output.split("\n");
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                if (line.startsWith("ERROR")) {
                    // The line after an error line holds the error message
                    messages.add(
                        line +
                        "\n" +
                        ((i + 1 < lines.length) ? lines[++i] : "") +
                        "\n");
                }
            }
            processCheckMessages(result, output, messages);
            return null;
        };
    }

    BiFunction<ExecResult, String, Void> getChecksForUnexpected() {
        return (result, output) -> {
            project.getLogger().debug("Checking script results for " + script + "...");
            // Always passes one message, so this check writes the log and then always throws.
            processCheckMessages(
                result,
                output,
                Arrays.asList("Unexpected script type: " + script.getAbsolutePath()));
            return null;
        };
    }

    /**
     * Evaluate check messages and throw GradleException if script execution failed.
     * @param result The result of the script execution
     * @param output The script output as a string
     * @param messages The check messages
     */
    void processCheckMessages(ExecResult result, String output, List<String> messages) {
        // The log is written before the empty test, so it is rewritten after every checked run,
        // whether the run passed or failed.
        File out = writeOutputLog(output);
        if (messages.isEmpty()) {
            return;
        }
        project.getLogger().quiet("Script execution failed: " + script.getAbsolutePath());
        project.getLogger().info("Script execution result: " + result);
        project.getLogger().info("Script execution output: " + out.getAbsolutePath());
        project.getLogger().quiet("Script execution failures:");
        for (int i = 0; i < messages.size(); i++) {
            // Messages are numbered from 0 in the quiet log.
            project.getLogger().quiet(String.format("%d: %s", i, messages.get(i)));
        }
        throw new GradleException("Script execution failed: " + script.getAbsolutePath());
    }

    File writeOutputLog(String output) {
        // The log takes the script's name plus .log and sits in the same directory; a write
        // failure becomes a GradleException carrying the IOException as its cause.
        File out = new File(script.getParentFile(), script.getName() + ".log");
        try {
            Files.writeString(out, output, Charset.defaultCharset());
        } catch (IOException x) {
            throw new GradleException("Unable to write output log: " + out.getAbsolutePath(), x);
        }
        return out;
    }

}
