/*
 * Builds an XML request for one enterprise operation, sends it through the inherited
 * forwardToServer, and stores what the reply says. The three operations are connectivity
 * validation, usage query and local WebLM deletion. The constructor picks the operation and
 * creates the Request root with its Notes and WebLM children. Callers then add the Product and
 * Enterprise elements, and buildRequest serializes the document, forwards it, and passes the reply
 * to processResponse. processResponse chooses a save routine by requestType2. Those save routines
 * use product2 and the sid and eid recorded by addEnterpriseSystem, so the product and the system
 * must be set before buildRequest.
 */
package com.jaltatia.weblm.request;

import com.jaltatia.weblm.config.XMLParser;
import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.product.EnterpriseProduct;
import com.jaltatia.weblm.product.LicenseFeature;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.service.ConfigAccess;
import com.jaltatia.weblm.service.ConfigException;
import com.jaltatia.weblm.service.ConfigManager;
import com.jaltatia.weblm.service.DeleteRequest;
import com.jaltatia.weblm.service.EntSystem;
import com.jaltatia.weblm.service.EntSystemConfig;
import com.jaltatia.weblm.service.LicenseDataStore;
import com.jaltatia.weblm.service.LogWriter;
import com.jaltatia.weblm.service.ScheduleRecord;
import com.jaltatia.weblm.service.SessionTable;
import com.jaltatia.weblm.service.SystemRequestList;
import com.jaltatia.weblm.service.Usage;
import com.jaltatia.weblm.service.UsageInfo;
import com.jaltatia.weblm.service.WebLMException;
import com.jaltatia.weblm.service.XmlNodeAccess;
import com.jaltatia.weblm.util.WebLMUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Builds the XML requests that pertain to an enterprise, sends them to
 * the Local WebLM server and saves the responses.
 */
public class EnterpriseRequest extends AbstractWebLMRequest implements RequestBuilder{
	// Request elements - help in the process of creating the XML request
	private String requestType2 = null;
	/**
	 * The enterprise product the request is about. It comes from the constructor or is looked up
	 * by addEnterpriseProduct, and every save routine dereferences it.
	 */
	private EnterpriseProduct product2 = null;
	/**
	 * Starts as null, is reset to "" by the constructor, and is later copied from the EntSystem's
	 * port in addEnterpriseSystem to become the Port element's text.
	 */
	private String port = null;
	
	/**
	 * Enterprise ID recorded by addEnterpriseSystem. saveUsageQueryResponse uses it to find or
	 * create the enterprise's session table.
	 */
	private String eid = "";
	/**
	 * System ID recorded by addEnterpriseSystem. All three save routines use it to find the
	 * system, and it stays "" until a system is added.
	 */
	private String sid = "";
	
	/**
	 * IP address copied from the EntSystem in addEnterpriseSystem and written as the IPAddress
	 * element's text.
	 */
	private String ipAddress2 = "";
	
	protected static final AppLogger logger =
		AppLogger.getLogger( "EnterpriseRequest" );
	/**
	 * @param database
	 * @param product
	 * @param productIdentifier
	 * @param requestType
	 * @throws WebLMException
	 */
	public EnterpriseRequest( ConfigManager database, EnterpriseProduct product,
			String productIdentifier, String requestType ) throws WebLMException{
	  super( database, productIdentifier );
	  this.product2 = product;
	  
	  if( requestType == null )
	  {
	    requestType = "entvalidateconnectivity";
	  }
	  
	  // Runs after super(), because createRequest needs requestDocument and throws -700 if it is
	  // still null at this point.
	  processRequestType( requestType );
	  
		// These resets run after processRequestType, which does not read them, so a new request
		// always starts with no system recorded.
		this.port = "";
		this.ipAddress2 = "";
		this.eid = "";
		this.sid = "";
	}

