/*
 * Models a master product: a license that groups applications, each with features, under one
 * enterprise ID and a list of systems with modules. Construction loads a plugin jar named after
 * the product and, for type "master" only, creates the synchronized application map; parseXml then
 * fills in the enterprise ID, systems, applications, certificates and information from the license
 * XML. When a new license replaces this one, isReplacementValid checks generation date, feature
 * expiry and then capacity against the current allocations from the SystemRegistry.
 * pruneAllocations then removes configuration and allocations the new license no longer covers.
 * Allocation, configuration, registry and periodic-operation helpers are created lazily and cached
 * in fields.
 */
package com.jaltatia.weblm.product;

import com.jaltatia.weblm.ewl.plugin.IWebLMPlugin;
import com.jaltatia.weblm.ewl.security.PluginLoader;
import com.jaltatia.weblm.license.LicenseFile;
import com.jaltatia.weblm.license.XmlConstants;
import com.jaltatia.weblm.config.XMLParser;
import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.service.ConfigException;
import com.jaltatia.weblm.service.EnterpriseAllocation;
import com.jaltatia.weblm.service.EnterpriseConfig;
import com.jaltatia.weblm.service.LicenseServer;
import com.jaltatia.weblm.service.LicenseStore;
import com.jaltatia.weblm.service.PeriodicOperation;
import com.jaltatia.weblm.service.ProductInfo;
import com.jaltatia.weblm.service.ProductManager;
import com.jaltatia.weblm.service.SystemConfig;
import com.jaltatia.weblm.service.SystemRegistry;
import com.jaltatia.weblm.service.SystemSettings;
import com.jaltatia.weblm.service.WebLMException;
import com.jaltatia.weblm.service.WebLMManager;
import com.jaltatia.weblm.util.WebLMServerConfigMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A Product that groups together multiple Applications.
 */
public class MasterProduct extends Product implements XmlConstants {
	private static AppLogger log = AppLogger.getLogger("MasterProduct");

	/**
	 * Application LicenseInfo objects keyed by their name. The map is synchronized for type
	 * "master" and null for any other type; when it is null, addApplication ignores its input and
	 * getApplication returns null.
	 */
	private final Map applications;

	/**
	 * Set from the Enterprise element's id attribute. isCapacityValid requires the old and new
	 * licenses to carry equal values.
	 */
	private String enterpriseId = null;

	/**
	 * WebLMSystem entries in the order they were parsed. Duplicates are not filtered, and
	 * getSystem returns the first equal entry.
	 */
	private ArrayList systems = null;

	private IWebLMPlugin plugin = null;

	private String webLMCertificate;

	private String iaCertificate;

	/**
	 * Text of the last Information element parsed; getPrivateKey returns this same value.
	 */
	private String information;
			
	/**
	 * Created together with licenseCapacity in getLicenseFileHandler; licenseCapacity is the
	 * registry that this handler returns for enterpriseId.
	 */
	private EnterpriseAllocation licenseFileHandler = null;
	
	private SystemRegistry licenseCapacity = null;
	
	/**
	 * allocations, configurationStore and periodicOperationStatus are each built on first request
	 * by their getters and then reused.
	 */
	private EnterpriseConfig allocations = null;

	private SystemConfig configurationStore = null;

	private PeriodicOperation periodicOperationStatus = null;

	/**
	 * Constructs a MasterProduct.
	 */
	public MasterProduct(String name, String version, long timestamp,
			String master, File folder, String type) throws WebLMException {
		super(name, version, timestamp, master, folder, type);

		// The plugin is loaded before the map is created, so a WebLMException from loading aborts
		// construction.
		loadPlugin(name);

		// The type comparison ignores case, so "Master" or "MASTER" also gets an application map.
		if (type.equalsIgnoreCase("master")) {
			applications = Collections.synchronizedMap(new HashMap());
		} else {
			applications = null;
		}

		systems = new ArrayList();
	}

	/**
	 * Builds the jar path by plain concatenation with no separator added, so the configured plugin
	 * folder must already end with one. For a folder "/opt/plugins/" and the name "ABC", the path
	 * is "/opt/plugins/ABCWebLMPlugin.jar". The loaded plugin replaces any previous one.
	 */
	public void loadPlugin(String name) throws WebLMException {
		ProductInfo config = WebLMServerConfigMgr.getWebLMServerConfig();
		StringBuffer fileName = new StringBuffer().append(config.getPluginFolder())
				.append(name).append("WebLMPlugin.jar");

		plugin = PluginLoader.getInstance().loadPlugin(fileName.toString());
	}

