/*
 * Plain holder for a server type number and version string. InfoHelper.getServerType fills it and
 * leaves the type 0 when the reply lacks it or it is not a number.
 */
package com.galvovex.mobile.bean;

public class ServerInfo {
	private int serverType;
	private String serverVersion;
	public int getServerType() {
		return serverType;
	}
	public void setServerType(int serverType) {
		this.serverType = serverType;
	}
	public String getServerVersion() {
		return serverVersion;
	}
	public void setServerVersion(String serverVersion) {
		this.serverVersion = serverVersion;
	}
}
