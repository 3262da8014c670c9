/*
 * Builds an XML allocation-license request for one system of an enterprise product, signs it,
 * checks its feature counts against the product's licenses, and records the outcome of the reply.
 * The constructor creates the Request and License elements with host id and notes. addEnterprise
 * builds the Enterprise element, a saved System element and the system's allocation expiration,
 * which the Feature elements added by writeModules read back through expirationDates2. prepare
 * writes the License document to a temporary file, signs it, attaches the signature and the saved
 * System element, and makes Request the document root with License under it. populateRequest finds
 * License only after that move, and processResponse logs the reply in the system's schedule
 * record.
 */
package com.jaltatia.weblm.request;

import com.jaltatia.weblm.MessageBundle;
import com.jaltatia.weblm.config.XMLParser;
import com.jaltatia.weblm.license.LicenseDocument;
import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.product.EnterpriseProduct;
import com.jaltatia.weblm.product.LicenseFeature;
import com.jaltatia.weblm.service.ConfigAccess;
import com.jaltatia.weblm.service.ConfigException;
import com.jaltatia.weblm.service.ConfigManager;
import com.jaltatia.weblm.service.EntSystem;
import com.jaltatia.weblm.service.EntSystemConfig;
import com.jaltatia.weblm.service.ScheduleRecord;
import com.jaltatia.weblm.service.SessionTable;
import com.jaltatia.weblm.service.UsageInfo;
import com.jaltatia.weblm.service.WebLMException;
import com.jaltatia.weblm.signature.SignatureGenerator;
import com.jaltatia.weblm.util.WebLMServerConfigMgr;
import com.jaltatia.weblm.util.WebLMUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Builds the allocation license request for a system of an enterprise.
 */

public class EnterpriseAllocationRequest extends AbstractWebLMRequest {
	/**
	 * Request root built by createRequestElement; it stays outside requestDocument until
	 * addStandardElements appends it, and it is null only when the constructor found no
	 * requestDocument.
	 */
	Element requestElement = null;
	/**
	 * License element; it is first a direct child of the document and is moved under Request by
	 * addSignature. The add methods throw -701 while this or requestElement is null.
	 */
	Element licenseElement = null;
	/**
	 * Holds the System element saved by addEnterprise through setSignature, not a signature;
	 * addSystemElement attaches it to Enterprise only after signing, so the signed file does not
	 * contain it.
	 */
	Element signatureElement = null;
	EnterpriseProduct enterpriseProduct = null;
	MessageBundle messageBundle = null;
	private ConfigManager licenseStore = null;
	/**
	 * Session of the system being allocated; it supplies the sid for the host id lookup and the
	 * usage records that become Feature elements.
	 */
	ConfigAccess configAccess = null;
	/**
	 * Maps a system id to the allocation expiration string written by computeExpiration;
	 * addFeatureElements reads the entry for sid, so addEnterprise must run before the features
	 * are added.
	 */
	private HashMap expirationDates2 = null;
    private static AppLogger logger =
    	AppLogger.getLogger("EnterpriseAllocationRequest");
    /**
     * Set in the constructor; it names the temporary signing file and gates processResponse.
     */
    String requestType3 = "";
	/**
	 * System id of the request, set by addEnterprise only after that system is found; used for the
	 * expiration lookup, the allocation total and the schedule record.
	 */
	String sid = null;
    int pendingCount = 0;

    /**
     * @param licenseStore
     * @param enterpriseProduct
     * @param configAccess
     * @param requestType
     * @throws ConfigException
     * @throws WebLMException
     */
	public EnterpriseAllocationRequest(ConfigManager licenseStore, EnterpriseProduct enterpriseProduct, ConfigAccess configAccess, String requestType) 
	throws WebLMException, ConfigException {
		// requestDocument, which createRequestElement reads, comes from the superclass.
		super(licenseStore, enterpriseProduct, requestType);
		this.configAccess = configAccess;
		this.licenseStore = licenseStore;
		this.enterpriseProduct = enterpriseProduct;
		this.expirationDates2 = new HashMap();
		this.requestType3 = "entinstallALF";
		//the messages are needed while the request elements are built
		messageBundle = MessageBundle.getInstance(); 
		// Building runs during construction, so a missing host id, system config or system makes
		// the constructor throw.
		createRequestElement();
	}

	/**
	 * @throws ConfigException
	 * @throws WebLMException
	 */
	private void createRequestElement() throws ConfigException, WebLMException  {
        // Without a document nothing is built; both elements stay null and each later add method
        // then fails with -701.
        if (requestDocument == null) return;
		try {
		    //request
			requestElement = requestDocument.createElement("Request");
			// The id attribute is left empty.
			requestElement.setAttribute("id", "");
			requestElement.setAttribute("type", "entinstallALF");
			//add Weblm Element
			Element webLmElement = requestDocument.createElement("WebLM");
			webLmElement.setAttribute("version", "4.3");
			requestElement.appendChild(webLmElement);
			//add License element
			createLicenseElement();
		} catch (DOMException e) {
			// DOM failures are logged and rethrown as -700, while WebLMException and
			// ConfigException from createLicenseElement pass through unchanged.
			logger.error(
				"Error in createAllocLicRequest. error:" + e);
			throw new WebLMException(-700,
				"Error in createAllocLicRequest. error:" + e);
		}
	}

