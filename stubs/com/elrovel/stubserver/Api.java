/*
 * Server stand-in for the app's backend API and sign-in server (a plain stand-in, not a rebuilt
 * service). This is the backend API under /api/: settings, account, the file tree (listing, item,
 * recent, search, create folder, move, delete) and shares; Transfers moves the bytes. Every answer
 * is computed from the request and the stored state.
 */
package com.elrovel.stubserver;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Routes each /api/ request by method and path to a handler that reads or changes the StubServer's
 * users, nodes and shares, and answers with JSON or an empty 204. Thumbnail, resumable-chunk,
 * register and reset paths are matched before server.user(request) is called, so they need no
 * signed-in user. Every other request resolves the user first, then tries the exact "METHOD path"
 * cases, then splits the path and matches on method, second segment and segment count: "DELETE
 * v4/files/42" gives "DELETE files 3". Listing, recent and search share select for the filter
 * code, Node.order for sorting and pageJson for paging. Any path left unmatched, and any rejected
 * request, ends in an Http.Failure carrying its status code.
 */
final class Api {

	final Transfers transfers;
	private final StubServer server;

	Api(StubServer server) {
		this.server = server;
		this.transfers = new Transfers(server);
	}

	Http.Reply handle(Http.Request request, String path) {
		// The client sends no token with thumbnails and resumable chunks; register and reset carry the api key.
		if (path.startsWith("v4/images/fileid/")) {
			return transfers.thumbnail(request, path.substring(17));
		}
		if (path.startsWith("v4/upload/resumable/")) {
			return transfers.session(request, path.substring(20));
		}
		if (path.equals("v4/account/register")) {
			return register(request);
		}
		if (path.equals("v4/account/password/reset")) {
			return resetPassword(request);
		}
		StubServer.User user = server.user(request);
		switch (request.method + " " + path) {
			case "GET v4/settings/storage":
				long used = user.top.size();
				return json(Http.map("size", StubServer.QUOTA, "used", used, "available", StubServer.QUOTA - used));
			case "GET v4/settings/weburls": return webUrls(request);
			case "GET v4/settings/rootfolders": return rootFolders(user);
			case "GET v4/users/me": return json(me(user));
			case "GET v4/account/info":
				return json(Http.map("username", user.name, "email", user.email, "firstName", user.firstName,
						"lastName", user.lastName, "newsletter", false, "requireOrganizationNumber", false,
						"requireSocialSecurityNumber", false, "requireVATNumber", false));
			case "GET v4/files":
				// The listing always sends includeHidden; one item by path sends only path.
				return request.query.containsKey("includeHidden") || request.param("path") == null
						? listing(user, request) : json(server.resolve(user, request.param("path")).json());
			case "POST v4/files": return createFolder(user, request.json());
			case "GET v4/files/recent": return recent(user, request);
			case "GET v4/files/search": return search(user, request);
			case "POST v4/upload": return transfers.upload(user, request);
			case "POST v4/upload/resumable": return transfers.open(user, request);
			case "GET v4/fileshares": return shareList(user, request);
			case "POST v4/fileshares": return createShare(user, request);
			default: break;
		}
		String[] parts = path.split("/");
		String route = request.method + " " + (parts.length > 1 ? parts[1] : "") + " " + parts.length;
		if (route.equals("POST files 4") && parts[3].equals("move")) {
			return move(user, server.node(user, parts[2]), request.json());
		}
		if (route.equals("DELETE files 3")) {
			return delete(server.node(user, parts[2]));
		}
		if (route.equals("GET download 4") && parts[2].equals("files")) {
			return transfers.download(server.node(user, parts[3]));
		}
		if (route.equals("GET fileshares 4") && parts[2].equals("fileid")) {
			StubServer.Share share = server.node(user, parts[3]).share;
			return json(share == null ? new LinkedHashMap<>() : shareJson(share, request));
		}
		if (route.equals("PUT fileshares 3") || route.equals("DELETE fileshares 3")) {
			StubServer.Share share = server.shares.get(parts[2]);
			if (share == null || share.node.owner != user) {
				throw new Http.Failure(404, "no share with id " + parts[2]);
			}
			if (request.method.equals("PUT")) {
				applyShare(share, request.json());
				return json(shareJson(share, request));
			}
			server.shares.remove(share.id);
			share.node.share = null;
			return Http.Reply.empty(204);
		}
		throw new Http.Failure(404, "no endpoint " + request.method + " /api/" + path);
	}

