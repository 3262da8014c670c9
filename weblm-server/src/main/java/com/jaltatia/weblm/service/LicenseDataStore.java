package com.jaltatia.weblm.service;

import com.jaltatia.weblm.MessageBundle;
import com.jaltatia.weblm.config.XMLParser;
import com.jaltatia.weblm.config.XmlConfigStore;
import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.product.EnterpriseProduct;
import com.jaltatia.weblm.product.LicenseFeature;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.util.WebLMServerConfigMgr;
import com.jaltatia.weblm.util.WebLMUtils;

import java.io.File;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LicenseDataStore extends XmlConfigStore {
	/**
	 * Read once when the class loads and shared by every instance; it is both the base directory
	 * handed to the superclass and the prefix of the per-system files written by saveToFile.
	 */
	private static String dataDir = WebLMServerConfigMgr.getWebLMServerConfig().getDataDir();
	/**
	 * Stays null until getOrCreateEnterprise runs; a store holds at most one enterprise record,
	 * the one for the product's system id.
	 */
	private EnterpriseRecord enterprise = null;
	private EnterpriseProduct product = null;
	private MessageBundle messages = null;

	/**
	 * Cached document element; every lookup of EnterpriseData starts here, so it must be set after
	 * the superclass has loaded the document.
	 */
	private Element rootElement = null;

	private ConfigManager configManager = null;
	private AppLogger logger2 = null;

	/**
	 * Used when the product is already resolved; the product name is passed to the superclass to
	 * pick the data file.
	 */
	public LicenseDataStore(ConfigManager configManager, EnterpriseProduct product) throws ConfigException {
		super("LicenseData", dataDir, product.getName());
		logger2 = AppLogger.getLogger("LicenseData");
		logger2.info("Constructor()");
		this.product = product;
		this.configManager = configManager;
		messages = MessageBundle.getInstance();
		// The inherited document is only available once the superclass constructor has run, so
		// this comes last.
		rootElement = document.getDocumentElement();
	}

	/**
	 * Prunes unknown features for specified SID.
	 * 
	 * @param sid
	 *            Sid being processed.
	 */
	public final void pruneFeatures(final String sid) throws WebLMException, Exception {
		// Loads the enterprise on demand using the product's own system id, which is the only id
		// validateEnterpriseId accepts.
		if (null == enterprise) {
			getOrCreateEnterprise(product.getSystemId());
		}

		// Requires that an EnterpriseData element and a SystemData element with this sid both
		// exist; the lookups match ids ignoring case.
		Element enterpriseElement = findChildByAttribute(rootElement, "EnterpriseData", "id", enterprise.getSessionId());
		Element systemElement = findChildByAttribute(enterpriseElement, "SystemData", "id", sid);
		NodeList nodes = systemElement.getElementsByTagName("FeatureData");
		Element featureElement = null;
		// iterate backwards: the node list is live and shrinks as features are removed
		for (int index = nodes.getLength() - 1; index >= 0; index--) {
			featureElement = (Element) nodes.item(index);
			String featureId = featureElement.getAttribute("id");
			// A FeatureData whose id the product no longer defines is removed from the DOM only;
			// the SystemRecord's in-memory feature map is left as it was.
			LicenseFeature feature = product.getFeature(featureId);
			if (null == feature) {
				systemElement.removeChild(featureElement);
			}
		}
		// The sid must already be loaded in the enterprise record, since submitChanges is called
		// on what getSession returns; it refreshes the known features and saves the whole
		// document.
		enterprise.getSession(sid).submitChanges();
	}

	/**
	 * Resolves the product by name, so configManager has to be assigned before findProduct runs; a
	 * name that does not resolve to an EnterpriseProduct makes construction fail with a -700
	 * WebLMException.
	 */
	public LicenseDataStore(ConfigManager configManager, String productName) throws ConfigException, WebLMException {
		super("LicenseData", dataDir, productName);
		logger2 = AppLogger.getLogger("LicenseData");
		logger2.info("Constructor()");

		this.configManager = configManager;
		messages = MessageBundle.getInstance();
		product = findProduct(productName);
		rootElement = document.getDocumentElement();
	}

	/**
	 * The first valid call builds the EnterpriseRecord, which creates a missing EnterpriseData
	 * element and loads its systems, then saves the document; later calls return that same record.
	 */
	public SessionTable getOrCreateEnterprise(String eid) throws WebLMException, Exception {
		validateEnterpriseId(eid);

		// The record keeps the eid exactly as passed, which is the id later used to find its
		// EnterpriseData element.
		if (enterprise == null) {
			enterprise = new EnterpriseRecord(eid);
			saveDocument(document);
		}

		return enterprise;
	}

	/**
	 * getSessionTable and getEnterprise both delegate here, so either one may create the
	 * enterprise.
	 */
	public SessionTable getSessionTable(String eid) throws WebLMException, Exception {
		return getOrCreateEnterprise(eid);
	}

	public SessionTable getEnterprise(String eid) throws WebLMException, Exception {
		return getOrCreateEnterprise(eid);
	}

	/**
	 * Only the product side is trimmed: with a product id of " ABC ", the argument "abc" passes
	 * but " abc" fails, and null fails as well; each failure throws a -700 WebLMException whose
	 * message is built from INVALID_ENT_ID.
	 */
	private void validateEnterpriseId(String enterpriseId) throws WebLMException {
		if (product.getSystemId().trim().equalsIgnoreCase(enterpriseId)) {
			return;
		}
		throw new WebLMException(-700, MessageFormat.format(messages.getMessage("INVALID_ENT_ID"),
				new Object[] { enterpriseId }));
	}

	/**
	 * The sid is only checked for null; the match itself is on the trimmed enterprise id compared
	 * with the trimmed product system id, ignoring case.
	 */
	private void validateSystemId(String enterpriseId, String sid) throws WebLMException {
		if ((enterpriseId != null) && (sid != null)) {
			if (product instanceof EnterpriseProduct) {
				if (product.getSystemId().trim().equalsIgnoreCase(enterpriseId.trim())) {
					return;
				}
			}
		}
		throw new WebLMException(-700, "Invalid sid with SID: " + sid);
	}

	/**
	 * After the enterprise and system checks, looks for the feature id by a linear search over the
	 * product's features, comparing trimmed values ignoring case; any null argument fails straight
	 * away.
	 */
	private void validateFeatureId(String enterpriseId, String sid, String featureId) throws WebLMException {
		if ((enterpriseId != null) && (sid != null) && (featureId != null)) {
			validateEnterpriseId(enterpriseId);
			validateSystemId(enterpriseId, sid);

			LicenseFeature feature = null;
			Collection featureList = product.getFeatures();
			Iterator featureIter = featureList.iterator();
			while (featureIter.hasNext()) {
				feature = (LicenseFeature) featureIter.next();
				if (feature.getFeatureId().trim().equalsIgnoreCase(featureId.trim())) {
					return;
				}
			}
		}

		throw new WebLMException(-700, "Feature with eid: " + enterpriseId + ", sid: " + sid + " & feature id: " + featureId
				+ " is invalid.");
	}

	/**
	 * Throws a -700 WebLMException with the PRODUCT_NOT_FOUND message when the config manager
	 * returns anything other than an EnterpriseProduct, including null.
	 */
	private EnterpriseProduct findProduct(String productId) throws WebLMException {
		Product product = configManager.findProduct(productId);
		EnterpriseProduct entProduct = null;
		if (product instanceof EnterpriseProduct) {
			entProduct = (EnterpriseProduct) product;
			return entProduct;
		}

		throw new WebLMException(-700, MessageFormat.format(messages.getMessage("PRODUCT_NOT_FOUND"),
				new Object[] { productId }));
	}

	/**
	 * The new element is created in the shared document, added as the parent's last child and
	 * given one attribute; nothing is saved here.
	 */
	private void appendElement(Element parent, String tagName, String attrName, String attrValue) throws Exception {
		Element newElement = document.createElement(tagName);
		parent.appendChild(newElement);

		newElement.setAttribute(attrName, attrValue);
	}

	/**
	 * Places the new FeatureData ahead of the status elements: before AllocStatus if the system
	 * has one, otherwise before UQStatus, otherwise at the end; for children [FeatureData a,
	 * AllocStatus, UQStatus] the new element goes between a and AllocStatus.
	 */
	private void addFeatureData(Element sysDataElement, String featureId) throws Exception {

		Element statusElement = null;
		Element feature = null;

		NodeList statusList = sysDataElement.getElementsByTagName("AllocStatus");
		if (statusList.getLength() == 0) {
			statusList = sysDataElement.getElementsByTagName("UQStatus");
			statusElement = XMLParser.getUniqueElement(sysDataElement, "UQStatus");
		} else {
			statusElement = XMLParser.getUniqueElement(sysDataElement, "AllocStatus");
		}

		feature = document.createElement("FeatureData");
		feature.setAttribute("id", featureId);

		// With neither status element present, the feature is simply appended.
		if (statusElement == null) {
			sysDataElement.appendChild(feature);
		} else {
			sysDataElement.insertBefore(feature, statusElement);
		}
	}

	/**
	 * Scans direct children only, unlike getElementsByTagName, which searches all descendants; it
	 * returns the first child whose name matches ignoring case and whose attribute equals the
	 * trimmed value ignoring case, or null. The value argument must not be null.
	 */
	private Element findChildByAttribute(Node parent, String tagName, String attr, String value) {
		NodeList children = parent.getChildNodes();
		Element result = null;
		Node n = null;
		String tempValue = null;

		for (int index = 0; index < children.getLength(); index++) {
			n = children.item(index);
			// The tag name is trimmed on both sides, but the stored attribute value is not, so an
			// id saved as " 7" does not match "7".
			if (n.getNodeName().trim().equalsIgnoreCase(tagName.trim())) {
				NamedNodeMap attributes = n.getAttributes();
				tempValue = XMLParser.getAttributeValue(attributes, attr);
				if (tempValue == null) {
					continue;
				}
				if (tempValue.equalsIgnoreCase(value.trim())) {
					result = (Element) n;
					return result;
				}
			}
		}

		return result;
	}

	/**
	 * The featureId must name a feature of the product; the result is "counted" when that feature
	 * is counted and "uncounted" otherwise.
	 */
	private String featureType(String featureId) {
		String featureType = "uncounted";
		LicenseFeature feature = null;
		feature = this.product.getFeature(featureId);
		if (feature.isCounted()) {
			featureType = "counted";
		}

		return featureType;
	}

	/**
	 * In-memory view of one EnterpriseData element, holding a SystemRecord per sid.
	 */
	class EnterpriseRecord implements SessionTable {
		private String enterpriseId = null;
		/**
		 * Holds a LinkedHashMap, so sessions come back in the order they were loaded or created,
		 * which getCountFor depends on.
		 */
		private HashMap systems = null;
		public Element element = null;

		/**
		 * The element has to be found or created before loadSystems, which reads the SystemData
		 * elements beneath it.
		 */
		public EnterpriseRecord(String eid) throws Exception {
			systems = new LinkedHashMap();
			enterpriseId = eid;
			element = ensureElement();
			loadSystems();
		}

		public String getSessionId() {
			return enterpriseId;
		}

		/**
		 * Building the SystemRecord creates any missing SystemData and FeatureData elements and
		 * reserves feature counts; an entry with the same sid is replaced in the map, and nothing
		 * is saved here.
		 */
		public ConfigAccess createSession(String sid, String name, String ipAddress) throws Exception {
			logger2.info("Adding system data for sid : " + sid);
			SystemRecord system = new SystemRecord(enterpriseId, sid, name, ipAddress);
			systems.put(sid, system);
			return system;
		}

		/**
		 * Order matters: feature counts are handed back to the product first, then the SystemData
		 * element is detached, the map entry is dropped, and finally the document is saved; a null
		 * or unknown sid throws ConfigException before anything changes.
		 */
		public boolean removeSession(String sid) throws ConfigException {
			if (sid == null) {
				logger2.error("EnterpriseData.deleteSystemData() : sid is null.");
				throw new ConfigException("EnterpriseData.deleteSystemData() : sid is null.");
			}
			// Detaching happens through the record looked up here, so a sid absent from the map is
			// reported even when a matching element exists in the document.
			ConfigAccess system = getSession(sid);
			if (system == null) {
				logger2.error("EnterpriseData.deleteSystemData() : System not found - " + sid);
				throw new ConfigException("Exception: deleteSystemData - System not found - " + sid);
			}
			try {
				system.applyFeatureCounts();
				system.deleteSystem();
			} catch (ConfigException e) {
				logger2.error("EnterpriseData.deleteSystemData() : Exception = " + e.getMessage() + "for system = " + sid);
				throw new ConfigException(e.getMessage() + " for sid = " + sid);
			}
			// The map lookup above already found this sid, so a null return here is reported as a
			// failure of its own.
			if (null == systems.remove(sid)) {
				logger2.error("EnterpriseData.deleteSystemData() : Could not remove SystemData from the list for sid - " + sid);
				throw new ConfigException("EnterpriseData.deleteSystemData() : Could not remove SystemData from the list for sid - " + sid);
			}
			try {
				saveDocument(document);
				return true;
			} catch (ConfigException e) {
				logger2.error("EnterpriseData.deleteSystemData() : Exception in saveData " + e.getMessage());
				throw new ConfigException("EnterpriseData.deleteSystemData() : Exception in saveData " + e.getMessage());
			}
		}

		/**
		 * Returns null when the sid has not been loaded or created.
		 */
		public ConfigAccess getSession(String sid) {
			if (systems.containsKey(sid)) {
				return (SystemRecord) systems.get(sid);
			}

			return null;
		}

		/**
		 * Returns the internal map itself, so callers' changes affect this record directly.
		 */
		public HashMap getSessionMap() {
			if (systems != null) {
				return systems;
			}
			return null;
		}

		public Collection getSessions() {
			if (systems != null) {
				return systems.values();
			}
			return null;
		}

		/**
		 * Sums the Value1 capacity of the feature across all systems, and systems without the
		 * feature add nothing; capacities of 5 and 3 give 8.
		 */
		public int indexOf(String featureId) {
			int number = 0;
			Collection systems = getSessions();
			ConfigAccess sysData = null;
			UsageInfo feature = null;
			Iterator iter = systems.iterator();
			while (iter.hasNext()) {
				sysData = (ConfigAccess) iter.next();
				if (sysData instanceof ConfigAccess) {
					feature = sysData.getFeature(featureId);
					if (feature instanceof FeatureRecord) {
						number = number + feature.getCapacity();
					}
				}
			}

			return number;
		}

		/**
		 * Returns the license usage count of the feature on one system, or 0 when the sid or the
		 * feature is unknown.
		 */
		public int compareSessions(String sid, String featureId) {
			int count = 0;
			ConfigAccess sysData = (ConfigAccess) systems.get(sid);
			UsageInfo feature = null;
			if (sysData instanceof ConfigAccess) {
				feature = sysData.getFeature(featureId);
				if (feature instanceof UsageInfo) {
					count = feature.getUsage();
				}
			}
			return count;
		}

		/**
		 * Returns the usage of the first system, in map order, that has the feature, rather than a
		 * total; 0 when none has it.
		 */
		public int getCountFor(String featureId) {
			int count = 0;
			Collection systems = getSessions();
			ConfigAccess sysData = null;
			UsageInfo feature = null;
			Iterator iter = systems.iterator();
			while (iter.hasNext()) {
				sysData = (ConfigAccess) iter.next();
				if (sysData instanceof ConfigAccess) {
					feature = sysData.getFeature(featureId);
					if (feature instanceof UsageInfo) {
						count = feature.getUsage();
						return count;
					}
				}
			}

			return count;
		}

		/**
		 * Loading here only means backing up history through the inherited backupHistory.
		 */
		public void load() throws Exception {
			backupHistory();
		}

		/**
		 * Treats the system with sid "0" as the master server: for every counted feature it
		 * appends a usage snapshot, then logs a success entry on the master's UQStatus and saves
		 * the product's usage history for today. Any exception, including a missing system "0", is
		 * logged and swallowed, so callers see no failure.
		 */
		public synchronized void reset() {
			logger2.info("updateCurrentMasterUsage()");

			try {
				// With no system under sid "0", masterData is null and the next line throws, which
				// the catch below logs.
				ConfigAccess masterData = (ConfigAccess) systems.get("0");
				Collection syncObjectsList = masterData.getFeatureMap().values();
				Iterator keyIter = syncObjectsList.iterator();
				UsageInfo syncObj = null;
				LicenseFeature feature = null;
				Usage usage = null;
				int current = 0;

				// The usage and status histories are trimmed as entries are added, to the count
				// from UsageManager.
				while (keyIter.hasNext()) {
					syncObj = (UsageInfo) keyIter.next();
					feature = syncObj.getFeature();
					// Only counted features get snapshots; the lock on the LicenseFeature is the
					// same one refresh uses, so used and available counts are read together.
					if (feature.isCounted()) {
						synchronized (feature) {
							current = feature.getUsedCount();
							usage = syncObj.getHistory().recordUsage();
							// Allocation is used plus available; with 12 used and 8 available the
							// snapshot stores alloc "20" and value "12", and the 7- and 30-day
							// figures are converted with an int cast.
							usage.setAllocation(Integer.toString(current + feature.getAvailableCount()));
							usage.setValue(Integer.toString(current));
							usage.setCapacity1(Integer.toString((int) feature.getCapacityLast7Days()));
							usage.setPeak1(Integer.toString((int) feature.getPeakUsageLast7Days()));
							usage.setCapacity2(Integer.toString((int) feature.getCapacityLast30Days()));
							usage.setPeak2(Integer.toString((int) feature.getPeakUsageLast30Days()));
							usage.save();
						}
					}
				}

				// The master's UQStatus wrapper is created on first use and then reused.
				SystemRequestList usageQueryList = masterData.getUsageStatus();
				if (usageQueryList == null) {
					logger2.error("Status object not found. Failed to get and save Usage Query Request for Master WebLM Server.");
					return;
				}

				// The date text is split at its first space into date and time parts; text without
				// a space makes substring throw, which the catch below logs.
				String currentDate = WebLMUtils.getDate();
				int blankPos = currentDate.indexOf(" ");
				String tmpDate = currentDate.substring(0, blankPos);
				String tmpTime = currentDate.substring(blankPos + 1);
				// Status lists take the date before the time, which is the order used here.
				usageQueryList.addEntry("Success", messages.getMessage("GET_USAGE_SUCCESS_MSG"), tmpDate, tmpTime);
				masterData.submitChanges();

				// The same timestamp is parsed back and reformatted with
				// FeatureUsageConstants.dateFormat to key the product's usage history.
				String usageDate = FeatureUsageConstants.dateFormat.format(WebLMUtils.stringToDate(currentDate));
				product.saveUsageHistory(usageDate);

			} catch (Exception e) {
				logger2.error("Exception in updateCurrentMasterUsages : " + e.toString());
			}
		}

		/**
		 * Creates the EnterpriseData element when missing, then looks it up again so the element
		 * returned is the one stored in the document.
		 */
		private Element ensureElement() throws Exception {
			Element enterpriseData = findChildByAttribute(rootElement, "EnterpriseData", "id", enterpriseId);
			if (enterpriseData == null) {
				appendElement(rootElement, "EnterpriseData", "id", enterpriseId);
			}

			return findChildByAttribute(rootElement, "EnterpriseData", "id", enterpriseId);
		}

		/**
		 * Rebuilds the map from every SystemData descendant of the enterprise element, restoring
		 * name, IP address and allocation expiration from its attributes.
		 */
		private void loadSystems() throws WebLMException, Exception {
			systems = new LinkedHashMap();
			ConfigAccess systemData = null;
			if (product instanceof EnterpriseProduct) {
				// getElementsByTagName is recursive, so SystemData elements nested at any depth
				// are loaded too.
				NodeList sysElements = element.getElementsByTagName("SystemData");
				for (int index = 0; index < sysElements.getLength(); ++index) {

					Node child = sysElements.item(index);

					if (child.getNodeType() == Node.ELEMENT_NODE) {
						String sid = XMLParser.getAttribute((Element) child, "id");
						String ip = XMLParser.getAttribute((Element) child, "ipAddress");
						String name = XMLParser.getAttribute((Element) child, "name");
						String expirationDate = XMLParser.getAttribute((Element) child, "allocationLicenseExpiration");
						// Each SystemRecord reserves its feature counts as it is built, and the
						// submitChanges that follows writes the attributes back and saves the
						// whole document once per system.
						systemData = new SystemRecord(enterpriseId, sid, name, ip);
						((SystemRecord) systemData).setAllocationExpiration(expirationDate);
						systems.put(sid, systemData);
						((SystemRecord) systemData).submitChanges();
					}
				}
			}
		}
	}

	/**
	 * In-memory view of one SystemData element, with one FeatureRecord per product feature keyed
	 * by feature id in the product's order.
	 */
	class SystemRecord implements ConfigAccess {
		private String enterpriseId = null;
		private String sid = null;
		private String ipAddress = null;
		private String allocationExpiration = null;
		private String name = null;
		private HashMap features = null;
		private Element element = null;
		private SystemRequestList usageQuery = null;
		/**
		 * Starts true and is read and written only through the synchronized accessors; expanded,
		 * by contrast, is just stored.
		 */
		private boolean dirty = true;
		private boolean expanded = false;

		/**
		 * Construction finds or creates the SystemData element and then builds every feature
		 * record, which creates FeatureData elements and takes counted features' stored counts out
		 * of the product's availability.
		 */
		public SystemRecord(String enterpriseId, String sid, String name, String ip) throws Exception {
			logger2.info("Constructor()");
			this.enterpriseId = enterpriseId;
			this.sid = sid;
			this.name = name;
			this.ipAddress = ip;
			element = getSystemElement();
			features = new LinkedHashMap();
			loadFeatures();
		}

		public String getEnterpriseId() {
			return this.enterpriseId;
		}

		public String getSid() {
			return this.sid;
		}

		public String getName() {
			return name;
		}

		/**
		 * A null name is ignored, so the previous name is kept.
		 */
		public void setName(String name) {
			if (name != null) {
				this.name = name;
			}
		}

		public String getIpAddress() {
			return ipAddress;
		}

		public void setIpAddress(String ipAddress) {
			if ((ipAddress != null) || (ipAddress.equalsIgnoreCase(""))) {
				this.ipAddress = ipAddress;
			}
		}

		public void setAllocationExpiration(String allocationExpiration) {
			this.allocationExpiration = allocationExpiration;
		}

		public String getAllocationExpiration() {
			return this.allocationExpiration;
		}

		/**
		 * Synchronized so that the flag is seen consistently across threads.
		 */
		public synchronized void setDirty(boolean value) {
			dirty = value;
		}

		public synchronized boolean isDirty() {
			return dirty;
		}

		/**
		 * Features are taken from the product definition, not the document, so FeatureData
		 * elements for features the product no longer has are not loaded.
		 */
		private void loadFeatures() throws WebLMException, Exception {
			Collection features = product.getFeatures();
			Iterator iter = features.iterator();
			LicenseFeature feature = null;

			while (iter.hasNext()) {
				feature = (LicenseFeature) iter.next();
				addFeature(feature.getFeatureId());
			}
		}

		/**
		 * Throws a -700 WebLMException when the product lacks the feature; an existing record with
		 * the same id is replaced without its count being handed back.
		 */
		public void addFeature(String featureId) throws WebLMException, Exception {
			LicenseFeature feature = findProductFeature(featureId);
			if (feature == null) {
				throw new WebLMException(-700, "Feature with id, " + featureId + " does not exists.");
			}
			FeatureRecord featureRecord = new FeatureRecord(enterpriseId, sid, feature);
			features.put(featureId, featureRecord);
		}

		/**
		 * Returns null for a feature id this system does not hold.
		 */
		public UsageInfo getFeature(String featureId) {
			if (features.containsKey(featureId)) {
				return (UsageInfo) features.get(featureId);
			}

			return null;
		}

		public HashMap getFeatureMap() {
			if (features != null) {
				return features;
			}
			return null;
		}

		public Collection getFeatures() {
			if (features != null) {
				return features.values();
			}
			return null;
		}

		/**
		 * Returns null when the product has no feature with this id.
		 */
		public LicenseFeature findProductFeature(String featureId) {
			LicenseFeature feature = null;

			if (product instanceof EnterpriseProduct) {
				feature = product.getFeature(featureId);
			}
			return feature;
		}

		/**
		 * Returns the license count the feature record was built with, or 0 for an unknown
		 * feature.
		 */
		public int getCurrentCount(String featureId) {
			int count = 0;
			UsageInfo feature = (UsageInfo) features.get(featureId);
			if (feature != null) {
				count = feature.getUsage();
			}

			return count;
		}

		/**
		 * Reads the allocation from the feature's Value1 element, so it reflects what was last
		 * written into the DOM, or 0 for an unknown feature.
		 */
		public int getCurrentAllocationCount(String featureId) {
			int total = 0;
			UsageInfo feature = (UsageInfo) features.get(featureId);
			if (feature != null) {
				total = feature.getCapacity();
			}

			return total;
		}

		/**
		 * Returns the value of the newest usage snapshot, -1 when the feature keeps no history;
		 * the feature id must be held by this system.
		 */
		public int getFeatureValue(String featureId) {
			UsageInfo feature = getFeature(featureId);
			return feature.getMinUsage();
		}

		/**
		 * Sums the Value1 capacities of all features and returns the total as a decimal string;
		 * capacities of 3 and 4 give "7".
		 */
		public String getCount() {
			int count = 0;
			Iterator iter = features.values().iterator();
			while (iter.hasNext()) {
				count = count + ((UsageInfo) iter.next()).getCapacity();
			}
			return Integer.toString(count);
		}

		public void setExpanded(boolean expanded) {
			this.expanded = expanded;
		}

		/**
		 * Writes this system's attributes, refreshes every feature's Value1 and Value2 and the
		 * product's availability, then saves the whole shared document rather than just this
		 * system.
		 */
		public void submitChanges() throws Exception {
			logger2.debug("SystemData.submitChanges()");

			element.setAttribute("allocationLicenseExpiration", allocationExpiration);
			element.setAttribute("name", name);
			element.setAttribute("ipAddress", ipAddress);

			// Every value in the map is a FeatureRecord, since addFeature is the only place
			// records are put in it.
			Collection syncObjects = getFeatures();
			Iterator keyIter = syncObjects.iterator();
			UsageInfo syncObjToCheck = null;
			while (keyIter.hasNext()) {
				syncObjToCheck = (FeatureRecord) keyIter.next();
				if (syncObjToCheck instanceof FeatureRecord) {
					((FeatureRecord) syncObjToCheck).refresh();
				}
			}
			saveDocument(document);
		}

		/**
		 * Builds a new wrapper on every call; its constructor adds an AllocStatus element when the
		 * system does not have exactly one.
		 */
		public ScheduleRecord getAllocationStatus() throws WebLMException {
			AllocationStatus allocStatus = new AllocationStatus(element);
			return allocStatus;

		}

		/**
		 * The wrapper is created once and cached, so its loaded status entries and its addItem
		 * target persist between calls.
		 */
		public SystemRequestList getUsageStatus() throws WebLMException {
			if (usageQuery == null) {
				usageQuery = new UsageQueryStatus(element);
			}

			return usageQuery;
		}

		/**
		 * This method is used to save the system information to a file.
		 * 
		 * @param status
		 *            indicates whether the update is successful or not
		 */
		public void saveToFile(boolean status) throws Exception {
			// Precondition: the system must be bound to its SystemData element.
			if (element == null) {
				throw new Exception("Failed to save system: " + sid);
			}
			logger2.debug("SystemData.saveToFile");

			// Builds a standalone document, LicenseData > EnterpriseData(id) > a deep copy of this
			// SystemData, so the shared document is not changed.
			Document doc = builder.newDocument();
			Element rootElement = doc.createElement("LicenseData");
			doc.appendChild(rootElement);

			Element enData = doc.createElement("EnterpriseData");
			rootElement.appendChild(enData);
			enData.setAttribute("id", enterpriseId);

			Node node = doc.importNode(element, true);
			enData.appendChild(node);

			// dataDir is joined to the product name without a separator, so it has to end with
			// one; with "/data/", product "P", eid "E1", sid "7" and status true the file is
			// /data/P/E1_7_success.xml.
			StringBuffer path = new StringBuffer(dataDir);
			path.append(product.getName());
			path.append(File.separator);
			path.append(enterpriseId);
			path.append("_");
			path.append(sid);
			path.append("_");
			String filePath;
			// A false status writes the same prefix ending in failed.xml instead.
			if (status == true) {
				filePath = path + "success.xml";
			} else {
				filePath = path + "failed.xml";
			}
			File file = new File(filePath);

			writeDocument(doc, file);
		}

		/**
		 * Returns the SystemData element for this sid under the enterprise, appending one when
		 * none exists and looking it up again so the stored element is returned.
		 */
		public Element getSystemElement() throws Exception {
			Element enterpriseElement = findChildByAttribute(rootElement, "EnterpriseData", "id", enterpriseId);
			if (enterpriseElement == null) {
				appendElement(rootElement, "EnterpriseData", "id", enterpriseId);
			}

			Element systemElement = findChildByAttribute(enterpriseElement, "SystemData", "id", sid);
			if (systemElement == null) {
				appendElement(enterpriseElement, "SystemData", "id", sid);
			}
			return findChildByAttribute(enterpriseElement, "SystemData", "id", sid);
		}

		/**
		 * This method is used to delete the System Data from Licensedata
		 */
		public void deleteSystem() throws ConfigException {
			try {
				// Only detaches the element from the DOM; removeSession takes care of the map
				// entry and the save.
				Element parent = (Element) element.getParentNode();
				parent.removeChild(element);

			} catch (Exception e) {
				logger2.error("SystemData.delete() : Error in deleting SystemData from LicenseData " + e.getMessage());
				throw new ConfigException("Error in deleting SystemData from LicenseData " + e.getMessage());
			}
		}

		/**
		 * Hands every feature's current Value1 capacity back to the product's available count
		 * through clearState.
		 */
		public void applyFeatureCounts() {
			Iterator iter = features.values().iterator();
			UsageInfo feature = null;
			while (iter.hasNext()) {
				feature = (UsageInfo) iter.next();
				feature.clearState();
			}
		}
	}

	/**
	 * In-memory view of one FeatureData element. currentCount is the license value; currentValue
	 * and previousValue track the Value1 count between refreshes; usageHistory exists only for
	 * counted features, so for the others the history getters return -1.
	 */
	class FeatureRecord implements UsageInfo {
		private String featureId = null;
		private String enterpriseId = null;
		private String systemId = null;
		private String featureType = null;
		private LicenseFeature feature = null;
		private Element element = null;
		private int currentCount = 0;
		private String currentValue = "0";
		private String previousValue = "0";
		private XmlNodeAccess usageHistory = null;

		/**
		 * For a counted feature the license value text must parse as an integer; the stored Value1
		 * becomes both the current and previous value and is subtracted from availability, so an
		 * existing Value1 of "5" reserves 5 and a new element reserves 0.
		 */
		public FeatureRecord(String enterpriseId, String sid, LicenseFeature lfeature) throws Exception {
			this.enterpriseId = enterpriseId;
			this.systemId = sid;
			this.feature = lfeature;
			featureId = lfeature.getFeatureId();
			element = ensureFeatureElement(lfeature.getFeatureId());

			// This field holds the feature name that getHost returns, not the counted or uncounted
			// value written to the type attribute.
			featureType = lfeature.getFeatureName();

			if (feature.isCounted()) {
				currentCount = Integer.parseInt(lfeature.getValueText());
				currentValue = Integer.toString(getCapacity());
				previousValue = Integer.toString(getCapacity());
				feature.decreaseNumAvailable(Integer.parseInt(currentValue));
				usageHistory = new UsageHistory(element);
			}
		}

		/**
		 * The UsageInfo identity accessors map onto this record's fields: getSystemId gives the
		 * feature id, getModuleId the enterprise id, getVersion the sid and getHost the feature
		 * name.
		 */
		public String getSystemId() {
			return featureId;
		}

		public String getModuleId() {
			return enterpriseId;
		}

		public String getVersion() {
			return systemId;
		}

		public String getHost() {
			return featureType;
		}

		/**
		 * Only changes the in-memory value; the element and the product's availability follow at
		 * the next refresh.
		 */
		public void setTotal(int count) {
			currentValue = Integer.toString(count);
		}

		/**
		 * Reads the Value1 text from the DOM on every call: "12 " gives 12, while a missing
		 * element or tag gives 0, and non-numeric text such as "abc" is logged and also gives 0.
		 */
		public int getCapacity() {
			int capacity = 0;
			if (element == null) {
				return capacity;
			}
			Element valuel = WebLMUtils.findTag(element, "Value1");

			if (valuel == null) {
				return capacity;
			}

			String capacityText = XMLParser.getTextValue(valuel).trim();
			if (capacityText == null) {
				return capacity;
			}
			try {
				capacity = Integer.parseInt(capacityText);
			} catch (NumberFormatException nfex) {
				logger2.error("NumberFormatException in getCurrentAllocationCount(). Cannot convert string value: " + capacityText
						+ " to int value.");
			}
			return capacity;
		}

		/**
		 * The six history getters each read one field of the newest usage snapshot: getMaxUsage
		 * alloc, getMinUsage value, getRemaining capacity1, getTotal peak1, getUsed capacity2,
		 * getWarnings peak2; each returns -1 without history.
		 */
		public int getMaxUsage() {
			int allocation = -1;
			if (usageHistory != null) {
				allocation = usageHistory.getAllocation();
			}
			return allocation;
		}

		public int getMinUsage() {
			int value = -1;
			if (usageHistory != null) {
				value = usageHistory.getValue();
			}
			return value;
		}

		public int getRemaining() {
			int capacity1 = -1;
			if (usageHistory != null) {
				capacity1 = usageHistory.getCapacity1();
			}
			return capacity1;
		}

		public int getTotal() {
			int peak1 = -1;
			if (usageHistory != null) {
				peak1 = usageHistory.getPeak1();
			}
			return peak1;
		}

		public int getUsed() {
			int cap2 = -1;
			if (usageHistory != null) {
				cap2 = usageHistory.getCapacity2();
			}
			return cap2;
		}

		public int getWarnings() {
			int peak2 = -1;
			if (usageHistory != null) {
				peak2 = usageHistory.getPeak2();
			}
			return peak2;
		}

		/**
		 * Returns a constant 0.
		 */
		public int getPeak() {
			return 0;
		}

		/**
		 * getUsage returns the license count fixed at construction, while getCount parses
		 * currentValue, which setTotal changes.
		 */
		public int getUsage() {
			return currentCount;
		}

		public int getCount() {
			return Integer.parseInt(currentValue);
		}

		public LicenseFeature getFeature() {
			return feature;
		}

		/**
		 * Gives the current Value1 count back to the product, balancing the amount taken in the
		 * constructor.
		 */
		public void clearState() {
			feature.increaseNumAvailable(getCapacity());
		}

		public XmlNodeAccess getHistory() {
			return usageHistory;
		}

		/**
		 * Ensures the element chain and the FeatureData element exist, passes the change to the
		 * product's availability when the value has not grown, then writes currentValue into both
		 * Value1 and Value2.
		 */
		public void refresh() throws Exception {
			logger2.info("FeatureData.saveToDoc()");

			Element enterpriseElement = findChildByAttribute(rootElement, "EnterpriseData", "id", enterpriseId);
			if (enterpriseElement == null) {
				appendElement(rootElement, "EnterpriseData", "id", enterpriseId);
			}

			Element systemElement = findChildByAttribute(enterpriseElement, "SystemData", "id", systemId);
			if (systemElement == null) {
				appendElement(enterpriseElement, "SystemData", "id", systemId);
			}

			// A FeatureData element created here is also given its type attribute.
			Element featureDataElement = findChildByAttribute(systemElement, "FeatureData", "id", featureId);
			if (featureDataElement == null) {
				addFeatureData(systemElement, featureId);
				featureDataElement = findChildByAttribute(systemElement, "FeatureData", "id", featureId);
				featureDataElement.setAttribute("type", featureType(featureId));
			}

			int prev = Integer.parseInt(previousValue);
			int curr = Integer.parseInt(currentValue);

			logger2.trace("FeatureData.saveToDoc(): SID: " + systemId + " Feature Id: " + featureId + " Prev: " + prev + " & curr: " + curr);

			// With prev 10 and curr 6, -4 is passed to decreaseNumAvailable under the feature
			// lock; with equal values 0 is passed, and when the value grows nothing is passed.
			if (prev >= curr) {
				synchronized (feature) {
					feature.decreaseNumAvailable((curr - prev));
				}
			}

			// From here on previousValue equals currentValue, so an immediate second refresh
			// passes 0.
			previousValue = currentValue;

			// Value1 and Value2 are rebuilt from currentValue on every refresh and replace the
			// existing elements in place.
			Element value1Element = document.createElement("Value1");
			value1Element.appendChild(document.createTextNode(currentValue));

			Element oldValue1Element = WebLMUtils.findTag(featureDataElement, "Value1");
			if (oldValue1Element == null) {
				// New value elements go before the UsageData element so they stay ahead of the
				// history; with a null reference, which is the case when there is no history,
				// insertBefore appends.
				featureDataElement.insertBefore(value1Element, ((usageHistory != null) ? usageHistory.getUsageElement() : null));
			} else {
				featureDataElement.replaceChild(value1Element, oldValue1Element);
			}

			Element value2Element = document.createElement("Value2");
			value2Element.appendChild(document.createTextNode(currentValue));

			Element oldValue2Element = WebLMUtils.findTag(featureDataElement, "Value2");
			if (oldValue2Element == null) {
				featureDataElement.insertBefore(value2Element, ((usageHistory != null) ? usageHistory.getUsageElement() : null));
			} else {
				featureDataElement.replaceChild(value2Element, oldValue2Element);
			}
		}

		/**
		 * Creates any missing EnterpriseData, SystemData or FeatureData element, then returns the
		 * stored FeatureData element.
		 */
		private Element ensureFeatureElement(String featureId) throws Exception {
			Element enterpriseElement = findChildByAttribute(rootElement, "EnterpriseData", "id", enterpriseId);
			if (enterpriseElement == null) {
				appendElement(rootElement, "EnterpriseData", "id", enterpriseId);
			}

			Element systemElement = findChildByAttribute(enterpriseElement, "SystemData", "id", systemId);
			if (systemElement == null) {
				appendElement(enterpriseElement, "SystemData", "id", systemId);
			}

			Element featureElement = findChildByAttribute(systemElement, "FeatureData", "id", featureId);
			if (featureElement == null) {
				addFeatureData(systemElement, featureId);
			}

			// The type attribute is rewritten every time, so it follows the product's current
			// counted setting.
			featureElement = findChildByAttribute(systemElement, "FeatureData", "id", featureId);
			featureElement.setAttribute("type", featureType(featureId));
			return featureElement;
		}
	}

	/**
	 * Wraps the UsageData element of one FeatureData; entries mirrors its Usage children from
	 * oldest to newest, and nextId mirrors the nextid attribute that numbers them.
	 */
	class UsageHistory implements XmlNodeAccess {
		private LinkedList entries = null;
		private int nextId = 0;
		Element usageDataElement = null;
		Element featureElement = null;
		private int historyCount = 0;

		/**
		 * Throws ConfigException for a null feature element; otherwise adopts an existing
		 * UsageData element and its entries, or creates an empty one.
		 */
		public UsageHistory(Element feature) throws ConfigException {
			featureElement = feature;
			entries = new LinkedList();
			if (featureElement == null) {
				logger2.error("Feature element not found.");
				throw new ConfigException("Feature element not found. Cannot add UsageData tag.");
			}

			// A newly created UsageData is appended as the feature element's last child with
			// nextid "0".
			usageDataElement = XMLParser.getUniqueElement(feature, "UsageData");
			if (usageDataElement == null) {
				usageDataElement = document.createElement("UsageData");
				featureElement.insertBefore(usageDataElement, null);
				nextId = 0;

				usageDataElement.setAttribute("nextid", "0");
			} else {
				// A missing or blank nextid counts as 0 and is written back; any other non-numeric
				// text makes parseInt throw.
				String nextIdStr = XMLParser.getAttribute(usageDataElement, "nextid");
				if (nextIdStr == null || nextIdStr.trim().equals("")) {
					nextIdStr = "0";
					usageDataElement.setAttribute("nextid", nextIdStr);
				}
				nextId = Integer.parseInt(nextIdStr);

				// Every Usage descendant that has attributes becomes an entry in document order,
				// so the last entry is the newest snapshot.
				NodeList children = usageDataElement.getElementsByTagName("Usage");
				Node child = null;
				UsageRecord entry = null;
				if (children == null) {
					logger2.debug("No usage child nodes found.");
				} else {
					for (int index = 0; index < children.getLength(); ++index) {
						child = children.item(index);
						String allocation = "";
						String value = "";
						String capacity1 = "";
						String peak1 = "";
						String capacity2 = "";
						String peak2 = "";
						String id = "";
						NamedNodeMap attributes = child.getAttributes();
						if (attributes != null) {
							allocation = XMLParser.getAttributeValue(attributes, "alloc");
							value = XMLParser.getAttributeValue(attributes, "value");
							capacity1 = XMLParser.getAttributeValue(attributes, "capacity1");
							peak1 = XMLParser.getAttributeValue(attributes, "peak1");
							capacity2 = XMLParser.getAttributeValue(attributes, "capacity2");
							peak2 = XMLParser.getAttributeValue(attributes, "peak2");
							id = XMLParser.getAttributeValue(attributes, "id");

							// The entry keeps a reference to the live element so that save and
							// remove act on the document.
							entry = new UsageRecord(usageDataElement, (Element) child, allocation, value, capacity1, peak1, capacity2, peak2, id);
							entries.addLast(entry);
						} else {
							logger2.error("No attributes found.");
						}
					}
				}
			}
		}

		/**
		 * Takes the current counter as the new entry's id and advances it, so nextid "4" yields an
		 * entry with id "4" and nextid becomes "5"; the new entry's fields stay blank until the
		 * caller sets them and calls save.
		 */
		public Usage recordUsage() {
			// incrementId sets the counter back to 0 once it passes Integer.MAX_VALUE.
			String id = Integer.toString(incrementId());
			UsageRecord entry = new UsageRecord(usageDataElement, Integer.toString(Integer.parseInt(id) - 1));
			entries.addLast(entry);
			usageDataElement.setAttribute("nextid", Integer.toString(nextId));
			Usage tempEntry = null;
			int entriesSize = 0;
			int newId = nextId;

			// The history limit is read from UsageManager on every call, so a change to that
			// setting applies to the next snapshot.
			historyCount = Integer.parseInt(UsageManager.getUsageCount());
			logger2.debug("History Count = " + historyCount);
			int i;
			int tempId = 0;
			entriesSize = entries.size();

			// drop the oldest entries whose id lies more than historyCount behind the newest one
			if (entriesSize > historyCount) {
				// Only the oldest size-minus-limit entries are examined, from newest to oldest, so
				// removals by index leave the lower indexes valid; with a limit of 3, nextId 10
				// and ids 4 to 9, ids 6, 5 and 4 are more than 3 behind and are removed, leaving
				// 7, 8 and 9.
				for (i = entriesSize - historyCount - 1; i >= 0; --i) {
					tempEntry = (Usage) entries.get(i);
					tempId = Integer.parseInt(tempEntry.getId());
					int difference = newId - tempId;
					// Handles ids that passed the counter reset: with nextId 2 and an entry id of
					// 2147483646, the distance works out to 4, counting through 2147483647, 0 and
					// 1.
					if (difference < 0) {
						difference = difference + Integer.MAX_VALUE + 1;
					}
					if (difference > historyCount) {
						tempEntry.remove();
						entries.remove(i);
					}
				}
			}
			return entry;
		}

		/**
		 * Appends an entry with the caller's id without advancing nextid or trimming the history.
		 */
		public Usage addUsage(String id) {
			logger2.info("addUsage()");
			UsageRecord entry = new UsageRecord(usageDataElement, id);
			entries.addLast(entry);

			return entry;
		}

		/**
		 * Like the other getters below, reads one field of the newest entry: no entries or a blank
		 * field give -1, and non-numeric text makes parseInt throw.
		 */
		public int getAllocation() {
			int allocation = -1;
			Usage tempEntry = null;
			if (entries.size() > 0) {
				tempEntry = (Usage) entries.getLast();
				String allocValue = tempEntry.getAllocation();
				if (allocValue.trim().equalsIgnoreCase("")) {
					allocValue = "-1";
				}
				allocation = Integer.parseInt(allocValue);
			}

			return allocation;
		}

		/**
		 * Same rule as getAllocation, applied to the value field.
		 */
		public int getValue() {
			int value = -1;
			Usage tempEntry = null;
			if (entries.size() > 0) {
				tempEntry = (Usage) entries.getLast();
				String tempValue = tempEntry.getValue();
				if (tempValue.trim().equalsIgnoreCase("")) {
					tempValue = "-1";
				}
				value = Integer.parseInt(tempValue);
			}

			return value;
		}

		public int getCapacity1() {
			int capacity = -1;
			Usage tempEntry = null;
			if (entries.size() > 0) {
				tempEntry = (Usage) entries.getLast();
				String capValue = tempEntry.getCapacity1();
				if (capValue.trim().equalsIgnoreCase("")) {
					capValue = "-1";
				}
				capacity = Integer.parseInt(capValue);
			}

			return capacity;
		}

		public int getPeak1() {
			int peak = -1;
			Usage tempEntry = null;
			if (entries.size() > 0) {
				tempEntry = (Usage) entries.getLast();
				String peakValue = tempEntry.getPeak1();
				if (peakValue.trim().equalsIgnoreCase("")) {
					peakValue = "-1";
				}
				peak = Integer.parseInt(peakValue);
			}

			return peak;
		}

		public int getCapacity2() {
			int capacity = -1;
			Usage tempEntry = null;
			if (entries.size() > 0) {
				tempEntry = (Usage) entries.getLast();
				String capValue = tempEntry.getCapacity2();
				if (capValue.trim().equalsIgnoreCase("")) {
					capValue = "-1";
				}
				capacity = Integer.parseInt(capValue);
			}

			return capacity;
		}

		public int getPeak2() {
			int peak = -1;
			Usage tempEntry = null;
			if (entries.size() > 0) {
				tempEntry = (Usage) entries.getLast();
				String peakValue = tempEntry.getPeak2();
				if (peakValue.trim().equalsIgnoreCase("")) {
					peakValue = "-1";
				}
				peak = Integer.parseInt(peakValue);
			}

			return peak;
		}

		public Element getUsageElement() {
			return usageDataElement;
		}

		public LinkedList getEntries() {
			return entries;
		}

		/**
		 * Advances the counter and restarts it at 0 when the increment overflows.
		 */
		private int incrementId() {
			++nextId;
			if (nextId < 0) {
				nextId = 0;
			}
			return nextId;
		}
	}

	/**
	 * Holds one Usage entry's fields in memory; the element only changes when save is called.
	 */
	class UsageRecord implements Usage {
		private String usageId = "";
		private String allocation = "";
		private String value = "";
		private String capacity1 = "";
		private String peak1 = "";
		private String capacity2 = "";
		private String peak2 = "";
		Element element = null;
		Element parentElement = null;

		/**
		 * Creates and appends a new Usage element carrying only its id; with a null parent the
		 * element stays null, so a later save throws ConfigException.
		 */
		UsageRecord(Element parent, String id) {
			if (parent != null) {
				parentElement = parent;
				usageId = id;
				element = document.createElement("Usage");
				parentElement.appendChild(element);
				element.setAttribute("id", id);
			} else {
				logger2.error("UsageData not found.");
			}
		}

		/**
		 * Wraps an existing Usage element using values already read from its attributes.
		 */
		UsageRecord(Element parent, Element child, String allocation, String value, String capacity1, String peak1, String capacity2, String peak2,
				String id) {
			parentElement = parent;
			element = child;
			this.allocation = allocation;
			this.value = value;
			this.capacity1 = capacity1;
			this.peak1 = peak1;
			this.capacity2 = capacity2;
			this.peak2 = peak2;
			usageId = id;
		}

		public String getId() {
			return usageId;
		}

		/**
		 * Changes the id in memory only; save writes it to the element.
		 */
		public void setId(String id) {
			usageId = id;
		}

		public String getAllocation() {
			return allocation;
		}

		public void setAllocation(String allocation) {
			this.allocation = allocation;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public String getCapacity1() {
			return capacity1;
		}

		public void setCapacity1(String capacity1) {
			this.capacity1 = capacity1;
		}

		public String getPeak1() {
			return peak1;
		}

		public void setPeak1(String peak1) {
			this.peak1 = peak1;
		}

		public String getCapacity2() {
			return capacity2;
		}

		public void setCapacity2(String capacity2) {
			this.capacity2 = capacity2;
		}

		public String getPeak2() {
			return peak2;
		}

		public void setPeak2(String peak2) {
			this.peak2 = peak2;
		}

		/**
		 * Writes all seven fields onto the element as attributes and throws ConfigException when
		 * there is no element.
		 */
		public void save() throws ConfigException {
			if (element != null) {
				element.setAttribute("alloc", allocation);
				element.setAttribute("id", usageId);
				element.setAttribute("capacity1", capacity1);
				element.setAttribute("peak1", peak1);
				element.setAttribute("capacity2", capacity2);
				element.setAttribute("peak2", peak2);
				element.setAttribute("value", value);
			} else {
				logger2.error("Cannot save usage enterprise query status as Usage Element not found.");
				throw new ConfigException("Cannot save usage enterprise query status as Usage Element not found.");
			}
		}

		/**
		 * Detaches the element from its parent; the caller removes the entry from its own list.
		 */
		public void remove() {
			parentElement.removeChild(element);
		}
	}

	/**
	 * Represents one Status child of a UQStatus element. The accessors map onto fields as follows:
	 * getSid and setIpAddress use status, getName and setName message, getDescription and
	 * setHostId date, getIpAddress and setDescription time, getHostId and setSid id; each setter
	 * also writes the matching attribute.
	 */
	class StatusRecord implements EntSystemRecord {
		private Element parentElement = null;
		private Element statusElement = null;
		String status;
		String message;
		String time;
		String date;
		String id;

		public StatusRecord(Element parentElement) {
			if (parentElement != null) {
				this.parentElement = parentElement;
			}
			statusElement = null;
			id = "";
			date = "";
			time = "";
			message = "";
			status = "";
		}

		/**
		 * Creates and appends the Status element on the first call; the third argument is stored
		 * as the date attribute and the fourth as time, and both callers here pass the date before
		 * the time.
		 */
		public void addRecord(String status, String message, String time, String date, String id) {
			if (statusElement == null) {
				statusElement = document.createElement("Status");
				parentElement.appendChild(statusElement);
			}
			// The setters write attributes, so the Status element has to exist before they run,
			// which the check above ensures.
			setIpAddress(status);
			setName(message);
			setHostId(time);
			setDescription(date);
			setSid(id);
		}

		/**
		 * Binds an existing Status element and runs its attributes through addRecord, which writes
		 * the same values back onto that element without creating a new one.
		 */
		public void loadFromNode(Element statusElement) {
			this.statusElement = statusElement;
			if (this.statusElement != null) {
				NamedNodeMap attributes = statusElement.getAttributes();
				if (attributes != null) {
					String status = XMLParser.getAttributeValue(attributes, "status");
					String message = XMLParser.getAttributeValue(attributes, "message");
					String date = XMLParser.getAttributeValue(attributes, "date");
					String time = XMLParser.getAttributeValue(attributes, "time");
					String id = XMLParser.getAttributeValue(attributes, "id");

					addRecord(status, message, date, time, id);
				}
			}
		}

		/**
		 * Detaches the Status element and unbinds it; trimming in UsageQueryStatus calls this for
		 * each entry it drops.
		 */
		public void save() {
			if (parentElement != null) {
				parentElement.removeChild(statusElement);
			}
			statusElement = null;
		}

		/**
		 * Returns the status field, such as "Success" or "Failed".
		 */
		public String getSid() {
			return status;
		}

		public String getName() {
			return message;
		}

		public String getDescription() {
			return date;
		}

		public String getIpAddress() {
			return time;
		}

		public String getHostId() {
			return id;
		}

		public void setIpAddress(String status) {
			this.status = status;
			statusElement.setAttribute("status", this.status);
		}

		public void setName(String message) {
			this.message = message;
			statusElement.setAttribute("message", this.message);
		}

		public void setHostId(String date) {
			this.date = date;
			statusElement.setAttribute("date", this.date);
		}

		public void setDescription(String time) {
			this.time = time;
			statusElement.setAttribute("time", this.time);
		}

		public void setSid(String id) {
			this.id = id;
			statusElement.setAttribute("id", this.id);
		}

		/**
		 * Joins the date and time fields as "date time" for WebLMUtils.stringToDate, and returns
		 * null when either field is null.
		 */
		public Date getCreatedDate() {
			Date dt = null;
			String dateStr = null;
			String timeStr = null;
			dateStr = getDescription();
			timeStr = getIpAddress();

			if (dateStr != null && timeStr != null) {
				String str = dateStr + " " + timeStr;
				dt = WebLMUtils.stringToDate(str);
			}

			return dt;
		}
	}

	/**
	 * Wraps the AllocStatus element of a SystemData; addEntry keeps at most one Success and one
	 * Failed child in it, and the readers prefer Failed over Success.
	 */
	class AllocationStatus implements ScheduleRecord {
		Element systemElement = null;
		Element allocElement = null;

		/**
		 * Throws a -700 WebLMException for a null element or a DOM failure.
		 */
		AllocationStatus(Element sysElement) throws WebLMException {
			if (sysElement == null) {
				logger2.error("System element is null in the call to create a LicenseData AllocStatus.");
				throw new WebLMException(-700, messages.getMessage("CANNOT_CREATE_ALLOC_STATUS"));
			}
			systemElement = sysElement;
			try {
				// When the system has zero or several AllocStatus descendants, a new one is
				// inserted before UQStatus, or appended when there is none, and the first one in
				// document order is used.
				if (sysElement.getElementsByTagName("AllocStatus").getLength() != 1) {
					sysElement.insertBefore(document.createElement("AllocStatus"), XMLParser.getUniqueElement(sysElement, "UQStatus"));
				}
				allocElement = (Element) sysElement.getElementsByTagName("AllocStatus").item(0);
			} catch (DOMException de) {
				logger2.error("Failed to create LicenseData AllocStatus element. Error=" + de);
				throw new WebLMException(-700, messages.getMessage("CANNOT_CREATE_ALLOC_STATUS"));
			}
		}

		/**
		 * Returns the trimmed status attribute of the Failed child if there is one, otherwise that
		 * of the Success child, and "" when neither exists.
		 */
		public String getDescription() {
			String status = "";
			Node resultNode = null;

			if ((resultNode = findFailed()) == null) {
				if ((resultNode = findSuccess()) == null) {
					return status;
				}
				NamedNodeMap attributes = resultNode.getAttributes();
				status = XMLParser.getAttributeValue(attributes, "status");
				if (status != null) {
					status = status.trim();
				} else {
					status = "";
				}

				return status;
			}
			NamedNodeMap attributes = resultNode.getAttributes();
			status = XMLParser.getAttributeValue(attributes, "status");
			if (status != null) {
				status = status.trim();
			} else {
				status = "";
			}

			return status;

		}

		/**
		 * Returns the date attribute of the single Success descendant, null unless there is
		 * exactly one, and "" when the attribute is missing.
		 */
		public String getModuleId() {
			String date = null;
			ensureElement();
			NodeList failed = allocElement.getElementsByTagName("Success");
			if (failed.getLength() != 1) {
				return date;
			}
			Element entry = (Element) failed.item(0);
			NamedNodeMap attributes = entry.getAttributes();
			date = XMLParser.getAttributeValue(attributes, "date");
			if (date == null) {
				date = "";
			}

			return date;
		}

		/**
		 * Same as getModuleId, but reads the time attribute.
		 */
		public String getType() {
			String time = null;
			ensureElement();
			NodeList nodeList = allocElement.getElementsByTagName("Success");
			if (nodeList.getLength() != 1) {
				return time;
			}
			Element entry = (Element) nodeList.item(0);
			NamedNodeMap attributes = entry.getAttributes();
			time = XMLParser.getAttributeValue(attributes, "time");
			if (time == null) {
				time = "";
			}

			return time;
		}

		/**
		 * Combines the Success date and time into one Date, and returns null when there is no
		 * single Success entry.
		 */
		public Date getEndDate() {
			Date dt = null;
			String dateStr = null;
			String timeStr = null;
			dateStr = getModuleId();
			timeStr = getType();

			if (dateStr != null && timeStr != null) {
				String str = dateStr + " " + timeStr;
				dt = WebLMUtils.stringToDate(str);
			}

			return dt;
		}

		/**
		 * Null arguments become empty strings; the third argument is stored as the date attribute
		 * and the fourth as time. The document is saved after every entry, and a DOMException
		 * becomes a ConfigException.
		 */
		public synchronized void addEntry(String status, String message, String time, String date) throws ConfigException {
			if (status == null) {
				status = "";
			}
			if (message == null) {
				message = "";
			}
			if (time == null) {
				time = "";
			}
			if (date == null) {
				date = "";
			}

			logger2.debug("setting periodic allocation status. status:" + status + " date: " + time + " time: " + date);
			Element newElement = null;
			try {
				// The status is trimmed and compared ignoring case, so " success " also counts as
				// a success.
				if (status.trim().equalsIgnoreCase("Success")) {
					newElement = document.createElement("Success");
				} else {
					newElement = document.createElement("Failed");
				}
				newElement.setAttribute("status", status);
				newElement.setAttribute("date", time);
				newElement.setAttribute("time", date);
				newElement.setAttribute("message", message);

				Node success = findSuccess();
				Node failed = findFailed();

				// A success removes any Failed child and then updates the existing Success child
				// in place or appends a new one.
				if (status.trim().equalsIgnoreCase("Success")) {
					if (failed != null) {
						allocElement.removeChild(failed);
					}
					if (success == null) {
						allocElement.appendChild(newElement);
					} else {
						Element element = (Element) success;
						element.setAttribute("status", status);
						element.setAttribute("date", time);
						element.setAttribute("time", date);
						element.setAttribute("message", message);
					}
				} else {
					// A failure updates or appends the Failed child and leaves Success in place,
					// so the readers report the failure until the next success.
					if (failed == null) {
						allocElement.appendChild(newElement);
					} else {
						Element element = (Element) failed;
						element.setAttribute("status", status);
						element.setAttribute("date", time);
						element.setAttribute("time", date);
						element.setAttribute("message", message);
					}
				}
			} catch (DOMException de) {
				logger2.error("Failed to set Status. Error = " + de);
				throw new ConfigException(messages.getMessage("CANNOT_SET_ALLOC_STATUS"));
			}
			saveDocument(document);
		}

		/**
		 * Returns the date attribute of the single Failed entry, or else of the single Success
		 * entry, and null when neither is present exactly once.
		 */
		public String getRecipient() {
			String time = null;
			ensureElement();

			NodeList failed = null;
			Element entry = null;

			failed = allocElement.getElementsByTagName("Failed");
			if (failed.getLength() != 1) {
				failed = allocElement.getElementsByTagName("Success");
				if (failed.getLength() != 1) {
					return time;
				}
				entry = (Element) failed.item(0);
			} else {
				entry = (Element) failed.item(0);
			}
			NamedNodeMap attributes = entry.getAttributes();
			time = XMLParser.getAttributeValue(attributes, "date");
			if (time == null) {
				time = "";
			}
			return time;
		}

		/**
		 * Same preference as getRecipient, but reads the time attribute.
		 */
		public String getSystemId() {
			String date = null;
			ensureElement();

			NodeList failed = null;
			Element entry = null;

			failed = allocElement.getElementsByTagName("Failed");
			if (failed.getLength() != 1) {
				failed = allocElement.getElementsByTagName("Success");
				if (failed.getLength() != 1) {
					return date;
				}
				entry = (Element) failed.item(0);
			} else {
				entry = (Element) failed.item(0);
			}
			NamedNodeMap attributes = entry.getAttributes();
			date = XMLParser.getAttributeValue(attributes, "time");
			if (date == null) {
				date = "";
			}
			return date;
		}

		/**
		 * Combines getRecipient and getSystemId into one Date, so the outcome chosen is the
		 * failure when there is one.
		 */
		public Date getStartDate() {
			Date dt = null;
			String dateStr = null;
			String timeStr = null;
			dateStr = getRecipient();
			timeStr = getSystemId();

			if (dateStr != null && timeStr != null) {
				String str = dateStr + " " + timeStr;
				dt = WebLMUtils.stringToDate(str);
			}

			return dt;

		}

		/**
		 * Returns the trimmed message of the Failed child if there is one, otherwise that of
		 * Success, and "" when neither exists.
		 */
		public String getSchedule() {
			String message = "";
			Node resultNode = null;
			ensureElement();

			if ((resultNode = findFailed()) == null) {
				if ((resultNode = findSuccess()) == null) {
					return message;
				}
				NamedNodeMap attributes = resultNode.getAttributes();
				message = XMLParser.getAttributeValue(attributes, "message");
				if (message != null) {
					message = message.trim();
				} else {
					message = "";
				}
				return message;
			}

			NamedNodeMap attributes = resultNode.getAttributes();
			message = XMLParser.getAttributeValue(attributes, "message");
			if (message != null) {
				message = message.trim();
			} else {
				message = "";
			}

			return message;

		}

		/**
		 * Looks only at direct children and returns the first named Failed, ignoring case, or
		 * null.
		 */
		private Node findFailed() {
			Node failed = null;
			NodeList children = allocElement.getChildNodes();
			if (children.getLength() < 1) {
				return failed;
			}

			Node child = null;
			for (int index = 0; index < children.getLength(); ++index) {
				child = children.item(index);
				if (child.getNodeName().trim().equalsIgnoreCase("Failed")) {
					return child;
				}
			}

			return null;
		}

		/**
		 * Same search as findFailed, for the child named Success.
		 */
		private Node findSuccess() {
			Node failed = null;
			NodeList children = allocElement.getChildNodes();
			if (children.getLength() < 1) {
				return failed;
			}

			Node child = null;
			for (int index = 0; index < children.getLength(); ++index) {
				child = children.item(index);
				if (child.getNodeName().trim().equalsIgnoreCase("Success")) {
					return child;
				}
			}

			return null;
		}

		/**
		 * Creates an AllocStatus element before UQStatus when none is bound, then rebinds to the
		 * first AllocStatus descendant.
		 */
		private void ensureElement() {
			if (allocElement == null) {
				Element newElement = document.createElement("AllocStatus");
				Element unique = XMLParser.getUniqueElement(systemElement, "UQStatus");
				systemElement.insertBefore(newElement, unique);
			}

			allocElement = (Element) systemElement.getElementsByTagName("AllocStatus").item(0);
		}
	}

	/**
	 * Wraps the UQStatus element of a SystemData. entries caches its Status children in order; the
	 * nextid attribute numbers new entries; the list is trimmed to the UsageManager count; and
	 * usageQuery, set through addItem, is the system whose usage resetUsage blanks after a
	 * failure.
	 */
	class UsageQueryStatus implements SystemRequestList {
		Element systemElement = null;
		Element statusElement = null;
		LinkedList entries = null;
		int lastIndex = -1;
		int prevCount = -1;
		int historyCount = 1;
		int nextId = -1;
		ConfigAccess usageQuery = null;

		/**
		 * Throws a -700 WebLMException for a null element or a DOM failure.
		 */
		UsageQueryStatus(Element sysDataElement) throws WebLMException {
			logger2.debug("LicenseDataUQStatus()");
			if (sysDataElement == null) {
				logger2.error("SysData element is null in the call to create a EntUsageQuery Status.");
				throw new WebLMException(-700, "Failed to create EntUsageQuery Status object.");
			}
			systemElement = sysDataElement;
			entries = new LinkedList();
			historyCount = Integer.parseInt(UsageManager.getUsageCount());

			try {

				// A missing UQStatus is appended with empty date and time and nextid "0", and the
				// existing entries are then loaded.
				NodeList usageStatus = systemElement.getElementsByTagName("UQStatus");
				if (usageStatus.getLength() < 1) {
					Element newElement = document.createElement("UQStatus");
					sysDataElement.appendChild(newElement);
					newElement.setAttribute("date", "");
					newElement.setAttribute("time", "");
					newElement.setAttribute("nextid", "0");
				}
				statusElement = (Element) sysDataElement.getElementsByTagName("UQStatus").item(0);
				refreshElement();
			} catch (DOMException de) {
				logger2.error("Failed to create EntUsageQuery Status. Error=" + de);
				throw new WebLMException(-700, "Failed to create EntUsageQuery Status. Error=" + de);
			}
		}

		/**
		 * Returns the status of the newest entry, or "" when there are none.
		 */
		public String getDescription() {
			String status = "";
			refreshElement();
			if (entries.size() > 0) {
				StatusRecord entry = (StatusRecord) entries.getLast();
				status = entry.getSid();
			}

			return status;
		}

		/**
		 * getModuleId and getType return "" for this list.
		 */
		public String getModuleId() {
			return "";
		}

		public String getType() {
			return "";
		}

		/**
		 * Reads the date and time attributes that addEntry updates only for a "Success" entry.
		 */
		public Date getEndDate() {
			Date dt = null;
			String dateStr = null;
			String timeStr = null;

			refreshElement();

			NamedNodeMap attributes = statusElement.getAttributes();
			dateStr = XMLParser.getAttributeValue(attributes, "date");
			timeStr = XMLParser.getAttributeValue(attributes, "time");

			if (dateStr != null && timeStr != null) {
				String str = dateStr + " " + timeStr;
				dt = WebLMUtils.stringToDate(str);
			}

			return dt;
		}

		/**
		 * Appends a Status entry numbered from nextid, updates the list's date and time on
		 * success, advances nextid, blanks the usage history on "Failed", trims old entries and
		 * saves the document. Only a DOMException becomes a ConfigException, so a non-numeric
		 * nextid escapes as NumberFormatException.
		 */
		public synchronized void addEntry(String status, String message, String date, String time) throws ConfigException {

			logger2.debug("setting usage data status. status:" + status + " date: " + date + " time: " + time);
			refreshElement();
			try {
				NamedNodeMap attributes = statusElement.getAttributes();
				// A missing nextid counts as "0".
				String idStr = XMLParser.getAttributeValue(attributes, "nextid");
				String str = "0";
				if (idStr != null) {
					str = idStr.trim();
				}
				nextId = Integer.parseInt(str);

				// A stored value of -1 is treated as 0.
				if (nextId == -1) {
					++nextId;
				}

				StatusRecord statusEntry = new StatusRecord(statusElement);
				statusEntry.addRecord(status, message, date, time, Integer.toString(nextId));
				entries.addLast(statusEntry);

				// The comparison is exact and case-sensitive, unlike the one in AllocationStatus,
				// and status must not be null.
				if (status.equals("Success")) {
					statusElement.setAttribute("date", date);
					statusElement.setAttribute("time", time);
				}
				// With nextid "7" the new entry gets id "7" and nextid becomes "8"; the counter
				// restarts at 0 when it overflows.
				++nextId;
				if (nextId < 0) {
					nextId = 0;
				}

				statusElement.setAttribute("nextid", Integer.toString(nextId));

				// addItem must have been called first, because resetUsage reads the features of
				// that system.
				if (status.equals("Failed")) {
					resetUsage();
				}

				StatusRecord tempEntry = null;
				int i = 0;
				int entriesSize = 0;
				int startIndex = 0;
				int tempId = 0;

				entriesSize = entries.size();

				historyCount = Integer.parseInt(UsageManager.getUsageCount());

				// drop the oldest entries whose id lies more than historyCount behind the next id
				if (entriesSize > historyCount) {
					startIndex = entriesSize - historyCount - 1;
					// With a limit of 2, entries with ids 3, 4 and 5, and nextId 6, only index 0
					// is examined; id 3 is 3 behind, so it is removed, leaving 4 and 5.
					for (i = startIndex; i >= 0; --i) {
						tempEntry = (StatusRecord) entries.get(i);
						str = tempEntry.getHostId();
						tempId = Integer.parseInt(str);

						// The same wraparound rule as in UsageHistory applies: a negative distance
						// has Integer.MAX_VALUE + 1 added.
						int difference = nextId - tempId;
						if (difference < 0) {
							difference = difference + Integer.MAX_VALUE + 1;
						}

						if (difference > historyCount) {
							// Detaches that Status element from the document before the entry
							// leaves the list.
							tempEntry.save();
							entries.remove(i);
						}
					}
				}
			} catch (DOMException de) {
				throw new ConfigException("Failed to set Status. Error = " + de);
			}
			saveDocument(document);
		}

		public String getRecipient() {
			return "";
		}

		public String getSystemId() {
			return "";
		}

		/**
		 * Combines the date and time of the newest entry, and returns null when there are no
		 * entries.
		 */
		public Date getStartDate() {
			Date dt = null;
			StatusRecord entry = null;
			String dateStr = null;
			String timeStr = null;
			refreshElement();
			if (entries.size() > 0) {
				entry = (StatusRecord) entries.getLast();
				dateStr = entry.getDescription();
				timeStr = entry.getIpAddress();
			}

			if (dateStr != null && timeStr != null) {
				String str = dateStr + " " + timeStr;
				dt = WebLMUtils.stringToDate(str);
			}

			return dt;
		}

		/**
		 * Returns the trimmed message of the newest entry, or "" when there is none.
		 */
		public String getSchedule() {
			String message = "";
			if (entries.size() > 0) {
				StatusRecord entry = (StatusRecord) entries.getLast();
				message = entry.getName();
			}

			if (message != null) {
				message = message.trim();
			} else {
				message = "";
			}

			return message;
		}

		/**
		 * Returns the internal list itself after loading, so callers' changes affect it directly.
		 */
		public LinkedList getItems() {
			refreshElement();
			return entries;
		}

		/**
		 * Replaces any system set earlier; resetUsage acts on the most recent one.
		 */
		public void addItem(ConfigAccess query) {
			usageQuery = query;
		}

		/**
		 * Returns true as soon as any entry's status equals "Success" ignoring case, and false
		 * otherwise, including when there are no entries.
		 */
		public boolean isEmpty() {
			refreshElement();
			StatusRecord entry = null;
			boolean status = false;

			for (int index = 0; index < entries.size(); ++index) {
				entry = (StatusRecord) entries.get(index);
				String msg = entry.getSid();
				if (msg.compareToIgnoreCase("Success") == 0) {
					status = true;
					break;
				}
			}

			return status;
		}

		/**
		 * Makes sure a UQStatus element exists and is bound, then fills the entry list from its
		 * children, but only while the list is empty, so repeated calls do not duplicate entries.
		 */
		private void refreshElement() {
			if (statusElement == null) {
				Element newElement = document.createElement("UQStatus");
				newElement.setAttribute("date", "");
				newElement.setAttribute("time", "");
				newElement.setAttribute("nextid", "0");
				systemElement.appendChild(newElement);
			}

			statusElement = (Element) systemElement.getElementsByTagName("UQStatus").item(0);

			NodeList nodeList = statusElement.getChildNodes();
			if (nodeList.getLength() < 1) {
				return;
			}
			Node entry = null;
			StatusRecord msg = null;
			int sizeOfList = 0;

			sizeOfList = nodeList.getLength();
			// Text children are removed from the element, and every other child becomes a
			// StatusRecord bound to it.
			if (entries.size() <= 0) {
				for (int index = 0; index < sizeOfList; ++index) {
					entry = nodeList.item(index);
					if (entry != null) {
						if (entry.getNodeType() == Node.TEXT_NODE) {
							statusElement.removeChild(entry);
						} else {
							msg = new StatusRecord(statusElement);
							msg.loadFromNode((Element) entry);
							entries.addLast(msg);
						}
					}
				}
			}
		}

		/**
		 * Adds a blank snapshot, with every field "", to each counted feature's history, which the
		 * history getters then report as -1, and submits the system; exceptions from the loop and
		 * the submit are logged, not rethrown.
		 */
		private void resetUsage() {
			Collection features = usageQuery.getFeatures();
			UsageInfo feature = null;
			LicenseFeature lFeature = null;
			Usage usage = null;

			try {
				Iterator featureIter = features.iterator();
				while (featureIter.hasNext()) {
					feature = (UsageInfo) featureIter.next();
					lFeature = feature.getFeature();
					// Uncounted features have no usage history, so they are skipped.
					if (!lFeature.isCounted()) {
						continue;
					}
					// recordUsage also trims the history to the UsageManager count.
					usage = feature.getHistory().recordUsage();
					usage.setAllocation("");
					usage.setValue("");
					usage.setCapacity1("");
					usage.setPeak1("");
					usage.setCapacity2("");
					usage.setPeak2("");
					usage.save();
				}
				usageQuery.submitChanges();
			} catch (Exception e) {
				logger2.error("Caught exception : " + e.toString());
			}
		}

	}

}
