/*
 * Runs recorder and inspector commands against live Appium mobile sessions by turning each request
 * into an NLP snippet and running it on the session's driver. Most public commands look up their
 * RemoteWebDriver in sessionContainer's session map by session id, fill a snippet with that driver
 * plus element, test-data or search inputs, and run it through the inherited runNlpSnippet. A
 * FAILED result or a thrown exception becomes an AppiumCommandExecutionException, usually carrying
 * the snippet's error code. Where Android and iOS need different snippets, the choice rests on
 * whether the driver's class is exactly AndroidDriver, and every other driver takes the iOS path.
 * Page-source reads also store the raw source in RawPageSourceCache, web-view element actions
 * switch into the named context and back to native afterwards, and app installs run on a
 * background thread that reports through sessionContainer's install-status map.
 */
package com.draralio.agent.mobile;

import com.draralio.agent.annotation.MobileTimeIt;
import com.draralio.agent.desktop.windows.WindowsDriverSessionCommand;
import com.draralio.agent.dto.AppInstallResponseDTO;
import com.draralio.agent.dto.LocatorValuesDTO;
import com.draralio.agent.exception.AppiumCommandExecutionException;
import com.draralio.agent.mobile.ios.IosDeviceService;
import com.draralio.agent.request.InstallAppRequest;
import com.draralio.agent.request.ScanImageRequest;
import com.draralio.agent.request.TapPoint;
import com.draralio.testengine.constants.NlpSnippetResult;
import com.draralio.testengine.entity.ApplicationType;
import com.draralio.testengine.entity.ExecutionLabType;
import com.draralio.testengine.entity.InstallStatus;
import com.draralio.testengine.entity.Platform;
import com.draralio.testengine.entity.DraralioLabType;
import com.draralio.testengine.exceptions.TestEngineException;
import com.draralio.testengine.nlpsnippets.ElementSearchCriteria;
import com.draralio.testengine.nlpsnippets.FindByType;
import com.draralio.testengine.nlpsnippets.INLPSnippet;
import com.draralio.testengine.nlpsnippets.mobile.mobilenative.android.generic.ChangeScreenOrientationNlpSnippet;
import com.draralio.testengine.nlpsnippets.mobile.mobilenative.android.generic.GetScreenOrientationNlpSnippet;
import com.draralio.testengine.nlpsnippets.mobile.mobilenative.android.generic.GoToHomeScreenNlpSnippet;
import com.draralio.testengine.nlpsnippets.mobile.mobilenative.android.switchnlps.ListWebViewsNlpSnippet;
import com.draralio.testengine.nlpsnippets.mobile.mobilenative.android.switchnlps.ListWindowHandlesNlpSnippet;
import com.draralio.testengine.nlpsnippets.mobile.mobilenative.android.switchnlps.SwitchToContextWithNameNlpSnippet;
import com.draralio.testengine.nlpsnippets.mobile.mobilenative.android.switchnlps.SwitchToNativeAppContextNlpSnippet;
import com.draralio.testengine.nlpsnippets.mobile.mobilenative.app.NativeInstallAppSnippet;
import com.draralio.testengine.nlpsnippets.mobile.mobilenative.app.OpenAppNlpSnippet;
import com.draralio.testengine.nlpsnippets.mobile.mobilenative.app.OpenAppUsingBundleIDNlpSnippet;
import com.draralio.testengine.nlpsnippets.mobile.mobilenative.ios.generic.GetUniqueIOSClassChain;
import com.draralio.testengine.nlpsnippets.mobile.mobilenative.ios.generic.GetUniquePredicateString;
import com.draralio.testengine.nlpsnippets.mobile.mobilenative.ios.generic.HideKeyboardNlpSnippet;
import com.draralio.testengine.nlpsnippets.mobile.mobilenative.android.switchnlps.SwitchToWindowByIndexNlpSnippet;
import com.draralio.testengine.nlpsnippets.mobile.mobilenative.scan.ScanImageNlpSnippet;
import com.draralio.testengine.nlpsnippets.mobile.mobilenative.tap.DoubleTapOnCoordinatesRelativeToScreen;
import com.draralio.testengine.nlpsnippets.mobile.recorder.ClearElementNlpSnippet;
import com.draralio.testengine.nlpsnippets.mobile.recorder.FindElementByIndexAndClearNlpSnippet;
import com.draralio.testengine.nlpsnippets.mobile.recorder.FindElementByIndexAndDoubleTapNlpSnippet;
import com.draralio.testengine.nlpsnippets.mobile.recorder.FindElementByIndexAndSendKeysNlpSnippet;
import com.draralio.testengine.nlpsnippets.mobile.recorder.FindElementByIndexAndTapNlpSnippet;
import com.draralio.testengine.nlpsnippets.mobile.recorder.FindElementsNlpSnippet;
import com.draralio.testengine.nlpsnippets.mobile.recorder.GetUniqueXpathSnippet;
import com.draralio.testengine.nlpsnippets.mobile.recorder.InspectorTapOnElement;
import com.draralio.testengine.nlpsnippets.mobile.recorder.MobileElement;
import com.draralio.testengine.nlpsnippets.mobile.recorder.MobileNavigateBackNlpSnippet;
import com.draralio.testengine.nlpsnippets.mobile.recorder.ScreenshotXpathSnippet;
import com.draralio.testengine.nlpsnippets.mobile.recorder.SendKeysNlpSnippet;
import com.draralio.testengine.nlpsnippets.mobile.recorder.SwipeNlpSnippet;
import com.draralio.testengine.nlpsnippets.mobile.recorder.TapPointNlpSnippet;
import com.draralio.testengine.nlpsnippets.mobile.recorder.pagesource.PageElementsNlpSnippet;
import com.draralio.testengine.nlpsnippets.mobile.recorder.pagesource.PageElementsNlpSnippetFactory;
import com.draralio.testengine.nlpsnippets.model.WebViewContext;
import com.draralio.testengine.nlpsnippets.model.WebViewWindowHandles;
import com.draralio.testengine.utilities.StringUtils;

import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.ios.IOSDriver;
import io.appium.java_client.windows.WindowsDriver;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.openqa.selenium.ScreenOrientation;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean extending DriverSessionCommand. sessionContainer, runNlpSnippet,
 * createElementPropertiesMap and both forms of createTestDataPropertiesMap are not declared here
 * and come from that superclass. This class adds only the three injected collaborators below, so
 * apart from them all session state it touches lives in sessionContainer.
 */
@Component
public class MobileDriverSessionCommand extends DriverSessionCommand {

  private static final Logger log = LogManager.getLogger(MobileDriverSessionCommand.class);

  /**
   * Read only by sendKeys, which hands the whole call over to it when the session's driver is
   * exactly a WindowsDriver.
   */
  private final WindowsDriverSessionCommand windowsDriverSessionCommand;

  /**
   * Read only by asyncInstallApp, for iOS native apps on the Hybrid lab, where the install goes to
   * the device by its id instead of through a snippet.
   */
  private final IosDeviceService iosDeviceService;

  /**
   * Raw page source cached per session and page source hash.
   */
  private final RawPageSourceCache rawPageSourceCache;

  /**
   * Taps one screen point. The agent's request TapPoint is copied, x and y only, into the test
   * engine's TapPoint of the same simple name, which is why the fully qualified name is needed.
   * The snippet is created before the try so its error code can still be read in the catch, even
   * when the failure came from the driver and not from the snippet's result.
   */
  @Override
  @MobileTimeIt(key = "Driver session command execution for tap", isSubProcess = true)
  public void tap(String sessionId, TapPoint tapPoint)
      throws AppiumCommandExecutionException {
    TapPointNlpSnippet tapPointNlpSnippet = new TapPointNlpSnippet();
    try {
      // A session id with no entry in the map gives null here, and that null is passed on to the
      // snippet as is.
      RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
      tapPointNlpSnippet.setTapPoint(new com.draralio.testengine.nlpsnippets.mobile.recorder.TapPoint(tapPoint.getX(), tapPoint.getY()));
      tapPointNlpSnippet.setDriver(remoteWebDriver);

      NlpSnippetResult result = runNlpSnippet(tapPointNlpSnippet);
      // A FAILED result is raised as a plain Exception inside the try. The catch below then wraps
      // it exactly like any driver exception, adding the session id and the snippet's error code.
      if (NlpSnippetResult.FAILED.equals(result)) {
        log.error(tapPointNlpSnippet.getErrorMessage());
        throw new Exception("Failed to tap at " + tapPoint + " : " + tapPointNlpSnippet.getErrorMessage());
      }
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new AppiumCommandExecutionException(sessionId, e.getMessage(), e, tapPointNlpSnippet.getErrorCode());
    }
  }