	/**
	 * @throws ConfigException
	 * @throws WebLMException
	 */
	private void createLicenseElement() throws ConfigException, WebLMException  {
		try {
			this.licenseElement = this.requestDocument.createElement("License");
			Date date = new Date();
			// genDate uses yyyy/MM/dd and genTime HH:mm:ss with the zone; both come from the same
			// Date, so they describe one instant.
			String genDate = formatDate(date);
			String genTime = formatTime(date);
			licenseElement.setAttribute("version", "1.0");
			licenseElement.setAttribute("genDate", genDate);
			licenseElement.setAttribute("genTime", genTime);
			licenseElement.setAttribute("type", "allocation");
			// License is appended to the document itself for now; addSignature later appends it to
			// Request, which by DOM rules removes it from the document, and addStandardElements
			// then appends Request in its place.
			this.requestDocument.appendChild(licenseElement);
	
			//get the hostId
			String hostId = getHostId();
			// getHostId reads the host id from the enterprise system config found by product name
			// and configAccess's sid; null and empty ids are both rejected with -700 naming that
			// sid and the product.
			if (hostId == null || hostId.equals("")) {
				logger.error(MessageFormat.format(
						 messageBundle.getMessage("NO_HOST_ID_FOUND"),
						 this.configAccess.getSid(),
						 this.enterpriseProduct.getProductName()));
				throw new WebLMException(-700,
						 MessageFormat.format(
						 messageBundle.getMessage("NO_HOST_ID_FOUND"),
						 this.configAccess.getSid(),
						 this.enterpriseProduct.getProductName()));
			}
			Element hostIdElement = requestDocument.createElement("HostID");
			hostIdElement.appendChild(requestDocument.createTextNode(hostId));
			licenseElement.appendChild(hostIdElement);
	
			
			String note = this.enterpriseProduct.getNote();
			//check if note field exists
			if (note == null || note.equals(""))
				note = "Default allocation request note.";
			Element notesElement = requestDocument.createElement("Notes");
			notesElement.appendChild(requestDocument.createTextNode(note));
			licenseElement.appendChild(notesElement);
		} catch (DOMException e) {
			// Only DOM errors are caught here, and they are logged without rethrowing, so the
			// constructor can return with a License that lacks HostID or Notes.
			logger.error("Exception occurred in createLicenseTag(). Exception message is:\n" 
				+ e);
		}
	}

	/**
	 * @throws WebLMException
	 */
	public void addProduct() throws WebLMException {
		addProductElement();
	}

	/**
	 * Nothing to do: the constructor writes the header.
	 */
	public void writeHeader() {
	}

	/**
	 * Delegates to addEnterprise; it must run before writeModules, because each Feature's
	 * expiration is read from expirationDates2 under the sid that addEnterprise sets.
	 */
	public void setSystemIds(String enterpriseId, String systemId_p)
	throws WebLMException, ConfigException {
		addEnterprise(enterpriseId, systemId_p);
	}

	/**
	 * Appends or replaces the Product element, then appends one Feature element per usage record.
	 */
	public void writeModules() throws WebLMException {
		addProduct();
		addFeatures();
	}

	/**
	 * Signs the request; it must come after the enterprise, product and features are in place,
	 * since the signed file is written from the document as it stands.
	 */
	public void prepare() throws WebLMException {
		addStandardElements();
	}
	
