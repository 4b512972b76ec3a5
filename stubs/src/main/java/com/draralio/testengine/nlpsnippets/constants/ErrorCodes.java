// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.constants;

/**
 * Why a snippet failed; its name is sent to the web app.
 */
public enum ErrorCodes {
  DRIVER_NOT_FOUND, ELEMENT_NOT_FOUND, INVALID_TEST_DATA, CONTEXT_NOT_FOUND, WINDOW_HANDLE_NOT_FOUND,
  UNSUPPORTED_OPERATION, APP_INSTALL_FAILED, COMMAND_FAILED
}
