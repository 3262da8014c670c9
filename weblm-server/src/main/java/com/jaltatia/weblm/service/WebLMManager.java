package com.jaltatia.weblm.service;

import com.jaltatia.weblm.config.XMLParser;
import com.jaltatia.weblm.ewl.plugin.IWebLMPlugin;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.product.EnterpriseProduct;
import com.jaltatia.weblm.product.MasterProduct;
import com.jaltatia.weblm.product.ProductList;
import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.request.RequestBuilder;
import com.jaltatia.weblm.request.RequestHandler;
import com.jaltatia.weblm.request.PluginRequest;
import com.jaltatia.weblm.request.RequestProcessor;
import com.jaltatia.weblm.request.ThreadPool;
import com.jaltatia.weblm.request.ClientRequestRegistry;
import com.jaltatia.weblm.request.RequestThread;
import com.jaltatia.weblm.request.ResponseDocument;
import com.jaltatia.weblm.util.WebLMUtils2;
import com.jaltatia.weblm.util.WebLMServerConfigMgr;
import com.jaltatia.weblm.util.WebLMUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Process-wide singleton created lazily under the class lock. It holds the host ids read once at
 * creation, the registry of queued request lists, and the thread pool that runs plugin requests.
 */
public class WebLMManager implements ConfigManager
{
	private static WebLMManager instance = null;
	private static AppLogger log = AppLogger.getLogger(
		"WebLMServer");

	private ArrayList hostIds = null;

	// used to queue the requests for allocation.
	private ThreadPool queue = null;

	// use to store the requests internally.
	ClientRequestRegistry requestStore = null;

	// internal properties.
	ServerProperties settings = null;

	// last id given to a request carried by a plugin.
	private int requestCount = 0;

	/**
	 * returns the instance.
	 */
	public static synchronized WebLMManager getInstance( )
	{
		// After shutdown() clears the instance, the next call builds a new manager, so host ids
		// and properties are read again.
		if (instance == null)
		{
			instance = new WebLMManager();
		}

		return instance;
	}

	/**
	 * Delegates to getInstance(), so it is the same instance under the same class lock.
	 */
	public static WebLMManager getInstanceAlways( )
	{
		return getInstance();
	}

	/**
	 * constructor.
	 */
	private WebLMManager( )
	{
		hostIds = WebLMUtils2.getHostIds();
		loadConfig();
	}

