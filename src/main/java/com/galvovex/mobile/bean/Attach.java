/*
 * Plain holder for one attachment record: its IDs, file path, format, size, text content and icon
 * bytes, with one getter and setter per field and no checks.
 */
package com.galvovex.mobile.bean;

public class Attach {
	private long attID;
	private long attTextID;
	private String attPath;
	private String attFormat;
	private long attSize;
	private String attContent;
	/**
	 * The setter stores the given array reference and the getter returns that same array, so
	 * changes made by either side show through.
	 */
	private byte[] attIconArr;
	public long getAttID() {
		return attID;
	}
	public void setAttID(long attID) {
		this.attID = attID;
	}
	public long getAttTextID() {
		return attTextID;
	}
	public void setAttTextID(long attTextID) {
		this.attTextID = attTextID;
	}
	public String getAttPath() {
		return attPath;
	}
	public void setAttPath(String attPath) {
		this.attPath = attPath;
	}
	public String getAttFormat() {
		return attFormat;
	}
	public void setAttFormat(String attFormat) {
		this.attFormat = attFormat;
	}
	public long getAttSize() {
		return attSize;
	}
	public void setAttSize(long attSize) {
		this.attSize = attSize;
	}
	public String getAttContent() {
		return attContent;
	}
	public void setAttContent(String attContent) {
		this.attContent = attContent;
	}
	public byte[] getAttIconArr() {
		return attIconArr;
	}
	public void setAttIconArr(byte[] attIconArr) {
		this.attIconArr = attIconArr;
	}
}
