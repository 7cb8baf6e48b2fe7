package com.galvovex.server;

import org.json.JSONArray;
import org.json.JSONObject;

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
			for (int i = 0; i < data.getJSONArray("sections").length(); i++) {
				JSONObject section = data.getJSONArray("sections").getJSONObject(i);
				if (section.getString("paperID").equals(p.optString("paperID")) && section.getString("date").equals(p.optString("columnDate"))) {
					sections.put(new JSONObject().put("sectionID", section.getString("sectionID")).put("sectionName", section.getString("sectionName")));
				}
			}
			return new JSONObject().put("sections", sections);
		case "getlayoutlist":
			JSONArray rows = new JSONArray();
			for (int i = 0; i < data.getJSONArray("layouts").length(); i++) {
				JSONObject layout = data.getJSONArray("layouts").getJSONObject(i);
				String section = p.optString("sectionID", "-1");
				if (layout.getString("paperID").equals(p.optString("paperID")) && layout.getString("date").equals(p.optString("columnDate"))
						&& ("-1".equals(section) || layout.getString("sectionID").equals(section))) {
					rows.put(row(server, layout));
				}
			}
			return new JSONObject().put("totalCount", rows.length()).put("layouts", rows);
		}
		if (page == null) {
			return new JSONObject().put("description", "no page " + p.optString("pageID"));
		}
		switch (name) {
		case "getlayout":
			return new JSONObject().put("layout", row(server, page).put("detailImage", new JSONObject().put("url", image(server, page.getString("pageID")))));
		}
		return new JSONObject().put("description", "unknown call " + name);
	}

	private static JSONObject row(NewsroomServer server, JSONObject layout) throws Exception {
		return new JSONObject().put("pageID", layout.getString("pageID")).put("layoutName", layout.getString("layoutName"))
				.put("columnName", layout.getString("columnName")).put("status", layout.getString("status"))
				.put("lastTime", layout.getString("lastTime")).put("thumbnailURL", image(server, layout.getString("pageID")));
	}

	/** The client names its download after the extension before "?" and the value after the last "=". */
	private static String image(NewsroomServer server, String id) {
		return "http://127.0.0.1:" + server.getPort() + "/files/" + id + ".png?id=" + id;
	}
}
