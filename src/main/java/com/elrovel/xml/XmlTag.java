/*
 * Models one XML element as a name, text content, a map of attributes keyed by name and an ordered
 * list of child elements whose names may repeat. Both collections are created on the first add, so
 * queries made earlier return null or false instead of failing.
 */
package com.elrovel.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Xml标签类
 * 
 * XmlTag
 * 
 * 
 */
public class XmlTag {

	private List<XmlTag> _tags;
	private HashMap<String, XmlAttribute> _attributes;
	private String _name;
	private String _content;

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getContent() {
		return _content;
	}

	public void setContent(String content) {
		_content = content;
	}

	public List<XmlTag> getTags() {
		// Null until the first addTag; afterwards the live list, so changing it changes this tag.
		return _tags;
	}

	/**
	 * 把标签的属性添加到列表内
	 * 
	 * @param attribute
	 *            标签属性
	 */
	public void addAttribute(XmlAttribute attribute) {
		if (_attributes == null) {
			_attributes = new HashMap<String, XmlAttribute>(1);
		}

		// An attribute whose name is already present replaces the earlier one.
		_attributes.put(attribute.getName(), attribute);
	}

	/**
	 * 从标签属性列表中移除指定属性
	 * 
	 * @param name
	 *            标签属性名
	 */
	public void removeAttribute(String name) {
		if (_attributes == null) {
			return;
		}

		_attributes.remove(name);
	}

	/**
	 * 判断一个标签属性是否存在于列表中
	 * 
	 * @param name
	 *            标签属性名
	 * 
	 * @return 存在返回真，否则假
	 */
	public boolean containsAttribute(String name) {
		if (_attributes == null) {
			return false;
		}

		return _attributes.containsKey(name);
	}

	/**
	 * 根据标签属性名返回标签属性类
	 * 
	 * @param name
	 *            标签属性名
	 * 
	 * @return 标签属性类
	 */
	public XmlAttribute attributeByName(String name) {
		if (_attributes == null) {
			return null;
		}

		return _attributes.get(name);
	}

	/**
	 * 把标签添加到列表内
	 * 
	 * @param tag
	 *            标签类
	 */
	public void addTag(XmlTag tag) {
		if (_tags == null) {
			_tags = new ArrayList<XmlTag>(1);
		}

		_tags.add(tag);
	}

	/**
	 * 从标签列表中移除指定标签
	 * 
	 * @param name
	 *            标签名
	 */
	public void removeTag(String name) {
		if (_tags == null) {
			return;
		}

		// Walking backwards keeps the indexes of unvisited children valid while every child with
		// this name is removed.
		for (int index = _tags.size() - 1; index >= 0; index--) {
			// A null name throws here once any child exists.
			if (name.equals(_tags.get(index).getName())) {
				_tags.remove(index);
			}
		}
	}

	/**
	 * 判断一个标签是否存在于列表中
	 * 
	 * @param name
	 *            标签名
	 * 
	 * @return 存在返回真，否则假
	 */
	public boolean containsTag(String name) {
		if (_tags == null) {
			return false;
		}

		for (XmlTag tag : _tags) {
			if (name.equals(tag.getName())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 根据标签名返回标签类，注意：由于允许同名的多个标签存在，所以这个方法仅会返回第一个找到的标签类
	 * 
	 * @param name
	 *            标签名
	 * 
	 * @return 标签类
	 */
	public XmlTag tagByName(String name) {
		List<XmlTag> tags = tagsByName(name);

		// Returns the first match in insertion order, or null when there is none.
		return (tags == null) ? null : (tags.size() > 0 ? tags.get(0) : null);
	}

	/**
	 * 根据标签名返回标签类，注意：由于允许同名的多个标签存在，所以这个方法会返回同名的所有标签类
	 * 
	 * @param name
	 *            标签名
	 * 
	 * @return 标签类
	 */
	public List<XmlTag> tagsByName(String name) {
		if (_tags == null) {
			// Null means no child was ever added; an empty list means children exist but none
			// matched.
			return null;
		}

		List<XmlTag> tags = new ArrayList<XmlTag>();

		for (XmlTag tag : _tags) {
			if (name.equals(tag.getName())) {
				tags.add(tag);
			}
		}

		return tags;
	}

}
