package com.jaltatia.weblm.request;

import com.jaltatia.weblm.config.XMLParser;
import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.product.EnterpriseProduct;
import com.jaltatia.weblm.product.LicenseFeature;
import com.jaltatia.weblm.product.LicenseInfo;
import com.jaltatia.weblm.product.MasterProduct;
import com.jaltatia.weblm.product.Module;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.product.WebLMSystem;
import com.jaltatia.weblm.service.Application;
import com.jaltatia.weblm.service.ConfigException;
import com.jaltatia.weblm.service.ConfigManager;
import com.jaltatia.weblm.service.ConfigOperations;
import com.jaltatia.weblm.service.LicenseServer;
import com.jaltatia.weblm.service.LicenseStore;
import com.jaltatia.weblm.service.OperationStatus;
import com.jaltatia.weblm.service.ProductManager;
import com.jaltatia.weblm.service.RequestContext;
import com.jaltatia.weblm.service.ScheduleRecord;
import com.jaltatia.weblm.service.SystemConfig;
import com.jaltatia.weblm.service.SystemRegistry;
import com.jaltatia.weblm.service.SystemSettings;
import com.jaltatia.weblm.service.WebLMException;
import com.jaltatia.weblm.util.WebLMServerConfigMgr;
import com.jaltatia.weblm.util.WebLMUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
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
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Builds one request XML document in DOM, sends it through the ConfigManager and records the
 * result from the response. processRequestType must run first because it creates the root element,
 * and most add methods fail with -701 without one. Each add method replaces an existing element of
 * the same kind instead of adding a second one.
 */
public abstract class AbstractWebLMRequest implements RequestBuilder {

    protected static AppLogger log = AppLogger.getLogger("Request");

    protected Document requestDocument = null;

    private String requestType = null;
    private String enterpriseId = null;
    private String systemId = null;
    private String moduleId = null;

    protected ConfigManager dataStore = null;

    private DocumentBuilderFactory docBuilderFactory = null;
    private DocumentBuilder docBuilder = null;
    private MasterProduct product = null;
    private Product productItem = null;
    private EnterpriseProduct applicationItem = null;
    private String ipAddress = null;
    private HashMap expirationDates = null;

    private int requestId = -1;
    private String note = "";

    /**
     * Starts with an empty document and an empty request type. If no DocumentBuilder can be made,
     * construction fails with -701.
     */
    public AbstractWebLMRequest(ConfigManager dataStore, String note) throws WebLMException {
        this.dataStore = dataStore;
        requestType = "";
        this.note = note;
        docBuilderFactory = DocumentBuilderFactory.newInstance();
        expirationDates = new HashMap();

        try {
            docBuilder = docBuilderFactory.newDocumentBuilder();
            requestDocument = docBuilder.newDocument();
        }
        catch (ParserConfigurationException error) {
            throw new WebLMException(-701,
                "Request Error: e=" + error);
        }
    }

    /**
     * The item is also kept as the master product or the enterprise product when it is one of
     * those types. A master product given here lets addProduct skip the lookup and the version
     * check.
     */
    public AbstractWebLMRequest(ConfigManager dataStore, Product item, String note) throws WebLMException {
        this(dataStore,  note);
        productItem = item;
        if (item instanceof MasterProduct)
            product = (MasterProduct)item;
        if (item instanceof EnterpriseProduct)
            applicationItem = (EnterpriseProduct)item;
    }

    /**
     * Call this only once per instance: a second recognised type would append a second root
     * element, which DOM rejects, and that is reported as -700. Matching trims and ignores case,
     * but the raw string is stored, and later comparisons do not trim it. An unknown type is only
     * logged and creates no root.
     */
    public void processRequestType(String reqType) throws WebLMException {
        requestType = reqType;
        if (reqType.trim().equalsIgnoreCase("validateconnectivity")) {
            initValidateConnectivityRequest();
        }
        else if (reqType.trim().equalsIgnoreCase("allocatelicense")) {
            initAllocateLicenseRequest();
        }
        else if (reqType.trim().equalsIgnoreCase("usagequery")) {
            initUsageQueryRequest();
        }
        else {
            log.error("Unknown request type: " + reqType);
        }
    }

    /**
     * All three init methods build the same skeleton: a Request root with an empty id and the
     * type, a Notes element with placeholder text that setNote can replace, and a WebLM element
     * with version 4.3.
     */
    private void initUsageQueryRequest() throws WebLMException {
        if (requestDocument == null)
            return;
        try {
            Element rootNode = requestDocument.createElement("Request");
            rootNode.setAttribute("id", "");
            rootNode.setAttribute("type", "usagequery");
            requestDocument.appendChild(rootNode);

            Element noteNode = requestDocument.createElement("Notes");
            Text noteData = requestDocument.createTextNode("Add your notes here");
            noteNode.appendChild(noteData);
            rootNode.appendChild(noteNode);

            Element version = requestDocument.createElement("WebLM");
            version.setAttribute("version", "4.3");
            rootNode.appendChild(version);
        }
        catch (DOMException error) {
            log.error("Error in createUQRequest(). error:" + error);
            throw new WebLMException(-700,
                "Error in createUQRequest(). error:" + error);
        }
    }

    private void initAllocateLicenseRequest() throws WebLMException {
        if (requestDocument == null)
            return;
        try {
            Element rootNode = requestDocument.createElement("Request");
            rootNode.setAttribute("id", "");
            rootNode.setAttribute("type", "allocatelicense");
            requestDocument.appendChild(rootNode);

            Element noteNode = requestDocument.createElement("Notes");
            Text noteData = requestDocument.createTextNode("Default allocation request note.");
            noteNode.appendChild(noteData);
            rootNode.appendChild(noteNode);

            Element version = requestDocument.createElement("WebLM");
            version.setAttribute("version", "4.3");
            rootNode.appendChild(version);
        }
        catch (DOMException error) {
            log.error("Error in createAllocLicRequest. error:" + error);
            throw new WebLMException(-700,
                "Error in createAllocLicRequest. error:" + error);
        }
    }