	/**
	 * Adds an application to the product.
	 * 
	 * @param application
	 *            An application.
	 */
	public void addApplication(LicenseInfo application) {
		// Names are map keys, so adding a second application with the same name replaces the
		// first.
		if (applications != null) {
			applications.put(application.getName(), application);
		}
	}

	/**
	 * Returns an application from the product.
	 * 
	 * @param name
	 *            The name of the application to return.
	 * @return The application or <b>null</b> if not found.
	 */
	public LicenseInfo getApplication(String name) {
		if (applications != null) {
			return (LicenseInfo) applications.get(name);
		} else {
			return null;
		}
	}

	public LicenseInfo getLicenseFile(String name) { return getApplication(name); }

	/**
	 * Returns an array list of WebLMSystems.
	 * 
	 * @return An array list of WebLMSystems.
	 */
	public ArrayList getSystems() {
		// Returns the live list, not a copy, so callers that add to it change this product's
		// systems.
		return systems;
	}

	/**
	 * Returns a system from the product.
	 * 
	 * @param sid
	 *            The SID of the system to return.
	 * @return The system or <b>null</b> if not found.
	 */
	public WebLMSystem getSystem(String sid) {
		if (sid == null) {
			log
					.error("Error occurred in MasterProduct.getSystem() as null SID is passed to getSystem().");
			throw new IllegalArgumentException("Null sid passed to getSystem()");
		}

		// Looks up by building a probe with the same SID. ArrayList.indexOf compares with equals,
		// so the match depends on WebLMSystem equality and yields the first equal entry.
		WebLMSystem system = new WebLMSystem(sid);
		int index = systems.indexOf(system);

		if (index < 0) {
			return null;
		} else {
			return (WebLMSystem) systems.get(index);
		}
	}

	/**
	 * Returns all the applications of the product.
	 * 
	 * @return A collection of applications.
	 */
	public Collection getApplications() {
		// Returns a read-only view backed by the live map, so later additions show through it.
		return Collections.unmodifiableCollection(applications.values());
	}

	public Collection getLicenseFiles() { return getApplications(); }

	public IWebLMPlugin getPlugin() {
		return plugin;
	}

	/**
	 * Returns the Enterprise ID.
	 * 
	 * @return The Enterprise ID.
	 */
	public String getEnterpriseId() {
		return enterpriseId;
	}

	/**
	 * Sets the Enterprise ID.
	 * 
	 * @param enterpriseId
	 *            The new enterprise ID.
	 */
	public void setEnterpriseId(String enterpriseId) {
		this.enterpriseId = enterpriseId;
	}

	/**
	 * Adds a system to the product.
	 */
	public void addSystem(WebLMSystem system) {
		// instanceof is false for null, so a null system is dropped. The same system may be added
		// more than once.
		if (system instanceof WebLMSystem) {
			systems.add(system);
		}
	}

	public String getIaCertificate() {
		return iaCertificate;
	}

	public String getIACertificate() { return getIaCertificate(); }

	public String getInformation() {
		return information;
	}

	public String getPrivateKey() { return getInformation(); }

	public String getLocation() { return getVersion(); }

	public String getWebLMCertificate() {
		return webLMCertificate;
	}

	public void setIaCertificate(String certificate) {
		iaCertificate = certificate;
	}

	public void setInformation(String info) {
		information = info;
	}

	public void setWebLMCertificate(String certificate) {
		webLMCertificate = certificate;
	}
	
	/**
	 * Created on the first call for this product's name and then cached. A ConfigException from
	 * construction leaves the field null, so the next call tries again.
	 */
	public EnterpriseConfig getAllocations() throws ConfigException {
		if (allocations == null) {
			allocations = new EnterpriseConfig(name);
		}
		return allocations;
	}
	
	/**
	 * Follows the same lazy pattern as getAllocations, built from the WebLMManager singleton and
	 * the product name.
	 */
	public SystemConfig getConfigurationStore() throws ConfigException {
		if (configurationStore == null) {
			configurationStore = new SystemConfig(
					WebLMManager.getInstance(), name);
		}
		return configurationStore;
	}	
	
