// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.mobile.recorder.pagesource;

import com.draralio.testengine.nlpsnippets.NlpSnippet;
import com.draralio.testengine.nlpsnippets.SnippetSupport;
import com.draralio.testengine.nlpsnippets.constants.ErrorCodes;
import com.draralio.testengine.nlpsnippets.mobile.recorder.MobileElement;

import io.appium.java_client.remote.SupportsContextSwitching;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.Getter;
import lombok.Setter;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The screen's element tree, read from the page source. The native source is XML; a web view's
 * (a context name given) is HTML, read in that context and, with a title given, in the window of
 * that title. Each element gets a uuid, also stamped on its node of the source, and an absolute
 * XPath the driver finds it by.
 */
@Getter
public class PageElementsNlpSnippet extends NlpSnippet {
  public static final String UUID_ATTRIBUTE = "draralio-uuid";

  @Setter
  private String contextName;
  @Setter
  private String windowHandleTitle;
  private String uuidStampedPageSource;
  private String pageSourceForHash;

  public PageElementsNlpSnippet() {
  }

  @Override
  protected void execute() throws Exception {
    if (StringUtils.isNotBlank(contextName) && !SnippetSupport.NATIVE_APP.equals(contextName)) {
      readWebView();
      return;
    }
    String source = driver.getPageSource();
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(source)));
    MobileElement root = fromXml(document.getDocumentElement(), null, 0, new AtomicInteger());
    StringWriter stamped = new StringWriter();
    var transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
    transformer.transform(new DOMSource(document), new StreamResult(stamped));
    finish(root, source, stamped.toString());
  }

  private void finish(MobileElement root, String source, String stamped) throws Exception {
    uuidStampedPageSource = stamped;
    pageSourceForHash = source;
    root.setPageSourceHash(HexFormat.of().formatHex(
        MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8))));
    actualValue = root;
    alternativeValue = source;
  }

  private MobileElement fromXml(Element node, MobileElement parent, int position, AtomicInteger ids) {
    Map<String, Object> attributes = new LinkedHashMap<>();
    NamedNodeMap nodeAttributes = node.getAttributes();
    for (int i = 0; i < nodeAttributes.getLength(); i++) {
      attributes.put(nodeAttributes.item(i).getNodeName(), nodeAttributes.item(i).getNodeValue());
    }
    MobileElement element = newElement(node.getTagName(), attributes, parent, position, sameTagBefore(node), ids);
    node.setAttribute(UUID_ATTRIBUTE, element.getUuid());
    int childPosition = 0;
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element childElement) {
        element.getChildElements().add(fromXml(childElement, element, childPosition++, ids));
      }
    }
    return element;
  }

  private static int sameTagBefore(Element node) {
    int count = 0;
    for (Node sibling = node.getPreviousSibling(); sibling != null; sibling = sibling.getPreviousSibling()) {
      if (sibling instanceof Element e && e.getTagName().equals(node.getTagName())) {
        count++;
      }
    }
    return count;
  }

  /**
   * The root's XPath is /tag; below it each step is tag[n], n counting siblings of the same tag
   * from 1.
   */
  protected MobileElement newElement(String tag, Map<String, Object> attributes, MobileElement parent,
                                     int position, int sameTagBefore, AtomicInteger ids) {
    MobileElement element = new MobileElement();
    SnippetSupport.fill(element, attributes);
    if (element.getType() == null) {
      element.setType(tag);
    }
    element.setId(String.valueOf(ids.incrementAndGet()));
    element.setUuid(UUID.randomUUID().toString());
    element.setDepth(parent == null ? 0 : parent.getDepth() + 1);
    element.setXpath(parent == null ? "/" + tag : parent.getXpath() + "/" + tag + "[" + (sameTagBefore + 1) + "]");
    Object index = attributes.get("index");
    element.setIndex(index != null && index.toString().matches("\\d+") ? Integer.valueOf(index.toString()) : position);
    element.setAttributes(attributes);
    return element;
  }

  private void readWebView() throws Exception {
    if (!(driver instanceof SupportsContextSwitching contexts)) {
      throw failure(ErrorCodes.UNSUPPORTED_OPERATION, "The session has no contexts");
    }
    contexts.context(contextName);
    try {
      if (StringUtils.isNotBlank(windowHandleTitle)) {
        selectWindow();
      }
      String source = driver.getPageSource();
      org.jsoup.nodes.Document document = Jsoup.parse(source);
      MobileElement root = fromHtml(document.child(0), null, 0, new AtomicInteger());
      finish(root, source, document.outerHtml());
    } finally {
      // The element actions switch into the element's web view themselves, so the session is
      // left in the native context as it was.
      contexts.context(SnippetSupport.NATIVE_APP);
    }
  }

  private void selectWindow() throws SnippetFailure {
    for (String handle : driver.getWindowHandles()) {
      driver.switchTo().window(handle);
      if (windowHandleTitle.equals(driver.getTitle())) {
        return;
      }
    }
    throw failure(ErrorCodes.WINDOW_HANDLE_NOT_FOUND, "No window titled '" + windowHandleTitle + "' in " + contextName);
  }

  private MobileElement fromHtml(org.jsoup.nodes.Element node, MobileElement parent, int position, AtomicInteger ids) {
    Map<String, Object> attributes = new LinkedHashMap<>();
    node.attributes().forEach(attribute -> attributes.put(attribute.getKey(), attribute.getValue()));
    int sameTagBefore = 0;
    for (org.jsoup.nodes.Element sibling = node.previousElementSibling(); sibling != null;
         sibling = sibling.previousElementSibling()) {
      if (sibling.tagName().equals(node.tagName())) {
        sameTagBefore++;
      }
    }
    Map<String, Object> known = new HashMap<>(attributes);
    known.remove("class");
    known.remove("type");
    MobileElement element = newElement(node.tagName(), known, parent, position, sameTagBefore, ids);
    element.setType(node.tagName());
    element.setAttributes(attributes);
    element.setText(StringUtils.defaultIfBlank(node.ownText().trim(), null));
    element.setResourceId(StringUtils.defaultIfBlank(node.id(), null));
    element.setWebViewName(contextName);
    node.attr(UUID_ATTRIBUTE, element.getUuid());
    int childPosition = 0;
    for (org.jsoup.nodes.Element child : node.children()) {
      element.getChildElements().add(fromHtml(child, element, childPosition++, ids));
    }
    return element;
  }
}
