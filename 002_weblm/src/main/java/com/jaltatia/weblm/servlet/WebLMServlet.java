package com.jaltatia.weblm.servlet;

import com.jaltatia.weblm.logging.ServerLogger;
import com.jaltatia.weblm.product.ProductList;
import com.jaltatia.weblm.util.WebLMServerConfigMgr;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the WebLM servlets.
 */
public class WebLMServlet extends HttpServlet {

	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
		// license verification messages go to the servlet log
		ServerLogger.getInstance().setServletConfig(config);
		ServerLogger.getInstance().setLogTarget(ServerLogger.LOG_TO_SERVLET);
	}

	protected ProductList getProductList()
	{
		return ProductList.getInstance();
	}

	protected String getALFTempDirectory()
	{
		return WebLMServerConfigMgr.getWebLMServerConfig().getTempFolder();
	}

	public static String getLicenseDirectory()
	{
		return WebLMServerConfigMgr.getWebLMServerConfig().getLicensesDirectory();
	}

	/**
	 * Forwards back to the page that handed the request to this servlet.
	 */
	protected void forwardToNextPage(HttpServletRequest req, HttpServletResponse res)
											throws ServletException,IOException
	{
		String page = (String)req.getAttribute(RequestDispatcher.FORWARD_SERVLET_PATH);
		if (page == null)
			page = "/index.jsp";
		req.getRequestDispatcher(page).forward(req, res);
	}
}
