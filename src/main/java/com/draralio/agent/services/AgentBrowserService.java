/*
 * Finds the browsers installed on this machine and reports them to the server. initialise builds a
 * per-OS list of candidate executable paths. It keeps those that exist, are executable and yield a
 * version when queried, drops repeats of the same type and version, and publishes the result as an
 * immutable list in a volatile field. sync sends that list in a PATCH of the agent record,
 * authorised with the stored API key, and does nothing until the agent is registered. A sync
 * before any initialise sends the empty list the field starts with.
 */
package com.draralio.agent.services;

import com.fasterxml.jackson.core.type.TypeReference;
import com.draralio.agent.browsers.AgentBrowser;
import com.draralio.agent.config.AgentConfig;
import com.draralio.agent.dto.AgentDTO;
import com.draralio.agent.http.HttpClient;
import com.draralio.agent.http.ServerURLBuilder;
import com.draralio.agent.utils.AgentStartupDialog;
import com.draralio.agent.utils.PathUtil;
import com.draralio.testengine.entity.OsBrowserType;
import com.draralio.testengine.http.HttpResponse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * The browsers installed on this machine, found where each OS installs them, and reported to the
 * cloud with the agent record.
 */
@Log4j2
@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class AgentBrowserService {
  /**
   * The task name the startup dialog tracks; initialise marks it in progress at its start and
   * completed at its end.
   */
  private static final String STARTUP_TASK = "browserScan";
  /**
   * Matches the first dotted number anywhere in the text, such as 120.0.6099.109; a bare 120 has
   * no dot and does not match.
   */
  private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)+");
  /**
   * Upper bound per version query; a process still running after it is killed and its browser left
   * out.
   */
  private static final int VERSION_TIMEOUT_SECONDS = 20;

  private final AgentConfig agentConfig;
  private final HttpClient httpClient;

  /**
   * Replaced whole by initialise and never changed in place, so readers on other threads see
   * either the old or the new complete list.
   */
  private volatile List<AgentBrowser> browserList = List.of();

  public List<AgentBrowser> getBrowserList() {
    return browserList;
  }

  /**
   * Scans again on every call; a browser whose version cannot be read is left out, since it
   * cannot be run either.
   */
  public void initialise() {
    AgentStartupDialog.markInProgress(STARTUP_TASK);
    List<AgentBrowser> found = new ArrayList<>();
    for (Candidate candidate : candidates()) {
      AgentBrowser browser = browser(candidate);
      // One entry per browser and version: /usr/bin/firefox and firefox-esr, say, start the same one.
      if (browser != null && found.stream().noneMatch(b -> b.getName() == browser.getName()
          && b.getVersion().equals(browser.getVersion()))) {
        found.add(browser);
      }
    }
    // List.copyOf gives an immutable list, so callers of getBrowserList cannot change the
    // published entries.
    browserList = List.copyOf(found);
    log.info("Browsers found: {}", found.stream().map(b -> b.getName() + " " + b.getVersion()).toList());
    AgentStartupDialog.markCompleted(STARTUP_TASK);
  }

  /**
   * The server keeps the list on the agent record; an agent not registered yet has none.
   */
  public void sync() {
    // An unregistered agent has no record to patch and no API key to authorise the request with.
    if (!Boolean.TRUE.equals(agentConfig.getRegistered()) || agentConfig.getUUID() == null) {
      log.debug("Agent is not registered - skipping browser sync");
      return;
    }
    AgentDTO agentDTO = new AgentDTO();
    // Only the browser list is set on the DTO sent.
    agentDTO.setBrowserList(browserList);
    try {
      HttpResponse<AgentDTO> response = httpClient.patch(ServerURLBuilder.agentURL(agentConfig.getUUID()), agentDTO,
          new TypeReference<AgentDTO>() {
          }, "Bearer " + agentConfig.getJwtApiKey());
      // Only 200 counts as success; any other status, 204 included, is logged at info level and
      // not retried.
      if (response.getStatusCode() == HttpStatus.OK.value()) {
        log.debug("Browser list sent to the server");
      } else {
        log.info("Failed to send the browser list to the server: {} - {}", response.getStatusCode(),
            response.getStatusMessage());
      }
    } catch (IOException e) {
      log.error("Failed to send the browser list to the server: {}", e.getMessage(), e);
    }
  }

  /**
   * A browser type paired with the path its executable would have; the path need not exist, since
   * browser() filters those out.
   */
  private record Candidate(OsBrowserType type, Path path) {
  }

  private List<Candidate> candidates() {
    List<Candidate> candidates = new ArrayList<>();
    if (SystemUtils.IS_OS_WINDOWS) {
      // Each base folder that is set adds four candidates; an unset environment variable is
      // skipped.
      for (String base : new String[]{System.getenv("ProgramFiles"), System.getenv("ProgramFiles(x86)"),
          System.getenv("LOCALAPPDATA")}) {
        if (base == null) {
          continue;
        }
        candidates.add(new Candidate(OsBrowserType.Chrome, Path.of(base, "Google", "Chrome", "Application", "chrome.exe")));
        candidates.add(new Candidate(OsBrowserType.Edge, Path.of(base, "Microsoft", "Edge", "Application", "msedge.exe")));
        candidates.add(new Candidate(OsBrowserType.Firefox, Path.of(base, "Mozilla Firefox", "firefox.exe")));
        candidates.add(new Candidate(OsBrowserType.InternetExplorer, Path.of(base, "Internet Explorer", "iexplore.exe")));
      }
    } else if (SystemUtils.IS_OS_MAC_OSX) {
      // Checks the system Applications folder and the one in the user's home.
      for (String base : new String[]{"/Applications", System.getProperty("user.home") + "/Applications"}) {
        candidates.add(new Candidate(OsBrowserType.Chrome, macApp(base, "Google Chrome")));
        candidates.add(new Candidate(OsBrowserType.Edge, macApp(base, "Microsoft Edge")));
        candidates.add(new Candidate(OsBrowserType.Firefox, Path.of(base, "Firefox.app", "Contents", "MacOS", "firefox")));
        candidates.add(new Candidate(OsBrowserType.Safari, macApp(base, "Safari")));
      }
    } else {
      // Chromium is what Linux distributions ship as Chrome; the same driver runs it.
      onPath(candidates, OsBrowserType.Chrome, "google-chrome-stable", "google-chrome", "google-chrome-beta",
          "chromium", "chromium-browser");
      onPath(candidates, OsBrowserType.Edge, "microsoft-edge-stable", "microsoft-edge", "microsoft-edge-beta");
      onPath(candidates, OsBrowserType.Firefox, "firefox", "firefox-esr");
    }
    // Added on every OS, after the OS-specific ones, so the downloaded build is reported alongside
    // installed browsers.
    candidates.add(new Candidate(OsBrowserType.ChromeForTesting, chromeForTestingBinary()));
    return candidates;
  }

  private static Path macApp(String base, String name) {
    // For example, base /Applications and name X give /Applications/X.app/Contents/MacOS/X.
    return Path.of(base, name + ".app", "Contents", "MacOS", name);
  }

  private static void onPath(List<Candidate> candidates, OsBrowserType type, String... names) {
    // A missing PATH becomes "", which splits to one empty entry that the isEmpty check skips, so
    // no candidates are added.
    String path = Objects.requireNonNullElse(System.getenv("PATH"), "");
    for (String name : names) {
      // Every name is tried in every PATH folder: 3 names and 10 folders give 30 candidates.
      for (String dir : path.split(File.pathSeparator)) {
        if (!dir.isEmpty()) {
          candidates.add(new Candidate(type, Path.of(dir, name)));
        }
      }
    }
  }

  // Where CFTDownloadService unpacks the Chrome for Testing build of this OS.
  private static Path chromeForTestingBinary() {
    // Lies under the browsers folder that PathUtil derives from the data folder.
    Path dir = Path.of(PathUtil.getInstance().getBrowsersPath(), "chrome_for_testing");
    if (SystemUtils.IS_OS_WINDOWS) {
      return dir.resolve("chrome.exe");
    } else if (SystemUtils.IS_OS_MAC_OSX) {
      return dir.resolve(Path.of("Google Chrome for Testing.app", "Contents", "MacOS", "Google Chrome for Testing"));
    }
    return dir.resolve("chrome");
  }

  private AgentBrowser browser(Candidate candidate) {
    // Missing paths and non-executable files are dropped before any process is started.
    if (!Files.isRegularFile(candidate.path()) || !Files.isExecutable(candidate.path())) {
      return null;
    }
    String version = version(candidate.path());
    if (version == null) {
      log.info("Could not read the version of {} - leaving it out", candidate.path());
      return null;
    }
    AgentBrowser browser = new AgentBrowser();
    browser.setName(candidate.type());
    browser.setVersion(version);
    // The major version is the digits before the first dot: 120.0.6099.109 gives 120. The pattern
    // guarantees at least one dot.
    browser.setMajorVersion(Integer.parseInt(version.substring(0, version.indexOf('.'))));
    browser.setPath(candidate.path().toString());
    return browser;
  }

  /**
   * Windows browsers print no version to a console, and Safari takes no options, so those two
   * read it from the installed files.
   */
  private String version(Path binary) {
    List<String> command;
    if (SystemUtils.IS_OS_WINDOWS) {
      // The path goes inside a single-quoted PowerShell string, where a quote is escaped by
      // doubling it: a'b becomes 'a''b'.
      command = List.of("powershell", "-NoProfile", "-Command",
          "(Get-Item -LiteralPath '" + binary.toString().replace("'", "''") + "').VersionInfo.ProductVersion");
    } else if (SystemUtils.IS_OS_MAC_OSX) {
      // <app>/Contents/MacOS/<binary> -> <app>/Contents/Info(.plist)
      command = List.of("defaults", "read", binary.getParent().getParent().resolve("Info").toString(),
          "CFBundleShortVersionString");
    } else {
      command = List.of(binary.toString(), "--version");
    }
    // With output in a file, no pipe needs draining while waitFor blocks.
    File output = null;
    try {
      output = File.createTempFile("browser-version", ".txt");
      Process process = new ProcessBuilder(command).redirectOutput(output)
          .redirectError(ProcessBuilder.Redirect.DISCARD).start();
      // On timeout the process is killed and no version is returned; finally still deletes the
      // file.
      if (!process.waitFor(VERSION_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
        process.destroyForcibly();
        return null;
      }
      Matcher matcher = VERSION.matcher(Files.readString(output.toPath(), StandardCharsets.UTF_8));
      // Takes the first dotted number in the output, so "Browser 115.3.1esr" gives 115.3.1; output
      // with none gives null.
      return matcher.find() ? matcher.group() : null;
    } catch (IOException e) {
      log.debug("Could not run {}: {}", command, e.getMessage());
      return null;
    } catch (InterruptedException e) {
      // Restores the interrupt flag so code further up still sees the interruption.
      Thread.currentThread().interrupt();
      return null;
    } finally {
      if (output != null) {
        // Runs on every path out, including timeout and errors; a failed delete is ignored.
        output.delete();
      }
    }
  }
}