	/**
	 * Also runs from the constructor. Under DOM rules a document holds only one root element, so
	 * calling it again on a built request makes appendChild throw a DOMException, which
	 * createRequest reports as -700.
	 */
	public void processRequestType( String requestType ) throws WebLMException
	{
	  // Stored before the type is matched, so processResponse later sees exactly this value, even
	  // when it matches none of the known types.
	  requestType2 = requestType;
	  
	  // Matching trims and ignores case, so " EntUsageQuery " selects the usage query builder.
	  if( requestType.trim().equalsIgnoreCase(
	            ("entvalidateconnectivity")))
    {
	    createValidateConnectivityRequest();
    }
    else if( requestType.trim().equalsIgnoreCase(
        ("entusagequery" )))
    {
      createUsageQueryRequest();
    }
    else if( requestType.trim().equalsIgnoreCase(
      ("deletelocalweblm")))
    {
      createDeleteLocalWebLMRequest();
    }
    else
    {
      // An unknown type only logs: no Request root is created, so a later addEnterpriseProduct
      // finds no document element and throws -701.
      logger.error( "Unknown request type: " + requestType );
    }
    
	}
	/**
	 * Method createUsageQueryRequest.
	 * @throws WebLMException
	 */
	private void createUsageQueryRequest() throws WebLMException
	{
		logger.debug( "createUQRequest()" );
		
		// Create a basic request.		
		createRequest( "entusagequery" );
	}
	
    /**
     * Creates the Request root (type attribute set, empty id) with a Notes child and a WebLM
     * child. All three request types use this same skeleton.
     */
    private void createRequest( String type ) throws WebLMException
    {
        if( requestDocument == null )
        {
            logger.error( "EnterpriseRequest.createRequest() - Doc not " +
                    "found while creating " + type );
            
            throw new WebLMException( -700,
                    "Error in " + type + ". DOC not found while creating "
                                + type );
        }
        
        try
        {
            Element requestElem = requestDocument.createElement( 
                    "Request" );
            
            // The id attribute is left empty here.
            requestElem.setAttribute( "id", "" );
            
            requestElem.setAttribute( "type", type );
                   
            // Next, insert the newly created element node as the last child of 
            // the document. 
            requestDocument.appendChild( requestElem );
            
            // Add NOTES element.
            Element elem = requestDocument.createElement( 
                    "Notes" );
            
            // Notes gets a fixed placeholder text.
            elem.appendChild( requestDocument.createTextNode( "Add your notes " +
                                                        "here" ) );
            
            requestElem.appendChild( elem );

            // Add the WebLM element with its version.
            elem = requestDocument.createElement( 
                    "WebLM" );
            
            // The WebLM version attribute is always the literal "4.3", whatever product release is
            // added later.
            elem.setAttribute( "version", 
                    "4.3" );
            
            requestElem.appendChild( elem );
        }
        catch( DOMException ex )
        {
            // A DOMException, for example from appending a second root, is logged and turned into
            // WebLMException -700 that names the request type.
            logger.error( "EnterpriseRequest.createRequest() Exception : "+
                    "" + ex + " (Request type = " + type + " )" );
            
            throw new WebLMException( -700,
                    "EnterpriseRequest.createRequest() Exception : " + ex
                        + " (Request type = " + type + " )" );
        }
    }
	
	/**
	 * Method createValidateConnectivityRequest.
	 * @throws WebLMException
	 */
	private void createValidateConnectivityRequest() throws WebLMException
	{
		logger.debug( "createVCRequest()" );
		
		// Create a basic request.
		createRequest( "entvalidateconnectivity" );
	}
	
	private void createDeleteLocalWebLMRequest() throws WebLMException
	{
	  logger.debug( "createDeleteLocalWebLMRequest()" );
	  
	  // Create a basic request.
	  createRequest( "deletelocalweblm" );
	  
	 
	}
	
