/*
 * Sends requests to the server and flattens each JSON reply into a map from its top-level keys to
 * string values. Every path ends in request, which never throws: network, HTTP and parse failures
 * come back as one-entry maps keyed "Exception", or "result200" for a 200 reply that is not an
 * object. toJson builds a body without its closing brace, so uploads can append a file member
 * before request adds the brace. Upload methods reduce a reply to its docID, or else to an error
 * name from getErrorInfo, which getErrorMsg turns into a user message.
 */
package com.galvovex.mobile.common;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 服务器请求：参数以JSON提交（文本字段已由调用方转义），返回JSON的顶层键值。
 */
public class HttpRequestInterface {

	/**
	 * Used for both connect and read timeouts, in milliseconds.
	 */
	private static final int TIMEOUT = 30000;

	public Map<Object, Object> doRequestPost(String fullUrl, Map<Object, Object> params) {
		return request(fullUrl, "POST", toJson(params));
	}

	/**
	 * Appends non-null params as a query string, using '?' when the URL has none and '&' after
	 * that. Keys are never encoded and values only when encode is true, e.g. userName "a b" with
	 * encode gives "?userName=a+b". Pair order follows the map's iteration.
	 */
	public Map<Object, Object> doRequestGet(String fullUrl, Map<Object, Object> params, boolean encode) {
		StringBuilder url = new StringBuilder(fullUrl);
		try {
			for (Map.Entry<Object, Object> entry : params.entrySet()) {
				if (entry.getValue() == null) {
					continue;
				}
				String value = entry.getValue().toString();
				url.append(url.indexOf("?") < 0 ? '?' : '&').append(entry.getKey()).append('=')
						.append(encode ? URLEncoder.encode(value, "UTF-8") : value);
			}
		} catch (Exception e) {
			return errorMap("Exception", e.toString());
		}
		return request(url.toString(), "GET", null);
	}

	public Map<Object, Object> doRequestGet(String fullUrl) {
		return request(fullUrl, "GET", null);
	}

	public Map<Object, Object> doLoginAuto(Map<Object, Object> loginInfo) {
		// serverIP must be present or toString throws; a missing user name or password is simply
		// left out of the query.
		String serverIP = loginInfo.get("serverIP").toString();
		String loginUrl = serverIP + UrlConstants.URL_LOGIN;
		Map<Object, Object> params = new HashMap<Object, Object>();
		params.put("userName", loginInfo.get("userName"));
		params.put("password", loginInfo.get("password"));
		Map<Object, Object> result = doRequestGet(loginUrl, params, true);
		// Only a reply carrying a token gets the credentials and URLs merged in; error maps pass
		// through unchanged.
		if (result.containsKey("token")) {
			result.put("userName", loginInfo.get("userName"));
			result.put("password", loginInfo.get("password"));
			result.put("serverIP", serverIP);
			result.put("loginUrl", loginUrl);
		}
		return result;
	}

	public Map<Object, Object> getPagerList(String serverIP, Map<Object, Object> params, String relUrl) {
		return doRequestPost(serverIP + relUrl, params);
	}

	public String doUploadDoc(String fullUrl, Map<Object, Object> params) {
		return docID(doRequestPost(fullUrl, params), null);
	}

	public String upLoadFile(Map<Object, Object> fileInfo, Map<Object, Object> textMap, String relUrl, ProgressDialog dialog) {
		// Copies textMap, so adding the token leaves the caller's map unchanged.
		Map<Object, Object> params = new HashMap<Object, Object>(textMap);
		params.put("token", fileInfo.get("token"));
		// fileAddress must be present; a missing key throws before any request is sent.
		String file = fileJson(fileInfo.get("fileAddress").toString());
		if (file == null) {
			return "exception";
		}
		return docID(request(fileInfo.get("serverIP") + relUrl, "POST", toJson(params) + ",\"file\":" + file), dialog);
	}

	public String upLoadGroupFile(Map<Object, Object> fileInfo, Map<Object, Object> textMap, List<String> paths, String relUrl,
			ProgressDialog dialog) {
		Map<Object, Object> params = new HashMap<Object, Object>(textMap);
		params.put("token", fileInfo.get("token"));
		StringBuilder files = new StringBuilder();
		for (String path : paths) {
			String file = fileJson(path);
			if (file == null) {
				return "exception";
			}
			// Puts a comma before every file but the first, forming a JSON array; one unreadable
			// path aborts the whole upload before anything is sent.
			files.append(files.length() == 0 ? "" : ",").append(file);
		}
		return docID(request(fileInfo.get("serverIP") + relUrl, "POST", toJson(params) + ",\"images\":[" + files + "]"), dialog);
	}

	public Map<Object, Object> upLoadImgInfo(Map<Object, Object> fileParams, ProgressDialog dialog) {
		Map<Object, Object> params = new HashMap<Object, Object>();
		params.put("token", fileParams.get("token"));
		String file = fileJson(fileParams.get("fileAddress").toString());
		if (file == null) {
			return errorMap("exception", "file");
		}
		Map<Object, Object> result = request(fileParams.get("serverIP") + UrlConstants.URL_UPLOAD_FILE, "POST", toJson(params)
				+ ",\"file\":" + file);
		// Progress advances by one even when the request fails, but not when the file could not be
		// read.
		if (dialog != null) {
			dialog.incrementProgressBy(1);
		}
		return result;
	}

