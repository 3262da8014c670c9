package com.jaltatia.weblm.product;

import com.jaltatia.weblm.MessageBundle;
import com.jaltatia.weblm.ewl.plugin.IWebLMPlugin;
import com.jaltatia.weblm.license.LicenseFile;
import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.request.HttpRequestPlugin;
import com.jaltatia.weblm.service.ConfigAccess;
import com.jaltatia.weblm.service.ConfigException;
import com.jaltatia.weblm.service.DeleteSystemHistory;
import com.jaltatia.weblm.service.EntSystemConfig;
import com.jaltatia.weblm.service.EnterpriseConfig;
import com.jaltatia.weblm.service.LicenseDataStore;
import com.jaltatia.weblm.service.EntPeriodicOperation;
import com.jaltatia.weblm.service.ConfigManager;
import com.jaltatia.weblm.service.SessionTable;
import com.jaltatia.weblm.service.UsageInfo;
import com.jaltatia.weblm.service.WebLMException;
import com.jaltatia.weblm.service.WebLMManager;
import com.jaltatia.weblm.util.WebLMServerConfigMgr;
import com.jaltatia.weblm.util.WebLMUtils2;

import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

/**
 * EnterpriseProduct is the product type for enterprise licenses. It extends
 * Product, sets up the product folders and handles over-installation of
 * license files.
 */

public class EnterpriseProduct extends Product { 
     MessageBundle    messages     = null;
    /**
     * 
     * java bean interface to usage history DT
     */
    private EntSystemConfig entSystemConfig  = null;

    /**
     * 
     * java bean interface to system configuration DT
     */
    private EnterpriseConfig   systemConfig = null;
    
    /**
     * 
     * java bean interface to usage data store
     */
    private LicenseDataStore   dataSource   = null;


    /**
     * System ID set for this product
     */
    private String             systemId     = null;
    
    /**
     * Registry for the periodic operations
     */
    private EntPeriodicOperation registry = null;
    
    private DeleteSystemHistory deleteSystemHistory = null;
    
    // true while a user holds the add-local-WebLM flag
    private boolean localWebLMGrabbed = false;
    
    // user currently holding the add-local-WebLM flag
    private String grabbedBy = "";
    
    private HttpRequestPlugin plugin = null;

    private static AppLogger log = AppLogger
            .getLogger("EnterpriseProduct");
    
    /**
     * @param name name of the product node
     * @param version version of the product node
     * @param seq sequence of the product node
     * @param type type of the file
     * @param file file token
     * @param wlmPath WebLM path token
     */
    public EnterpriseProduct(String name, String version, long seq, String type,
            File file, String wlmPath) throws WebLMException {
        
        super(name, version, seq, type, file, wlmPath);
        messages = MessageBundle.getInstance();

        plugin = new HttpRequestPlugin();
    }
    
    /**
     * 
     * @return EntPeriodicOperation registry of this product, created on first use
     * @throws Exception
     */
    public final EntPeriodicOperation getRegistry() throws Exception
    {
        // Created on first use. Later calls return the same registry, which is bound to this
        // product.
        if(registry==null)
        {
            registry = new EntPeriodicOperation(this);
        }
        
        return registry;
    }

    public EntPeriodicOperation getEntPeriodicOperation() throws Exception { return getRegistry(); }


    
    
    /**
     * Returns the usage history bean for this product, created on first use
     * @return EntSystemConfig for this product
     * @throws ConfigException if cannot be created
     */
    public EntSystemConfig getUsageHistory() throws ConfigException {
        
        // Built on first use against the shared WebLMManager and keyed by product name. If the
        // constructor throws, the field stays null and the next call tries again.
        if (entSystemConfig == null) {
            entSystemConfig = new EntSystemConfig(
                    WebLMManager.getInstance(), name);
        }
        
        return entSystemConfig;
    }

