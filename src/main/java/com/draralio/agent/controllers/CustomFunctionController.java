/*
 * Compiles Java source for a custom function sent in the request body and returns the same object
 * with its methods and any diagnostics filled in. Compilation writes a class file and a Java file
 * locally. When compilation succeeds and the function asks for an update, both files are uploaded
 * by HTTP PUT to their signed URLs and then deleted. Failures never become HTTP errors: the
 * exception message is set on the returned object instead.
 */
package com.draralio.agent.controllers;

import com.draralio.agent.http.DraralioHttpClientBuilder;
import com.draralio.agent.utils.PathUtil;
import com.draralio.customfunc.util.CompileUtil;
import com.draralio.testengine.entity.CustomFunction;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaFileObject;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.log4j.Log4j2;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/v1/custom_functions")
@Log4j2
@NoArgsConstructor(onConstructor = @__(@Autowired), access = AccessLevel.PUBLIC)
public class CustomFunctionController {

  private String newLine = "\\n";
  private String tab = "\\t";
  /**
   * A request may wait up to 600000 ms (10 minutes) for socket data, and up to 60000 ms (1 minute)
   * to connect or to get a pooled connection.
   */
  RequestConfig config = RequestConfig.custom()
    .setSocketTimeout(600000)
    .setConnectionRequestTimeout(60000)
    .setConnectTimeout(60000).build();

  @RequestMapping(value = "/compile", method = RequestMethod.POST)
  public @ResponseBody
  CustomFunction compileAndSaveJavaText(@RequestBody CustomFunction step) {
    log.debug("Request /api/v1/custom_functions/compile with data - {}", step);
    try {
      // The result map is read by key: "diagnostics", "CLASS_PATH", "JAVA_PATH" and "steps".
      Map<String, Object> compiledResult = new CompileUtil().compileJavaStr(step.getName(),
        step.getJavaStr(), step.getJavaStr(), PathUtil.getInstance().getCustomFunctionClassesPath(),
        PathUtil.getInstance().getClassPath());
      log.debug("Compilation finished, Result: {}", compiledResult.toString());
      @SuppressWarnings("unchecked")
      DiagnosticCollector<JavaFileObject> diagnostics = (DiagnosticCollector<JavaFileObject>) compiledResult
        .get("diagnostics");
      // Both conditions must hold to upload. A clean compile with no update requested still takes
      // the else branch and sets messages built from the empty diagnostics.
      if (diagnostics.getDiagnostics().isEmpty() && step.getHasToUpdate()) {
        log.debug("Compiled Successfully and Updating CF files to S3");
        // If the class upload throws, the Java file is not uploaded, neither local file is
        // deleted, and the catch block records the message.
        saveFile(step.getClassS3SignedURL(), compiledResult.get("CLASS_PATH").toString());
        saveFile(step.getJavaS3SignedURL(), compiledResult.get("JAVA_PATH").toString());
        step.setDiagnostics(null);
        // Local files are deleted only after both uploads have returned without error.
        new File(compiledResult.remove("CLASS_PATH").toString()).delete();
        new File(compiledResult.remove("JAVA_PATH").toString()).delete();
      } else {
        log.debug("No Need to update Custom function file");
        step.setDiagnostics(CompileUtil.getMessage(diagnostics));
      }
      // Runs on both branches, so the discovered methods are returned even when there are compile
      // errors.
      step.setMethods((Map) compiledResult.get("steps"));
    } catch (Exception ex) {
      log.debug("Error while Compiling Custom Function - " + ex.getMessage(), ex);
      step.setMessage(ex.getMessage());
    }
    return step;
  }

  /**
   * Builds a new HTTP client for each upload and closes it when done. It PUTs the file's raw bytes
   * as binary content.
   */
  public void saveFile(String s3SignedURL, String localFilePath) throws IOException {
    try (CloseableHttpClient httpclient = DraralioHttpClientBuilder.createHttpClientBuilder(config).build()) {
      // Reads the whole file into memory only to log it, even when debug logging is off.
      log.debug("File Content Uploading to S3 - {}", new String(Files.readAllBytes(Paths.get(localFilePath))));
      HttpPut httpPut = new HttpPut(s3SignedURL);
      File file = new File(localFilePath);
      FileEntity fileEntity = new FileEntity(file, ContentType.DEFAULT_BINARY);
      httpPut.setEntity(fileEntity);
      try (CloseableHttpResponse response = httpclient.execute(httpPut)) {
        log.debug("s3 save response for localURL{}", response);
        // Any status of 300 or above counts as failure, so a 302 redirect also raises an
        // IOException.
        if (response.getStatusLine().getStatusCode() >= 300) {
          throw new IOException("Failed to save " + localFilePath + ": " + response.getStatusLine());
        }
      }
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      // The error is logged here and then rethrown unchanged to the caller.
      throw e;
    }

  }
}