	/**
	 * Method addEnterpriseProduct.
	 * @param entProductName
	 * @param entProductVersion
	 * @return EnterpriseProduct
	 * @throws WebLMException
	 */
	public EnterpriseProduct addEnterpriseProduct( String entProductName,
			String entProductVersion ) throws WebLMException
	{
	  // Puts a Product element, holding Name and Version text, under the Request root. Any earlier
	  // Product element is replaced, so a request carries at most one product.
	  if( requestDocument == null )
		{
			logger.error( "Failed to add product. doc not found" );
			throw new WebLMException( -701,
					"Failed to add product " + entProductName );
		}
		
	  Element requestElement = requestDocument.getDocumentElement();
	  
		if( requestElement == null )
		{
			logger.error( "Failed to get request element." );
			throw new WebLMException( -701,
					"Failed to add product " + entProductName );
		}

		// The lookup by name runs only when no product was given to the constructor; otherwise the
		// name and version arguments are used only in error messages.
		if( product2 == null )
		{
			Product product1 = dataStore.getProduct( entProductName );

			// instanceof is also false for null, so an unknown name and a non-enterprise product
			// both end in the same -701 "not found" error.
			if( !(product1 instanceof EnterpriseProduct) )
			{
				logger.error( "EnterpriseProduct not found : " + entProductName);
				throw new WebLMException(-701, 
						"EnterpriseProduct not found: " + entProductName );
			}
			
			product2 = (EnterpriseProduct)product1;
			
			// Both release strings are trimmed and compared ignoring case, so a stored "4.3"
			// matches an argument of " 4.3 ".
			if( !product2.getReleaseNumber().trim().equalsIgnoreCase( 
					entProductVersion.trim() ) )
			{
				throw new WebLMException( -701, 
						"Product version incorrect: " + entProductVersion );
			}
		}
		
		try
		{
			// Add the Product element...
			Element requestProductElement = requestDocument.createElement( 
					"Product" );
			
			// Add "Name"
			Element element = requestDocument.createElement( 
					"Name" );
			
			// The Name and Version texts come from product2, not from the arguments, so they
			// always reflect the resolved product.
			Text value = requestDocument.createTextNode( product2.getName() );
			element.appendChild( value );
			requestProductElement.appendChild( element );
			
			// Add "Version"...
			element = requestDocument.createElement( 
					"Version" );
			
			value = requestDocument.createTextNode( product2.getReleaseNumber() );
			element.appendChild( value );
			requestProductElement.appendChild( element );
			
			// If findUniqueElement returns an existing Product element, the new one takes its
			// place; otherwise the new one is appended after Notes and WebLM.
			Node previousProductElement = findUniqueElement( 
					"Product" );
			
			if( previousProductElement == null )
			{
				// Finally, add this element to the main element under the
				// Request element.
				requestElement.appendChild( requestProductElement );
				return( product2 );
			}
			
			//There is already a entProduct added so lets replace it with this one
			requestElement.replaceChild( requestProductElement, 
					previousProductElement );
			
			return( product2 );
		}
		catch( DOMException ex )
		{
			logger.error( "Failed to add EnterpriseProduct: "+entProductName );
			throw new WebLMException( 
					-701,
					"Failed to add EnterpriseProduct: " + entProductName
						+ " Error= " + ex.toString() );
		}
	}
	
	/**
	 * Method addEnterpriseSystem.
	 * @param EID
	 * @param sysConfig
	 * @throws WebLMException
	 */
	public void addEnterpriseSystem( String EID, EntSystem sysConfig ) 
		throws WebLMException
	{
	  // Puts an Enterprise element (id = EID) under the Request root. It holds a System element
	  // with sid and name attributes and IPAddress and Port children, and any earlier Enterprise
	  // element is replaced. A product must already be set, or this throws -701.
	  if( EID == null )
		{
			logger.error( "Failed to add enterprise system. eid not found." );
			throw new WebLMException( -701,
					"Failed to add enterprise system. eid is null." );
		}

		if( product2 == null )
		{
			logger.error( "Failed to add enterprise system. entProduct == null." );
			throw new WebLMException( -701,
					"Failed to add enterprise system. EnterpriseProduct is null." );
		}
		
		if( sysConfig == null )
		{
			logger.error( "EntSystem not found." );
			throw new WebLMException( -700,
					"EntSystem is null." );
		}
	    
		// These fields are set before the document checks below, so they keep the new system's
		// values even if building the element then fails.
		this.eid = EID;	   
	    this.sid = sysConfig.getSid();
		this.ipAddress2 = sysConfig.getIpAddress();
	    this.port = sysConfig.getPort();
		
		// Get the request element.
		Element requestElement = requestDocument.getDocumentElement();
		
		if( requestElement == null )
		{
			logger.error( "EnterpriseRequest == null" );
			throw new WebLMException( -701,
					"Call setRequestType() before adding elements to the request" );
		}
		
		try
		{
			// The element tree is fully built before it is attached, so a DOMException part way
			// through leaves the request document unchanged.
			Element enterpriseElement = requestDocument.createElement( 
					"Enterprise" );
			
			enterpriseElement.setAttribute( 
					"id", EID );

			// Add the System element...
			Element sysElement = requestDocument.createElement( 
					"System" );
			enterpriseElement.appendChild( sysElement );

			// set the SID, system name.
			sysElement.setAttribute( "sid", 
					sysConfig.getSid() );
			
			sysElement.setAttribute( "name", 
					sysConfig.getSystemName() );
				
			// Add the IP address...
			Element element = requestDocument.createElement( 
					"IPAddress" );

			Text value = requestDocument.createTextNode( this.ipAddress2 );
			element.appendChild( value );
			sysElement.appendChild( element );

			// Add the Port...
			element = requestDocument.createElement( 
					"Port" );

			value = requestDocument.createTextNode( this.port );
			element.appendChild( value );
			sysElement.appendChild( element );										

			// Finally, add this element to the main element under the
			// Request element.
			Node previousChild = findUniqueElement(
					"Enterprise" );
			
			// A single Enterprise element is kept, as with Product: the first one is appended and
			// later ones replace it.
			if( previousChild == null )
			{
				// There were no enterprises, so add this as the first entry.
				requestElement.appendChild( enterpriseElement );					
				return;
			}
			
			// There are previous enterprise entries.
			requestElement.replaceChild( enterpriseElement, previousChild );
		}
		catch( DOMException ex )
		{
			logger.error( "Failed to add enterprise with EID: "+EID );
			throw new WebLMException( -701,
					"Failed to add enterprise with EID: " + EID );
		}
	}
	
