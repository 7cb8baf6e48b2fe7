package com.galvovex.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the newsroom server stand-in: papers, sections and pages per date, each page's status,
 * sign data, revision notes, column documents and history. Page images are the small placeholders
 * in stubs/pages, served under /files/.
 */
class PageServer {

	static JSONObject answer(NewsroomServer server, String name, JSONObject p, JSONObject user) throws Exception {
		JSONObject data = server.state();
		JSONObject page = server.find("layouts", "pageID", p.optString("pageID", "-"));
		switch (name) {
		case "getpaperlist":
			return new JSONObject().put("papers", data.getJSONArray("papers"));
		case "getsectionlist":
			JSONArray sections = new JSONArray();
			for (JSONObject section : ofIssue(data, "sections", p.optString("paperID"), p.optString("columnDate"))) {
				sections.put(new JSONObject().put("sectionID", section.getString("sectionID")).put("sectionName", section.getString("sectionName")));
			}
			return new JSONObject().put("sections", sections);
		case "getlayoutlist":
			JSONArray rows = new JSONArray();
			String section = p.optString("sectionID", "-1");
			for (JSONObject layout : ofIssue(data, "layouts", p.optString("paperID"), p.optString("columnDate"))) {
				if ("-1".equals(section) || layout.getString("sectionID").equals(section)) {
					rows.put(row(server, layout));
				}
			}
			return new JSONObject().put("totalCount", rows.length()).put("layouts", rows);
		case "getlayouttextdoc":
		case "getlayoutimagedoc":
			JSONObject doc = server.find("layoutDocs", "docID", p.optString("docID"));
			if (doc == null) {
				return new JSONObject().put("description", "no document " + p.optString("docID"));
			}
			String url = doc.getString("url");
			return new JSONObject().put("sysTopic", doc.getString("sysTopic")).put("author", doc.getString("author"))
					.put("content", doc.getString("content")).putOpt("url", url.isEmpty() ? null : server.fileUrl(url));
		}
		if (page == null) {
			return new JSONObject().put("description", "no page " + p.optString("pageID"));
		}
		switch (name) {
		case "getlayout":
			return new JSONObject().put("layout", row(server, page).put("detailImage", new JSONObject().put("url", image(server, page.getString("pageID")))));
		case "getsignlayoutlist":
			JSONArray names = new JSONArray();
			for (JSONObject layout : ofIssue(data, "layouts", page.getString("paperID"), page.getString("date"))) {
				names.put(layout.getString("layoutName"));
			}
			return new JSONObject().put("layoutNameList", names);
		case "signlayout":
			if (!"组版完毕".equals(page.getString("status"))) {
				return new JSONObject().put("description", "page " + page.getString("status"));
			}
			page.put("sign", new JSONObject().put("targetLayoutName", p.optString("targetLayoutName")).put("mark", p.optString("mark"))
					.put("signTime", p.optString("signTime")).put("signer", user.getString("userName")));
			return record(page, user, "签发大样");
		case "unsignlayout":
			if (!"签发大样".equals(page.getString("status"))) {
				return new JSONObject().put("description", "page " + page.getString("status"));
			}
			page.remove("sign");
			return record(page, user, "组版完毕");
		case "submitlayoutnotation":
			page.getJSONArray("notes").put(new JSONObject().put("notation", p.getString("notation")).put("actor", user.getString("userLocalName")));
			return record(page, user, "修改意见");
		case "getlayoutflowrecords":
			return new JSONObject().put("layoutFlowRecords", page.getJSONArray("flow"));
		case "getlayoutfilelist":
			JSONArray files = new JSONArray();
			for (int i = 0; i < page.getJSONArray("files").length(); i++) {
				JSONObject file = server.find("layoutDocs", "docID", page.getJSONArray("files").getString(i));
				files.put(new JSONObject().put("docID", file.getString("docID")).put("type", file.getString("type")).put("title", file.getString("title")));
			}
			return new JSONObject().put("layoutFiles", files);
		}
		return new JSONObject().put("description", "unknown call " + name);
	}

	/** The entries of a table that belong to one paper on one date. */
	private static List<JSONObject> ofIssue(JSONObject data, String table, String paperID, String date) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		JSONArray all = data.getJSONArray(table);
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("paperID").equals(paperID) && all.getJSONObject(i).getString("date").equals(date)) {
				found.add(all.getJSONObject(i));
			}
		}
		return found;
	}

	/** Sets the page's status (a note keeps it) and adds the step to its history. */
	private static JSONObject record(JSONObject page, JSONObject user, String action) throws Exception {
		String now = NewsroomServer.now();
		if (!"修改意见".equals(action)) {
			page.put("status", action).put("lastTime", now.substring(0, 16));
		}
		page.getJSONArray("flow").put(new JSONObject().put("actor", user.getString("userLocalName"))
				.put("action", "组版完毕".equals(action) ? "撤签大样" : action).put("time", now));
		return new JSONObject().put("success", true);
	}

	private static JSONObject row(NewsroomServer server, JSONObject layout) throws Exception {
		return new JSONObject().put("pageID", layout.getString("pageID")).put("layoutName", layout.getString("layoutName"))
				.put("columnName", layout.getString("columnName")).put("status", layout.getString("status"))
				.put("lastTime", layout.getString("lastTime")).put("thumbnailURL", image(server, layout.getString("pageID")));
	}

	/** The client names its download after the extension before "?" and the value after the last "=". */
	private static String image(NewsroomServer server, String id) {
		return server.fileUrl(id + ".png?id=" + id);
	}
}