	private static Http.Reply json(Object value) {
		return Http.Reply.json(200, value);
	}

	// ---- settings and account ----

	private Http.Reply webUrls(Http.Request request) {
		Map<String, Object> urls = new LinkedHashMap<>();
		for (String page : new String[] {"files", "backup", "common", "account", "settings", "backupManagement",
				"syncManagement", "support", "wopi"}) {
			urls.put(page + "Url", request.origin + "/web/" + page);
		}
		return json(urls);
	}

	/** The root folders, files first: the first one is where camera uploads go. */
	private Http.Reply rootFolders(StubServer.User user) {
		List<Map<String, Object>> roots = new ArrayList<>();
		for (Node root : user.top.children) {
			Map<String, Object> item = root.json();
			item.put("rootFolderType", root.rootType);
			item.put("Path", root.path());
			item.put("RootFolderType", root.rootType);
			roots.add(item);
		}
		return json(roots);
	}

	private static Map<String, Object> me(StubServer.User user) {
		String fullName = ((user.firstName == null ? "" : user.firstName) + " "
				+ (user.lastName == null ? "" : user.lastName)).trim();
		return Http.map("id", user.sub, "username", user.name, "friendlyUsername",
				fullName.isEmpty() ? user.name : fullName, "email", user.email, "firstName", user.firstName,
				"lastName", user.lastName, "flags", 0, "isAdmin", false,
				"created", StubServer.JSON.getDateFormat().format(user.created),
				"lastLogin", user.lastLogin == null ? null : StubServer.JSON.getDateFormat().format(user.lastLogin),
				"reservedSpaceSize", StubServer.QUOTA);
	}

	/** POST v4/account/register?apikey=&username=&email=&firstname=&lastname=&pid=&spid=, the password in a form body */
	private Http.Reply register(Http.Request request) {
		checkApiKey(request);
		String name = given(request, "username");
		String password = request.form().get("password");
		if (name == null || password == null || password.isEmpty()) {
			throw new Http.Failure(400, "username and password are needed");
		}
		if (server.users.containsKey(name.toLowerCase(Locale.ROOT))) {
			throw new Http.Failure(409, "user name taken: " + name);
		}
		StubServer.User user = server.account(name, password);
		user.email = given(request, "email");
		user.firstName = given(request, "firstname");
		user.lastName = given(request, "lastname");
		return Http.Reply.json(201, me(user));
	}

	/** POST v4/account/password/reset?apikey=&username=&email=: succeeds for a known user whose email fits. */
	private Http.Reply resetPassword(Http.Request request) {
		checkApiKey(request);
		String name = given(request, "username");
		String email = given(request, "email");
		StubServer.User user = name == null ? null : server.users.get(name.toLowerCase(Locale.ROOT));
		if (user == null) {
			throw new Http.Failure(404, "no such user: " + name);
		}
		if (email != null && user.email != null && !email.equalsIgnoreCase(user.email)) {
			throw new Http.Failure(400, "the email does not match the account");
		}
		return json(Http.map("username", user.name));
	}

	private static void checkApiKey(Http.Request request) {
		if (!StubServer.API_KEY.equals(request.param("apikey"))) {
			throw new Http.Failure(403, "unknown api key");
		}
	}

	/** A query value; null when missing, empty or the text "null" that the client sends for a missing one. */
	private static String given(Http.Request request, String name) {
		String value = request.param(name);
		return value == null || value.trim().isEmpty() || value.equals("null") ? null : value.trim();
	}

	// ---- the file tree ----