	/**
	 * @param enterpriseId
	 * @param systemId_p
	 * @throws WebLMException
	 * @throws ConfigException
	 */
	public void addEnterprise(String enterpriseId, String systemId_p)
	throws WebLMException, ConfigException {
		// No product gives -700; no Request or License element gives -701.
		if (this.enterpriseProduct == null)
			throw new WebLMException(-700,
			   this.messageBundle.getMessage("CANNOT_ADD_PRODUCT"));

		String productName = this.enterpriseProduct.getProductName();

		if (requestElement == null || licenseElement == null)
			throw new WebLMException(-701,
				MessageFormat.format(
				messageBundle.getMessage("FAILED_TO_ADD_PRODUCT"), productName));

		String systemId = this.enterpriseProduct.getSystemId();
		// The given enterprise id must equal the product's system id once both are trimmed; for
		// example " E1" and "E1 " match, but "E1" and "e1" do not.
		if (!enterpriseId.trim().equals(systemId.trim())) {
			logger.error((MessageFormat.format(messageBundle
				.getMessage("INVALID_ENT_ID"), enterpriseId, productName)));
			throw new WebLMException(-701,
				MessageFormat.format(messageBundle
			    .getMessage("INVALID_ENT_ID"), enterpriseId, productName));
		}

		try {
			Element enterpriseElement = requestDocument.createElement("Enterprise");
			// The untrimmed product system id is written into the attribute.
			enterpriseElement.setAttribute("id", systemId);
			//add system element
			EntSystem system = 
				this.enterpriseProduct.getUsageHistory().getEntSystem(systemId_p);
			// The system is looked up by systemId_p in the product's usage history; an unknown id
			// fails with -701 before sid is changed.
			if (system == null) {
				logger.error(MessageFormat.format(messageBundle.getMessage("INVALID_SYSTEM"), systemId_p, productName));
				throw new WebLMException(-701,
					MessageFormat.format(messageBundle.getMessage("INVALID_SYSTEM"), systemId_p, productName));
			}
			this.sid = systemId_p;
			String sysName = system.getSystemName();
			String ipaddr = system.getIpAddress();
			String port = system.getPort();
            String expDate = this.configAccess.getExpirationDate();
			Element sysElement2 = requestDocument.createElement("System");
			sysElement2.setAttribute("sid", systemId_p);
            // The value from configAccess is replaced on the next line, because computeExpiration
            // sets the same attribute name on this element.
            sysElement2.setAttribute("allocationLicenseExpiration", expDate);
            // computeExpiration also records the value under systemId_p in expirationDates2; its
            // returned string is not used here.
            computeExpiration(sysElement2, systemId_p, sysName);
			Element sysNameElement = requestDocument.createElement("SystemName");
			sysNameElement.appendChild(requestDocument.createTextNode(sysName));
			sysElement2.appendChild(sysNameElement);
			Element ipElement = requestDocument.createElement("IPAddress");
			ipElement.appendChild(requestDocument.createTextNode(ipaddr));
			sysElement2.appendChild(ipElement);
			Element portElement = requestDocument.createElement("Port");
			portElement.appendChild(requestDocument.createTextNode(port));
			sysElement2.appendChild(portElement);
			//keep the system element; it is attached to the enterprise after signing
			setSignature(sysElement2);
			//append or replace enterprise element
			Node enterprise = findUniqueElement("Enterprise");
            // The Enterprise element is new and empty. If one already exists, it is replaced, so
            // repeated calls leave a single Enterprise, and the System element saved by the last
            // call is the one attached after signing.
            if (enterprise == null)
                licenseElement.appendChild(enterpriseElement);
            else
                licenseElement.replaceChild(enterpriseElement, enterprise);
		} catch (DOMException e) {
			logger.error(MessageFormat.format(messageBundle
			    .getMessage("FAILED_TO_ADD_ENTERPRISE"), productName) + 
				"\n Error = " + e);
			throw new WebLMException(-701,
			   MessageFormat.format(messageBundle
			   .getMessage("FAILED_TO_ADD_ENTERPRISE"), productName));
		}
	}

	/**
	 * @throws WebLMException
	 */
	public void addFeatures() throws WebLMException {
		addFeatureElements();
	}

	/**
	 * Adds or replaces the Product element of the request.
	 * @return the product of this request
	 * @throws WebLMException
	 */
	private EnterpriseProduct addProductElement() throws WebLMException {
		// Same checks as addEnterprise: no product gives -700, and no Request or License element
		// gives -701.
		if (enterpriseProduct == null)
			throw new WebLMException(-700,
				messageBundle.getMessage("CANNOT_ADD_PRODUCT"));

		String productName = enterpriseProduct.getProductName();
		if (requestElement == null || licenseElement == null)
			throw new WebLMException(-701,
				MessageFormat.format(
				messageBundle.getMessage("FAILED_TO_ADD_PRODUCT"), productName));

		String displayName = enterpriseProduct.getDisplayName();
		String version = enterpriseProduct.getVersion();

		// Both values are longs written as decimal text. allocationLicenseDuration is also the
		// number of seconds computeExpiration adds to the current time.
		String allocationDuration =
			Long.toString(enterpriseProduct.getAllocationLicenseDuration());
		String countedTimeout =
			Long.toString(enterpriseProduct.getCountedLicenseTimeout());

		try {
			Element product = requestDocument.createElement("Product");
			product.setAttribute("allocationLicenseDuration", allocationDuration);
			product.setAttribute("countedLicenseTimeout", countedTimeout);

			//product name
			Element productElement = requestDocument.createElement("Name");
			productElement.appendChild(requestDocument.createTextNode(productName));
			product.appendChild(productElement);
	
			//product display name
			Element productNameElement = requestDocument.createElement("DisplayName");
			productNameElement.appendChild(requestDocument.createTextNode(displayName));
			product.appendChild(productNameElement);
	
			//product version
			Element productVersionElement = requestDocument.createElement("Version");
			productVersionElement.appendChild(requestDocument.createTextNode(version));
			product.appendChild(productVersionElement);
            //append or replace product element
            Node prod = findUniqueElement("Product");
            // A repeated call replaces the earlier Product, keeping a single Product;
            // getTotalAllocationCount throws -700 unless exactly one Product is found under
            // Request.
            if (prod == null)
                licenseElement.appendChild(product);
            else
                licenseElement.replaceChild(product, prod);
			// Returns the product held in the field; addProduct ignores the value.
			return this.enterpriseProduct;

		} catch (DOMException e) {
			logger.error(MessageFormat.format(messageBundle
				.getMessage("FAILED_TO_ADD_PRODUCT"), productName) + 
				"\n Error = " + e);
			throw new WebLMException(-701,
				MessageFormat.format(messageBundle
				.getMessage("FAILED_TO_ADD_PRODUCT"), productName));
		}
	}
	
