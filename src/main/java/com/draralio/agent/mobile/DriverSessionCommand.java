/*
 * Base for the platform-specific session commands. Shared helpers build the one-entry property
 * maps snippets read, run a snippet while wrapping anything it throws, and take a screenshot from
 * the driver stored under a session id. Each action takes that session id first. Subclasses supply
 * the abstract actions and may override the defaulted ones, which otherwise fail with an
 * AppiumCommandExecutionException carrying an UnsupportedOperationException cause.
 */
package com.draralio.agent.mobile;

import com.draralio.agent.dto.LocatorValuesDTO;
import com.draralio.agent.exception.AppiumCommandExecutionException;
import com.draralio.agent.request.InstallAppRequest;
import com.draralio.agent.request.ScanImageRequest;
import com.draralio.agent.request.TapPoint;
import com.draralio.agent.services.ImageCompressionService;
import com.draralio.testengine.constants.NlpSnippetResult;
import com.draralio.testengine.entity.DraralioLabType;
import com.draralio.testengine.entity.Platform;
import com.draralio.testengine.exceptions.TestEngineException;
import com.draralio.testengine.nlpsnippets.ElementSearchCriteria;
import com.draralio.testengine.nlpsnippets.FindByType;
import com.draralio.testengine.nlpsnippets.INLPSnippet;
import com.draralio.testengine.nlpsnippets.constants.ErrorCodes;
import com.draralio.testengine.nlpsnippets.mobile.recorder.MobileElement;
import com.draralio.testengine.nlpsnippets.mobile.recorder.pagesource.PageElementsNlpSnippet;
import com.draralio.testengine.nlpsnippets.model.WebViewContext;
import com.draralio.testengine.nlpsnippets.model.WebViewWindowHandles;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openqa.selenium.OutputType;
import org.openqa.selenium.ScreenOrientation;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The actions an inspector or recorder runs on a driver session, each through one NLP snippet.
 * Sessions are looked up by id in the shared SessionContainer. The actions only the mobile
 * command has answer "not supported" here.
 */
public abstract class DriverSessionCommand {
  /**
   * Key under which createElementPropertiesMap stores the search criteria.
   */
  private static final String ELEMENT_KEY = "element";
  /**
   * Default key of the test-data map when a caller names none.
   */
  private static final String TEST_DATA_KEY = "test-data";

  /**
   * Field injection fills this only when the subclass instance is a Spring-managed bean; being
   * protected, subclasses read sessions through it too.
   */
  @Autowired
  protected SessionContainer sessionContainer;

  /**
   * Private, so only pageScreenshot here uses it.
   */
  @Autowired
  private ImageCompressionService imageCompressionService;

  /**
   * A snippet reports its own failures as FAILED; only something escaping it becomes a
   * TestEngineException.
   */
  protected NlpSnippetResult runNlpSnippet(INLPSnippet snippet) throws TestEngineException {
    // Errors are not caught here and leave the method unchanged.
    try {
      return snippet.run();
    } catch (RuntimeException e) {
      // The snippet's simple class name leads the message and the RuntimeException stays as the
      // cause, so the stack trace shows where it began.
      throw new TestEngineException(snippet.getClass().getSimpleName() + " failed: " + e.getMessage(), e);
    }
  }

  protected Map<String, ElementSearchCriteria> createElementPropertiesMap(FindByType findByType, String value) {
    Map<String, ElementSearchCriteria> map = new HashMap<>();
    // A new mutable HashMap is returned on each call, so a caller can add more criteria without
    // touching other maps.
    map.put(ELEMENT_KEY, new ElementSearchCriteria(findByType, value));
    return map;
  }

  protected Map<String, String> createTestDataPropertiesMap(String value) {
    // Delegates with the "test-data" key, so createTestDataPropertiesMap("abc") yields
    // {test-data=abc}.
    return createTestDataPropertiesMap(value, TEST_DATA_KEY);
  }

  protected Map<String, String> createTestDataPropertiesMap(String value, String key) {
    Map<String, String> map = new HashMap<>();
    // A null value is stored as is; HashMap accepts it.
    map.put(key, value);
    return map;
  }

  /**
   * The session's screen as a PNG data URL; compressed, a low-quality JPEG one.
   */
  public String pageScreenshot(String sessionId, boolean compress) throws AppiumCommandExecutionException {
    RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
    // A session id with no stored driver ends here with DRIVER_NOT_FOUND, before any call to the
    // device.
    if (remoteWebDriver == null) {
      throw new AppiumCommandExecutionException(sessionId, "Driver for session id " + sessionId + " not found",
          ErrorCodes.DRIVER_NOT_FOUND);
    }
    try {
      // The driver returns bare base64; the prefix turns it into a data URL, which is what the
      // compression service receives.
      String screenshot = "data:image/png;base64," + remoteWebDriver.getScreenshotAs(OutputType.BASE64);
      return compress ? imageCompressionService.compressImage(screenshot) : screenshot;
    } catch (RuntimeException e) {
      throw new AppiumCommandExecutionException(sessionId, "Failed to take screenshot : " + e.getMessage(), e);
    }
  }

  /**
   * Subclasses implement each of the actions from here to openApp for their platform, all keyed by
   * the session id first.
   */
  public abstract void tap(String sessionId, TapPoint tapPoint) throws AppiumCommandExecutionException;

  public abstract void swipe(String sessionId, List<TapPoint> tapPoints) throws AppiumCommandExecutionException;

  public abstract void tapOnElement(String sessionId, MobileElement mobileElement) throws AppiumCommandExecutionException;

