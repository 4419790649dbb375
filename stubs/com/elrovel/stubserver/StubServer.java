/*
 * Server stand-in for the app's backend API and sign-in server (a plain stand-in, not a rebuilt
 * service). It keeps users, their file trees, shares, upload sessions and tokens in memory and
 * answers the requests that the app's commands send, on one port of 127.0.0.1:
 *
 *   /identity/login, /identity/connect/token, /identity/connect/userinfo,
 *   /identity/recover, /identity/callback     sign-in (SignIn)
 *   /api/v4/...                               backend API (Api, Transfers)
 *   /s/{shareId}                              public share links
 *   /web/{page}                               the web pages that v4/settings/weburls names
 *
 * Start: java -cp <jackson jars>:<classes> com.elrovel.stubserver.StubServer [--port N] [--user name:password]...
 * Tests: StubServer server = StubServer.start(0); server.addUser("ann", "pw"); ... server.stop();
 */
package com.elrovel.stubserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {

	public static final int DEFAULT_PORT = 47080;
	static final String CLIENT_ID = "elrovel-android";
	/** The legacy password grant sends this client id (LoginLegacyToOAuthCommand). */
	static final String LEGACY_CLIENT_ID = "android";
	static final String CLIENT_SECRET = "elrovel-stub-secret";
	static final String API_KEY = "stub-api-key";
	static final long QUOTA = 10L * 1024 * 1024 * 1024;
	static final long ACCESS_TOKEN_SECONDS = 3600;
	static final ObjectMapper JSON = new ObjectMapper().disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
	private static final SecureRandom RANDOM = new SecureRandom();

	static final class User {
		final String name;
		final String sub = newId();
		final Date created = new Date();
		final Node top;
		String password;
		String email;
		String firstName;
		String lastName;
		Date lastLogin;

		User(String name) {
			this.name = name;
			top = new Node(newId(), true, this, "");
		}
	}

	static final class Share {
		final String id = newId();
		final Node node;
		final Date created = new Date();
		String password = "";
		String message;
		List<String> emails = new ArrayList<>();
		int accessLimit = -1;
		int accessed;
		Date lastAccessed;
		boolean allowUpload;
		boolean uploadHideContents;
		boolean mediaAllowDownload = true;
		boolean allowComments;

		Share(Node node) {
			this.node = node;
		}
	}

	/** An open resumable upload; its id in the session URL authorizes the chunks. */
	static final class Upload {
		final String id = newId();
		final ByteArrayOutputStream received = new ByteArrayOutputStream();
		Node folder;
		String name;
		long size;
		Date created;
		Date modified;
	}

	enum Kind { CODE, ACCESS, REFRESH }

	/** An authorization code, access token or refresh token. */
	static final class Grant {
		Kind kind;
		User user;
		String clientId;
		String redirectUri;
		long expires;
	}

	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, Node> nodes = new HashMap<>();
	final Map<String, Share> shares = new LinkedHashMap<>();
	final Map<String, Upload> uploads = new HashMap<>();
	final Map<String, Grant> grants = new HashMap<>();
	private final SignIn signIn = new SignIn(this);
	private final Api api = new Api(this);
	private HttpServer http;
	private ExecutorService pool;
	private int port;

	/** Starts a server on 127.0.0.1; port 0 picks a free port (see getPort()). */
	public static StubServer start(int port) throws IOException {
		StubServer server = new StubServer();
		server.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.port = server.http.getAddress().getPort();
		server.pool = Executors.newFixedThreadPool(8);
		server.http.setExecutor(server.pool);
		server.http.createContext("/", server::serve);
		server.http.start();
		return server;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public int getPort() {
		return port;
	}

	/** "http://127.0.0.1:<port>/": the API base is this plus "api/", the sign-in pages this plus "identity/". */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + port + "/";
	}

	/** Adds a user with the root folders Files, Backup and Common; a known name gets the new password. */
	public void addUser(String name, String password) {
		account(name, password);
	}

	/** The stored bytes of a user's file, e.g. fileBytes("ann", "/Files/a.jpg"); null when there is none. */
	public synchronized byte[] fileBytes(String userName, String path) {
		Node node = find(userName, path);
		return node == null || node.dir ? null : node.data.clone();
	}

	/** Names in a user's folder, e.g. childNames("ann", "/Files"); null when there is no such folder. */
	public synchronized List<String> childNames(String userName, String path) {
		Node node = find(userName, path);
		if (node == null || !node.dir) {
			return null;
		}
		List<String> names = new ArrayList<>();
		for (Node child : node.children) {
			names.add(child.name);
		}
		return names;
	}

	/** Stores a user's file at a path such as "/Files/a/b.txt", making the folders on the way; the file's times are the given one. */
	public synchronized void putFile(String userName, String path, byte[] data, Date modified) {
		User user = users.get(userName.toLowerCase(Locale.ROOT));
		Node folder = user.top;
		String[] names = path.substring(1).split("/");
		for (int i = 0; i < names.length - 1; i++) {
			Node next = folder.child(names[i]);
			folder = next != null ? next : newNode(folder, names[i], true);
		}
		storeFile(folder, names[names.length - 1], data, modified, modified);
	}

	/** A user's share links as item path to password ("" for none), e.g. {"/Files/a.txt": "pw"}. */
	public synchronized Map<String, String> shares(String userName) {
		Map<String, String> found = new LinkedHashMap<>();
		for (Share share : shares.values()) {
			if (share.node.owner.name.equalsIgnoreCase(userName)) {
				found.put(share.node.path(), share.password);
			}
		}
		return found;
	}

	/** Shares a user's item, e.g. share("ann", "/Files/a.txt"), as the app's share dialog would. */
	public synchronized void share(String userName, String path) {
		Node node = find(userName, path);
		node.share = new Share(node);
		shares.put(node.share.id, node.share);
	}

	/** Deletes a user's file, as another of the user's devices would. */
	public synchronized void deleteFile(String userName, String path) {
		Node node = find(userName, path);
		node.parent.children.remove(node);
		nodes.remove(node.id);
	}

	/** Drops every token, so that the next API call answers 401 and a refresh answers 400. */
	public synchronized void revokeTokens() {
		grants.clear();
	}

	/** Makes every access token expire now, so that the next API call answers 401. */
	public synchronized void expireAccessTokens() {
		for (Grant grant : grants.values()) {
			if (grant.kind == Kind.ACCESS) {
				grant.expires = 0;
			}
		}
	}

	public static void main(String[] args) throws IOException {
		int port = DEFAULT_PORT;
		List<String[]> seeds = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--port") && i + 1 < args.length) {
				port = Integer.parseInt(args[++i]);
			} else if (args[i].equals("--user") && i + 1 < args.length && args[i + 1].indexOf(':') > 0) {
				seeds.add(args[++i].split(":", 2));
			} else {
				System.err.println("usage: StubServer [--port N] [--user name:password]...");
				System.exit(2);
			}
		}
		StubServer server = start(port);
		for (String[] seed : seeds) {
			server.addUser(seed[0], seed[1]);
		}
		System.out.println("Server stand-in listening on " + server.getBaseUrl() + " (API base "
				+ server.getBaseUrl() + "api/), users: " + server.users.keySet());
	}

	private void serve(HttpExchange exchange) throws IOException {
		Http.Reply reply;
		try {
			Http.Request request = new Http.Request(exchange, port);
			synchronized (this) {
				reply = route(request);
			}
		} catch (Http.Failure e) {
			reply = Http.Reply.text(e.status, e.getMessage());
			if (e.status == 401) {
				reply.header("WWW-Authenticate", "Bearer error=\"invalid_token\"");
			}
		} catch (RuntimeException e) {
			reply = Http.Reply.text(500, String.valueOf(e));
		}
		reply.send(exchange);
	}

	private Http.Reply route(Http.Request request) {
		String path = request.path;
		if (path.startsWith("/api/")) {
			return api.handle(request, path.substring(5));
		}
		if (path.startsWith("/identity/")) {
			return signIn.handle(request, path.substring(10));
		}
		if (path.startsWith("/s/")) {
			return api.transfers.shareLink(request, path.substring(3));
		}
		if (path.startsWith("/web/")) {
			return Http.Reply.page(200, path.substring(5), "<p>This web page belongs to the service that this "
					+ "server stands in for; the stand-in serves only the app's API and sign-in.</p>");
		}
		throw new Http.Failure(404, "nothing at " + path);
	}

	// ---- state helpers for the handlers (called with the server locked) ----

	static String newId() {
		return new BigInteger(96, RANDOM).toString(36);
	}

	synchronized User account(String name, String password) {
		User user = users.get(name.toLowerCase(Locale.ROOT));
		if (user == null) {
			user = new User(name);
			users.put(name.toLowerCase(Locale.ROOT), user);
			nodes.put(user.top.id, user.top);
			newNode(user.top, "Files", true).rootType = 0;
			newNode(user.top, "Backup", true).rootType = 2;
			newNode(user.top, "Common", true).rootType = 1;
		}
		user.password = password;
		return user;
	}

	User checkPassword(String name, String password) {
		User user = name == null ? null : users.get(name.toLowerCase(Locale.ROOT));
		return user != null && user.password.equals(password) ? user : null;
	}

	boolean knownClient(String clientId) {
		return CLIENT_ID.equals(clientId) || LEGACY_CLIENT_ID.equals(clientId);
	}

	String issue(Kind kind, User user, String clientId, String redirectUri, long seconds) {
		Grant grant = new Grant();
		grant.kind = kind;
		grant.user = user;
		grant.clientId = clientId;
		grant.redirectUri = redirectUri;
		grant.expires = seconds < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + seconds * 1000;
		String value = newId() + newId();
		grants.put(value, grant);
		return value;
	}

	/** The grant of that kind, if still valid; a code is used up by this call. */
	Grant grant(String value, Kind kind) {
		Grant grant = value == null ? null : grants.get(value);
		if (grant == null || grant.kind != kind) {
			return null;
		}
		if (kind == Kind.CODE) {
			grants.remove(value);
		}
		return grant.expires > System.currentTimeMillis() ? grant : null;
	}

	/** The user that the request's bearer token belongs to; 401 otherwise. */
	User user(Http.Request request) {
		String header = request.header("Authorization");
		Grant grant = header != null && header.regionMatches(true, 0, "Bearer ", 0, 7)
				? grant(header.substring(7).trim(), Kind.ACCESS) : null;
		if (grant == null) {
			throw new Http.Failure(401, "access token missing, unknown or expired");
		}
		return grant.user;
	}

	Node newNode(Node parent, String name, boolean dir) {
		Node node = new Node(newId(), dir, parent.owner, name);
		node.parent = parent;
		parent.children.add(node);
		nodes.put(node.id, node);
		return node;
	}

	/** The user's node with that id; 404 otherwise. */
	Node node(User user, String id) {
		Node node = nodes.get(id);
		if (node == null || node.owner != user) {
			throw new Http.Failure(404, "no item with id " + id);
		}
		return node;
	}

	/** A folder that may hold new items: any folder but the user's top node. */
	Node folder(User user, String id) {
		if (id == null) {
			throw new Http.Failure(400, "parentId missing");
		}
		Node node = node(user, id);
		if (!node.dir || node.parent == null) {
			throw new Http.Failure(400, "not a folder that can hold items: " + id);
		}
		return node;
	}

	/** The node at a path such as "/Files/a"; "/" or no path is the user's top node. 404 otherwise. */
	Node resolve(User user, String path) {
		Node node = user.top;
		for (String name : (path == null ? "" : path).split("/")) {
			if (!name.isEmpty() && (node = node.child(name)) == null) {
				throw new Http.Failure(404, "no item at " + path);
			}
		}
		return node;
	}

	private Node find(String userName, String path) {
		User user = users.get(userName.toLowerCase(Locale.ROOT));
		try {
			return user == null ? null : resolve(user, path);
		} catch (Http.Failure e) {
			return null;
		}
	}

	static void checkName(String name) {
		if (name == null || name.trim().isEmpty() || name.contains("/") || name.contains("\\")
				|| name.equals(".") || name.equals("..")) {
			throw new Http.Failure(400, "not a valid name: " + name);
		}
	}

	/** Stores a file, replacing a file of the same name in that folder. */
	Node storeFile(Node folder, String name, byte[] data, Date created, Date modified) {
		checkName(name);
		Node node = folder.child(name);
		if (node != null && node.dir) {
			throw new Http.Failure(409, "a folder named " + name + " is there already");
		}
		checkQuota(folder.owner, data.length - (node == null ? 0 : node.data.length));
		if (node == null) {
			node = newNode(folder, name, false);
		}
		node.data = data;
		node.created = created;
		node.modified = modified;
		node.uploaded = new Date();
		return node;
	}

	static void checkQuota(User user, long more) {
		if (user.top.size() + more > QUOTA || more > Integer.MAX_VALUE - 8) {
			throw new Http.Failure(413, "not enough free space");
		}
	}
}
