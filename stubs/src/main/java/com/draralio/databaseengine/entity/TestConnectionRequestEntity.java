// Replaces a class of the maker's database-step library (databaseengine), which cannot be had: only
// the members the agent calls, doing the real work.
package com.draralio.databaseengine.entity;

import java.nio.file.Path;

import lombok.Data;

/**
 * A connection to try, with the local copies of the files uploaded with it. The copies live in
 * filesFolder for the one attempt.
 */
@Data
public class TestConnectionRequestEntity {
  private DatabaseConnectionEntity databaseConnection;
  private Path filesFolder;
  private Path sshKeyFile;
  private Path sslCAFile;
  private Path sslCertFile;
  private Path sslKeyFile;
  // The unpacked Oracle cloud wallet.
  private Path cloudWalletFolder;
  private Path oracleSSHKeyFile;
}