	/**
	 * Adds a Feature element for every usage record of the system.
	 * @throws WebLMException
	 */
	private void addFeatureElements() throws WebLMException {
		// A missing configAccess fails with -700 before any Feature is built.
		if (this.configAccess == null) {
			logger.error(MessageFormat.format(messageBundle
				.getMessage("INVALID_SYSTEM"), this.enterpriseProduct.getProductName()));
			throw new WebLMException(-700,
				MessageFormat.format(messageBundle
				.getMessage("INVALID_SYSTEM"), this.enterpriseProduct.getProductName()));
		}

		if (this.requestElement == null || this.licenseElement == null)
			throw new WebLMException(-701,
				MessageFormat.format(messageBundle
				.getMessage("FAILED_TO_ADD_PRODUCT"), this.enterpriseProduct.getProductName()));

		UsageInfo usage;
		LicenseFeature feature;

		Element featureElement = null;
		String featureName, featureValueText, featureProdId, featureRelease = null; 
		String featureOrigExpirationDate = null;
		int featureCount = -1;
		// Each usage record of configAccess becomes one appended Feature element; nothing is
		// replaced, so a second call appends a second set.
		Iterator itr = this.configAccess.getUsageList().iterator();
		try {
			while (itr.hasNext()) {
				// The type is reset on each pass, so one feature's type does not carry into the
				// next.
				String elmType = "counted";
				usage = (UsageInfo) itr.next(); 
				feature = usage.getFeature();
				featureName = feature.getFeatureName();
				featureValueText = feature.getDescription();
				//the expiration date computed for the system of this request
				featureOrigExpirationDate = this.getExpirationDate(this.sid);
				featureCount = usage.getCount();
				// Counted features send the usage count as text, so a count of 5 gives "5";
				// uncounted features replace it with the feature's value text below.
				String returnValue = featureCount + "";
				
				featureElement = requestDocument.createElement("Feature");
				if (!feature.isCounted()){
					elmType = "uncounted";
					returnValue = feature.getValueText();
				}
				featureElement.setAttribute("type", elmType);
				//feature name
				Element nameElement = requestDocument.createElement("Name");
				nameElement.appendChild(requestDocument.createTextNode(featureName));
				featureElement.appendChild(nameElement);

				//feature display name
				Element displayNameElement = requestDocument.createElement("DisplayName");
				displayNameElement.appendChild(requestDocument.createTextNode(featureValueText));
				featureElement.appendChild(displayNameElement);

				//feature value
				Element valueElement = requestDocument.createElement("Value");
				valueElement.appendChild(requestDocument.createTextNode(returnValue));
				featureElement.appendChild(valueElement);

				//feature expiration date
				Element expirationElement = requestDocument.createElement("ExpirationDate");
				// Every Feature gets the same expiration, the one computed for sid; it is re-read
				// per feature but does not change inside the loop.
				expirationElement.appendChild(requestDocument.createTextNode(featureOrigExpirationDate));
				featureElement.appendChild(expirationElement);

				// ProductID and Release are written only when non-null; getFeatureKey treats a
				// missing one as an empty string when it rebuilds the key.
				featureProdId = feature.getHostId();
				if (featureProdId != null) {
					Element productIdElement = requestDocument.createElement("ProductID");
					productIdElement.appendChild(requestDocument.createTextNode(featureProdId));
					featureElement.appendChild(productIdElement);
				}
				featureRelease = feature.getVersion();
				if (featureRelease != null) {
					Element releaseElement = requestDocument.createElement("Release");
					releaseElement.appendChild(requestDocument.createTextNode(featureRelease));
					featureElement.appendChild(releaseElement);
				}
				licenseElement.appendChild(featureElement);
			}//while
		} catch (DOMException e) {
			logger.error(MessageFormat.format(messageBundle
			    .getMessage("FAILED_TO_ADD_FEATURE"), 
			    this.enterpriseProduct.getProductName()) +
			    "\nError = " + e);
			throw new WebLMException(-701,
			    MessageFormat.format(messageBundle
			    .getMessage("FAILED_TO_ADD_FEATURE"), 
			    this.enterpriseProduct.getProductName()));
		} catch (Exception e) {
			// Any other exception is only logged, so the method returns normally, keeping the
			// Feature elements appended before the failure.
			logger.error(
			   "Exception occurred in EnterpriseAllocationRequest.addFeaturesToRequest(). " + 
			   "Exception message is: \n" + e.toString());
		}
	}
	