  public abstract void clearElement(String sessionId, MobileElement mobileElement) throws AppiumCommandExecutionException;

  public abstract void sendKeys(String sessionId, MobileElement mobileElement, String keys)
      throws AppiumCommandExecutionException;

  public abstract MobileElement pageSourceElements(String sessionId, Platform platform)
      throws AppiumCommandExecutionException;

  public abstract MobileElement pageSourceElementsWithoutContexts(String sessionId, Platform platform)
      throws AppiumCommandExecutionException;

  public abstract List<String> findAllOpenedApplications(String sessionId) throws AppiumCommandExecutionException;

  public abstract RemoteWebDriver switchToApplicationWithName(String sessionId, String applicationName,
      URL remoteServerURL, URL winAppDriverURL) throws AppiumCommandExecutionException;

  /**
   * Declares Exception as a whole, so callers must handle any checked exception, unlike the
   * actions around it.
   */
  public abstract void scanImage(String sessionId, DraralioLabType draralioLabType, ScanImageRequest scanImageRequest)
      throws Exception;

  /**
   * Takes the driver itself besides the session id, so a caller that already holds it passes it
   * in.
   */
  public abstract PageElementsNlpSnippet runPageSourceNLPSnippet(String sessionId, RemoteWebDriver remoteWebDriver,
      Platform platform) throws AppiumCommandExecutionException;

  public abstract void back(String sessionId) throws AppiumCommandExecutionException;

  public abstract List<MobileElement> findElements(String sessionId, Platform platform,
      ElementSearchCriteria elementSearchCriteria) throws AppiumCommandExecutionException;

  public abstract LocatorValuesDTO getUniqueXpath(String sessionId, Platform platform, MobileElement mobileElement)
      throws AppiumCommandExecutionException;

  /**
   * The four findElementByIndex actions share one parameter list of criteria, index and web view
   * name, and differ only in the action named.
   */
  public abstract void findElementByIndexAndTap(String sessionId, Platform platform,
      ElementSearchCriteria elementSearchCriteria, Integer index, String webViewName)
      throws AppiumCommandExecutionException;

  public abstract void findElementByIndexAndSendKey(String sessionId, Platform platform,
      ElementSearchCriteria elementSearchCriteria, Integer index, String keys, String webViewName)
      throws AppiumCommandExecutionException;

  public abstract void findElementByIndexAndClear(String sessionId, Platform platform,
      ElementSearchCriteria elementSearchCriteria, Integer index, String webViewName)
      throws AppiumCommandExecutionException;

  public abstract void findElementByIndexAndDoubleTap(String sessionId, Platform platform,
      ElementSearchCriteria elementSearchCriteria, Integer index, String webViewName)
      throws AppiumCommandExecutionException;

  public abstract void doubleTapOnCoordinates(String sessionId, String testData) throws AppiumCommandExecutionException;

  public abstract void changeOrientation(String sessionId) throws AppiumCommandExecutionException;

  public abstract ScreenOrientation getOrientation(String sessionId) throws AppiumCommandExecutionException;

  public abstract Set<WebViewContext> findAllWebViews(String sessionId) throws AppiumCommandExecutionException;

  public abstract List<WebViewWindowHandles> findAllWindowHandles(String sessionId)
      throws AppiumCommandExecutionException;

  public abstract void switchToWebview(String sessionId, String webview) throws AppiumCommandExecutionException;

  public abstract void SwitchToWindowHandle(String sessionId, String windowHandle, String contextName)
      throws AppiumCommandExecutionException;

  /**
   * Unlike the other actions, it declares no checked exception and takes the device's unique id as
   * well as the session id.
   */
  public abstract void installApp(String sessionId, InstallAppRequest installAppRequest, String uniqueId);

  public abstract void openApp(String sessionId, String packageName, String activityName, String bundleId)
      throws AppiumCommandExecutionException;

  /**
   * The defaults from here to getElementScreenshort throw instead of returning, so a subclass
   * supports an action only by overriding it.
   */
  public void hideKeyBoard(String sessionId, Platform platform) throws AppiumCommandExecutionException {
    throw notSupported(sessionId, "Hide keyboard");
  }

  public void goToHome(String sessionId) throws AppiumCommandExecutionException {
    throw notSupported(sessionId, "Go to home");
  }

  public MobileElement pageSourceElementsWithContextsAndHandle(String sessionId, Platform platform, String contextName,
      String windowHandleTitle) throws AppiumCommandExecutionException {
    throw notSupported(sessionId, "Page source of a context");
  }

  public LocatorValuesDTO getUniquePredicateString(String sessionId, Platform platform, MobileElement mobileElement)
      throws AppiumCommandExecutionException {
    throw notSupported(sessionId, "Predicate string");
  }

  public LocatorValuesDTO getUniqueIOSChain(String sessionId, Platform platform, MobileElement mobileElement)
      throws AppiumCommandExecutionException {
    throw notSupported(sessionId, "Class chain");
  }

  public String getElementScreenshort(String sessionId, Platform platform, MobileElement mobileElement)
      throws AppiumCommandExecutionException {
    throw notSupported(sessionId, "Element screenshot");
  }

  /**
   * Builds but does not throw, so each caller writes throw notSupported(...) and the compiler sees
   * the method end there, even where a value is due. For "Go to home" the message is "Go to home
   * is not supported on this platform", shared by the exception and its
   * UnsupportedOperationException cause.
   */
  private static AppiumCommandExecutionException notSupported(String sessionId, String action) {
    String message = action + " is not supported on this platform";
    return new AppiumCommandExecutionException(sessionId, message, new UnsupportedOperationException(message));
  }
}