	public SystemRegistry getSystemRegistry() { return getLicenseCapacity(); }

	/**
	 * Returns the cached registry, first trying to create the handler when either the handler or
	 * the registry is missing. Any exception raised while doing so is discarded, so the result can
	 * be null and callers check for that, as isCapacityValid does.
	 */
	public SystemRegistry getLicenseCapacity(){
               boolean getHandler = false;
     
               if(licenseFileHandler == null){ 
                               getHandler = true;
               }else{
                               if(licenseCapacity == null)   
                                               getHandler = true; 
               }
         
               if(getHandler == true){
                               try{
                                               licenseFileHandler = getLicenseFileHandler();                    
                               }catch(Exception e){                          
                               }                        
               }  
               return licenseCapacity;
	}
	
	/**
	 * Builds the EnterpriseAllocation once and, in the same step, asks it for the registry of the
	 * current enterpriseId, so the registry reflects the enterprise ID in place at the first call.
	 * Later calls return the cached handler without refreshing licenseCapacity.
	 */
	public EnterpriseAllocation getLicenseFileHandler() throws Exception {
        if (licenseFileHandler == null) {
            licenseFileHandler = new EnterpriseAllocation(
                WebLMManager.getInstance(), this);
            licenseCapacity = licenseFileHandler.getProduct(enterpriseId);
        }
        return licenseFileHandler;
    }

	/***
	 * Parse the master product xml file to extract the master product related
	 * information: the enterprise id with its systems and modules, the
	 * applications with their features, the certificates and the information.
	 */
	public void parseXml(Element master) {

		// An enterprise or system error is only logged. Applications and certificates are still
		// parsed, and systems read before the failing one stay in the list.
		try {
			parseEnterpriseId(master);
		} catch (WebLMException e) {
			log.error(new StringBuffer().append("Error occurred while parsing enterprise for Master Product, ")
                                        .append(getName()).append(". Error message is:\n").append(e).toString());
		}
		parseApplications(master);
		parseCertificates(master);
	}

	/***
	 * Extract the enterprise id from the master product XML file. The structure
	 * of this part of the XML file is as follows:
	 * 
	 * <Enterpise id="enterpriseid1"> <System id="sid1"> <Module id="mid1" /> ...
	 * </System> ... <System id="sid2"> <Module id="mid1" /> <Module id="mid2" />
	 * <Module id="mid3" /> </System> </Enterprise>
	 * 
	 */
	private void parseEnterpriseId(Element master)
        throws WebLMException {
                Element enterprise = XMLParser.getUniqueElement(master,
                                "Enterprise");
                setEnterpriseId(enterprise.getAttribute("id"));
                parseSystems(enterprise);
	}

	/***
	 * Extract the systems element from the master product xml file and retrieve
	 * the system id and module id to create and populate attributes for the
	 * MasterProduct object.
	 * 
	 */
	private void parseSystems(Element enterprise) throws WebLMException {
		Element system;
		Element module;
		WebLMSystem sys;
		String sid;
		String mid;
		NodeList nList;
		// getElementsByTagName searches all descendants, so System elements at any depth below
		// Enterprise are included, in document order.
		nList = enterprise.getElementsByTagName("System");
		for (int i = 0; i < nList.getLength(); i++) {
			system = (Element) nList.item(i);
			sid = system.getAttribute("id");
			sys = new WebLMSystem(sid);
			// The system is added before its modules are checked. A system rejected below for
			// lacking a primary module therefore remains in the list, and the systems after it are
			// not read.
			addSystem(sys);

			NodeList mlist = system.getElementsByTagName("Module");
			for (int j = 0; j < mlist.getLength(); j++) {
				module = (Element) mlist.item(j);
				mid = module.getAttribute("id");
				sys.addModule(new Module(sid, mid));
			}
			// A null primary module after all of the system's modules have been added aborts
			// parsing with code -700.
			if (sys.getPrimaryModule() == null) {
			    log.error(new StringBuffer().append("Error occurred while retrieving the module information for Master product, ")
                        .append(getName()).append(". WebLM System ").append(sid)
                        .append(" does not contain a main module.").toString());
				throw new WebLMException(
						-700,
						new StringBuffer().append("WebLM System ").append(sid)
								.append(" does not contain a main module.")
								.toString());
			}
		}
	}

