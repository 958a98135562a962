package com.bellevia.pp.client.filter;

import com.bellevia.pp.client.util.VersionInfo;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Servlet Filter implementation class VersionControlFilter
 */
public class VersionControlFilter implements Filter {
    
	private Log log = LogFactory.getLog(VersionControlFilter.class);
    FilterConfig fConfig;

    /**
     * Default constructor. 
     */
    public VersionControlFilter() {
        fConfig = null;
    }


	/**
	 * @see Filter#destroy()
	 */
	public void destroy() {
	}

	/**
	 * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
	 */
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain fc) throws IOException, ServletException {
		log.debug("VersionControlFilter invoked...");
        HttpServletRequest  request  = (HttpServletRequest)  req;
        HttpServletResponse response = (HttpServletResponse) resp;
        // getSession() creates a session when none exists, so every filtered request gets one.
        ServletContext context = request.getSession().getServletContext();

        //Get the client version from the request
		String clientVersion = request.getParameter("clientversion");
        
		//Get version info from servlet context
        VersionInfo ver = (VersionInfo) context.getAttribute("versionInfo");
        
        log.debug("...VersionInfo from context: " + ver);
        
        // Requests without clientversion pass through with no VersionAdvise header.
        if(clientVersion != null) {
	    	float clientVersionNumber;
	    	try {
	    		clientVersionNumber = Float.parseFloat(clientVersion);     //clientVer number
	    	} catch (NumberFormatException nfEx) {
	    		clientVersionNumber = Float.NEGATIVE_INFINITY;     //unreadable clientVer: under any minSuppVer, so force upgrade
	    	}
	    	// The versionInfo attribute must already be in the context;
	    	// PoisonPillNotificationListener.init puts it there.
	    	float minimumVersionNumber = ver.getMinSuppVer();   //minSuppVer
	    	float serverVersionNumber  = ver.getServerVer();    //serverVer
	    	// The blacklist wins over serverVer: a listed version gets 2 even at or above
	    	// serverVer. Code 2 never calls fc.doFilter, so the request ends here with only the
	    	// header; codes 1 and 0 continue down the chain.
	    	float[] blackList          = ver.getBlackList();    //blackList
	
	    	//Check the version number of the client with the minimum version number and black list
	    	if (clientVersionNumber < minimumVersionNumber || isBlackListed(clientVersionNumber, blackList)) { 
	    		//If version number is lower than minimum version supported or is black listed
				log.info("...Returning VersionAdvise: 2 - Force upgrade: clientVer:[" + clientVersionNumber + "]");
	    		//Send force upgrade error code - 2
	    		response.addHeader("VersionAdvise", "2");
	    	} else if(clientVersionNumber < serverVersionNumber) { 
	    		//Check with server version number
	    		//Send optional upgrade error code - 1
				log.info("...Returning VersionAdvise: 1 - Optional upgrade: clientVer:[" + clientVersionNumber + "]");
	    		// The header is added before doFilter so it is set before the application can
	    		// commit the response.
	    		response.addHeader("VersionAdvise", "1");
				fc.doFilter(request, response);
	    	} else {
				log.debug("...Returning VersionAdvise: 0 - Supported client: clientVer:[" + clientVersionNumber + "]");
	    		//Supported client - Send 0
	    		response.addHeader("VersionAdvise", "0");
				fc.doFilter(request, response);
	    	}
        } else {
            log.info("...No Client Version received.");
         // Continue processing by sending the request to the web application (including other filters, if any)
            fc.doFilter(request, response);
        }
	}

	/**
	 * Checks for black list
	 * @param clientVersionNumber
	 * @param blackList
	 * @return boolean
	 */
	private boolean isBlackListed(float clientVersionNumber, float[] blackList) {
		// A null blacklist blocks nothing.
		if(blackList == null) {
			return false;
		}
		for(int i = 0; i < blackList.length; i++) {
			// Exact float equality on parsed values: clientversion "1.20" matches a listed 1.2.
			if(clientVersionNumber == blackList[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @see Filter#init(FilterConfig)
	 */
	public void init(FilterConfig fConfig) throws ServletException {
		log.info("VersionControlFilter: init");
		this.fConfig = fConfig;	
	}

}
