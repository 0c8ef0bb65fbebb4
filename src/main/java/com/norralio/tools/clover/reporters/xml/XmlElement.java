package com.norralio.tools.clover.reporters.xml;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * An element of an XML document: a name, attributes in the order they
 * were added, then child elements and text.
 */
public class XmlElement
{
    private String name;
    private List attributes = new LinkedList();
    private List children = new LinkedList();

    public XmlElement(String name)
    {
        this.name = name;
    }

    public void addAttribute(String attrName, String value)
    {
        attributes.add(new String[] {attrName, value});
    }

    public void addAttribute(String attrName, int value)
    {
        addAttribute(attrName, "" + value);
    }

    public void addChild(XmlElement child)
    {
        children.add(child);
    }

    /**
     * Text is escaped when written.
     */
    public void addText(String text)
    {
        children.add(text);
    }

    /**
     * Writes this element and its children, one element a line, each
     * child indented two spaces more than its parent.
     */
    public void write(PrintWriter out, String indent)
    {
        out.print(indent + "<" + name);
        for (Iterator iter = attributes.iterator(); iter.hasNext();) {
            String[] attr = (String[]) iter.next();
            out.print(" " + attr[0] + "=\"" + escape(attr[1]) + "\"");
        }
        if (children.size() == 0) {
            out.println("/>");
            return;
        }
        out.println(">");
        for (Iterator iter = children.iterator(); iter.hasNext();) {
            Object child = iter.next();
            if (child instanceof XmlElement) {
                ((XmlElement) child).write(out, indent + "  ");
            } else {
                out.println(indent + "  " + escape((String) child));
            }
        }
        out.println(indent + "</" + name + ">");
    }

    private static String escape(String s)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '&': buf.append("&amp;"); break;
                case '"': buf.append("&quot;"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }
}