    public EntSystemConfig getEnterprise() throws ConfigException { return getUsageHistory(); }
    
    
    /**
     * Creates the folder rootPath + name + separator and its history subfolder, and copies the
     * DTDs into the product folder. The root path is joined without a separator, so root
     * "/opt/weblm/" and product "X" give "/opt/weblm/X/" and "/opt/weblm/X/history".
     */
    public void initializeDataFolders() throws WebLMException {
        String wlmPath = WebLMServerConfigMgr.getWebLMServerConfig()
                .getRootPath();
        String path = wlmPath + getName() + File.separator;
        String productPath;

        try {

            /**
             * Create the product folder. Generate fatal error if cannot
             * create folder.
             */

            productPath = path;
            boolean success = createFolder(productPath) != null;
            if (!success) {
                log.error("Unable to create folder, " + productPath
                        + " for the product " + getName());
                
                throw new WebLMException (
                        -700,
                        MessageFormat.format (
                                messages.getMessage ("CANNOT_CREATE_FOLDER"),
                        productPath, getName()));
                        
            }

            // copy the dtd files into the product folder
            String dtddir = wlmPath + "dtd" + File.separator;
            // The DTDs are copied before the history folder is made, so a later failure creating
            // history still leaves them in the product folder.
            Vector<String> dtdList = new Vector<String>();
            dtdList.add("entsystemconfiguration.dtd");
            dtdList.add("licensedata.dtd");
            dtdList.add("FeatureUsageHistory.dtd");
            dtdList.add("deletesystemhistory.dtd");

            super.copyDtdList(dtddir, productPath, dtdList, log);

            /**
             * Create the Usage History folder. Generate fatal error if cannot
             * create folder.
             */

            productPath = path + "history";
            // The history folder lives inside the product folder, so it is created only after that
            // folder succeeded.
            success = createFolder(productPath) != null;
            if (!success) {
                log.error("Unable to create folder, " + productPath
                        + " for the product " + getName());
                
                throw new WebLMException (
                        -700,
                        MessageFormat.format (
                                messages.getMessage ("CANNOT_CREATE_FOLDER"),
                        productPath, getName()));
            }

        } catch (WebLMException ex) {
            // Only WebLMException is logged here, then rethrown as is so callers keep its code and
            // message.
            log.errorWithCause("Error in stting data for product "
                    + getName(), ex);
            throw ex;
        }
    }
    
    /**
     * Looks up the systemConfig java bean interface to system
     * @return enterprise configuration for this product
     * @throws ConfigException if cannot be created
     */
    public EnterpriseConfig getSystemConfig() throws ConfigException
    {
        if(systemConfig==null)
        {
            systemConfig = new EnterpriseConfig(name);
        }
        
        return systemConfig;
    }
    
    /**
     * Looks up the dataSource java bean interface to usage data store
     * @return LicenseDataStore for this product
     * @throws Exception if unexpected error occurred
     */
    public LicenseDataStore getDataSource() throws Exception {
        
        // If construction throws, the field stays null, so a later call retries rather than
        // reusing a failed instance.
        if (dataSource == null) {
            dataSource = new LicenseDataStore(WebLMManager.getInstance(),
                    this);
        }
        
        return dataSource;
    }
    
    /**
     * Assigns the given System ID to the variable systemId.
     * 
     * @param sysID
     *            System ID to store
     */
    public void setSystemId(String sysID) {
        // Stored as given, null included. The session-table lookups during over-install use this
        // value.
        systemId = sysID;
    }

    public String getSystemId() {
        return systemId;
    }

    public String getEnterpriseId() { return getSystemId(); }

    public String getConfigDirectory() { return getName(); }

    public String getDisplayName() { return getVersion(); }

    public String getNote() { return getComment(); }

    public long getAllocationLicenseDuration() { return getPeakUsage(); }

    public long getCountedLicenseTimeout() { return getMaxLicenses(); }
    
    public IWebLMPlugin getPlugin () {
    	return plugin;
    }
    
    
    