	/***
	 * Extract the applications from the master product xml files and create and
	 * populate the attributes for each application objects. Also, extract the
	 * information for each features of each application and store them in the
	 * correct fields.
	 * 
	 */
	private void parseApplications(Element master) {
		LicenseInfo application;
		LicenseFeature feature;
		NodeList featureList;
		Element fApp;
		String name;
		String dname;
		String alDuration;

		NodeList appList = master.getElementsByTagName("Application");

		for (int i = 0; i < appList.getLength(); i++) {
			fApp = (Element) appList.item(i);
			alDuration = fApp.getAttribute("allocationLicenseDuration");
			// Only the first Name and DisplayName descendants are read, and their text is trimmed.
			name = XMLParser.getTextValue((Element) fApp.getElementsByTagName(
					"Name").item(0)).trim();
			dname = XMLParser.getTextValue((Element) fApp.getElementsByTagName(
					"DisplayName").item(0)).trim();

			application = new LicenseInfo(name, dname, alDuration);
			// The application is added before its features are read, so the map entry is the same
			// object that the loop below fills.
			addApplication(application);

			featureList = fApp.getElementsByTagName("Feature");

			if (featureList.getLength() < 1) {
				continue;
			}

			for (int j = 0; j < featureList.getLength(); j++) {
				// createFeature is passed a null second argument and false. A null result means
				// the node yielded no feature, and that node is skipped rather than failing the
				// parse.
				feature = LicenseFile.createFeature(featureList.item(j), null,
						false);
				if (feature != null) {
					application.addFeature(feature);
				}
			}
		}
	}

	/***
	 * Extract the webLM & IAcertificates and information.
	 * 
	 */
	private void parseCertificates(Element master) {
		
		NodeList certificateList = master
				.getElementsByTagName("Certificate");
		Element certificate;
		String type;
		String cert;
		// Certificate type matches ignore case. Other types are ignored, and a later certificate
		// of the same type overwrites an earlier one.
		for (int i = 0; i < certificateList.getLength(); i++) {
			certificate = (Element) certificateList.item(i);
			type = certificate.getAttribute("type");
			cert = XMLParser.getTextValue(certificate).trim();
			if (type.equalsIgnoreCase("WebLM"))
				setWebLMCertificate(cert);
			else if (type.equalsIgnoreCase("IA"))
				setIaCertificate(cert);
		}

		NodeList information = master.getElementsByTagName("Information");

		// Each Information element overwrites the previous one, so only the last in document order
		// is kept.
		for (int i = 0; i < information.getLength(); i++) {
			setInformation(XMLParser.getTextValue((Element) information.item(i))
					.trim());
		}
	}
	
	/**
	 * Validate imported master product license file.
	 */
	public void validateLicense() throws WebLMException {        
        // The checks run in order, generation date first and then expiry, so a license that fails
        // both reports the date error.
        if (!isGenerationDateValid(this)) {
            log.error("Generation date of new license file for Master product " +
                        "is later than the current date on the WebLM server.");
            throw new WebLMException(
    				-700,
    				"Generation date of new license file for Master product is later " +
    				"than the current date on the WebLM server.");

        }
       
        if (!checkFeaturesNotExpired(this)) {
            log.error("License has already expired for Master product.");
            throw new WebLMException(
                    -700,
                    "License has already expired.");
        }
	}
	
	public PeriodicOperation getPeriodicOperation() throws Exception { return getPeriodicOperationStatus(); }

	public PeriodicOperation getPeriodicOperationStatus() throws Exception {
        if (periodicOperationStatus == null) {
            periodicOperationStatus = new PeriodicOperation(this);
        }
        return periodicOperationStatus;
    }
	
	/***
	 * Determines if this replacement is valid.
	 * 
	 */
	public boolean isReplacementValid(LicenseFile license) throws WebLMException {
		// Only a MasterProduct replacement is checked; any other product type is accepted at once.
		Product product = license.getProduct();

		if (!(product instanceof MasterProduct)) {
			return true;
		}

		MasterProduct sproduct = (MasterProduct) product;

		// license-valid-date
		if (!isGenerationDateValid(sproduct)) {
            log.error("Generation date of new license file for Master product " +
            		"is later than the current date on the WebLM server.");
			throw new WebLMException(
					-700,
					"Generation date of new license file for Master product is later " +
					"than the current date on the WebLM server.");
		}

		// check license feautre expiration dates
		if (!checkFeaturesNotExpired(sproduct)) {
            log.error("License has already expired for Master product.");
			throw new WebLMException(
					-700,
					"License has already expired.");
		}

		// Capacity is checked last. isCapacityValid throws on most failures itself and returns
		// false only when no current registry is available, so this method returns true or throws.
		if (!isCapacityValid(sproduct)) {
			throw new WebLMException(
					-700,
					new StringBuffer().append("New license capacity")
							.append(" is not sufficient.").toString());
		}
		
		return true;
	}
	