	/**
	 * Method buildRequest.
	 * @return String
	 * @throws WebLMException
	 */
	public String buildRequest() throws WebLMException
	{
	  // Serializes the whole request with a default identity Transformer, forwards the text, and
	  // always hands the reply, even null, to processResponse. A transform failure throws -700
	  // before anything is sent or saved.
	  logger.debug( "sendRequest()" );
		
		String response = null;
		
		//Convert the request document to a string...
        Source source = new DOMSource( requestDocument );
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        // The writer wraps the byte stream, and toString below decodes it with the platform
        // default charset.
        Result result = new StreamResult( new OutputStreamWriter( byteOut ) );        

        try
        {
        	TransformerFactory factory = TransformerFactory.newInstance();
			Transformer xformer = factory.newTransformer();
			xformer.transform( source, result );
			String stringRequest;
			stringRequest = byteOut.toString();
			logger.debug( "Sending request to Local WebLM Server. Request type: "+
		              this.requestType2 + " EID: " + eid + " SID: " + sid );
  	    // The serialized XML goes through the inherited forwardToServer. Its return value, which
  	    // may be null, is the reply saved below and returned to the caller.
  	    response = super.forwardToServer( stringRequest );
          	  
			logger.debug( "Received Local WebLM Server response: " + response );	          
        }
        catch( TransformerConfigurationException e )
        {
            logger.error( "Error in sendRequest(). Error="+e );
            throw new WebLMException( -700, 
									"Error in sendRequest()." );            
        }
        catch( TransformerFactoryConfigurationError e )
        {
        	logger.error( "Error in sendRequest(). Error="+e );
			throw new WebLMException( -700, 
									"Error in sendRequest()." );
		}
        catch( TransformerException e )
        {
        	logger.error( "Error in sendRequest(). Error="+e );
			throw new WebLMException( -700, 
									"Error in sendRequest()." );
		}
                    		    		    		
		// Now, save the response
	  processResponse( response );
    // The raw reply text is returned after processResponse has recorded it.
    return response;
	}
		
	/**
	 * Method getSystemConfig.
	 * @return EntSystemConfig
	 */
	protected EntSystemConfig getSystemConfig() throws ConfigException
	{
		// Needs product2 to be set; the config is looked up by the product's name.
		return( dataStore.getEntSystemConfig(
		    product2.getName() ) ); 
	}
	
