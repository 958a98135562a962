/*
 * Carries an application's id, current server version, minimum supported version and black-listed
 * versions; Gson maps JSON keys to these field names by default. The version accessors are
 * synchronized, while the appId accessors are not.
 */
package com.bellevia.pp.client.util;

public class VersionInfo {
	private int appId;
	private float minSuppVer;
	private float serverVer;
	private float[] blackList;

	public VersionInfo() {
	}

	public VersionInfo(int appId, float serverVer, float minSuppVer, float[] bl) {
		this.appId = appId;
		this.serverVer = serverVer;
		this.minSuppVer = minSuppVer;
		this.blackList = bl;
	}

	public int getAppId() {
		return appId;
	}

	public void setAppId(int appId) {
		this.appId = appId;
	}

	public synchronized float getMinSuppVer() {
		return minSuppVer;
	}

	public synchronized void setMinSuppVer(float minSuppVer) {
		this.minSuppVer = minSuppVer;
	}

	public synchronized float getServerVer() {
		return serverVer;
	}

	public synchronized void setServerVer(float serverVer) {
		this.serverVer = serverVer;
	}

	/**
	 * Returns the stored array itself, so changes to it are seen by every holder.
	 */
	public synchronized float[] getBlackList() {
		return blackList;
	}

	public synchronized void setBlackList(float[] blackList) {
		this.blackList = blackList;
	}

	@Override
	public String toString() {
		// For example a black list of 1.0f and 1.5f gives "[1.0, 1.5]"; a null or empty one gives
		// "[]".
		String strBL = "";
		if (blackList != null)
			for (int i = 0; i < blackList.length; i++)
				strBL = strBL + (i > 0 ? ", " : "") + blackList[i];

		return "{appId:" + appId + ", minSuppVer:" + minSuppVer
				+ ", serverVer:" + serverVer + ", blackList:[" + strBL + "]}";
	}
}