	private Http.Reply listing(StubServer.User user, Http.Request request) {
		Node folder = server.resolve(user, request.param("path"));
		if (!folder.dir) {
			throw new Http.Failure(400, "not a folder: " + request.param("path"));
		}
		List<Node> items = select(folder.children, request);
		Collections.sort(items, Node.order(request.param("sortExpression"), true));
		Map<String, Object> answer = pageJson(items, request);
		if (!"false".equals(request.param("includeParent"))) {
			answer.put("parent", folder.json());
		}
		answer.put("rootPath", folder.path());
		answer.put("VirtualRootPath", folder.path());
		return json(answer);
	}

	/** Files of every root, newest upload first unless a sort expression is given; reversed turns it round. */
	private Http.Reply recent(StubServer.User user, Http.Request request) {
		List<Node> items = new ArrayList<>();
		for (Node node : select(descendants(user.top), request)) {
			if (!node.dir) {
				items.add(node);
			}
		}
		String sort = request.param("sortExpression");
		Collections.sort(items, Node.order(sort == null ? "uploaded desc" : sort, false));
		if (Boolean.parseBoolean(request.param("reversed"))) {
			Collections.reverse(items);
		}
		return json(pageJson(items, request));
	}

	/** Items under searchRoot, sub-folders included, whose name holds searchCriteria; exact names come first. */
	private Http.Reply search(StubServer.User user, Http.Request request) {
		String text = request.param("searchCriteria");
		final String criteria = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
		List<Node> items = new ArrayList<>();
		for (Node node : select(descendants(server.resolve(user, request.param("searchRoot"))), request)) {
			if (node.name.toLowerCase(Locale.ROOT).contains(criteria)) {
				items.add(node);
			}
		}
		Collections.sort(items, Comparator.comparing((Node n) -> !n.name.equalsIgnoreCase(criteria))
				.thenComparing(Node.order(request.param("sortExpression"), true)));
		return json(pageJson(items, request));
	}

	/** Creates a folder under ParentID (or parentId); an existing folder of that name is answered as it is. */
	private Http.Reply createFolder(StubServer.User user, JsonNode body) {
		Node parent = server.folder(user, Http.field(body, "parentId"));
		String name = Http.field(body, "name");
		StubServer.checkName(name);
		Node existing = parent.child(name.trim());
		if (existing != null && !existing.dir) {
			throw new Http.Failure(409, "a file named " + name + " is there already");
		}
		return existing != null ? json(existing.json())
				: Http.Reply.json(201, server.newNode(parent, name.trim(), true).json());
	}

	/** Moves an item into the folder ParentID, renaming it when a name is given. */
	private Http.Reply move(StubServer.User user, Node node, JsonNode body) {
		Node target = server.folder(user, Http.field(body, "parentId"));
		String name = Http.field(body, "name");
		name = name == null || name.trim().isEmpty() ? node.name : name.trim();
		StubServer.checkName(name);
		if (node.isRoot() || node.contains(target)) {
			throw new Http.Failure(400, "cannot move " + node.path() + " into " + target.path());
		}
		Node clash = target.child(name);
		if (clash != null && clash != node) {
			throw new Http.Failure(409, target.path() + "/" + name + " exists already");
		}
		node.parent.children.remove(node);
		target.children.add(node);
		node.parent = target;
		node.name = name;
		return json(node.json());
	}

	private Http.Reply delete(Node node) {
		if (node.isRoot()) {
			throw new Http.Failure(400, "a root folder cannot be deleted");
		}
		List<Node> gone = descendants(node);
		gone.add(node);
		for (Node each : gone) {
			server.nodes.remove(each.id);
			if (each.share != null) {
				server.shares.remove(each.share.id);
			}
		}
		node.parent.children.remove(node);
		return Http.Reply.empty(204);
	}

	private static List<Node> descendants(Node node) {
		List<Node> all = new ArrayList<>();
		node.collect(all);
		return all;
	}

	/** Keeps the items that the ResourceFilter code in "filter" lets through. */
	private static List<Node> select(List<Node> nodes, Http.Request request) {
		int code = "null".equals(request.param("filter")) ? 0 : request.intParam("filter", 0);
		List<Node> selected = new ArrayList<>();
		for (Node node : nodes) {
			if (node.matches(code)) {
				selected.add(node);
			}
		}
		return selected;
	}

