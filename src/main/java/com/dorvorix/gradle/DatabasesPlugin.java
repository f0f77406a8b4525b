/*
 * A Gradle plugin that, when applied, registers a DatabasesExtension named databases and a
 * Database task named database on the project, creating the extension first so it exists before
 * the task is created.
 */
package com.dorvorix.gradle;

import com.dorvorix.gradle.databases.tasks.Database;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.internal.file.FileResolver;

@SuppressWarnings("unused")
class DatabasesPlugin
    implements Plugin<Project> {

    /**
     * Injected by Gradle through the constructor and kept for the plugin's lifetime.
     */
    final FileResolver fileResolver;

    @Inject
    DatabasesPlugin(FileResolver fileResolver) {
        this.fileResolver = fileResolver;
    }

    @Override
    public void apply(@Nonnull Project project) {
        createDatabasesExtension(project);
        createDatabaseTask(project);
    }

    public static DatabasesExtension createDatabasesExtension(Project project) {
        return project.getExtensions().create(
            "databases",
            DatabasesExtension.class);
    }

    public Database createDatabaseTask(Project project) {
        return project.getTasks().create(
            "database",
            Database.class);
    }

}
