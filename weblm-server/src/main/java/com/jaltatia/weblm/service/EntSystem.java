/*
 * Keeps one EntSystem element of a shared configuration DOM in step with a system record held in
 * fields. Constructors create or adopt the element, setters change only the fields, and
 * saveEntSystem copies name, description and network data into the element before the
 * EntSystemConfig store persists the whole document. Two inner classes read and write the
 * element's Connectivity and Periodic children, falling back to the store's periodic defaults when
 * the document lacks values. Most writes end in saveDocument, which persists the entire shared
 * document rather than just this system. Other methods add or remove the matching session in the
 * product data, and two synchronized flag pairs let one user at a time hold allocation or usage.
 */
package com.jaltatia.weblm.service;

import com.jaltatia.weblm.config.XMLParser;
import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.product.EnterpriseProduct;
import com.jaltatia.weblm.util.WebLMUtils;

import java.util.Date;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/** This class performs the create, read, update, delete operations for an
 * EntSystem entry in the EntSystem configuration document.
 */

public class EntSystem
{
    private static AppLogger log = AppLogger.getLogger("EntSystem");

    /**
     * Written as the element's sid attribute, and also the key that addEntry and setDayAndHour
     * pass to getEntSystemNode to find this system's node.
     */
    private String sid = "";
    private String ipAddress = "";
    /**
     * Written as the NetworkInfo port attribute on every saveEntSystem, so 8080 is stored unless
     * setPort is called first.
     */
    private String port = "8080";
    private String hostId = "";
    private String systemName = "";
    private String systemDescription = "";

    /**
     * The store's document. Every node this class creates comes from it, and every save passes it
     * back to the store whole.
     */
    private Document document = null;
    /**
     * The EntSystem node that the getters and saves work on. The inner classes check it for null
     * and fall back to defaults or empty results.
     */
    private Element element = null;
    private EntSystemConfig configStore = null;
    /**
     * Set only by the constructor that attaches the element to a given node.
     */
    private Element parentElement = null;

    /**
     * Lazily built and cached by getPeriodicProperties or loadPeriodicProperties. While it stays
     * null, the next call to either builds it again.
     */
    private StatusRecord periodicProperties = null;
    private ConnectivityStatusImpl connectivityStatus = null;

    /**
     * Allocation and usage each have a flag and a holder name. The synchronized grab and release
     * methods read and change them.
     */
    private boolean allocationGranted = false;
    private boolean usageGranted = false;
    private String allocationUser = "";
    private String usageUser = "";

    /**
     * Constructor for Class
     *
     * @param entSystemConfig EntSystemConfig object
     * @param sid EntSystem ID
     * @param node
     */

    public EntSystem(EntSystemConfig entSystemConfig, String sid, Node node)
    {
        // The delegated constructor builds a fresh element and saves the document before the
        // element is attached. The append below puts it into the tree, and a later save such as
        // saveEntSystem persists it.
        this(entSystemConfig, sid);
        parentElement = (Element) node;
        node.appendChild(element);

        log.debug("EntSystem - Add");
    }

    /**
     * Constructor for Class
     *
     * @param entSystemConfig EntSystemConfig object
     * @param sid EntSystemId
     */

    public EntSystem(EntSystemConfig entSystemConfig, String sid)
    {
        this.sid = sid;
        configStore = entSystemConfig;
        document = entSystemConfig.getDocument();
        // The new element is owned by the document but not yet inserted anywhere. Callers either
        // attach it, as the node constructor does, or replace it, as the Element constructor does.
        element = document.createElement("EntSystem");
        element.setAttribute("sid", sid);

        log.debug("EntSystem - Read");

        try
        {
            // A save failure is only logged, so none of the constructors throws because of storage
            // errors.
            entSystemConfig.saveDocument(document);
        }
        catch (Exception ex)
        {
            log.error("Error while saving data for EntSystem. " + ex.toString());
        }
    }

    /**
     * Constructor for Class
     *
     * @param entSystemConfig EntSystemConfig object
     * @param node
     * @param sid EntSystemId
     */

    public EntSystem(EntSystemConfig entSystemConfig, Element node, String sid)
    {
        // Runs the two-argument constructor, which creates and saves an unattached element. It
        // then swaps in the given existing node, so all later reads and writes go to the element
        // already in the document.
        this(entSystemConfig, sid);
        document = entSystemConfig.getDocument();
        element = node;
    }

    /**
     * This method gets the EntSystemId.
     *
     * @return The EntSystemId.
     */

    public String getSid()
    {
        return sid;
    }

    /**
     * This method gets the EntSystem IP Address.
     *
     * @return The EntSystem IP Address.
     */

    public String getIpAddress()
    {
        return ipAddress;
    }


    /** This method sets the EntSystem port
     * @param port
     */
    public void setPort(String port)
    {
        // No check is made here. The value is stored only in the field until saveEntSystem writes
        // it as the port attribute.
        this.port = port;
    }

    /**
     * This method gets the EntSystem port.
     *
     * @return The EntSystem port.
     */

    public String getPort()
    {
        return this.port;
    }

    /** This method sets the EntSystem IP Address.
     * @param ipAddress
     */
    public void setIpAddress(String ipAddress)
    {
        this.ipAddress = ipAddress;
    }

    /**
     * This method gets the EntSystem Host ID.
     *
     * @return The EntSystem Host ID.
     */

    public String getHostId()
    {
        // setHostId stores a value only while the current one is null or empty, so the first
        // non-empty host id wins. After setHostId("h1"), a later setHostId("h2") leaves "h1".
        return hostId;
    }

    /** This method sets the EntSystem Host ID.
     * @param hostId
     */
    public void setHostId(String hostId)
    {
        // Don't Override Host Id
        if (this.hostId == null || this.hostId.equalsIgnoreCase(""))
            this.hostId = hostId;
    }

    /**
     * This method gets the EntSystem Name.
     * @return
     */
    public String getSystemName()
    {
        return systemName;
    }