  /**
   * Method processResponse.
   * @param response String
   */
	public void processResponse( String response )
	{
	 
	    // A null reply is not logged here, but it is still passed on, so each save routine records
	    // the failure in its own way.
	    if( response != null )
		{
			logger.info( "Response : " + response );
		}
		
		// Check to say which type of response it is.
		if( this.requestType2.equalsIgnoreCase(
						"entvalidateconnectivity" ) )
		{
			// The connectivity save catches its own exceptions, so processResponse never throws.
			// The other two branches log and drop a WebLMException.
			saveValidateConnectivityResponse( response );
		}
		else if( this.requestType2.equalsIgnoreCase(
						"entusagequery" ) )
		{
			try
            {
			    saveUsageQueryResponse( response );
            }
            catch( WebLMException ex )
            {
                logger.error( "Exception saving UQ Response. " + ex );
            }
		}
		else if( this.requestType2.equalsIgnoreCase(
		    "deletelocalweblm" ) )
		{
		  try
      {
		    saveDeleteLocalWebLMResponse( response );
      }
      catch( WebLMException ex )
      {
        logger.error( "Exception saving DeleteLocalWebLM Response. " + ex );
      }
		}
	}

	/**
	 * Method saveValidateConnectivityResponse.
	 * @param response XML response
	 */
	private synchronized void saveValidateConnectivityResponse( String response )
	{
		// Splits the current timestamp at its first space into two parts for the status entry. For
		// "ab cd", i is 2, so the parts are "ab" and "cd". With no space, i is -1 and substring
		// throws, which the catch-all below logs.
		String time = WebLMUtils.getDate();
		
		int i = time.indexOf( " " );
		
		logger.debug( "saveVCResponse()" );
		
		try
		{
			// Looks up the system config by product name through dataStore. A missing config or an
			// unknown sid only logs and records nothing.
			EntSystemConfig entSysCfg = dataStore.getEntSystemConfig(product2.getName() );
			
			if( entSysCfg == null )
			{
				logger.error( "Invalid EntSystemConfig. failed to save " +
						"Enterprise Validate Connectivity Request status." );
				return;
			}

			EntSystem entSys = entSysCfg.getEntSystem( this.sid );
			
			if( entSys == null )
			{
				logger.error( "Invalid SID. failed to save Enterprise " +
						"Validate Connectivity Request status." );
				return;
			}
			
			// Each outcome below adds one entry to this system's connectivity ScheduleRecord.
			ScheduleRecord entStatus = entSys.getConnectivityStatus();
		
			// A null reply, meaning nothing came back from forwardToServer, is recorded as Failed
			// with a fixed message.
			if( response == null )
			{
				String message = "Response is invalid";
				
				entStatus.addEntry( "Failed", 
						message, time.substring( 0, i ), time.substring( i + 1 ) );
				return;
			}

			// Get the status from the request.
			String code = ResponseDocument.parseCode( response );
			
			// A reply without a parsable code is Failed, with whatever message the reply carries.
			if( code == null )
			{
				String message = ResponseDocument.parseMessage( response );
				
				entStatus.addEntry( "Failed", 
						message, time.substring( 0, i ), time.substring( i + 1 ) );
				return;
			}
			else if( code.equalsIgnoreCase( "0" ) )
			{
				//Success.
				String message = ResponseDocument.parseMessage( response );
				
				// Success is recorded before the reply is parsed again for the host ID, so a parse
				// error below still leaves Success in the record.
				entStatus.addEntry( "Success", 
						message, time.substring( 0, i ), time.substring( i + 1 ) );

				// Pick up the hostID.
				Document doc = XMLParser.parseString(response);
				Element responseTag = null;

				// The host ID is read from Response/System/HostID. saveEntSystem runs whenever the
				// reply parses into a document, even when no host ID is found.
				if(doc != null)
				{
					responseTag = doc.getDocumentElement();
					Element systemElement = XMLParser.getUniqueElement(
							responseTag, "System" );
					
					Element hostIDElement = XMLParser.getUniqueElement(
							systemElement, "HostID" );

					String hostID = XMLParser.getTextContent( hostIDElement );
					
					if(hostID != null)
					{
						entSys.setHostId(hostID);
					}
					entSys.saveEntSystem();
				}				
				return;
			}

			// return anything else also as a failure
			String message = ResponseDocument.parseMessage( response );
			
			// Any code other than "0" is recorded as Failed, with the reply's message.
			entStatus.addEntry( "Failed", 
					message, time.substring( 0, i ), time.substring( i + 1 ) );			
		}
		catch( ConfigException ex )
		{
			// Both catches only log, so processResponse gets no failure signal from this path.
			logger.error( "Failed to save enterprise validate Connectivity Request " +
					"status."+
					" Time:" + time );
		}
		catch( Exception ex )
		{
			logger.error( "Failed to save enterprise validate Connectivity Request " +
					"status." +
					" Time:" + time );
		}
	}

