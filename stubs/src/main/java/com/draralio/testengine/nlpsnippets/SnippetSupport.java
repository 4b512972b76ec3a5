// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets;

import com.draralio.testengine.entity.Platform;
import com.draralio.testengine.nlpsnippets.mobile.recorder.MobileElement;
import com.draralio.testengine.nlpsnippets.mobile.recorder.TapPoint;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.Rectangle;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Pause;
import org.openqa.selenium.interactions.PointerInput;
import org.openqa.selenium.interactions.Sequence;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * What several snippets share: W3C touch gestures and reading a found element into a
 * MobileElement.
 */
public final class SnippetSupport {
  public static final String NATIVE_APP = "NATIVE_APP";
  private static final int LEFT = PointerInput.MouseButton.LEFT.asArg();

  private SnippetSupport() {
  }

  public static void tap(RemoteWebDriver driver, int x, int y) {
    PointerInput finger = new PointerInput(PointerInput.Kind.TOUCH, "finger");
    Sequence tap = new Sequence(finger, 0)
        .addAction(finger.createPointerMove(Duration.ZERO, PointerInput.Origin.viewport(), x, y))
        .addAction(finger.createPointerDown(LEFT))
        .addAction(new Pause(finger, Duration.ofMillis(50)))
        .addAction(finger.createPointerUp(LEFT));
    driver.perform(List.of(tap));
  }

  /**
   * Two taps 100 ms apart, at (x, y) of the viewport, or of the element's centre when one is
   * given.
   */
  public static void doubleTap(RemoteWebDriver driver, WebElement element, int x, int y) {
    PointerInput finger = new PointerInput(PointerInput.Kind.TOUCH, "finger");
    PointerInput.Origin origin = element != null ? PointerInput.Origin.fromElement(element)
        : PointerInput.Origin.viewport();
    Sequence taps = new Sequence(finger, 0)
        .addAction(finger.createPointerMove(Duration.ZERO, origin, x, y))
        .addAction(finger.createPointerDown(LEFT))
        .addAction(finger.createPointerUp(LEFT))
        .addAction(new Pause(finger, Duration.ofMillis(100)))
        .addAction(finger.createPointerDown(LEFT))
        .addAction(finger.createPointerUp(LEFT));
    driver.perform(List.of(taps));
  }

  /**
   * One finger down at the first point, moved through the others, 600 ms per leg.
   */
  public static void swipe(RemoteWebDriver driver, List<TapPoint> points) {
    PointerInput finger = new PointerInput(PointerInput.Kind.TOUCH, "finger");
    TapPoint first = points.getFirst();
    Sequence swipe = new Sequence(finger, 0)
        .addAction(finger.createPointerMove(Duration.ZERO, PointerInput.Origin.viewport(), first.getX(), first.getY()))
        .addAction(finger.createPointerDown(LEFT));
    for (TapPoint point : points.subList(1, points.size())) {
      swipe.addAction(finger.createPointerMove(Duration.ofMillis(600), PointerInput.Origin.viewport(),
          point.getX(), point.getY()));
    }
    swipe.addAction(finger.createPointerUp(LEFT));
    driver.perform(List.of(swipe));
  }

  /**
   * Reads a found element's attributes: UiAutomator2's on Android, XCUITest's on iOS.
   */
  public static MobileElement toMobileElement(WebElement element, Platform platform) {
    MobileElement mobileElement = new MobileElement();
    Map<String, Object> attributes = new LinkedHashMap<>();
    List<String> names = platform == Platform.Android
        ? List.of("class", "text", "content-desc", "resource-id", "package", "checked", "checkable", "clickable",
            "enabled", "focusable", "long-clickable", "scrollable", "selected", "password", "displayed")
        : List.of("type", "name", "label", "value", "enabled", "visible");
    for (String name : names) {
      String value = element.getAttribute(name);
      if (value != null) {
        attributes.put(name, value);
      }
    }
    fill(mobileElement, attributes);
    mobileElement.setSelected(element.isSelected());
    setRect(mobileElement, element.getRect());
    mobileElement.setAttributes(attributes);
    return mobileElement;
  }

  public static void setRect(MobileElement mobileElement, Rectangle rect) {
    mobileElement.setX1(rect.getX());
    mobileElement.setY1(rect.getY());
    mobileElement.setX2(rect.getX() + rect.getWidth());
    mobileElement.setY2(rect.getY() + rect.getHeight());
  }

  /**
   * Fills the fields from the attribute names the Android, iOS and Windows sources use; a name
   * a platform does not have leaves its field null.
   */
  public static void fill(MobileElement e, Map<String, ?> a) {
    e.setType(first(a, "class", "type"));
    e.setText(str(a, "text"));
    e.setContentDesc(str(a, "content-desc"));
    e.setResourceId(str(a, "resource-id"));
    e.setPackageName(str(a, "package"));
    e.setName(first(a, "name", "Name"));
    e.setLabel(str(a, "label"));
    e.setValue(str(a, "value"));
    e.setAccessibilityId(first(a, "content-desc", "name", "AutomationId"));
    e.setChecked(bool(a, "checked"));
    e.setCheckable(bool(a, "checkable"));
    e.setClickable(bool(a, "clickable"));
    e.setFocusable(bool(a, "focusable"));
    e.setLongClickable(bool(a, "long-clickable"));
    e.setScrollable(bool(a, "scrollable"));
    e.setSelected(bool(a, "selected"));
    e.setPassword(bool(a, "password"));
    Boolean enabled = bool(a, "enabled");
    e.setEnabled(enabled != null ? enabled : bool(a, "IsEnabled"));
    Boolean visible = bool(a, "displayed");
    if (visible == null) {
      visible = bool(a, "visible");
    }
    if (visible == null && bool(a, "IsOffscreen") != null) {
      visible = !bool(a, "IsOffscreen");
    }
    e.setVisible(visible);
    String bounds = str(a, "bounds");
    if (bounds != null && bounds.matches("\\[-?\\d+,-?\\d+]\\[-?\\d+,-?\\d+]")) {
      String[] n = bounds.replaceAll("[\\[\\]]", " ").trim().split("[ ,]+");
      e.setX1(Integer.parseInt(n[0]));
      e.setY1(Integer.parseInt(n[1]));
      e.setX2(Integer.parseInt(n[2]));
      e.setY2(Integer.parseInt(n[3]));
    } else if (num(a, "x") != null && num(a, "width") != null) {
      e.setX1(num(a, "x"));
      e.setY1(num(a, "y"));
      e.setX2(num(a, "x") + num(a, "width"));
      e.setY2(num(a, "y") + num(a, "height"));
    }
  }

  private static String str(Map<String, ?> a, String key) {
    Object value = a.get(key);
    return value == null ? null : value.toString();
  }

  private static String first(Map<String, ?> a, String... keys) {
    for (String key : keys) {
      String value = str(a, key);
      if (value != null && !value.isEmpty()) {
        return value;
      }
    }
    return null;
  }

  private static Boolean bool(Map<String, ?> a, String key) {
    String value = str(a, key);
    return value == null ? null : Boolean.valueOf(value);
  }

  private static Integer num(Map<String, ?> a, String key) {
    String value = str(a, key);
    try {
      return value == null ? null : (int) Double.parseDouble(value);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /**
   * The points in order, skipping the empty slots of the caller's array.
   */
  public static List<TapPoint> present(TapPoint[] points) {
    List<TapPoint> list = new ArrayList<>();
    if (points != null) {
      for (TapPoint point : points) {
        if (point != null) {
          list.add(point);
        }
      }
    }
    return list;
  }
}
