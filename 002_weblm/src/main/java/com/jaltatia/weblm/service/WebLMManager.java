package com.jaltatia.weblm.service;

import com.jaltatia.weblm.feature.Feature;
import com.jaltatia.weblm.feature.GenericFeature;
import com.jaltatia.weblm.feature.LicensedFeature;
import com.jaltatia.weblm.feature.ProductRegistry;
import com.jaltatia.weblm.log.WebLMLogger;
import com.jaltatia.weblm.request.Request;
import com.jaltatia.weblm.request.RequestHandler;
import com.jaltatia.weblm.request.RequestListener;
import com.jaltatia.weblm.request.RequestProcessor;
import com.jaltatia.weblm.request.RequestQueue;
import com.jaltatia.weblm.request.RequestStore;
import com.jaltatia.weblm.request.RequestThread;
import com.jaltatia.weblm.request.Response;
import com.jaltatia.weblm.util.HostIdUtils;
import com.jaltatia.weblm.util.WebLMServerConfigMgr;
import com.jaltatia.weblm.util.WebLMUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;

public class WebLMManager implements ConfigManager
{
	private static WebLMManager instance = null;
	private static WebLMLogger log = WebLMLogger.getLogger(
		"WebLMServer");

	private ArrayList pending = null;

	// used to queue the requests for allocation.
	private RequestQueue queue = null;

	// use to store the requests internally.
	RequestStore requestStore = null;

	// internal properties.
	ServerProperties settings = null;

	/**
	 * returns the instance.
	 */
	public static synchronized ConfigManager getInstance( )
	{
		if (instance == null)
		{
			instance = new WebLMManager();
		}

		return instance;
	}

	/**
	 * constructor.
	 */
	private WebLMManager( )
	{
		pending = HostIdUtils.getHostIds();
		loadConfig();
	}

	/**
	 * initializes the configuration.
	 */
	private void loadConfig( )
	{
		int threads = 5;
		int max = threads * 3;
		int incr = 0;

		// set the absolute path.
		String path = WebLMServerConfigMgr.getWebLMServerConfig()
			.getConfigDir() + "weblmserver.properties";

		try
		{
			ServerProperties.init(path);
			threads = ServerProperties.getThreadPoolSize();
			max = ServerProperties.getMaxThreadPoolSize();
			incr = ServerProperties.getThreadPoolSizeIncrement();
		}
		catch (Exception e)
		{
			log.error(
				"Failed to load server properties from the file:" + path);
		}

		requestStore = new RequestStore();
		queue = new RequestQueue(threads, max, incr);
	}

	/**
	 * returns the list loaded when the manager was created.
	 */
	public ArrayList getPending( )
	{
		return pending;
	}

	/**
	 * returns the version number of the product.
	 */
	public String getVersion( )
	{
		return "4.3";
	}

	/**
	 * returns the collection of products.
	 */
	public Collection getFeatureCollection( )
	{
		return ProductRegistry.getInstance().getProducts();
	}

	/**
	 * returns an iterator over the available features.
	 */
	public Iterator getFeatureIterator( )
	{
		return ProductRegistry.getInstance().iterator2();
	}

	/**
	 * finds the product with the given name.
	 */
	public Feature findFeature(String name)
	{
		return ProductRegistry.getInstance().getProduct(name);
	}

	/**
	 * queues the given requests for processing and returns a response
	 * string.
	 */
	public synchronized String submitRequests(List reqList)
	{
		Response res = null;

		if (reqList == null)
		{
			try
			{
				res = new Response();
				log.error("invalid request object.");
				res.setStatus("-700", "invalid request list.");
				return res.toString();
			}
			catch (WebLMException e)
			{
				log.error("Failed to create a Response object");
			}

			return null;
		}
		if (reqList.size() == 0)
		{
			try
			{
				res = new Response();
				res.setStatus("0",
					"Request list is empty. Nothing to submit to " +
						"the server.");
				return res.toString();
			}
			catch (WebLMException e)
			{
				log.error("Failed to create a response object.");
			}

			return null;
		}

		try
		{
			// put the requests in the the "queue".
			enqueue(reqList);
		}
		catch (WebLMException e)
		{
			try
			{
				res = new Response();
				res.setStatus("-700", "" + e);
				return res.toString();
			}
			catch (WebLMException err)
			{
				log.error("Failed to create a response object.");
			}

			return null;
		}

		try
		{
			res = new Response();
			res.setStatus("0",
				"Requests added to the queue successfully.");
		}
		catch (WebLMException err)
		{
			log.error("Failed to create a response object.");
			return null;
		}

		return res.toString();
	}

	/**
	 * returns the status of the request.
	 */
	public synchronized int getCapacity(String requestId)
	{
		RequestThread ti = requestStore.getRequest(requestId);
		int status = 0;

		if (ti != null)
		{
			status = ti.getStatus();
		}

		return status;
	}

	/**
	 * returns the result for the given request id.
	 */
	public synchronized int getAllocation(String requestId)
	{
		RequestThread ti = requestStore
			.getRequest(requestId);
		int result = 0;

		if (ti != null)
		{
			result = ti.getResult();
		}

		return result;
	}

