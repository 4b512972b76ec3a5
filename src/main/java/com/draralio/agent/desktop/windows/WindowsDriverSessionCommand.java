/*
 * Carries out Windows desktop driver commands by looking up the session's RemoteWebDriver in the
 * shared SessionContainer map, filling in a new NLP snippet object for each call, and running it
 * through the inherited runNlpSnippet. When a snippet reports FAILED, the method throws a plain
 * Exception with the snippet's error message; the method's own catch logs it and rewraps it as
 * AppiumCommandExecutionException with the session id. Element commands locate by the element's
 * XPath and apply setTimeouts, while index commands pass search criteria and an index instead.
 * Mobile-only commands either throw, have empty bodies, or return null.
 */
package com.draralio.agent.desktop.windows;

import com.draralio.agent.dto.LocatorValuesDTO;
import com.draralio.agent.exception.AppiumCommandExecutionException;
import com.draralio.agent.mobile.DriverSessionCommand;
import com.draralio.agent.mobile.SessionContainer;
import com.draralio.agent.request.InstallAppRequest;
import com.draralio.agent.request.ScanImageRequest;
import com.draralio.agent.request.TapPoint;
import com.draralio.testengine.constants.NlpSnippetResult;
import com.draralio.testengine.entity.Platform;
import com.draralio.testengine.entity.DraralioLabType;
import com.draralio.testengine.exceptions.TestEngineException;
import com.draralio.testengine.nlpsnippets.ElementSearchCriteria;
import com.draralio.testengine.nlpsnippets.FindByType;
import com.draralio.testengine.nlpsnippets.NlpSnippet;
import com.draralio.testengine.nlpsnippets.desktop.windows.ClearElementNlpSnippet;
import com.draralio.testengine.nlpsnippets.desktop.windows.FindElementByIndexAndClearNlpSnippet;
import com.draralio.testengine.nlpsnippets.desktop.windows.FindElementByIndexAndSendKeysNlpSnippet;
import com.draralio.testengine.nlpsnippets.desktop.windows.FindElementByIndexAndTapNlpSnippet;
import com.draralio.testengine.nlpsnippets.desktop.windows.FindElementsNlpSnippet;
import com.draralio.testengine.nlpsnippets.desktop.windows.PageElementsNlpSnippet;
import com.draralio.testengine.nlpsnippets.desktop.windows.SendKeysNlpSnippet;
import com.draralio.testengine.nlpsnippets.desktop.windows.app.FindAllOpenedApplicationsNlpSnippet;
import com.draralio.testengine.nlpsnippets.desktop.windows.app.SwitchToSelectedApplicationNlpSnippet;
import com.draralio.testengine.nlpsnippets.desktop.windows.click.ClickOnElementNlpSnippet;
import com.draralio.testengine.nlpsnippets.mobile.recorder.MobileElement;
import com.draralio.testengine.nlpsnippets.model.WebViewContext;
import com.draralio.testengine.nlpsnippets.model.WebViewWindowHandles;