    public String getName()
    {
        return getSystemName();
    }

    /** This method sets the EntSystem Name
     * @param systemName
     */
    public void setSystemName(String systemName)
    {
        // A null argument is ignored, so the field keeps its previous value and never becomes
        // null. An empty string is accepted.
        if (systemName != null)
            this.systemName = systemName;
    }

    /** This method gets the EntSystem Description.
     * @return
     */
    public String getSystemDescription()
    {
        return systemDescription;
    }

    /** This method sets the EntSystem Description
     * @param systemDescription
     */
    public void setSystemDescription(String systemDescription)
    {
        // Same rule as setSystemName: null is ignored and any other value, including "", replaces
        // the description.
        if (systemDescription != null)
            this.systemDescription = systemDescription;
    }

    /**
     * This method returns the connectivityStatus.
     * @return
     */
    public ScheduleRecord getConnectivityStatus()
    {
        // Created on first use. Its getters read the live Connectivity child of the element, so
        // they work without loadStatus ever being called.
        if (connectivityStatus == null)
            connectivityStatus = new ConnectivityStatusImpl();

        return connectivityStatus;
    }

    /**
     * This method loads the connectivityStatus from the given node.
     * @param node
     */
    public void loadConnectivityStatus(Node node)
    {
        if (connectivityStatus == null)
            connectivityStatus = new ConnectivityStatusImpl();

        // loadStatus caches the node's status, message, date and time attributes. The
        // ScheduleRecord getters below read the element's Connectivity child directly, not these
        // cached values.
        connectivityStatus.loadStatus(node);
    }

    /**
     * Lazily builds the record from the store's defaults for this subdirectory, passing the
     * defaults' getMinute and getDescription as retry count and retry duration. The constructor
     * adds a Periodic child with those values if the element has none. Without defaults both
     * values are "0". Any exception is logged and leaves the cache null, so this call returns null
     * and the next call tries again.
     */
    public StatusRecord getPeriodicProperties()
    {
        if (periodicProperties == null)
        {
            try
            {
                StatusRecord pr = configStore.getDataStore()
                        .getPeriodicDefaults(configStore.getSubDir());

                if (pr == null)
                {
                    periodicProperties = new PeriodicPropertiesImpl(Integer.toString(0),
                            Integer.toString(0));

                    log.error("Default periodic properties not found. Creating new with 0 retry values.");
                }
                else
                    periodicProperties = new PeriodicPropertiesImpl(pr.getMinute(),
                            pr.getDescription());
            }
            catch (Exception ex)
            {
                log.error("Error getting periodic properties. " + ex.toString());
            }
        }

        return periodicProperties;
    }

    /**
     * This method load the Ent System Periodic Properties.
     * @param node
     * @return periodic properties record
     */
    public StatusRecord loadPeriodicProperties(Node node)
    {
        // Only a call that finds the cache empty does anything. Once periodicProperties is set,
        // later nodes are ignored and the cached record is returned.
        if (periodicProperties == null)
        {
            try
            {
                PeriodicPropertiesImpl pr = null;

                // Without a node the record is built from store defaults. That may yield null when
                // no defaults exist, which leaves the cache null.
                if (node == null)
                    pr = getDefaultPeriodicProperties();
                else
                {
                    // The record first finds or creates a Periodic child under this element.
                    // loadFrom then points it at the given node when that node has attributes, and
                    // reads retrycount and retryduration from it.
                    pr = new PeriodicPropertiesImpl(element);
                    pr.loadFrom(node);
                }

                periodicProperties = pr;
            }
            catch (Exception ex)
            {
                log.error("Error setting periodic properties. " + ex.toString());
            }
        }

        return periodicProperties;
    }

    /** This method is called when a delete EntSystem is called from client.
     * @throws ConfigException
     * @return true when the EntSystem node was removed and the document saved
     */
    public boolean deleteEntSystem() throws ConfigException
    {
        // getParentNode is null once the element is detached, for example an element built by the
        // two-argument constructor that was never appended.
        Element parent = (Element) element.getParentNode();

        if (parent == null)
        {
            log.error("EntSystem.delete() : Parent node of sid = "
                    + sid + "not found.");

            throw new ConfigException("Parent element not found for sid - " + sid);
        }

        // The element leaves the in-memory tree before the save. If the save below fails, the
        // removal stays in the shared document even though a ConfigException is thrown.
        try
        {
            /** Removing child node EntSystem from EntSystemConfig
             */
            parent.removeChild(element);

            log.info("Removed EntSystem tag from EntSystemConfig for sid - " + sid);
        }
        catch (DOMException ex)
        {
            log.error("EntSystem.delete() : DOMException while detaching system node = "
                    + sid + ". Exception = " + ex.getMessage());

            throw new ConfigException("Could not delete EntSystem node for sid - " + sid);
        }

        try
        {
            // save the data again

            configStore.saveDocument(document);
        }
        catch (ConfigException ex)
        {
            log.error("EntSystem.delete() : ConfigException while deleting system node = "
                    + sid + " and saving data. Exception = " + ex.getMessage());

            throw new ConfigException("Could not saveData after deleting EntSystem node for sid - " + sid);
        }

        // Returns true only when both the removal and the save succeeded. Every failure path
        // throws instead.
        return true;
    }

    /**
     * This method returns the default periodic properties.
     * @throws ConfigException
     * @return The default period properties.
     */
    private PeriodicPropertiesImpl getDefaultPeriodicProperties() throws ConfigException
    {
        // Reads the defaults record for this store's subdirectory and copies it into a new record
        // bound to this element. A ConfigException from the data store reaches the caller.
        return buildPeriodicProperties(configStore.getDataStore()
                .getPeriodicDefaults(configStore.getSubDir()));
    }

