/*
 * Keeps per-product usage records in an XML document organised as nested Enterprise, System,
 * Module, Application and Feature elements, and mirrors that tree with in-memory objects.
 * Construction resolves the product, makes sure its Enterprise element exists and builds one
 * SystemUsage per product system. Each SystemUsage builds ModuleUsage, ApplicationUsage and
 * FeatureUsage objects, and each of these finds or creates its own DOM path. Feature entries are
 * stored as Usage elements, and operation results as Status elements under an application's
 * UQStatus child; both lists are trimmed using the application's idcount attribute and a retention
 * count read from usagehistory.properties. All inner classes share the outer document and root,
 * and within this class the document is written to storage only through saveDocument, called by
 * reload, ApplicationUsage.save and UsageQueryStatus.addEntry.
 */
package com.jaltatia.weblm.service;

import com.jaltatia.weblm.config.XMLParser;
import com.jaltatia.weblm.config.XmlConfigStore;
import com.jaltatia.weblm.product.LicenseFeature;
import com.jaltatia.weblm.product.LicenseInfo;
import com.jaltatia.weblm.product.MasterProduct;
import com.jaltatia.weblm.product.Module;
import com.jaltatia.weblm.product.WebLMSystem;
import com.jaltatia.weblm.util.WebLMServerConfigMgr;
import com.jaltatia.weblm.util.WebLMUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class UsageManager extends XmlConfigStore
{
	private ConfigManager products = null;

	private String productName = null;

	private Element root = null;

	private MasterProduct product = null;

	/**
	 * Read once when the class loads and passed to the superclass constructor as the location of
	 * the usage document.
	 */
	private static String serverHost = WebLMServerConfigMgr.getWebLMServerConfig().getDataPath();

	/**
	 * Maps each system id (the WebLMSystem sid) to its SystemUsage; filled by buildSystemUsages
	 * and replaced wholesale by reload.
	 */
	private HashMap usages = new HashMap();
	
	/**
	 * Lazily loaded, process-wide cache of usagehistory.properties; it stays null until the first
	 * call to loadHistory and is then reused by every instance.
	 */
	private static Properties usageProperties = null;
	
	private static String usageHistoryPath = null;
	

	/**
	 * Used as the id attribute of the Enterprise element that every lookup below starts from.
	 */
	String enterpriseId = null;

	/**
	 * Looks the product up by name, so the name must resolve to a MasterProduct in the config
	 * manager, otherwise findProduct throws. Relies on the superclass constructor having already
	 * loaded document, because root is taken from it before initialize builds the tree.
	 */
	public UsageManager(ConfigManager products, String productName) throws Exception
	{
		super("Usage", serverHost, productName);
		this.products = products;
		this.productName = productName;
		this.root = document.getDocumentElement();
		this.product = findProduct(productName);
		this.enterpriseId = product.getEnterpriseId();
		initialize();
	}

	/**
	 * Same as the name-based constructor, but takes the product directly and skips the lookup in
	 * the config manager.
	 */
	public UsageManager(ConfigManager products, MasterProduct product) throws Exception
	{
		super("Usage", serverHost, product.getProductName());
		this.products = products;
		this.productName = product.getProductName();
		this.root = document.getDocumentElement();
		this.product = product;
		this.enterpriseId = this.product.getEnterpriseId();
		initialize();
	}

	public HashMap getUsages()
	{
		return this.usages;
	}

	public SessionStore getSystemUsage(String entSystemName)
	{
		return (SessionStore) usages.get(entSystemName);
	}

	/**
	 * Writes the current DOM first so that pending changes are kept, then discards every
	 * SystemUsage and rebuilds the whole object tree from the same document.
	 */
	public void reload() throws Exception
	{
		saveDocument(document);
		usages = new HashMap();
		initialize();
	}

	/**
	 * Each SystemUsage.save cascades through ModuleUsage.load and ApplicationUsage.clearUsage down
	 * to FeatureUsage.addCount(0, null, 0), so every feature gets a zero Usage entry appended;
	 * nothing in this loop writes the document to storage.
	 */
	public void saveAll() throws ConfigException
	{
		for (Iterator systems = getUsages().values().iterator(); systems
			.hasNext();)
		{
			SessionStore systemUsage = (SessionStore) systems.next();
			systemUsage.save();
		}

	}

	/**
	 * A null lookup result also fails the instanceof test, so an unknown name and a non-master
	 * product both end in the -700 WebLMException.
	 */
	private MasterProduct findProduct(String productName) throws WebLMException
	{
		MasterProduct product;
		if (products.getProduct(productName) instanceof MasterProduct)
		{
			product = (MasterProduct) products.getProduct(productName);
		}
		else
		{
			throw new WebLMException(-700, "Product not found: "+productName);
		}
		return product;
	}

	private void initialize() throws Exception
	{
		// The Enterprise element must exist before buildSystemUsages, because every ensure method
		// below searches under it.
		ensureEnterpriseElement();
		buildSystemUsages();
	}

	/**
	 * Idempotent: a second call finds the existing element and appends nothing. initialize ignores
	 * the returned element.
	 */
	private Element ensureEnterpriseElement() throws Exception
	{
		if (findChildElement(root, "Enterprise", "id", enterpriseId) == null)
		{
			appendElement(root, "Enterprise", "id", enterpriseId);
		}
		return findChildElement(root, "Enterprise", "id", enterpriseId);
	}

	/**
	 * Creates the element in the shared document, so callers must look the child up again
	 * afterwards to get a reference to it, as the ensure methods do.
	 */
	private void appendElement(Element parent, String tag, String key,
			String value) throws Exception
	{
		Element child = document.createElement(tag);
		parent.appendChild(child);
		child.setAttribute(key, value);
	}

	/**
	 * Returns the first child whose tag matches childName (trimmed, case-insensitive) and whose
	 * key attribute equals the trimmed value ignoring case, or null if none does. For example, a
	 * value of " Sys1 " matches id="sys1", while a stored attribute with surrounding spaces does
	 * not match.
	 */
	private Element findChildElement(Node parent, String childName,
			String key, String value)
	{
		NodeList list = parent.getChildNodes();
		Element child = null;
		for (int i = 0; i < list.getLength(); i++)
		{
			Node childNode = list.item(i);
			if (childNode.getNodeName().trim().equalsIgnoreCase(
					childName.trim()))
			{
				NamedNodeMap attrMap = childNode.getAttributes();
				String attrValue = XMLParser.getAttributeValue(attrMap, key);
				if (attrValue != null
						&& attrValue.equalsIgnoreCase(value.trim()))
				{
					child = (Element) childNode;
					break;
				}
			}
		}
		return child;

	}

	/**
	 * Creates one SystemUsage per WebLMSystem of the product, keyed by sid; a repeated sid
	 * replaces the earlier entry in the map. Objects of any other type in the list are skipped.
	 */
	private void buildSystemUsages() throws WebLMException
	{
		Object object = null;
		if (product instanceof MasterProduct)
		{
			ArrayList systems = product.getSystems();
			for (int x = 0; x < systems.size(); x++)
			{
				object = systems.get(x);
				if (object instanceof WebLMSystem)
				{
					String systemId = ((WebLMSystem) object).getSid();
					SystemUsage systemUsage = new SystemUsage(enterpriseId,
							systemId);
					usages.put(systemId, systemUsage);
				}
			}
		}
	}
	
	/**
	 * Returns the retention count as a string, with "1" when the property is missing or empty.
	 * Callers parse it with Integer.parseInt, so a non-numeric stored value fails there.
	 */
	public static String getUsageCount() {
        loadHistory();
        String count = usageProperties.getProperty("WebLM.Usages.UsageCount");
        if (count == null || count.equals("")){
            count = "1";
        }
        return count;
    }
	
	/**
	 * Reads a separate property from the same cache and falls back to "1" in the same way.
	 */
	public static String getMaxUsageCount() {
		loadHistory();
		String maxCount = usageProperties.getProperty("WebLM.Usages.MaxUsageCount");
	    if (maxCount == null || maxCount.equals("")){
	    	maxCount = "1";
	    }
	    return maxCount;
	}
	
	/**
	 * Rejects a null or empty value without touching the cache. Otherwise it updates the in-memory
	 * cache first, so the new value is returned by later getUsageCount calls even when writing the
	 * file fails and false is returned.
	 */
	public static boolean setUsageCount(String count) {
        loadHistory();
	    if (count == null || count.equals("")) return false;
	    usageProperties.setProperty("WebLM.Usages.UsageCount",count);
	    try {
	        usageProperties.store(new FileOutputStream(usageHistoryPath),
	                "# Maintains the usage history count");
	    }
	    catch (Exception e) {
	        return false;
	    }
	    return true;
	}
	
	/**
	 * Loads the file only once per process; later edits to the file are not seen unless
	 * setUsageCount is used. The file name is appended straight to the data path, so that path
	 * must already end with a separator. On a read failure the error is logged and the empty
	 * Properties remain, so both getters fall back to "1".
	 */
	private static void loadHistory() {
	    if(usageProperties == null) {
            usageHistoryPath = WebLMServerConfigMgr.getWebLMServerConfig().getDataPath();
            usageHistoryPath += "usagehistory.properties";
            
            usageProperties = new Properties();
            try {
            	usageProperties.load(new FileInputStream(usageHistoryPath));
            	
            }
            catch(Exception e){
        		logger.error("Failed to read data/server.properties. Error = " + e);	
            }
        }
}

	/**
	 * Holds the Usage entries of one feature under its Feature element, plus the application
	 * element whose idcount attribute labels new entries.
	 */
	class FeatureUsage implements OperationStatus
	{
		/**
		 * Used as the Enterprise id in ensureFeatureElement; loadFeatures passes the enterprise id
		 * as this first constructor argument.
		 */
		String featureName = null;

		String systemId = null;

		String moduleId = null;

		String applicationName = null;

		String featureId = null;

		String description = null;

		String type = null;

		private Element featureElement = null;

		private Element applicationElement = null;

		/**
		 * Stored by setIdCount; addCount does not use it and reads the application's idcount
		 * attribute instead.
		 */
		int idCount = 0;

		/**
		 * Refreshed from getUsageCount in the constructor, in ensureFeatureElement and on every
		 * addCount, so a change made through setUsageCount applies to the next trim.
		 */
		int maxUsageCount = 1; //Number of Usage Entries to maintain
		
		/**
		 * Ordered oldest first, because loading and addCount both append at the end; getType and
		 * getCount rely on the last element being the newest.
		 */
		LinkedList entries; //list of usage entries

		public FeatureUsage(String featureName, String systemId,
				String moduleId, String applicationName, String featureId)
				throws WebLMException
		{
			this.featureName = featureName;
			this.systemId = systemId;
			this.moduleId = moduleId;
			this.applicationName = applicationName;
			this.featureId = featureId;
			entries = new LinkedList();
			this.description = "";
			this.type = "";
			// Parsed before ensureFeatureElement runs, so a non-numeric usage count fails with
			// NumberFormatException before any DOM change.
			maxUsageCount = Integer.parseInt(UsageManager.getUsageCount());
			try
			{
				// Also loads any Usage elements already present under the feature into entries. A
				// failure is rethrown as a -700 WebLMException carrying the original message.
				featureElement = ensureFeatureElement(this.featureId);
			}
			catch (Exception e)
			{
				throw new WebLMException(-700,
						e.toString());
			}
		}

		public String getProductId()
		{
			return this.featureId;
		}

		public String getStatus()
		{
			return this.description;
		}

		/**
		 * Stores the description field, which getStatus returns.
		 */
		public void setProductId(String description)
		{
			this.description = description;
		}
		
		/**
		 * Stores the type field, which getMessage returns.
		 */
		public void setStatus (String type)
		{
			this.type = type;
		}
		
		public String getMessage ()
		{
			return this.type;
		}
		
		public LinkedList getOperationList ()
		{
			return this.entries;
		}

		public void setIdCount(int count) { //called by ApplicationUsage to set the feature usage ID count
		    this.idCount = count;
		
		}
		
		/**
		 * Returns an empty string when there are no entries.
		 */
		public String getType(){ //returns the type of the last usage entry in the linked list
		    String type = "";
		    if(entries != null && entries.size() > 0){
		        UsageEntry entry = (UsageEntry)entries.getLast();
		        if (entry != null)
		            type = entry.getName();
		    }
		    return type;
		}
		
		/**
		 * Returns the value attribute of the newest entry (via getStatusCode), or 0 when there are
		 * no entries.
		 */
		public int getCount(){ //returns the value of the last usage entry
		    int count = 0;
		    if (entries != null && entries.size() > 0){
		        UsageEntry entry =  (UsageEntry)entries.getLast();
		           if(entry != null)
		               count = entry.getStatusCode();
		           }
		    return count;
		}
		
        /**
         * Appends a Usage element with alloc=count, value=currentCount and type, then prunes old
         * entries. No document save happens here; the caller or a later addEntry or reload
         * persists it.
         */
        public void addCount(int count, String type,int currentCount) throws ConfigException{
            // code for addition
            
            int currentIdCount = 0;
            // A missing or empty idcount attribute leaves currentIdCount at 0, so the new entry
            // gets id -1.
            if (applicationElement.getAttribute("idcount").length() > 0) {
                currentIdCount =  Integer.parseInt(applicationElement.getAttribute("idcount"));
            }
            UsageEntry usageEntry = new UsageEntry(featureElement);
            entries.addLast(usageEntry);
            
            // UsageQueryStatus.addEntry gives its record the current idcount and then increments
            // the attribute, so idcount - 1 labels this entry with the id of the latest status
            // record. For example, after a status with id 4 is written, idcount is 5 and the entry
            // gets id 4.
            usageEntry.writeRecord(count, currentCount, type,
                    Integer.toString(currentIdCount -1)); //alloc = count, value = currentCount, id = application id count - 1
            
            maxUsageCount = Integer.parseInt(UsageManager.getUsageCount());//Number of Usage Entries to maintain
            
            //check if the operation list exceeds current usage count
            int opListSize = entries.size();
            // Walks backwards from the oldest entry that exceeds the retention count, so that
            // removing index x leaves the lower, not-yet-visited indices unchanged. Example:
            // maxUsageCount 3, five entries and idcount 10 visit x = 1 and x = 0; an entry with id
            // 6 gives 10 - 6 = 4 > 3 and is removed, while id 7 gives 3 and is kept.
            if ( entries.size() > maxUsageCount ) {
        		for (int x = opListSize - maxUsageCount - 1; x >= 0; x--){
        		    UsageEntry entry  = (UsageEntry)entries.get(x);
        		    String entryId = entry.getLabel();
        		    int idIndex = currentIdCount - Integer.parseInt(entryId);
        		    // A negative difference is shifted up by 2^31; for example -3 becomes
        		    // 2147483645, which exceeds any realistic retention count, so that entry is
        		    // pruned.
        		    if (idIndex < 0) idIndex = idIndex + Integer.MAX_VALUE + 1 ;//allows for wrap around
        		    if (idIndex > maxUsageCount ) {
        		        entry.flush(); //Delete Element from DOM tree
        		        entries.remove(x); //delete entry from list
        		    }
        		}
        		
        	//cleaning up
        	NodeList children = this.featureElement.getChildNodes();	
        	for (int z = 0, no = children.getLength(); z < no; ++z) {
        	    Node child = children.item(z);
        	    if (child instanceof Text) {
        	              this.featureElement.removeChild(child); //remove stray text nodes
        	    }
        	}
                   
        }
        }
        
         //removes all entries and the element from the XML document as well
		public void delete()
		{
			if (this.featureElement != null)
			{
				Node parent = this.featureElement.getParentNode();
				if (parent != null)
				{
					try
					{
						// Each entry removes its own Usage element before the Feature element is
						// detached. A DOMException stops the cleanup and is only logged.
						while (!entries.isEmpty())
						{
							UsageEntry entry  = (UsageEntry)entries.getFirst();
							entry.flush();
							entries.removeFirst();
						}
						parent.removeChild(this.featureElement);
						this.featureElement = null;
						logger.info("Deleted Usage Data for feature: "
								+ this.featureId + " in system : "
								+ this.systemId);
					}
					catch (DOMException e)
					{
						logger
								.error("Failed in deleting feature Usage. Eror="
										+ e);
					}
				}
			}
		}

		/**
		 * Walks Enterprise, System, Module, Application and Feature, creating each missing level,
		 * so the same path is reused by every FeatureUsage of one application. It also keeps a
		 * reference to the Application element in applicationElement for addCount.
		 */
		private Element ensureFeatureElement(String feature) throws Exception
		{
		    Element enterpriseElement = findChildElement(root, "Enterprise", "id", featureName);
			if (enterpriseElement == null)
			{
				appendElement(root, "Enterprise", "id", featureName);
				enterpriseElement = findChildElement(root, "Enterprise", "id", featureName);
			}
			Element systemElement = findChildElement(enterpriseElement, "System", "id", systemId);
			if (systemElement == null)
			{
				appendElement(enterpriseElement, "System", "id", systemId);
				systemElement = findChildElement(enterpriseElement, "System", "id",systemId);
			}
			
			Element moduleElement = findChildElement(systemElement, "Module", "id",moduleId);
			if (moduleElement == null)
			{
				appendElement(systemElement, "Module", "id", moduleId);
				moduleElement = findChildElement(systemElement, "Module", "id", moduleId);	
			}

			this.applicationElement = findChildElement(moduleElement, "Application",
					"name", applicationName);
			if (this.applicationElement == null)
			{
				appendElement(moduleElement, "Application", "name", applicationName);
				this.applicationElement = findChildElement(moduleElement, "Application",
						"name", applicationName);	
					// A new Application starts with idcount 0 so that addCount and addEntry always
					// find a number to parse.
					this.applicationElement.setAttribute("idcount", "0");
			}

			Element featureElement = findChildElement(this.applicationElement, "Feature", "id",
					feature);
			if (featureElement == null)
			{
			   appendElement(this.applicationElement, "Feature", "id",feature);
			   featureElement = findChildElement(this.applicationElement, "Feature", "id",feature);
			}
						
			Element usage = null;
			// getElementsByTagName searches all descendants of the feature element, not only its
			// direct children.
			NodeList usageList = featureElement.getElementsByTagName("Usage");
			int len = usageList.getLength();
			Node usageNode = null;
			maxUsageCount = Integer.parseInt(UsageManager.getUsageCount());
					
			//only load the list if the list is empty and the document has loaded
			if (this.entries.size() == 0)
			{
				for (int i = 0; i < len; i++)
				{
					usageNode = usageList.item(i);
					if (usageNode != null)
					{
						//remove stray text nodes
						if (usageNode.getNodeType() == Node.TEXT_NODE) {
						    if (usageNode instanceof Text) {
		                        featureElement.removeChild(usageNode);
		                    }
						        
						}
						else
						{
							usage = (Element) usageNode;
							UsageEntry entry = new UsageEntry(featureElement);
							// writeElement binds the entry to the existing element and re-applies
							// its attributes; a missing or non-numeric alloc or value attribute
							// throws NumberFormatException here.
							entry.writeElement(usage);
							entries.addLast(entry);
						}
					}
				}
			}
			
			return featureElement;
		}

	}

	/**
	 * Wraps one Usage element and caches its alloc, value, type and id attributes; each setter
	 * updates both the field and the attribute.
	 */
	class UsageEntry implements ReportSink
	{
		private Element parentElement = null;

		private Element usageElement = null;
		
		int allocation;
		
		int value;
		
		String type;
		
		String id;

		public UsageEntry(Element parentElement)
		{
			// With a null parent, writeRecord cannot append a new element, so such an entry is
			// only usable through writeElement.
			if (parentElement != null)
			{
				this.parentElement = parentElement;
			}
			usageElement = null;
		}
		
		//creates a new usage element in the parent and populates it
		public void writeRecord(int allocationArg, int valueArg, String typeArg, String idArg)
		{
			if (usageElement == null)
			{
				usageElement = document.createElement("Usage");
				parentElement.appendChild(usageElement);
			}
		    setCode(allocationArg);
            setLevel(valueArg);
            setText(typeArg);
            setValue(idArg);				
		}
		
		//sets the local usage elemnent to the XML element passed,
		//and sets parameters to the values of the XML arguments
		public void writeElement(Element usage)
		{
			// Binds to the given element before writeRecord runs, so no new element is created and
			// the parsed values are written back onto the same node.
			NamedNodeMap attrMap = usage.getAttributes();
            this.usageElement = usage;
            int allocationArg = Integer.parseInt(XMLParser.getAttributeValue(attrMap,"alloc"));
            String typeArg = XMLParser.getAttributeValue(attrMap,"type");
            int valueArg = Integer.parseInt(XMLParser.getAttributeValue(attrMap,"value"));
            String idArg = XMLParser.getAttributeValue(attrMap,"id");
            writeRecord(allocationArg,valueArg,typeArg,idArg);
		}
		
		//removes usage from the DOM Tree
		public void flush()
		{
			if (parentElement != null)
			{
				parentElement.removeChild(usageElement);
			}
			usageElement = null;
		}

		//these methods return the allocation, value, type and id of the usage entry
		public int getCount(){
		    return this.allocation;
		}
		
	    public int getStatusCode(){
	        return this.value;
	    }
	    
	    public String getName(){
	        return this.type;
	    }
	    
	    public String getLabel(){
            return this.id;
        }
		/**
		 * Writes the alloc attribute; usageElement must already be set.
		 */
		public void setCode(int count) {
		    this.allocation = count;
		    usageElement.setAttribute("alloc",Integer.toString(count));
		}
		
		/**
		 * Writes the value attribute returned by getStatusCode.
		 */
		public void setLevel(int statusCode){
		    this.value = statusCode;
		    usageElement.setAttribute("value",Integer.toString(statusCode));
		}
		
		/**
		 * Writes the type attribute returned by getName.
		 */
		public void setText(String name){
		    this.type = name;
		    usageElement.setAttribute("type",name);
		}
		
		/**
		 * Writes the id attribute that addCount compares against idcount when pruning.
		 */
		public void setValue(String label) {
            this.id = label;
            usageElement.setAttribute("id",label);		
		}
	}

	/**
	 * Represents one Application element and owns a FeatureUsage for each licensed feature of the
	 * application, keyed by feature id.
	 */
	class ApplicationUsage implements Application
	{
		String enterpriseId = null;

		String systemId = null;

		String moduleId = null;

		String applicationName = null;

		private HashMap features = null;

		Element element = null;

		public ApplicationUsage(String enterpriseId, String systemId,
				String moduleId, String applicationName) throws WebLMException
		{
			this.enterpriseId = enterpriseId;
			this.systemId = systemId;
			this.moduleId = moduleId;
			this.applicationName = applicationName;
			this.features = new HashMap();
			try
			{
				this.element = ensureApplicationElement();
			}
			catch (Exception e)
			{
				throw new WebLMException(-700,
						e.toString());
			}
			// Runs after the element is ensured, because each FeatureUsage walks the same path and
			// writes under this Application element.
			loadFeatures();
		}

		public Collection getFeatures()
		{
			return this.features.values();
		}

		/**
		 * The map is keyed by feature id, the key loadFeatures uses, not by the name passed to
		 * setProductId.
		 */
		public OperationStatus getFeature(String featureName)
		{
			return (OperationStatus) features.get(featureName);
		}

		public String getName()
		{
			return this.applicationName;
		}

		public HashMap getFeatureMap()
		{
			return this.features;
		}

		//saves the document to file
		public void save() throws ConfigException
		{
			saveDocument(document);
		}


		//removes the Application Element from the XML document
		public void clear()
		{
			if (this.element != null)
			{
				Node parent = this.element.getParentNode();
				if (parent != null)
				{
					try
					{
						parent.removeChild(this.element);
						this.element = null;
					}
					catch (DOMException e)
					{
						logger.error("Failed to delete Application Usage."
								+ "Eror=" + e);
					}
				}
			}
		}

		//utility method, sets the count for all of the applications features
		//to 0
		public void clearUsage() throws ConfigException
		{
			for (Iterator features = getFeatures().iterator(); features
					.hasNext();)
			{
				OperationStatus fu = (OperationStatus) features.next();
				fu.addCount(0,null,0);
			}
		}

		/**
		 * Each call builds a new status object over this application's element; addOperation
		 * supplies the back-reference that addEntry needs to clear feature usage on failure.
		 */
		public OperationList getOperation() throws WebLMException
		{
			OperationList queryStatus = new UsageQueryStatus(this.element);
			queryStatus.addOperation(this);
			return queryStatus;
		}

		public ScheduleRecord getSchedules() throws WebLMException
		{
			return getOperation();
		}

		//creates a FeatureUsage for each feature of the application
		private void loadFeatures() throws WebLMException
		{
			// Each nested check must pass, or no features are loaded: the system id must resolve
			// in the product, the module id in that system and the application name in the
			// product.
			if (product instanceof MasterProduct)
			{
				WebLMSystem sys = product.getSystem(this.systemId);
				if (sys instanceof WebLMSystem)
				{
					Module module = sys.getModule(this.moduleId);
					if (module instanceof Module)
					{
						LicenseInfo app = product.getApplication(this.applicationName);
						if (app instanceof LicenseInfo)
						{
							LicenseFeature feature = null;
							ArrayList features = app.getFeatures();
							for (int j = 0; j < features.size(); j++)
							{
								feature = (LicenseFeature) features
										.get(j);
								String id = feature.getFeatureId();
								String name = feature.getFeatureName();
								FeatureUsage fu = new FeatureUsage(
										this.enterpriseId, this.systemId,
										this.moduleId, this.applicationName, id);
								fu.setProductId(name);
								// The feature's value text must be an integer; a
								// NumberFormatException here propagates out of the
								// ApplicationUsage constructor.
								int i = Integer.parseInt(feature.getValueText());
								fu.setIdCount(i);
								String desc = feature.getDescription();
								fu.setStatus(desc);
								this.features.put(id, fu);
							}
						}
					}
				}
			}
		}

		/**
		 * Same find-or-create walk as ensureFeatureElement, stopping at the Application level; a
		 * newly created application gets idcount 0.
		 */
		private Element ensureApplicationElement() throws Exception
		{
			Element enterpriseElement = findChildElement(root,
					"Enterprise", "id", enterpriseId);
			if (enterpriseElement == null)
			{
				
				appendElement(root, "Enterprise", "id", enterpriseId);
				enterpriseElement = findChildElement(root, "Enterprise", "id", enterpriseId);
			}
			
			Element systemElement = findChildElement(enterpriseElement, "System", "id", systemId);
			if (systemElement == null)
			{
				appendElement(enterpriseElement, "System", "id", systemId);
				systemElement = findChildElement(enterpriseElement, "System", "id", systemId);
			}

			Element moduleElement = findChildElement(systemElement,"Module", "id", moduleId);
			if (moduleElement == null)
			{
				appendElement(systemElement, "Module", "id", moduleId);
				moduleElement = findChildElement(systemElement, "Module", "id", moduleId);	 
			}

			Element application = findChildElement(moduleElement,"Application", "name", applicationName);
			if (application == null)
			{
				appendElement(moduleElement, "Application", "name", applicationName);
				application = findChildElement(moduleElement, "Application", "name", applicationName);
				application.setAttribute("idcount", "0");
			}
			
			// The element is looked up again rather than reusing the local reference; both name
			// the same node.
			return findChildElement(moduleElement,"Application", "name", applicationName);
			}
	}

	/**
	 * Represents one Module element and creates an ApplicationUsage for every application of the
	 * product, not only the applications tied to this module.
	 */
	class ModuleUsage implements ConfigReader
	{
		String enterpriseId = null;

		String systemId = null;

		String moduleName = null;

		private HashMap applications = null;

		private Element element = null;

		public ModuleUsage(String enterpriseId, String systemId,
				String moduleName) throws WebLMException
		{
			this.enterpriseId = enterpriseId;
			this.systemId = systemId;
			this.moduleName = moduleName;
			this.applications = new HashMap();
			try
			{
				this.element = ensureModuleElement();
			}
			catch (Exception e)
			{
				throw new WebLMException(-700,
						e.toString());
			}
			loadApplications();
		}

		public Application getConfigValue(String name)
		{
			return (Application) applications.get(name);
		}

		public HashMap getSettingsMap()
		{
			return applications;
		}

		public HashMap getMap()
		{
			return getSettingsMap();
		}

		//clears the usage of all application usages of this module
		public void load() throws ConfigException
		{
			for (Iterator appList = getSettingsMap().values().iterator(); appList
					.hasNext();)
			{
				Application application = (Application) appList.next();
				application.clearUsage();
			}
		}

		//removes the Module element from the XML document
		public void save()
		{
			if (this.element != null)
			{
				Node parent = this.element.getParentNode();
				if (parent != null)
				{
					try
					{
						parent.removeChild(this.element);
						this.element = null;
					}
					catch (DOMException e)
					{
						logger.error("Failed to delete Module Usage."
								+ "Eror=" + e);
					}
				}
			}
		}

		private void loadApplications() throws WebLMException
		{
			if (product instanceof MasterProduct)
			{
				WebLMSystem sys = product.getSystem(this.systemId);
				if (sys instanceof WebLMSystem)
				{
					Module module = sys.getModule(this.moduleName);
					if (module instanceof Module)
					{
						// Keyed by application name; two applications with the same name leave
						// only the last one in the map.
						for (Iterator apps = product.getApplications().iterator(); apps
								.hasNext();)
						{
							LicenseInfo app = (LicenseInfo) apps.next();
							String appName = app.getName();
							ApplicationUsage usage = new ApplicationUsage(
									this.enterpriseId, this.systemId,
									this.moduleName, appName);
							
							applications.put(app.getName(), usage);
							
						  }
					}
				}
			}
		}
		
		//if the element exists, than it will be returned and if it does not
		//exist then it will be created.
		private Element ensureModuleElement() throws Exception
		{
		    Element enterpriseElement = findChildElement(root, "Enterprise", "id", enterpriseId);
			if (enterpriseElement == null)
			{
				appendElement(root, "Enterprise", "id", enterpriseId);
			}
			Element systemElement = findChildElement(enterpriseElement, "System", "id", systemId);
			if (systemElement == null)
			{
				appendElement(enterpriseElement, "System", "id", systemId);
				systemElement = findChildElement(enterpriseElement, "System", "id", systemId);
			}

			Element moduleElement = findChildElement(systemElement,"Module", "id", moduleName);
			if (moduleElement == null)
			{
				appendElement(systemElement, "Module", "id", moduleName);
			}

			return findChildElement(systemElement,"Module", "id", moduleName);
		}
	}

	/**
	 * Represents one System element and owns a ModuleUsage for each Module of the matching product
	 * system; the outer usages map holds these objects.
	 */
	class SystemUsage implements SessionStore
	{
		String enterpriseId = null;

		String systemName = null;

		private HashMap modules = null;

		private Element element = null;

		public SystemUsage(String enterpriseId, String systemName)
				throws WebLMException
		{
			this.enterpriseId = enterpriseId;
			this.systemName = systemName;
			modules = new HashMap();
			try
			{
				this.element = ensureSystemElement();
			}
			catch (Exception e)
			{
				throw new WebLMException(-700, e
						.toString());
			}
			loadModules();
		}

		public ConfigReader getModule(String name)
		{
			return (ConfigReader) modules.get(name);
		}

		public ConfigReader getEntry(String name)
		{
			return getModule(name);
		}

		public HashMap getModules()
		{
			return this.modules;
		}
		
		//removes this SystemUsage element from the DOM Tree
		public void remove()
		{
			if (this.element != null)
			{
				Node parent = this.element.getParentNode();
				if (parent != null)
				{
					try
					{
						parent.removeChild(this.element);
						this.element = null;
					}
					catch (DOMException e)
					{
						logger.error("Failed to delete System Usage."
								+ "Eror=" + e);
					}
				}
			}
		}

		//clears the usage of all of the modules of this system
		public void save() throws ConfigException
		{
			for (Iterator moduleList = getModules().values().iterator(); moduleList
					.hasNext();)
			{
				ConfigReader configReader = (ConfigReader) moduleList.next();	
				configReader.load();
			}
		}

		//returns the systemElement for this method or creates a new systemElement
		//if the one specified does not exist.
		private Element ensureSystemElement() throws Exception
		{
		    Element element = findChildElement(root, "Enterprise", "id", enterpriseId);
			if (element == null)
			{
				appendElement(root, "Enterprise", "id", enterpriseId);
			}
			if (findChildElement(element, "System", "id", systemName) == null)
			{
				appendElement(element, "System", "id", systemName);
			}
			return findChildElement(element, "System", "id", systemName);
		}

		private void loadModules() throws WebLMException
		{
			Object object = null;

			if (product instanceof MasterProduct)
			{
				// A system name that the product does not know leaves the module map empty without
				// an error.
				WebLMSystem sys = product.getSystem(this.systemName);
				if (sys instanceof WebLMSystem)
				{
					ArrayList moduleList = sys.getModules();
					for (int x = 0; x < moduleList.size(); x++)
					{
						object = moduleList.get(x);
						if (object instanceof Module)
						{
							// Modules are keyed by mid, which is also the id attribute of their
							// Module element.
							String moduleName = (((Module) object).getMid());
							ModuleUsage moduleUsage = new ModuleUsage(
									this.enterpriseId, this.systemName,
									moduleName);
							this.modules.put(moduleName, moduleUsage);
						}
					}
				}
			}
		}
	}

	/**
	 * Wraps one Status element under UQStatus. The attributes are mapped as follows: setIpAddress
	 * and getSid use status, setName and getName use message, setHostId and getDescription use
	 * date, setDescription and getIpAddress use time, and setSid and getHostId use id.
	 */
	class StatusRecord implements EntSystemRecord
	{
		private Element parentElement = null;

		private Element statusElement = null;
		
		String status;
	    String message;
	    String time;
	    String date;
	    String id;

		public StatusRecord(Element parentElement)
		{
			if (parentElement != null)
			{
				this.parentElement = parentElement;
			}
			statusElement = null;
			id = "";
		    this.date = "";
		    this.time = "";
		    this.message = "";
		    this.status = "";
		}

		/**
		 * The Status element is created and appended on the first call only; later calls overwrite
		 * the attributes of the same element.
		 */
		public void addRecord(String status, String message, String date, String time, String id)
		{
			if (statusElement == null)
			{
				statusElement = document.createElement("Status");
				parentElement.appendChild(statusElement);
			}
			setIpAddress(status);
			setName(message);
			setHostId(date);
			setDescription(time);
			setSid(id);
		}

		//load the element passed in into this elements member variables
		public void loadFromNode(Element element)
		{
			this.statusElement = element;
			if (this.statusElement != null)
			{
				NamedNodeMap attrMap = this.statusElement.getAttributes();
				if (attrMap != null)
					addRecord(XMLParser.getAttributeValue(attrMap,"status"),
									XMLParser.getAttributeValue(attrMap,"message"),
									XMLParser.getAttributeValue(attrMap,"date"),
									XMLParser.getAttributeValue(attrMap,"time"),
									XMLParser.getAttributeValue(attrMap,"id"));
			}
		}

		// removes the status element from its parent
		public void save()
		{
			if (parentElement != null)
			{
				parentElement.removeChild(statusElement);
			}
			statusElement = null;
		}

		public String getSid()
		{
			return status;
		}

		public void setIpAddress(String status)
		{
			this.status = status;
			statusElement.setAttribute("status", this.status);
		}

		public void setName(String message)
		{
			this.message = message;
			statusElement.setAttribute("message", this.message);
		}

		public void setHostId(String date)
		{
			this.date = date;
			statusElement.setAttribute("date", this.date);
		}

		public void setDescription(String time)
		{
			this.time = time;
			statusElement.setAttribute("time", this.time);
		}
		public void setSid(String id){
		    this.id = id;
		    statusElement.setAttribute("id", this.id);
		}

		/**
		 * Joins the date and time attributes with a space before parsing, for example date and
		 * time values become "date time"; it returns null if either is null.
		 */
		public Date getCreatedDate()
		{
			Date d = null;
			String desc = null;
			String host = null;
			
			desc = getDescription();
			host = getIpAddress();
			if (desc != null && host != null)
				d = WebLMUtils.stringToDate(desc + " " + host);
			return d;
		}
		
		public String getName()
		{
			return this.message;
		}

		public String getDescription()
		{
			return this.date;
		}

		public String getIpAddress()
		{
			return this.time;
		}

		public String getHostId()
		{
			return this.id;
		}
		
	}

	/**
	 * Tracks the status history of one application under its UQStatus child and uses the
	 * application's idcount attribute as a shared id counter for Status and Usage entries.
	 */
	class UsageQueryStatus implements OperationList
	{
		Element element = null;

		Element statusElement = null;

		LinkedList statuses = null;

		int startIndex = -1;

		int endIndex = -1;
		
		/**
		 * Read once at construction; unlike FeatureUsage, this object does not pick up a later
		 * change to the retention count.
		 */
		int usageCount = 1;
		
		int idCount = -1; //initialize Count of ids handed out

		ApplicationUsage application = null;

		UsageQueryStatus(Element element) throws WebLMException
		{
			// A null element is logged and rejected with a -700 WebLMException, so callers must
			// keep the application element attached.
			if (element == null)
			{
				logger
						.error("Application element is null in the call to create a UsageQuery Status.");
				throw new WebLMException(-700,
						"Failed to create UsageQuery Status object.");
			}
			else
			{
				this.element = element;
				statuses = new LinkedList();
				usageCount = Integer.parseInt(UsageManager.getUsageCount());
				
				try
				{
					// getElementsByTagName searches all descendants, so a UQStatus anywhere below
					// the application element satisfies the check; the first one found is used.
					if (element.getElementsByTagName("UQStatus").getLength() < 1)
					{
						element.appendChild(document
								.createElement("UQStatus"));
					}
					this.statusElement = (Element) element
							.getElementsByTagName("UQStatus").item(0);
				}
				catch (DOMException e)
				{
					logger
							.error("Failed to create UsageQuery Status. Error="
									+ e);
					throw new WebLMException(-700,
							"Failed to create UsageQuery Status. Error=" + e);
				}
			}
		}

		/**
		 * Returns the status attribute of the newest record, or an empty string when no records
		 * exist.
		 */
		public String getDescription()
		{
			String sid = "";
			loadStatuses();
			if (statuses.size() > 0)// latest status
			{
				sid = ((StatusRecord) statuses.getLast()).getSid();
			}
			return sid;
		}

		public String getStatus()
		{
			return getDescription();
		}

		public String getModuleId()
		{
			return "";
		}

		public String getType()
		{
			return "";
		}

		/**
		 * Reads date and time from the UQStatus element itself, which addEntry updates only when
		 * the status is "Success", so this yields the time of the last success.
		 */
		public Date getEndDate()
		{
			Date d = null;
			String name = null;
			String desc = null;
			loadStatuses();
			
			NamedNodeMap attrMap = statusElement.getAttributes();
            name = XMLParser.getAttributeValue(attrMap, "date");
            desc = XMLParser.getAttributeValue(attrMap, "time");

			if (name != null && desc != null)
				d = WebLMUtils.stringToDate(name + " " + desc);
			return d;
		}

		public Date getLastSuccessDate()
		{
			return getEndDate();
		}

		//creates a new status record when a new operation is initiated and
		//trims the records that exceed the usage count
		public synchronized void addEntry(String status, String desc, String date,
				String time) throws ConfigException
		{
			logger.debug("setting periodic allocation status. status:" + status
					+ " date: " + date + " time: " + time);
			loadStatuses();
			StatusRecord statusRecord = null;
			try
			{
			    NamedNodeMap attrMap = element.getAttributes();
			    
				//open current count and set the id to it before increment
			    String idString = XMLParser.getAttributeValue(attrMap,
					"idcount");
				
				
			    if (idString != null)
				idString.trim();
			    else
				idString = "0";
				
		    	// A non-numeric idcount throws NumberFormatException, which is not converted to
		    	// ConfigException. A stored value of -1 is raised to 0 so that the first record
		    	// gets id 0.
		    	idCount = Integer.parseInt(idString);
		    	
		    	if(idCount == -1)
		    	    idCount ++;
		    	
		    	statusRecord = new StatusRecord(statusElement);
		
		    	// Example: with idcount "4", this record gets id "4" and the attribute becomes "5"
		    	// below; feature entries added afterwards by addCount are then labelled 5 - 1 = 4.
		    	statusRecord.addRecord(status, desc, date, time, Integer.toString(idCount));
			
	        	statuses.addLast(statusRecord);
	        	
	        	
	        	
	        // Only a success moves the UQStatus date and time that getEndDate reports.
	        if ( status.equals("Success"))	
	        {
				statusElement.setAttribute("date", date);
				statusElement.setAttribute("time", time); 
	
	        }
	        
        			idCount++; // increment global counter
        	                element.setAttribute("idcount", Integer.toString(idCount)); // save global counter
        	
        			// clear the usage of all features on failure
        			if (status.equals("Failed"))
        			{
        				clearUsage();
        			}
        			
        			int idIndex = 0;
        			StatusRecord record;
        			
        			int opListSize = statuses.size();
        			
        			//checks if the operation list exceeds current usage count
        			if (opListSize > usageCount)
        			{
        				for (int x = opListSize - usageCount - 1; x >= 0; x--)
        				{
        					
        					record  = (StatusRecord)statuses.get(x);
        					String recordId = record.getHostId();
        					idIndex = idCount - Integer.parseInt(recordId); //find difference in IDs to see which ones to delete.
        					if (idIndex < 0)
        					{
        					    idIndex = idIndex + Integer.MAX_VALUE + 1; //allows for wrap around
        					}
        					if( idIndex > usageCount)
        					{
        					    record.save(); //Deletes Element from DOM tree
        						statuses.remove(x); //delete entry from list
        					}
        				}
        			}
        	
        	
		    } catch (DOMException e)
			{
				// A DOMException skips the save below, so changes already made to the DOM stay
				// unsaved until a later save.
				throw new ConfigException("Failed to set Status. Error = " + e);
			}
			//save document
			saveDocument(document);
		}

	
		public String getRecipient()
		{
			return "";
		}

		public String getSystemId()
		{
			return "";
		}

		/**
		 * Joins the newest record's date and time, so this reports when the last operation of any
		 * status was recorded; it returns null when there are no records.
		 */
		public Date getStartDate()
		{
			Date d = null;
			String name = null;
			String host = null;
			loadStatuses();
			if (statuses.size() > 0)
			{
				StatusRecord statusRecord = (StatusRecord) statuses
						.getLast();
				name = statusRecord.getDescription();
				host = statusRecord.getIpAddress();
			}

			if (name != null && host != null)
				d = WebLMUtils.stringToDate(name + " " + host);
			return d;
		}

		public Date getLastQueryDate()
		{
			return getStartDate();
		}

		/**
		 * Returns the message of the newest record without calling loadStatuses, so it sees only
		 * records that an earlier call has loaded.
		 */
		public String getSchedule()
		{
			String entry = "";
			if (statuses.size() > 0)
			{
				entry = ((StatusRecord) statuses.getLast()).getName();
			}
			if (entry != null)
			    entry.trim();
			else
			    entry = "";
			
			return entry;
		}

		public LinkedList getOperations()
		{
			loadStatuses();
			return statuses;
		}

		public void addOperation(ApplicationUsage operation)
		{
			this.application = operation;
		}

		/**
		 * Returns true unless at least one loaded record has the status "Success", compared
		 * ignoring case.
		 */
		public boolean isEmpty()
		{
			boolean empty = true;
			loadStatuses();
			for (int index = 0; index < statuses.size(); index++)
			{
				StatusRecord statusRecord = (StatusRecord) statuses.get(index);
				if (statusRecord.getSid().compareToIgnoreCase("Success") == 0)
				{
					empty = false;
					break;
				}
			}
			return empty;
		}

		/**
		 * Rebinds to the first UQStatus element on every call. It fills the list from the DOM only
		 * while the list is empty, so repeated calls do not duplicate records. Text children are
		 * removed from the DOM while loading.
		 */
		private void loadStatuses()
		{
			if (statusElement == null)
			{
				Element child = document.createElement("UQStatus");
				element.appendChild(child);
			}

			this.statusElement = (Element) element.getElementsByTagName(
					"UQStatus").item(0);
			NodeList list = this.statusElement.getChildNodes();
			if(list.getLength() < 1) {
			    return;
			}
			StatusRecord record = null;
			int len = list.getLength();
			if (statuses.size () <= 0)
			{
				for (int i = 0; i < len; i++)
				{
					Node node = list.item(i);
					if (node != null)
					{
						if (node.getNodeType() == Node.TEXT_NODE)
						{
		                    //removes unwanted text from the XML document
		                    statusElement.removeChild(node);
		                } 
						else
						{
							record = new StatusRecord(statusElement);
							record.loadFromNode((Element) node);
							statuses.addLast(record);
						}
			    }
			}
		}
		}
		
		//sets the usage of every feature of the application to zero
		private void clearUsage()
		{
			for (Iterator features = application.getFeatureMap().values()
					.iterator(); features.hasNext();)
			{
				OperationStatus fu = (OperationStatus) features.next();
				try
				{
					fu.addCount(0,"",0);
				}
				catch (Exception e)
				{
				}
			}
		}
	}

}
