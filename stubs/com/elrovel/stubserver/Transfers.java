/*
 * Server stand-in for the app's backend API and sign-in server (a plain stand-in, not a rebuilt
 * service). This part moves bytes: the small multipart upload, resumable upload sessions, file
 * download, image thumbnails and the public share links.
 */
package com.elrovel.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.util.StdDateFormat;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class Transfers {

	/** "bytes *&#47;total" asks for the offset; "bytes first-last/total" carries a chunk. */
	private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (?:\\*|(\\d+)-(\\d+))/(\\d+)");
	private static final int MAX_THUMBNAIL_SIDE = 4096;

	private final StubServer server;

	Transfers(StubServer server) {
		this.server = server;
	}

	/** POST v4/upload: part "metadata" (JSON: parentId, fileName, fileSize, modified, created) and part "filedata". */
	Http.Reply upload(StubServer.User user, Http.Request request) {
		Map<String, Http.Part> parts = Http.multipart(request);
		Http.Part metadata = parts.get("metadata");
		Http.Part file = parts.get("filedata");
		if (metadata == null || file == null) {
			throw new Http.Failure(400, "parts metadata and filedata are needed");
		}
		JsonNode meta = Http.parseJson(metadata.data);
		String name = Http.field(meta, "fileName");
		if (meta.path("fileSize").asLong(file.data.length) != file.data.length) {
			throw new Http.Failure(400, "fileSize differs from the bytes sent");
		}
		Node node = server.storeFile(server.folder(user, Http.field(meta, "parentId")),
				name == null ? file.fileName : name, file.data, date(meta, "created"), date(meta, "modified"));
		return Http.Reply.json(201, node.json());
	}

	/** POST v4/upload/resumable: opens a session; its absolute URL comes back in Location. */
	Http.Reply open(StubServer.User user, Http.Request request) {
		JsonNode meta = request.json();
		Node folder = server.folder(user, Http.field(meta, "parentId"));
		String name = Http.field(meta, "fileName");
		StubServer.checkName(name);
		long size = meta.path("fileSize").asLong(-1);
		if (size < 0) {
			throw new Http.Failure(400, "fileSize missing");
		}
		StubServer.checkQuota(user, size);
		StubServer.Upload upload = new StubServer.Upload();
		upload.folder = folder;
		upload.name = name;
		upload.size = size;
		upload.created = date(meta, "created");
		upload.modified = date(meta, "modified");
		server.uploads.put(upload.id, upload);
		String location = request.origin + "/api/v4/upload/resumable/" + upload.id;
		return Http.Reply.json(201, Http.map("id", upload.id)).header("Location", location);
	}

	/**
	 * The session URL. POST or PUT with "Content-Range: bytes *&#47;total" answers 204 with the bytes held
	 * ("Range: bytes=0-<last>", or "*" for none); with a chunk it stores the bytes and answers 204,
	 * or 201 with the new item once the last byte is in. DELETE drops the session. Finished or
	 * unknown sessions are 404.
	 */
	Http.Reply session(Http.Request request, String id) {
		StubServer.Upload upload = server.uploads.get(id);
		if (upload == null) {
			throw new Http.Failure(404, "no open upload session " + id);
		}
		if (request.method.equals("DELETE")) {
			server.uploads.remove(id);
			return Http.Reply.empty(204);
		}
		String range = request.header("Content-Range");
		Matcher m = CONTENT_RANGE.matcher(range == null ? "" : range.trim());
		if (!(request.method.equals("POST") || request.method.equals("PUT")) || !m.matches()
				|| Long.parseLong(m.group(3)) != upload.size) {
			throw new Http.Failure(400, "expected Content-Range: bytes */" + upload.size + " or a chunk of it");
		}
		long held = upload.received.size();
		if (m.group(1) != null) {
			long first = Long.parseLong(m.group(1));
			long last = Long.parseLong(m.group(2));
			if (first != held) {
				return offset(Http.Reply.text(409, "the next chunk starts at byte " + held), held);
			}
			if (last < first || last >= upload.size || request.body.length != last - first + 1) {
				throw new Http.Failure(400, "the body does not match Content-Range " + range);
			}
			upload.received.write(request.body, 0, request.body.length);
			held += request.body.length;
		}
		if (held < upload.size || m.group(1) == null) {
			return offset(Http.Reply.empty(204), held);
		}
		server.uploads.remove(id);
		if (!server.nodes.containsKey(upload.folder.id)) {
			throw new Http.Failure(404, "the target folder is gone");
		}
		Node node = server.storeFile(upload.folder, upload.name, upload.received.toByteArray(), upload.created,
				upload.modified);
		return Http.Reply.json(201, node.json());
	}

	private static Http.Reply offset(Http.Reply reply, long held) {
		return reply.header("Range", held == 0 ? "*" : "bytes=0-" + (held - 1));
	}

	Http.Reply download(Node node) {
		if (node.dir) {
			throw new Http.Failure(400, "a folder has no bytes to download");
		}
		return new Http.Reply(200, contentType(node.name), node.data);
	}

	/** v4/images/fileid/{id}?width=&height=&rotate=: the image turned and fitted, centred, into width x height, as PNG. */
	Http.Reply thumbnail(Http.Request request, String id) {
		Node node = server.nodes.get(id);
		if (node == null || node.dir) {
			throw new Http.Failure(404, "no file with id " + id);
		}
		BufferedImage source;
		try {
			source = ImageIO.read(new ByteArrayInputStream(node.data));
		} catch (IOException e) {
			source = null;
		}
		if (source == null) {
			throw new Http.Failure(415, "not an image that can be read: " + node.name);
		}
		int rotate = ((request.intParam("rotate", 0) % 360) + 360) % 360;
		boolean turned = rotate == 90 || rotate == 270;
		int sourceWidth = turned ? source.getHeight() : source.getWidth();
		int sourceHeight = turned ? source.getWidth() : source.getHeight();
		int width = request.intParam("width", sourceWidth);
		int height = request.intParam("height", sourceHeight);
		if (rotate % 90 != 0 || width <= 0 || height <= 0 || width > MAX_THUMBNAIL_SIDE || height > MAX_THUMBNAIL_SIDE) {
			throw new Http.Failure(400, "width and height must be 1.." + MAX_THUMBNAIL_SIDE + ", rotate a quarter turn");
		}
		double scale = Math.min(width / (double) sourceWidth, height / (double) sourceHeight);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.translate(width / 2.0, height / 2.0);
		g.rotate(Math.toRadians(rotate));
		g.scale(scale, scale);
		g.drawImage(source, -source.getWidth() / 2, -source.getHeight() / 2, null);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", png);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return new Http.Reply(200, "image/png", png.toByteArray());
	}

	/** /s/{shareId}[?password=]: the shared file's bytes, or the names in a shared folder. */
	Http.Reply shareLink(Http.Request request, String id) {
		StubServer.Share share = server.shares.get(id);
		if (share == null) {
			throw new Http.Failure(404, "no share " + id);
		}
		if (!share.password.isEmpty() && !share.password.equals(request.param("password"))) {
			throw new Http.Failure(403, "this link needs its password: add ?password=...");
		}
		share.accessed++;
		share.lastAccessed = new Date();
		Node node = share.node;
		if (!node.dir) {
			return download(node).header("Content-Disposition", "attachment; filename*=UTF-8''" + Http.encode(node.name));
		}
		StringBuilder names = new StringBuilder();
		for (Node child : node.children) {
			names.append(child.name).append(child.dir ? "/\n" : "\n");
		}
		return Http.Reply.text(200, names.toString());
	}

	private static String contentType(String name) {
		String type = URLConnection.guessContentTypeFromName(name);
		return type == null ? "application/octet-stream" : type;
	}

	/** A date from upload metadata such as "2026-01-31T14:05:09Z"; now when it is missing. */
	private static Date date(JsonNode meta, String key) {
		String text = Http.field(meta, key);
		try {
			return text == null || text.isEmpty() ? new Date() : new StdDateFormat().parse(text);
		} catch (ParseException e) {
			throw new Http.Failure(400, key + " is not a date: " + text);
		}
	}
}
