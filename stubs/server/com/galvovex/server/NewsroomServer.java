package com.galvovex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the newsroom's HTTP JSON server, which can't be had here. It keeps its state in
 * memory, seeded from stubs/seed.json, and computes every answer from that state and the request.
 * Run alone: see README.
 */
public class NewsroomServer {
	private final HttpServer http;
	private final JSONObject data;
	private final Map<String, JSONObject> tokens = new HashMap<String, JSONObject>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final File pages;
	private int serverType;
	private int nextID = 100;

	public NewsroomServer(int port, int serverType, File seed) throws Exception {
		this.serverType = serverType;
		this.data = new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
		this.pages = new File(seed.getAbsoluteFile().getParentFile(), "pages");
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 && !args[0].startsWith("$") ? Integer.parseInt(args[0]) : 8080;
		int type = args.length > 1 && !args[1].startsWith("$") ? Integer.parseInt(args[1]) : 1;
		NewsroomServer server = new NewsroomServer(port, type, new File("stubs/seed.json"));
		System.out.println("newsroom server on 127.0.0.1:" + server.getPort() + ", server type " + type);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** The address under which a stored or page file is served. */
	String fileUrl(String name) {
		return "http://127.0.0.1:" + getPort() + "/files/" + name;
	}

	public void setServerType(int serverType) {
		this.serverType = serverType;
	}

	/** Forgets every token, so the next call must log in again. */
	public synchronized void expireTokens() {
		tokens.clear();
	}

	public synchronized JSONObject state() throws Exception {
		return data;
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String reply;
		byte[] raw = null;
		try {
			String path = exchange.getRequestURI().getPath();
			String name = path.substring(path.lastIndexOf('/') + 1).toLowerCase();
			if (path.startsWith("/files/")) {
				File page = new File(pages, name);
				raw = files.containsKey(name) || !page.isFile() ? files.get(name) : Files.readAllBytes(page.toPath());
				reply = null;
			} else {
				JSONObject params = params(exchange);
				synchronized (this) {
					reply = answer(name.endsWith("json") ? name.substring(0, name.length() - 4) : name, params).toString();
				}
			}
		} catch (Exception e) {
			reply = "{\"description\":" + JSONObject.quote(String.valueOf(e)) + "}";
		}
		byte[] body = reply != null ? reply.getBytes(StandardCharsets.UTF_8) : raw;
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", reply != null ? "application/json; charset=utf-8" : "application/octet-stream");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	private static JSONObject params(HttpExchange exchange) throws Exception {
		JSONObject params = new JSONObject();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		in.transferTo(body);
		String text = body.toString("UTF-8").trim();
		if (text.startsWith("{")) {
			JSONObject json = new JSONObject(text);
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				params.put(key, json.get(key));
			}
		}
		return params;
	}

	private JSONObject answer(String name, JSONObject p) throws Exception {
		switch (name) {
		case "getservertype":
			return new JSONObject().put("serverType", serverType).put("serverVersion", data.getString("serverVersion"));
		case "getlastestversion":
			return new JSONObject().put("lastestVersion", data.getString("lastestVersion")).put("downloadUrl",
					fileUrl(storeFile(data.getString("apk").getBytes(StandardCharsets.UTF_8))));
		case "login":
		case "getgroups":
			return account(name, p);
		}
		JSONObject user = tokens.get(p.optString("token"));
		if (user == null) {
			return new JSONObject().put("result", "token invalid");
		}
		switch (name) {
		case "getgetusablecategorydata":
			return new JSONObject().put("categorys", data.getJSONArray("categories"));
		case "getusabletopiccategorydata":
			return new JSONObject().put("categorys", data.getJSONArray("topicCategories"));
		case "uploadfile":
			return new JSONObject().put("success", true).put("fileID", storeFile(Base64.getDecoder().decode(p.getJSONObject("file").getString("fileContent"))));
		case "uploadtextdoc":
			return storeDoc(p, user, 0);
		case "uploadimagedoc":
		case "uploadimagegroupdoc":
			return storeDoc(p, user, 1);
		case "uploadvideodoc":
			return storeDoc(p, user, 2);
		case "search":
			return search(p);
		case "getdoctextcontent":
			JSONObject doc = find("documents", "docID", p.optString("docID"));
			return doc == null ? new JSONObject().put("description", "no document")
					: new JSONObject().put("sysTopic", doc.getString("sysTopic")).put("author", doc.getString("author")).put("content", doc.getString("content"));
		case "getdocbinarycontent":
			JSONObject image = find("documents", "docID", p.optString("docID"));
			String fileID = image == null ? "" : image.optString("imageFileID");
			return new JSONObject().put("content", fileID.isEmpty() ? "" : Base64.getEncoder().encodeToString(files.get(fileID)));
		}
		return clues(name, p, user);
	}

	private JSONObject account(String name, JSONObject p) throws Exception {
		JSONObject user = find("users", "userName", p.optString("userName"));
		if (user == null || !user.getString("password").equals(p.optString("password"))) {
			return new JSONObject().put("result", "user or password error");
		}
		if ("getgroups".equals(name)) {
			return new JSONObject().put("groups", user.optJSONArray("groups") == null ? new JSONArray() : user.getJSONArray("groups"));
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, user);
		user.put("groupid", p.optInt("groupid", 0));
		return new JSONObject().put("token", token).put("userLocalName", user.getString("userLocalName"));
	}

