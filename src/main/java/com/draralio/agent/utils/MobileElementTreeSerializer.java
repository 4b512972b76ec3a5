package com.draralio.agent.utils;

import com.draralio.testengine.nlpsnippets.mobile.recorder.MobileElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class for converting MobileElement tree to nested Map structure for JSON serialization.
 * Extracts all present fields from MobileElement and its child elements
 * into a nested Map that preserves the full tree structure.
 */
public final class MobileElementTreeSerializer {

    private MobileElementTreeSerializer() {
        // Prevent instantiation
    }

    /**
     * Converts a MobileElement tree to a nested Map structure for JSON serialization.
     * Child elements are placed inside parent's "childElements" key, preserving the tree hierarchy.
     *
     * @param root the root MobileElement of the tree
     * @return a nested Map with all non-null, non-empty fields; never null (empty map if root is null)
     */
    public static Map<String, Object> toTree(MobileElement root) {
        // Map.of() is immutable, unlike the LinkedHashMap returned for a non-null root.
        if (root == null) {
            return Map.of();
        }
        return elementToMap(root);
    }

    /**
     * LinkedHashMap keeps keys in this fixed order for the JSON. Recursion depth equals tree
     * depth, and a null child throws NullPointerException.
     */
    private static Map<String, Object> elementToMap(MobileElement el) {
        Map<String, Object> m = new LinkedHashMap<>();

        putIfPresent(m, "type", el.getType());
        putIfPresent(m, "xpath", el.getXpath());
        putIfPresent(m, "resourceId", el.getResourceId());
        putIfPresent(m, "contentDesc", el.getContentDesc());
        putIfPresent(m, "accessibilityId", el.getAccessibilityId());
        putIfPresent(m, "name", el.getName());
        putIfPresent(m, "label", el.getLabel());
        putIfPresent(m, "text", el.getText());

        // Booleans and coordinates are kept even when false or 0; only null is left out.
        if (el.getClickable() != null) {
            m.put("clickable", el.getClickable());
        }
        if (el.getEnabled() != null) {
            m.put("enabled", el.getEnabled());
        }
        if (el.getVisible() != null) {
            m.put("visible", el.getVisible());
        }

        if (el.getX1() != null) {
            m.put("x1", el.getX1());
        }
        if (el.getY1() != null) {
            m.put("y1", el.getY1());
        }
        if (el.getX2() != null) {
            m.put("x2", el.getX2());
        }
        if (el.getY2() != null) {
            m.put("y2", el.getY2());
        }

        // A null or empty child list leaves the key out entirely rather than writing an empty
        // list.
        List<MobileElement> children = el.getChildElements();
        if (children != null && !children.isEmpty()) {
            List<Map<String, Object>> childMaps = new ArrayList<>(children.size());
            for (MobileElement c : children) {
                childMaps.add(elementToMap(c));
            }
            m.put("childElements", childMaps);
        }

        return m;
    }

    /**
     * An empty string counts as absent, the same as null.
     */
    private static void putIfPresent(Map<String, Object> m, String key, String value) {
        if (value != null && !value.isEmpty()) {
            m.put(key, value);
        }
    }
}
