/*
 * Server stand-in for the app's backend API and sign-in server (a plain stand-in, not a rebuilt
 * service). A folder or file in a user's in-memory tree, and the JSON item the client reads for it.
 */
package com.elrovel.stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Node {

	// Item flag bits, as the client's ResourceItem reads them.
	static final int DIR = 1;
	static final int SHARED = 2;
	static final int IMAGE = 8;
	static final int STREAMABLE = 16;
	static final int VIDEO = 32;
	static final int DOC = 64;
	static final int MEDIA = 128;

	private static final Set<String> IMAGES = new HashSet<>(Arrays.asList(
			"jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif", "tif", "tiff"));
	private static final Set<String> VIDEOS = new HashSet<>(Arrays.asList(
			"mp4", "m4v", "mov", "3gp", "avi", "mkv", "webm", "wmv", "mpg", "mpeg"));
	private static final Set<String> DOCS = new HashSet<>(Arrays.asList(
			"pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "ods", "odp", "txt", "rtf", "csv"));

	final String id;
	final boolean dir;
	final StubServer.User owner;
	final List<Node> children = new ArrayList<>();
	String name;
	Node parent;
	byte[] data = new byte[0];
	/** RootFolderType of a root folder (0 files, 1 common, 2 backup); -1 for everything else. */
	int rootType = -1;
	StubServer.Share share;
	Date created;
	Date modified;
	Date uploaded;

	Node(String id, boolean dir, StubServer.User owner, String name) {
		this.id = id;
		this.dir = dir;
		this.owner = owner;
		this.name = name;
		created = modified = uploaded = new Date();
	}

	/** Full path such as "/Files/Photos/a.jpg"; the user's top node has the path "". */
	String path() {
		return parent == null ? "" : parent.path() + "/" + name;
	}

	long size() {
		if (!dir) {
			return data.length;
		}
		long total = 0;
		for (Node child : children) {
			total += child.size();
		}
		return total;
	}

	Node child(String childName) {
		for (Node child : children) {
			if (child.name.equalsIgnoreCase(childName)) {
				return child;
			}
		}
		return null;
	}

	/** The user's top node or one of its root folders: these are neither moved nor deleted. */
	boolean isRoot() {
		return parent == null || rootType >= 0;
	}

	boolean contains(Node other) {
		for (Node n = other; n != null; n = n.parent) {
			if (n == this) {
				return true;
			}
		}
		return false;
	}

	void collect(List<Node> out) {
		for (Node child : children) {
			out.add(child);
			child.collect(out);
		}
	}

	int flags() {
		int flags = share != null ? SHARED : 0;
		if (dir) {
			return flags | DIR;
		}
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		if (IMAGES.contains(ext)) {
			return flags | IMAGE | MEDIA;
		}
		if (VIDEOS.contains(ext)) {
			return flags | VIDEO | STREAMABLE | MEDIA;
		}
		return DOCS.contains(ext) ? flags | DOC : flags;
	}

	/** ResourceFilter codes: 0 all, 1 folders, 2 images, 3 documents, 4 videos, 5 media. */
	boolean matches(int filter) {
		int flags = flags();
		switch (filter) {
			case 1: return dir;
			case 2: return (flags & IMAGE) != 0;
			case 3: return (flags & DOC) != 0;
			case 4: return (flags & VIDEO) != 0;
			case 5: return (flags & MEDIA) != 0;
			default: return true;
		}
	}

	Map<String, Object> json() {
		Map<String, Object> item = new LinkedHashMap<>();
		item.put("id", id);
		item.put("name", name);
		item.put("flags", flags());
		item.put("size", size());
		item.put("created", created);
		item.put("modified", modified);
		item.put("uploaded", uploaded);
		item.put("path", path());
		item.put("virtualPath", path());
		return item;
	}

	/**
	 * Order for a sort expression such as "Name asc", "modified desc", "size" or "Created DESC";
	 * an unknown or missing key sorts by name. Folders come before files when foldersFirst is set.
	 */
	static Comparator<Node> order(String expression, boolean foldersFirst) {
		String[] words = expression == null ? new String[0] : expression.trim().split("\\s+");
		String key = words.length > 0 ? words[0].toLowerCase(Locale.ROOT) : "name";
		Comparator<Node> order;
		if (key.equals("modified")) {
			order = Comparator.comparing((Node n) -> n.modified);
		} else if (key.equals("created")) {
			order = Comparator.comparing((Node n) -> n.created);
		} else if (key.equals("uploaded")) {
			order = Comparator.comparing((Node n) -> n.uploaded);
		} else if (key.equals("size")) {
			order = Comparator.comparingLong(Node::size);
		} else {
			order = Comparator.comparing((Node n) -> n.name, String.CASE_INSENSITIVE_ORDER);
		}
		if (words.length > 1 && words[1].equalsIgnoreCase("desc")) {
			order = order.reversed();
		}
		order = order.thenComparing(Node::path);
		return foldersFirst ? Comparator.comparing((Node n) -> !n.dir).thenComparing(order) : order;
	}
}