    /**
     * Provides enterprise specific installation of license file.
     * 
     * @param currentPrev the current license file 
     *                     to be installed and processed.
     * 
     * @return true if installation is successful else false.
     * @throws WebLMException 
     */
    public final boolean overInstall (LicenseFile currentPrev) 
        throws WebLMException 
    {
        log.traceEntry();
        
        // currentPrev carries the product from the license being installed. The already installed
        // product is found by name below.
        Product newProduct = currentPrev.getProduct ();
        
        // Check if both the products to be over installed are ELF products
        if (false == newProduct instanceof EnterpriseProduct) {
            
            // Only an enterprise-to-enterprise over-install is handled. Any other product type is
            // rejected before the old product is looked up.
            log.error ("New product \"" + newProduct.getName()
                    + "\" is not of type EnterpriseProduct which indicates "
                    + "that it is not an ELF-ELF over-install scenario. ");
            
            throw new WebLMException (
                    212,
                    MessageFormat.format (
                        messages.getMessage (
                            "INVALID_OVERINSTALL_COMBINATION"), 
                    newProduct.getName(), newProduct.getClass().getName(), "ELF-ELF"));
        }
        
        // Get the old product
        Product oldProduct = 
            WebLMManager.getInstance ().findFeature 
                (newProduct.name);
        
        // No installed product with this name means this is not an over-install, so it is reported
        // as a failed installation.
        if (oldProduct == null) {
            log.error
            ("Old product is null which indicates that it is not an " +
                      "over-install scenario. New product that is being " +
                      "installed is: " + newProduct.getName());
            
            throw new WebLMException (
                    212,
                    messages.getMessage (
                            "LICENSE_INSTALLATION_FAILED"));
        }

        // A name mismatch returns false instead of throwing. No state has changed at this point.
        if (false == oldProduct.getName ().equals (newProduct.getName())) {
        		return false;
        }

	    // Order matters here. The usage date is stamped on the old product first.
	    // updateAllocations then checks kept features against the new counts and copies the old
	    // used counts into the new product. verifyFeaturesInUse runs after those counts have
	    // already been changed. Either check throws, so true comes back only when both pass.
	    super.stampUsageDate (oldProduct);
	    
	    //Update new allocation data with old allocation data
	    updateAllocations((EnterpriseProduct)newProduct);
	    
	    //Verify that features which are in use are present in new install
        verifyFeaturesInUse((EnterpriseProduct) newProduct);
	    
        log.traceExit();
        return true;
    }

    /**
     * Unlike the other lazy getters, this one logs a ConfigException and returns null, so callers
     * must handle null. The next call tries to create it again.
     */
    public DeleteSystemHistory getDeleteSystemHistory() {
        if(deleteSystemHistory == null) {
            try {
                deleteSystemHistory = new DeleteSystemHistory (
                        WebLMManager.getInstance(), getName ());
            }
            catch (ConfigException e) {
                log.error ("EnterpriseProduct.getDeleteSystemHistoryInstance(): " +
                        "Cannot create DeleteSystemHistory : " + e.getMessage ());
            }
        }
        return deleteSystemHistory;
    }