import java.net.URL;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.openqa.selenium.ScreenOrientation;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class WindowsDriverSessionCommand extends DriverSessionCommand {

  private static final Logger log = LogManager.getLogger(WindowsDriverSessionCommand.class);

  /**
   * Maps session ids to live drivers; every method here looks up the driver by session id and
   * hands whatever the lookup returns straight to the snippet.
   */
  private final SessionContainer sessionContainer;

  /**
   * Finds the element by its XPath and passes the keys as test-data properties rather than element
   * properties. Any exception thrown inside the try, including a NullPointerException when
   * mobileElement is null, comes out as AppiumCommandExecutionException.
   */
  @Override
  public void sendKeys(String sessionId, MobileElement mobileElement, String keys) throws AppiumCommandExecutionException {
    try {
      RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
      SendKeysNlpSnippet sendKeysNlpSnippet = new SendKeysNlpSnippet();
      sendKeysNlpSnippet.setElementPropertiesEntityMap(createElementPropertiesMap(FindByType.XPATH, mobileElement.getXpath()));
      sendKeysNlpSnippet.setTestDataPropertiesEntityMap(createTestDataPropertiesMap(keys));
      setTimeouts(sendKeysNlpSnippet);
      sendKeysNlpSnippet.setDriver(remoteWebDriver);
      NlpSnippetResult result = runNlpSnippet(sendKeysNlpSnippet);
      // Only FAILED counts as an error; any other result returns normally. The plain Exception
      // below exists only to reach the catch, which logs it again with its stack trace and wraps
      // it.
      if (NlpSnippetResult.FAILED.equals(result)) {
        log.error(sendKeysNlpSnippet.getErrorMessage());
        throw new Exception("Failed to send keys to element  : " + sendKeysNlpSnippet.getErrorMessage());
      }
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new AppiumCommandExecutionException(sessionId, e.getMessage(), e);
    }
  }

  /**
   * Reads the full element tree for the session, with the page source XML attached to the root
   * element.
   */
  @Override
  public MobileElement pageSourceElements(String sessionId, Platform platform) throws AppiumCommandExecutionException {
    RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
    return getPageSourceElements(sessionId, remoteWebDriver, platform);
  }

  /**
   * Follows exactly the same path as pageSourceElements, so both methods return the same tree for
   * the same session.
   */
  @Override
  public MobileElement pageSourceElementsWithoutContexts(String sessionId, Platform platform) throws AppiumCommandExecutionException {
    RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
    return getPageSourceElements(sessionId, remoteWebDriver, platform);
  }

  /**
   * On success returns the snippet's list of application contexts exactly as the snippet filled it
   * in.
   */
  @Override
  public List<String> findAllOpenedApplications(String sessionId) throws AppiumCommandExecutionException {
    try {
      RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
      FindAllOpenedApplicationsNlpSnippet applicationsNlpSnippet = new FindAllOpenedApplicationsNlpSnippet();
      applicationsNlpSnippet.setDriver(remoteWebDriver);
      NlpSnippetResult result = runNlpSnippet(applicationsNlpSnippet);
      if (NlpSnippetResult.FAILED.equals(result)) {
        log.error(applicationsNlpSnippet.getErrorMessage());
        throw new Exception("Failed to get the application  : " + applicationsNlpSnippet.getErrorMessage());
      }
      return applicationsNlpSnippet.getApplicationContexts();
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new AppiumCommandExecutionException(sessionId, e.getMessage(), e);
    }

  }


  /**
   * Both server URLs go to the snippet, and the method returns the driver the snippet ends up
   * holding. sessionContainer is not updated here, so the map keeps the old driver for this
   * session id unless the caller stores the returned one.
   */
  @Override
  public RemoteWebDriver switchToApplicationWithName(String sessionId, String applicationName, URL remoteServerURL, URL winAppDriverURL) throws AppiumCommandExecutionException {
    try {
      RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
      SwitchToSelectedApplicationNlpSnippet switchApplicationNlpSnippet = new SwitchToSelectedApplicationNlpSnippet();
      switchApplicationNlpSnippet.setDriver(remoteWebDriver);
      switchApplicationNlpSnippet.setRemoteServerURL(remoteServerURL);
      switchApplicationNlpSnippet.setWinAppDriverUrl(winAppDriverURL);
      switchApplicationNlpSnippet.setApplicationName(applicationName);
      NlpSnippetResult result = runNlpSnippet(switchApplicationNlpSnippet);
      if (NlpSnippetResult.FAILED.equals(result)) {
        log.error(switchApplicationNlpSnippet.getErrorMessage());
        throw new Exception("Failed to switch to application '" + applicationName + "' : " + switchApplicationNlpSnippet.getErrorMessage());
      }
      return switchApplicationNlpSnippet.getRemoteWebDriver();
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new AppiumCommandExecutionException(sessionId, e.getMessage(), e);
    }
  }

  /**
   * The body is empty, so the call returns without doing anything and never throws.
   */
  @Override
  public void scanImage(String sessionId, DraralioLabType draralioLabType, ScanImageRequest scanImageRequest) throws Exception {
  }

  /**
   * UnsupportedOperationException is unchecked, so it reaches the caller unwrapped rather than as
   * AppiumCommandExecutionException.
   */
  @Override
  public void installApp(String sessionId, InstallAppRequest installAppRequest, String uniqueId) {
    throw new UnsupportedOperationException();
  }

  /**
   * Throws the same unwrapped UnsupportedOperationException as installApp.
   */
  @Override
  public void openApp(String sessionId, String packageName, String activityName, String bundleId) throws AppiumCommandExecutionException {
    throw new UnsupportedOperationException();
  }


  /**
   * The snippet's actual value is the root MobileElement and its alternative value is the page
   * source string, which is stored on that root. The casts and the setter run outside any try, so
   * a null or differently typed value surfaces as an unchecked exception and not as
   * AppiumCommandExecutionException.
   */
  public MobileElement getPageSourceElements(String sessionId, RemoteWebDriver remoteWebDriver, Platform platform) throws AppiumCommandExecutionException {
    PageElementsNlpSnippet pageElementsNlpSnippet = runPageSourceNLPSnippet(sessionId, remoteWebDriver, platform);
    MobileElement mobileElement = (MobileElement) pageElementsNlpSnippet.getActualValue();
    mobileElement.setPageSourceXML((String) pageElementsNlpSnippet.getAlternativeValue());
    return mobileElement;
  }

  /**
   * Returns the whole snippet rather than just its value, so callers can read both the actual
   * value and the alternative value.
   */
  @Override
  public PageElementsNlpSnippet runPageSourceNLPSnippet(String sessionId, RemoteWebDriver remoteWebDriver, Platform platform) throws AppiumCommandExecutionException {
    try {
      PageElementsNlpSnippet pageElementsNlpSnippet = new PageElementsNlpSnippet();
      pageElementsNlpSnippet.setDriver(remoteWebDriver);
      pageElementsNlpSnippet.setPlatform(platform);
      NlpSnippetResult result = runNlpSnippet(pageElementsNlpSnippet);
      // result.equals is called on the result itself, so a null result throws
      // NullPointerException, which the catch below also wraps.
      if (result.equals(NlpSnippetResult.FAILED)) {
        log.error(pageElementsNlpSnippet.getErrorMessage());
        throw new Exception("Failed to fetch page elements  : " + pageElementsNlpSnippet.getErrorMessage());
      }
      return pageElementsNlpSnippet;
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new AppiumCommandExecutionException(sessionId, e.getMessage(), e);
    }
  }

  /**
   * Clears the element found by its XPath, with the same 10 timeouts as sendKeys.
   */
  @Override
  public void clearElement(String sessionId, MobileElement mobileElement) throws AppiumCommandExecutionException {
    try {
      RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
      ClearElementNlpSnippet clearElementNlpSnippet = new ClearElementNlpSnippet();
      clearElementNlpSnippet.setElementPropertiesEntityMap(createElementPropertiesMap(FindByType.XPATH, mobileElement.getXpath()));
      clearElementNlpSnippet.setDriver(remoteWebDriver);
      setTimeouts(clearElementNlpSnippet);
      NlpSnippetResult result = runNlpSnippet(clearElementNlpSnippet);
      if (NlpSnippetResult.FAILED.equals(result)) {
        log.error(clearElementNlpSnippet.getErrorMessage());
        throw new Exception("Failed to clear Element  : " + clearElementNlpSnippet.getErrorMessage());
      }
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new AppiumCommandExecutionException(sessionId, e.getMessage(), e);
    }
  }

  /**
   * The cast to List<MobileElement> is unchecked because of type erasure, so an element of the
   * wrong type fails only when the caller reads it, not here.
   */
  @Override
  public List<MobileElement> findElements(String sessionId, Platform platform, ElementSearchCriteria elementSearchCriteria) throws AppiumCommandExecutionException {
    try {
      RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
      FindElementsNlpSnippet findElementsNlpSnippet = new FindElementsNlpSnippet();
      findElementsNlpSnippet.setDriver(remoteWebDriver);
      findElementsNlpSnippet.setPlatform(platform);
      findElementsNlpSnippet.setElementSearchCriteria(elementSearchCriteria);
      NlpSnippetResult result = runNlpSnippet(findElementsNlpSnippet);
      if (result.equals(NlpSnippetResult.FAILED)) {
        log.error(findElementsNlpSnippet.getErrorMessage());
        throw new Exception("Failed to fetch searched elements  : " + findElementsNlpSnippet.getErrorMessage());
      }
      // Returns the snippet's actual value as the search result list.
      return (List<MobileElement>) findElementsNlpSnippet.getActualValue();
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new AppiumCommandExecutionException(sessionId, e.getMessage(), e);
    }
  }

  /**
   * The snippet picks the match at the given index from the elements that fit the criteria.
   * setTimeouts is not called for the index-based commands.
   */
  @Override
  public void findElementByIndexAndClear(String sessionId, Platform platform, ElementSearchCriteria elementSearchCriteria, Integer index, String webviewName) throws AppiumCommandExecutionException {
    try {
      RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
      FindElementByIndexAndClearNlpSnippet findElementByIndexAndClearNlpSnippet = new FindElementByIndexAndClearNlpSnippet();
      findElementByIndexAndClearNlpSnippet.setDriver(remoteWebDriver);
      findElementByIndexAndClearNlpSnippet.setElementSearchCriteria(elementSearchCriteria);
      findElementByIndexAndClearNlpSnippet.setIndex(index);
      findElementByIndexAndClearNlpSnippet.setPlatform(platform);
      NlpSnippetResult result = runNlpSnippet(findElementByIndexAndClearNlpSnippet);
      if (result.equals(NlpSnippetResult.FAILED)) {
        log.error(findElementByIndexAndClearNlpSnippet.getErrorMessage());
        throw new Exception("Failed to find element by index and clear : " + findElementByIndexAndClearNlpSnippet.getErrorMessage());
      }
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new AppiumCommandExecutionException(sessionId, e.getMessage(), e);
    }
  }
  /**
   * Throws the checked AppiumCommandExecutionException directly, with an
   * UnsupportedOperationException as its cause. Callers therefore get the same exception type as
   * for a failed command, unlike installApp.
   */
  @Override
  public void findElementByIndexAndDoubleTap(String sessionId, Platform platform, ElementSearchCriteria elementSearchCriteria, Integer index, String webViewName) throws AppiumCommandExecutionException {
    throw new AppiumCommandExecutionException(sessionId, "Double tap is not supported on Windows platform",
      new UnsupportedOperationException("Double tap is not supported on Windows platform"));
  }

  /**
   * Handled the same way as findElementByIndexAndDoubleTap: the checked exception is thrown
   * directly, with an UnsupportedOperationException cause.
   */
  @Override
  public void doubleTapOnCoordinates(String sessionId, String testData) throws AppiumCommandExecutionException {
    throw new AppiumCommandExecutionException(sessionId, "Double tap on coordinates is not supported on Windows platform",
      new UnsupportedOperationException("Double tap on coordinates is not supported on Windows platform"));
  }


  /**
   * Here the keys go through setKeys on the snippet, whereas sendKeys passes them as a test-data
   * properties map.
   */
  @Override
  public void findElementByIndexAndSendKey(String sessionId, Platform platform, ElementSearchCriteria elementSearchCriteria, Integer index, String keys, String webviewName) throws AppiumCommandExecutionException {
    try {
      RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
      FindElementByIndexAndSendKeysNlpSnippet snippet = new FindElementByIndexAndSendKeysNlpSnippet();
      snippet.setDriver(remoteWebDriver);
      snippet.setElementSearchCriteria(elementSearchCriteria);
      snippet.setIndex(index);
      snippet.setPlatform(platform);
      snippet.setKeys(keys);
      NlpSnippetResult result = runNlpSnippet(snippet);
      if (result.equals(NlpSnippetResult.FAILED)) {
        log.error(snippet.getErrorMessage());
        throw new Exception("Failed to find element by index and send key : " + snippet.getErrorMessage());
      }
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new AppiumCommandExecutionException(sessionId, e.getMessage(), e);
    }
  }

  /**
   * Same setup as findElementByIndexAndClear, but the snippet taps the chosen element instead of
   * clearing it.
   */
  @Override
  public void findElementByIndexAndTap(String sessionId, Platform platform, ElementSearchCriteria elementSearchCriteria, Integer index, String webviewName) throws AppiumCommandExecutionException {
    try {
      RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
      FindElementByIndexAndTapNlpSnippet snippet = new FindElementByIndexAndTapNlpSnippet();
      snippet.setDriver(remoteWebDriver);
      snippet.setElementSearchCriteria(elementSearchCriteria);
      snippet.setIndex(index);
      snippet.setPlatform(platform);
      NlpSnippetResult snippetResult = runNlpSnippet(snippet);
      if (snippetResult.equals(NlpSnippetResult.FAILED)) {
        log.error(snippet.getErrorMessage());
        throw new Exception("Failed to find element by index and tap : " + snippet.getErrorMessage());
      }
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new AppiumCommandExecutionException(sessionId, e.getMessage(), e);
    }
  }

  /**
   * Has an empty body, so a coordinate tap returns at once and does nothing.
   */
  @Override
  public void tap(String sessionId, TapPoint tapPoint) throws AppiumCommandExecutionException {
  }

  /**
   * Has an empty body; the tap points are ignored and the call never throws.
   */
  @Override
  public void swipe(String sessionId, List<TapPoint> tapPoints) throws AppiumCommandExecutionException {

  }

  /**
   * A FAILED result or a TestEngineException counts as a failure. A null session driver or a
   * missing XPath is not wrapped, because the setup sits outside the try.
   */
  @Override
  public void tapOnElement(String sessionId, MobileElement mobileElement) throws AppiumCommandExecutionException {
    RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
    ClickOnElementNlpSnippet clickNlpSnippet = new ClickOnElementNlpSnippet();
    clickNlpSnippet.setElementPropertiesEntityMap(createElementPropertiesMap(FindByType.XPATH, mobileElement.getXpath()));
    setTimeouts(clickNlpSnippet);
    clickNlpSnippet.setDriver(remoteWebDriver);
    try {
      // A FAILED result throws AppiumCommandExecutionException directly, carrying the snippet's
      // error code instead of a wrapped cause; this is the only method here that passes the error
      // code.
      if (NlpSnippetResult.FAILED.equals(runNlpSnippet(clickNlpSnippet))) {
        log.error(clickNlpSnippet.getErrorMessage());
        throw new AppiumCommandExecutionException(sessionId, "Failed to tap on element : " + clickNlpSnippet.getErrorMessage(),
            clickNlpSnippet.getErrorCode());
      }
    }  catch (TestEngineException ex) {
      log.error(ex.getMessage(), ex);
      throw new AppiumCommandExecutionException(sessionId, ex.getMessage(), ex);
    }
  }

  /**
   * Sets both the snippet timeout and the global element timeout to 10. Only the XPath-based
   * commands call it: sendKeys, clearElement and tapOnElement.
   */
  private void setTimeouts(NlpSnippet nlpSnippet) {
    nlpSnippet.setTimeout(10L);
    nlpSnippet.setGlobalElementTimeOut(10L);
  }

  /**
   * Always returns null, so callers must handle a missing locator result.
   */
  @Override
  public LocatorValuesDTO getUniqueXpath(String sessionId, Platform platform, MobileElement mobileElement) throws AppiumCommandExecutionException {
    return null;
  }

  /**
   * Has an empty body, so the orientation stays as it was.
   */
  @Override
  public void changeOrientation(String sessionId) throws AppiumCommandExecutionException {

  }

  /**
   * Always returns null rather than an orientation value.
   */
  @Override
  public ScreenOrientation getOrientation(String sessionId) throws AppiumCommandExecutionException {
    return null;
  }

  /**
   * Returns null, not an empty set, so callers must null-check before iterating.
   */
  @Override
  public Set<WebViewContext> findAllWebViews(String sessionId) throws AppiumCommandExecutionException {
    return null;
  }

  /**
   * Returns null, not an empty list, so callers must null-check before iterating.
   */
  @Override
  public List<WebViewWindowHandles> findAllWindowHandles(String sessionId) throws AppiumCommandExecutionException {
    return null;
  }

  /**
   * Has an empty body; the session stays in its current context.
   */
  @Override
  public void switchToWebview(String sessionId, String webView) throws AppiumCommandExecutionException {

  }

  /**
   * Has an empty body; the window handle and context name are ignored.
   */
  @Override
  public void SwitchToWindowHandle(String sessionId, String windowHandle, String contextName) throws AppiumCommandExecutionException {

  }

  /**
   * Has an empty body, so no back navigation is sent to the driver.
   */
  @Override
  public void back(String sessionId) throws AppiumCommandExecutionException {

  }

}