	/**
	 * Determines if this replacement has enough capacity.
	 * 
	 * @param sproduct -
	 *            Server product with new license file.
	 */
	private boolean isCapacityValid(MasterProduct sproduct)
			throws WebLMException {

	    try {
	        // The enterprise IDs must match exactly, including case.
	        if (!getEnterpriseId().equals(sproduct.getEnterpriseId())) {
	            log.error(new StringBuffer().append("Error occurred while installing the license ")
	                    .append("file for Master product.").append(getName())
	                    .append(". Old enterprise id is: ")
	                    .append(getEnterpriseId()).append(" & new enterprise id is: ")
	                    .append(sproduct.getEnterpriseId()).toString());
	            throw new WebLMException(
	                    -700,
	                    new StringBuffer().append("Enterprise ID mismatch.")
	                            .append(" Failed to install new license file.")
	                            .toString());
	        }

	        // Current allocations come from the registry. If the registry cannot be obtained, the
	        // replacement is rejected without an exception.
	        SystemRegistry oldProductCapicity = getLicenseCapacity();
	        if(oldProductCapicity == null){
	            return false;
	        }

	        Collection newSystemList = sproduct.getSystems();
	        Collection oldSystemList = oldProductCapicity.getAllSystems();

	        Iterator i2;
	        Iterator i4;
	        SystemSettings f2;
	        ProductManager sys;
	        LicenseStore app;
	        ArrayList features;
	        Collection newAppList;

	        // Walks the old systems, then the applications of product info "1" in each system,
	        // then each application's features. Only parts with a feature whose port is above zero
	        // are checked, and each must appear in the new license with enough count. The SID of
	        // an old system is taken from getVersion().
	        for (Iterator i = oldSystemList.iterator(); i.hasNext();) {
	            sys = (ProductManager) i.next();
	            if (isSystemAllocated(sys)) {
	                if (containsSystem(sys.getVersion(), newSystemList.iterator())) {
	                    i2 = sys.getProductInfo(
	                            "1")
	                            .getAllSystems().iterator();
	                    newAppList = sproduct.getApplications();
	                    while (i2.hasNext()) {
	                        app = (LicenseStore) i2.next();
	                        if (isApplicationAllocated(app)) {
	                            if (containsApplication(app.getLicenseFile(), newAppList.iterator())) {
	                                i4 = app.getAll().iterator();
	                                // findApplication cannot return null here, because
	                                // containsApplication has just found the same name in the same
	                                // collection.
	                                features = findApplication(app.getLicenseFile(),
	                                        newAppList.iterator()).getFeatures();
	                                while (i4.hasNext()) {
	                                    f2 = (SystemSettings) i4.next();
	                                    if (isFeatureAllocated(f2)) {
	                                        // The usage passed in is the registry's allocated
	                                        // count for this application and feature. For example,
	                                        // a count of 7 against a new total of 5 fails the
	                                        // replacement.
	                                        if (!isFeatureWithinCapacity(f2, features,
	                                        		oldProductCapicity.countAllocated(app.getLicenseFile(), f2.getName()))) {
	                                            log.error(new StringBuffer().append("Feature: ")
	                                                            .append(f2.getAddress())
	                                                            .append(" is in use in the application: ")
	                                                            .append(app.getLicenseFile()).append(" for product: ")
	                                                            .append(getName())
	                                                            .append(" This feature is not ")
	                                                            .append("available or not having enough licenses in the new ")
	                                                            .append("license file.").toString());
	                                            throw new WebLMException(
	                                                    -700,
	                                                    new StringBuffer()
	                                                            .append("Feature: ")
	                                                            .append(f2.getAddress())
	                                                            .append(" is in use in the application: ")
	                                                            .append(app
	                                                                    .getLicenseFile())
	                                                            .append(" This feature is not available ")
	                                                            .append("or not having enough licenses in the new license file.")
	                                                            .toString());
	                                        }
	                                    }
	                                }
	                            } else {
	                                log.error(new StringBuffer().append("Application: ")
	                                                .append(app.getLicenseFile())
	                                                .append(" for product: ")
	                                                .append(getName())
	                                                .append("is in use. This application is not available in the new license.")
	                                                .toString());
	                                throw new WebLMException(
	                                        -700,
	                                        new StringBuffer().append("Application: ")
	                                                .append(app.getLicenseFile())
	                                                .append("is in use. This application is not available in the new license.")
	                                                .toString());
	                            }
	                        }
	                    }
	                } else {
	                    log.error(new StringBuffer().append("System: ")
	                                    .append(sys.getVersion())
	                                    .append(" for product: ")
	                                    .append(getName())
	                                    .append("is in use. This system is not available in the new license.")
	                                    .toString());
	                    throw new WebLMException(
	                            -700,
	                            new StringBuffer()
	                                    .append("System: ")
	                                    .append(sys.getVersion())
	                                    .append("is in use. This system is not available in the new license.")
	                                    .toString());
	                }
	            }
	        }

	        // Pruning runs only after every allocated system, application and feature has passed
	        // the checks above.
	        pruneAllocations(oldProductCapicity,sproduct);

	        return true;
	    }
	    catch (Exception e) {
            // This also catches the WebLMExceptions thrown above, so any exception reaches the
            // caller as one -700 exception whose text embeds the original.
            log.error(new StringBuffer().append("Exception occurred in MasterProduct.isCapacityValid(). Exception ")
                    .append("message is:\n").append(e).toString());
	        throw new WebLMException(
	                -700,
	                new StringBuffer().append(" Failed to install new license file. Exception=")
	                        .append(e).toString());
	    }
	}
	
