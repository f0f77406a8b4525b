package com.dorvorix.gradle.databases;

import com.dorvorix.gradle.databases.tasks.Database;

/**
 * Holds the database task that a script task or generator works on.
 */
public class DatabaseSpec {

  private final Database database;

  public DatabaseSpec(Database database) {
    this.database = database;
  }

  public Database getDatabase() {
    return database;
  }

}
