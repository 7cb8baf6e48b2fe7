/*
 * Collects the attributes of every matching element in an XML resource as string maps, keeping
 * only the elements offered for the given server type.
 */
package com.galvovex.mobile.common;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class XmlParseUtils {

	/**
	 * 读取XML中的tagName元素，每个元素的属性为一个Map。
	 * 属性serverType（逗号分隔）限定可用的服务器类型，缺省时全部可用。
	 */
	public static ArrayList<HashMap<String, String>> getList(Context c, int xmlResId, String tagName, int serverType) {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		XmlResourceParser parser = c.getResources().getXml(xmlResId);
		try {
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG && tagName.equals(parser.getName())) {
					HashMap<String, String> map = new HashMap<String, String>();
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						int resId = parser.getAttributeResourceValue(i, 0);
						// An attribute written as a resource reference yields a nonzero id and is
						// resolved to its string; plain values are kept as written.
						map.put(parser.getAttributeName(i), resId != 0 ? c.getString(resId) : parser.getAttributeValue(i));
					}
					String types = map.remove("serverType");
					// serverType is removed from the map, so it never reaches callers. Matching is
					// exact per comma-separated piece: "1,3" keeps server type 3, but "1, 3" would
					// not, because the piece is " 3".
					if (types == null || Arrays.asList(types.split(",")).contains(String.valueOf(serverType))) {
						list.add(map);
					}
				}
				event = parser.next();
			}
		} catch (Exception e) {
			// A parse failure stops the walk, and the elements read before it are still returned.
			e.printStackTrace();
		} finally {
			parser.close();
		}
		return list;
	}
}