    private PeriodicPropertiesImpl buildPeriodicProperties(StatusRecord defaults)
    {
        // No defaults means no record, so callers of both this method and
        // getDefaultPeriodicProperties must handle null.
        if (defaults == null)
            return null;

        // The constructor finds or creates the Periodic child under element before the setters
        // write to it.
        PeriodicPropertiesImpl ppr = new PeriodicPropertiesImpl(element);

        try
        {
            // Each setter writes attributes and saves the whole document, so one build triggers
            // three saves: retry count and duration, then the allocation schedule, then the
            // usage-query schedule.
            ppr.setDayAndHour(defaults.getMinute(), defaults.getDescription());

            ppr.setResult(defaults.getName(), defaults.getDay(), defaults.getHour());

            ppr.setAlternateResult(defaults.getStatus(), defaults.getAlternateDay(),
                    defaults.getAlternateHour());

            return ppr;
        }
        catch (ConfigException ex)
        {
            // If a later setter fails, attributes already written and saved by earlier setters
            // stay in place, and null is returned.
            log.error("ConfigException. " + ex.toString());

            return null;
        }
    }

    /**
     * This method reads the periodic properties.
     * @return The Periodic Properties.
     */
    private PeriodicPropertiesImpl readPeriodicProperties()
    {
        // The starting record. When element is non-null, this constructor already adds a Periodic
        // child with empty retry attributes if none exists.
        PeriodicPropertiesImpl ppi = new PeriodicPropertiesImpl("", "");

        // With no element, retry values come from the store defaults and are written by
        // setDayAndHour. That method finds the system node through sid instead of through element.
        if (element == null)
        {
            try
            {
                PeriodicPropertiesImpl pri = getDefaultPeriodicProperties();

                if (pri == null)
                {
                    // Zero retry values are used when no defaults exist. A ConfigException is only
                    // logged, and ppi is returned as it stands.
                    ppi.setDayAndHour(Integer.toString(0), Integer.toString(0));

                    log.error("Default periodic properties not found. Creating new with 0 retry values.");
                }
                else
                    ppi.setDayAndHour(pri.getMinute(), pri.getDescription());
            }
            catch (ConfigException cex)
            {
                log.error("Failed to get default periodic properties from enterprise config.");
            }

            return ppi;
        }

        // When the element has a Periodic child, its retrycount and retryduration attributes,
        // trimmed, form the returned record. A missing attribute stays null.
        Node periodicElement = configStore.getChildNode(element, "Periodic");

        if (periodicElement == null)
            return ppi;

        NamedNodeMap nnm = periodicElement.getAttributes();

        String retryCount = XMLParser.getAttributeValue(nnm, "retrycount");
        if (retryCount != null)
            retryCount = retryCount.trim();

        String retryDuration = XMLParser.getAttributeValue(nnm, "retryduration");
        if (retryDuration != null)
            retryDuration = retryDuration.trim();

        // getChildNode just found a Periodic child, so this constructor only stores the two values
        // and adds nothing to the document.
        ppi = new PeriodicPropertiesImpl(retryCount, retryDuration);

        return ppi;
    }

    /** This method is called when a save EntSystem is called from client.
     * @throws ConfigException
     */

    public void saveEntSystem() throws ConfigException
    {
        log.debug("Saving EntSystem configuration for sid: " + sid);

        // Without a root element nothing is written or saved, and the method returns without an
        // exception.
        if (document.getDocumentElement() == null)
        {
            log.error("Document not found. Cannot save system data.");

            return;
        }

        log.debug("System configuration. ipaddress: " + ipAddress + " System name: " +
                systemName + " System description: " + systemDescription);

        // New Name and Description nodes are built, each tagged lang en-US. An existing child that
        // getChildNode finds is replaced by its new node; otherwise the new node is appended.
        Element nameNode = document.createElement("Name");
        Text name = document.createTextNode(systemName);
        nameNode.setAttribute("lang", "en-US");
        nameNode.appendChild(name);

        Element descrNode = document.createElement("Description");
        Text description = document.createTextNode(systemDescription);
        descrNode.setAttribute("lang", "en-US");
        descrNode.appendChild(description);

        Node child = null;

        if ((child = configStore.getChildNode(element, "Name")) != null)
            element.replaceChild(nameNode, child);
        else
            element.appendChild(nameNode);

        if ((child = configStore.getChildNode(element, "Description")) != null)
            element.replaceChild(descrNode, child);
        else
            element.appendChild(descrNode);

        // NetworkInfo is reused when getUniqueElement finds it and created otherwise. Its three
        // attributes are overwritten with the current field values on every save.
        Element childElement = XMLParser.getUniqueElement(element, "NetworkInfo");

        if (childElement == null)
        {
            childElement = document.createElement("NetworkInfo");
            element.appendChild(childElement);
        }

        // After these attributes, configured is derived from hostId. A host id of "  " trims to
        // empty and gives configured="false", while "h1" gives "true". isConfigured reads this
        // attribute back.
        childElement.setAttribute("ipaddress", ipAddress);
        childElement.setAttribute("hostid", hostId);
        childElement.setAttribute("port", port);

        // A system counts as configured once it has a host id

        if (hostId != null && !(hostId.trim().equals("")))
            element.setAttribute("configured", "true");
        else
            element.setAttribute("configured", "false");

        // Now save the document

        configStore.saveDocument(document);
    }

    public synchronized boolean grabAllocationFlag(String user)
    {
        // Synchronized on this instance, so each check-and-set is atomic per system. The flag is
        // granted only when it is free and the user is non-null. The holder is not compared, so
        // the same user grabbing twice gets false the second time. Example: grab("a") is true,
        // grab("b") is false, release("b") is false, release("a") is true.
        log.info("Trying to grab AllocationFlag - sid - " + sid + " for user - " + user);

        if (allocationGranted == false && user != null)
        {
            allocationGranted = true;
            allocationUser = user;

            log.info("Grabbed AllocationFlag successfully - sid - " + sid + " for user - " + user);

            return true;
        }

        return false;
    }