	/**
	 * Signs the request and adds the signature and the system element.
	 * @throws WebLMException
	 */
	public void addStandardElements() throws WebLMException {
		/** temporary file holding the request content to sign */
		File alfreq_p = null;
		try {
			//add Signature element
			Element sign = requestDocument.createElement("Signature");
			// This empty Signature is in place when the file is written, so the signed content
			// holds an empty Signature and no System element; addSignature then replaces the
			// Signature it finds with the signed one.
			licenseElement.appendChild(sign);
			//Add signature
			String tdir = WebLMServerConfigMgr.getWebLMServerConfig().getBaseDir();
			// The path is the base directory string joined directly to "entinstallALF" and ".xml".
			alfreq_p = new File (tdir + this.requestType3 + ".xml");
			//Write the request document to the file
			LicenseDocument.writeLicense(requestDocument, alfreq_p);
			//generate signature from the temporary file
			String signature = (new SignatureGenerator()).generateSignature(alfreq_p);
			//add signature to the request
			addSignature(signature);
			// The saved System element is attached only after the signature is computed. Appending
			// Request to the document next makes it the root, since addSignature has already moved
			// License under it.
			addSystemElement();
			//Add children Weblm element to the document
			requestDocument.appendChild(requestElement);

		} catch (Exception e) {
			// Any failure in writing, signing or attaching is logged and not rethrown, so prepare
			// returns normally either way. The finally block deletes the temp file whether or not
			// signing worked, and a failed delete is only logged.
			logger.error("Error occurred while signing ALF request. Error " +
				"message is: " + e.toString());
		} finally {
		    //delete the temp file
			if (alfreq_p != null && !alfreq_p.delete())
			    logger.error(
			        "EnterpriseAllocationRequest.addPrivateData(). " + 
			        "Failed to delete the temp file: " + 
			        alfreq_p.getAbsolutePath());
		}
	
	}

	/**
	 * Attaches the saved system element to the Enterprise element.
	 */
	private void addSystemElement() {
		// If no Enterprise element is found, the saved System element is not attached; errors here
		// are only logged.
		try {
			//parent element
			Element ltagElement = XMLParser.getUniqueElement(licenseElement, "Enterprise");
			//attach saved system element
			if (ltagElement != null)
			   ltagElement.appendChild(getSignature());
		} catch (Exception e) {
			logger.error(
			"Exception occurred while adding a system element " +
			"in addSystemElement(). Error message is: " +
			e.toString());
		}
	}

	/**
	 * @param signature
	 * @throws WebLMException
	 */
	public void addSignature(String signature) throws WebLMException {
		// Without a document or a License element, this throws -701 with the FAILED_TO_ADD_PRODUCT
		// message.
		if (this.requestDocument == null) {
			logger.error(
			   "Failed to append signature.");
			throw new WebLMException(-701,
			   MessageFormat.format(messageBundle
				.getMessage("FAILED_TO_ADD_PRODUCT"), this.enterpriseProduct.getProductName()));
		}
		if (this.licenseElement == null) {
			String message = "Failed to append signature to the " + 
				"allocation request in " +
				"EnterpriseAllocationRequest.appendSignatureToRequest() " +
				"as <License> element is null.";
			logger.error(message);
			throw new WebLMException(-701,
			   MessageFormat.format(messageBundle
				.getMessage("FAILED_TO_ADD_PRODUCT"), this.enterpriseProduct.getProductName()));
		}
		try {
			Element signatureElement = this.requestDocument.createElement("Signature");
			Text elem = this.requestDocument.createTextNode(signature);
			signatureElement.appendChild(elem);
			//append or replace signature element
            Node sign = findUniqueElement("Signature");
            // In both branches, License is then appended to Request, which moves it out of the
            // document and makes it Request's last child.
            if (sign == null) {
                this.licenseElement.appendChild(signatureElement);
                this.requestElement.appendChild(this.licenseElement);
            }
            else {
                this.licenseElement.replaceChild(signatureElement, sign);
                this.requestElement.appendChild(this.licenseElement);
            }
		} catch (DOMException e) {
			logger.error(
			   "Exception occurred in EnterpriseAllocationRequest.appendSignatureToRequest() " +
			   "while appending a signature to allocation request. " + 
			   "Exception message is:\n" + e);
			throw new WebLMException(-701,
	           MessageFormat.format(messageBundle
				.getMessage("FAILED_TO_ADD_PRODUCT"), this.enterpriseProduct.getProductName()));
		}
	}

	/**
	 * Gets the host id from the enterprise system.
	 * @return
	 * @throws ConfigException
	 * @throws WebLMException
	 */
	private String getHostId()
	throws ConfigException, WebLMException {
		EntSystemConfig entSystemConfig = null;
		EntSystem system = null;
		// sid is still null when this runs from the constructor, so the system id is taken from
		// configAccess.
		String systemId = this.configAccess.getSid();
		entSystemConfig = this.licenseStore.getEntSystemConfig(this.enterpriseProduct.getProductName());
		// A missing config for the product name throws ConfigException with an empty message.
		if (entSystemConfig == null) 
			throw new ConfigException("");
		system = entSystemConfig.getEntSystem(systemId);
		if (system == null) {
			logger.error(MessageFormat.format(messageBundle.getMessage("INVALID_SYSTEM"), this.enterpriseProduct.getProductName()));
			throw new WebLMException(-700,
				MessageFormat.format(messageBundle
				.getMessage("INVALID_SYSTEM"), this.enterpriseProduct.getProductName()));
		}
		// The caller rejects a null or empty host id.
		return system.getHostId();
	}

