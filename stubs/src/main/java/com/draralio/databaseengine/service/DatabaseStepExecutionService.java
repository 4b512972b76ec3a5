// Replaces a class of the maker's database-step library (databaseengine), which cannot be had: only
// the members the agent calls, doing the real work.
package com.draralio.databaseengine.service;

import com.draralio.databaseengine.dto.ConnectionErrorMessageDTO;
import com.draralio.databaseengine.entity.DatabaseConnectionEntity;
import com.draralio.databaseengine.entity.DatabaseType;
import com.draralio.databaseengine.entity.TestConnectionRequestEntity;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.extern.log4j.Log4j2;
import org.springframework.web.multipart.MultipartFile;

/**
 * Tries a connection to a user's database from this machine with the kind's JDBC driver: through
 * an SSH tunnel when an SSH host is named, encrypted when asked, with the uploaded key and
 * certificate files handed to the driver.
 */
@Log4j2
public class DatabaseStepExecutionService {
  private static final int VALID_TIMEOUT_SECONDS = 10;
  private static final int SSH_TIMEOUT_MILLIS = 30000;

  /** Keeps the uploaded files in a folder of their own, readable by this user only, for the attempt. */
  public void preprocessTestConnectionEntity(TestConnectionRequestEntity request, MultipartFile sshKeyFile,
                                             MultipartFile sslCAFile, MultipartFile sslCertFile,
                                             MultipartFile sslKeyFile, MultipartFile cloudWalletConfFile,
                                             MultipartFile oracleSSHKeyFile) throws IOException {
    Path folder = Files.createTempDirectory("db-connection");
    request.setFilesFolder(folder);
    request.setSshKeyFile(keep(sshKeyFile, folder.resolve("ssh-key")));
    request.setSslCAFile(keep(sslCAFile, folder.resolve("ssl-ca.pem")));
    request.setSslCertFile(keep(sslCertFile, folder.resolve("ssl-cert.pem")));
    request.setSslKeyFile(keep(sslKeyFile, folder.resolve("ssl-key.pem")));
    request.setOracleSSHKeyFile(keep(oracleSSHKeyFile, folder.resolve("oracle-ssh-key")));
    if (cloudWalletConfFile != null && !cloudWalletConfFile.isEmpty()) {
      request.setCloudWalletFolder(unzip(cloudWalletConfFile, Files.createDirectory(folder.resolve("wallet"))));
    }
  }

  /** Opens the connection, checks it answers and closes it; a failure comes back in the answer. */
  public ConnectionErrorMessageDTO testConnection(TestConnectionRequestEntity request) {
    DatabaseConnectionEntity database = request.getDatabaseConnection();
    Session tunnel = null;
    try {
      DatabaseType type = database.getDatabaseType();
      if (type == null) {
        return new ConnectionErrorMessageDTO(false, "No database type given");
      }
      String host = database.getHost();
      int port = database.getPort() == null ? type.getDefaultPort() : database.getPort();
      if (database.getSshHost() != null && !database.getSshHost().isBlank()) {
        Path key = type == DatabaseType.ORACLE && request.getOracleSSHKeyFile() != null
          ? request.getOracleSSHKeyFile() : request.getSshKeyFile();
        tunnel = openTunnel(database, key);
        port = tunnel.setPortForwardingL("127.0.0.1", 0, host, port);
        host = "127.0.0.1";
      }

      Properties properties = new Properties();
      if (database.getUsername() != null) {
        properties.setProperty("user", database.getUsername());
      }
      if (database.getPassword() != null) {
        properties.setProperty("password", database.getPassword());
      }
      String url = url(type, host, port, database, request, properties);
      Class.forName(type.getDriverClass());
      log.info("Testing {} connection to {}", type, url);
      try (Connection connection = DriverManager.getConnection(url, properties)) {
        if (!connection.isValid(VALID_TIMEOUT_SECONDS)) {
          return new ConnectionErrorMessageDTO(false, "The database did not answer the connection check");
        }
      }
      return new ConnectionErrorMessageDTO(true, null);
    } catch (Exception e) {
      log.info("Test connection failed", e);
      return new ConnectionErrorMessageDTO(false, e.getMessage() == null ? e.toString() : e.getMessage());
    } finally {
      if (tunnel != null) {
        tunnel.disconnect();
      }
      delete(request.getFilesFolder());
    }
  }

