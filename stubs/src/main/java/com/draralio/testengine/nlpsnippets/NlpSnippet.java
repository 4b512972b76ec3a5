// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets;

import com.draralio.testengine.constants.NlpSnippetResult;
import com.draralio.testengine.entity.Platform;
import com.draralio.testengine.nlpsnippets.constants.ErrorCodes;
import com.draralio.testengine.nlpsnippets.mobile.recorder.MobileElement;

import io.appium.java_client.AppiumBy;
import io.appium.java_client.NoSuchContextException;

import java.time.Duration;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * The base of every snippet: it holds what the caller sets, runs the step and turns any failure
 * into FAILED with the driver's own message (which carries the Selenium/Appium details the agent
 * parses) and an error code.
 */
@Log4j2
@Getter
@Setter
public abstract class NlpSnippet implements INLPSnippet {
  protected RemoteWebDriver driver;
  protected String errorMessage;
  protected ErrorCodes errorCode;
  protected Object actualValue;
  protected Object alternativeValue;
  /** One entry: the element the step acts on. */
  protected Map<String, ElementSearchCriteria> elementPropertiesEntityMap;
  /** The step's test data; one entry unless the step names its keys. */
  protected Map<String, String> testDataPropertiesEntityMap;
  protected Platform platform;
  protected ElementSearchCriteria elementSearchCriteria;
  protected Integer index;
  protected String webViewName;
  protected String keys;
  protected MobileElement webElement;
  /** Seconds to wait for the element; none means it must be there already. */
  protected Long timeout;
  protected Long globalElementTimeOut;

  /**
   * Never null and never throws.
   */
  @Override
  public NlpSnippetResult run() {
    errorMessage = null;
    errorCode = null;
    if (driver == null) {
      errorCode = ErrorCodes.DRIVER_NOT_FOUND;
      errorMessage = "No driver session to run " + getClass().getSimpleName() + " on";
      return NlpSnippetResult.FAILED;
    }
    try {
      execute();
      return NlpSnippetResult.SUCCESS;
    } catch (SnippetFailure e) {
      errorCode = e.code;
      errorMessage = e.getMessage();
    } catch (Exception e) {
      errorCode = codeOf(e);
      errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
    }
    log.debug("{} failed: {}", getClass().getSimpleName(), errorMessage);
    return NlpSnippetResult.FAILED;
  }

  protected abstract void execute() throws Exception;

  protected static SnippetFailure failure(ErrorCodes code, String message) {
    return new SnippetFailure(code, message);
  }

  private static ErrorCodes codeOf(Exception e) {
    if (e instanceof NoSuchContextException) {
      return ErrorCodes.CONTEXT_NOT_FOUND;
    }
    if (e instanceof NoSuchElementException || e instanceof org.openqa.selenium.TimeoutException) {
      return ErrorCodes.ELEMENT_NOT_FOUND;
    }
    if (e instanceof NoSuchWindowException) {
      return ErrorCodes.WINDOW_HANDLE_NOT_FOUND;
    }
    if (e instanceof NumberFormatException || e instanceof IllegalArgumentException) {
      return ErrorCodes.INVALID_TEST_DATA;
    }
    return ErrorCodes.COMMAND_FAILED;
  }

  /**
   * The element criteria the caller set through the element properties map.
   */
  protected ElementSearchCriteria elementCriteria() throws SnippetFailure {
    if (elementPropertiesEntityMap == null || elementPropertiesEntityMap.isEmpty()) {
      throw failure(ErrorCodes.INVALID_TEST_DATA, "No element given");
    }
    return elementPropertiesEntityMap.values().iterator().next();
  }

  /**
   * The test data under the key, or the only value when the map has no such key.
   */
  protected String testData(String key) {
    if (testDataPropertiesEntityMap == null || testDataPropertiesEntityMap.isEmpty()) {
      return null;
    }
    if (key != null && testDataPropertiesEntityMap.containsKey(key)) {
      return testDataPropertiesEntityMap.get(key);
    }
    return testDataPropertiesEntityMap.values().iterator().next();
  }

  protected String testData() {
    return testData(null);
  }

  /**
   * UiAutomator2 has no "name" strategy, so on Android a name is looked for in the text and the
   * content description.
   */
  protected By by(ElementSearchCriteria criteria) throws SnippetFailure {
    if (criteria == null || criteria.getFindByType() == null || criteria.getByValue() == null) {
      throw failure(ErrorCodes.INVALID_TEST_DATA, "No locator given");
    }
    String value = criteria.getByValue();
    return switch (criteria.getFindByType()) {
      case XPATH -> By.xpath(value);
      case ID, RESOURCE_ID -> AppiumBy.id(value);
      case ACCESSIBILITY_ID -> AppiumBy.accessibilityId(value);
      case CLASS_NAME -> AppiumBy.className(value);
      case NAME -> platform == Platform.Android
          ? By.xpath("//*[@text=" + xpathLiteral(value) + " or @content-desc=" + xpathLiteral(value) + "]")
          : AppiumBy.name(value);
    };
  }

  /**
   * Waits up to the timeout when one is set (the Windows steps), else looks once.
   */
  protected WebElement findElement(By by) {
    Long seconds = timeout != null ? timeout : globalElementTimeOut;
    if (seconds == null || seconds <= 0) {
      return driver.findElement(by);
    }
    return new WebDriverWait(driver, Duration.ofSeconds(seconds))
        .ignoring(WebDriverException.class)
        .until(ExpectedConditions.presenceOfElementLocated(by));
  }

  /**
   * An XPath 1.0 string literal for the value, with concat() when it holds both kinds of quote.
   */
  protected static String xpathLiteral(String value) {
    if (!value.contains("'")) {
      return "'" + value + "'";
    }
    if (!value.contains("\"")) {
      return "\"" + value + "\"";
    }
    return "concat('" + value.replace("'", "', \"'\", '") + "')";
  }

  /**
   * A failure the snippet itself detected, with its code.
   */
  protected static class SnippetFailure extends Exception {
    private final ErrorCodes code;

    SnippetFailure(ErrorCodes code, String message) {
      super(message);
      this.code = code;
    }
  }
}