    /**
     * For the SID of the request the number of licenses requested 
     * should not exceed the number of total licenses.
     * @throws WebLMException 
     */
    public void populateRequest() throws WebLMException {
        // Searches below Request, so License is found only after addSignature has moved it there;
        // before that, the count is 0 and this throws -700.
        NodeList tagNodeList = requestElement.getElementsByTagName("License");
        if (tagNodeList.getLength() != 1) {
            String message = "Error occurred in EnterpriseAllocationRequest.verifyRequest() " + 
            "as <License> element is missing.";
            logger.error(message);
            throw new WebLMException(-700, "License tag is missing.");
        }
        Node licenseNode = tagNodeList.item(0);
        
        NodeList licenseElementList = licenseNode.getChildNodes();
        String featureId = null;
        Element feature = null;
        String countStr = null;
        Element countElement;
        int counterData = 0, totalLicenses = 0;
        // Only children named Feature, compared ignoring case, are checked.
        for (int i = 0; i < licenseElementList.getLength(); i++) {
            feature = (Element)licenseElementList.item(i);
            if (feature.getNodeName().equalsIgnoreCase("Feature")) {
            	// The key is rebuilt from the element's Name, ProductID and Release; it is null
            	// only when Name is missing.
            	featureId = getFeatureKey(feature);
                if (null == featureId) {
                    String message = "Error occurred in EnterpriseAllocationRequest.verifyRequest() " + 
                    	"as feature id is null.";
                    logger.error(message);
                    throw new WebLMException(-700, "Error occurred while verifying the request.");
                } 
                featureId = featureId.trim();
                countElement = WebLMUtils.findTag(feature, "Value");
                
                //Total allocation of licenses of the other systems of the enterprise
                counterData = getTotalAllocationCount(featureId);
                //Total licenses of the feature
                totalLicenses = getTotalLicenses(featureId);
                //if its uncounted feature, -1 will be returned
                if (null != countElement && totalLicenses >= 0) {
	                // The Value text is trimmed and parsed; a missing Value element or null text
	                // skips the check for that feature.
	                countStr = XMLParser.getTextValue(countElement);
	                if (null != countStr) {
	                    try {
	                        // Example: other systems hold 30, this request asks for 25, and the
	                        // feature has 50 licenses; 30 + 25 = 55 > 50, so this throws -700,
	                        // while asking for 20 gives exactly 50 and passes.
	                        int featureCount = Integer.parseInt(countStr.trim());
	                        //the allocations together with the count of this request 
	                        //must not exceed the number of licenses
	                        if ((counterData + featureCount) > totalLicenses) {
	                        	logger.error("Total Allocation count exceed the" +
	                        			" number of licenses for the feature: " + 
	                        			featureId + " SID: " + this.sid + 
	                        			" Total licenses: " + totalLicenses +
	                        			" & allocation count in the request: " + 
	                        			(counterData + featureCount));
	                            throw new WebLMException(-700,
	                            	"Total Allocation count exceed the number of licenses" +
	                            	" for the feature: " + featureId + " SID: " + this.sid);
	                            
	                        }
	                    } catch (NumberFormatException e) {
	                        // A non-numeric Value, such as "ten", fails with -700 instead of being
	                        // skipped.
	                        logger.error("Bad number format for feature: " + 
	                        		featureId + " count: " + countStr);
	                        throw new WebLMException(-700,
	                           "Bad number format for feature: " + featureId +
	                           " count: " + countStr);
	                    }
	                }
                }
            }
        }
    }