  private static Session openTunnel(DatabaseConnectionEntity database, Path key) throws Exception {
    JSch jsch = new JSch();
    if (key != null) {
      jsch.addIdentity(key.toString());
    }
    Session session = jsch.getSession(database.getSshUsername(), database.getSshHost(),
      database.getSshPort() == null ? 22 : database.getSshPort());
    if (database.getSshPassword() != null) {
      session.setPassword(database.getSshPassword());
    }
    // The user names the bastion host themselves and has no known_hosts file for the agent.
    session.setConfig("StrictHostKeyChecking", "no");
    session.connect(SSH_TIMEOUT_MILLIS);
    return session;
  }

  /** The kind's JDBC URL; SSL settings go into the properties the way each driver reads them. */
  private static String url(DatabaseType type, String host, int port, DatabaseConnectionEntity database,
                            TestConnectionRequestEntity request, Properties properties) throws Exception {
    String name = database.getDatabaseName() == null ? "" : database.getDatabaseName();
    boolean ssl = Boolean.TRUE.equals(database.getUseSsl()) || request.getSslCAFile() != null
      || request.getSslCertFile() != null;
    Path ca = request.getSslCAFile();
    // A client certificate goes to MySQL, MariaDB and PostgreSQL as a PKCS#12 key store.
    String storePassword = UUID.randomUUID().toString();
    Path clientStore = request.getSslCertFile() != null && request.getSslKeyFile() != null
      ? keyStore(request.getSslCertFile(), request.getSslKeyFile(), storePassword, request.getFilesFolder())
      : null;
    switch (type) {
      case MARIADB -> {
        if (ssl) {
          properties.setProperty("sslMode", ca != null ? "verify-ca" : "trust");
          if (ca != null) {
            properties.setProperty("serverSslCert", ca.toString());
          }
          if (clientStore != null) {
            properties.setProperty("keyStore", clientStore.toString());
            properties.setProperty("keyStorePassword", storePassword);
            properties.setProperty("keyStoreType", "PKCS12");
          }
        }
        return "jdbc:mariadb://" + host + ":" + port + "/" + name;
      }
      case MYSQL -> {
        if (ssl) {
          properties.setProperty("sslMode", ca != null ? "VERIFY_CA" : "REQUIRED");
          if (ca != null) {
            properties.setProperty("trustCertificateKeyStoreUrl",
              trustStore(ca, storePassword, request.getFilesFolder()).toUri().toString());
            properties.setProperty("trustCertificateKeyStoreType", "PKCS12");
            properties.setProperty("trustCertificateKeyStorePassword", storePassword);
          }
          if (clientStore != null) {
            properties.setProperty("clientCertificateKeyStoreUrl", clientStore.toUri().toString());
            properties.setProperty("clientCertificateKeyStoreType", "PKCS12");
            properties.setProperty("clientCertificateKeyStorePassword", storePassword);
          }
        }
        return "jdbc:mysql://" + host + ":" + port + "/" + name;
      }
      case POSTGRESQL -> {
        if (ssl) {
          properties.setProperty("sslmode", ca != null ? "verify-ca" : "require");
          if (ca != null) {
            properties.setProperty("sslrootcert", ca.toString());
          }
          if (clientStore != null) {
            // The driver reads a key file ending in .p12 as a PKCS#12 store holding the certificate too.
            properties.setProperty("sslkey", clientStore.toString());
            properties.setProperty("sslpassword", storePassword);
          }
        }
        return "jdbc:postgresql://" + host + ":" + port + "/" + name;
      }
      case SQL_SERVER -> {
        properties.setProperty("encrypt", Boolean.toString(ssl));
        if (ssl) {
          if (ca != null) {
            properties.setProperty("trustStore", trustStore(ca, storePassword, request.getFilesFolder()).toString());
            properties.setProperty("trustStorePassword", storePassword);
            properties.setProperty("trustStoreType", "PKCS12");
          } else {
            properties.setProperty("trustServerCertificate", "true");
          }
        }
        return "jdbc:sqlserver://" + host + ":" + port + (name.isEmpty() ? "" : ";databaseName=" + name);
      }
      case ORACLE -> {
        if (request.getCloudWalletFolder() != null) {
          // The wallet's tnsnames.ora holds the address; its key stores secure the connection.
          return "jdbc:oracle:thin:@" + name + "?TNS_ADMIN=" + request.getCloudWalletFolder();
        }
        if (ssl && ca != null) {
          properties.setProperty("javax.net.ssl.trustStore", trustStore(ca, storePassword, request.getFilesFolder()).toString());
          properties.setProperty("javax.net.ssl.trustStorePassword", storePassword);
          properties.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        return "jdbc:oracle:thin:@" + (ssl ? "tcps:" : "") + "//" + host + ":" + port + "/" + name;
      }
      default -> throw new IllegalArgumentException("Unsupported database type " + type);
    }
  }

  private static Path trustStore(Path caPem, String password, Path folder) throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(null, null);
    int index = 0;
    for (Certificate certificate : certificates(caPem)) {
      store.setCertificateEntry("ca" + index++, certificate);
    }
    return save(store, password, folder.resolve("truststore.p12"));
  }