    /**
     * This method verifies that every counted feature of the old product
     * that is missing from the new product has no usage or allocation left.
     * @param newProduct
     * @throws WebLMException
     */
    private final void verifyFeaturesInUse (EnterpriseProduct newProduct)
        throws WebLMException
    {
        String prodName = null;
        
        try {
            // The old product and the session table are both looked up by the new product's name
            // and system ID. The system ID must therefore already be set on the new product before
            // over-install.
            ConfigManager prodManager = WebLMManager.getInstance();
            prodName = newProduct.getName ();
            String sysId = newProduct.getSystemId ();
            Product oldProduct = 
                WebLMManager.getInstance().findFeature (prodName);
            
            SessionTable sesTable = 
                prodManager.getLicenseDataStore(prodName).getSessionTable 
                (sysId);
            
            //Go through each feature node, retrieve session info for 
            //corresponding feature id
            Iterator featureItr = oldProduct.getFeatures ().iterator ();
            Collection<?> sessionList = null;
            
            synchronized (featureItr) {
                while (featureItr.hasNext ()) {
                    LicenseFeature feature = (LicenseFeature) featureItr.next ();
                    String featureId = feature.getFeatureId ();
                    if (feature.isCounted ()) {

                        int usageCap = 0;
                        int allocCap = 0;
      
                        // If the features also exists in the new product then
                        // continue.
                        if (!(newProduct.getFeature(featureId) == null)) {
                            // Features kept in the new license are handled by updateAllocations,
                            // so only features dropped from it are checked here.
                            continue;
                        }
                        allocCap = feature.getUsedCount();
                        //Now loop through each ConfigAccess to get the 
                        //usage info i.e., capacity
                        sessionList = sesTable.getSessions ();
                        Iterator sesItr = sessionList.iterator ();
                        ConfigAccess sesAccess = null;
                        UsageInfo uiInfo = null;
                        
                        while (sesItr.hasNext ()) {
                            sesAccess = (ConfigAccess)(sesItr.next ());
                            // Every session must return usage info for this feature ID. A null
                            // reaches the generic catch below and is reported as
                            // USAGE_ALLOC_CHK_ERR.
                            uiInfo = sesAccess.getUsageInfo(featureId);
                            // Only sessions whose feature is counted add capacity. For example,
                            // sessions with capacity 3 and 2 plus a used count of 1 give 6, and
                            // any nonzero total blocks the install.
                            if (uiInfo.getFeature().isCounted()) {
                                    usageCap += uiInfo.getCapacity ();
                            } else {
                                log.warn("Product::Feature is counted feature " +
                                "but FeatureData::Feature is not counted feature. " +
                                "Feature ID: " + featureId + 
                                " System ID: " + sesAccess.getSystemId());
                            }
                            
                        }//while
                        // Throw an exception if there are still some used 
                        // capacity for this feature, but which cannot be found
                        // in the new product.
                        if (!((allocCap + usageCap) == 0)) {
                            log.error ("Error installing license. " +
                                    "Failed to install new license file. " +
                                    "Feature: " +
                                    feature.getDisplayName() + " in use for " +
                                    "old installed license " +
                                    " is not present in new license.");
                            
                            throw new WebLMException(
                                    212,
                                    MessageFormat.format(
                                            messages.getMessage(
                                                   "MISSING_FEATURE_IN_USE"),
                                                    feature.getDisplayName()));
                        }
                    }//if (counted feature)  
                }//while (featureItr.hasNext())
            }//synchronized
        }//try
        catch (WebLMException wlmEx) {
           // Rethrown unchanged so that MISSING_FEATURE_IN_USE is not rewrapped as
           // USAGE_ALLOC_CHK_ERR by the catch below.
           throw wlmEx;
        }
        catch (Exception ex) {
            
            log.errorWithCause ("Error occured when checking usage and " + 
                    "allocations for new product, " + prodName, ex);
            
            throw new WebLMException (
                    -700,
                    MessageFormat.format (
                        messages.getMessage (
                        "USAGE_ALLOC_CHK_ERR"),
                    prodName), ex);
            
        }//catch (Exception ex)

    }//verifyFeaturesInUse()
    
    
    
