/*
 * Plain data holder for one text item: its IDs, title, author, status, source, content, file path,
 * creation and last-modified timestamps, image and group IDs, a flag, and the category name; every
 * field is read and written only through the matching getter and setter.
 */
package com.galvovex.mobile.bean;

import java.sql.Timestamp;

public class Text {
	private long textID;
	/**
	 * Held as a String, whereas textID, imageID and groupID are long numbers, so code copying
	 * between these IDs must convert explicitly.
	 */
	private String textCategoryID;//栏目ID
	private String textTitle;
	/**
	 * Primitive numeric fields default to 0 until set, so 0 cannot be told apart from "never
	 * assigned".
	 */
	private int textMediaID;
	private String textAuthor;
	private int textStatus;
	private String textSource;
	private String textContent;
	private String filePath;
	/**
	 * The timestamps are stored and returned as the same object references, with no copying, so
	 * changing a returned Timestamp changes this object's state.
	 */
	private Timestamp dateCreated;
	private Timestamp dateLastModified;
	private long imageID;
	private long groupID;
	private int textFlag;
	/**
	 * Nothing in this class links this name to textCategoryID; callers must set both to keep them
	 * consistent.
	 */
	private String textCategoryTitle;//栏目名称
	public String getTextCategoryTitle() {
		return textCategoryTitle;
	}
	public void setTextCategoryTitle(String textCategoryTitle) {
		this.textCategoryTitle = textCategoryTitle;
	}
	public String getTextCategoryID() {
		return textCategoryID;
	}
	public void setTextCategoryID(String textCategoryID) {
		this.textCategoryID = textCategoryID;
	}
	public long getTextID() {
		return textID;
	}
	public void setTextID(long textID) {
		this.textID = textID;
	}
	public String getTextTitle() {
		return textTitle;
	}
	public void setTextTitle(String textTitle) {
		this.textTitle = textTitle;
	}
	public int getTextMediaID() {
		return textMediaID;
	}
	public void setTextMediaID(int textMediaID) {
		this.textMediaID = textMediaID;
	}
	public String getTextAuthor() {
		return textAuthor;
	}
	public void setTextAuthor(String textAuthor) {
		this.textAuthor = textAuthor;
	}
	public int getTextStatus() {
		return textStatus;
	}
	public void setTextStatus(int textStatus) {
		this.textStatus = textStatus;
	}
	public String getTextSource() {
		return textSource;
	}
	public void setTextSource(String textSource) {
		this.textSource = textSource;
	}
	public String getTextContent() {
		return textContent;
	}
	public void setTextContent(String textContent) {
		this.textContent = textContent;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public Timestamp getDateCreated() {
		return dateCreated;
	}
	public void setDateCreated(Timestamp dateCreated) {
		this.dateCreated = dateCreated;
	}
	public Timestamp getDateLastModified() {
		return dateLastModified;
	}
	public void setDateLastModified(Timestamp dateLastModified) {
		this.dateLastModified = dateLastModified;
	}
	public long getImageID() {
		return imageID;
	}
	public void setImageID(long imageID) {
		this.imageID = imageID;
	}
	public long getGroupID() {
		return groupID;
	}
	public void setGroupID(long groupID) {
		this.groupID = groupID;
	}
	public int getTextFlag() {
		return textFlag;
	}
	public void setTextFlag(int textFlag) {
		this.textFlag = textFlag;
	}
	
}
