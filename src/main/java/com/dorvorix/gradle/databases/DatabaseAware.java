/*
 * A task type that carries a Database task, read with getDatabase and set with setDatabase.
 */
package com.dorvorix.gradle.databases;

import com.dorvorix.gradle.databases.tasks.Database;

import org.gradle.api.Task;
import org.gradle.api.tasks.Internal;

public interface DatabaseAware
    extends Task {

    @Internal
    Database getDatabase();

    void setDatabase(Database database);

}