	private JSONObject storeDoc(JSONObject p, JSONObject user, int docType) throws Exception {
		String docID = "D" + nextID++;
		JSONObject doc = new JSONObject().put("docID", docID).put("docType", docType).put("sysTopic", p.getString("title"))
				.put("author", p.getString("author")).put("content", p.getString("content")).put("caption", p.optString("caption"))
				.put("categoryID", p.optString("categoryID")).put("uploader", user.getString("userName"));
		JSONArray images = p.optJSONArray("images");
		if (p.has("file")) {
			images = new JSONArray().put(p.getJSONObject("file"));
		}
		JSONArray fileIDs = new JSONArray();
		for (int i = 0; images != null && i < images.length(); i++) {
			fileIDs.put(storeFile(Base64.getDecoder().decode(images.getJSONObject(i).getString("fileContent"))));
		}
		if (fileIDs.length() > 0) {
			doc.put("fileIDs", fileIDs).put("imageFileID", docType == 1 ? fileIDs.getString(0) : "");
		}
		Object attached = p.opt("files");
		doc.put("files", attached instanceof JSONArray ? attached : new JSONArray(String.valueOf(attached == null ? "[]" : attached)));
		data.getJSONArray("documents").put(doc);
		return new JSONObject().put("docID", docID);
	}

	private JSONObject search(JSONObject p) throws Exception {
		String keyword = p.optString("keyword");
		JSONArray all = data.getJSONArray("documents");
		JSONArray hits = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject doc = all.getJSONObject(i);
			if (doc.getString("sysTopic").contains(keyword) || doc.getString("content").contains(keyword)) {
				hits.put(new JSONObject().put("docID", doc.getString("docID")).put("docType", doc.getInt("docType")).put("sysTopic", doc.getString("sysTopic")));
			}
		}
		int begin = p.optInt("begin", 0);
		int count = p.optInt("count", 20);
		JSONArray page = new JSONArray();
		for (int i = begin; i < hits.length() && i < begin + count; i++) {
			page.put(hits.get(i));
		}
		return new JSONObject().put("rows", hits.length()).put("docs", page);
	}

	private JSONObject clues(String name, JSONObject p, JSONObject user) throws Exception {
		switch (name) {
		case "getclues":
			return list("clues", "clues", p, "clueID", "title", "status");
		case "getclueinfo":
			return detail("clues", "clueID", p);
		case "grabclue":
			JSONObject clue = find("clues", "clueID", p.optString("clueID"));
			if (clue == null || clue.has("grabbedBy")) {
				return new JSONObject().put("result", "clue already grabbed");
			}
			clue.put("grabbedBy", user.getString("userName")).put("status", "已抢占");
			return new JSONObject().put("success", true);
		case "gettopics":
			return list("topics", "topics", p, "topicID", "title");
		case "gettopicinfo":
			return detail("topics", "topicID", p);
		case "savetopic":
			JSONObject category = find("topicCategories", "categoryID", p.optString("categoryID"));
			data.getJSONArray("topics").put(new JSONObject().put("topicID", "TP" + nextID++).put("title", p.getString("title"))
					.put("principal", p.getString("principal")).put("source", p.getString("source")).put("content", p.optString("content"))
					.put("startDate", p.optString("startTime")).put("endDate", p.optString("endTime"))
					.put("categoryName", category == null ? "" : category.getString("categoryName")));
			return new JSONObject().put("success", true);
		case "gettasks":
			JSONObject own = list("tasks", "tasks", p, "taskID", "title", "status", "assignee");
			JSONArray mine = new JSONArray();
			JSONArray tasks = own.getJSONArray("tasks");
			for (int i = 0; i < tasks.length(); i++) {
				if (user.getString("userName").equals(tasks.getJSONObject(i).remove("assignee"))) {
					mine.put(tasks.get(i));
				}
			}
			return own.put("rows", mine.length()).put("tasks", mine);
		case "gettaskinfo":
			return detail("tasks", "taskID", p);
		case "savetaskcomment":
			JSONObject task = find("tasks", "taskID", p.optString("taskID"));
			if (task == null) {
				return new JSONObject().put("description", "no task");
			}
			task.put("comment", p.getString("comment")).put("status", "已汇报");
			return new JSONObject().put("success", true);
		}
		return PageServer.answer(this, name, p, user);
	}

	JSONObject list(String table, String key, JSONObject p, String... fields) throws Exception {
		JSONArray all = data.getJSONArray(table);
		JSONArray page = new JSONArray();
		int begin = p.optInt("begin", 0);
		for (int i = begin; i < all.length() && i < begin + p.optInt("count", 100); i++) {
			JSONObject item = new JSONObject();
			for (String field : fields) {
				item.put(field, all.getJSONObject(i).optString(field));
			}
			page.put(item);
		}
		return new JSONObject().put("rows", all.length()).put("start", begin).put(key, page);
	}

	JSONObject detail(String table, String idKey, JSONObject p) throws Exception {
		JSONObject item = find(table, idKey, p.optString(idKey));
		return item == null ? new JSONObject().put("description", "not found") : new JSONObject(item.toString());
	}

	public JSONObject find(String table, String key, String value) throws Exception {
		JSONArray all = data.getJSONArray(table);
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).optString(key).equals(value)) {
				return all.getJSONObject(i);
			}
		}
		return null;
	}

	String storeFile(byte[] content) throws Exception {
		String fileID = "f" + nextID++;
		files.put(fileID.toLowerCase(), content);
		return fileID;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
