/*
 * Uploads a local file with an HTTP PUT and extracts a file name from a URL path. Every upload
 * builds its own client from shared timeouts and closes it afterwards.
 */
package com.draralio.agent.utils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpUtil {

    private static final Logger log = LogManager.getLogger(HttpUtil.class);
    /**
     * Ten minutes to wait for data, and one minute each to connect and to obtain a connection.
     */
    private static final RequestConfig config = RequestConfig.custom()
            .setSocketTimeout(10 * 60 * 1000)
            .setConnectionRequestTimeout(60 * 1000)
            .setConnectTimeout(60 * 1000)
            .build();

    /**
     * A missing file is logged and the method returns normally. Request failures and error
     * statuses are logged and thrown, and the client is closed after every call.
     */
    public static void uploadFileToURL(String destinationURL, String sourceFilePath) throws IOException {
        log.debug("Received a request to copy " + sourceFilePath + " to -> " + destinationURL);
        if (new File(sourceFilePath).exists()) {
            try (CloseableHttpClient httpclient = HttpClients.custom().setDefaultRequestConfig(config).build()) {
                HttpPut httpPut = new HttpPut(destinationURL);
                File file = new File(sourceFilePath);
                HttpEntity entity = EntityBuilder.create().setFile(file).build();
                httpPut.setEntity(entity);
                HttpResponse response = httpclient.execute(httpPut);
                log.debug("File Upload To URL Response Details - " + response);
                // Any status of 300 or above counts as a failure, including redirects.
                if (response.getStatusLine().getStatusCode() >= 300) {
                    throw new IOException("File upload failed - " + response.getStatusLine());
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                throw e;
            }
        } else {
            log.info("File not found. Unable to upload - " + sourceFilePath);
        }
    }

    /**
     * Only the last path segment is returned, without the query. For example, a path of
     * /a/b/agent.zip gives agent.zip.
     */
    public static String getFileName(String url) throws MalformedURLException {
        URL uri = new URL(url);
        return FilenameUtils.getName(uri.getPath());
    }
}