	/**
	 * initializes the configuration.
	 */
	private void loadConfig( )
	{
		// Defaults used when the properties file cannot be loaded: 5 threads, a maximum of 5 * 3 =
		// 15, and an increment of 0.
		int threads = 5;
		int max = threads * 3;
		int incr = 0;

		// set the absolute path.
		String path = WebLMServerConfigMgr.getWebLMServerConfig()
			.getConfigDir() + "weblmserver.properties";

		try
		{
			// If a later getter throws, the values already read stay in effect and the rest keep
			// their defaults.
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

		// The registry and pool are created even when loading failed, so the manager still works
		// with the defaults.
		requestStore = new ClientRequestRegistry();
		queue = new ThreadPool(threads, max, incr);
	}

	/**
	 * stops the request queue and drops the instance.
	 */
	public static synchronized void shutdown( )
	{
		if (instance != null)
		{
			// Only the pool is stopped. Threads started by enqueue() are daemon threads outside
			// the pool and keep running.
			instance.queue.shutdown();
			instance = null;
		}
	}

	/**
	 * returns the list loaded when the manager was created.
	 */
	public ArrayList getHostIds( )
	{
		return hostIds;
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
		return ProductList.getInstance().getProducts();
	}

	/**
	 * returns an iterator over the available features.
	 */
	public Iterator getFeatureIterator( )
	{
		return ProductList.getInstance().iterator();
	}

	/**
	 * finds the product with the given name.
	 */
	public Product getProduct(String name)
	{
		return ProductList.getInstance().getProduct(name);
	}

	/**
	 * queues the given requests for processing and returns a response
	 * string.
	 */
	public synchronized String submitRequests(List reqList)
	{
		ResponseDocument res = null;

		// A null list answers status -700 and an empty list answers status 0, and in both cases
		// nothing is queued. Null is returned only when the response document itself cannot be
		// built.
		if (reqList == null)
		{
			try
			{
				res = new ResponseDocument();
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
				res = new ResponseDocument();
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

		// The response reports that the list was queued, not that it was processed; the outcome is
		// read later by request id.
		try
		{
			// put the requests in the the "queue".
			enqueue(reqList);
		}
		catch (WebLMException e)
		{
			try
			{
				res = new ResponseDocument();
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
			res = new ResponseDocument();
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
		// An unknown id yields 0, the same value a known request can report.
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
	public String sendRequest(RequestBuilder req)
	{
		ResponseDocument res = null;

		if (req == null)
		{
			try
			{
				res = new ResponseDocument();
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
				res = new ResponseDocument();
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
	 * sends the request xml to the plugin of its product and returns the
	 * response string.
	 */
	public String sendRequest(String req)
	{
		ResponseDocument res = null;
		IWebLMPlugin plugin = null;

		try
		{
			Document doc = WebLMUtils.parse(req);
			Element root = doc.getDocumentElement();
			Element product = (Element) root.getElementsByTagName("Product")
				.item(0);
			Product ftr = getProduct(XMLParser.getTextValue(
				product.getElementsByTagName("Name").item(0)).trim());

			// An unknown product name gives null, which matches neither type. Only master and
			// enterprise products carry a plugin, so anything else ends in -400.
			if (ftr instanceof MasterProduct)
			{
				plugin = ((MasterProduct) ftr).getPlugin();
			}
			else if (ftr instanceof EnterpriseProduct)
			{
				plugin = ((EnterpriseProduct) ftr).getPlugin();
			}

			res = new ResponseDocument();

			if (plugin == null)
			{
				res.setStatus("-400", "No plugin for the product of the request.");
				return res.toString();
			}

			// the local WebLM reads the request id as a number.
			int id = 0;
			// The method itself is not synchronized, so the increment needs the lock to keep ids
			// unique. Ids start at 1.
			synchronized (this)
			{
				id = ++requestCount;
			}
			// Any id already in the request is overwritten before the document is serialized, so
			// the plugin sees the new id.
			root.setAttribute("id", Integer.toString(id));

			PluginRequest listener = new PluginRequest(plugin, id,
				root.getAttribute("type"), WebLMUtils.DocToString(doc, null));
			setRequestListener(listener);

			// The timeout is in seconds and is widened to long before scaling to milliseconds,
			// e.g. 30 gives 30000. A null response means the wait ran out.
			String response = listener.awaitResponse(plugin.getTimeout() * 1000L);
			if (response == null)
			{
				res.setStatus("-400", "No response from the plugin within "
					+ plugin.getTimeout() + " seconds.");
				return res.toString();
			}
			return response;
		}
		catch (WebLMException e)
		{
			log.error("Failed to send request. Error=\n" + e);
		}

		// Reached when parsing or building the response fails; the caller gets null.
		return null;
	}

	/**
	 * parses the xml request, passes it to a handler to serialize and returns
	 * the result.
	 */
	public synchronized String processXml(String req)
	{
		RequestHandler handler = null;
		ResponseDocument response = null;

		Document doc = null;
		try
		{
			doc = WebLMUtils.parse(req);
		}
		catch (WebLMException e)
		{
			try
			{
				response = new ResponseDocument();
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

		// The handler is built without looking at the document, so every request gets the same
		// kind of handler.
		return handler.serialize(doc);
	}

	/**
	 * returns the enterprise allocation of a licensed feature, or null.
	 */
	public synchronized EnterpriseAllocation getEnterpriseAllocation(String productId)
		throws Exception
	{
		Product ftr = getProduct(productId);

		if (ftr instanceof MasterProduct)
		{
			MasterProduct lic = (MasterProduct) ftr;

			// Only master products have an enterprise allocation; every other product, or an
			// unknown name, gives null.
			return lic.getLicenseFileHandler();
		}

		return null;
	}

	/**
	 * returns the license data store of a generic feature, or null.
	 */
	public synchronized LicenseDataStore getLicenseDataStore(String productId)
		throws Exception
	{
		Product ftr = getProduct(productId);

		if (ftr instanceof EnterpriseProduct)
		{
			EnterpriseProduct gen = (EnterpriseProduct) ftr;

			return gen.getDataSource();
		}

		return null;
	}

	/**
	 * returns the enterprise config for the given feature.
	 */
	public synchronized EnterpriseConfig getEnterpriseConfig(String productId)
		throws ConfigException
	{
		Product ftr = getProduct(productId);

		if (ftr instanceof MasterProduct)
		{
			MasterProduct lic = (MasterProduct) ftr;

			return lic.getAllocations();
		}
		else if (ftr instanceof EnterpriseProduct)
		{
			EnterpriseProduct gen = (EnterpriseProduct) ftr;
			return gen.getSystemConfig();
		}

		return null;
	}

	/**
	 * returns the system config of a licensed feature, or null.
	 */
	public synchronized SystemConfig getSystemConfig(String productId)
		throws ConfigException
	{
		Product ftr = getProduct(productId);

		if (ftr instanceof MasterProduct)
		{
			MasterProduct lic = (MasterProduct) ftr;

			return lic.getConfigurationStore();
		}

		return null;
	}

	/**
	 * returns the ent system config of a generic feature, or null.
	 */
	public synchronized EntSystemConfig getEntSystemConfig(String productId)
		throws ConfigException
	{
		Product ftr = getProduct(productId);

		if (ftr instanceof EnterpriseProduct)
		{
			EnterpriseProduct gen = (EnterpriseProduct) ftr;

			return gen.getUsageHistory();
		}

		return null;
	}

	/**
	 * hands the listener to the request queue.
	 */
	public synchronized void setRequestListener(PluginRequest listener)
	{
		// When there is no queue the listener is never run, and the caller in sendRequest waits
		// out the full timeout.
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
		// The list must be non-empty and its first element a RequestBuilder. That element's note
		// becomes the registry key for the whole list.
		String requestId = null;

		RequestBuilder request = (RequestBuilder) list.get(0);

		requestId = request.getNote();

		RequestProcessor processor = new RequestProcessor(this, list);
		RequestThread ti = new RequestThread(processor);

		// Registered before start so status lookups can find the request as soon as its thread
		// runs.
		requestStore.registerRequest(requestId, ti);

		// Daemon, so a running request does not keep the JVM alive.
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