	/**
	 * returns the items of the given request, or null if the request is
	 * unknown.
	 */
	public synchronized Collection getPendingResults(String requestId)
	{
		RequestThread ti = requestStore
			.getRequest(requestId);

		if (ti != null)
		{
			return ti.getItems();
		}

		return null;
	}

	/**
	 * sends the given request and returns the response string.
	 */
	public synchronized String sendRequest(Request req)
	{
		Response res = null;

		if (req == null)
		{
			try
			{
				res = new Response();
				log.error("invalid request object.");
				res.setStatus("-700", "invalid request object.");
				return res.toString();
			}
			catch (WebLMException e)
			{
			}
			return null;
		}

		try
		{
			return req.buildRequest();
		}
		catch (WebLMException e)
		{
			try
			{
				res = new Response();
				log.error("Failed to send request. Error=\n" + e);
				res.setStatus("-700",
					"Failed to send request. Error=\n" + e);
				return res.toString();
			}
			catch (WebLMException err)
			{
			}
			return null;
		}
	}

	/**
	 * parses the xml request, passes it to a handler to serialize and returns
	 * the result.
	 */
	public synchronized String processXml(String req)
	{
		RequestHandler handler = null;
		Response response = null;

		Document doc = null;
		try
		{
			doc = WebLMUtils.parse(req);
		}
		catch (WebLMException e)
		{
			try
			{
				response = new Response();
				response.setStatus("-700", "Unable to parse request");
				return response.toString();
			}
			catch (WebLMException ex)
			{
				log.error("Error in creating Response object");
			}

			return null;
		}

		handler = createHandler(doc);

		return handler.serialize(doc);
	}

	/**
	 * returns the enterprise allocation of a licensed feature, or null.
	 */
	public synchronized EnterpriseAllocation getLicenseInfo(String productId)
		throws Exception
	{
		Feature ftr = findFeature(productId);

		if (ftr instanceof LicensedFeature)
		{
			LicensedFeature lic = (LicensedFeature) ftr;

			return lic.getEnterpriseAllocation();
		}

		return null;
	}

	/**
	 * returns the license data store of a generic feature, or null.
	 */
	public synchronized LicenseDataStore getSystemInfo(String productId)
		throws Exception
	{
		Feature ftr = findFeature(productId);

		if (ftr instanceof GenericFeature)
		{
			GenericFeature gen = (GenericFeature) ftr;

			return gen.getLicenseDataStore();
		}

		return null;
	}

	/**
	 * returns the enterprise config for the given feature.
	 */
	public synchronized EnterpriseConfig getNetworkInfo(String productId)
		throws ConfigException
	{
		Feature ftr = findFeature(productId);

		if (ftr instanceof LicensedFeature)
		{
			LicensedFeature lic = (LicensedFeature) ftr;

			return lic.getEnterpriseConfig();
		}
		else if (ftr instanceof GenericFeature)
		{
			GenericFeature gen = (GenericFeature) ftr;
			return gen.getEnterpriseConfig();
		}

		return null;
	}

	/**
	 * returns the system config of a licensed feature, or null.
	 */
	public synchronized SystemConfig getFeatureCapacity(String productId)
		throws ConfigException
	{
		Feature ftr = findFeature(productId);

		if (ftr instanceof LicensedFeature)
		{
			LicensedFeature lic = (LicensedFeature) ftr;

			return lic.getSystemConfig();
		}

		return null;
	}

	/**
	 * returns the ent system config of a generic feature, or null.
	 */
	public synchronized EntSystemConfig getSystemFeatures(String productId)
		throws ConfigException
	{
		Feature ftr = findFeature(productId);

		if (ftr instanceof GenericFeature)
		{
			GenericFeature gen = (GenericFeature) ftr;

			return gen.getEntSystemConfig();
		}

		return null;
	}

	/**
	 * hands the listener to the request queue.
	 */
	public synchronized void setRequestListener(RequestListener listener)
	{
		if (queue != null)
		{
			queue.execute(listener);
		}
	}

	/**
	 * look for the request id and if found, return the status to the client.
	 */
	public synchronized String getRequestStatus(String requestId)
	{
		return requestStore.getRequestStatus(requestId);
	}

	/**
	 * returns the server properties instance.
	 */
	public ServerProperties getServerProperties( )
	{
		return ServerProperties.getInstance();
	}

	/**
	 * starts a daemon thread that processes the given requests.
	 */
	private void enqueue(List list) throws WebLMException
	{
		String requestId = null;

		Request request = (Request) list.get(0);

		requestId = request.getNote();

		RequestProcessor processor = new RequestProcessor(this, list);
		RequestThread ti = new RequestThread(processor);

		requestStore.registerRequest(requestId, ti);

		ti.setDaemon(true);
		ti.start();
	}

	/**
	 * returns a handler that can serialize the xml query request.
	 */
	private RequestHandler createHandler(Document req)
	{
		// use this instance as a parser configuration.
		return new RequestProcessor(this, null);
	}
}
