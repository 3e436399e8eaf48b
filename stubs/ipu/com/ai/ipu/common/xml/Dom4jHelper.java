package com.ai.ipu.common.xml;

import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the IPU common library's XML helper, which no registry serves: parses with dom4j.
 * Each element E becomes a map holding "E_attr" (its attributes, name to value) and "E" (the list
 * of its child elements' maps).
 */
public class Dom4jHelper {

	private final Element root;

	public Dom4jHelper(InputStream in) throws DocumentException {
		root = new SAXReader().read(in).getRootElement();
	}

	public Map<String, Object> getAll() {
		return toMap(root);
	}

	private static Map<String, Object> toMap(Element element) {
		Map<String, String> attrs = new HashMap<String, String>();
		for (Attribute attr : element.attributes()) {
			attrs.put(attr.getName(), attr.getValue());
		}
		List<Map<String, Object>> children = new ArrayList<Map<String, Object>>();
		for (Element child : element.elements()) {
			children.add(toMap(child));
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(element.getName() + "_attr", attrs);
		map.put(element.getName(), children);
		return map;
	}
}