	/**
	 * Removes what the new license no longer covers: configuration for systems and modules it
	 * lacks, the system and module allocations it lacks, and applications it lacks. Unallocated
	 * features that fail the capacity check are passed to validate. The capacity registry is
	 * refreshed once at the end, and only if something changed.
	 */
	private void pruneAllocations(SystemRegistry old, MasterProduct sproduct)
			throws ConfigException, WebLMException {

		boolean changed = false;

		Iterator os = old.getAllSystems().iterator();
		Collection systemArray = sproduct.getSystems();

		WebLMSystem system;
		LicenseInfo application;
		ArrayList features;
		Iterator j;
		Iterator k;
		String sid;
		String mid;
		ProductManager sys;

		SystemConfig sysConfig = getConfigurationStore();

		PeriodicOperation po = null;
		try {
			po = getPeriodicOperationStatus();
		} catch (Exception e) {
			log.error("Could not get PeriodicOperationStatus object.");
		}

		while (os.hasNext()) {
			sys = (ProductManager) os.next();

			// The SID of each registry system is read from getVersion().
			sid = sys.getVersion();

			system = sproduct.getSystem(sid);

			// The instanceof test also covers the null that getSystem returns for an unknown SID.
			if (!(system instanceof WebLMSystem)) {
				log.info(new StringBuffer().append(
						"Deleting system configuration for SID: ")
						.append(sid).toString());
				sysConfig.deleteSystem(sid);
			}

			// A system missing from the new license is saved, reported to periodic operations and
			// skipped, so its modules are not visited.
			if (!containsSystem(sys.getVersion(), systemArray.iterator())) {
				log.info(new StringBuffer().append(
						"Deleting system allocation: ").append(sid)
						.toString());
				sys.save();
				changed = true;
				po.removeSystem(sid);
				continue;
			}

			Collection jList = sys.listProducts();
			for (j = jList.iterator(); j.hasNext();) {
				LicenseServer module = (LicenseServer) j.next();

				mid = module.getName();

				// getModule's result is null-tested through instanceof. The module configuration
				// is deleted when the new system lacks that MID.
				if (!(system.getModule(mid) instanceof Module)) {
					log.info(new StringBuffer().append(
							"Deleting module configuration for MID: ").append(
							mid).toString());
					sysConfig.deleteModule(sid, mid);
				}

				// A module missing from the new system is saved, reported to periodic operations
				// and skipped, so its applications are not visited.
				if (!containsModule(module.getName(), system.getModules())) {
					log.info(new StringBuffer().append(
							"Deleting module allocation: ").append(sid)
							.toString());
					module.save();
					changed = true;
					po.removeModule(sid, mid);
					continue;
				}

				Collection appList = module.getAllSystems();
				for (k = appList.iterator(); k.hasNext();) {
					LicenseStore app = (LicenseStore) k.next();

					// Applications are matched by the license-file name held in the store. An
					// application absent from the new product is cleared, and its features are not
					// visited.
					application = sproduct.getApplication(app.getLicenseFile());
					if (!(application instanceof LicenseInfo)) {
						log.info(new StringBuffer().append(
								"Deleting application allocation: ")
								.append(app.getLicenseFile()).append(
										" from system: ").append(sid)
								.toString());
						app.clear();
						changed = true;
						continue;
					}

					for (Iterator f = app.getAll().iterator(); f.hasNext();) {
						SystemSettings feat = (SystemSettings) f.next();
						features = application.getFeatures();

						if (!isFeatureAllocated(feat)) {
							if (!isFeatureWithinCapacity(feat, features,
									old.countAllocated(app.getLicenseFile(), feat.getName()))) {
								log.info(new StringBuffer().append(
												"Deleting the feature allocation: ")
												.append(feat.getAddress())
												.append(" from application: ")
												.append(app.getLicenseFile())
												.append(" from system: ")
												.append(sid).toString());
								feat.validate();
								changed = true;
							}
						}
					}
				}
			}
		}

		// The refresh goes through getLicenseCapacity, the same cached registry that
		// isCapacityValid passes in as old.
		if (changed) {
			getLicenseCapacity().refresh();
		}
	}
	