  /**
   * Swipes along the given points. Each request point is copied into the test engine's TapPoint
   * type, and the array is handed to the swipe snippet in list order, so the first element is
   * where the gesture starts.
   */
  @Override
  @MobileTimeIt(key = "Driver session command execution for swipe", isSubProcess = true)
  public void swipe(String sessionId, List<TapPoint> tapPoints)
      throws AppiumCommandExecutionException {
    SwipeNlpSnippet swipeNlpSnippet = new SwipeNlpSnippet();
    try {
      RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
      List<com.draralio.testengine.nlpsnippets.mobile.recorder.TapPoint> targetTapPoints = new ArrayList<>();
      for (TapPoint tapPoint : tapPoints) {
        targetTapPoints.add(new com.draralio.testengine.nlpsnippets.mobile.recorder.TapPoint(tapPoint.getX(), tapPoint.getY()));
      }
      // toArray fills the supplied two-slot array when the list holds at most two points, setting
      // the slot after the last point to null. With three points it allocates a new array of
      // length three instead. A one-point list therefore yields an array whose second slot is
      // null, and the array is never shorter than two.
      swipeNlpSnippet.setTapPoints(targetTapPoints.toArray(new com.draralio.testengine.nlpsnippets.mobile.recorder.TapPoint[2]));
      swipeNlpSnippet.setDriver(remoteWebDriver);

      NlpSnippetResult result = runNlpSnippet(swipeNlpSnippet);
      if (NlpSnippetResult.FAILED.equals(result)) {
        log.error(swipeNlpSnippet.getErrorMessage());
        // Unlike tap, a FAILED result here throws AppiumCommandExecutionException directly, built
        // from the message and error code but not the session id. The message reads the first two
        // input points, so callers are expected to pass at least two.
        throw new AppiumCommandExecutionException("Failed to swipe from " + tapPoints.get(0) + " to " + tapPoints.get(1) +
            " : " + swipeNlpSnippet.getErrorMessage(), swipeNlpSnippet.getErrorCode());
      }
    } catch (TestEngineException e) {
      // Only TestEngineException is caught and rewrapped here with the session id. Runtime
      // exceptions leave the method as they are.
      log.error(e.getMessage(), e);
      throw new AppiumCommandExecutionException(sessionId, e.getMessage(), e, swipeNlpSnippet.getErrorCode());
    }
  }

  /**
   * Taps the element found by its XPath. When the element carries a web-view name, the driver is
   * switched into that context first and switched back to native in the finally block, so the
   * session returns to the native context whether the tap succeeded or failed.
   */
  @Override
  @MobileTimeIt(key = "Driver session command execution for tap on element", isSubProcess = true)
  public void tapOnElement(String sessionId, MobileElement mobileElement)
      throws AppiumCommandExecutionException {
    InspectorTapOnElement mobileInspectorTapOnElement = new InspectorTapOnElement();
    try {
      RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
      // With no web-view name, no switch is made and the tap runs in whatever context the driver
      // is already in.
      if(mobileElement.getWebViewName() != null)
        switchToContextByName(remoteWebDriver, mobileElement);
      // Only the XPath is passed on as the element locator; the other fields of the MobileElement
      // play no part in the tap.
      mobileInspectorTapOnElement.setElementPropertiesEntityMap(createElementPropertiesMap(FindByType.XPATH,
          mobileElement.getXpath()));
      mobileInspectorTapOnElement.setDriver(remoteWebDriver);
      NlpSnippetResult result = runNlpSnippet(mobileInspectorTapOnElement);
      if (NlpSnippetResult.FAILED.equals(result)) {
        log.error(mobileInspectorTapOnElement.getErrorMessage());
        throw new Exception("Failed to tap on element  : " + mobileInspectorTapOnElement.getErrorMessage());
      }
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      // A failed context switch also lands here. It is wrapped with the tap snippet's error code,
      // not the switch snippet's.
      throw new AppiumCommandExecutionException(sessionId, e.getMessage(), e, mobileInspectorTapOnElement.getErrorCode());
    } finally {
      // The restore repeats the map lookup because the local driver variable is scoped to the try
      // block. If switching back throws, Java drops any exception already leaving the try or
      // catch. This one, which has no snippet error code, reaches the caller instead.
      if(mobileElement.getWebViewName() != null) {
        try {
          switchToNativeContext(sessionContainer.getSessionMap().get(sessionId), mobileElement);
        } catch (Exception e) {
          log.error(e.getMessage(), e);
          throw new AppiumCommandExecutionException(sessionId, e.getMessage(), e);
        }
      }
    }
  }

  /**
   * Switches the driver into the context named by the element's web-view name, which is passed as
   * the snippet's only test data. A FAILED result throws AppiumCommandExecutionException without a
   * session id. The element actions that call this catch it as an Exception and rewrap it with the
   * session id.
   */
  @MobileTimeIt(key = "Driver session command execution for switch to name context", isSubProcess = true)
  private void switchToContextByName(RemoteWebDriver remoteWebDriver, MobileElement mobileElement) throws Exception {
    SwitchToContextWithNameNlpSnippet switchToContext = new SwitchToContextWithNameNlpSnippet();
    switchToContext.setTestDataPropertiesEntityMap(createTestDataPropertiesMap(mobileElement.getWebViewName()));

    switchToContext.setDriver(remoteWebDriver);
    NlpSnippetResult result = runNlpSnippet(switchToContext);
    if (NlpSnippetResult.FAILED.equals(result)) {
      log.error(switchToContext.getErrorMessage());
      throw new AppiumCommandExecutionException("Failed to Switch to context  : " + switchToContext.getErrorMessage(), switchToContext.getErrorCode());
    }
  }

  /**
   * Returns the driver to the native app context. The snippet needs only the driver, with no test
   * data. A FAILED result throws AppiumCommandExecutionException without a session id, and the
   * calling finally blocks rewrap it with the session id.
   */
  @MobileTimeIt(key = "Driver session command execution for switch to native context", isSubProcess = true)
  private void switchToNativeContext(RemoteWebDriver remoteWebDriver, MobileElement mobileElement) throws Exception {
    SwitchToNativeAppContextNlpSnippet switchToContext = new SwitchToNativeAppContextNlpSnippet();

    switchToContext.setDriver(remoteWebDriver);
    NlpSnippetResult result = runNlpSnippet(switchToContext);
    if (NlpSnippetResult.FAILED.equals(result)) {
      log.error(switchToContext.getErrorMessage());
      throw new AppiumCommandExecutionException("Failed to Switch to back to native context  : " + switchToContext.getErrorMessage(), switchToContext.getErrorCode());
    }
  }

  /**
   * Clears the element found by its XPath. It follows the same context switch and restore flow as
   * tapOnElement, and the error code in the wrapped exception comes from the clear snippet.
   */
  @Override
  @MobileTimeIt(key = "Driver session command execution for clear element", isSubProcess = true)
  public void clearElement(String sessionId, MobileElement mobileElement)
      throws AppiumCommandExecutionException {
    ClearElementNlpSnippet clearElementNlpSnippet = new ClearElementNlpSnippet();
    try {
      RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
      if(mobileElement.getWebViewName() != null)
        switchToContextByName(remoteWebDriver, mobileElement);
      clearElementNlpSnippet.setElementPropertiesEntityMap(createElementPropertiesMap(FindByType.XPATH,
          mobileElement.getXpath()));
      clearElementNlpSnippet.setDriver(remoteWebDriver);

      NlpSnippetResult result = runNlpSnippet(clearElementNlpSnippet);
      if (NlpSnippetResult.FAILED.equals(result)) {
        log.error(clearElementNlpSnippet.getErrorMessage());
        throw new Exception("Failed to clear element  : " + clearElementNlpSnippet.getErrorMessage());
      }
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new AppiumCommandExecutionException(sessionId, e.getMessage(), e, clearElementNlpSnippet.getErrorCode());
    } finally {
      if(mobileElement.getWebViewName() != null) {
        try {
          switchToNativeContext(sessionContainer.getSessionMap().get(sessionId), mobileElement);
        } catch (Exception e) {
          log.error(e.getMessage(), e);
          throw new AppiumCommandExecutionException(sessionId, e.getMessage(), e);
        }
      }
    }
  }

  /**
   * Types keys into the element found by its XPath, with the same web-view switch and restore as
   * tapOnElement. The keys travel as the snippet's test data, separate from the element-property
   * map that holds the locator.
   */
  @Override
  @MobileTimeIt(key = "Driver session command execution for send keys", isSubProcess = true)
  public void sendKeys(String sessionId, MobileElement mobileElement, String keys)
      throws AppiumCommandExecutionException {
    SendKeysNlpSnippet sendKeysNlpSnippet = new SendKeysNlpSnippet();
    try {
      RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
      // This is an exact class match, so only a driver whose runtime class is WindowsDriver itself
      // is delegated, and a subclass instance would take the mobile path below. The early return
      // still passes through the finally block.
      if (remoteWebDriver.getClass().equals(WindowsDriver.class)) {
        windowsDriverSessionCommand.sendKeys(sessionId, mobileElement, keys);
        return;
      }
      if(mobileElement.getWebViewName() != null)
        switchToContextByName(remoteWebDriver, mobileElement);
      sendKeysNlpSnippet.setElementPropertiesEntityMap(createElementPropertiesMap(FindByType.XPATH,
          mobileElement.getXpath()));
      sendKeysNlpSnippet.setTestDataPropertiesEntityMap(createTestDataPropertiesMap(keys));
      sendKeysNlpSnippet.setDriver(remoteWebDriver);
      NlpSnippetResult result = runNlpSnippet(sendKeysNlpSnippet);
      if (NlpSnippetResult.FAILED.equals(result)) {
        log.error(sendKeysNlpSnippet.getErrorMessage());
        throw new Exception("Failed to send keys to element  : " + sendKeysNlpSnippet.getErrorMessage());
      }
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new AppiumCommandExecutionException(sessionId, e.getMessage(), e, sendKeysNlpSnippet.getErrorCode());
    } finally {
      if(mobileElement.getWebViewName() != null) {
        try {
          switchToNativeContext(sessionContainer.getSessionMap().get(sessionId), mobileElement);
        } catch (Exception e) {
          log.error(e.getMessage(), e);
          throw new AppiumCommandExecutionException(sessionId, e.getMessage(), e);
        }
      }
    }
  }

