/*
 * Reports whether the Windows service "Apple Mobile Device Service" is in the RUNNING state, by
 * running "sc query" for that service and scanning its output line by line. It returns false on a
 * non-Windows OS, when the command writes anything to stderr, on any exception, or when no line
 * shows RUNNING.
 */
package com.draralio.agent.windows;

import com.draralio.agent.exception.DraralioException;

import java.nio.charset.StandardCharsets;

import lombok.extern.log4j.Log4j2;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.stereotype.Service;

@Service
@Log4j2
public class WinAppsService {

    public boolean isAmdsInstalled() {
        if(!SystemUtils.IS_OS_WINDOWS){
            return false;
        }
        try {
            //check AMDS is running status
            ProcessBuilder processBuilder = new ProcessBuilder("sc", "query", "Apple Mobile Device Service");
            Process process = processBuilder.start();

            // stdout is read to its end before stderr is read.
            String stdOut =
                    IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
            String stdError =
                    IOUtils.toString(process.getErrorStream(), StandardCharsets.UTF_8);
            // Any stderr text is turned into an exception that the catch below converts into
            // false.
            if (stdError != null && !stdError.isBlank()) {
                throw new DraralioException(stdError);
            }
            String[] lines = stdOut.split("\n");
            for (String line : lines) {
                // A state line such as "STATE : 4 RUNNING" splits into exactly two parts and
                // matches; a line with more than one colon never matches.
                String[] split = line.split(":");
                if (split.length == 2 && split[1].contains("RUNNING")) {
                    return true;
                }
            }
        } catch (Exception e) {
            log.error("Error while checking for Apple Mobile Device Service", e);
            return false;
        }
        log.info("Apple Mobile Device Service is not running");
        return false;
    }
}