    private void initValidateConnectivityRequest() throws WebLMException {
        if (requestDocument == null)
            return;
        try {
            Element rootNode = requestDocument.createElement("Request");
            rootNode.setAttribute("id", "");
            rootNode.setAttribute("type", "validateconnectivity");
            requestDocument.appendChild(rootNode);

            Element noteNode = requestDocument.createElement("Notes");
            Text noteData = requestDocument.createTextNode("Add your notes here");
            noteNode.appendChild(noteData);
            rootNode.appendChild(noteNode);

            Element version = requestDocument.createElement("WebLM");
            version.setAttribute("version", "4.3");
            rootNode.appendChild(version);
        }
        catch (DOMException error) {
            log.error("Error in createVCRequest. error:" + error);
            throw new WebLMException(-700,
                "Error in createVCRequest. error:" + error);
        }
    }

    /**
     * Fails with -701 before a root exists. A product not given to the constructor is loaded by
     * name, must be a MasterProduct, and its stored version must match the argument ignoring case
     * and surrounding blanks. The element always takes its name and version from the product
     * object, not from the arguments.
     */
    protected MasterProduct addProduct(String productName, String version) throws WebLMException {
        if (requestDocument == null) {
            throw new WebLMException(-701,
                "Failed to add product " + productName);
        }

        Element documentRoot = requestDocument.getDocumentElement();

        if (documentRoot == null) {
            throw new WebLMException(-701,
                "Failed to add product " + productName);
        }

        if (product == null) { // Load product from local device
            Product productItem = dataStore.getProduct(productName);
            if (productItem instanceof MasterProduct) {
                product = (MasterProduct)productItem;
                if(!product.getVersion().trim().equalsIgnoreCase(version.trim()))
                    throw new WebLMException(-701,
                            "Product version incorrect: " + version);
            }
            else {
                throw new WebLMException(-701,
                    "Product not found: " + productName);
            }

        }

        try {
            Element product_tag = requestDocument.createElement("Product");
            Element name_tag = requestDocument.createElement("Name");
            Text productNameNode = requestDocument.createTextNode(product.getName());
            name_tag.appendChild(productNameNode);
            product_tag.appendChild(name_tag);
            Element version_tag = requestDocument.createElement("Version");
            Text versionNode = requestDocument.createTextNode(product.getVersion());
            version_tag.appendChild(versionNode);
            product_tag.appendChild(version_tag);

            // More than one Product element makes findUniqueElement throw, so the request keeps at
            // most one, and a later call replaces it.
            Node duplicatePorduct = findUniqueElement("Product");
            if (duplicatePorduct == null) {
                documentRoot.appendChild(product_tag);
            }
            else {
                documentRoot.replaceChild(product_tag, duplicatePorduct);
            }
        }
        catch (DOMException error) {
            log.error("Failed to Add the product: " + productName);
            throw new WebLMException(-701,
                "Failed to Add the product: " + productName + " Error=" + error);
        }
        return product;
    }

    /**
     * All seven arguments are required. The EID must equal the product's EID, and the product must
     * know the SID and, inside that system, the MID, so addProduct has to run first. The
     * description is stored and written as the IPAddress element.
     */
    protected void addModule(String enterpriseId, String systemId, String moduleId,
        String description, String user, String password, String authType) throws WebLMException {
        if ((enterpriseId == null) || (systemId == null) || (moduleId == null) ||
            (description == null) || (user == null) || (password == null) || (authType == null))
            throw new WebLMException(-701,
                "Failed to add module. One of the arguments is null.");
        if (product == null)
            throw new WebLMException(-701,
                "Failed to add module. MasterProduct is null.");
        boolean isValidEid = false;
        if(enterpriseId.equals(product.getEnterpriseId())) {
	        WebLMSystem temp_system = product.getSystem(systemId);
	        if ((temp_system instanceof WebLMSystem) &&
	            (temp_system.getModule(moduleId) instanceof Module)) {
	            isValidEid = true;
	        }
        }
        if (!isValidEid) {
            throw new WebLMException(-701,
                "Failed to add module. Invalid EID, SID or MID." + "-" + enterpriseId + ": " + systemId + ": " + moduleId);
        }
        this.enterpriseId = enterpriseId;
        this.systemId = systemId;
        this.moduleId = moduleId;
        this.ipAddress = description;
        // The IDs are stored before the root is checked, so this failure leaves them set.
        Element rootNode = requestDocument.getDocumentElement();
        if (rootNode == null) {
            throw new WebLMException(-701,
                "Call setRequestType() before adding elements to the request");
        }
        try {
            Element enterprise = requestDocument.createElement("Enterprise");
            enterprise.setAttribute("id", enterpriseId);
            Element systemNode = requestDocument.createElement("System");
            systemNode.setAttribute("id", systemId);
            enterprise.appendChild(systemNode);
            Element moduleNode = requestDocument.createElement("Module");
            moduleNode.setAttribute("id", moduleId);
            systemNode.appendChild(moduleNode);
            Element ipAddress = requestDocument.createElement("IPAddress");
            Text ipData = requestDocument.createTextNode(description);
            ipAddress.appendChild(ipData);
            // IPAddress and Login are placed under System, beside Module and not inside it.
            systemNode.appendChild(ipAddress);
            // Construct the Login elements...
            Element login = requestDocument.createElement("Login");
            Element userName = requestDocument.createElement("UserName");
            Text userNameData = requestDocument.createTextNode(user);
            userName.appendChild(userNameData);
            login.appendChild(userName);
            Element authentication = requestDocument.createElement("Authentication");
            authentication.setAttribute("type", authType);
            Text pwdData = requestDocument.createTextNode(password);
            authentication.appendChild(pwdData);
            login.appendChild(authentication);
            systemNode.appendChild(login);
            // The request holds a single Enterprise element, and a later addModule or
            // addModuleFromConfig call replaces it.
            Node duplicateEnterprise = findUniqueElement("Enterprise");
            if (duplicateEnterprise == null) {
                rootNode.appendChild(enterprise);
            }
            else {
                rootNode.replaceChild(enterprise, duplicateEnterprise);
            }
        }
        catch (DOMException error) {
            log.error("Failed to add enterprise with EID: " + enterpriseId);
            throw new WebLMException(-701,
                "Failed to add enterprise with EID: " + enterpriseId);
        }
    }