  /**
   * Resolves the driver and delegates to getPageSourceElements, which also caches the raw page
   * source for this session.
   */
  @Override
  @MobileTimeIt(key = "Driver session command execution for page source elements", isSubProcess = true)
  public MobileElement pageSourceElements(String sessionId, Platform platform) throws AppiumCommandExecutionException {
    RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
    return getPageSourceElements(sessionId, remoteWebDriver, platform);
  }

  /**
   * Delegates to getPageSourceElementsWithoutContexts. It builds the same two-argument factory
   * snippet as pageSourceElements; the two differ only in where later failures are wrapped.
   */
  @Override
  @MobileTimeIt(key = "Driver session command execution for page source elements without context", isSubProcess = true)
  public MobileElement pageSourceElementsWithoutContexts(String sessionId, Platform platform) throws AppiumCommandExecutionException {
    RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
    return getPageSourceElementsWithoutContexts(sessionId, remoteWebDriver, platform);
  }
  @Override
  @MobileTimeIt(key = "Driver session command execution for find all opened applications", isSubProcess = true)
  public List<String> findAllOpenedApplications(String sessionId) {
    return null;
  }

  @Override
  @MobileTimeIt(key = "Driver session command execution for switch to application with name", isSubProcess = true)
  public RemoteWebDriver switchToApplicationWithName(String sessionId, String applicationName, URL remoteServerURL, URL winAppDriverURL) {
    return null;
  }

  /**
   * Injects an image into the device through the scan snippet, using the media location chosen by
   * getMediaUrl as test data. If the session id has no driver, the method returns without doing
   * anything. A FAILED result surfaces as a plain Exception carrying only the snippet's message,
   * with no session id or error code.
   */
  @Override
  @MobileTimeIt(key = "Driver session command execution for scan image", isSubProcess = true)
  public void scanImage(String sessionId, DraralioLabType draralioLabType, ScanImageRequest scanImageRequest) throws Exception {
    RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
    if (remoteWebDriver != null) {
      ScanImageNlpSnippet scanImageNlpSnippet = new ScanImageNlpSnippet();
      scanImageNlpSnippet.setDriver(remoteWebDriver);
      // getMediaUrl runs before the snippet and outside any try. Its exceptions, such as an
      // IllegalArgumentException from the enum lookup, leave scanImage unchanged.
      scanImageNlpSnippet.setTestDataPropertiesEntityMap(createTestDataPropertiesMap(getMediaUrl(scanImageRequest, draralioLabType,
          sessionId)));
      NlpSnippetResult result = runNlpSnippet(scanImageNlpSnippet);
      if (NlpSnippetResult.FAILED.equals(result)) {
        log.error(scanImageNlpSnippet.getErrorMessage());
        throw new Exception(scanImageNlpSnippet.getErrorMessage());
      }
    }
  }

  /**
   * Fetches the current screen's element tree through the platform-specific snippet chosen by
   * PageElementsNlpSnippetFactory. The snippet's actual value is the root MobileElement and its
   * alternative value is the page-source XML, which is attached to that root. The casts and the
   * cache write sit inside the try too, so any failure becomes AppiumCommandExecutionException
   * with the snippet's error code.
   */
  @MobileTimeIt(key = "Driver session command execution for page source elements without context", isSubProcess = true)
  public MobileElement getPageSourceElementsWithoutContexts(String sessionId, RemoteWebDriver remoteWebDriver, Platform platform) throws AppiumCommandExecutionException {
    PageElementsNlpSnippet pageElementsNlpSnippet = PageElementsNlpSnippetFactory.getSnippet(platform, remoteWebDriver);
    try {
      NlpSnippetResult result = runNlpSnippet(pageElementsNlpSnippet);
      if (result.equals(NlpSnippetResult.FAILED)) {
        log.error(pageElementsNlpSnippet.getErrorMessage());
        throw new Exception("Failed to fetch page elements  - " + pageElementsNlpSnippet.getErrorMessage());
      }
      MobileElement mobileElement = (MobileElement) pageElementsNlpSnippet.getActualValue();
      mobileElement.setPageSourceXML((String) pageElementsNlpSnippet.getAlternativeValue());
      // The key is the hash already stored on the returned root element, so a later lookup with
      // this session id and that hash finds the raw source saved here.
      rawPageSourceCache.remember(
          sessionId,
          mobileElement.getPageSourceHash(),
          // Prefer the UUID-stamped page source, otherwise fall back to the source used for hashing.
          pageElementsNlpSnippet.getUuidStampedPageSource() != null
              ? pageElementsNlpSnippet.getUuidStampedPageSource()
              : pageElementsNlpSnippet.getPageSourceForHash());
      return mobileElement;
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new AppiumCommandExecutionException(sessionId, e.getMessage(), e, pageElementsNlpSnippet.getErrorCode());
    }
  }

  /**
   * Hides the on-screen keyboard. A platform equal to iOS uses the iOS native snippet, and every
   * other platform value uses the mobile-web snippet. A null platform throws NullPointerException
   * inside the try. Every error is rewrapped with the session id but no snippet error code.
   */
  @Override
  @MobileTimeIt(key = "Driver session command execution for hide keyboard", isSubProcess = true)
  public void hideKeyBoard(String sessionId, Platform platform) throws AppiumCommandExecutionException {
    com.draralio.testengine.nlpsnippets.mobile.mobilenative.ios.generic.HideKeyboardNlpSnippet hideKeyboardNlpSnippet;
    try {
      if (platform.equals(Platform.iOS)) {
        RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
        hideKeyboardNlpSnippet = new HideKeyboardNlpSnippet();
        hideKeyboardNlpSnippet.setDriver(remoteWebDriver);
        NlpSnippetResult result = runNlpSnippet(hideKeyboardNlpSnippet);
        if (NlpSnippetResult.FAILED.equals(result)) {
          log.error(hideKeyboardNlpSnippet.getErrorMessage());
          throw new Exception("Failed to hide keyboard  : " + hideKeyboardNlpSnippet.getErrorMessage());
        }
      } else {
        RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
        com.draralio.testengine.nlpsnippets.mobile.mobileweb.generic.HideKeyboardNlpSnippet mobileWebHideKeyboardNlpSnippet = new com.draralio.testengine.nlpsnippets.mobile.mobileweb.generic.HideKeyboardNlpSnippet();
        mobileWebHideKeyboardNlpSnippet.setDriver(remoteWebDriver);
        // This branch calls the snippet's own run() instead of the inherited runNlpSnippet that
        // every other command in this class uses.
        NlpSnippetResult result = mobileWebHideKeyboardNlpSnippet.run();
        if (NlpSnippetResult.FAILED.equals(result)) {
          log.error(mobileWebHideKeyboardNlpSnippet.getErrorMessage());
          throw new Exception("Failed to hide keyboard  : " + mobileWebHideKeyboardNlpSnippet.getErrorMessage());
        }
      }
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new AppiumCommandExecutionException(sessionId, e.getMessage(), e);
    }
  }

  /**
   * Runs the two-argument factory snippet through runPageSourceNLPSnippet, which has already
   * turned a failure into AppiumCommandExecutionException. The cast, the XML attachment and the
   * cache write below are outside any try, so an exception from them leaves this method unwrapped.
   */
  @MobileTimeIt(key = "Driver session command execution for get page source elements", isSubProcess = true)
  public MobileElement getPageSourceElements(String sessionId, RemoteWebDriver remoteWebDriver, Platform platform) throws AppiumCommandExecutionException {
    PageElementsNlpSnippet pageElementsNlpSnippet = runPageSourceNLPSnippet(sessionId, remoteWebDriver, platform);
    MobileElement mobileElement = (MobileElement) pageElementsNlpSnippet.getActualValue();
    mobileElement.setPageSourceXML((String) pageElementsNlpSnippet.getAlternativeValue());

    // Cache the raw page source under its hash, same as getPageSourceElementsWithoutContexts() above.
    rawPageSourceCache.remember(
        sessionId,
        mobileElement.getPageSourceHash(),
        pageElementsNlpSnippet.getUuidStampedPageSource() != null
            ? pageElementsNlpSnippet.getUuidStampedPageSource()
            : pageElementsNlpSnippet.getPageSourceForHash());
    return mobileElement;
  }

  /**
   * Resolves the driver and delegates to the context-and-window variant, passing the context name
   * and window-handle title through unchanged.
   */
  @Override
  @MobileTimeIt(key = "Driver session command execution for get page source elements with context and handle", isSubProcess = true)
  public MobileElement pageSourceElementsWithContextsAndHandle(String sessionId,
                                                               Platform platform,
                                                               String contextName,
                                                               String windowHandleTitle) throws AppiumCommandExecutionException {
    RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
    return getPageSourceElementsWithContextAndWindowHandle(sessionId, remoteWebDriver, platform, contextName, windowHandleTitle);
  }

  @MobileTimeIt(key = "Driver session command execution for get source with context", isSubProcess = true)
  public MobileElement getPageSourceElementsWithContextAndWindowHandle(String sessionId, RemoteWebDriver remoteWebDriver,
                                                                       Platform platform, String contextName, String windowHandleTitle) throws AppiumCommandExecutionException {
    // The four-argument factory overload also receives the context name and window-handle title.
    // Unlike the two page-source methods above, this one returns the root element with its XML
    // attached but stores nothing in rawPageSourceCache.
    PageElementsNlpSnippet pageElementsNlpSnippet = PageElementsNlpSnippetFactory.getSnippet(platform, remoteWebDriver, contextName, windowHandleTitle);
    try {
      NlpSnippetResult result = runNlpSnippet(pageElementsNlpSnippet);
      if (result.equals(NlpSnippetResult.FAILED)) {
        log.error(pageElementsNlpSnippet.getErrorMessage());
        throw new Exception("Failed to fetch page elements  : " + pageElementsNlpSnippet.getErrorMessage());
      }
      MobileElement mobileElement = (MobileElement) pageElementsNlpSnippet.getActualValue();
      mobileElement.setPageSourceXML((String) pageElementsNlpSnippet.getAlternativeValue());
      return mobileElement;
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new AppiumCommandExecutionException(sessionId, e.getMessage(), e, pageElementsNlpSnippet.getErrorCode());
    }
  }