    public synchronized boolean releaseAllocationFlag(String user)
    {
        log.info("Trying to release AllocationFlag - sid - " + sid + " for user - " + user);

        // Only the recorded holder can release. allocationUser keeps the last holder's name after
        // release, but the allocationGranted check comes first, so that name alone releases
        // nothing.
        if (allocationGranted == true && user != null && allocationUser.equals(user))
        {
            log.info("Released AllocationFlag successfully - sid - " + sid + " for user - " + user);

            allocationGranted = false;

            return true;
        }

        return false;
    }

    public synchronized boolean grabUsageFlag(String user)
    {
        // Works like the allocation flag but is independent of it, so one user may hold allocation
        // while another holds usage.
        log.info("Trying to grab UsageFlag - sid - " + sid + " for user - " + user);

        if (usageGranted == false && user != null)
        {
            usageGranted = true;
            usageUser = user;

            log.info("Grabbed UsageFlag successfully - sid - " + sid + " for user - " + user);

            return true;
        }

        return false;
    }

    public synchronized boolean releaseUsageFlag(String user)
    {
        log.info("Trying to release UsageFlag - sid - " + sid + " for user - " + user);

        // Only the user that grabbed the usage flag can clear it, and a null user is always
        // refused.
        if (usageGranted == true && user != null && usageUser.equals(user))
        {
            log.info("Releaseed UsageFlag successfully - sid - " + sid + " for user - " + user);

            usageGranted = false;

            return true;
        }

        return false;
    }

    /**
     * This method adds a record to the SystemData node corresponding to
     * the EntSystem being added in EntSystemConfig node.
     *
     * The SystemData entry is looked up through the system id of the
     * enterprise product, and this new record is attached to it.
     */
    public void addSystemData() throws Exception
    {
        // The store's subdirectory is the key for both the enterprise product and its product
        // data. The session is registered under the product's system id with this system's current
        // sid, name and IP address, so set those fields first. save() persists the product data,
        // and any failure reaches the caller.
        String productKeyValue = configStore.getSubDir();
        ConfigManager cMgr = WebLMManager.getInstance();

        log.info("Adding SystemData object in LicenseData.xml for sid : " + sid);

        EnterpriseProduct eProd = (EnterpriseProduct) cMgr.getEnterpriseProduct(productKeyValue);

        cMgr.getProductData(productKeyValue)
                .getOrCreateEnterprise(eProd.getSystemId())
                .createSession(sid, systemName, ipAddress)
                .save();
    }

    /**
     * This method removes this system entry from SystemData node corresponding to
     * the EntSystem being removed in EntSystemConfig node.
     *
     * @throws Exception
     */
    public boolean deleteSystemData(String sid) throws Exception
    {
        // The sid parameter, not the field, picks the session to remove.
        String productName = configStore.getSubDir();
        ConfigManager cMgr = WebLMManager.getInstance();
        boolean systemFound = false;

        log.info("Deleting SystemData object in LicenseData.xml for sid : " + sid);

        EnterpriseProduct eProd = (EnterpriseProduct) cMgr.getEnterpriseProduct(productName);

        // A missing product throws before any product data is touched.
        if (eProd == null)
        {
            log.error("EntSystem.deleteSystemData() : EnterpriseProduct not found for - " + productName);

            throw new Exception("EnterpriseProduct not found for - " + productName);
        }

        try
        {
            systemFound = cMgr.getProductData(productName)
                    .getOrCreateEnterprise(eProd.getSystemId())
                    .removeSession(sid);

            // removeSession returning false is treated as a failure.
            if (systemFound == false)
            {
                log.error("EntSystem.delete() : Error while deleting SystemData for sid " + sid);

                throw new Exception("EntSystem.delete() : Error while deleting SystemData for sid " + sid);
            }
        }
        catch (Exception ex)
        {
            // Every failure, including the one thrown just above, is logged again and rethrown as
            // a plain Exception that carries only the original message.
            log.error("EntSystem.delete() : Exception occured " + ex.getMessage());

            throw new Exception(ex.getMessage());
        }

        return true;
    }

    /**
     * This method clears the usage data of this system entry in the
     * product data.
     *
     * @throws Exception
     */
    public void clearUsageData() throws Exception
    {
        // Works on the product data for this store's subdirectory. pruneFeatures receives the
        // field sid.
        String productName = configStore.getSubDir();
        ConfigManager cMgr = WebLMManager.getInstance();

        cMgr.getProductData(productName).pruneFeatures(sid);
    }

    /** This method returns true or false on the configure state of this
     * ENTSystem, as stored in its "configured" attribute.
     * @return true or false
     */

    public boolean isConfigured()
    {
        // Reads the attribute that saveEntSystem writes. The comparison is case-sensitive after
        // trimming, so " true " counts, while "TRUE" or a missing attribute gives false.
        if (element == null)
            return false;

        NamedNodeMap nnm = element.getAttributes();

        String confStr = XMLParser.getAttributeValue(nnm, "configured");

        if (confStr == null)
            return false;

        if (confStr.trim().equals("true"))
            return true;
        else
            return false;
    }

    /** This method returns the EntSystem Element
     * @return
     */
    public Node getElement()
    {
        return element;
    }

/**
 * This class maintains the connectivity status of the system entity.
 */

    class ConnectivityStatusImpl implements ScheduleRecord
    {
        /**
         * Set by loadStatus to the loaded node. None of the getters reads it.
         */
        private Element statusElement = null;

        /**
         * Values cached by loadStatus from the loaded node's attributes.
         */
        String status = "";
        String statusDate = "";
        String statusMessage = "";
        String statusTime = "";

        
       /**
        * Holds no state until loadStatus. Every getter works through the enclosing EntSystem's
        * element and configStore.
        */
       public ConnectivityStatusImpl()
        {

        }