	/**
	 * Method saveUsageQueryResponse.
	 * @param response XML Response
	 */
	private synchronized void saveUsageQueryResponse( String response )
		throws WebLMException
	{
		// Records the usage query outcome for the system under eid/sid. On code "0" it also copies
		// each counted feature's Usage figures from the reply into that feature's stored history
		// and then saves the system.
		logger.debug( "saveUQResponse()" );
		
		String time = WebLMUtils.getDate();
		
		int i = time.indexOf( " " );
				
		try
		{
			// Usage data is found by product name and then by enterprise ID. getOrCreateEnterprise
			// may create the enterprise entry, but a missing session for sid only logs.
			LicenseDataStore uData = dataStore.getLicenseData(
                product2.getName() );
			
			if( uData == null )
			{
				logger.error( "Invalid LicenseData. failed to save " +
						"Enterprise Usage Query Request status." );
				return;
			}

			SessionTable entSys = uData.getOrCreateEnterprise( this.eid );

			if( entSys == null )
			{
				logger.error( "Invalid Enterprise. Failed to save " +
						"Enterprise Usage Query Request status." +
						this.sid );
				return;
			}
			
			ConfigAccess sysInfo = entSys.getSession( this.sid );
						
			if( sysInfo == null )
			{
				logger.error( "Invalid System. Failed to save " +
						"Enterprise Usage Query Request status." +
						this.sid );
				return;
			}
			
			SystemRequestList systemStatus = sysInfo.getStatusList();
			
			if( systemStatus == null )
			{
				logger.error( "Status object not found. Failed to save Enterprise " +
						"Usage Query Request status. SID = " + this.sid );
				return;
			}

			// Create new status record.
			systemStatus.addItem( sysInfo );

			// addItem above opens a new status record for sysInfo before the reply is examined, so
			// every outcome below fills that fresh record.
			if( response == null )
			{
				String message = "Response is invalid";
				systemStatus.addStatus( "Failed", 
							message, time.substring( 0, i ), time.substring( i + 1 ) );
				return;
			}
			
			
			// Get the status from the request.
			String code = ResponseDocument.parseCode( response );
			
			// A missing code is recorded as Failed, with the parsed message, the same way as in
			// the connectivity save.
			if( code == null )
			{
				String message = ResponseDocument.parseMessage( response );
				
				systemStatus.addStatus( "Failed", 
							message, time.substring( 0, i ), time.substring( i + 1 ) );
				return;
			}
			else if( code.equalsIgnoreCase( "0" ) )
			{
				String message;
				message = ResponseDocument.parseMessage( response );
						
				// Success goes into the status list before the feature data is parsed, so a -101
				// thrown below comes after Success is recorded.
				systemStatus.addStatus( "Success", 
							message, time.substring( 0, i ), time.substring( i + 1 ) );

				//
				// Pick up the data from the response.
				//
				Document doc = XMLParser.parseString( response );
				
				if( doc == null )
				{
					throw new WebLMException( -101,
							"Could not get doc from Response." );
				}
				
				Element root = doc.getDocumentElement();
				
				if( root == null )
				{
					throw new WebLMException( -101,
							"Could not get resp from Response." );
				}
				
				// Get the system element...
				Element element = XMLParser.getUniqueElement( root, 
								"System" );
				
				if( element == null )
				{
					throw new WebLMException( -101,
							"Could not get system from Response." );
				}
				
				// getElementsByTagName finds Feature elements at any depth under System, not only
				// direct children.
				NodeList featureElements = element.getElementsByTagName(
						"Feature" );				
				
				// name, productID and release are declared outside the loop, so a Feature missing
				// one of these children reuses the value from the previous Feature when its key is
				// built.
				Element featureList = null;
				
				// Feature attributes...
				String name = null, productID = null, release = null;
				
				// Usage attributes...
				Element usageElem = null;
				
				// Loop for all features...
                for( int j = 0; j < featureElements.getLength(); j++ )
                {
					Node featureNode = featureElements.item( j );
					
					if( featureNode == null )
					{
						continue;
					}

					featureList = (Element)featureNode;

					// Get the Name...
					element = XMLParser.getChildElement( featureList, 
								"Name" );
					
					if( element != null )
					{
						name = XMLParser.getTextContent( element );
					}
												
					// Get the ProductID...
					element = XMLParser.getChildElement( featureList,
							"ProductID" );
					
					if( element != null )
					{
						productID = XMLParser.getTextContent( element );
					}
					
					// Get the Release...
					element = XMLParser.getChildElement( featureList, 
							"Release" );
					
					if( element != null )
					{
						release = XMLParser.getTextContent( element );
					}
							
					// Get the feature...
					String K = LicenseFeature.buildKey( name, 
										productID, release );					
					
					// The key combines name, product ID and release through
					// LicenseFeature.buildKey. Features the system does not know are logged and
					// skipped.
					UsageInfo feat = sysInfo.getUsageInfo( K );
										
					if( feat == null )
					{
						logger.error( "Feature not found - " + K );
						continue;
					}
                
                  	// Only counted features get usage figures; all others are skipped without
                  	// touching their history.
                  	if( !feat.getFeature().isCounted() )
                    {
                  		// Ignore anything that is not "counted".
                  		continue;
                    }
                                                        
                    // Get the Usage element.
                    usageElem = XMLParser.getChildElement( featureList, 
							"Usage" );
					
					// A counted feature with no Usage child throws -101 and ends the loop.
					// Features committed before it stay committed, but sysInfo.save() below is
					// skipped.
					if( usageElem == null )
					{
						throw new WebLMException( -101,
							"Could not get Usage from Response." );
					}
					
					// Pick out the usage data.
					XmlNodeAccess usageData = feat.getHistory();
					
					if( usageData == null )
					{
						throw new WebLMException( -101,
								"Could not get UsageData." );
					}
					
					Usage tmpUsage = usageData.getUsage();
					
					if( tmpUsage == null )
					{
						throw new WebLMException( -101,
								"Could not get Usage." );
					}
					
					// Get the parts from the response...
					tmpUsage.setAlloc( XMLParser.getValue( usageElem, 
							   "alloc" ) );
					
					// Each setter takes the text of the named value under Usage, as returned by
					// XMLParser.getValue. commit then applies all six values to this feature's
					// history.
					tmpUsage.setValue( XMLParser.getValue( usageElem, 
							   "value" ) );
					
					tmpUsage.setCapacity1( XMLParser.getValue( usageElem, 
							    "capacity1" ) );
					
					tmpUsage.setPeak1( XMLParser.getValue( usageElem, 
							    "peak1" ) );
					
					tmpUsage.setCapacity2( XMLParser.getValue( usageElem, 
								"capacity2" ) );
					
					tmpUsage.setPeak2( XMLParser.getValue( usageElem, 
								 "peak2" ) );
					
					tmpUsage.commit();
                }		
				
				// Persists the system's usage once, after all features have been processed.
				sysInfo.save();
								
				return;
			}
			
			// return anything else also as a failure
			String message = ResponseDocument.parseMessage( response );
			
			// Any code other than "0" is recorded as Failed, with the reply's message.
			systemStatus.addStatus( "Failed", 
							message, time.substring( 0, i ), time.substring( i + 1 ) );		
		}
		catch( ConfigException ex )
		{
			// Every failure inside the try, including the -101 errors above, ends here and is only
			// logged with the time.
			logger.error( "Failed to save enterprise usage query response status. " +
					"Date:" + time + " , reason = " + ex.toString() );
		}
		catch( Exception ex )
		{
			logger.error( "Failed to save enterprise usage query response status. " +
					"Date:" + time + " , reason = " + ex.toString() );
		}
	}

	
	/**
	 * Deletes the system under sid from the product's usage history whatever non-null code the
	 * reply holds. It logs the deletion to the delete-system history and throws -400 when the
	 * reply or its code is missing.
	 */
	private synchronized void saveDeleteLocalWebLMResponse( String response )
	  throws WebLMException
	{
	  logger.debug( "saveDeleteLocalWebLMResponse()" );
	  String time = WebLMUtils.getDate();
	  
	  try
    {
  	  
  	  // Failures from this point on, these two checks included, are logged with the request ID and
  	  // rethrown by the outer catch as -400.
  	  if( response == null )
      {
        logger.error( "DeleteLocalWebLM response = null." );
        throw new WebLMException( -400,
            "Response is NULL for DeleteLocalWebLM request. " );
      }
      
      String responseCode = ResponseDocument.parseCode( response );
      
  	  if( responseCode == null )
  	  {
  	    logger.error( "DeleteLocalWebLM response has status = null." );
        throw new WebLMException( -400,
            "Status is NULL in DeleteLocalWebLM response. " );
  	  }
  	  
  	  //Proceed to remove this particular system
  	  EntSystemConfig entSysCfg = product2.getUsageHistory();
  	  // The system is taken from product2's usage history, not from dataStore, and is read before
  	  // deleteSystem removes it, so its name, IP address and SID can still be logged.
  	  EntSystem entSys = entSysCfg.getEntSystem( this.sid );
  	  // Adds a new item to the product's delete-system history and opens a delete request on it.
  	  // The local WebLM log entry is tied to that request.
  	  DeleteRequest delRequest = product2.getDeleteSystemHistory().addItem().createDeleteRequest();
  	  LogWriter logWriter = delRequest.createLocalWebLM( entSys.getSystemName(),
  	      entSys.getIpAddress(), entSys.getSid() );
  	
  	       
      /******** Delete System request with responseCode = 0 or -310 or any other code *****/
  	  String message = entSysCfg.deleteSystem( this.sid, logWriter );
      // The message returned by deleteSystem is stored with the system's IP address appended in
      // parentheses.
      delRequest.addMessage( (message + " (" + entSys.getIpAddress() + " )") );
      WebLMUtils.getDate();
      
      int i  = time.indexOf( " " );
      // The log entry takes the two parts of the timestamp and both the reply's message and its
      // code.
      logWriter.setValues( time.substring( 0, i ), time.substring( i ), 
          ("Message = " + ResponseDocument.parseMessage( response ) 
              +" :::  Status = " + ResponseDocument.parseCode( response )) );
      try
      {
        // A flush failure is only logged, so the deletion above stands even when its history entry
        // is not saved.
        logWriter.flush();
      }
      catch( ConfigException cExcep )
      {
        logger.error( "Error while saving data to DeleteSystemHistory.xml : " +
            "Exception - " + cExcep.getMessage() );
      }
  	  
	    return;
    }
    catch( Exception ex )
    {
      logger.error( "Error while saving response for DeleteLocalWebLM - " +
                    "Request ID = " + this.getRequestId() +
                    " Exception: " + ex.getMessage() );
      
      throw new WebLMException( -400,
          "Error while saving response for DeleteLocalWebLM - " +
          "Request ID = " + this.getRequestId() + 
          " Exception: " + ex.getMessage() );
    }
	}
  /**
   * Method populateRequest.
   * @throws WebLMException
   */
	public void populateRequest() throws WebLMException 
	{	  
	  // Nothing to do: the request elements are added while the request is created.
	}

