/*
 * Turns a raw Appium error log into an AppiumErrorDTO by running one regular expression per DTO
 * field over the whole text. The MapStruct annotations bind each DTO property to a named default
 * method. Each of those methods hands its pattern to extractValue, which returns the first capture
 * group of the first match, or null when nothing matches. The mapper is exposed as a Spring bean
 * and unmapped DTO properties are ignored, so a log with no such section leaves that field null.
 */
package com.draralio.agent.mappers;

import com.draralio.agent.dto.AppiumErrorDTO;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.Named;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.NullValuePropertyMappingStrategy;
import org.mapstruct.ReportingPolicy;

@Mapper(componentModel = "spring",
        unmappedTargetPolicy = ReportingPolicy.IGNORE,
        nullValuePropertyMappingStrategy = NullValuePropertyMappingStrategy.IGNORE,
        nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS)
public interface AppiumErrorMapper {

    @Mappings({
            // All eight targets read the same errorLog source, and qualifiedByName picks the
            // extractor whose @Named value matches, so each @Named string here must stay in step
            // with its method.
            @Mapping(source = "errorLog", target = "responseCode", qualifiedByName = "extractResponseCode"),
            @Mapping(source = "errorLog", target = "heading", qualifiedByName = "extractHeading"),
            @Mapping(source = "errorLog", target = "message", qualifiedByName = "extractMessage"),
            @Mapping(source = "errorLog", target = "hostInfo", qualifiedByName = "extractHostInfo"),
            @Mapping(source = "errorLog", target = "buildInfo", qualifiedByName = "extractBuildInfo"),
            @Mapping(source = "errorLog", target = "systemInfo", qualifiedByName = "extractSystemInfo"),
            @Mapping(source = "errorLog", target = "driverInfo", qualifiedByName = "extractDriverInfo"),
            @Mapping(source = "errorLog", target = "command", qualifiedByName = "extractCommand")
    })
    AppiumErrorDTO mapToAppiumErrorDTO(String errorLog);

    @Named("extractResponseCode")
    default String extractResponseCode(String log) {
        return extractValue(log, "Response code (\\d+)");
    }

    @Named("extractHeading")
    default String extractHeading(String log) {
        // Because . stops at line breaks, this captures the text before Response code on that same
        // line; for "Session not created Response code 500" it returns "Session not created " with
        // its trailing space.
        return extractValue(log, "(.*)(?=Response code)");
    }

    @Named("extractMessage")
    default String extractMessage(String log) {
        return extractValue(log, "Message: (.+)");
    }

    @Named("extractHostInfo")
    default String extractHostInfo(String log) {
        return extractValue(log, "Host info: host: '(.+)', ip: '(.+)'");
    }

    @Named("extractBuildInfo")
    default String extractBuildInfo(String log) {
        return extractValue(log, "Build info: version: '(.+)', revision: '(.+)'");
    }

    @Named("extractSystemInfo")
    default String extractSystemInfo(String log) {
        return extractValue(log, "System info: os.name: '(.+)', os.arch: '(.+)', os.version: '(.+)', java.version: '(.+)'");
    }

    @Named("extractDriverInfo")
    default String extractDriverInfo(String log) {
        return extractValue(log, "Driver info: (.+)");
    }

    @Named("extractCommand")
    default String extractCommand(String log) {
        return extractValue(log, "Command: (.+)");
    }

    private static String extractValue(String log, String regexPattern) {
        Pattern pattern = Pattern.compile(regexPattern);
        Matcher matcher = pattern.matcher(log);
        // Only group 1 is returned, so the patterns with several groups (host, build and system
        // info) yield just their first value, such as the host name; the pattern is compiled again
        // on every call.
        return matcher.find() ? matcher.group(1) : null;
    }
}
