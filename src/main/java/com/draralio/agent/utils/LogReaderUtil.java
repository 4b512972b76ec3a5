/*
 * Returns a window of lines from a log file plus the file's total line count by running PowerShell
 * on Windows or bash elsewhere. Each script prints a "TOTAL:" line and then the requested lines,
 * and runAndParse splits that output into a Result. The file path reaches the shell only through
 * the process environment.
 */
package com.draralio.agent.utils;

import com.draralio.agent.constants.SystemOs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class LogReaderUtil {

    // the file path reaches the shell only through this environment variable, never as command text
    private static final String FILE_PATH_ENV = "LOG_READER_FILE_PATH";

    @lombok.Data
    public static class Result {
        /**
         * Total as counted by the shell. On Unix, wc -l counts newline characters.
         */
        int totalLines;
        /**
         * Blank lines are dropped, so this can hold fewer than the requested number of lines.
         */
        List<String> extractedLines;

        Result(int totalLines, List<String> extractedLines) {
            this.totalLines = totalLines;
            this.extractedLines = extractedLines;
        }
    }

    /**
     * startLine is 1-based, and numLines is the number of lines wanted from it.
     */
    public static Result readLogs(String filePath, int startLine, int numLines) throws Exception {
        if (isWindows()) {
            return runWindows(filePath, startLine, numLines);
        } else {
            return runUnix(filePath, startLine, numLines);
        }
    }

    private static boolean isWindows() {
        return SystemOs.WINDOWS.equals(SystemUtil.getSystemOsType());
    }

    private static Result runWindows(String file, int startLine, int numLines) throws Exception {
        String command = String.format(
                "powershell -NoProfile -Command \"$c=@(Get-Content -LiteralPath $env:%s); Write-Output ('TOTAL:' + $c.Count); $c[%d..%d]\"",
                FILE_PATH_ENV,
                startLine - 1,
                startLine + numLines - 2
        );
        return runAndParse(command, true, file);
    }

    private static Result runUnix(String file, int startLine, int numLines) throws Exception {
        String command = String.format(
                "echo TOTAL:$(wc -l < \"$%s\"); sed -n '%d,%dp' \"$%s\"",
                FILE_PATH_ENV,
                startLine,
                startLine + numLines - 1,
                FILE_PATH_ENV
        );
        return runAndParse(command, false, file);
    }

    private static Result runAndParse(String command, boolean windows, String file) throws Exception {
        ProcessBuilder pb;
        if (windows) {
            pb = new ProcessBuilder("cmd.exe", "/c", command);
        } else {
            pb = new ProcessBuilder("bash", "-c", command);
        }

        pb.environment().put(FILE_PATH_ENV, file);
        // Merging stderr means shell error text arrives as ordinary extracted lines.
        pb.redirectErrorStream(true);
        Process process = pb.start();

        int totalLines = 0;
        List<String> extracted = new ArrayList<>();

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream()))) {

            String line;

            while ((line = reader.readLine()) != null) {
                if (line.startsWith("TOTAL:")) {
                    // Six characters skips the "TOTAL:" prefix. A malformed count throws
                    // NumberFormatException.
                    totalLines = Integer.parseInt(line.substring(6).trim());
                } else {
                    if (!line.isBlank()) extracted.add(line);
                }
            }
        }

        // Waits for the process to exit. The exit code is not examined.
        process.waitFor();
        return new Result(totalLines, extracted);
    }

}
