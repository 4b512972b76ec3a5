// Replaces the maker's test engine library, which cannot be had: what started a run.
package com.draralio.testengine.entity;

public enum TriggerType {
  MANUAL, SCHEDULED, API
}
