package com.draralio.agent.mobile;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * The page sources a session's element trees were built from, by the tree's page source hash
 * (uuid-stamped where the snippet stamped it). Nothing looks them up yet; a session's entries go
 * when it ends.
 */
@Component
public class RawPageSourceCache {
  /** Screens of one session kept; older ones are dropped as an inspection moves on. */
  private static final int SOURCES_PER_SESSION = 10;

  private final Map<String, Map<String, String>> sources = new ConcurrentHashMap<>();

  public void remember(String sessionId, String pageSourceHash, String rawPageSource) {
    if (sessionId == null || pageSourceHash == null || rawPageSource == null) {
      return;
    }
    // Entries leave in insertion order: the 11th new hash drops the 1st. Putting an existing hash
    // again does not move it.
    Map<String, String> session = sources.computeIfAbsent(sessionId, id -> new LinkedHashMap<>() {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
        return size() > SOURCES_PER_SESSION;
      }
    });
    // LinkedHashMap is not thread-safe, so puts into one session's map are serialised on that map.
    synchronized (session) {
      session.put(pageSourceHash, rawPageSource);
    }
  }

  public void forget(String sessionId) {
    // Drops all of the session's screens at once. An unknown id does nothing.
    sources.remove(sessionId);
  }
}