  /**
   * Returns the snippet object rather than its value, so callers can read the actual value,
   * alternative value, UUID-stamped source and hashing source from one run. Any failure, including
   * a FAILED result, is logged and rethrown as AppiumCommandExecutionException with the snippet's
   * error code.
   */
  @Override
  @MobileTimeIt(key = "Driver session command execution for run page source NLP snippet", isSubProcess = true)
  public PageElementsNlpSnippet runPageSourceNLPSnippet(String sessionId, RemoteWebDriver remoteWebDriver,
                                                        Platform platform) throws AppiumCommandExecutionException {
    PageElementsNlpSnippet pageElementsNlpSnippet = PageElementsNlpSnippetFactory.getSnippet(platform, remoteWebDriver);
    try {
      NlpSnippetResult result = runNlpSnippet(pageElementsNlpSnippet);
      if (result == NlpSnippetResult.FAILED) {
        log.error(pageElementsNlpSnippet.getErrorMessage());
        throw new Exception("Failed to fetch page elements  : " + pageElementsNlpSnippet.getErrorMessage());
      }
      return pageElementsNlpSnippet;
    } catch (Exception e) {
      log.error("Failed to run page source NLP snippet {}", e.getMessage(), e);
      throw new AppiumCommandExecutionException(sessionId, e.getMessage(), e, pageElementsNlpSnippet.getErrorCode());
    }
  }

  @Override
  @MobileTimeIt(key = "Driver session command execution for navigate back", isSubProcess = true)
  public void back(String sessionId) throws AppiumCommandExecutionException {
    // Navigates back one screen. Failures follow the usual pattern: raised inside the try, then
    // wrapped with the session id and the back snippet's error code.
    MobileNavigateBackNlpSnippet mobileNavigateBackNlpSnippet = new MobileNavigateBackNlpSnippet();
    try {
      RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
      mobileNavigateBackNlpSnippet.setDriver(remoteWebDriver);
      NlpSnippetResult result = runNlpSnippet(mobileNavigateBackNlpSnippet);
      if (result.equals(NlpSnippetResult.FAILED)) {
        log.error(mobileNavigateBackNlpSnippet.getErrorMessage());
        throw new Exception("Failed to navigate back to the previous page  : " + mobileNavigateBackNlpSnippet.getErrorMessage());
      }
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new AppiumCommandExecutionException(sessionId, e.getMessage(), e, mobileNavigateBackNlpSnippet.getErrorCode());
    }
  }

