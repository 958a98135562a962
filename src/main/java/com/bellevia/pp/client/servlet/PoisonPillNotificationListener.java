/*
 * Keeps the application's current VersionInfo in the servlet context under "versionInfo",
 * refreshed from the remote service. At init it reads five required init-params, builds a
 * VersionInfo from appId, serverVer and minSuppVer with an empty black list, asks the service for
 * current values, and stores whatever comes back. Each GET or POST repeats the lookup starting
 * from the stored value, replaces the attribute, and writes the result's toString as the response
 * body. init must run before any request, since it sets the server info used by every lookup.
 */
package com.bellevia.pp.client.servlet;

import com.bellevia.pp.client.db.PoisonPillDbClient;
import com.bellevia.pp.client.db.PoisonPillDbServerInfo;
import com.bellevia.pp.client.util.VersionInfo;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Servlet implementation class PoisonPillNotificationListener
 */
public class PoisonPillNotificationListener extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private Log log = LogFactory.getLog(PoisonPillNotificationListener.class);

	/**
	 * Set by init; requests build their client from it.
	 */
	private PoisonPillDbServerInfo ppSrvr = null;

	/**
	 * @see HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// getSession() creates a session if none exists, used here only to reach the servlet
		// context.
		ServletContext context = req.getSession().getServletContext();
		VersionInfo currVer = (VersionInfo) context
				.getAttribute("versionInfo");

		log.info("VersionInfo from context: " + currVer);

		PoisonPillDbClient client = new PoisonPillDbClient(ppSrvr);
		// On a failed lookup this is the same object as currVer, so the context keeps its previous
		// values.
		VersionInfo newVer = client.getVersionInfo(currVer);
		log.info("VersionInfo from PoisonPillDB: " + newVer);
		context.setAttribute("versionInfo", newVer);

		ServletOutputStream sos = resp.getOutputStream();
		// newVer is non-null as long as the attribute stored by init is still present.
		sos.print(newVer.toString());
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// POST is handled exactly like GET.
		doGet(req, resp);
	}

	/**
	 * Reads the init parameters and loads the version info into the servlet context.
	 */
	public void init() throws ServletException {
		log.info("PoisonPillNotificationListener init().");
		ServletConfig sConfig = getServletConfig();

		String ppServerHost = sConfig.getInitParameter("ppServerHost");
		String ppServerPath = sConfig.getInitParameter("ppServerPath");
		String appId = sConfig.getInitParameter("appId");
		String serverVer = sConfig.getInitParameter("serverVer");
		String minSuppVer = sConfig.getInitParameter("minSuppVer");

		// All five params are required; the message prints each value, so the missing ones appear
		// as null.
		if ((ppServerHost == null) || (ppServerPath == null) || (appId == null)
				|| (serverVer == null) || (minSuppVer == null)) {
			throw new ServletException("<init-param>s for " + getServletName()
					+ " NOT configured." + " [ppServerHost:" + ppServerHost
					+ "][ppServerPath:" + ppServerPath + "][appId:" + appId
					+ "][serverVer:" + serverVer + "][minSuppVer:" + minSuppVer + "]");
		}

		// A malformed number, e.g. serverVer "1.2a", throws NumberFormatException out of init.
		int apId = Integer.parseInt(appId);
		float serVer = Float.parseFloat(serverVer);
		float minVer = Float.parseFloat(minSuppVer);

		// Starts with no black-listed versions; a service reply may supply some.
		float[] blackList = new float[0];

		VersionInfo xmlVer = new VersionInfo(apId, serVer, minVer, blackList);

		ppSrvr = new PoisonPillDbServerInfo(ppServerHost, ppServerPath);

		PoisonPillDbClient ppClient = new PoisonPillDbClient(ppSrvr);
		// If the service is unreachable, the config-built values are what get stored.
		VersionInfo ppDbVer = ppClient.getVersionInfo(xmlVer);

		log.info("Setting into ServletContext: " + ppDbVer.toString());
		sConfig.getServletContext().setAttribute("versionInfo", ppDbVer);
	}

}