	/** One page (pageIndex counts pages from 0); no or a non-positive pageSize gives all. */
	private static <T> List<T> page(List<T> items, Http.Request request) {
		int size = request.intParam("pageSize", 0);
		long from = Math.max(0, (long) request.intParam("pageIndex", 0) * size);
		return size <= 0 ? items
				: items.subList((int) Math.min(from, items.size()), (int) Math.min(from + size, items.size()));
	}

	/** totalRowCount and the page's items as "files". */
	private static Map<String, Object> pageJson(List<Node> items, Http.Request request) {
		List<Map<String, Object>> files = new ArrayList<>();
		for (Node node : page(items, request)) {
			files.add(node.json());
		}
		return Http.map("totalRowCount", items.size(), "files", files);
	}

	// ---- shares ----

	private Http.Reply shareList(StubServer.User user, Http.Request request) {
		List<Node> shared = new ArrayList<>();
		for (StubServer.Share share : server.shares.values()) {
			if (share.node.owner == user) {
				shared.add(share.node);
			}
		}
		Collections.sort(shared, Node.order(request.param("sortExpression"), false));
		List<Map<String, Object>> shares = new ArrayList<>();
		for (Node node : page(shared, request)) {
			shares.add(shareJson(node.share, request));
		}
		return json(Http.map("totalRowCount", shared.size(), "shares", shares));
	}

	/** Shares the item fileId; an item shared already keeps its link and takes the new settings. */
	private Http.Reply createShare(StubServer.User user, Http.Request request) {
		JsonNode body = request.json();
		String fileId = Http.field(body, "fileId");
		Node node = server.node(user, String.valueOf(fileId));
		if (node.parent == null) {
			throw new Http.Failure(400, "this item cannot be shared");
		}
		boolean isNew = node.share == null;
		if (isNew) {
			node.share = new StubServer.Share(node);
			server.shares.put(node.share.id, node.share);
		}
		applyShare(node.share, body);
		return Http.Reply.json(isNew ? 201 : 200, shareJson(node.share, request));
	}

	/** Takes the settings that the body holds; accessUntil (sent as Date.toString()) is not read. */
	private static void applyShare(StubServer.Share share, JsonNode body) {
		if (body.hasNonNull("password")) {
			share.password = body.get("password").asText();
		}
		if (body.has("sendToEmails")) {
			share.emails = new ArrayList<>();
			for (JsonNode email : body.get("sendToEmails")) {
				share.emails.add(email.asText());
			}
		}
		if (body.hasNonNull("message")) {
			share.message = body.get("message").asText();
		}
		share.accessLimit = body.path("accessLimit").asInt(share.accessLimit);
		share.allowUpload = body.path("allowUpload").asBoolean(share.allowUpload);
		share.uploadHideContents = body.path("uploadHideContents").asBoolean(share.uploadHideContents);
		share.mediaAllowDownload = body.path("mediaAllowDownload").asBoolean(share.mediaAllowDownload);
		share.allowComments = body.path("allowComments").asBoolean(share.allowComments);
	}

	private static Map<String, Object> shareJson(StubServer.Share share, Http.Request request) {
		Node node = share.node;
		Map<String, Object> item = node.json();
		item.putAll(Http.map("id", share.id, "itemId", node.id, "url", request.origin + "/s/" + share.id,
				"type", node.dir ? 0 : (node.flags() & Node.IMAGE) != 0 ? 2 : 1, "created", share.created,
				"accessed", share.accessed, "lastAccessed", share.lastAccessed, "ownerId", node.owner.sub,
				"password", share.password, "message", share.message, "sentToEmails", share.emails, "accessLimit", share.accessLimit,
				"accessUntil", null, "allowUpload", share.allowUpload, "uploadHideContents", share.uploadHideContents,
				"mediaAllowDownload", share.mediaAllowDownload, "allowComments", share.allowComments));
		return item;
	}
}