  /**
   * Only an exact AndroidDriver class takes the Android snippet; every other driver class goes to
   * the iOS home snippet. AppiumCommandExecutionException from the helpers is rethrown unchanged,
   * without a session id. Other exceptions, such as a NullPointerException from a missing session,
   * are wrapped with it.
   */
  @Override
  @MobileTimeIt(key = "Driver session command execution for nagivate to home", isSubProcess = true)
  public void goToHome(String sessionId) throws AppiumCommandExecutionException {
    try {
      RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
      if (remoteWebDriver.getClass().equals(AndroidDriver.class)) {
        goToHomeAndroid(remoteWebDriver);
      } else{
        goToHomeIos(remoteWebDriver);
      }
    }catch (AppiumCommandExecutionException e){
    throw e;
  } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new AppiumCommandExecutionException(sessionId, e.getMessage(), e);
    }
  }

  /**
   * Runs the Android home-screen snippet. A FAILED result becomes AppiumCommandExecutionException
   * with the snippet's message and error code, which goToHome passes through as it is.
   */
  private void goToHomeAndroid(RemoteWebDriver remoteWebDriver) throws Exception{
    GoToHomeScreenNlpSnippet homeScreenNlpSnippet = new GoToHomeScreenNlpSnippet();
    homeScreenNlpSnippet.setDriver(remoteWebDriver);
    NlpSnippetResult result = runNlpSnippet(homeScreenNlpSnippet);
    if (result.equals(NlpSnippetResult.FAILED)) {
      log.error(homeScreenNlpSnippet.getErrorMessage());
      throw new AppiumCommandExecutionException("Failed to navigate home  : " + homeScreenNlpSnippet.getErrorMessage(), homeScreenNlpSnippet.getErrorCode());
    }
  }

  /**
   * iOS counterpart of goToHomeAndroid. It uses the snippet class of the same simple name from the
   * iOS generic package, hence the fully qualified type.
   */
  private void goToHomeIos(RemoteWebDriver remoteWebDriver) throws Exception{
    com.draralio.testengine.nlpsnippets.mobile.mobilenative.ios.generic.GoToHomeScreenNlpSnippet homeScreenNlpSnippet = new com.draralio.testengine.nlpsnippets.mobile.mobilenative.ios.generic.GoToHomeScreenNlpSnippet();
    homeScreenNlpSnippet.setDriver(remoteWebDriver);
    NlpSnippetResult result = runNlpSnippet(homeScreenNlpSnippet);
    if (result.equals(NlpSnippetResult.FAILED)) {
      log.error(homeScreenNlpSnippet.getErrorMessage());
      throw new AppiumCommandExecutionException("Failed to navigate home  : " + homeScreenNlpSnippet.getErrorMessage(), homeScreenNlpSnippet.getErrorCode());
    }
  }

  /**
   * Searches the current screen with the given criteria and platform. The cast of the snippet's
   * actual value checks only that it is a List, because generics are erased. A list holding other
   * element types would fail only later, when the caller reads its items.
   */
  @Override
  @MobileTimeIt(key = "Driver session command execution for find elements", isSubProcess = true)
  public List<MobileElement> findElements(String sessionId, Platform platform, ElementSearchCriteria elementSearchCriteria) throws AppiumCommandExecutionException {
    FindElementsNlpSnippet findElementsNlpSnippet = new FindElementsNlpSnippet();
    try {
      RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
      findElementsNlpSnippet.setDriver(remoteWebDriver);
      findElementsNlpSnippet.setPlatform(platform);
      findElementsNlpSnippet.setElementSearchCriteria(elementSearchCriteria);
      NlpSnippetResult result = runNlpSnippet(findElementsNlpSnippet);
      if (result.equals(NlpSnippetResult.FAILED)) {
        log.error(findElementsNlpSnippet.getErrorMessage());
        throw new Exception("Failed to fetch searched elements  : " + findElementsNlpSnippet.getErrorMessage());
      }
      return (List<MobileElement>) findElementsNlpSnippet.getActualValue();
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new AppiumCommandExecutionException(sessionId, e.getMessage(), e, findElementsNlpSnippet.getErrorCode());
    }
  }

  /**
   * Computes an XPath that picks out the given element. The returned LocatorValuesDTO has only its
   * xpath set by this method, and the remaining locator fields stay at their defaults.
   */
  @Override
  @MobileTimeIt(key = "Driver session command execution for get unique XPATH", isSubProcess = true)
  public LocatorValuesDTO getUniqueXpath(String sessionId, Platform platform, MobileElement mobileElement) throws AppiumCommandExecutionException {
    GetUniqueXpathSnippet getUniqueXpathSnippet = new GetUniqueXpathSnippet();
    try {
      RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
      getUniqueXpathSnippet.setDriver(remoteWebDriver);
      getUniqueXpathSnippet.setPlatform(platform);
      getUniqueXpathSnippet.setWebElement(mobileElement);
      NlpSnippetResult result = runNlpSnippet(getUniqueXpathSnippet);
      if (result.equals(NlpSnippetResult.FAILED)) {
        log.error(getUniqueXpathSnippet.getErrorMessage());
        throw new Exception("Failed to get Unique Xpath : " + getUniqueXpathSnippet.getErrorMessage());
      }
      LocatorValuesDTO dto = new LocatorValuesDTO();
      dto.setXpath((String) getUniqueXpathSnippet.getActualValue());
      return dto;
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new AppiumCommandExecutionException(sessionId, e.getMessage(), e, getUniqueXpathSnippet.getErrorCode());
    }
  }

  @Override
  @MobileTimeIt(key = "Driver session command execution for get unique predicate string", isSubProcess = true)
  public LocatorValuesDTO getUniquePredicateString(String sessionId, Platform platform, MobileElement mobileElement) throws AppiumCommandExecutionException {
    GetUniquePredicateString getUniquePredicateString = new GetUniquePredicateString();
    try {
      RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
      // The element's predicate data is prepared on the element itself before the snippet runs, so
      // the snippet receives it already filled in.
      mobileElement.populatePredicateString();
      getUniquePredicateString.setDriver(remoteWebDriver);
      getUniquePredicateString.setPlatform(platform);
      getUniquePredicateString.setWebElement(mobileElement);
      NlpSnippetResult result = runNlpSnippet(getUniquePredicateString);
      if (result.equals(NlpSnippetResult.FAILED)) {
        log.error(getUniquePredicateString.getErrorMessage());
        throw new Exception("Failed to get Unique Predicate String : " + getUniquePredicateString.getErrorMessage());
      }
      String predicateString = (String) getUniquePredicateString.getActualValue();
      LocatorValuesDTO dto = new LocatorValuesDTO();
      dto.setIosPredicateString(predicateString);
         // A class chain is built only when a predicate came back. Otherwise the DTO holds a null
         // predicate and no chain.
         if (predicateString != null) {
          String iosChain = "**/%s[`%s`]";
              dto.setIosClassChain(String.format(iosChain,mobileElement.getType(),predicateString));
        }
        return dto;

    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new AppiumCommandExecutionException(sessionId, e.getMessage(), e, getUniquePredicateString.getErrorCode());
    }
  }

  @Override
  @MobileTimeIt(key = "Driver session command execution for get unique IOS chain", isSubProcess = true)
  public LocatorValuesDTO getUniqueIOSChain(String sessionId, Platform platform, MobileElement mobileElement) throws AppiumCommandExecutionException {
    // Prepares the element in the same way as getUniquePredicateString. Here the snippet returns
    // the class chain itself, and the DTO carries only that field.
    GetUniqueIOSClassChain getUniqueIOSClassChain = new GetUniqueIOSClassChain();
    try {
      RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
      mobileElement.populatePredicateString();
      getUniqueIOSClassChain.setDriver(remoteWebDriver);
      getUniqueIOSClassChain.setPlatform(platform);
      getUniqueIOSClassChain.setWebElement(mobileElement);
      NlpSnippetResult result = runNlpSnippet(getUniqueIOSClassChain);
      if (result.equals(NlpSnippetResult.FAILED)) {
        log.error(getUniqueIOSClassChain.getErrorMessage());
        throw new Exception("Failed to get Unique Xpath : " + getUniqueIOSClassChain.getErrorMessage());
      }
      LocatorValuesDTO dto = new LocatorValuesDTO();
      dto.setIosClassChain((String) getUniqueIOSClassChain.getActualValue());
      return dto;
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new AppiumCommandExecutionException(sessionId, e.getMessage(), e, getUniqueIOSClassChain.getErrorCode());
    }
  }

  /**
   * Returns the snippet's actual value as a String, which is the element screenshot result.
   */
  @Override
  @MobileTimeIt(key = "Driver session command execution for get element screenshot", isSubProcess = true)
  public String getElementScreenshort(String sessionId, Platform platform, MobileElement mobileElement) throws AppiumCommandExecutionException {
    // The element is handed to the snippet as it is, and its string result is returned without
    // decoding or checks. Failures are wrapped with the screenshot snippet's error code.
    ScreenshotXpathSnippet screenshotXpathSnippet = new ScreenshotXpathSnippet();
    try {
      RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
      screenshotXpathSnippet.setDriver(remoteWebDriver);
      screenshotXpathSnippet.setPlatform(platform);
      screenshotXpathSnippet.setWebElement(mobileElement);
      NlpSnippetResult result = runNlpSnippet(screenshotXpathSnippet);
      if (result.equals(NlpSnippetResult.FAILED)) {
        log.error(screenshotXpathSnippet.getErrorMessage());
        throw new Exception("Failed to get Unique Xpath : " + screenshotXpathSnippet.getErrorMessage());
      }
      return (String) screenshotXpathSnippet.getActualValue();
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new AppiumCommandExecutionException(sessionId, e.getMessage(), e, screenshotXpathSnippet.getErrorCode());
    }
  }

  /**
   * Passes the search criteria and index to the snippet, which finds the matching element and taps
   * it. Unlike tapOnElement, no context switch happens in this method. The web-view name is only
   * handed to the snippet, and only when it is non-null, so otherwise the snippet keeps its own
   * value.
   */
  @Override
  @MobileTimeIt(key = "Driver session command execution for find element by index and tap", isSubProcess = true)
  public void findElementByIndexAndTap(String sessionId,
                                       Platform platform,
                                       ElementSearchCriteria elementSearchCriteria,
                                       Integer index, String webViewName) throws AppiumCommandExecutionException {
    FindElementByIndexAndTapNlpSnippet findElementByIndexAndTapNlpSnippet = new FindElementByIndexAndTapNlpSnippet();
    try {
      RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
      findElementByIndexAndTapNlpSnippet.setDriver(remoteWebDriver);
      if(webViewName !=null){
    		findElementByIndexAndTapNlpSnippet.setWebViewName(webViewName);
      }
      findElementByIndexAndTapNlpSnippet.setElementSearchCriteria(elementSearchCriteria);
      findElementByIndexAndTapNlpSnippet.setIndex(index);
      findElementByIndexAndTapNlpSnippet.setPlatform(platform);
      NlpSnippetResult result = runNlpSnippet(findElementByIndexAndTapNlpSnippet);
      if (result.equals(NlpSnippetResult.FAILED)) {
        log.error(findElementByIndexAndTapNlpSnippet.getErrorMessage());
        throw new Exception("Failed to find element by index and tap : " + findElementByIndexAndTapNlpSnippet.getErrorMessage());
      }
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new AppiumCommandExecutionException(sessionId, e.getMessage(), e, findElementByIndexAndTapNlpSnippet.getErrorCode());
    }
  }

  @Override
  @MobileTimeIt(key = "Driver session command execution for find element by index and send key", isSubProcess = true)
  public void findElementByIndexAndSendKey(String sessionId,
                                           Platform platform,
                                           ElementSearchCriteria elementSearchCriteria,
                                           Integer index, String keys, String webViewName) throws AppiumCommandExecutionException {
    // Same flow as findElementByIndexAndTap, except that the keys are also given to the snippet
    // through its own setter rather than as test data.
    FindElementByIndexAndSendKeysNlpSnippet findElementByIndexAndSendKeysNlpSnippet = new FindElementByIndexAndSendKeysNlpSnippet();
    try {
      RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
      findElementByIndexAndSendKeysNlpSnippet.setDriver(remoteWebDriver);
      if(webViewName !=null){
        findElementByIndexAndSendKeysNlpSnippet.setWebViewName(webViewName);
      }
      findElementByIndexAndSendKeysNlpSnippet.setElementSearchCriteria(elementSearchCriteria);
      findElementByIndexAndSendKeysNlpSnippet.setIndex(index);
      findElementByIndexAndSendKeysNlpSnippet.setPlatform(platform);
      findElementByIndexAndSendKeysNlpSnippet.setKeys(keys);

      NlpSnippetResult result = runNlpSnippet(findElementByIndexAndSendKeysNlpSnippet);
      if (result.equals(NlpSnippetResult.FAILED)) {
        log.error(findElementByIndexAndSendKeysNlpSnippet.getErrorMessage());
        throw new Exception("Failed to find element by index and send key : " + findElementByIndexAndSendKeysNlpSnippet.getErrorMessage());
      }
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new AppiumCommandExecutionException(sessionId, e.getMessage(), e, findElementByIndexAndSendKeysNlpSnippet.getErrorCode());
    }
  }

  @Override
  @MobileTimeIt(key = "Driver session command execution for find element by index and clear", isSubProcess = true)
  public void findElementByIndexAndClear(String sessionId,
                                         Platform platform,
                                         ElementSearchCriteria elementSearchCriteria,
                                         Integer index, String webViewName) throws AppiumCommandExecutionException {
    // Same flow as findElementByIndexAndTap, with a snippet that clears the selected element
    // instead of tapping it.
    FindElementByIndexAndClearNlpSnippet findElementByIndexAndClearNlpSnippet = new FindElementByIndexAndClearNlpSnippet();
    try {
      RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
      findElementByIndexAndClearNlpSnippet.setDriver(remoteWebDriver);
      if(webViewName !=null){
        findElementByIndexAndClearNlpSnippet.setWebViewName(webViewName);
      }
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
      throw new AppiumCommandExecutionException(sessionId, e.getMessage(), e, findElementByIndexAndClearNlpSnippet.getErrorCode());
    }
  }

  @Override
  public void findElementByIndexAndDoubleTap(String sessionId, Platform platform, ElementSearchCriteria elementSearchCriteria, Integer index, String webViewName)
      throws AppiumCommandExecutionException {
    // Same flow as findElementByIndexAndTap, with a snippet that double-taps the selected element.
    FindElementByIndexAndDoubleTapNlpSnippet findElementByIndexAndDoubleTapNlpSnippet = new FindElementByIndexAndDoubleTapNlpSnippet();
    try {
      RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
      findElementByIndexAndDoubleTapNlpSnippet.setDriver(remoteWebDriver);
      if(webViewName !=null){
        findElementByIndexAndDoubleTapNlpSnippet.setWebViewName(webViewName);
      }
      findElementByIndexAndDoubleTapNlpSnippet.setElementSearchCriteria(elementSearchCriteria);
      findElementByIndexAndDoubleTapNlpSnippet.setIndex(index);
      findElementByIndexAndDoubleTapNlpSnippet.setPlatform(platform);
      NlpSnippetResult result = runNlpSnippet(findElementByIndexAndDoubleTapNlpSnippet);
      if (result.equals(NlpSnippetResult.FAILED)) {
        log.error(findElementByIndexAndDoubleTapNlpSnippet.getErrorMessage());
        throw new Exception("Failed to find element by index and double tap : " + findElementByIndexAndDoubleTapNlpSnippet.getErrorMessage());
      }
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new AppiumCommandExecutionException(sessionId, e.getMessage(), e, findElementByIndexAndDoubleTapNlpSnippet.getErrorCode());
    }
  }

  @Override
  public void doubleTapOnCoordinates(String sessionId, String testData) throws AppiumCommandExecutionException {
    // The coordinates arrive as one test-data string and are passed to the snippet without
    // parsing. Their format is whatever that snippet reads.
    DoubleTapOnCoordinatesRelativeToScreen doubleTapSnippet = new DoubleTapOnCoordinatesRelativeToScreen();
    try {
      RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
      doubleTapSnippet.setDriver(remoteWebDriver);
      doubleTapSnippet.setTestDataPropertiesEntityMap(createTestDataPropertiesMap(testData));
      NlpSnippetResult result = runNlpSnippet(doubleTapSnippet);
      if (result.equals(NlpSnippetResult.FAILED)) {
        log.error(doubleTapSnippet.getErrorMessage());
        throw new Exception("Failed to double tap on coordinates : " + doubleTapSnippet.getErrorMessage());
      }
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new AppiumCommandExecutionException(sessionId, e.getMessage(), e, doubleTapSnippet.getErrorCode());
    }
  }

  @Override
  @MobileTimeIt(key = "Driver session command execution for change orientation", isSubProcess = true)
  public void changeOrientation(String sessionId) throws AppiumCommandExecutionException {
    try {
      RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
      if (remoteWebDriver.getClass().equals(AndroidDriver.class)) {
        changeOrientationAndroid(remoteWebDriver);
      } else{
        changeOrientationIos(remoteWebDriver);
      }
    }catch (AppiumCommandExecutionException e){
      e.setSessionId(sessionId);
      throw e;
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new AppiumCommandExecutionException(sessionId, e.getMessage(), e);
    }
  }

  /**
   * Reads the orientation before and after running the rotate snippet. The snippet's own FAILED
   * result is checked first. A run that reports success is still checked by
   * verifyOrientationChange, so a page that ignores the rotation is reported as a failure.
   */
  private void changeOrientationAndroid(RemoteWebDriver remoteWebDriver) throws Exception{
    ChangeScreenOrientationNlpSnippet changeScreenOrientationNlpSnippet = new ChangeScreenOrientationNlpSnippet();
    changeScreenOrientationNlpSnippet.setDriver(remoteWebDriver);
    // The cast holds because changeOrientation routes here only when the driver's class is exactly
    // AndroidDriver.
    ScreenOrientation before = ((AndroidDriver) remoteWebDriver).getOrientation();
    NlpSnippetResult result = runNlpSnippet(changeScreenOrientationNlpSnippet);
    ScreenOrientation after = ((AndroidDriver) remoteWebDriver).getOrientation();
    if (result.equals(NlpSnippetResult.FAILED)) {
      log.error(changeScreenOrientationNlpSnippet.getErrorMessage());
      throw new AppiumCommandExecutionException("Failed to change orientation  : " + changeScreenOrientationNlpSnippet.getErrorMessage(), changeScreenOrientationNlpSnippet.getErrorCode());
    }
    verifyOrientationChange(before, after);
  }

  private void changeOrientationIos(RemoteWebDriver remoteWebDriver) throws Exception{
    com.draralio.testengine.nlpsnippets.mobile.mobilenative.ios.generic.ChangeScreenOrientationNlpSnippet changeScreenOrientationNlpSnippet = new com.draralio.testengine.nlpsnippets.mobile.mobilenative.ios.generic.ChangeScreenOrientationNlpSnippet();
    changeScreenOrientationNlpSnippet.setDriver(remoteWebDriver);
    // The IOSDriver cast applies to every non-Android driver. Any other driver class fails here
    // with ClassCastException, which changeOrientation wraps with the session id.
    ScreenOrientation before = ((IOSDriver) remoteWebDriver).getOrientation();
    NlpSnippetResult result = runNlpSnippet(changeScreenOrientationNlpSnippet);
    ScreenOrientation after = ((IOSDriver) remoteWebDriver).getOrientation();
    if (result.equals(NlpSnippetResult.FAILED)) {
      log.error(changeScreenOrientationNlpSnippet.getErrorMessage());
      throw new AppiumCommandExecutionException("Failed to change orientation  : " + changeScreenOrientationNlpSnippet.getErrorMessage(), changeScreenOrientationNlpSnippet.getErrorCode());
    }
    verifyOrientationChange(before, after);
  }

  /**
   * Equal readings mean the rotation had no effect, and the message names the mode that was not
   * reached. Unchanged PORTRAIT reports LANDSCAPE, and unchanged LANDSCAPE reports PORTRAIT. The
   * plain Exception is wrapped with the session id by changeOrientation's generic catch.
   */
  private void verifyOrientationChange(ScreenOrientation before, ScreenOrientation after) throws Exception{
    if(before.equals(after)){
      String unsupportedMode = before.equals(ScreenOrientation.PORTRAIT) ? "LANDSCAPE" : "PORTRAIT";
      throw new Exception("Failed to change orientation, App page does not support '"+unsupportedMode+"' mode");
    }
  }

  @Override
  @MobileTimeIt(key = "Driver session command execution for get orientation", isSubProcess = true)
  public ScreenOrientation getOrientation(String sessionId) throws AppiumCommandExecutionException {
    try {
      RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
      if (remoteWebDriver.getClass().equals(AndroidDriver.class)) {
        return getOrientationAndroid(remoteWebDriver);
      } else{
        return getOrientationIos(remoteWebDriver);
      }
    } catch (AppiumCommandExecutionException e) {
      throw e;
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new AppiumCommandExecutionException(sessionId, e.getMessage(), e);
    }
  }

  /**
   * A FAILED result throws AppiumCommandExecutionException with the snippet's message and error
   * code. A value that is not a ScreenOrientation throws ClassCastException, which getOrientation
   * wraps.
   */
  private ScreenOrientation getOrientationAndroid(RemoteWebDriver remoteWebDriver) throws Exception{
    GetScreenOrientationNlpSnippet getScreenOrientationNlpSnippet = new GetScreenOrientationNlpSnippet();
    getScreenOrientationNlpSnippet.setDriver(remoteWebDriver);
    NlpSnippetResult result = runNlpSnippet(getScreenOrientationNlpSnippet);
    if (result.equals(NlpSnippetResult.FAILED)) {
      log.error(getScreenOrientationNlpSnippet.getErrorMessage());
      throw new AppiumCommandExecutionException("Failed to get orientation  : " + getScreenOrientationNlpSnippet.getErrorMessage(), getScreenOrientationNlpSnippet.getErrorCode());
    }
    return (ScreenOrientation) getScreenOrientationNlpSnippet.getActualValue();
  }

  /**
   * iOS counterpart of getOrientationAndroid, with the same failure and cast behaviour.
   */
  private ScreenOrientation getOrientationIos(RemoteWebDriver remoteWebDriver) throws Exception{
    com.draralio.testengine.nlpsnippets.mobile.mobilenative.ios.generic.GetScreenOrientationNlpSnippet getScreenOrientationNlpSnippet = new com.draralio.testengine.nlpsnippets.mobile.mobilenative.ios.generic.GetScreenOrientationNlpSnippet();
    getScreenOrientationNlpSnippet.setDriver(remoteWebDriver);
    NlpSnippetResult result = runNlpSnippet(getScreenOrientationNlpSnippet);
    if (result.equals(NlpSnippetResult.FAILED)) {
      log.error(getScreenOrientationNlpSnippet.getErrorMessage());
      throw new AppiumCommandExecutionException("Failed to get orientation  : " + getScreenOrientationNlpSnippet.getErrorMessage(), getScreenOrientationNlpSnippet.getErrorCode());
    }
    return (ScreenOrientation) getScreenOrientationNlpSnippet.getActualValue();
  }

  /**
   * Lists the web view contexts of the session, using the Android or iOS snippet depending on the driver.
   */
  @Override
  @MobileTimeIt(key = "Driver session command execution for find all web views", isSubProcess = true)
  public Set<WebViewContext> findAllWebViews(String sessionId) throws AppiumCommandExecutionException {
    try {
      RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
      if (remoteWebDriver.getClass().equals(AndroidDriver.class)) {
        return findAllWebViewsAndroid(remoteWebDriver);
      } else{
        return findAllWebViewsIos(remoteWebDriver);
      }
    }catch (AppiumCommandExecutionException e){
      // Helper failures already carry the snippet's message and error code, so they are rethrown
      // unchanged and therefore have no session id.
      throw e;
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new AppiumCommandExecutionException(sessionId, e.getMessage(), e);
    }
  }

  /**
   * Takes a driver directly instead of a session id. The snippet's actual value is cast to a Set
   * of WebViewContext, and that cast checks only the Set type.
   */
  @MobileTimeIt(key = "Driver session command execution for find all web views android", isSubProcess = true)
  public Set<WebViewContext> findAllWebViewsAndroid(RemoteWebDriver remoteWebDriver) throws Exception{
    ListWebViewsNlpSnippet listWebViewsNlpSnippet = new ListWebViewsNlpSnippet();
    listWebViewsNlpSnippet.setDriver(remoteWebDriver);
    NlpSnippetResult result = runNlpSnippet(listWebViewsNlpSnippet);
    if (NlpSnippetResult.FAILED.equals(result)) {
      log.error(listWebViewsNlpSnippet.getErrorMessage());
      throw new AppiumCommandExecutionException("Failed to list webview contexts  : " + listWebViewsNlpSnippet.getErrorMessage(), listWebViewsNlpSnippet.getErrorCode());
    }
    return (Set<WebViewContext>) listWebViewsNlpSnippet.getActualValue();
  }

  /**
   * iOS counterpart using the iOS switch-package snippet. Failure and cast behaviour match the
   * Android version.
   */
  @MobileTimeIt(key = "Driver session command execution for find all web views ios", isSubProcess = true)
  public Set<WebViewContext> findAllWebViewsIos(RemoteWebDriver remoteWebDriver) throws Exception{
    com.draralio.testengine.nlpsnippets.mobile.mobilenative.ios.switchnlps.ListWebViewsNlpSnippet listWebViewsNlpSnippet = new com.draralio.testengine.nlpsnippets.mobile.mobilenative.ios.switchnlps.ListWebViewsNlpSnippet();
    listWebViewsNlpSnippet.setDriver(remoteWebDriver);
    NlpSnippetResult result = runNlpSnippet(listWebViewsNlpSnippet);
    if (NlpSnippetResult.FAILED.equals(result)) {
      log.error(listWebViewsNlpSnippet.getErrorMessage());
      throw new AppiumCommandExecutionException("Failed to list webview contexts  : " + listWebViewsNlpSnippet.getErrorMessage(), listWebViewsNlpSnippet.getErrorCode());
    }
    return (Set<WebViewContext>) listWebViewsNlpSnippet.getActualValue();
  }

  @Override
  @MobileTimeIt(key = "Driver session command execution for find all window handles", isSubProcess = true)
  public List<WebViewWindowHandles> findAllWindowHandles(String sessionId) throws AppiumCommandExecutionException {
    // Same dispatch and rethrow rules as findAllWebViews, returning the window handles as a list.
    try {
      RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
      if (remoteWebDriver.getClass().equals(AndroidDriver.class)) {
        return findAllWindowHandlesAndroid(remoteWebDriver);
      } else{
        return findAllWindowHandlesIos(remoteWebDriver);
      }
    }catch (AppiumCommandExecutionException e){
      throw e;
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new AppiumCommandExecutionException(sessionId, e.getMessage(), e);
    }
  }

  @MobileTimeIt(key = "Driver session command execution for find all window handles android", isSubProcess = true)
  public List<WebViewWindowHandles> findAllWindowHandlesAndroid(RemoteWebDriver remoteWebDriver) throws Exception{
    // The snippet's actual value is cast to a List of WebViewWindowHandles. A FAILED result throws
    // with the snippet's message and error code but no session id.
    ListWindowHandlesNlpSnippet listWindowHandlesNlpSnippet = new ListWindowHandlesNlpSnippet();
    listWindowHandlesNlpSnippet.setDriver(remoteWebDriver);
    NlpSnippetResult result = runNlpSnippet(listWindowHandlesNlpSnippet);
    if (NlpSnippetResult.FAILED.equals(result)) {
      log.error(listWindowHandlesNlpSnippet.getErrorMessage());
      throw new AppiumCommandExecutionException("Failed to list window handles  : " + listWindowHandlesNlpSnippet.getErrorMessage(), listWindowHandlesNlpSnippet.getErrorCode());
    }
    return (List<WebViewWindowHandles>) listWindowHandlesNlpSnippet.getActualValue();
  }

  @MobileTimeIt(key = "Driver session command execution for find all window handles ios", isSubProcess = true)
  public List<WebViewWindowHandles> findAllWindowHandlesIos(RemoteWebDriver remoteWebDriver) throws Exception{
    // iOS counterpart using the iOS switch-package snippet, with the same failure and cast
    // behaviour.
    com.draralio.testengine.nlpsnippets.mobile.mobilenative.ios.switchnlps.ListWindowHandlesNlpSnippet listWindowHandlesNlpSnippet = new com.draralio.testengine.nlpsnippets.mobile.mobilenative.ios.switchnlps.ListWindowHandlesNlpSnippet();
    listWindowHandlesNlpSnippet.setDriver(remoteWebDriver);
    NlpSnippetResult result = runNlpSnippet(listWindowHandlesNlpSnippet);
    if (NlpSnippetResult.FAILED.equals(result)) {
      log.error(listWindowHandlesNlpSnippet.getErrorMessage());
      throw new AppiumCommandExecutionException("Failed to list window handles  : " + listWindowHandlesNlpSnippet.getErrorMessage(), listWindowHandlesNlpSnippet.getErrorCode());
    }
    return (List<WebViewWindowHandles>) listWindowHandlesNlpSnippet.getActualValue();
  }

  @Override
  @MobileTimeIt(key = "Driver session command execution for switch to webview", isSubProcess = true)
  public void switchToWebview(String sessionId, String webview) throws AppiumCommandExecutionException {
    // Switches the session into the named web-view context, with the same exact-class dispatch and
    // pass-through of helper failures as the other dispatching commands.
    try {
      RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
      if (remoteWebDriver.getClass().equals(AndroidDriver.class)) {
        SwitchToWebviewAndroid(remoteWebDriver, webview);
      } else{
        SwitchToWebviewIos(remoteWebDriver, webview);
      }
    }catch (AppiumCommandExecutionException e){
      throw e;
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new AppiumCommandExecutionException(sessionId, e.getMessage(), e);
    }
  }

  /**
   * The context name is the snippet's only test data. This is the same snippet
   * switchToContextByName uses for element actions, here fed a caller-supplied name.
   */
  private void SwitchToWebviewAndroid(RemoteWebDriver remoteWebDriver, String webview) throws Exception{
    SwitchToContextWithNameNlpSnippet switchToContextWithNameNlpSnippet = new SwitchToContextWithNameNlpSnippet();
    switchToContextWithNameNlpSnippet.setTestDataPropertiesEntityMap(createTestDataPropertiesMap(webview));
    switchToContextWithNameNlpSnippet.setDriver(remoteWebDriver);
    NlpSnippetResult result = runNlpSnippet(switchToContextWithNameNlpSnippet);
    if (NlpSnippetResult.FAILED.equals(result)) {
      log.error(switchToContextWithNameNlpSnippet.getErrorMessage());
      throw new AppiumCommandExecutionException("Failed to Switch to context  : " + switchToContextWithNameNlpSnippet.getErrorMessage(), switchToContextWithNameNlpSnippet.getErrorCode());
    }
  }

  /**
   * iOS counterpart using the iOS switch-package context snippet.
   */
  private void SwitchToWebviewIos(RemoteWebDriver remoteWebDriver, String webview) throws Exception{
    com.draralio.testengine.nlpsnippets.mobile.mobilenative.ios.switchnlps.SwitchToContextWithNameNlpSnippet switchToContextWithNameNlpSnippet = new com.draralio.testengine.nlpsnippets.mobile.mobilenative.ios.switchnlps.SwitchToContextWithNameNlpSnippet();
    switchToContextWithNameNlpSnippet.setTestDataPropertiesEntityMap(createTestDataPropertiesMap(webview));
    switchToContextWithNameNlpSnippet.setDriver(remoteWebDriver);
    NlpSnippetResult result = runNlpSnippet(switchToContextWithNameNlpSnippet);
    if (NlpSnippetResult.FAILED.equals(result)) {
      log.error(switchToContextWithNameNlpSnippet.getErrorMessage());
      throw new AppiumCommandExecutionException("Failed to Switch to context  : " + switchToContextWithNameNlpSnippet.getErrorMessage(), switchToContextWithNameNlpSnippet.getErrorCode());
    }
  }

  @Override
  @MobileTimeIt(key = "Driver session command execution for switch to window handle", isSubProcess = true)
  public void SwitchToWindowHandle(String sessionId, String windowHandleIndex, String contextName) throws AppiumCommandExecutionException {
    // Switches into the named context first and then to the window at the given index, so the
    // index is applied after the context change. Either helper's failure propagates unchanged. The
    // custom message, with the index wrapped in HTML bold tags, is used only for other exceptions,
    // such as a missing session.
    try {
      RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
      if (remoteWebDriver.getClass().equals(AndroidDriver.class)) {
        SwitchToWebviewAndroid(remoteWebDriver, contextName);
        SwitchToWindowHandleAndroid(remoteWebDriver, windowHandleIndex);
      } else {
        SwitchToWebviewIos(remoteWebDriver, contextName);
        SwitchToWindowHandleIos(remoteWebDriver, windowHandleIndex);
      }
    } catch (AppiumCommandExecutionException ex) {
      throw ex;
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new AppiumCommandExecutionException(sessionId, "Failed to switch to window handle by index <b>" + windowHandleIndex + "</b>", e);
    }
  }

  @MobileTimeIt(key = "Driver session command execution for switch to window handle android", isSubProcess = true)
  public void SwitchToWindowHandleAndroid(RemoteWebDriver remoteWebDriver, String windowHandleIndex) throws Exception{
    SwitchToWindowByIndexNlpSnippet switchToWindowByIndexNlpSnippet = new SwitchToWindowByIndexNlpSnippet();
    switchToWindowByIndexNlpSnippet.setTestDataPropertiesEntityMap(createTestDataPropertiesMap(windowHandleIndex));
    switchToWindowByIndexNlpSnippet.setDriver(remoteWebDriver);
    NlpSnippetResult result = runNlpSnippet(switchToWindowByIndexNlpSnippet);
    if (NlpSnippetResult.FAILED.equals(result)) {
      log.error(switchToWindowByIndexNlpSnippet.getErrorMessage());
      throw new AppiumCommandExecutionException(switchToWindowByIndexNlpSnippet.getErrorMessage(), switchToWindowByIndexNlpSnippet.getErrorCode());
    }
  }

  @MobileTimeIt(key = "Driver session command execution for switch to window handle ios", isSubProcess = true)
  public void SwitchToWindowHandleIos(RemoteWebDriver remoteWebDriver, String windowHandleIndex) throws Exception{
    com.draralio.testengine.nlpsnippets.mobile.mobilenative.ios.switchnlps.SwitchToWindowByIndexNlpSnippet switchToWindowByIndexNlpSnippet = new com.draralio.testengine.nlpsnippets.mobile.mobilenative.ios.switchnlps.SwitchToWindowByIndexNlpSnippet();
    switchToWindowByIndexNlpSnippet.setTestDataPropertiesEntityMap(createTestDataPropertiesMap(windowHandleIndex));
    switchToWindowByIndexNlpSnippet.setDriver(remoteWebDriver);
    NlpSnippetResult result = runNlpSnippet(switchToWindowByIndexNlpSnippet);
    if (NlpSnippetResult.FAILED.equals(result)) {
      log.error(switchToWindowByIndexNlpSnippet.getErrorMessage());
      throw new AppiumCommandExecutionException(switchToWindowByIndexNlpSnippet.getErrorMessage(), switchToWindowByIndexNlpSnippet.getErrorCode());
    }
  }
  
  @MobileTimeIt(key = "Driver session command execution for get media URL", isSubProcess = true)
	public String getMediaUrl(ScanImageRequest scanImageRequest, DraralioLabType labType, String sessionId) {
		String mediaUrl;
		ExecutionLabType executionLabType;
		if (labType == DraralioLabType.Apex) {
			executionLabType = ExecutionLabType.resolveApexLabType(sessionId);
		} else {
			// A request marked DraralioLab is mapped to the ExecutionLabType whose name matches
			// labType. valueOf throws if no such constant exists.
			executionLabType = Objects.equals(scanImageRequest.getLabType(), ExecutionLabType.DraralioLab)
					? ExecutionLabType.valueOf(String.valueOf(labType))
					: scanImageRequest.getLabType();
		}
		// A null executionLabType makes this switch throw NullPointerException. LambdaTest and
		// BrowserStack read their stored app ids. Every other value, whichever branch produced it,
		// falls back to the upload's pre-signed URL.
		switch (executionLabType) {
		case LambdaTest:
			mediaUrl = scanImageRequest.getUploadVersion().getDraralioLambdatestAppId();
			break;
		case BrowserStack:
			mediaUrl = scanImageRequest.getUploadVersion().getDraralioBrowserstackAppId();
			break;
		default:
            mediaUrl = scanImageRequest.getUploadVersion().getPreSignedURL();
		}
		return mediaUrl;
	}
  
  @Override
  @MobileTimeIt(key = "Driver session command execution for install app", isSubProcess = true)
  public void installApp(String sessionId, InstallAppRequest installAppRequest, String uniqueId){
    // A new single-thread executor is created for every call and let go once the install ends.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    // The install runs off the caller's thread, so this method returns before the app is installed
    // and never throws for install failures. asyncInstallApp records the outcome in the
    // install-status map under uniqueId.
    executor.execute(() -> asyncInstallApp(sessionId,installAppRequest, uniqueId));
    executor.shutdown();
  }


  /**
   * Builds the install snippet for the session's driver. The app location from getAppPath goes
   * under the test-data key app-path, and the execution lab's enum name is written into both env
   * settings, mobileExecutionModel and executionLabType.
   */
  private INLPSnippet buildInstallSnippet(InstallAppRequest installAppRequest, String sessionId) {
    RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
    NativeInstallAppSnippet mobileNativeInstallAppSnippet = new NativeInstallAppSnippet();
    mobileNativeInstallAppSnippet.setTestDataPropertiesEntityMap(createTestDataPropertiesMap(getAppPath(installAppRequest), "app-path"));
    mobileNativeInstallAppSnippet.setDriver(remoteWebDriver);
    Map<String, String> envSettings = new HashMap<>();
    envSettings.put("mobileExecutionModel", installAppRequest.getExecutionLab().name());
    envSettings.put("executionLabType", installAppRequest.getExecutionLab().name());
    mobileNativeInstallAppSnippet.setEnvSettings(envSettings);
    return mobileNativeInstallAppSnippet;
  }

  /**
   * Only BrowserStack looks at the application type. There, IOSNative uses the download URL and
   * any other type uses the pre-signed URL. LambdaTest, SauceLabs and every other lab use the
   * download URL. A null execution lab throws NullPointerException at the switch.
   */
  private String getAppPath(InstallAppRequest installAppRequest){
    String appDownloadUrl;
    switch (installAppRequest.getExecutionLab()){
      case LambdaTest:
        appDownloadUrl = installAppRequest.getAppDownloadUrl();
        break;
      case BrowserStack:
        appDownloadUrl =
            installAppRequest.getApplicationType() == ApplicationType.IOSNative?
                installAppRequest.getAppDownloadUrl() : installAppRequest.getPreSignedURL();
        break;
      case SauceLabs:
        appDownloadUrl = installAppRequest.getAppDownloadUrl();
        break;
      default:
        appDownloadUrl = installAppRequest.getAppDownloadUrl();
        break;
    }
    return appDownloadUrl;
  }

  /**
   * Runs on the executor thread. Every Exception is caught here and turned into a FAILED status
   * entry, so nothing reaches the thread's handler except Errors.
   */
  private void asyncInstallApp(String sessionId, InstallAppRequest installAppRequest, String uniqueId){
    AppInstallResponseDTO appInstallResponseDTO = new AppInstallResponseDTO();
    appInstallResponseDTO.setAppInstallSessionId(uniqueId);
    try {
      // Hybrid-lab sessions with an iOS native app bypass the driver and install through
      // IosDeviceService, using the device id the session container maps to this session. Every
      // other combination runs the install snippet on the session's driver.
      if(installAppRequest.getExecutionLab() == ExecutionLabType.Hybrid
          && ApplicationType.isIOSNative(installAppRequest.getApplicationType())){
        String deviceUuid = sessionContainer.getSessionToDeviceIdMap().get(sessionId);
        iosDeviceService.installApp(deviceUuid,installAppRequest.getAppDownloadUrl());
      }else{
        INLPSnippet nlpSnippet = buildInstallSnippet(installAppRequest,sessionId);
        NlpSnippetResult result = runNlpSnippet(nlpSnippet);
        if (NlpSnippetResult.FAILED.equals(result)) {
          log.error(nlpSnippet.getErrorMessage());
          throw new Exception("Failed to install app : " + nlpSnippet.getErrorMessage());
        }
      }
      // This method writes the status entry only after the install has finished, either here on
      // success or in the catch on failure.
      appInstallResponseDTO.setInstallStatus(InstallStatus.COMPLETED);
      appInstallResponseDTO.setMsg("Application installed successfully.");
      sessionContainer.getAppInstallStatusMap().put(uniqueId,appInstallResponseDTO);
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      appInstallResponseDTO.setInstallStatus(InstallStatus.FAILED);
      // The message appends the exception's own text, so an exception with a null message produces
      // text ending in the word null.
      appInstallResponseDTO.setMsg("Failed to install app, "+e.getMessage());
      sessionContainer.getAppInstallStatusMap().put(uniqueId,appInstallResponseDTO);
    }
  }

  @Override
  @MobileTimeIt(key = "Driver session command execution for open app", isSubProcess = true)
  public void openApp(String sessionId, String packageName, String activityName, String bundleId) throws AppiumCommandExecutionException {
    try {
      RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
      NlpSnippetResult result = null;
      
      INLPSnippet openAppNlpSnippet = null;
      // A bundle id equal to the literal text null counts as absent, just like an empty one, and
      // the method falls through to the package path.
      if (!StringUtils.isEmpty(bundleId) && !Objects.equals(bundleId, "null")) {  
    	  openAppNlpSnippet = new OpenAppUsingBundleIDNlpSnippet();
    	  ((OpenAppUsingBundleIDNlpSnippet) openAppNlpSnippet).setTestDataPropertiesEntityMap(createTestDataPropertiesMap(bundleId));
      }
      else {
    	  // Package and activity are joined with a colon into one test-data value. For example,
    	  // com.example.app and .MainActivity give com.example.app:.MainActivity. String
    	  // concatenation turns a null part into the text null.
    	  openAppNlpSnippet = new OpenAppNlpSnippet();
    	  ((OpenAppNlpSnippet) openAppNlpSnippet).setTestDataPropertiesEntityMap(createTestDataPropertiesMap(packageName + ":" + activityName));
      }
      openAppNlpSnippet.setDriver(remoteWebDriver);
      result = runNlpSnippet(openAppNlpSnippet);
      if (NlpSnippetResult.FAILED.equals(result)) {
        log.error(openAppNlpSnippet.getErrorMessage());
        throw new Exception("Failed to open app : " + openAppNlpSnippet.getErrorMessage());
      }
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new AppiumCommandExecutionException(sessionId, e.getMessage(), e);
    }
  }
  
  /**
   * Returns the driver's page source directly, without a snippet, caching or exception wrapping. A
   * missing session id throws NullPointerException to the caller.
   */
  public String getPageSource(String sessionId) {
    RemoteWebDriver remoteWebDriver = sessionContainer.getSessionMap().get(sessionId);
    return remoteWebDriver.getPageSource();
  }

  /**
   * Spring supplies the three collaborators through this constructor. The fields are final and are
   * set nowhere else.
   */
  @Autowired
  public MobileDriverSessionCommand(final WindowsDriverSessionCommand windowsDriverSessionCommand,
                                    final IosDeviceService iosDeviceService,
                                    final RawPageSourceCache rawPageSourceCache){
    this.windowsDriverSessionCommand = windowsDriverSessionCommand;
    this.iosDeviceService = iosDeviceService;
    this.rawPageSourceCache = rawPageSourceCache;
  }
}
