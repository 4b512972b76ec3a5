// Replaces a class of the maker's API-step library (apiautomator), which cannot be had: only the
// members the agent calls, doing the real work.
package com.draralio.apiautomator.exception;

public class DraralioAPIException extends Exception {
  public DraralioAPIException(String message) {
    super(message);
  }
}