  /**
   * Method addStandardElements.
   * @throws WebLMException
   */
	public void addStandardElements() throws WebLMException 
	{
	  // Nothing to do: the request elements are added while the request is created.
	}

	/**
	 * Fills in the RequestBuilder method by adding the Product element; see addEnterpriseProduct.
	 */
	public void setProduct( String entProductName, String entProductVersion )
		throws WebLMException
	{
		addEnterpriseProduct( entProductName, entProductVersion );
	}

	/**
	 * Fills in the RequestBuilder method by adding the Enterprise element, which also records eid,
	 * sid, IP address and port for the save routines.
	 */
	public void setEntSystem( String EID, EntSystem sysConfig )
		throws WebLMException
	{
		addEnterpriseSystem( EID, sysConfig );
	}

	/**
	 * Calls addStandardElements, which is empty, so prepare leaves the document unchanged.
	 */
	public void prepare() throws WebLMException
	{
		addStandardElements();
	}

	/**
	 * Comment, description and request text all go to the inherited setNote, so these three
	 * setters write the same note.
	 */
	public void setComment( String text ) throws WebLMException
	{
		setNote( text );
	}

	public void setDescription( String text ) throws WebLMException
	{
		setNote( text );
	}

	public void setRequestText( String text ) throws WebLMException
	{
		setNote( text );
	}

  /**
   * Method getSid.
   * @return String
   */
  public String getSid()
  {
    // Stays "" until addEnterpriseSystem runs.
    return sid;
  }
}