	/**
	 * Records the status of the response in the schedule record of the system.
	 * @param response
	 */
	public synchronized void processResponse(String response) {
		/** schedule record */
		ScheduleRecord schedRecord = null;
		/** status of the response */
		String status = null;
		// Outcome handling runs only for this request type; the method is synchronized on this
		// request.
		if(this.requestType3.equalsIgnoreCase("entinstallALF")) {
			try {
				//get the system
				SessionTable enterpriseConfig = 
					this.enterpriseProduct.getDataSource().getOrCreateEnterprise(enterpriseProduct.getSystemId());
				// The session is looked up by sid in the enterprise table for the product's system
				// id.
				ConfigAccess system = enterpriseConfig.getSession(this.sid);
				//get the schedule record
				schedRecord = system.getScheduleRecord();
				// A null response is recorded as Failed and nothing is persisted.
				if (response == null) {
					// The date string is split at its first space: the part before it becomes the
					// entry's date and the part after it the time. Without a space, substring
					// throws, and the exception is only logged.
					String currentDateTime = WebLMUtils.getDate();
					schedRecord.addEntry("Failed",
						"Response is invalid.",
						currentDateTime.substring(0,
						currentDateTime.indexOf(" ")),
						currentDateTime.substring(currentDateTime.indexOf(" ") + 1));
					return;
				} else {
					//save the status in the response
					status = ResponseDocument.parseCode(response);
					// parseCode yields the response's status code; null means no usable code,
					// recorded as Failed.
					if (status == null) {
						String currentDateTime = WebLMUtils.getDate();
						schedRecord.addEntry("Failed",
							"Response is invalid as status does not have valid value.",
							currentDateTime.substring(0,
							currentDateTime.indexOf(" ")),
							currentDateTime.substring(currentDateTime.indexOf(" ") + 1));
						return;
					} else if (!status.equalsIgnoreCase("0")) {
						// Any code other than "0", compared ignoring case, is recorded as Failed
						// with the response's message text.
						String currentDateTime = WebLMUtils.getDate();
						schedRecord.addEntry("Failed",
							ResponseDocument.parseMessage(response),
							currentDateTime.substring(0,
							currentDateTime.indexOf(" ")),
							currentDateTime.substring(currentDateTime.indexOf(" ") + 1));
						return;
					} else {
						// Only status "0" records Success and then persists the system; failed
						// replies add their entry without calling persist.
						String currentDateTime = WebLMUtils.getDate();
						schedRecord.addEntry("Success",
							ResponseDocument.parseMessage(response),
							currentDateTime.substring(0,
							currentDateTime.indexOf(" ")),
							currentDateTime.substring(currentDateTime.indexOf(" ") + 1));
						//save the system's content
						system.persist();
					}
				}
			} catch (Exception e) {
				// Every exception, including a missing session or schedule record, is only logged.
				logger.error("Exception occurred in " +
					"EnterpriseAllocationRequest.saveStatus(). " + 
					"Exception message is:\n" + e);
			}
		}
	}

	/**
	 * @param system
	 * @param enterpriseConfig
	 */
	private void saveSystemData(ConfigAccess system, boolean enterpriseConfig) {
		try {
			// Passes the flag through to the system's save; failures are logged with the sid and
			// not rethrown.
			system.save(enterpriseConfig);
		} catch (Exception e) {
			logger.error("Exception occurred in " +
				"EnterpriseAllocationRequest.saveSystemData() for SID: " + 
				system.getSid() + ". " + "Exception message is:\n" + e);
		}
	}

	/**
	 * @param date
	 * @return
	 */
	private String formatDate(Date date) {
		// A new SimpleDateFormat per call means no formatter instance is shared between threads.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
		return dateFormat.format(date);
	}

	/**
	 * @param date
	 * @return
	 */
	private String formatTime(Date date) {
		// z appends the short name of the default time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss z");
		return dateFormat.format(date);
	}

	/**
	 * @param sysElement
	 * @param sid
	 * @throws WebLMException
	 */
	private String computeExpiration(Node sysElement, String sid, String sysName) throws WebLMException {
		String allocationExpTime = null;

		// The candidate is now plus the product's allocation duration in seconds, narrowed to int
		// before adding; a duration of 86400 puts it one day ahead.
		Calendar now = Calendar.getInstance();
		now.add(Calendar.SECOND, (int)this.enterpriseProduct.getAllocationLicenseDuration());
		java.util.Calendar earliestFeatureExpiration = getEarliestExpiration();
		
		// The first feature's expiration is used only if it is strictly before the candidate, so
		// the allocation ends no later than that feature. A null result (no features, empty,
		// permanent or unparsable) keeps the candidate.
		if (earliestFeatureExpiration != null && 
			earliestFeatureExpiration.before(now)) {
			logger.info("Setting the expiration date to the feature expiration date in the license file.");
			now = earliestFeatureExpiration;
		}
        //set the allocation expiration date to the end of the allocation period
		allocationExpTime = now.get(Calendar.YEAR) + "/"
				+ (now.get(Calendar.MONTH) + 1) + "/"
				+ now.get(Calendar.DAY_OF_MONTH);
							
		// The string built above adds 1 to Calendar's zero-based month and pads no field, so month
		// index 2 and day 5 end in "/3/5", unlike formatDate's padded yyyy/MM/dd.
		try {
			((Element) sysElement).setAttribute(
					   "allocationLicenseExpiration", allocationExpTime);
			// Stored under the sid argument; addFeatureElements reads it back through
			// getExpirationDate.
			expirationDates2.put(sid, allocationExpTime);
			return allocationExpTime;
		} catch (DOMException e) {
			logger.error("Failed to add Expiration date to the System. " +
					   "Error=\n" + e);
			throw new WebLMException(-700,
			       "Failed to add Expiration date to the System. error=\n" + e);
		}
	}

