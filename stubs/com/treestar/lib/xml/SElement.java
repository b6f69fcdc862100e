// Stand-in for the host's plug-in API: a named XML element with attributes and child elements.
package com.treestar.lib.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SElement {

    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<SElement> children = new ArrayList<>();

    public SElement(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setString(String key, String value) {
        attributes.put(key, value);
    }

    /** The value, or the default when the key is not set. */
    public String getString(String key, String defaultValue) {
        String value = attributes.get(key);
        return value == null ? defaultValue : value;
    }

    public void setBool(String key, boolean value) {
        attributes.put(key, String.valueOf(value));
    }

    public boolean getBool(String key, boolean defaultValue) {
        String value = attributes.get(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public void setDouble(String key, double value) {
        attributes.put(key, String.valueOf(value));
    }

    /** Adds a child; adding one that is already a child adds it again. */
    public void addContent(SElement child) {
        children.add(child);
    }

    public List<SElement> getChildren() {
        return children;
    }

    /** The first direct child of that name, or null. */
    public SElement getChild(String childName) {
        for (SElement child : children) {
            if (child.name.equals(childName)) {
                return child;
            }
        }
        return null;
    }

    /** The first element of that name among all descendants, searched depth first, or null. */
    public SElement findAnyChildWithName(String childName) {
        for (SElement child : children) {
            if (child.name.equals(childName)) {
                return child;
            }
            SElement found = child.findAnyChildWithName(childName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The element as XML. */
    @Override
    public String toString() {
        StringBuilder xml = new StringBuilder("<").append(name);
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            xml.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue())).append('"');
        }
        if (children.isEmpty()) {
            return xml.append("/>").toString();
        }
        xml.append('>');
        for (SElement child : children) {
            xml.append(child);
        }
        return xml.append("</").append(name).append('>').toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
