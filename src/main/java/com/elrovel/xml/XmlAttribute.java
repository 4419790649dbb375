package com.elrovel.xml;

/**
 * One attribute of an XmlTag: its name and its value.
 */
public class XmlAttribute {

	private final String _name;
	private final String _value;

	public XmlAttribute(String name, String value) {
		_name = name;
		_value = value;
	}

	public String getName() {
		return _name;
	}

	public String getValue() {
		return _value;
	}
}
