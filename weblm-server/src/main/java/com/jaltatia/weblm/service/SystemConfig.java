/*
 * Loads the System configuration XML for one product subdirectory, checks that its root element is
 * systemconfiguration, and lets callers look up, delete or open System and Module elements beneath
 * it. Deletions edit the inherited DOM document in place and then write it back through
 * saveDocument, so each delete is persisted at once. openModule first confirms through the owning
 * ConfigManager that the product, system and module exist. It then wraps the matching Module
 * element, or none if the file lacks it, in a ModuleConfig that callers edit and commit.
 */
package com.jaltatia.weblm.service;

import com.jaltatia.weblm.config.XMLParser;
import com.jaltatia.weblm.config.XmlConfigStore;
import com.jaltatia.weblm.product.MasterProduct;
import com.jaltatia.weblm.product.Module;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.product.WebLMSystem;
import com.jaltatia.weblm.util.WebLMServerConfigMgr;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** This class provides methods to access the System configuration.
 * It reads an XML file from the subdirectory.
 */

public class SystemConfig extends XmlConfigStore {
	/**
	 * Passed to the base store as the configuration's source name.
	 */
	private static final String sourceName = "System";
	private static SystemConfig instance = null;
	private static String defaultValue = "";
	private static String configValue;
	/**
	 * Document element cached by the constructor; every lookup and delete starts from it.
	 */
	private Element root = null;
	private ConfigManager context = null;
	/**
	 * Also used as the product name that moduleExists looks up in the context; the product
	 * constructor sets it from the product's name.
	 */
	private String subDir = null;
	static {
		// Read once when the class loads, so every instance passes the same value to the base
		// store and later changes to the server configuration are not seen here.
		configValue = WebLMServerConfigMgr.getWebLMServerConfig().getThreadPoolSize();
	}
    /**
     * constructor
     * @param context - the configuration manager owning this configuration
     * @param subDir - the subdirectory holding the configuration
     */
	public SystemConfig(ConfigManager context, String subDir) throws ConfigException {
		// The base class loads document before the root check below; a root with any other name,
		// compared ignoring case, is rejected with ConfigException.
		super(sourceName, configValue, subDir);
		this.context = context;
		this.subDir = subDir;
		root = document.getDocumentElement();
		if (root.getNodeName().compareToIgnoreCase("systemconfiguration") != 0)
			throw new ConfigException("Invalid Configuration data");
	}
	public SystemConfig(ConfigManager context, Product product) throws ConfigException {
		this(context, product.getName());
	}

	/**
	 * Removes the first System child of the root whose id matches sid ignoring case, then saves
	 * even when nothing was removed; DOM and save failures both surface as WebLMException with
	 * code -700.
	 */
	public void deleteSystem(String sid) throws WebLMException {
		try {
			Element systemNode = findElementByAttribute(root, "System", "id", sid);
			if (systemNode != null) {
				root.removeChild(systemNode);
			}
		} catch(DOMException de) {
			throw new WebLMException(-700, "Failed to delete System " + sid + " from system configuration.");

		}
		try {
			saveDocument(document);
		} catch(ConfigException derr) {
			throw new WebLMException(-700, "Failed to delete system: " + sid + "Error=" + derr);
		}
	}
	
	/**
	 * Same pattern as deleteSystem one level down: the Module is searched only inside the matching
	 * System element, and a missing System or Module leaves the document unchanged but still
	 * saved.
	 */
	public void deleteModule(String sid, String mid) throws WebLMException {
		try {
			Element systemNode = findElementByAttribute(root, "System", "id", sid);
			if (systemNode != null) {
				Element moduleNode = findElementByAttribute(systemNode, "Module", "id", mid);
				if (moduleNode != null) {
					systemNode.removeChild(moduleNode);
				}
			}
		} catch(DOMException de) {
			throw new WebLMException(-700, "Failed to delete Module " + mid + " for System " + sid + " from system configuration.");
		}
		try {
			saveDocument(document);
		} catch (ConfigException derr) {
			throw new WebLMException(-700, "Failed to delete module: " + mid + "Error=" + derr);
		}
	}
    /**
     * Open the selected System Module for processing.
     * requires system id and module id
     * returns null if the module is not known to the product
     */
   
	public RequestContext openModule(String sid, String mid) {
		if (document == null) return null;
        // The product model is checked before the XML, so a module absent from the product returns
        // null even if the file has an element for it.
        if(!moduleExists(sid,mid)){
	        logger.logMessage("System parameters are not valid (No such system). SID:"+sid+" MID:"+mid);
	  		return null;
        }
        
		Node systemNode = findSystemNode(sid);
		Node moduleNode = null;
		if (systemNode == null) {
			// A known module with no XML yet gets a ModuleConfig without a node; a found element
			// is passed in so the config works on existing data.
			return new ModuleConfig(this, sid, mid);
		}
		moduleNode = findModuleNode(systemNode, mid);
		if (moduleNode == null) return new ModuleConfig(this, sid, mid);
		return new ModuleConfig(this, sid, mid, moduleNode);
	}
    
