package com.galvovex.server;

import org.json.JSONObject;

/**
 * Part of the newsroom server stand-in: papers, sections, pages and their sign state.
 */
class PageServer {

	static JSONObject answer(NewsroomServer server, String name, JSONObject p, JSONObject user) throws Exception {
		return new JSONObject().put("description", "unknown call " + name);
	}
}
