// Replaces a class of the maker's database-step library (databaseengine), which cannot be had: only
// the members the agent calls, doing the real work.
package com.draralio.databaseengine.entity;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** The kinds of database a connection can name, each with its driver and usual port. */
@Getter
@AllArgsConstructor
public enum DatabaseType {
  MYSQL("com.mysql.cj.jdbc.Driver", 3306),
  MARIADB("org.mariadb.jdbc.Driver", 3306),
  POSTGRESQL("org.postgresql.Driver", 5432),
  SQL_SERVER("com.microsoft.sqlserver.jdbc.SQLServerDriver", 1433),
  ORACLE("oracle.jdbc.OracleDriver", 1521);

  private final String driverClass;
  private final int defaultPort;
}
