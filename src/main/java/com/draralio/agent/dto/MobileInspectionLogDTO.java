package com.draralio.agent.dto;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * One page of a session's inspection log. The entries are org.json objects, which JSON mappers do
 * not write as they are, so they are read out as maps.
 */
public class MobileInspectionLogDTO {
  private final List<JSONObject> logs;
  private final Long prevOffset;
  private final Long nextOffset;
  private final boolean hasMoreItems;

  public MobileInspectionLogDTO(List<JSONObject> logs, Long prevOffset, Long nextOffset, boolean hasMoreItems) {
    this.logs = logs;
    this.prevOffset = prevOffset;
    this.nextOffset = nextOffset;
    this.hasMoreItems = hasMoreItems;
  }

  /**
   * Converted on every call, so callers get new maps and their changes never reach the stored
   * entries.
   */
  public List<Map<String, Object>> getLogs() {
    return logs.stream().map(JSONObject::toMap).toList();
  }

  public Long getPrevOffset() {
    return prevOffset;
  }

  public Long getNextOffset() {
    return nextOffset;
  }

  public boolean isHasMoreItems() {
    return hasMoreItems;
  }
}