        /**
         * A FailureContact takes precedence over a SuccessContact, so a recorded failure is
         * reported until addEntry records a success and removes it. Returns "Not Configured" when
         * there is no element, no Connectivity child or no contact, and "" when the chosen contact
         * has no status attribute.
         */
        public String getDescription()
        {
            String retStr = "Not Configured";

            if (element == null)
                return retStr;

            Node connectivity = configStore.getChildNode(element, "Connectivity");

            if (connectivity == null)
                return retStr;

            Node connector = findFailureContact(connectivity);

            if (connector == null)
            {
                connector = findSuccessContact(connectivity);

                if (connector == null)
                    return retStr;
            }

            NamedNodeMap nnm = connector.getAttributes();

            if (nnm == null)
                return retStr;

            String status = XMLParser.getAttributeValue(nnm, "status");

            if (status != null)
                status = status.trim();
            else
                status = "";

            return status;
        }

        public void loadStatus(Node param)
        {
            statusElement = (Element) param;

            if (param.getAttributes() != null)
            {
                status = XMLParser.getAttribute((Element) param, "status");

                statusMessage = XMLParser.getAttribute((Element) param, "message");

                statusDate = XMLParser.getAttribute((Element) param, "date");

                statusTime = XMLParser.getAttribute((Element) param, "time");
            }
        }

        /**
         * Chooses the contact the same way as getDescription, failure first, but returns the
         * chosen contact's trimmed date attribute, or "" when anything is missing.
         */
        public String getRecipient()
        {
            String retStr = "";

            if (element == null)
                return retStr;

            Node connectivity = configStore.getChildNode(element, "Connectivity");

            if (connectivity == null)
                return retStr;

            Node connector = findFailureContact(connectivity);

            if (connector == null)
            {
                connector = findSuccessContact(connectivity);

                if (connector == null)
                    return retStr;
            }

            String str = XMLParser.getAttributeValue(connector.getAttributes(), "date");

            if (str != null)
                return str.trim();

            return retStr;
        }

        /**
         * Same failure-first choice, returning the contact's trimmed time attribute or "".
         */
        public String getSystemId()
        {
            String retStr = "";

            if (element == null)
                return retStr;

            Node connectivity = configStore.getChildNode(element, "Connectivity");

            if (connectivity == null)
                return retStr;

            Node connector = findFailureContact(connectivity);

            if (connector == null)
            {
                connector = findSuccessContact(connectivity);

                if (connector == null)
                    return retStr;
            }

            String str = XMLParser.getAttributeValue(connector.getAttributes(), "time");

            if (str != null)
                return str.trim();

            return retStr;
        }

        /**
         * Same failure-first choice, returning the contact's trimmed message attribute or "".
         */
        public String getSchedule()
        {
            String retStr = "";

            if (element == null)
                return retStr;

            Node connectivity = configStore.getChildNode(element, "Connectivity");

            if (connectivity == null)
                return retStr;

            Node connector = findFailureContact(connectivity);

            if (connector == null)
                connector = findSuccessContact(connectivity);

            if (connector == null)
                return retStr;

            String str = XMLParser.getAttributeValue(connector.getAttributes(), "message");

            if (str != null)
                return str.trim();

            return retStr;
        }

        /**
         * Unlike the getters above, it looks only at SuccessContact and returns that node's date.
         * It therefore keeps the date of the last success even while a failure is recorded.
         */
        public String getModuleId()
        {
            String retStr = "";

            if (element == null)
                return retStr;

            Node connectivity = configStore.getChildNode(element, "Connectivity");

            if (connectivity == null)
                return retStr;

            Node connector = findSuccessContact(connectivity);

            if (connector != null)
            {
                String date = XMLParser.getAttributeValue(connector.getAttributes(), "date");

                if (date != null)
                    return date.trim();
            }

            return retStr;
        }

        /**
         * Success-only counterpart for the time attribute, so it pairs with getModuleId.
         */
        public String getType()
        {
            String retStr = "";

            if (element == null)
                return retStr;

            Node connectivity = configStore.getChildNode(element, "Connectivity");

            if (connectivity == null)
                return retStr;

            Node connector = findSuccessContact(connectivity);

            if (connector != null)
            {
                String time = XMLParser.getAttributeValue(connector.getAttributes(), "time");

                if (time != null)
                    return time.trim();
            }

            return retStr;
        }

        /**
         * Both getters always return a non-null string, so stringToDate always runs. It receives
         * the success date and time joined by one space, or a lone space when no success is
         * recorded.
         */
        public Date getEndDate()
        {
            Date endDate = null;

            String s1 = getModuleId();
            String s2 = getType();

            if (s1 != null && s2 != null)
                endDate = WebLMUtils.stringToDate(s1 + " " + s2);

            return endDate;
        }

