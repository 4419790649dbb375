/*
 * Server stand-in for the app's backend API and sign-in server (a plain stand-in, not a rebuilt
 * service). This file holds the HTTP plumbing: the parsed request, the reply, the error that
 * becomes an HTTP status, and the multipart/form-data reader for small uploads.
 */
package com.elrovel.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Http {

	private Http() {
	}

	/** Thrown by handlers; the dispatcher answers with this status and its standard reason phrase. */
	static final class Failure extends RuntimeException {
		final int status;

		Failure(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	/** One request, read whole before the server state is locked. */
	static final class Request {
		final String method;
		final String path;
		final Map<String, String> query;
		final byte[] body;
		final String origin;
		private final Headers headers;

		Request(HttpExchange exchange, int port) throws IOException {
			method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
			path = exchange.getRequestURI().getPath();
			query = decodeForm(exchange.getRequestURI().getRawQuery());
			body = readAll(exchange.getRequestBody());
			headers = exchange.getRequestHeaders();
			String host = headers.getFirst("Host");
			origin = "http://" + (host == null || host.isEmpty() ? "127.0.0.1:" + port : host);
		}

		String header(String name) {
			return headers.getFirst(name);
		}

		String param(String name) {
			return query.get(name);
		}

		int intParam(String name, int fallback) {
			String value = query.get(name);
			if (value == null || value.isEmpty()) {
				return fallback;
			}
			try {
				return Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				throw new Failure(400, name + " is not a number: " + value);
			}
		}

		Map<String, String> form() {
			return decodeForm(new String(body, StandardCharsets.UTF_8));
		}

		JsonNode json() {
			return parseJson(body);
		}
	}

	/** A reply; send() writes it out over HTTP/1.1. */
	static final class Reply {
		final int status;
		final String type;
		final byte[] body;
		final Map<String, String> headers = new LinkedHashMap<>();

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Reply json(int status, Object value) {
			try {
				return new Reply(status, "application/json; charset=utf-8", StubServer.JSON.writeValueAsBytes(value));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		static Reply text(int status, String text) {
			return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}

		static Reply page(int status, String title, String bodyHtml) {
			String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title)
					+ "</title><meta name=\"viewport\" content=\"width=device-width\"></head><body><h1>"
					+ escape(title) + "</h1>" + bodyHtml + "</body></html>";
			return new Reply(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		}

		static Reply empty(int status) {
			return new Reply(status, null, new byte[0]);
		}

		Reply header(String name, String value) {
			headers.put(name, value);
			return this;
		}

		void send(HttpExchange exchange) throws IOException {
			Headers out = exchange.getResponseHeaders();
			for (Map.Entry<String, String> header : headers.entrySet()) {
				out.set(header.getKey(), header.getValue());
			}
			if (type != null) {
				out.set("Content-Type", type);
			}
			boolean noBody = body.length == 0 || status == 204 || "HEAD".equals(exchange.getRequestMethod());
			exchange.sendResponseHeaders(status, noBody ? -1 : body.length);
			if (!noBody) {
				OutputStream stream = exchange.getResponseBody();
				stream.write(body);
			}
			exchange.close();
		}
	}

	/** One part of a multipart/form-data body. */
	static final class Part {
		final String name;
		final String fileName;
		final byte[] data;

		Part(String head, byte[] data) {
			this.name = attribute(head, "name");
			this.fileName = attribute(head, "filename");
			this.data = data;
		}

		private static String attribute(String head, String key) {
			Matcher m = Pattern.compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(head);
			return m.find() ? m.group(1) : null;
		}
	}

	/** Splits a multipart/form-data body at the boundary that its Content-Type names. */
	static Map<String, Part> multipart(Request request) {
		String type = String.valueOf(request.header("Content-Type"));
		Matcher m = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(type);
		if (!type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") || !m.find()) {
			throw new Failure(400, "expected multipart/form-data with a boundary");
		}
		byte[] body = request.body;
		byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		Map<String, Part> parts = new HashMap<>();
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				return parts;
			}
			start += 2;
			int next = indexOf(body, delimiter, start);
			int dataStart = indexOf(body, headEnd, start);
			if (next < 0 || dataStart < 0 || dataStart > next) {
				break;
			}
			Part part = new Part(new String(body, start, dataStart - start, StandardCharsets.UTF_8),
					Arrays.copyOfRange(body, dataStart + 4, next - 2));
			if (part.name != null) {
				parts.put(part.name, part);
			}
			at = next;
		}
		throw new Failure(400, "malformed multipart body");
	}

	/** An ordered JSON object from key, value, key, value, ... */
	static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	static JsonNode parseJson(byte[] bytes) {
		try {
			JsonNode node = StubServer.JSON.readTree(bytes);
			if (node != null && node.isObject()) {
				return node;
			}
		} catch (IOException e) {
			// answered below
		}
		throw new Failure(400, "expected a JSON object");
	}

	/** A text field looked up with any capitalisation, e.g. "ParentID" or "parentId"; null when absent. */
	static String field(JsonNode json, String name) {
		for (Iterator<String> names = json.fieldNames(); names.hasNext(); ) {
			String key = names.next();
			if (key.equalsIgnoreCase(name) && !json.get(key).isNull()) {
				return json.get(key).asText();
			}
		}
		return null;
	}

	static Map<String, String> decodeForm(String raw) {
		Map<String, String> values = new LinkedHashMap<>();
		if (raw == null) {
			return values;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			values.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
		return values;
	}

	static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (IllegalArgumentException | UnsupportedEncodingException e) {
			throw new Failure(400, "bad URL encoding: " + text);
		}
	}

	static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[65536];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
