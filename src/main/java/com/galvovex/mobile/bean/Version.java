/*
 * Plain holder for a three-part version number and an app URL, each read and set through its own
 * accessor pair; the class does no comparison or parsing.
 */
package com.galvovex.mobile.bean;

public class Version {
	private int mainVer;
	private int subVer;
	private int modVer;
	private String appUrl;
	public int getMainVer() {
		return mainVer;
	}
	public void setMainVer(int mainVer) {
		this.mainVer = mainVer;
	}
	public int getSubVer() {
		return subVer;
	}
	public void setSubVer(int subVer) {
		this.subVer = subVer;
	}
	public int getModVer() {
		return modVer;
	}
	public void setModVer(int modVer) {
		this.modVer = modVer;
	}
	public String getAppUrl() {
		return appUrl;
	}
	public void setAppUrl(String appUrl) {
		this.appUrl = appUrl;
	}
}