	public String upLoadGroupDoc(String serverIP, Map<Object, Object> params) {
		return doUploadDoc(serverIP + UrlConstants.URL_UPLOAD_IMG_GROUPDOC, params);
	}

	/**
	 * Returns null on any failure, including an unreachable URL or data BitmapFactory cannot
	 * decode.
	 */
	public Bitmap getBitStr(String imageUrl) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(imageUrl).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			InputStream in = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Picks the first error key present in a fixed order and returns "request" when none match,
	 * e.g. a {result200=...} reply gives "request".
	 */
	public String getErrorInfo(Map<Object, Object> reply) {
		if (reply == null) {
			return "Exception";
		} else if (reply.containsKey("result")) {
			return "result";
		} else if (reply.containsKey("Exception")) {
			return "Exception";
		} else if (reply.containsKey("description")) {
			return "description";
		} else if (reply.containsKey("exception")) {
			return "exception";
		}
		return "request";
	}

	/**
	 * True for blank strings, every name getErrorInfo can return, and the three info names; a
	 * docID equal to none of these counts as success.
	 */
	public boolean isErrorInfo(String s) {
		return StringUtils.isBlank(s) || "result".equals(s) || "Exception".equals(s) || "exception".equals(s)
				|| "description".equals(s) || "request".equals(s) || "docInfo".equals(s) || "paperInfo".equals(s)
				|| "listInfo".equals(s);
	}

	/**
	 * Unknown names come back unchanged, so text that is already a message passes through.
	 */
	public String getErrorMsg(String errorName) {
		if ("result".equals(errorName)) {
			return "登录已失效，请重新登录！";
		} else if ("Exception".equals(errorName) || "exception".equals(errorName)) {
			return "网络连接失败，请检查网络！";
		} else if ("listInfo".equals(errorName) || "paperInfo".equals(errorName)) {
			return "没有获取到数据！";
		} else if ("docInfo".equals(errorName)) {
			return "稿件信息不完整！";
		} else if ("description".equals(errorName) || "request".equals(errorName)) {
			return "服务器处理失败！";
		}
		return errorName;
	}

	/**
	 * Advances progress before inspecting the reply, so each call counts once whatever the
	 * outcome.
	 */
	private String docID(Map<Object, Object> result, ProgressDialog dialog) {
		if (dialog != null) {
			dialog.incrementProgressBy(1);
		}
		if (result.containsKey("docID")) {
			return result.get("docID").toString();
		}
		return getErrorInfo(result);
	}

	/** 文件以Base64随请求提交 */
	private static String fileJson(String path) {
		// Reads the whole file into memory and Base64-encodes it without line breaks, so the
		// content is a single JSON string; the name is quoted with JSONObject.quote. Any read
		// failure gives null, which callers turn into an error.
		try {
			File file = new File(path);
			return "{\"fileName\":" + JSONObject.quote(file.getName()) + ",\"fileContent\":\""
					+ Base64.encodeToString(FileUtils.toBytes(new FileInputStream(file)), Base64.NO_WRAP) + "\"}";
		} catch (Exception e) {
			return null;
		}
	}

	/** 组装请求体（不含结尾的右括号，由request补全） */
	private static String toJson(Map<Object, Object> params) {
		// Null values are skipped; strings are wrapped in quotes and other values written bare via
		// toString, e.g. {token="t", begin=0} gives {"token":"t","begin":0 with no closing brace.
		StringBuilder body = new StringBuilder("{");
		for (Map.Entry<Object, Object> entry : params.entrySet()) {
			Object value = entry.getValue();
			if (value == null) {
				continue;
			}
			// Length 1 means only the opening brace is in the buffer, so the first member gets no
			// comma.
			body.append(body.length() == 1 ? "" : ",").append('"').append(entry.getKey()).append("\":");
			if (value instanceof String) {
				body.append('"').append(value).append('"');
			} else {
				body.append(value);
			}
		}
		return body.toString();
	}

	private Map<Object, Object> request(String fullUrl, String method, String body) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(fullUrl).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod(method);
			if (body != null) {
				// Closes the object that toJson left open.
				byte[] data = (body + "}").getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				conn.setFixedLengthStreamingMode(data.length);
				OutputStream out = conn.getOutputStream();
				out.write(data);
				out.close();
			}
			int code = conn.getResponseCode();
			// Codes of 400 and above are read from the error stream, which may be null; the body
			// then counts as empty.
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			String text = in == null ? "" : new String(FileUtils.toBytes(in), "UTF-8").trim();
			// Any text not starting with a brace, including an empty body, becomes an error map:
			// keyed "result200" for code 200, otherwise "Exception" with the status, e.g. a 500
			// HTML page gives {Exception="HTTP 500"}.
			if (!text.startsWith("{")) {
				return code == 200 ? errorMap("result200", text) : errorMap("Exception", "HTTP " + code);
			}
			JSONObject json = new JSONObject(text);
			Map<Object, Object> result = new HashMap<Object, Object>();
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// Nested objects and arrays are kept as their JSON text for callers to parse
				// further, e.g. with StringUtils.strToList.
				result.put(key, json.get(key).toString());
			}
			return result;
		} catch (Exception e) {
			return errorMap("Exception", e.toString());
		}
	}

	private static Map<Object, Object> errorMap(String key, Object value) {
		Map<Object, Object> map = new HashMap<Object, Object>();
		map.put(key, value);
		return map;
	}
}