        /**
         * Null arguments become empty strings first, so every attribute written below has a
         * non-null value.
         */
        public void addEntry(final String status, final String message, String date, String time) throws ConfigException
        {
            String cstatus = status, cmessage = message, cdate = date, ctime = time;

            if (cstatus == null)
                cstatus = "";

            if (cmessage == null)
                cmessage = "";

            if (cdate == null)
                cdate = "";

            if (ctime == null)
                ctime = "";

            log.debug("Setting system status. status:" + cstatus + " date: " +

                    cdate + " time: " + ctime);

            // A missing root or child list stops the method with a ConfigException before anything
            // is created.
            Element docElement = document.getDocumentElement();

            if (docElement == null)
            {
                log.error("Error saving status. Document element not found.");

                throw new ConfigException("Error saving status. Document element not found.");
            }

            NodeList sysNodes = docElement.getChildNodes();

            if (sysNodes == null)
            {
                log.error("Error saving status. EntSystem elements not found.");

                throw new ConfigException("Error saving status. EntSystem elements not found.");
            }

            final String CONNECTIVITY = "Connectivity";
            final String SUCCESS_CONTACT = "SuccessContact";
            final String FAILURE_CONTACT = "FailureContact";
            final String STATUS = "status";
            final String DATE = "date";
            final String TIME = "time";
            final String MESSAGE = "message";

            // Both new nodes are built up front but attached only where needed. The Connectivity
            // node is used only when the system has none yet.
            Element connector = document.createElement(CONNECTIVITY);
            Element newStatus = null;

            // Any status other than "success" (trimmed, any case), including an empty one, is
            // recorded as a failure. The status attribute keeps the original untrimmed text.
            if (cstatus.trim().equalsIgnoreCase("success"))
                newStatus = document.createElement(SUCCESS_CONTACT);
            else
                newStatus = document.createElement(FAILURE_CONTACT);

            newStatus.setAttribute(STATUS, cstatus);
            newStatus.setAttribute(DATE, cdate);
            newStatus.setAttribute(TIME, ctime);
            newStatus.setAttribute(MESSAGE, cmessage);

            // The system node is found by sid through the store rather than through element, so
            // the entry lands on whatever node the document holds for this sid.
            Node sysNode = configStore.getEntSystemNode(sid);

            if (sysNode == null)
            {
                log.error("EntSystem tag not found to add status for sid: " + sid);

                throw new ConfigException("Error saving status. EntSystem tag not found for sid: " + sid);
            }

            Node connectivity = configStore.getChildNode(sysNode, CONNECTIVITY);

            if (connectivity == null)
            {
                sysNode.appendChild(connector);
                connector.appendChild(newStatus);
            }
            else
            {
                Node successNode = configStore.getChildNode(connectivity, SUCCESS_CONTACT);
                Node failureNode = configStore.getChildNode(connectivity, FAILURE_CONTACT);

                // A success removes any recorded failure and updates or adds the SuccessContact. A
                // failure updates or adds the FailureContact and leaves the SuccessContact, which
                // is why the getters prefer failures. Example: with a SuccessContact present,
                // addEntry("failed", ...) adds a FailureContact and getDescription returns
                // "failed"; a later addEntry("success", ...) removes it again.
                if (cstatus.trim().equalsIgnoreCase("success"))
                {
                    // remove the failure node

                    if (failureNode != null)
                        connectivity.removeChild(failureNode);

                    if (successNode == null)
                        connectivity.appendChild(newStatus);
                    else
                    {
                        Element elem = (Element) successNode;

                        elem.setAttribute(STATUS, cstatus);
                        elem.setAttribute(DATE, cdate);
                        elem.setAttribute(TIME, ctime);
                        elem.setAttribute(MESSAGE, cmessage);
                    }
                }
                else
                {
                    if (failureNode == null)
                        connectivity.appendChild(newStatus);
                    else
                    {
                        Element elem = (Element) failureNode;

                        elem.setAttribute(STATUS, cstatus);
                        elem.setAttribute(DATE, cdate);
                        elem.setAttribute(TIME, ctime);
                        elem.setAttribute(MESSAGE, cmessage);
                    }
                }
            }

            // Saving back the document

            configStore.saveDocument(document);
        }

        /**
         * Scans direct children in order and returns the first whose trimmed name is
         * SuccessContact in any case. Text nodes are named "#text" and never match. Returns null
         * when there is no match.
         */
        private Node findSuccessContact(Node connectivity)
        {
            Node link = null;

            NodeList statusNodes = connectivity.getChildNodes();

            if (statusNodes.getLength() < 1)
                return link;

            for (int i = 0; i < statusNodes.getLength(); i++)
            {
                Node status = statusNodes.item(i);
                String name = status.getNodeName();

                if (name.trim().equalsIgnoreCase("SuccessContact"))
                    return status;
            }

            return null;
        }

        /**
         * Same scan as findSuccessContact, matching FailureContact instead.
         */
        private Node findFailureContact(Node connectivity)
        {
            Node failure = null;

            NodeList statusNodes = connectivity.getChildNodes();

            if (statusNodes.getLength() < 1)
                return failure;

            for (int i = 0; i < statusNodes.getLength(); i++)
            {
                Node status = statusNodes.item(i);
                String name = status.getNodeName();

                if (name.trim().equalsIgnoreCase("FailureContact"))
                    return status;
            }

            return null;
        }

        /**
         * Joins the date and time of the failure-first contact. With a failure recorded this is
         * the failure's moment; otherwise it is the last success's.
         */
        public Date getStartDate()
        {
            String s1 = getRecipient();
            String s2 = getSystemId();
            return WebLMUtils.stringToDate(s1 + " " + s2);
        }
    }

/**
 * This class maintains properties of an entsystem information
 */
    class PeriodicPropertiesImpl implements StatusRecord
    {
        /**
         * Filled by the constructors or loadFrom. getMinute and getDescription do not read these
         * fields; they consult the store defaults.
         */
        private String retryCount = null;
        private String retryDuration = null;

        /**
         * The Periodic element that setDayAndHour and saveSchedule write to. saveSchedule needs it
         * set before it runs.
         */
        private Element periodicElement = null;
        private Element periodicParent = null;

        /**
         * When the enclosing system has an element, reuses its Periodic child or creates one with
         * the given values. An existing child is left unchanged, so the values then live only in
         * the fields. Nothing is saved here.
         */
        public PeriodicPropertiesImpl(String count, String duration)
        {
            retryCount = count;
            retryDuration = duration;

            if (element != null)
            {
                periodicElement = (Element) configStore.getChildNode(element, "Periodic");

                if (periodicElement == null)
                {
                    periodicElement = document.createElement("Periodic");
                    element.appendChild(periodicElement);

                    periodicElement.setAttribute("retrycount", count);
                    periodicElement.setAttribute("retryduration", retryDuration);
                }
            }
        }