	/**
	 * Gets the expiration of the first feature of the product.
	 * @return the expiration, or null if there is none
	 */
	private Calendar getEarliestExpiration() {
		LicenseFeature feature = null;
		String time = "";
		Collection features = enterpriseProduct.getFeatures();
		// An empty collection means no feature limits the expiration.
		if (features.isEmpty())
			return null;
		Iterator itr = features.iterator();
		// The loop stops at the first non-null feature, so only that feature's expiration is
		// considered; if every entry is null, time stays "" and null is returned.
		while (itr.hasNext()) {
			feature = (LicenseFeature)itr.next();
			if (feature != null) {
				time = feature.getExpiration();
				break;
			}
		}
		//if no expiration date in the feature or the "no expiration"
		if (time.equals("") || time.equalsIgnoreCase("permanent"))
			return null;
		try {
			// Empty text and "permanent" in any case were already returned as null; other text
			// must parse as yyyy/MM/dd, and anything that fails to parse also yields null.
			DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
			Calendar calLicExpDate = Calendar.getInstance();
			calLicExpDate.setTime(df.parse(time));
			//set the time to the end of the day which is to be expired
			calLicExpDate.set(Calendar.HOUR, 23);
			calLicExpDate.set(Calendar.MINUTE, 59);
			calLicExpDate.set(Calendar.SECOND, 59);
			return calLicExpDate;
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Gets the total licenses available for that particular feature.
	 * @param featureId
	 * @return
	 */
	private int getTotalLicenses(String featureId) throws WebLMException {
		int total = 0;
		LicenseFeature feature = null;
		if (this.enterpriseProduct != null) {
			//look up the feature of this ent prod
			Iterator itr = this.enterpriseProduct.getFeatures().iterator();
			while (itr.hasNext()) {
				feature = (LicenseFeature)itr.next();
				//if feature is uncounted, return -1
				if (!feature.isCounted())
					return -1;
				// Matching trims the stored id and ignores case; populateRequest passes an
				// already-trimmed featureId.
				if (feature.getFeatureId().trim().equalsIgnoreCase(featureId))
					break;
			}
			// When no id matches, the loop ends on the last feature, whose value text is used.
			// Non-numeric value text throws NumberFormatException out of this method.
			if (feature != null)
				return Integer.parseInt(feature.getValueText().trim());
		}
		// Reached with no product or an empty feature collection; the lookup fails with -700.
		logger.error("Error occurred in " + 
			"EnterpriseAllocationRequest.getTotalLicenses(). Cannot get total " +
			"licenses for feature, " + featureId);
		throw new WebLMException(-700,
		   "Error in getting total licenses for feature, " + featureId);
	}

	/**
	 * Computes the licenses of the feature allocated to the other systems.
	 * @param featureId
	 * @return
	 */
	private int getTotalAllocationCount(String featureId)
	throws WebLMException {
		SessionTable entSysConfig = null;
		ConfigAccess configAcc = null;
		int count = 0;
		NodeList nodes = requestElement.getElementsByTagName("Product");
		// Counts Product elements anywhere below Request; zero or several give -700.
		if (nodes.getLength() != 1)
			throw new WebLMException(-700,
			   "Allocation request has invalid products.");
		try {
			entSysConfig =
				this.enterpriseProduct.getDataSource().getOrCreateEnterprise(enterpriseProduct.getSystemId());
			Collection systems = entSysConfig.getSessions();
			Iterator itr = systems.iterator();
			// Sums the capacity of this feature's usage over every session of the enterprise
			// except the one whose sid matches this request, ignoring case. For example, sessions
			// A=10, B=20 and this request's C give 30.
			while (itr.hasNext()) {
				configAcc = (ConfigAccess) itr.next();
				if (!configAcc.getSid().equalsIgnoreCase(this.sid))
					count += configAcc.getFeatureUsage(featureId).getCapacity();
			}
		} catch (Exception e) {
			// Any failure while summing is logged, and the sum reached so far is returned, so the
			// limit check then runs with that partial total.
			logger.error("Exception occurred in " +
			"EnterpriseAllocationRequest.getTotalAllocationCount(). " +
			"Exception message is:\n" + e);
		}
		return count;
	}

	/**
	 * Builds and returns the feature key from the given Feature element. 
	 * @param feature  Feature element to retrieve the feature key from
	 * @return  the feature key, or null if the element has no name
	 */
	private String getFeatureKey(Element feature) {
		String returnValue = null;
		String productName, productId = "", productRelease = "";
		
		// Name is required; ProductID and Release default to empty strings when absent, and the
		// three parts are passed to LicenseFeature.buildKey.
		Element tagElement = WebLMUtils.findTag(feature, "Name");
		if (tagElement != null) {
		    productName = XMLParser.getTextValue(tagElement);
		    tagElement = WebLMUtils.findTag(feature, "ProductID");
		    if (tagElement != null)
		       productId = XMLParser.getTextValue(tagElement);
		    tagElement = WebLMUtils.findTag(feature, "Release");
		    if (tagElement != null)
		       productRelease = XMLParser.getTextValue(tagElement);
		    returnValue = LicenseFeature.buildKey(productName, productId, productRelease); 
		}
		return returnValue;
	}
	/**
	 * @param allocationElement
	 */
	private void setSignature(Element allocationElement) {
		// Despite the name, this saves the System element built by addEnterprise for
		// addSystemElement to attach after signing.
		this.signatureElement = allocationElement;
	}
	/**
	 * @return
	 */
	private Element getSignature() {
		return this.signatureElement;
	}
	/**
	 * @param sid
	 * @return String
	 */
	public String getExpirationDate(String sid){
		// Returns null for a sid that computeExpiration has not recorded.
		return (String)this.expirationDates2.get(sid);
	}
}
