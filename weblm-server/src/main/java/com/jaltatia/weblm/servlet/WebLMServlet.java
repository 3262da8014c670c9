package com.jaltatia.weblm.servlet;

import com.jaltatia.weblm.license.LicenseException;
import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.logging.ServerLogger;
import com.jaltatia.weblm.product.LicenseFeature;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.product.ProductList;
import com.jaltatia.weblm.request.AcquiredFeature;
import com.jaltatia.weblm.request.AcquiredProduct;
import com.jaltatia.weblm.request.FormHttpClient;
import com.jaltatia.weblm.request.ManagerRegistry;
import com.jaltatia.weblm.request.PortChallenge;
import com.jaltatia.weblm.request.ProductManager;
import com.jaltatia.weblm.service.WebLMManager;
import com.jaltatia.weblm.util.WebLMServerConfigMgr;
import com.jaltatia.weblm.util.WebLMUtils2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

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

	private static final AppLogger log = AppLogger.getLogger("WebLMServlet");

	/**
	 * Separator inside acquire and feature keys. A name containing .DOT. itself would split
	 * wrongly on the client side.
	 */
	private static final String DOT = ".DOT.";

	public void init(ServletConfig config) throws ServletException
	{
		// ServerLogger is one instance, so each servlet's init points it at that servlet's config.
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
	 * Answers the requests of the licensed applications (LicenseManager) and
	 * of the peer servers: an url-encoded form in, one url-encoded line out.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse res)
											throws ServletException,IOException
	{
		// Only the first line of the UTF-8 body is read, so the whole form must be on one line.
		BufferedReader reader = new BufferedReader(new InputStreamReader(req.getInputStream(), "UTF-8"));
		Properties request = FormHttpClient.parseForm(reader.readLine());
		String type = request.getProperty("request");
		Properties reply = new Properties();
		log.debug("doPost() - " + type);

		try
		{
			// acquireAll and getAllLicensedFeaturesInfo share one handler, and so do
			// renewAllLicenses and renewAll.
			if ("getAPIVersion".equals(type))
				reply.setProperty("version", WebLMManager.getInstance().getVersion());
			else if ("queryFeature".equals(type))
				queryFeature(request, reply);
			else if ("queryProduct".equals(type))
				queryProduct(request, reply);
			else if ("acquireAll".equals(type) || "getAllLicensedFeaturesInfo".equals(type))
				listFeatures(request, reply, "acquireAll".equals(type));
			else if ("renewAllLicenses".equals(type) || "renewAll".equals(type))
				renewAll(request, reply);
			else if ("freeAll".equals(type))
				freeAll(request);
			else if ("getLicenseId".equals(type))
				getLicenseId(request, reply);
			else
				throw new LicenseException(LicenseException.INVALID_SERVER_REQUEST);
			// The reply echoes the request type and answers the xni challenge with its checksum. A
			// missing or non-numeric xni makes parseInt throw NumberFormatException, which leaves
			// this method uncaught.
			reply.setProperty("response", type);
			reply.setProperty("xni", Integer.toString(PortChallenge.checksum(Integer.parseInt(request.getProperty("xni")))));
		}
		catch (LicenseException e)
		{
			// Entries written before the error are cleared, so an error reply holds only response
			// and errorCode, with no xni.
			reply.clear();
			reply.setProperty("response", "error");
			reply.setProperty("errorCode", Integer.toString(e.getErrorCode()));
		}

		res.setContentType("text/plain");
		// println ends the single line the client reads.
		res.getWriter().println(FormHttpClient.encodeForm(reply));
	}

	private Product findProduct(Properties request) throws LicenseException
	{
		Product product = getProductList().getProduct(request.getProperty("product"));
		if (product == null)
			throw new LicenseException(LicenseException.PRODUCT_NOT_FOUND);
		return product;
	}

	private void queryFeature(Properties request, Properties reply) throws LicenseException
	{
		// Features are looked up by the key built from feature name, product id and release
		// number.
		LicenseFeature feature = findProduct(request).getFeature(LicenseFeature.buildKey(request.getProperty("feature"),
				request.getProperty("productid"), request.getProperty("releasenumber")));
		if (feature == null)
			throw new LicenseException(LicenseException.FEATURE_NOT_FOUND);
		reply.setProperty("value", feature.getValueText());
		reply.setProperty("displayName", feature.getDisplayName());
		reply.setProperty("type", feature.isCounted() ? "counted" : "uncounted");
		reply.setProperty("expirationDate", feature.getExpiration());
	}

	private void queryProduct(Properties request, Properties reply) throws LicenseException
	{
		Product product = findProduct(request);
		reply.setProperty("displayName", product.getVersion());
		reply.setProperty("version", product.getReleaseNumber());
		reply.setProperty("licenseTimeout", Long.toString(product.getMaxLicenses()));
	}

	/**
	 * acquireAll checks out all available licences of every feature for the
	 * client; getAllLicensedFeaturesInfo only lists the features.
	 */
	private void listFeatures(Properties request, Properties reply, boolean acquire) throws LicenseException
	{
		Product product = findProduct(request);
		int count = 0;
		// count is incremented once per feature, so it equals the number of entries written.
		for (Iterator i = product.getFeatures().iterator(); i.hasNext(); count++)
		{
			LicenseFeature feature = (LicenseFeature) i.next();
			String name = DOT + product.getName() + DOT + feature.getFeatureName() + DOT + feature.getDisplayName();
			String kind = DOT + feature.getExpiration() + DOT + feature.isCounted();
			// REGISTRATION entries also carry host id and version in the key.
			if (feature.getFeatureName().equals("REGISTRATION"))
				kind = kind + DOT + feature.getHostId() + DOT + feature.getVersion();
			// acquireAll checks out every available license of each feature. The key carries the
			// value text, and the value is the result of checkOutFeature.
			if (acquire)
				reply.setProperty("acquire" + name + DOT + feature.getValueText() + kind, Integer.toString(product.checkOutFeature(
						request.getProperty("lmid"), feature, request.getProperty("name"), feature.getAvailableCount())));
			else
				reply.setProperty("feature" + name + kind, feature.getValueText());
		}
		reply.setProperty("count", Integer.toString(count));
	}

	private void renewAll(Properties request, Properties reply) throws LicenseException
	{
		// lmid names the client's manager. An unknown lmid gives NO_ACQUIRED_LICENSES.
		ProductManager manager = ManagerRegistry.getInstance().getManager(request.getProperty("lmid"));
		if (manager == null)
			throw new LicenseException(LicenseException.NO_ACQUIRED_LICENSES);
		int count = 0;
		for (Iterator i = manager.getEntries().iterator(); i.hasNext();)
		{
			AcquiredProduct entry = (AcquiredProduct) i.next();
			// If renewal is blocked, every feature of that entry is reported with count 0.
			boolean blocked = entry.renewAll();
			for (Iterator f = entry.getFeatures().iterator(); f.hasNext(); count++)
			{
				AcquiredFeature feature = (AcquiredFeature) f.next();
				// the acquired feature keeps the feature name as version, its acquirer as product name
				reply.setProperty("renew." + entry.getProductName() + "." + feature.getVersion() + "."
						+ feature.getProductName(), Integer.toString(blocked ? 0 : feature.getCount()));
			}
		}
		reply.setProperty("count", Integer.toString(count));
	}

	private void freeAll(Properties request) throws LicenseException
	{
		ProductManager manager = ManagerRegistry.getInstance().getManager(request.getProperty("lmid"));
		if (manager == null)
			throw new LicenseException(LicenseException.NO_ACQUIRED_LICENSES);
		for (Iterator i = manager.getEntries().iterator(); i.hasNext();)
			((AcquiredProduct) i.next()).freeAllLicenses();
		// The manager is removed after freeing, so a later renew or free with the same lmid gets
		// NO_ACQUIRED_LICENSES.
		ManagerRegistry.getInstance().removeManager(manager);
	}

	private void getLicenseId(Properties request, Properties reply) throws LicenseException
	{
		Product product = findProduct(request);
		// licenseId is sent only when the product has a key. Host ids follow as hostId.count, then
		// hostId.0 to hostId.(count-1).
		if (product.getProductKey() != null)
			reply.setProperty("licenseId", product.getProductKey());
		ArrayList hostIds = WebLMUtils2.getHostIds();
		reply.setProperty("hostId.count", Integer.toString(hostIds.size()));
		for (int i = 0; i < hostIds.size(); i++)
			reply.setProperty("hostId." + i, (String) hostIds.get(i));
	}

	/**
	 * Forwards back to the page that handed the request to this servlet.
	 */
	protected void forwardToNextPage(HttpServletRequest req, HttpServletResponse res)
											throws ServletException,IOException
	{
		// The container sets this attribute only when the request reached the servlet through a
		// forward. Direct requests go to /index.jsp.
		String page = (String)req.getAttribute(RequestDispatcher.FORWARD_SERVLET_PATH);
		if (page == null)
			page = "/index.jsp";
		req.getRequestDispatcher(page).forward(req, res);
	}
}