        /**
         * Binds to the Periodic child of the given node and appends an empty one when it is
         * absent. Nothing is saved here.
         */
        public PeriodicPropertiesImpl(Node param)
        {
            periodicParent = (Element) param;

            Element docElement = document.getDocumentElement();

            if (periodicParent != null)
                periodicElement = XMLParser.getUniqueElement(periodicParent, "Periodic");

            if (periodicElement == null)
            {
                periodicElement = document.createElement("Periodic");
                periodicParent.appendChild(periodicElement);
            }
        }

        /**
         * Only a node with attributes is adopted. It then becomes periodicElement, and its retry
         * attributes replace the fields, each null when absent.
         */
        public void loadFrom(Node param)
        {
            NamedNodeMap nnm = param.getAttributes();

            if (nnm == null)
                return;

            periodicElement = (Element) param;

            retryCount = XMLParser.getAttributeValue(nnm, "retrycount");
            retryDuration = XMLParser.getAttributeValue(nnm, "retryduration");
        }

        /**
         * Returns the store default for AllocationInterval, or "10" when the lookup gives an empty
         * string. With no defaults record, lookupDefault returns "" and this returns "10".
         */
        public String getDescription()
        {
            String str = lookupDefault("AllocationInterval");

            if (str.trim().equals(""))
                str = "10";

            return str.trim();
        }

        /**
         * Maps a setting name, in any case, to the getter on the defaults record that holds it. An
         * unknown name, a missing record or a ConfigException gives "".
         */
        private String lookupDefault(String s)
        {
            String retStr = "";

            StatusRecord pr = null;

            try
            {
                pr = configStore.getDataStore().getPeriodicDefaults(configStore.getSubDir());
            }
            catch (ConfigException ce)
            {
                return retStr;
            }

            if (pr == null)
                return retStr;

            if (s.equalsIgnoreCase("AllocationInterval"))
                retStr = pr.getDescription();
            else if (s.equalsIgnoreCase("AllocationCount"))
                retStr = pr.getMinute();
            else if (s.equalsIgnoreCase("PeriodicAllocationInterval"))
                retStr = pr.getName();
            else if (s.equalsIgnoreCase("PeriodicAllocationDay"))
                retStr = pr.getDay();
            else if (s.equalsIgnoreCase("PeriodicAllocationTime"))
                retStr = pr.getHour();
            else if (s.equalsIgnoreCase("PeriodicUsageQueryInterval"))
                retStr = pr.getStatus();
            else if (s.equalsIgnoreCase("PeriodicUsageQueryDay"))
                retStr = pr.getAlternateDay();
            else if (s.equalsIgnoreCase("PeriodicUsageQueryTime"))
                retStr = pr.getAlternateHour();

            return retStr;
        }

        /**
         * Returns the store default for AllocationCount, or "5" when it is empty or unavailable.
         */
        public String getMinute()
        {
            String str = lookupDefault("AllocationCount");

            if (str.trim().equals(""))
                str = "5";

            return str.trim();
        }

        /**
         * s1 becomes retrycount and s2 becomes retryduration. The system node is found by sid, and
         * a missing root or node throws ConfigException before anything changes.
         */
        public void setDayAndHour(String s1, String s2) throws ConfigException
        {
            log.debug("setting periodic properties. count:" + s1

                    + " interval: " + s2);

            if (document.getDocumentElement() == null)
            {
                log.error("PeriodicProperties: Document element not found.");

                throw new ConfigException("PeriodicProperties: Document element not found.");
            }

            Node sysElement = configStore.getEntSystemNode(sid);

            if (sysElement == null)
            {
                log.error("PeriodicProperties: EntSystem element not found. SID : " + sid);

                throw new ConfigException("PeriodicProperties: Document element not found. SID : " + sid);
            }

            Node child = null;

            child = configStore.getChildNode(sysElement, "Periodic");

            // With no Periodic child, a new one is created and becomes periodicElement. Otherwise
            // the attributes go on the element already held in periodicElement, not on the child
            // just found.
            if (child == null)
            {
                periodicElement = document.createElement("Periodic");
                sysElement.appendChild(periodicElement);
                periodicElement.setAttribute("retrycount", s1);
                periodicElement.setAttribute("retryduration", s2);
            }
            else
            {
                periodicElement.setAttribute("retrycount", s1);
                periodicElement.setAttribute("retryduration", s2);
            }

            // Saving back the document

            configStore.saveDocument(document);
        }

        /**
         * Precedence is the interval attribute of the allocation Schedule, then the store default,
         * then "weekly". When the Schedule exists but lacks the attribute, the result is "weekly"
         * even if a default exists.
         */
        public String getName()
        {
            String str = lookupDefault("PeriodicAllocationInterval");

            if (str.trim().equals(""))
                str = "weekly";

            if (element == null)
                return str;

            Node periodic = configStore.getChildNode(element, "Periodic");

            if (periodic == null)
                return str;

            Node schedule = findSchedule(periodic, "allocation");

            if (schedule == null)
                return str;

            String type = XMLParser.getAttributeValue(schedule.getAttributes(), "interval");

            if (type == null)
                type = "weekly";

            return type.trim();
        }

        /**
         * Same precedence as getName for the allocation day, with "sunday" as the built-in
         * fallback.
         */
        public String getDay()
        {
            String str = lookupDefault("PeriodicAllocationDay");

            if (str.trim().equals(""))
                str = "sunday";

            if (element == null)
                return str;

            Node periodic = configStore.getChildNode(element, "Periodic");

            if (periodic == null)
                return str;

            Node schedule = findSchedule(periodic, "allocation");

            if (schedule == null)
                return str;

            String day = XMLParser.getAttributeValue(schedule.getAttributes(), "day");

            if (day == null)
                day = "sunday";

            return day.trim();
        }

        /**
         * Same lookup for the allocation time, but with no built-in fallback. The default may be
         * "", and a Schedule without a time attribute gives "".
         */
        public String getHour()
        {
            String str = lookupDefault("PeriodicAllocationTime");

            if (element == null)
                return str;

            Node periodic = configStore.getChildNode(element, "Periodic");

            if (periodic == null)
                return str;

            Node schedule = findSchedule(periodic, "allocation");

            if (schedule == null)
                return str;

            String time = XMLParser.getAttributeValue(schedule.getAttributes(), "time");

            if (time == null)
                time = "";

            return time.trim();
        }

