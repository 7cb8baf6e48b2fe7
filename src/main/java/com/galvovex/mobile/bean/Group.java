/*
 * Plain holder for a group's ID, title, content and count, with one getter and setter per field
 * and no validation.
 */
package com.galvovex.mobile.bean;

public class Group {
	private long groupID;
	private String groupTitle;
	private String groupContent;
	/**
	 * An int that stays 0 until it is set.
	 */
	private int groupCount;
	public long getGroupID() {
		return groupID;
	}
	public void setGroupID(long groupID) {
		this.groupID = groupID;
	}
	public String getGroupTitle() {
		return groupTitle;
	}
	public void setGroupTitle(String groupTitle) {
		this.groupTitle = groupTitle;
	}
	public String getGroupContent() {
		return groupContent;
	}
	public void setGroupContent(String groupContent) {
		this.groupContent = groupContent;
	}
	public int getGroupCount() {
		return groupCount;
	}
	public void setGroupCount(int groupCount) {
		this.groupCount = groupCount;
	}
}
