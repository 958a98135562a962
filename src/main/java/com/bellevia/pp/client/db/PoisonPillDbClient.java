/*
 * Fetches version settings from a remote service by posting the caller's VersionInfo as JSON to
 * port 80 of the host and path held in a PoisonPillDbServerInfo, then parsing the JSON reply into
 * a new VersionInfo. Every exception raised inside the request is logged rather than thrown, and
 * the caller's own object is returned instead. Each call builds its own HTTP client and shuts it
 * down before returning.
 */
package com.bellevia.pp.client.db;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.bellevia.pp.client.util.VersionInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class PoisonPillDbClient {
	private Log log = LogFactory.getLog(PoisonPillDbClient.class);

	PoisonPillDbServerInfo ppDbSrvr = null;

	/**
	 * The server info is not checked here; getVersionInfo dereferences it before its try block, so
	 * a null one throws instead of falling back.
	 */
	public PoisonPillDbClient(PoisonPillDbServerInfo ppSrvr) {
		ppDbSrvr = ppSrvr;
	}

	public VersionInfo getVersionInfo(VersionInfo currVer) {
		log.info("getVersionInfo() invoked.");

		VersionInfo newVer = null;
		Gson gson = new GsonBuilder().setPrettyPrinting().create();

		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpHost ppDbHost = new HttpHost(ppDbSrvr.hostName, 80, "http");
		HttpPost postReq = new HttpPost(ppDbSrvr.path);
		HttpResponse postResponse = null;

		StringEntity input = null;

		String jsonOutput = gson.toJson(currVer);
		log.debug("...Sending to PPDBSvc:" + jsonOutput);
		try {
			// The one-argument StringEntity constructor is what can raise the
			// UnsupportedEncodingException caught below.
			input = new StringEntity(jsonOutput);
			input.setContentType("application/json");
			postReq.setEntity(input);

			postResponse = httpClient.execute(ppDbHost, postReq);

			HttpEntity entity = postResponse.getEntity();
			// The whole reply body is read into a string before parsing, so the entity can be
			// released right after.
			String jsonResp = EntityUtils.toString(entity);
			log.debug("...Received from PPDBSvc: " + jsonResp);
			EntityUtils.consume(entity);
			// Gson returns null for an empty body, which the return line turns into the caller's
			// object.
			newVer = gson.fromJson(jsonResp, VersionInfo.class);
		} catch (UnsupportedEncodingException unsupportedEx) {
			log.error("UnsupportedEncodingException: " + unsupportedEx);
		} catch (ClientProtocolException protocolEx) {
			log.error("ClientProtocolException: " + protocolEx);
		} catch (IOException ioEx) {
			log.error("IOException: " + ioEx);
		} catch (JsonSyntaxException jsonEx) {
			log.error("JsonSyntaxException: " + jsonEx);
		} catch (Exception ex) {
			log.error("Exception " + ex);
		} finally {
			// Runs on success and failure alike, releasing the client's connections.
			httpClient.getConnectionManager().shutdown();
		}
		// On any failure or null parse, the input is handed back unchanged, so the result is null
		// only if currVer was.
		return (newVer == null ? currVer : newVer);
	}
}