  private static Path keyStore(Path certPem, Path keyPem, String password, Path folder) throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(null, null);
    // PostgreSQL's driver looks the key up under the alias "user"; the others take any.
    store.setKeyEntry("user", privateKey(keyPem), password.toCharArray(),
      certificates(certPem).toArray(new Certificate[0]));
    return save(store, password, folder.resolve("client.p12"));
  }

  private static Collection<? extends Certificate> certificates(Path pem) throws Exception {
    try (InputStream in = Files.newInputStream(pem)) {
      return CertificateFactory.getInstance("X.509").generateCertificates(in);
    }
  }

  private static PrivateKey privateKey(Path pem) throws Exception {
    String text = Files.readString(pem, StandardCharsets.US_ASCII);
    if (!text.contains("-----BEGIN PRIVATE KEY-----")) {
      throw new IllegalArgumentException("The SSL key file must be a PEM PKCS#8 key (BEGIN PRIVATE KEY)");
    }
    String base64 = text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
    PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64));
    for (String algorithm : new String[] {"RSA", "EC"}) {
      try {
        return KeyFactory.getInstance(algorithm).generatePrivate(spec);
      } catch (InvalidKeySpecException e) {
        // Not this algorithm; try the next.
      }
    }
    throw new IllegalArgumentException("The SSL key file holds neither an RSA nor an EC key");
  }

  private static Path save(KeyStore store, String password, Path file) throws Exception {
    try (OutputStream out = Files.newOutputStream(file)) {
      store.store(out, password.toCharArray());
    }
    return file;
  }

  private static Path keep(MultipartFile file, Path target) throws IOException {
    if (file == null || file.isEmpty()) {
      return null;
    }
    try (InputStream in = file.getInputStream()) {
      Files.copy(in, target);
    }
    return target;
  }

  private static Path unzip(MultipartFile zip, Path folder) throws IOException {
    try (ZipInputStream in = new ZipInputStream(zip.getInputStream())) {
      for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
        Path target = folder.resolve(entry.getName()).normalize();
        if (entry.isDirectory()) {
          Files.createDirectories(target);
        } else {
          Files.createDirectories(target.getParent());
          Files.copy(in, target);
        }
      }
    }
    return folder;
  }

  private static void delete(Path folder) {
    if (folder == null) {
      return;
    }
    try (Stream<Path> paths = Files.walk(folder)) {
      paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
    } catch (IOException e) {
      log.warn("Could not delete {}", folder, e);
    }
  }
}
