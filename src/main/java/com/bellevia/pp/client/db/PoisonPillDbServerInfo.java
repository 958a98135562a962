/*
 * Holds the host and slash-wrapped path the client posts to.
 */
package com.bellevia.pp.client.db;

public class PoisonPillDbServerInfo {
	String hostName;
	String path;

	public PoisonPillDbServerInfo(String hName, String path) {
		this.hostName = hName;
		// For example "ppdb" becomes "/ppdb/".
		this.path = "/" + path + "/";
	}
}
