// Replaces a class of the maker's API-step library (apiautomator), which cannot be had: only the
// members the agent calls, doing the real work.
package com.draralio.apiautomator.constants;

/** Outcome of a step; the agent compares it by reference, so it is an enum. */
public enum ResultConstant {
  SUCCESS,
  FAILURE
}