    /**
     * Builds the same Enterprise block as addModule, but takes SID, MID, address and login from
     * the configured module. Only a connectivity check may use an unconfigured module. The product
     * must already be set and enterpriseId must be non-null.
     */
    protected void addModuleFromConfig(String enterpriseId, RequestContext licenseModule) throws WebLMException {
        if ((licenseModule == null) || (requestDocument == null))
            throw new WebLMException(-700,
                "Module is invalid.");
        if((!requestType.equalsIgnoreCase("validateconnectivity")) &&
        		(!licenseModule.isConfigured()))
            throw new WebLMException(-700,
                "Module not configured. Please configure the module from 'Configure System.' ");
        
        if(! enterpriseId.equals(product.getEnterpriseId()))
        	throw new WebLMException(-700,
                "Enterprise ID is invalid.");

        // The module key becomes the SID and its title the MID. The schedule supplies the user
        // name, the Authentication text through getModule() and the auth type.
        systemId = licenseModule.getKey();
        moduleId = licenseModule.getTitle();
        this.enterpriseId = enterpriseId;
        ipAddress = licenseModule.getDescription();
        ConfigOperations tempSchedule = licenseModule.getSchedule();
        String userName = tempSchedule.getUserName();
        String password = tempSchedule.getModule();
        String authType = tempSchedule.getType();

        Element rootNode = requestDocument.getDocumentElement();
        if (rootNode == null) {
            throw new WebLMException(-701,
                "Call setRequestType() before adding elements to the request");
        }
        try {
            Element enterprise = requestDocument.createElement("Enterprise");
            enterprise.setAttribute("id", enterpriseId);
            Element systemNode = requestDocument.createElement("System");
            systemNode.setAttribute("id", systemId);
            enterprise.appendChild(systemNode);
            Element moduleNode = requestDocument.createElement("Module");
            moduleNode.setAttribute("id", moduleId);
            systemNode.appendChild(moduleNode);
            Element ipAddress = requestDocument.createElement("IPAddress");
            Text ipData = requestDocument.createTextNode(this.ipAddress);
            ipAddress.appendChild(ipData);
            systemNode.appendChild(ipAddress);
            // Construct the Login elements...
            Element loginNode = requestDocument.createElement("Login");
            Element userNode = requestDocument.createElement("UserName");
            Text userNameData = requestDocument.createTextNode(userName);
            userNode.appendChild(userNameData);
            loginNode.appendChild(userNode);
            Element authenticationNode = requestDocument.createElement("Authentication");
            authenticationNode.setAttribute("type", authType);
            Text authData = requestDocument.createTextNode(password);
            authenticationNode.appendChild(authData);
            loginNode.appendChild(authenticationNode);
            systemNode.appendChild(loginNode);
            Node duplicateEnterprise = findUniqueElement("Enterprise");
            if (duplicateEnterprise == null) {
                rootNode.appendChild(enterprise);
            }
            else {
                rootNode.replaceChild(enterprise, duplicateEnterprise);
            }
        }
        catch (DOMException error) {
            log.error("Failed to add enterprise with EID: " + enterpriseId);
            throw new WebLMException(-701,
                "Failed to add enterprise with EID: " + enterpriseId);
        }
    }

    /**
     * Certificates are matched by their type attribute, trimmed and ignoring case. So there is one
     * element per type, while different types sit side by side.
     */
    protected void addCertificate(String id, String certificate) throws WebLMException {
        if (requestDocument == null) {
            log.error("Failed to append a certificate");
            throw new WebLMException(-701,
                "Failed to append a certificate");
        }
        Element rootNode = requestDocument.getDocumentElement();
        if (rootNode == null) {
            throw new WebLMException(-701,
                "Call setRequestType() before adding elements to the request");
        }
        try {
            Element Certificate = requestDocument.createElement("Certificate");
            Certificate.setAttribute("type", id);
            Text certData = requestDocument.createTextNode(certificate);
            Certificate.appendChild(certData);
            Node duplicateCertificate = findCertificateNode(id);
            if (duplicateCertificate == null) {
                rootNode.appendChild(Certificate);
            }
            else {
                rootNode.replaceChild(Certificate, duplicateCertificate);
            }
        }
        catch (DOMException error) {
            log.error("Failed to add a certificate of type:" + id);
            throw new WebLMException(-701,
                "Failed to add a certificate of type:" + id);
        }
    }

    /**
     * The request keeps at most one PrivateKey element, and a later call replaces it.
     */
    protected void addPrivateKey(String privkey) throws WebLMException {
        if (requestDocument == null) {
            log.error("Failed to append private key");
            throw new WebLMException(-701,
                "Failed to append private key");
        }
        Element rootNode = requestDocument.getDocumentElement();
        if (rootNode == null) {
            throw new WebLMException(-701,
                "Call setRequestType() before adding elements to the request.");
        }
        try {
            Element privateKey = requestDocument.createElement("PrivateKey");
            Text pkData = requestDocument.createTextNode(privkey);
            privateKey.appendChild(pkData);
            Node duplicatePrivateKey = findUniqueElement("PrivateKey");
            if (duplicatePrivateKey == null) {
                rootNode.appendChild(privateKey);
            }
            else {
                rootNode.replaceChild(privateKey, duplicatePrivateKey);
            }
        }
        catch (DOMException e1) {
            log.error("Failed to add Private key.");
            throw new WebLMException(-701,
                "Failed to add Private key.");
        }
    }