	/**
	 * Looks for the first new feature whose name equals the allocated feature's address, and
	 * accepts it when its total count is at least currentUsage. A total of 10 with usage 7 gives
	 * true, usage 12 gives false, and a missing feature gives false. The break keeps f pointing at
	 * the match; when nothing matches, f is not used.
	 */
	private boolean isFeatureWithinCapacity(SystemSettings feat,
			ArrayList features, int currentUsage) {
		int i;
		boolean featureFound = true;
		boolean featuresFound = false;
		LicenseFeature f = null;

		for (i = 0; i < features.size(); i++) {
			f = (LicenseFeature) features.get(i);
			if (f.getFeatureName().equals(feat.getAddress())) {
				featuresFound = true;
				break;
			}
		}
		if (featuresFound) {
			if (f.getTotalCount() >= currentUsage) {
				return featureFound;
			} else {
				featureFound = false;
			}
		} else {
			featureFound = false;
		}

		return featureFound;
	}
	
	/**
	 * A feature counts as allocated when its port value is above zero; zero or a negative value
	 * means unallocated.
	 */
	private boolean isFeatureAllocated(SystemSettings feat) {
		boolean featureFound = false;
		if (feat.getPort() > 0) {
			featureFound = true;
		}
		return featureFound;
	}
	
	/**
	 * Returns the first application with that exact name, or null if none matches or the iterator
	 * is null. It consumes the iterator up to the match.
	 */
	private LicenseInfo findApplication(String applicationId, Iterator j) {
		if (j == null) {
			return null;
		}

		LicenseInfo application = null;
		LicenseInfo fApp = null;
		while (j.hasNext()) {
			fApp = (LicenseInfo) j.next();
			if (fApp.getName().equals(applicationId)) {
				application = fApp;
				return application;
			}
		}
		return application;
	}
	