    /**
     * This method checks that the new license covers the current usage of
     * each counted feature and carries the old allocations over to the new
     * product.
     * @param newProduct The product that is being installed
     */
    private void updateAllocations (EnterpriseProduct newProduct)
    throws WebLMException
    {
        String prodName = null;
        
        try {
            ConfigManager prodManager = WebLMManager.getInstance();
            prodName = newProduct.getName ();
            String sysId = newProduct.getSystemId ();
            Product oldProduct = 
                WebLMManager.getInstance().findFeature (prodName);
            
            SessionTable sesTable = 
                prodManager.getLicenseDataStore(prodName).getSessionTable 
                                                            (sysId);
            
            // This walks the new product's features, while verifyFeaturesInUse walks the old
            // product's.
            Iterator featureItr = newProduct.getFeatures ().iterator ();
            Collection<?> sessionList = null;
            
            synchronized (featureItr) {

                while (featureItr.hasNext ()) {
                    LicenseFeature feature = (LicenseFeature) featureItr.next ();
                    String featureId = feature.getFeatureId ();
                    if (feature.isCounted ()) {

                        int usageCap = 0;
                        int allocCap = 0;
                        // If the feature also exists in the old product then
                        // use that.
                        LicenseFeature oldFeature = oldProduct.
                                                        getFeature(featureId);
                        // A feature that is new in this license has no old allocation or usage, so
                        // it keeps the counts it was built with.
                        if (oldFeature == null) {
                            // Not found in old product therefore no
                            // old allocation/usage information to migrate
                            continue;
                        }

                        allocCap = oldFeature.getUsedCount();

                        //Now loop through each ConfigAccess to get the data
                        //access
                        sessionList = sesTable.getSessions ();
                        Iterator sesItr = sessionList.iterator ();
                        ConfigAccess sesAccess = null;
                        UsageInfo uiInfo = null;

                        while (sesItr.hasNext ()) {
                            sesAccess = (ConfigAccess)(sesItr.next ());
                            uiInfo = sesAccess.getUsageInfo(featureId);
                            if (uiInfo.getFeature().isCounted()) {
                                    usageCap += uiInfo.getCapacity ();
                            } else {
                            log.warn("New feature is counted feature but old " +
                            "feature is not counted feature. Feature ID: " + 
                            featureId + " System ID: " + sesAccess.getSystemId());
                            }

                        }//while
                        // Used plus session capacity must fit the new license. For example, an old
                        // used count of 4 plus session capacity of 3 gives 7, and a new license
                        // with only 5 licenses for this feature is rejected.
                        int totalUsage = allocCap + usageCap;
                        // Make sure that total usage count (used + allocated)
                        // does not exceed the total number of licenses.
                        int totalNumLicenses = feature.getTotalCount();
                        if (totalNumLicenses < totalUsage) {
                            log.error("Failed to install new license file as " +
                            "the current usage for feature, " + feature.getDisplayName() + 
                            ", is " + totalUsage + " while the new" 
                            + " license file only has " + totalNumLicenses + " licenses.");
                            
                            throw new WebLMException(
                                    212,
                                    MessageFormat.format(
                                            messages.getMessage(
                                                    "FEATURE_NOT_PRESENT"),
                                                            feature.getDisplayName(),
                                                                new Integer(totalUsage),
                                                                        new Integer(feature.getTotalCount())));
                                
                        }
                        // Only the old used count is carried over. Available drops by it and the
                        // usage count is set to it, so total 10 with allocCap 4 leaves 6 available
                        // and 4 used. Session capacity is checked above but is not subtracted.
                        if (0 < allocCap) {
                            feature.decreaseNumAvailable(allocCap);
                            feature.setUsageCount(oldFeature.getUsedCount());
                        }
                    }//if (counted feature)

                }//while (featureItr.hasNext())
            }//synchronized
        }
        catch (WebLMException ex) {            
            // Rethrown unchanged so that FEATURE_NOT_PRESENT keeps its own code and message.
            throw ex;
        }
        catch (Exception ex) {
            
            log.errorWithCause ("Error occured when checking usage and " 
                    + "allocations for new product, " + prodName, ex);
            
            throw new WebLMException (
                    -700,
                    MessageFormat.format (
                            messages.getMessage (
                                    "USAGE_ALLOC_CHK_ERR"),
                    prodName), ex);
        }
    }
    
    /**
     * Computes the product folder and backup locations and sets up the data
     * of the old product again.
     * @return false if an exception occurred
     */
    private boolean backupProductFolder (Product oldProduct)
    {
        String ppath = null;
        String path = null;
        
        try {
            //Product folder
            ppath = WebLMServerConfigMgr.getWebLMServerConfig()
            .getRootPath() + this.getName();
            File pdir = new File (ppath);
              
            //Get the static back up location first
            String bpath = WebLMServerConfigMgr.getWebLMServerConfig()
            .getBackupPath ();
            
            //Get dynamic back up location with date
            SimpleDateFormat bsdf = new SimpleDateFormat ("yyyyddMM_hhmmss");
            path = bpath + this.getName() + "_" + this.type + "_" + 
            bsdf.format (new Date ());

            // The old product must be an AllocProduct or a StandardProduct. Any other type fails
            // the cast and makes this method return false.
            if (oldProduct instanceof AllocProduct) {
                ((AllocProduct)oldProduct).setUpData();
            }
            else {
                ((StandardProduct)oldProduct).setProductData();
            }
            
        }        
        catch (Exception ex) {
            
            log.error
            ("Exception occurred while backing up the product folder in " +
                    "EnterpriseProduct.backupCurrentProductFolder() " +
                    "for product: " + this.getName() + ", with license type: "
                    + this.type + ". Product folder location is: " + ppath +
                    ", while new location (where product folder needs to be " +
                    "backed up) is: " + path);

            return false;
        }
        
        return true;
    }