        /**
         * The arguments are the interval, day and time of the allocation schedule, in that order.
         */
        public void setResult(String s1, String s2, String s3) throws ConfigException
        {
            saveSchedule("allocation", s1, s2, s3);
        }

        /**
         * Usage-query counterpart of getName. It falls back only to the store default, and gives
         * "" when the schedule lacks an interval.
         */
        public String getStatus()
        {
            String str = lookupDefault("PeriodicUsageQueryInterval");

            if (element == null)
                return str;

            Node periodic = configStore.getChildNode(element, "Periodic");

            if (periodic == null)
                return str;

            Node schedule = findSchedule(periodic, "usagequery");

            if (schedule == null)
                return str;

            String type = XMLParser.getAttributeValue(schedule.getAttributes(), "interval");

            if (type == null)
                type = "";

            return type.trim();
        }

        /**
         * Usage-query day: schedule attribute first, then the store default. A schedule without a
         * day attribute gives "".
         */
        public String getAlternateDay()
        {
            String str = lookupDefault("PeriodicUsageQueryDay");

            if (element == null)
                return str;

            Node periodic = configStore.getChildNode(element, "Periodic");

            if (periodic == null)
                return str;

            Node schedule = findSchedule(periodic, "usagequery");

            if (schedule == null)
                return str;

            String day = XMLParser.getAttributeValue(schedule.getAttributes(), "day");

            if (day == null)
                day = "";

            return day.trim();
        }

        /**
         * Usage-query time, resolved the same way as getAlternateDay.
         */
        public String getAlternateHour()
        {
            String str = lookupDefault("PeriodicUsageQueryTime");

            if (element == null)
                return str;

            Node periodic = configStore.getChildNode(element, "Periodic");

            if (periodic == null)
                return str;

            Node schedule = findSchedule(periodic, "usagequery");

            if (schedule == null)
                return str;

            String time = XMLParser.getAttributeValue(schedule.getAttributes(), "time");

            if (time == null)
                time = "";

            return time.trim();
        }

        /**
         * The arguments are the interval, day and time of the usage-query schedule, in that order.
         */
        public void setAlternateResult(String s1, String s2, String s3) throws ConfigException
        {
            saveSchedule("usagequery", s1, s2, s3);
        }

        /**
         * Returns the first direct child named Schedule (any case) whose trimmed type attribute
         * matches the given type, ignoring case. Returns null for a null parent or when nothing
         * matches.
         */
        private Node findSchedule(Node parent, String type)
        {
            Node schedule = null;

            if (parent == null)
                return schedule;

            NodeList statusNodes = parent.getChildNodes();

            if (statusNodes == null)
                return schedule;

            if (statusNodes.getLength() < 1)
                return schedule;

            for (int i = 0; i < statusNodes.getLength(); i++)
            {
                Node status = statusNodes.item(i);
                String name = status.getNodeName();

                if (name.trim().equalsIgnoreCase("Schedule") &&

                        XMLParser.getAttributeValue(status.getAttributes(), "type")

                        .trim().equalsIgnoreCase(type.trim()))
                    return status;
            }

            return null;
        }

        private void saveSchedule(String type, String interval, String day, String time) throws ConfigException
        {
            log.debug("setting periodic schedule. type: " + type+ " interval: " + interval + " day: " + day + " time: " + time);

            if (document.getDocumentElement() == null)
            {
                log.error("" + "Document element not found while trying to save periodic schedule.");

                throw new ConfigException("Document element not found while trying to save periodic schedule.");
            }

            final String SCHEDULE = "Schedule";
            final String TYPE = "type";
            final String INTERVAL = "interval";
            final String DAY = "day";
            final String TIME = "time";
            final String RETRY_COUNT = "retrycount";
            final String RETRY_DURATION = "retryduration";
            NodeList scheduleNodes = null;

            // Every schedule save also rewrites retrycount and retryduration on periodicElement
            // from the current store defaults. With no defaults those attributes are left as they
            // are.
            StatusRecord sr = configStore.getDataStore().getPeriodicDefaults(configStore.getSubDir());

            if (sr != null)
            {
                periodicElement.setAttribute(RETRY_COUNT, sr.getMinute());
                periodicElement.setAttribute(RETRY_DURATION, sr.getDescription());
            }
            else
                log.error("Error in getting default periodic properties. NULL value found.");

            // getElementsByTagName searches all descendants and matches the name exactly.
            // findSchedule looks only at direct children.
            scheduleNodes = periodicElement.getElementsByTagName(SCHEDULE);

            // When a matching schedule exists, every Schedule whose type exactly equals the given
            // type gets the new interval, day and time. Otherwise one new Schedule is appended.
            // Either way the whole document is saved next.
            if (findSchedule(periodicElement, type) != null)
            {
                for (int i = 0; i < scheduleNodes.getLength(); i++)
                {
                    Element scheduleElement = (Element) scheduleNodes.item(i);

                    if (XMLParser.getAttribute(scheduleElement, TYPE).equals(type))
                    {
                        scheduleElement.setAttribute(INTERVAL, interval);
                        scheduleElement.setAttribute(DAY, day);
                        scheduleElement.setAttribute(TIME, time);
                    }
                }
            }
            else
            {
                Element scheduleElement = document.createElement(SCHEDULE);

                scheduleElement.setAttribute(TYPE, type);
                scheduleElement.setAttribute(INTERVAL, interval);
                scheduleElement.setAttribute(DAY, day);
                scheduleElement.setAttribute(TIME, time);

                periodicElement.appendChild(scheduleElement);
            }

            // Saving back the document
            configStore.saveDocument(document);
        }
    }
}