	/**
	 * Consumes the iterator up to the first exact name match, so callers pass a fresh iterator
	 * each time, as isCapacityValid does.
	 */
	private boolean containsApplication(String applicationId, Iterator i) {
		boolean result = false;
		while (i.hasNext()) {
			if (((LicenseInfo) i.next()).getName().equals(applicationId)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * True when any feature in the store has a port above zero, the same test as
	 * isFeatureAllocated.
	 */
	private boolean isApplicationAllocated(LicenseStore app)
			throws WebLMException {
		boolean featureFound = false;
		Iterator k = (app.getAll()).iterator();
		while (k.hasNext()) {
			SystemSettings feat = (SystemSettings) k.next();
			if (feat.getPort() > 0) {
				featureFound = true;
				break;
			}
		}
		return featureFound;
	}
	
	/**
	 * Determines whether a system belongs to a product.
	 * 
	 * @param sid -
	 *            A system id.
	 * @param newSystemList -
	 *            An Iterator of systems.
	 * 
	 * @return <b>true</b> - The product contains the system.
	 */
	private boolean containsSystem(String sid, Iterator newSystemList) {
		// Compares each WebLMSystem's SID exactly with the given SID; an empty iterator gives
		// false.
		boolean result = false;

		while (newSystemList.hasNext()) {
			if (((WebLMSystem) newSystemList.next()).getSid().equals(sid)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Matches a module by its exact MID; an empty list gives false.
	 */
	private boolean containsModule(String moduleId, ArrayList moduleList) {
		boolean result = false;

		Iterator j;
		Module module;

		for (j = moduleList.iterator(); j.hasNext();) {
			module = (Module) j.next();
			if (module.getMid().equals(moduleId)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * True as soon as any feature of any application under product info "1" has a port above zero.
	 * A system with no applications counts as unallocated.
	 */
	private boolean isSystemAllocated(ProductManager sys)
			throws WebLMException {

		Iterator j = sys.getProductInfo("1")
				.getAllSystems().iterator();

		LicenseStore app;
		SystemSettings feat;
		Iterator k;

		while (j.hasNext()) {
			app = (LicenseStore) j.next();
			k = app.getAll().iterator();
			while (k.hasNext()) {
				feat = (SystemSettings) k.next();
				if (feat.getPort() > 0) {
					return true;
				}
			}
		}

		return false;
	}
	
	/**
	 * Checks every feature of every application in map order and throws -700 naming the first
	 * expired feature, so it only ever returns true.
	 */
	private boolean checkFeaturesNotExpired(MasterProduct sproduct)
			throws WebLMException {
		ArrayList features;
		LicenseFeature feat;

		for (Iterator j = sproduct.getApplications().iterator(); j.hasNext();) {
			features = ((LicenseInfo) j.next()).getFeatures();
			for (int i = 0; i < features.size(); i++) {
				feat = (LicenseFeature) features.get(i);
				if (feat.isExpired()) {
				    log.error(new StringBuffer().append("Feature: ").append(feat.getFeatureName())
                            .append(" of Master product, ").append(sproduct.getName())
                            .append(" has expired.").toString());
					throw new WebLMException(
							-700,
							new StringBuffer().append("Feature: ").append(
									feat.getFeatureName()).append(
									" has expired.").toString());
				}
			}
		}
		return true;
	}

	/**
	 * Creates <config path><product name>/ holding copies of allocation.dtd and licenseusage.dtd
	 * from <config path>dtd/, then adds a history subfolder. Paths are joined by plain
	 * concatenation, so the configured path must end with a separator. A null return from
	 * createFolder is taken as failure.
	 */
	public void createFolders() throws WebLMException {
		ProductInfo config = WebLMServerConfigMgr.getWebLMServerConfig();
		String configPath = config.getValue2();
		String fullPath = new StringBuffer().append(configPath).append(
				getName()).append(File.separator).toString();

		// create product folder
		if (createFolder(fullPath) == null) {
			log.error(new StringBuffer().append("Unable to create folder: ").append(
					configPath).append(" for the Master product ").append(
					getName()).toString());
			throw new WebLMException(
					-700,
					new StringBuffer().append("Unable to create folder: ")
							.append(configPath).append(
									" for the Master product ").append(
									getName()).toString());
		}

		String dtdPath = new StringBuffer().append(configPath).append(
				"dtd").append(File.separator).toString();

		// The DTDs are copied after the product folder exists and before the history folder is
		// created.
		super.copyDtdFromFolder(dtdPath, fullPath, "allocation.dtd",
				log);
		super.copyDtdFromFolder(dtdPath, fullPath,
				"licenseusage.dtd", log);

		// create history folder
		if (createFolder(new StringBuffer().append(fullPath).append(
				"history").toString()) == null) {
			log.error(new StringBuffer().append("Unable to create folder: ").append(
					configPath).append(" for the Master product ").append(
					getName()).toString());
			throw new WebLMException(
					-700,
					new StringBuffer().append("Unable to create folder: ")
							.append(configPath).append(
									" for the Master product ").append(
									getName()).toString());
		}
	}
}