    /**
     * This method copies the usage history file of this product
     */
    private void backupUsageHistory (String path) {
        //Usage history file
        WebLMUtils2.copyFile (path + File.separator + 
                "UsageHistory.xml", WebLMServerConfigMgr.getWebLMServerConfig().
                getRootPath() + this.getName() + File.separator + 
                "UsageHistory.xml");
    }
    
    /**
     * This method backs up the license files for this product
     */
    private void backupLicenseFiles (String path) {
        //Get all license files for this product
        ArrayList lfiles = WebLMUtils2.getLicenseFilesForProduct (this.getName());
        
        for (int i=0; i<lfiles.size(); ++i) {
           //Back up the license file with name prefixed with "Backup_LF_"
           WebLMUtils2.copyFile ((String)lfiles.get (i), path + File.separator + 
                   "Backup_LF_" + this.getName() + "_" + this.type);
        }
    }
    
    /**
     * Turns a false result from backupProductFolder into a WebLMException, so a normal return is
     * always true.
     */
    public boolean backup(Product oldProduct) 
    throws WebLMException {
        boolean result = this.backupProductFolder (oldProduct);
        
        if (false == result) {

            throw new WebLMException (
                    -700,
                    "Error occurred while performing the backup.");
        }
        
        return true;
    }
    
    
    
    /** ***********************************************************************
     * Grab the Local WebLM instance. Only one user is allowed to grab Local
     * WebLM instance at any one time.
     * This locks the command to serialize parallel access.
     * 
     * @return true if Grab is successful, false otherwise.
     * Failure occurs for following reason
     *     1> If null or empty user id is passed
     *     2> The instance is already grabbed
     **/ 
    public synchronized boolean grabAddLocalWebLMFlag(String userId) {
        log.info("grabAddLocalWebLMFlag : user = " + userId);
        
        // grabbedBy uses the empty string to mean no holder, so an empty ID could not be told
        // apart from the free state.
        if (null == userId || userId.equals("")) {
            log.info("Failure in grabAddLocalWebLMFlag.");
            return false;
        }
        
        // Not reentrant: a second grab by the current holder also returns false until it releases.
        if (false == localWebLMGrabbed) {
            localWebLMGrabbed = true;
            grabbedBy = userId;
            log.info("Succesful grabAddLocalWebLMFlag.");
            return true;
        }
        
        log.info("Failure in grabAddLocalWebLMFlag.");
        return false;
    }
    
    /** ***********************************************************************
     * Release the Local WebLM instance. 
     * This locks the command to serialize parallel access.
     * 
     * @return true if Release is successful, false otherwise.
     * Failure occurs for following reason
     *     1> Currently the instance is free
     *     2> The release command is issued by a different user who has not grabbed
     *        the local instance 
     **/ 
    public synchronized boolean releaseAddLocalWebLMFlag(String userId) {
        log.info("releaseAddLocalWebLMFlag : user = " + userId);
                
        // Only the holder can release. A release while free, with null, or by another user changes
        // nothing.
        if (false != localWebLMGrabbed && null != userId
            && userId.equals(grabbedBy)) {
                localWebLMGrabbed = false;
                grabbedBy = "";
                log.info("Succesful releaseAddLocalWebLMFlag.");                
                return true;
        }
        
        log.info("Failure in releaseAddLocalWebLMFlag."
            + " Currently grab by : " + grabbedBy);
        return false;
    }
    
}