    /**
     * True only when the product named by subDir is a MasterProduct that has system sid with
     * module mid; the instanceof tests also turn null results into false.
     */
    private boolean moduleExists(String sid, String mid){
    Product parent=context.getProduct(subDir);
      if(parent instanceof MasterProduct){
        WebLMSystem system = ((MasterProduct)parent).getSystem(sid);
        if(system instanceof WebLMSystem){
          Module module = system.getModule(mid);
          if(module instanceof Module)
            return true;
        }
      }
      return false;
    }
	/** Lookup a System node by Id
	 *
	 */

	public Node findSystemNode(String sid) {

		// Matches any element child of the root by trimmed id ignoring case, without checking the
		// element's name; e.g. id " 12345 " matches sid "12345".
		NodeList nodes = root.getChildNodes();
		if (nodes.getLength() < 1) return null;
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
		    if (node.getNodeType() == Node.ELEMENT_NODE) {
				NamedNodeMap info = node.getAttributes();
				String id = XMLParser.getAttributeValue(info, "id");
				if (id != null && id.trim().equalsIgnoreCase(sid.trim()))
					return node;
		    }
		}
		return null;
	}
	/** Find a module node by id
	 * among the direct children of the parent node;
	 * returns null when it has no children.
	 */
	public Node findModuleNode(Node parent, String mid) {
		if (parent == null) return null;
		NodeList nodes = parent.getChildNodes();
		if (nodes.getLength() < 1) return null;
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
		    NamedNodeMap info = node.getAttributes();
		    String id = XMLParser.getAttributeValue(info, "id");
		    if (id != null && id.trim().equalsIgnoreCase(mid.trim()))
			    return node;
		}
		return null;
	}
   /** Finds a node below a parent by name
    */
	public Node findChildByName(Node parent, String search) {
		if (parent == null) return null;
		NodeList nodes = parent.getChildNodes();
		if (nodes.getLength() < 1) return null;
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
		    String name = node.getNodeName();
		    if (name.trim().equalsIgnoreCase(search.trim()))
		    	return node;
		}
		return null;
	}
	public Document getDocument() {
		return document;
	}
	public ConfigManager getContext() {
		return context;
	}
	public String getSubDir() {
		return subDir;
	}
	/**
	 * Only the search value is trimmed, so a stored id with surrounding spaces never matches here,
	 * unlike in findSystemNode.
	 */
	private Element findElementByAttribute(Node parent, String elementName,
			String attribute, String value) {
		Element element = null;

		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			String nodeName = node.getNodeName();
			String id;
			if (nodeName.trim().equalsIgnoreCase(elementName.trim())) {
				id = XMLParser.getAttributeValue(node.getAttributes(), attribute);
				if (id != null && id.equalsIgnoreCase(value.trim())) {
					element = (Element) node;
					return element;
				}
			}
		}
		return null;

	}
	/**
	 * Example sequence against the Sample product: opens modules 1 and 2 of system 12345, sets
	 * their schedule, status and result entries, records an entry and commits each; it stops
	 * quietly if a module cannot be opened and prints any ConfigException.
	 */
	public static void demo(String [] args) {
		try {
		ConfigManager rm = WebLMManager.getInstance();
		rm.getEnterpriseConfig("Sample");
		SystemConfig sc = rm.getSystemConfig("Sample");
		RequestContext mod = sc.openModule("12345", "1");
		if (mod == null) return;
		ConfigOperations gs = mod.getSchedule();
		
		gs.getStatus2();
		gs.getModule();
		gs.writeStatus("sampleuser", "12345", "password");
		mod.setDescription("203.0.113.146");
		mod.setOwner("Definity");
		mod.setStatus("Definity located in Milpitas");
		
		StatusRecord sr = mod.getResult();
		sr.getMinute();
		sr.getDescription();
		sr.getHour();
		sr.getAlternateHour();
		sr.setDayAndHour("10", "200");
		sr.setResult("weekly", "sunday", "12.00am");
		sr.setAlternateResult("weekly","tuesday","6.00ap");
		
		
		ScheduleRecord rec = mod.getConfig();
		rec.getDescription();
		rec.getRecipient();
		rec.getType();
		gs.getType();
        rec.addEntry("failed", "", "2003/12/19", "1.10am");
		
		// Writes the first module's changes before the second module is opened.
		mod.commit();
	
		mod = sc.openModule("12345", "2");
		if (mod == null) return;
		gs = mod.getSchedule();
		
		gs.getStatus2();
		gs.getModule();
		gs.writeStatus("sampleuser", "12345", "password");
		mod.setDescription("203.0.113.145");
        mod.setOwner("Definity");
		mod.setStatus("Definity located in Milpitas");
		
		sr = mod.getResult();
		sr.getMinute();
		sr.getDescription();
		sr.getHour();
		sr.getAlternateHour();
		sr.setDayAndHour("10", "200");
		sr.setResult("weekly", "sunday", "12.00am");
		sr.setAlternateResult("weekly","tuesday","6.00ap");
		
		
		rec = mod.getConfig();
		rec.getDescription();
		rec.getRecipient();
		rec.getType();
		gs.getType();
        rec.addEntry("success", "", "2003/12/19", "1.10am");
		
		mod.commit();
		} catch (ConfigException e) {e.printStackTrace();}
		
				
	}

}
