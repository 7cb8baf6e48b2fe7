/*
 * Plain holder for one image record: an ID, a file path, two byte arrays and a text ID, exposed
 * through getters and setters without copying or checks.
 */
package com.galvovex.mobile.bean;

public class Image {
	private long imageID;
	private String filePath;
	/**
	 * Both arrays are stored and returned by reference, so callers share them.
	 */
	private byte[] smallArr;
	private byte[] middleArr;
	private long textID;
	public long getImageID() {
		return imageID;
	}
	public void setImageID(long imageID) {
		this.imageID = imageID;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public byte[] getSmallArr() {
		return smallArr;
	}
	public void setSmallArr(byte[] smallArr) {
		this.smallArr = smallArr;
	}
	public byte[] getMiddleArr() {
		return middleArr;
	}
	public void setMiddleArr(byte[] middleArr) {
		this.middleArr = middleArr;
	}
	public long getTextID() {
		return textID;
	}
	public void setTextID(long textID) {
		this.textID = textID;
	}
}
