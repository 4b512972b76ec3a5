/*
 * Downloads a URL's body to a file in 1 KB chunks and redraws one console progress line after each
 * chunk. Sizes are shown in whole units of 1,024,000 bytes. The parent directory is created first,
 * and a newline ends the progress line once the download succeeds.
 */
package com.draralio.agent.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DownloadUtils {

    private final static Logger log = LogManager.getLogger(DownloadUtils.class);


    public static void downloadWithConsoleProgressBar( URL url, File file) throws IOException {
        HttpURLConnection httpConn = (HttpURLConnection)url.openConnection();

        // Integer division truncates: 5,120,000 bytes gives 5. An unknown length of -1 gives 0.
        long completeFileSizeInMB = httpConn.getContentLength() / (1024 * 1000);

        // HttpURLConnection throws here on error statuses, before any file or directory is
        // created.
        InputStream inputStream = httpConn.getInputStream();

        createParentDirectory(file);
        // Both streams and the connection are closed even when a read or write fails partway.
        try (inputStream; FileOutputStream outputStream = new FileOutputStream(file.getAbsolutePath())) {
            byte[] buffer = new byte[1024];
            int bytesRead;
            long downloadedFileSize = 0;
            String fileName = file.getName();

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                downloadedFileSize += bytesRead;
                outputStream.write(buffer, 0, bytesRead);
                long downloadedFileSizeInMb = downloadedFileSize / (1024 * 1000);
                printProgress(fileName, completeFileSizeInMB, downloadedFileSizeInMb);
            }
        } finally {
            httpConn.disconnect();
        }

        System.out.println();
    }

    private static void createParentDirectory(File file) {
        File directory = file.getParentFile();
        // A path without a parent is only logged, and the download still proceeds.
        if (directory == null) {
            log.error("Failed to create directory. Invalid Path.");
            return;
        }
        if (!directory.exists()) {
            boolean result = directory.mkdirs();
            if (result) {
                log.info("Created directory " + directory.getAbsolutePath());
            } else {
                // Only logged. The FileOutputStream opened afterwards then fails.
                log.error("Failed to create directory");
            }
        }
    }


    private static void printProgress(String fileName, long total, long current) {
        // An unknown or sub-unit total would otherwise divide by zero, so it is shown as 1/1,
        // which is 100%.
        if(total == 0){
            total = 1;
            current = 1;
        }
        int percent = (int)((current * 100) / total);
        // The leading spaces right-align the percentage to three characters: 0 and 5 get two
        // spaces, 50 gets one, and 100 gets none. The spaces before the sizes pad current to the
        // digit width of total, so total 250 with current 7 gets two spaces.
        String progressLine = "\r"
                + String.join("",  Collections.nCopies(percent == 0 ? 2 : 2 - (int) Math.log10(percent), " "))
                + String.format("Downloading %s : " ,fileName)
                + String.format(" %d%% [", percent)
                + String.join("", Collections.nCopies(percent, "="))
                + ">"
                + String.join("", Collections.nCopies(100 - percent, " "))
                + "]"
                + String.join("", Collections.nCopies(current == 0 ? (int) Math.log10(total) : (int) Math.log10(total) - (int) Math.log10(current), " "))
                + String.format(" %d/%d MB", current, total)
                ;
        System.out.print(progressLine);
    }
}