    /**
     * The request keeps at most one Signature element, and a later call replaces it.
     */
    public void addSignature(String autograph) throws WebLMException {
        if (requestDocument == null) {
            log.error("Failed to append signature");
            throw new WebLMException(-701,
                "Failed to append signature");
        }
        Element rootNode = requestDocument.getDocumentElement();
        if (rootNode == null) {
            throw new WebLMException(-701,
                "Call setRequestType() before adding elements to the request.");
        }
        try {
            Element signature = requestDocument.createElement("Signature");
            Text sigData = requestDocument.createTextNode(autograph);
            signature.appendChild(sigData);
            Node duplicateSignature = findUniqueElement("Signature");
            if (duplicateSignature == null) {
                rootNode.appendChild(signature);
            }
            else {
                rootNode.replaceChild(signature, duplicateSignature);
            }
        }
        catch (DOMException e1) {
            log.error("Failed to add signature.");
            throw new WebLMException(-701,
                "Failed to add signature.");
        }
    }

    /**
     * When a module address is known, it overwrites the application's version before that version
     * is written. setExpirationDate then overwrites the same allocationLicenseExpiration attribute
     * with the computed date.
     */
    protected void addApplication(LicenseStore application) throws WebLMException {
        if (application == null) {
            log.error("Application is null.");
            throw new WebLMException(-700,
                "Application is null.");
        }
        if (ipAddress != null)
            application.setVersion(ipAddress);
        Element rootNode = requestDocument.getDocumentElement();
        if (rootNode == null) {
            throw new WebLMException(-701,
                "Call setRequestType() before appending apps to the request");
        }
        try {
            Element appNode = requestDocument.createElement("Application");
            appNode.setAttribute("name", application.getLicenseFile());
            appNode.setAttribute("allocationLicenseExpiration", application.getVersion());
            String tempLicFileName = setExpirationDate(appNode, application.getLicenseFile());
            // The duplicate lookup uses the license file name as it was before it is set to the
            // returned date string below. The feature loop then reads the new value.
            Node duplicateApp = findApplicationNode(application.getLicenseFile());
            if (duplicateApp == null) {
                rootNode.appendChild(appNode);
            }
            else {
                rootNode.replaceChild(appNode, duplicateApp);
            }
            application.setLicenseFile(tempLicFileName);
            Element featureNode = null, featureNameNode = null, productNode = null, relaseNode = null,
                    timeoutNode1 = null, timeoutNode2 = null;
            Text timeoutDataNode1 = null, timeoutDataNode2 = null;
            SystemSettings feature = null;
            // Each feature becomes a Feature element. Its Name comes from getAddress(), while the
            // license feature lookup uses getName().
            Iterator featureIterator = application.getAll().iterator();
            while (featureIterator.hasNext()) {
                feature = (SystemSettings)featureIterator.next();
                String featureName = feature.getAddress();
                int timeout = feature.getTimeout();

                featureNode = requestDocument.createElement("Feature");
                appNode.appendChild(featureNode);
                featureNameNode = requestDocument.createElement("Name");
                Text nameData = requestDocument.createTextNode(featureName);
                featureNameNode.appendChild(nameData);
                featureNode.appendChild(featureNameNode);

                // ProductID and Release are added only when the product, the license file and a
                // feature of that name are all found. Any missing piece just leaves them out.
                if(product != null) {
                	LicenseInfo licenseFile = product.getLicenseFile(application.getLicenseFile());
                	if(licenseFile != null) {
	                	LicenseFeature licenseFeature = licenseFile.findFeature(feature.getName());
	                	if(licenseFeature != null) {
	                		String productId = licenseFeature.getHostId();
	                		String relase = licenseFeature.getVersion();
	                		if(productId != null) {
				                productNode = requestDocument.createElement("ProductID");
				                nameData = requestDocument.createTextNode(productId);
				                productNode.appendChild(nameData);
				                featureNode.appendChild(productNode);
	                		}
                            if(relase != null) {
				                relaseNode = requestDocument.createElement("Release");
				                nameData = requestDocument.createTextNode(relase);
				                relaseNode.appendChild(nameData);
				                featureNode.appendChild(relaseNode);
                            }
	                	}
                	}
                }

                // Value1 and Value2 both carry the same timeout as a decimal string, so 30 gives
                // "30" in each.
                timeoutNode1 = requestDocument.createElement("Value1");
                timeoutDataNode1 = requestDocument.createTextNode(new Integer(timeout).toString());
                timeoutNode1.appendChild(timeoutDataNode1);
                featureNode.appendChild(timeoutNode1);
                
                timeoutNode2 = requestDocument.createElement("Value2");
                timeoutDataNode2 = requestDocument.createTextNode(Integer.toString(timeout));
                timeoutNode2.appendChild(timeoutDataNode2);
                featureNode.appendChild(timeoutNode2);
                
            }
        }
        catch (DOMException error) {
            log.error("Error while appending the app. " + application.getLicenseFile() +
                " Error=\n" + error);
            throw new WebLMException(-700,
                "Error while appending the app. " + application.getLicenseFile() +
                " Error=\n" + error);
        }
    }

    /**
     * Needs a root, the IDs set by an earlier addModule or addModuleFromConfig, and a product that
     * has a license file of this name. The expiration attribute is left empty here.
     */
    protected void addApplicationByName(String applicationName) throws WebLMException {
        Element rootNode = requestDocument.getDocumentElement();
        if (rootNode == null) {
            throw new WebLMException(-701,
                "Call setRequestType() before adding application name to the request");
        }
        if ((moduleId == null) || (systemId == null) || (enterpriseId == null)) {
            throw new WebLMException(-701,
                "add enterprise before adding application name to the request");
        }
        if (product == null) {
            throw new WebLMException(-701,
                "add product before adding application name to the request");
        }
        LicenseInfo appItem = product.getLicenseFile(applicationName);
        if (appItem == null) {
            throw new WebLMException(-701,
                "Invalid application name.");
        }
        try {
            Element appNode = requestDocument.createElement("Application");
            appNode.setAttribute("name", applicationName);
            appNode.setAttribute("allocationLicenseExpiration", "");
            // Add the application node to the request.
            Node duplicateApp = findApplicationNode(appItem.getName());
            if (duplicateApp == null) {
                rootNode.appendChild(appNode);
            }
            else {
                rootNode.replaceChild(appNode, duplicateApp);
            }
        }
        catch (DOMException error) {
            log.error("Error while appending the app. " + applicationName +
                " Error=\n" + error);
            throw new WebLMException(-700,
                "Error while appending the app. " + applicationName +
                " Error=\n" + error);
        }
    }

