// Replaces a class of the maker's database-step library (databaseengine), which cannot be had: only
// the members the agent calls, doing the real work.
package com.draralio.databaseengine.entity;

import lombok.Data;

/** A database connection as the web app describes it. */
@Data
public class DatabaseConnectionEntity {
  private DatabaseType databaseType;
  private String host;
  // The kind's usual port when absent.
  private Integer port;
  // For Oracle the service name, or with a cloud wallet the alias in its tnsnames.ora.
  private String databaseName;
  private String username;
  private String password;
  // Encrypts the connection; the uploaded CA file, if any, also makes the driver verify the server.
  private Boolean useSsl;
  // A connection through an SSH tunnel names the SSH host; the key comes as an uploaded file.
  private String sshHost;
  private Integer sshPort;
  private String sshUsername;
  private String sshPassword;
}
