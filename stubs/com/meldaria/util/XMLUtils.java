/* Stand-in for the platform's XMLUtils: reading and writing values of JDOM elements. */
package com.meldaria.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.Element;
import org.jdom.Verifier;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class XMLUtils {

	private static final Logger LOG = Logger.getLogger(XMLUtils.class.getName());

	/**
	 * Sets the child &lt;name&gt;value&lt;/name&gt; of parent: children already named so are
	 * removed first, so the new value is the one getChild(name) finds. Null is written as an empty
	 * element; characters XML cannot hold are dropped.
	 */
	public static void addContentElement(Element parent, String name, String value) {
		parent.removeChildren(name);
		Element child = new Element(name);
		child.setText(xmlText(value));
		parent.addContent(child);
	}

	/** Like addContentElement(Element, String, String), the number in plain notation. */
	public static void addContentElement(Element parent, String name, BigDecimal value) {
		addContentElement(parent, name, value == null ? null : value.toPlainString());
	}

	/** Like addContentElement(Element, String, String), writing "true" or "false". */
	public static void addContentElement(Element parent, String name, boolean value) {
		addContentElement(parent, name, String.valueOf(value));
	}

	/** The child of the given name; raises an error naming it when it is missing. */
	public static Element getRequiredChild(Element parent, String name) {
		if (parent == null) {
			throw new IllegalArgumentException("Elemento '" + name + "' é obrigatório (corpo da requisição ausente).");
		}
		Element child = parent.getChild(name);
		if (child == null) {
			throw new IllegalArgumentException("Elemento '" + name + "' é obrigatório.");
		}
		return child;
	}

	/** The attribute as a number; raises an error naming it when it is missing, blank or not a number. */
	public static BigDecimal getRequiredAttributeAsBigDecimal(Element e, String name) {
		return toBigDecimal(getRequiredAttributeAsString(e, name), "Atributo '" + name + "'");
	}

	/** The attribute as a date ("dd/MM/yyyy[ HH:mm:ss]"); raises an error naming it when missing or invalid. */
	public static Timestamp getRequiredAttributeAsTimestamp(Element e, String name) {
		return toTimestamp(getRequiredAttributeAsString(e, name), "Atributo '" + name + "'");
	}

	/** The attribute's text; raises an error naming it when it is missing or blank. */
	public static String getRequiredAttributeAsString(Element e, String name) {
		String value = e == null ? null : e.getAttributeValue(name);
		if (value == null || value.trim().length() == 0) {
			throw new IllegalArgumentException("Atributo '" + name + "' é obrigatório.");
		}
		return value;
	}

	/** The attribute as a number, or null when it is absent or blank. */
	public static BigDecimal getAttributeAsBigDecimal(Element e, String name) {
		return toBigDecimal(getAttributeAsString(e, name), "Atributo '" + name + "'");
	}

	/** The attribute's text as written, or null when it is absent. */
	public static String getAttributeAsString(Element e, String name) {
		return e == null ? null : e.getAttributeValue(name);
	}

	/** True when the attribute says so ("S", "true", "1", ...); false when absent or anything else. */
	public static boolean getAttributeAsBoolean(Element e, String name) {
		return toBoolean(getAttributeAsString(e, name));
	}

	/** The attribute as a date, or null when it is absent or blank. */
	public static Timestamp getAttributeAsTimestamp(Element e, String name) {
		return toTimestamp(getAttributeAsString(e, name), "Atributo '" + name + "'");
	}

	/** Sets the attribute; a null value removes it. */
	public static void setAttibuteValue(Element e, String name, String value) {
		if (value == null) {
			e.removeAttribute(name);
		} else {
			e.setAttribute(name, xmlText(value));
		}
	}

	/** The element's content as a number; null for a null element or blank content. */
	public static BigDecimal getContentAsBigDecimal(Element e) {
		return toBigDecimal(getContentAsString(e), e == null ? "" : "Elemento '" + e.getName() + "'");
	}

	/** The element's content without surrounding blanks; null for a null element. */
	public static String getContentAsString(Element e) {
		return e == null ? null : e.getTextTrim();
	}

	/** True when the content says so ("true", "S", "1", ...); false for a null element. */
	public static boolean getContentAsBoolean(Element e) {
		return toBoolean(getContentAsString(e));
	}

	/** The content of the named child as a number; null when the child is absent or blank. */
	public static BigDecimal getContentChildAsBigDecimal(Element parent, String name) {
		return parent == null ? null : getContentAsBigDecimal(parent.getChild(name));
	}

	/**
	 * The contents of all children of the given name, as numbers, in document order (blank ones
	 * skipped). A null parent gives an empty list.
	 */
	public static Collection<BigDecimal> getChildrenContentAsBigDecimalCollection(Element parent, String name) {
		Collection<BigDecimal> values = new ArrayList<BigDecimal>();
		if (parent == null) {
			return values;
		}
		for (Iterator it = parent.getChildren(name).iterator(); it.hasNext();) {
			BigDecimal value = getContentAsBigDecimal((Element) it.next());
			if (value != null) {
				values.add(value);
			}
		}
		return values;
	}

	/** Logs the element as indented XML at FINE level (logger com.meldaria.util.XMLUtils). */
	public static void printFromDebug(Element e) {
		if (e != null && LOG.isLoggable(Level.FINE)) {
			LOG.fine(new XMLOutputter(Format.getPrettyFormat()).outputString(e));
		}
	}

	private static BigDecimal toBigDecimal(String text, String what) {
		if (text == null || text.trim().length() == 0) {
			return null;
		}
		try {
			return new BigDecimal(text.trim());
		} catch (NumberFormatException ex) {
			throw new IllegalArgumentException(what + " deve ser numérico: '" + text + "'.");
		}
	}

	private static Timestamp toTimestamp(String text, String what) {
		try {
			return TimeUtils.buildTimestamp(text);
		} catch (IllegalArgumentException ex) {
			throw new IllegalArgumentException(what + " não é uma data válida: '" + text + "'.");
		}
	}

	private static boolean toBoolean(String text) {
		if (text == null) {
			return false;
		}
		String s = text.trim();
		return "true".equalsIgnoreCase(s) || "S".equalsIgnoreCase(s) || "SIM".equalsIgnoreCase(s)
				|| "1".equals(s) || "Y".equalsIgnoreCase(s) || "YES".equalsIgnoreCase(s);
	}

	private static String xmlText(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder buf = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (Character.isSurrogate(c) || Verifier.isXMLCharacter(c)) {
				buf.append(c);
			}
		}
		return buf.toString();
	}
}
