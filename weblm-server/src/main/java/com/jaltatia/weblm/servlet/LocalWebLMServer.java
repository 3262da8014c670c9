/*
 * Answers XML requests posted by an enterprise-level license server. doPost reads the body,
 * processRequest parses it and dispatches on the root element's type attribute, and the filled
 * EnterpriseResponse is serialized, schema-validated and written back as plain text. The handlers
 * cover the host id, a connectivity check, ALF install, usage query and local product deletion.
 * Each handler reports its outcome as a status code plus a message resolved through the shared
 * MessageBundle. The logger and message bundle are set in init, so init must run before any
 * request. Deletion also changes the shared ProductList and ManagerRegistry while holding locks on
 * those objects.
 */
package com.jaltatia.weblm.servlet;

import com.jaltatia.weblm.MessageBundle;
import com.jaltatia.weblm.license.LicenseException;
import com.jaltatia.weblm.license.XmlLoader;
import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.product.AllocProduct;
import com.jaltatia.weblm.product.LicenseFeature;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.product.ProductList;
import com.jaltatia.weblm.request.AcquiredProduct;
import com.jaltatia.weblm.request.EnterpriseResponse;
import com.jaltatia.weblm.request.ManagerRegistry;
import com.jaltatia.weblm.request.ProductManager;
import com.jaltatia.weblm.service.FeatureUsageConstants;
import com.jaltatia.weblm.service.WebLMException;
import com.jaltatia.weblm.config.XMLParser;
import com.jaltatia.weblm.util.RemoteInvoker;
import com.jaltatia.weblm.util.WebLMServerConfigMgr;
import com.jaltatia.weblm.util.WebLMUtils;
import com.jaltatia.weblm.util.WebLMUtils2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class LocalWebLMServer extends WebLMServlet {

	/**
	 * Name under which init registers this servlet's logger with AppLogger.
	 */
	private static final String loggerName = "LocalWebLMServer";
	
	/**
	 * Filled in init; addMessage, addFormattedMessage and the handlers turn message keys into
	 * response text through it.
	 */
	private MessageBundle messageCatalog = null;
	/*
	 * LocalWebLMServer log
	 */
	private AppLogger logger = null;

    /**
     * Initialize the WebLM server
     * @param config server config info 
     */
    @Override
	public void init(ServletConfig config) throws ServletException
    {
        // The base servlet is initialized first; the logger and message bundle that every request
        // method uses are set only after it returns.
        super.init(config);
        // register this hosted service with the logger.
        logger = AppLogger.getLogger(loggerName);
        logger.traceEntry();
        logger.info("LocalWebLM started.");
		
        // Shared bundle instance; every status text this class sends is looked up here.
        messageCatalog = MessageBundle.getInstance();
        logger.traceExit();
    }
    
    @Override
	protected void doPost(HttpServletRequest req,HttpServletResponse res)
		throws ServletException,IOException {
    	// A new EnterpriseResponse per request collects the header, ids and status that
    	// processRequest and its handlers fill in.
    	EnterpriseResponse enterpriseResponse = null;
    	String responseXML = "";
    	PrintWriter writer = null;
    	
    	try {
			logger.traceEntry();

    		writer = res.getWriter();
            res.setContentType("text/plain");
            enterpriseResponse = new EnterpriseResponse();
            // processRequest does not declare checked exceptions; it records its own failures as
            // status codes on the response.
            processRequest(enterpriseResponse, req);
            /*
             * Enterprise WebLM sends this response to master weblm
             */
			responseXML = enterpriseResponse.toString();
			logger.debug("About to send response to Master WebLM: \n" + responseXML);
			//validate the response against the schema
			XMLParser.validateRequestOrResponse(responseXML, enterpriseResponse.getId(), enterpriseResponse.getType(), 
						"response");
			// Reached only if serialization and validation above finished without throwing;
			// otherwise the WebLMException branch sends an empty line instead of XML.
			writer.println(responseXML);
            writer.flush();
            writer.close();     	                         

        }
    	catch (WebLMException e) {
    		logger.errorWithCause ("Unable to construct enterprise response.", e);
    		// The writer is null only if getWriter had not returned before the exception.
    		if(writer != null)
    		{
    			writer.println("");
    			writer.flush();
    			writer.close();
    		}
    	}
    	catch (IOException ex) {
    		logger.errorWithCause ("Unable to process request. An I/O exception was encountered.", ex);
    		// In this branch the -100 status is recorded on the response object, but nothing more
    		// is written to the client.
    		addFormattedMessage(enterpriseResponse, "-100", "INTERNAL_ERROR_MSG", new String[]{ex.getMessage()});
    	}
    	logger.traceExit();
    }

	/**
	 * The body is read and parsed into a DOM. A read or parse failure sets -104 or -100 and
	 * returns early because doc stays null. Otherwise the type attribute picks one handler, and
	 * each handler's WebLMException becomes its own code: -105 host id, -101 connectivity, -106
	 * usage, -107 delete.
	 */
	private final void processRequest(EnterpriseResponse response, HttpServletRequest request)
	{
		logger.traceEntry();
		Document doc = null;

		String requestXML = "";
		Element reqElement;
		String requestType = "";
		int requestId = 0;
		
		/*
		 * Create a source document from the request object
		 */
		try {
			requestXML = readRequestBody(request);

			// An empty body records -104, but parsing is still attempted below, and a parse
			// failure records the same code again.
			if ("".equals(requestXML))
			{
				logger.error("Request is empty. Returning from doPost() method.");
				this.addMessage(response, "-104", "INVALID_REQ_ERROR_MSG");
			}

			doc = WebLMUtils.parse(requestXML);
		}
		catch (WebLMException e) {
			logger.errorWithCause ("Error in request processing.", e);
			this.addMessage(response, "-104", "INVALID_REQ_ERROR_MSG");
		}
		catch (IOException ex) {
			logger.fatalWithCause ("Unable to process request. An I/O exception was encountered.", ex);
			this.addFormattedMessage(response, "-100", "INTERNAL_ERROR_MSG", new String[]{ex.getMessage()});
		}
		// The raw body is logged at info level whether or not it parsed.
		logger.info("REQUEST RECIEVED: " + requestXML);

		// doc is null only when reading or parsing failed; the status set above is then the whole
		// reply.
		if (doc == null) {
			logger.traceExit();
			return;
		}

		reqElement = doc.getDocumentElement();
		// This value selects the handler below and is echoed back by setRequestHeader.
		requestType = reqElement.getAttribute("type");

		/*
		 * get the Id of the request header. 
		 * This is carried again in the response header.
		 */
		requestId = Integer.parseInt(reqElement.getAttribute("id"));
		/*
		 * Invoke appropriate method based on request type.
		 */
		if (null == requestType) {
			logger.error("No request parameter in message.");
			this.addMessage(response, "-104", "INVALID_REQ_ERROR_MSG");
			
		} else {
			// Every request type, known or not, is validated against the schema before dispatch.
			XMLParser.validateRequestOrResponse(requestXML, requestId, requestType, "request");
			if (requestType.equals("getHostID")) {
				try {
					sendHostId(response);
				} catch (WebLMException e) {
					logger.error("Error in getting host id.");
					this.addMessage(response, "-105", "GET_HOST_ID_ERROR_MSG");
				}
			} else if (requestType.equals("entvalidateconnectivity")) {
				try {
					validateConnectivity(response, doc);
				} catch (WebLMException e) {
					logger.error("Error in validate connectivity.");
					this.addMessage(response, "-101", "CONNECTIVITY_VALIDATION_ERROR_MSG");
				}
			} else if (requestType.equals("entinstallALF")) {
				// installAlf catches every exception itself and reports -103, so no try block is
				// needed here.
				installAlf(response, request, doc);
				
			} else if (requestType.equals("entusagequery")) {
				try {
					sendUsage(response, doc);
				} catch (WebLMException e) {
					logger.error("Error in perform usage query.");
					this.addFormattedMessage(response, "-106", "GET_USAGE_ERROR_MSG", new String[]{e.getLocalizedMessage()});
				}
			} else if (requestType.equals("deletelocalweblm")) {
				try {
					deleteLocalWebLM(response, doc);
				} catch (WebLMException e) {
					logger.error("Error in performing delete Local WebLM.");
					this.addFormattedMessage(response, "-107", "GET_DELETELOCALWEBLM_ERROR_MSG", new String[]{e.getLocalizedMessage()});
				}
			} else {
				logger.error("Invalid request parameter: " + requestType);
				// Unknown types still echo the request id and type, so the caller can match the
				// -104 reply to its request.
				this.setRequestHeader(response, doc);
				this.addMessage(response, "-104", "INVALID_REQ_ERROR_MSG");
			}
		}
		logger.traceExit();
	}

    /**
     * The body is read line by line and the lines are joined with no separator, so line breaks are
     * dropped: "<a>", "<b/>", "</a>" become "<a><b/></a>". An empty body yields "". The reader is
     * closed in finally, and a close failure is logged, not thrown.
     */
    private final String readRequestBody(HttpServletRequest request) throws IOException {
		logger.traceEntry();

		BufferedReader reader = null;
		String line = null;
		String requestXML = "";
		/*
		 * Read the request object
		 */
		try {
			logger.traceEntry();

			reader = new BufferedReader(new InputStreamReader(request.getInputStream()));
			line = reader.readLine();
			while( line != null )
			{
				requestXML += line;
				line = reader.readLine();
			}
		} finally {
			if (reader != null) {
				try {
					reader.close();
				}
				catch (IOException ex) {
					logger.fatalWithCause ("LocalWebLMServer was unable to close reader stream. An I/O exception was encountered.", ex);
				}
			}
		}
		logger.traceExit();
		return requestXML;
	}

	/**
	 * Takes only the first entry from WebLMUtils2.getHostIds. A null list or a null first entry
	 * gives -102 with the null-host message, an empty string gives -102 with the empty-host
	 * message, and anything else sets the host id with status 0.
	 */
	private final void sendHostId( EnterpriseResponse response ) throws WebLMException
	{
		logger.traceEntry();

		String hostId = null;

		ArrayList hostIdArray = WebLMUtils2.getHostIds();
		if (hostIdArray != null)
		{
			hostId = (String)hostIdArray.get(0);
		}
		if(hostId==null) {
			response.setStatus("-102", messageCatalog.getMessage("NULL_HOST_ID_ERROR_MSG"));
		} else if(hostId.equals("")) {
			response.setStatus("-102", messageCatalog.getMessage("EMPTY_HOST_ID_ERROR_MSG"));
		} else {
			response.setHostId(hostId);
			response.setStatus("0", messageCatalog.getMessage("GET_HOST_ID_SUCCESS_MSG"));
		}
		logger.traceExit();
	}
    
    /**
	 * Answers a connectivity check with the enterprise and system ids of the
	 * request and the host id of this server.
	 * @throws WebLMException
	 */
    private final void validateConnectivity(EnterpriseResponse response, Document doc) throws WebLMException
    {
    	logger.traceEntry();
        
    	// The request id and type are copied before the body is read, so they are in the reply
    	// even if the lookups below throw.
    	setRequestHeader(response, doc);

        /*
         * parse the enterprise element
         */
        Element element = doc.getDocumentElement();

        // Expects an Enterprise element under the root and a System element under Enterprise;
        // their id and sid attributes go into the response.
        Element child = WebLMUtils.findTag(element, "Enterprise");
        
        response.setEnterpriseId(child.getAttribute("id"));
        
        child = WebLMUtils.findTag(child, "System");
        
        response.setSystemId(child.getAttribute("sid"));
        
        // sendHostId leaves status 0 or -102; the connectivity success text below replaces the
        // host-id text only when that status counts as success.
        sendHostId(response);
        
        if(response.isSuccess())
        	response.setStatus("0", messageCatalog.getMessage("CONNECTIVITY_VALIDATION_SUCCESS_MSG"));
        logger.traceExit();
    }
     
    /**
     * Removes a locally held ALF product in a fixed order. First the license file and product
     * folder are deleted, then the product leaves the ProductList. Next each manager's acquired
     * features for it are cleared, managers left empty are dropped from the registry, and finally
     * the product's own features are cleared. A product that is missing, or is not an
     * AllocProduct, gets -107 with its name instead.
     */
    private void deleteLocalWebLM(EnterpriseResponse response, Document doc) throws WebLMException
    {
    	logger.traceEntry();
        
    	setRequestHeader(response, doc);

        /*
         * parse the enterprise element
         */
        Element element = doc.getDocumentElement();

        Element child = WebLMUtils.findTag(element, "Enterprise");
        
        response.setEnterpriseId(child.getAttribute("id"));
        
        child = WebLMUtils.findTag(child, "System");
        
        response.setSystemId(child.getAttribute("sid"));
        
		ProductList prodList = getProductList();
		String prodName = getProductName(doc.getDocumentElement());
		Product prodObj = prodList.getProduct(prodName);
		
		// instanceof is false for null, so both a missing product and a non-ALF product take this
		// branch.
		if((prodObj == null || !(prodObj instanceof AllocProduct)))
		{
			logger.error("Delete Local WebLM request cannot be processed as ALF Product object for product : " + prodName + " not found.");
			this.addFormattedMessage(response, "-107", "GET_DELETELOCALWEBLM_INVALID_PROD_ERROR_MSG", new String[]{prodName});
		}
		else
		{
			String licDir = WebLMServerConfigMgr.getWebLMServerConfig().getLicenseDirectoryPath();

			// The product name is appended directly to the license directory path, e.g. "/lic/"
			// and "ProdA" give "/lic/ProdA/" followed by the platform separator.
			String productDir = licDir + prodName + File.separator;
			
			//2. delete license file
			deleteLicenseFile(prodName);
			logger.info("deleteProduct: License file deleted for product - " + prodName);
			
			//1. delete product folder
			prodObj.deleteFolder(productDir);
			logger.info("deleteProduct: Product folder deleted for product - " + prodName);
			
			// Any failure in the registry cleanup becomes WebLMException -750, which
			// processRequest reports as -107. The file and folder deleted above stay deleted.
			try
			{
				 //3. remove product from (host's) Product List
				 {
					 // The removal happens while holding the list's monitor, so it does not
					 // interleave with other code that locks the same list.
					 synchronized(prodList)
					 {
						 prodList.removeProduct(prodObj);
						 logger.info("Product " + prodName + " removed from ProductList.");
					 }
				 }
				 
				 ManagerRegistry manList = ManagerRegistry.getInstance();
				 Collection<ProductManager> mCollection = manList.getManagers();
				 // Managers are copied here so that empty ones can be removed from the registry in
				 // a second pass, after the loop over the registry's collection has finished.
				 Vector<ProductManager> tempManColl = new Vector<ProductManager>();
				
				 //4. clear the features of the AcquiredProduct
				 //5. remove AcquiredProduct from Managers
				 {
					 for(ProductManager man : mCollection)
					 {
						 //4
						 AcquiredProduct acquired =  man.findEntry(prodName);
						 // A null entry means this manager holds nothing for the product, and only
						 // its later size check applies.
						 if(acquired != null)
						 {
							 // Remove ALL acquired features for the product
							 synchronized(acquired)
							 {
								 acquired.removeAllFeatures();
								 logger.info("Removed all acquired features from AcquiredProduct for " + prodName);
							 }
							 //5
							 synchronized(man)
							 {
								// The refresh runs after the features were cleared and while the
								// manager is locked, so the manager sees the emptied
								// AcquiredProduct.
								man.refreshLicenses(acquired);
								logger.info("Removed AcquiredProduct from Manager for product - " + prodName);
								acquired = null;
							 }
						 }
						 // Every manager is collected, not only those that held the product, so
						 // any manager at size 0 is removed below.
						 tempManColl.add(man);
					 }
				 }
				 //6. remove manager from Registry if necessary
				 {
					 synchronized(manList)
					 {
						 for(int mcount = 0; mcount < tempManColl.size() ;  mcount ++)
						 {
							 ProductManager man =  tempManColl.get(mcount);
							 // Only managers with no remaining entries are removed; managers still
							 // holding other products stay registered.
							 if(man.getSize() == 0)
							 {
								manList.removeManager(man);
								logger.info("Removed Manager from ManagerList for product - " + prodName);
							 }
						 }
					 }
				 }
			}
			catch(Exception e)
			{
				logger.error("deleteProduct: Exception found : " + e.getMessage());
				throw new WebLMException(-750 ,"deleteProduct: Exception found: "+e.getMessage());
			}
			// The product's features are cleared only after the cleanup above succeeded; a -750
			// failure skips this.
			prodObj.clearFeatures();
			logger.info("Removed Feature from Product for product - " + prodName);
			prodObj = null;
			
            // Status 0 is first set with the bare key so that isSuccess holds, and the localized
            // text then replaces it.
            response.setStatus("0", "DELETE_LOCAL_WEBLM_SUCCESS_MSG");
            if(response.isSuccess())
            	response.setStatus("0", messageCatalog.getMessage("DELETE_LOCAL_WEBLM_SUCCESS_MSG"));
            logger.info("Success message sent for deleteLocalWebLM request for product - " + prodName);

		}
		logger.traceExit();
    }

	private final void setRequestHeader(EnterpriseResponse response, Document doc)
	{
		// The request's id and type attributes are copied into the reply so the caller can pair
		// the two.
		Element docElement = doc.getDocumentElement();
		response.setId(docElement.getAttribute("id"));
		response.setType(docElement.getAttribute("type"));
	}

    /**
     * Returns feature usage information for the requested product.
     * @throws WebLMException
     */
    private final void sendUsage(EnterpriseResponse response, Document doc)
            throws WebLMException {
		
    	// A LicenseException anywhere in this block sets -106 with its message. A WebLMException
    	// is not caught here and reaches processRequest, which also reports -106.
    	try{
		logger.traceEntry();
        Element element = doc.getDocumentElement();

        setRequestHeader(response, doc);
        
        Element child = WebLMUtils.findTag(element, "Enterprise");

        response.setEnterpriseId(child.getAttribute("id"));

        child = WebLMUtils.findTag(child, "System");

        response.setSystemId(child.getAttribute("sid"));

        String prodName = getProductName(element);//Product name from the request XML

		ProductList prodList = ProductList.getInstance();
		Product product = prodList.getProduct(prodName);//Product from the local host
		
		// Only a product that exists locally and passes isStandardLicense is reported; an unknown
		// name or any other license type gets -106 with the product name.
		if(product != null && WebLMUtils2.isStandardLicense(product)) 
        {
            //Product Exists on Local Host.
			Collection<LicenseFeature> features = product.getFeatures();
			for(LicenseFeature fObj : features)
			{
				String featName = fObj.getFeatureName();
				String hostId = fObj.getHostId();
				String version = fObj.getVersion();
				int totalCnt = fObj.getTotalCount();
				
				// The feature entry is added before its counts, and setFeatureUsage finds it again
				// by feature name.
				response.addFeature(featName, hostId, version);

				int usedCount = fObj.getUsedCount();
				boolean maintainUsageHistory = false;
				// -1 stays in these four fields whenever the feature keeps no usage history.
				long peakUsageLast7Days = -1;
				long peakUsageLast30Days = -1; 
				long capacityLast7Days = -1;
				long capacityLast30Days = -1;

				maintainUsageHistory = fObj.isMaintainUsageHistory();
				if(maintainUsageHistory)
				{
					peakUsageLast7Days = fObj.getPeakUsageLast7Days();
					peakUsageLast30Days = fObj.getPeakUsageLast30Days();
					capacityLast7Days = fObj.getCapacityLast7Days();
					capacityLast30Days = fObj.getCapacityLast30Days();
				}
				response.setFeatureUsage(featName, usedCount, totalCnt, peakUsageLast7Days, peakUsageLast30Days, 
											capacityLast7Days, capacityLast30Days, maintainUsageHistory);
			}
			// The success status is set before the history is saved, so an exception during the
			// save still replaces it with -106.
			response.setStatus("0", messageCatalog.getMessage("GET_USAGE_SUCCESS_MSG"));
			SimpleDateFormat formatter = FeatureUsageConstants.DATE_FORMAT; 
			// Today's date, formatted with the shared usage pattern, keys the history snapshot
			// saved for the product.
			String currentDateStr = formatter.format(new Date());
			
			product.saveUsageHistory(currentDateStr);	
        }
        else//Product does not exist on the local host
        {
        	this.addFormattedMessage(response, "-106", "GET_USAGE_INVALID_PROD_ERROR_MSG", new String[]{prodName});
        }
    	}
    	catch (LicenseException e) {
			this.addFormattedMessage(response, "-106", "GET_USAGE_ERROR_MSG", new String[]{e.getLocalizedMessage()});
		}
        logger.traceExit();
    }
    
    /**
     * Installs an ALF by sending it to the WebLM license file install servlet at the
     * IP address and port given in the request.
     * @param response
     * @param doc
     */
    private final synchronized void installAlf(EnterpriseResponse response, HttpServletRequest req, Document doc) 
    {
		// The method is synchronized on the servlet instance, so concurrent install requests run
		// one after another.
		logger.traceEntry();
        
        String ipAddress = null;
        File alfFile = null;
        ObjectInputStream ois	= null;
        InputStream input		= null;

        try {
	        setRequestHeader(response, doc);
	        
	        Element element = doc.getDocumentElement();
	
	        // In this request type Enterprise sits under a License element, not directly under the
	        // root as in the other handlers.
	        Element licenseElement = WebLMUtils.findTag(element, "License");
	
	        Element child = WebLMUtils.findTag(licenseElement, "Enterprise");
	        
	        response.setEnterpriseId(child.getAttribute("id"));
	        
	        child = WebLMUtils.findTag(child, "System");
	        
	        response.setSystemId(child.getAttribute("sid"));
	        
	        ipAddress = XMLParser.getTextContent(WebLMUtils.findTag(child, "IPAddress"));
	        
	        String port = XMLParser.getTextContent(WebLMUtils.findTag(child, "Port"));

			/*
			 * We're going to use RemoteInvoker to send the alf file across the wire.
			 * Start by instantiating an URL that points to the servlet that
			 * process file install requests.
			 */
	        URL fileInstallURL = new URL("http://" + ipAddress +
									":" + port + 
									"/WebLM/WebLMLicenseFileInstall?request_type=installALF");
	        
	        URLConnection fileInstallURLConnection = fileInstallURL.openConnection();
			fileInstallURLConnection.setDoOutput(true);

			/*
			 * Save the received ALF to a temporary file on local disk
			 */
			alfFile = new File(WebLMUtils.createTempALF(doc, getALFTempDirectory()));
			
          	// RemoteInvoker posts the parameters to the install URL and returns the reply stream.
          	RemoteInvoker invoker = new RemoteInvoker(fileInstallURL);

          	/*
			 * Since the method we're calling takes two parameters (alf name, alf), 
			 * we instantiate an array of Objects and invoke the method with that
			 * array on the serve side
			 */
          	Object[] alf_params = { alfFile.getName(), alfFile };

          	// Two parameters are sent: the temp file's name and the File object itself.
          	input = invoker.invoke(alf_params);

			ois = RemoteInvoker.openObjectStream(input, new Class[] { String.class });
			// The reply holds an int status followed by a String message; only 0 counts as
			// installed.
			int statusCode = ois.readInt();
			String statusMsg = (String) ois.readObject();
			if (statusCode == 0) {
				response.setStatus("0", messageCatalog.getMessage("INSTALL_ALF_SUCCESS_MSG"));
			} else {
				// A non-zero remote status gives -103 with the target address, the remote code and
				// the remote message.
				this.addFormattedMessage(response, "-103", "INSTALL_ALF_ERROR_MSG", new String[]{ipAddress, new Integer(statusCode).toString(), statusMsg});
			}
		}catch(Exception e) { 
			// Any failure, such as a missing tag, a bad URL, a network error or a malformed reply,
			// gives -103 with the address and the exception text; the address is null if the
			// failure came before it was read.
			logger.errorWithCause ("Failed to install ALF.", e);
			this.addFormattedMessage(response, "-103", "INSTALL_ALF_ERROR_MSG2", new String[]{ipAddress, e.getMessage()});
		}
		finally {
			// The temp ALF is removed whether or not the install succeeded; a failed delete is
			// only logged.
			if (alfFile != null) {
				boolean success = false;
				/*
				 * Catch and ignore any exceptions encountered trying to delete the temporary
				 * ALF.
				 */
				try {
					success = alfFile.delete();
				} catch (Exception e) {
					logger.errorWithCause ("Failed to delete temp ALF file " + alfFile.getPath(), e);
				}
				if (success) {
					logger.debug ("Deleted temp ALF file " + alfFile.getPath());
				} else {
					logger.debug ("Failed to delete temp ALF file " + alfFile.getPath());
				}
			}

			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					logger.errorWithCause ("Error in closing input stream.", e);
				}
			}
			
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					logger.errorWithCause ("Error in closing object input stream.", e);
				}
			}
		}
		logger.traceExit();
    }

    /**
     * Returns the text of the Product/Name element below the given element.
     */
    private String getProductName(Element element) {
    	return XMLParser.getTextContent(WebLMUtils.findTag(WebLMUtils.findTag(element, "Product"), "Name"));
    }

    /**
     * Add a message to the response object, using the message key to access the
     * MessageBundle.
     * @param response	Enterprise Response
     * @param status	Status code
     * @param messageKey Message key
     */
    private final void addMessage(EnterpriseResponse response, String status, String messageKey) {
    	response.setStatus(status, messageCatalog.getMessage(messageKey));
    }

    /**
     * Add a message to the response object, using the message key to access the
     * MessageBundle. Arguments are passed in an array of Objects and are
	 * formatted based on the pattern defined in the message bundle.
     */
    private final void addFormattedMessage(EnterpriseResponse response, String status, String messageKey, Object[] args) {
		// The bundle text is used as a MessageFormat pattern, e.g. "Product {0} not found" with
		// {"ProdA"} gives "Product ProdA not found".
		response.setStatus(status, MessageFormat.format(messageCatalog.getMessage(messageKey), args));
    }

    @Override
	protected void doGet(HttpServletRequest req,HttpServletResponse res)
	throws ServletException,IOException{
    	try{
    	    String fileName = "D:/private/project related/ELF-Allocation-Request-Format-Latest.xml";
    	    String contents = null;
    	    
    	    // Any GET gets the fixed line "DO GET..." and the request is not read.
    	    PrintWriter writer = res.getWriter();
	    	writer.println("DO GET...");
	        writer.flush();
	        writer.close();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Reads a text file, ending each line with a newline.
     */
    private String readFile(String fileName) {
    	BufferedReader input = null;
    	String line = null;
    	String requestXML = "";
    	// Errors are printed, not thrown; the caller gets what was read before the failure, or ""
    	// if the file could not be opened.
    	try {
    	      
    		File file = new File(fileName);
    		input = new BufferedReader(new FileReader(file));
    		line = input.readLine();
    		while( line != null )
    		{
    			// Unlike readRequestBody, each line keeps a trailing newline: "a", "b" give
    			// "a\nb\n".
    			requestXML += (line + "\n");
    		    line = input.readLine();
    		}
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
		finally {
			if (input != null) {
				try {
					input.close();
				}
				catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return requestXML;
	}
    
    /**
     * Scans the license directory and deletes every .xml file whose Product/Name text matches the
     * product name. Files that fail to parse, or lack a unique Product or Name element, are
     * skipped. Any exception ends the scan and is only logged, including the one thrown when
     * listFiles returns null for a directory it cannot read.
     */
    private void deleteLicenseFile(String prodName)
    {
	     File[] licFiles = new File(getLicenseDirectory()).listFiles();
	     File licFile = null;
	     XmlLoader xmlLoader = new XmlLoader();
	     Document doc = null;
	     try {
		    	 if (licFiles.length > 0)
				 {
					 Element rootElement = null;
					 Element prodElement = null;
					 Element nameElement = null;
					 for (int i = 0; i < licFiles.length; i++) 
				     {
						// The suffix check is case-sensitive, so only names ending exactly in
						// ".xml" are parsed.
						if(licFiles[i].getName().endsWith(".xml"))
						{
							doc = xmlLoader.parse(licFiles[i]);
							if(doc == null)
							{
								logger.error("doc == null.");
								continue;
							}
							rootElement = doc.getDocumentElement();
							prodElement = XMLParser.getUniqueElement(rootElement, "Product");
							if(prodElement == null)
							{
								logger.error("productElement == null.");
								continue;
							}
							nameElement = XMLParser.getUniqueElement(prodElement, "Name");
							if(nameElement == null)
							{
								logger.error("nameElement == null.");
								continue;
							}
							// The match ignores case, so "ProdA" also removes a file naming
							// "PRODA", and the scan goes on after a match.
							if(XMLParser.getTextContent(nameElement).equalsIgnoreCase(prodName))
							{
								logger.error("License file found - " + licFiles[i].getName());
								// A failed delete is logged and the remaining files are still
								// checked.
								if(!licFiles[i].delete()) logger.error("Cannot delete file.");
							}
						}
					}
				 }
	     }catch (Exception e) {
			logger.error("Exception occured while deleting license file for product : " + prodName + " Exception : " + e.getMessage());
		}
    }
}