    public abstract void populateRequest() throws WebLMException;

    /**
     * Fills the document, serializes it with default settings, sends it and returns the raw
     * response. A serialization failure becomes -700 and nothing is sent. The response is
     * processed even when it is null.
     */
    public String buildRequest() throws WebLMException {
        if(! requestType.equalsIgnoreCase("usagequery")) {
        }
        populateRequest();
        String request = null;
        OutputStream responsStream = null;
        String response = null;
        Source source = new DOMSource(requestDocument);
        responsStream = new ByteArrayOutputStream();
        // The writer and toString() both use the platform default charset, so the text comes back
        // as written.
        Result result = new StreamResult(new OutputStreamWriter(responsStream));
        Transformer xformer;
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            xformer = factory.newTransformer();
            xformer.transform(source, result);
            request = responsStream.toString();
            // Now send the request to the plugin and get the response...
            log.debug("Sending request to plugin. Request type: " + requestType +
            	" EID: " + enterpriseId + " SID: " + systemId + " MID: " + moduleId);
            response = forwardToServer(request);

            log.debug("Received plugin response: " + response);
        }
        catch (TransformerConfigurationException tce) {
            log.error("Error in sendRequest(). Error=" + tce);
            throw new WebLMException(-700,
                "Error in sendRequest().");
        }
        catch (TransformerFactoryConfigurationError tce1) {
            log.error("Error in sendRequest(). Error=" + tce1);
            throw new WebLMException(-700,
                "Error in sendRequest().");
        }
        catch (TransformerException tce) {
            log.error("Error in sendRequest(). Error=" + tce);
            throw new WebLMException(-700,
                "Error in sendRequest().");
        }
        // Parse the response string and save the data.
        processResponse(response);
        return response;
    }

    /**
     * Serializes the request without sending it. populateRequest runs again on every call.
     */
    public String getRequestXml() throws WebLMException {
        String request = null;
        OutputStream responsStream = null;
        populateRequest();
        Source source = new DOMSource(requestDocument);
        responsStream = new ByteArrayOutputStream();
        Result result = new StreamResult(new OutputStreamWriter(responsStream));
        Transformer xformer;
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            xformer = factory.newTransformer();
            xformer.transform(source, result);
            request = responsStream.toString();
        }
        catch (TransformerConfigurationException tce) {
            log.error("Error in getRequest(). Error=" + tce);
            throw new WebLMException(-700,
                "Error in getRequest().");
        }
        catch (TransformerFactoryConfigurationError tce1) {
            log.error("Error in getRequest(). Error=" + tce1);
            throw new WebLMException(-700,
                "Error in sendRequest().");
        }
        catch (TransformerException tce) {
            log.error("Error in getRequest(). Error=" + tce);
            throw new WebLMException(-700,
                "Error in getRequest().");
        }
        return request;
    }

    /**
     * Always true here, and no code in this class calls it.
     */
    protected boolean checkLicenseStatus(String sid, String mid) {
        return true;
    }

    /**
     * This is the only place a request leaves the object, so a subclass can override it to change
     * the transport.
     */
    protected String forwardToServer(String request) {
        return dataStore.sendRequest(request);
    }

    /**
     * Needs the product to be set first.
     */
    protected SystemConfig getServerProduct() throws ConfigException{
        return dataStore.getProductConfig(product.getName());
    }

    protected ConfigManager getServer() {
        return dataStore;
    }

    /**
     * Needs the product to be set. The WebLM and IA certificates coexist because certificates are
     * keyed by type.
     */
    public void addStandardElements() throws WebLMException{
        addCertificate("WebLM", product.getWebLMCertificate());
        addCertificate("IA", product.getIACertificate());
        addPrivateKey(product.getPrivateKey());
    }
    
    /**
     * Writes the request with a DOCTYPE naming request.dtd to a temp file, parses it back with
     * validation and replaces requestDocument with the parsed copy. The relative DTD name resolves
     * against the temp folder. The temp file is removed on both paths, and a failed delete is only
     * logged.
     */
    private void validateRequestDtd() throws WebLMException{
        String requestFileName = WebLMServerConfigMgr.getWebLMServerConfig().getTempFolder() + "request.xml";
        requestFileName = WebLMServerConfigMgr.getWebLMServerConfig().getTempFolder();
        File folder = new File(requestFileName);
    	File reqXML = null;
		try {
			reqXML = File.createTempFile("request", ".xml", folder);
		} catch (IOException error) {
			log.error("Failed to create temp file in folder: " + folder);
			throw new WebLMException(-700,
					"DTD validation of request failed. error=" + error);			
		}
    	DocumentBuilderFactory factory = null;
    	try {    	    		
    		writeDocument(requestDocument, reqXML, "request.dtd");
    		factory = DocumentBuilderFactory.newInstance();
            // Ignoring element content whitespace takes effect only with a validating parser,
            // which is why validation is switched on.
            factory.setIgnoringElementContentWhitespace(true);
            factory.setValidating(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(WebLMUtils.getDOMErrorHandler());
            Document doc = builder.parse(reqXML);
            requestDocument = doc;
    	}
    	catch(Exception error) {
    		reqXML.delete();
    		throw new WebLMException(-700,
					"DTD validation of request failed. error=" + error);    		
    	}
		if(!reqXML.delete()) {
				log.error("Failed to delete temp file: " + reqXML.getAbsolutePath());
		}
    }
    
 	/**
 	 * The response is written as received, so its own DOCTYPE decides what it is checked against.
 	 * Because writeFile swallows IO errors, a failed write shows up here as a parse failure.
 	 */
 	private void validateResponseDtd(String response) throws WebLMException{
         String requestFileName = WebLMServerConfigMgr.getWebLMServerConfig().getTempFolder() + "response.xml";
         requestFileName = WebLMServerConfigMgr.getWebLMServerConfig().getTempFolder();
        File folder = new File(requestFileName);
    	File reqXML = null;
		try {
			reqXML = File.createTempFile("response", ".xml", folder);
		} catch (IOException error) {
			log.error("Failed to create temp file in folder: " + folder);
			throw new WebLMException(-700,
					"DTD validation of response failed. error=" + error);			
		}
     	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setIgnoringElementContentWhitespace(true);
         factory.setValidating(true);
    	try {    		
    		writeFile(response, reqXML);
    		DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(WebLMUtils.getDOMErrorHandler());            
            builder.parse(reqXML);
    	}
    	catch(Exception error) {
    		reqXML.delete();
    		log.error(error);
    		throw new WebLMException(-700,
					"DTD validation of response failed. error=" + error);    		
    	}
		if(!reqXML.delete()) {
				log.error("Failed to delete temp file: " + reqXML.getAbsolutePath());    		
        }
    }    
    
    // Writes the given string into the file.
    private static void writeFile(String data, File file) {
        try {
            FileWriter fw = new FileWriter(file);
            fw.write(data);
            fw.flush();
            fw.close();
        }
        catch(IOException error) { 
            log.debug(error.getMessage());
        }
    }    
    
    /**
     * The date is now plus the product's peak usage in seconds, lowered to the first feature's
     * expiration when that comes earlier. The int cast wraps for more than Integer.MAX_VALUE
     * seconds. The result is also remembered per license file name, and a later call overwrites
     * it.
     */
    private String setExpirationDate(Node applicationRoot, String licenseFileName) throws WebLMException {
        Calendar currentDate = Calendar.getInstance();
        currentDate.add(Calendar.SECOND, (int)(product.getPeakUsage()));
        Calendar tempDate = getFeatureExpiration(licenseFileName);
        if(tempDate != null) {
        	if(tempDate.before(currentDate)) {
        		log.info("Setting the expiration date to the feature expiration date in the license file.");
        		currentDate = tempDate;
        	}
        }
        // Calendar months start at 0, hence the +1. Nothing is zero-padded, so month index 2 and
        // day 5 give ".../3/5".
        String day = currentDate.get(Calendar.YEAR) + "/" +
        		(currentDate.get(Calendar.MONTH) + 1) + "/" + currentDate.get(Calendar.DATE);
    	try {
    		((Element)applicationRoot).setAttribute("allocationLicenseExpiration", day);
    		expirationDates.put(licenseFileName, day);
    	}
    	catch(DOMException error) {
			throw new WebLMException(-700,
					"Failed to add Expiration date to the Application. error=\n" + error);    		
    	}		
        return day;
    }
    
    /**
     * Only the first feature of the license file counts. An empty value, "permanent" in any case,
     * a missing file, no features or a value that does not parse as yyyy/MM/dd all mean no cap.
     */
    private Calendar getFeatureExpiration(String licFileName) {
    	LicenseInfo licenseFile = product.getLicenseFile(licFileName);
    	LicenseFeature feature = null;
    	if(licenseFile == null) {
    		return null;
    	}
    	List featureList = licenseFile.getFeatures();
    	if(featureList.isEmpty()) {
    		return null;
    	}
    	feature = (LicenseFeature)featureList.get(0); // First found feature.
    	String expiration = feature.getExpiration();
    	if(expiration.equals("") || expiration.equalsIgnoreCase("permanent")) {
    		return null;
    	}
    	try {
    		DateFormat format = new SimpleDateFormat("yyyy/MM/dd");
    		Calendar expirationDate = Calendar.getInstance();
    		expirationDate.setTime(format.parse(expiration));
    		// HOUR is the 12-hour field, but the parsed time is midnight AM and the calendar is
    		// lenient, so 23 lands at 23:00 of the same day, giving 23:59:59.
    		expirationDate.set(Calendar.HOUR, 23);  // End of the expiration day.
    		expirationDate.set(Calendar.MINUTE, 59);
    		expirationDate.set(Calendar.SECOND, 59);
    		return expirationDate;
    	}
    	catch (ParseException expErr) {
    		return null;
    	}
    }
    
    /**
     * Returns null until addApplication has run for this license file.
     */
    public String getExpirationDate(String licFileName) {
    	return (String)expirationDates.get(licFileName);
    }
    
    public Product getProductHandler() {
    	return productItem;
    }

    /**
     * The argument is a tag name and is trimmed. The search covers all descendants of the root,
     * not only its direct children. More than one match fails with -701, and no match returns
     * null.
     */
    protected Node findUniqueElement(String productName) throws WebLMException {
        if (requestDocument == null) {
            throw new WebLMException(-701,
                "Failed to add a Tag");
        }
        Element documentRoot = requestDocument.getDocumentElement();
        if (documentRoot == null) {
            throw new WebLMException(-701,
                "Failed to add a Tag");
        }
        NodeList nodes = documentRoot.getElementsByTagName(productName.trim());
        if (nodes.getLength() > 1) { // Duplicate found.
            throw new WebLMException(-701,
                "Duplicate tags found");
        }
        else if (nodes.getLength() < 1) { // Not found
            return null;
        }
        return nodes.item(0);
    }

    /**
     * Expects a root element. Types are compared trimmed and ignoring case.
     */
    private Node findCertificateNode(String certType) {
        NodeList nodes = requestDocument.getDocumentElement().getElementsByTagName("Certificate");
        if (nodes.getLength() < 1) { // Not found
            return null;
        }
        Node currentNode = null;
        for (int i = 0; i < nodes.getLength(); i++) {
            currentNode = nodes.item(i);
            NamedNodeMap attributeList = currentNode.getAttributes();
            String certificateType = XMLParser.getAttributeValue(attributeList,
                "type");
            if ((certificateType != null) && (certificateType.trim().equalsIgnoreCase(certType.trim()))) {
                return currentNode;
            }
        }
        return null;
    }

    /**
     * Expects a root element. Names are compared trimmed and ignoring case.
     */
    private Node findApplicationNode(String applicationName) {
        NodeList nodes = requestDocument.getDocumentElement().getElementsByTagName("Application");
        if (nodes.getLength() < 1) { // Not found
            return null;
        }
        Node currentNode = null;
        for (int i = 0; i < nodes.getLength(); i++) {
            currentNode = nodes.item(i);
            NamedNodeMap attributeList = currentNode.getAttributes();
            String appName = XMLParser.getAttributeValue(attributeList,
                "name");
            if ((appName != null) && (appName.trim().equalsIgnoreCase(applicationName.trim()))) {
                return currentNode;
            }
        }
        return null;
    }

	/**
	 * A failed DTD check is only logged, and processing goes on. The result is recorded according
	 * to the request type, and errors here are logged, not thrown.
	 */
	public synchronized void processResponse(String xmlString) {
		try {
			validateResponseDtd(xmlString);
		} catch(Exception dtdError) {
			log.error("Failed to validate the response.");
		}
		if (requestType.equalsIgnoreCase("allocatelicense")) {
			// Allocation results are recorded only for module "1". Other modules return without
			// any entry.
			if(! moduleId.equals("1"))
				return;
			// Save the allocation status
			try {
				product.getAllocations();

				SystemRegistry sysReg = product.getSystemRegistry();
				ProductManager enterpriseSystem = sysReg.getSystem(systemId);
				ScheduleRecord schedules = enterpriseSystem.getSchedules();
				
				// A null response is recorded as Failed. The date string is split at its first
				// space into date and time, and a string without a space throws, which is caught
				// below.
				if (xmlString == null) {
					String allocDate = WebLMUtils.getDate();
					String date = allocDate.substring(0, allocDate.indexOf(" "));
					String time = allocDate.substring(allocDate.indexOf(" ") + 1);
					schedules.addEntry("Failed", "Response is invalid.", date, time);
					return;
				}
				String status = ResponseDocument.parseCode(xmlString);
				if (status == null) {
					String allocDate = WebLMUtils.getDate();
					String date = allocDate.substring(0, allocDate.indexOf(" "));
					String time = allocDate.substring(allocDate.indexOf(" ") + 1);
					schedules.addEntry("Failed", "Response is invalid.", date, time);
					return;
				}
				else if (status.equalsIgnoreCase("0")) {
					String allocDate = WebLMUtils.getDate();
					String date = allocDate.substring(0, allocDate.indexOf(" "));
					String time = allocDate.substring(allocDate.indexOf(" ") + 1);
					schedules.addEntry("Success", ResponseDocument.parseMessage(xmlString), date, time);
					// Refresh the system to show the new count.
					enterpriseSystem.getProductInfo(moduleId).refresh();					
					saveAllocation(enterpriseSystem, true);
				}
				else { // Some error occured and update the log. 
					String allocDate = WebLMUtils.getDate();
					String date = allocDate.substring(0, allocDate.indexOf(" "));
					String time = allocDate.substring(allocDate.indexOf(" ") + 1);
					// Any other status gets the fixed message, not the message from the response.
					schedules.addEntry("Failed", "Response is invalid.", date, time);
				}
			}
			catch(Exception error) {
				log.error("Failed to save the Allocation Request status.");
			}
		}
		else if (requestType.equalsIgnoreCase("validateconnectivity")) {
			String nowTime = WebLMUtils.getDate();
			int index = nowTime.indexOf(" ");
		   	try {
		   		SystemConfig tempProduct = dataStore.getProductConfig(product.getName());
		   		RequestContext tempSystem = tempProduct.openModule(systemId, moduleId);
		   		if(tempSystem == null) {
		   			log.error("Invalid SID or MID. failed to save Validate Connectivity Request status.");
					return;		   			
		   		}
		   		ScheduleRecord schedules = tempSystem.getConfig();
		   		if(xmlString == null) {
					schedules.addEntry("Failed", "Respose is invalid",
					nowTime.substring(0, index), nowTime.substring(index + 1));					
		   		}
		   		else {
			   		String status = ResponseDocument.parseCode(xmlString);
			   		if(status == null) {
						schedules.addEntry("Failed", ResponseDocument.parseMessage(xmlString),
						nowTime.substring(0, index), nowTime.substring(index + 1));							
			   		}		   			
			   		else if (status.equalsIgnoreCase("0")) {
						schedules.addEntry("Success", ResponseDocument.parseMessage(xmlString),
						nowTime.substring(0, index), nowTime.substring(index + 1));		
			   		}
			   		else {
						schedules.addEntry("Failed", ResponseDocument.parseMessage(xmlString),
						nowTime.substring(0, index), nowTime.substring(index + 1));				   			
			   		}	
		   		}
		   	}
			catch(ConfigException error) {
				log.error("Failed to save the validate Connectivity Request status. Time:" + nowTime);
			}
		}
		else if (requestType.equalsIgnoreCase("usagequery")) {
			// Parse the Response
			try {
				// Only the first application's schedule gets the status entry. Counts are applied
				// only when the status code is "0". Applications are matched by exact license file
				// name and features by exact name.
				UsageQueryResponse uqResponce = new UsageQueryResponse(xmlString);
	            if(product.getAllocations() == null) {
	                return;
	            }                
                SystemRegistry sysReg = product.getSystemRegistry();
                if(sysReg == null) {
                    return;
                }
                sysReg.getProduct(systemId);
                ProductManager enterpriseSystem = sysReg.getSystem(systemId);
                if(enterpriseSystem == null) {
                    return;
                }
                
                LicenseServer licenseServer = enterpriseSystem.getProductInfo(moduleId);
				if(licenseServer == null) {
					return;
				}
				
				String tempStatus = null;
				ScheduleRecord schedules = null;
				Iterator iterator = licenseServer.getModules().iterator();
				if(iterator.hasNext()) {
					Application temp = (Application)iterator.next();
                    schedules = temp.getSchedules();
                    if(uqResponce.getStatusCode().equals("0"))
	                    tempStatus = "Success";
					else 
	                    tempStatus = "Failed";
	                    
					// For the allocation Statuses.
					String allocDate = WebLMUtils.getDate().trim();
					String date = allocDate.substring(0, allocDate.indexOf(" "));
					String time = allocDate.substring(allocDate.indexOf(" ") + 1);
					schedules.addEntry(tempStatus, uqResponce.getStatusMessage(), date, time);					
				}
				// Sync the SystemAllocations in the product and the ones in the response.
				// Set alloc counters.
				Application tempApplication;
				String tempAppName = null, featureName = "";
				for(Iterator appIterator = uqResponce.getApplications().iterator(); appIterator.hasNext();) {
					tempApplication = (Application)appIterator.next();
					tempAppName = tempApplication.getName();
					String tempFeature = null;
					SystemSettings featureItem = null;
					LicenseStore application = null;
					OperationStatus feature = null;
					boolean appfound = false;
					if(licenseServer != null) {
						for(Iterator naIterator = licenseServer.getAllSystems().iterator(); naIterator.hasNext();) {
							application = (LicenseStore)naIterator.next();
							if(application.getLicenseFile().equals(tempAppName)) {
								appfound = true;
								tempFeature = application.getLicenseFile();
								break;
							}
						}
					}
					if(appfound) {
						if(application == null) {
							log.error("Failed to locate application: " + tempAppName + " in the product: " +
							 product.getName());
							continue;
						}
						// Cannot set the feature counts if the status is Failed.
						if(uqResponce.getStatusCode().equals("0"))
						{
							for(Iterator featIterator = tempApplication.getFeatures().iterator(); featIterator.hasNext();) {
								feature = (OperationStatus)featIterator.next();
								featureName = feature.getProductId();
								tempFeature = null;
								featureItem = null;
								for(Iterator appFeatIterator = application.getAll().iterator(); appFeatIterator.hasNext();) {
									featureItem = (SystemSettings)appFeatIterator.next();
									if(featureItem.getName().equals(featureName)) {
										tempFeature = featureItem.getName();
										break;
									}
								}
								if(tempFeature != null) {
									OperationStatus featureEntry = application.createEntry(tempFeature);
									if(featureEntry == null) {
										log.error("Failed to locate feature: " + tempFeature + " in application: " +
										tempAppName + " in the product: " + product.getName());
										continue;
									}
									// Counts are added under the local feature's port, then
									// application.load() runs once per matched application.
									featureEntry.addCount(featureItem.getPort(), feature.getType(),
									feature.getCount());
								}
							}
							application.load();
						}
					}
				}		
			}
			catch(Exception exp) {
				log.error("Failed to save the Usage Query Request status.");
			}
		}
		else {
			log.error("Unknown request type found: " + requestType);
		}
	}
	
	/**
	 * Errors here are logged and never passed on to processResponse.
	 */
	private void saveAllocation(ProductManager system, boolean status) {
		try {
			system.setEnabled(status);
		}
		catch(Exception e) {
			log.error("Failed to save system allocation into a file. SID: " + system.getVersion());	
		}
	}

    public void setRequestId(int id) {
        requestId = id;
    }

    public int getRequestId() {
        return requestId;
    }

    public String getNote() {
        return note;
    }

    /**
     * Sets the text of the Notes element of the request; the note given to
     * the constructor (the client id) stays as it is.
     */
    public void setNote(String text) throws WebLMException {
        // Before processRequestType this fails with -701, and with no Notes element it does
        // nothing.
        Node notes = findUniqueElement("Notes");
        if (notes != null)
            notes.setTextContent(text);
    }

  /**
   * Writes the document indented, with an XML declaration, standalone="no" and a DOCTYPE whose
   * SYSTEM id is dtd, for DTD validation. XMLParser.cleanDocument runs on it first.
   */
  public synchronized void writeDocument(Document doc, File currFile, String dtd)
      throws Exception {
    XMLParser.cleanDocument(doc);
    // Prepare the DOM document for writing
    Source source = new DOMSource(doc);
    TransformerFactory transFactory = null;
    Transformer xformer = null;
    PrintWriter fileWriter = null;
    StreamResult result = null;
    try {
      transFactory = TransformerFactory.newInstance();
      xformer = transFactory.newTransformer();
      // Properties for "clean look"...
      xformer.setOutputProperty(OutputKeys.INDENT, "yes");
      xformer.setOutputProperty(OutputKeys.VERSION, "1.0");
      xformer.setOutputProperty(OutputKeys.METHOD, "xml");
      xformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      xformer.setOutputProperty(OutputKeys.STANDALONE, "no");
      // DOCTYPE declaration
      xformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, dtd);
      // With xml declaration
      xformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
      fileWriter = new PrintWriter(new FileWriter(currFile));
      result = new StreamResult(fileWriter);
      xformer.transform(source, result);
      fileWriter.close();
    }
    catch (Exception error) {
      throw (error);
    }
  }

  /**
   * Returns null if the conversion fails, after printing the stack trace.
   */
  public String toString(){
    String docString = null;
    try{
      docString = WebLMUtils.DocToString(requestDocument, null);
    }catch(Exception e){
      e.printStackTrace();
    }
    return (docString);
  }
}
