/*
 * Keeps one product's license allocations in an XML document nested Allocation > Enterprise >
 * System > Module > Application > Feature, and pairs each node with the matching usage record from
 * a UsageManager. Before handing out a view, each getter checks the requested ids against the
 * MasterProduct definition; an enterprise id passes only if it equals the product's enterprise id,
 * ignoring case and outer spaces. Building a ProductAllocation cascades into one SystemAllocation
 * per system, a ModuleAllocation per module, an ApplicationAllocation per application and a
 * FeatureAllocation per feature, and each finds or creates its own DOM node. All of them share the
 * outer document, root and usage manager. A count set with setPort reaches the DOM when its
 * feature or application is saved, and reaches disk when the document is saved, as
 * ModuleAllocation.refresh does. A System's AllocStatus child records the latest success or
 * failure, and that record decides whether SystemAllocation.reload runs.
 */
package com.jaltatia.weblm.service;

import com.jaltatia.weblm.config.XMLParser;
import com.jaltatia.weblm.config.XmlConfigStore;
import com.jaltatia.weblm.product.LicenseFeature;
import com.jaltatia.weblm.product.LicenseInfo;
import com.jaltatia.weblm.product.MasterProduct;
import com.jaltatia.weblm.product.Module;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.product.WebLMSystem;
import com.jaltatia.weblm.util.WebLMServerConfigMgr;
import com.jaltatia.weblm.util.WebLMUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One instance serves one product. The constructors load that product's Allocation document, and
 * the inner classes read and edit it through the shared document, root and usage fields.
 */
public class EnterpriseAllocation extends XmlConfigStore {
  private ConfigManager licenseStore = null;
  private String productName = null;
  private Element root = null;
  /**
   * Product definition that every validate method checks ids against. In the by-name constructor
   * it comes from findProduct, so it is always a MasterProduct there.
   */
  private MasterProduct product = null;
  /**
   * Shared by all instances and read once when the class loads. It is passed to the superclass and
   * joined directly in front of snapshot file names in setEnabled.
   */
  private static String dataDirectory = 
            WebLMServerConfigMgr.getWebLMServerConfig().getDataDirectory();
  /**
   * Source of per-system usage records. Every inner constructor reads from it, so it must be set
   * before getProduct or any other getter runs, as both constructors ensure.
   */
  private UsageManager usage = null;
  /**
   * Cached registry, set by the first ProductAllocation built. A single cache is enough because
   * only the product's own enterprise id passes validateEnterpriseId.
   */
  private SystemRegistry productAllocations = null;

  /**
   * The superclass call must come first because it supplies this.document, from which root is
   * taken. Unlike the by-name constructor, no lookup in licenseStore is made.
   */
  public EnterpriseAllocation(ConfigManager licenseStore, MasterProduct product) throws Exception {
        super("Allocation", dataDirectory, product.getName());
        this.licenseStore = licenseStore;
        this.productName = product.getName();
        this.root = this.document.getDocumentElement();
        this.product = product;
    this.usage = new UsageManager(licenseStore, product);
  }
  
  public EnterpriseAllocation(ConfigManager licenseStore, String productName) throws Exception {
        super("Allocation", dataDirectory, productName);
        this.licenseStore = licenseStore;
        this.productName = productName;
        this.root = this.document.getDocumentElement();
        // The product must be resolved before the UsageManager is built, because the manager
        // receives it. An unknown name or a non-master product fails here with -700.
        this.product = findProduct(productName);
        this.usage = new UsageManager(licenseStore, this.product);
  }
  
  /**
   * Validates the id on every call, then returns the cached registry. The first successful call
   * builds it, which creates a missing Enterprise node and loads all systems.
   */
  public SystemRegistry getProduct(String identifier) throws WebLMException {
    validateEnterpriseId(identifier);
    if (this.productAllocations == null)
      this.productAllocations = new ProductAllocation(identifier);
    return this.productAllocations;
  }
  
  /**
   * Alias for getProduct, with the same validation and cache.
   */
  public SystemRegistry getSubRegistry(String identifier) throws WebLMException {
    return getProduct(identifier);
  }
  
  /**
   * Builds a fresh SystemAllocation on each call, separate from the one held by the cached
   * registry. Fields of the two instances are not shared, though both edit the same DOM nodes.
   */
  public ProductManager getSystem(String productId, String identifier) throws WebLMException {
    validateSystem(productId, identifier);
    return new SystemAllocation(productId, identifier);
  }
  
  /**
   * Like getSystem, returns a new, uncached ModuleAllocation once all three ids validate.
   */
  public LicenseServer getModule(String productId, String systemId, String moduleId) throws WebLMException {
    validateModule(productId, systemId, moduleId);
    return new ModuleAllocation(productId, systemId, moduleId);  
  }
  
  /**
   * Returns a new, uncached ApplicationAllocation once all four ids validate against the product.
   */
  public LicenseStore getApplication(String productId, String systemId, String moduleId, String applicationName) throws WebLMException {
    validateApplication(productId, systemId, moduleId, applicationName);
    return new ApplicationAllocation(productId, systemId, moduleId, applicationName);
  }
  
  /**
   * Unlike the three getters above, walks the cached registry, so each step revalidates its ids
   * and may throw. A missing map entry at any level yields null rather than an exception.
   */
  public SystemSettings getFeature(String productId, String systemId, String moduleId, String applicationName, String featureName) throws WebLMException {
    validateFeature(productId, systemId, moduleId, applicationName, featureName);
    if (this.productAllocations == null)
      getProduct(productId);
    // The registry is built by the getProduct call just above when needed. Null here means the map
    // has no entry under exactly this systemId.
    ProductManager system = this.productAllocations.getSystem(systemId);
    if (system == null) return null;
    LicenseServer module = system.getProductInfo(moduleId);
    if (module == null) return null;
    LicenseStore application = module.findSystem(applicationName);
    if (application == null) return null;
    SystemSettings setting = application.getByName(featureName);
    if (setting == null) return null;
    return setting;
  }
  
  /**
   * A null result from the store also fails the instanceof test, so an unknown id and a product
   * that is not a MasterProduct both raise -700.
   */
  private MasterProduct findProduct(String productId) throws WebLMException {
    Product product = licenseStore.findProduct(productId);
    if (product instanceof MasterProduct)
      return (MasterProduct) product;
    throw new WebLMException(-700, "Product not found: " + productId);
  }
  
  /**
   * Called by every ProductAllocation.refresh. It persists the DOM, recomputes usage, then asks
   * the cached registry for its systems. Any failure is rethrown as -700 carrying the cause's
   * text.
   */
  private void refreshAllocations() throws WebLMException {
    // save
    try {
        // Writing first means a save failure stops the refresh before usage is reloaded.
        this.saveDocument(this.document);
    } catch (ConfigException exc) {
        throw new WebLMException(-700, "Failed to save records before refresh. error=" + exc);
    }
    // recompute the usage
    if (this.usage != null)
      try {
    	  this.usage.reload();
      } catch (Exception exc) {
    	  throw new WebLMException(-700,
    			  "Failed to refresh allocation usage. Error=" + exc);
      } 
    if (this.productAllocations != null)
      this.productAllocations.getAllSystems();
  }


  /**
   * Passes only for a non-null id that equals the product's enterprise id after both are trimmed
   * and case is ignored. For example ' 1111 ' matches '1111'. A null product also fails.
   */
  private void validateEnterpriseId(String productId) throws WebLMException {
    if (productId != null &&
        this.product != null &&
        this.product.getEnterpriseId().trim().equalsIgnoreCase(productId.trim()))
      return;
    
    throw new WebLMException(-700, "Invalid Enterprise ID: " + productId);
  }
  
  /**
   * Requires both ids non-null, a matching enterprise id, and a system that the product returns
   * for systemId. Every failure path ends in the same -700 message naming all the ids.
   */
  private void validateSystem(String productId, String systemId) throws WebLMException {
    MasterProduct product = this.product;
    if (productId != null && 
        systemId != null && 
        product instanceof MasterProduct &&
        product.getEnterpriseId().trim().equalsIgnoreCase(productId.trim())) {
      WebLMSystem system = product.getSystem(systemId);
      if (system instanceof WebLMSystem)
        return;
    }
    
      throw new WebLMException(-700, 
              "System Not found Product: " + this.productName + 
              " EID: " + productId +
              " SID: " + systemId);
  }
  
  /**
   * Adds to validateSystem's checks that the system's getModule returns a Module for moduleId.
   */
  private void validateModule(String productId, String systemId, String moduleId) throws WebLMException {
    MasterProduct product = this.product;
    if (productId != null && 
        systemId != null &&
        moduleId != null &&
        product instanceof MasterProduct &&
        product.getEnterpriseId().trim().equalsIgnoreCase(productId.trim())) {
      WebLMSystem system = product.getSystem(systemId);
      if (system instanceof WebLMSystem)
        if (system.getModule(moduleId) instanceof Module)
        return;
    }
    
      throw new WebLMException(-700, 
              "Module Not found Product: " + this.productName + 
              " EID: " + productId +
              " SID: " + systemId +
              " MID: " + moduleId);
  }
  
  /**
   * Checks the application against the product as a whole, not against the module. Any application
   * the product defines therefore passes for every valid module of the system.
   */
  private void validateApplication(String productId, String systemId, String moduleId, String applicationName) throws WebLMException {
    MasterProduct product = this.product;
    if (product instanceof MasterProduct &&
        product.getEnterpriseId().trim().equalsIgnoreCase(productId.trim())) {
      WebLMSystem system = product.getSystem(systemId);
      if (system instanceof WebLMSystem)
        if (system.getModule(moduleId) instanceof Module)
          if (product.getApplication(applicationName) instanceof LicenseInfo)
        return;
    }
    
      throw new WebLMException(-700, 
              "Application Not found Product: " + this.productName + 
              " EID: " + productId +
              " SID: " + systemId +
              " MID: " + moduleId +
              " Application: " + applicationName);
  }
  
  /**
   * Deepest check. After the system and module tests it scans the application's feature list and
   * returns on the first feature id equal to featureName, trimmed and ignoring case. An empty
   * feature list always ends in -700.
   */
  private void validateFeature(String productId, String systemId, String moduleId, String applicationName, String featureName) throws WebLMException {
    MasterProduct product = this.product;
    if (productId != null && 
        systemId != null &&
        moduleId != null &&
        applicationName != null &&
        featureName != null &&
        product instanceof MasterProduct &&
        product.getEnterpriseId().trim().equalsIgnoreCase(productId.trim())) {
      WebLMSystem system = product.getSystem(systemId);
      if (system instanceof WebLMSystem)
        if (system.getModule(moduleId) instanceof Module) {
          LicenseInfo app = product.getApplication(applicationName);
          if (app instanceof LicenseInfo) {
            ArrayList features = app.getFeatures();
            for (LicenseFeature feature : (ArrayList<LicenseFeature>)features) {
              if (feature.getFeatureId().trim().equalsIgnoreCase(featureName.trim()))
                return;
            }
          }
        }
    }
    
      throw new WebLMException(-700, 
              "Feature Not found Product: " + this.productName + 
              " EID: " + productId +
              " SID: " + systemId +
              " MID: " + moduleId +
              " Application: " + applicationName + 
              " Feature: " + featureName);
  }

  /**
   * Creates the element in this document, appends it as the last child of parent, then sets its
   * single identifying attribute. The find-or-create chains below use it.
   */
  private Element appendChildElement(Element parent, String child, String attrName, String attrValue) throws Exception {
    Element element = this.document.createElement(child);
    parent.appendChild(element);
    element.setAttribute(attrName, attrValue);
    return element;
  }

  /**
   * Searches direct children only, never deeper descendants. Names are compared trimmed and
   * ignoring case. Attribute values are compared ignoring case, with only the requested value
   * trimmed. The first match wins and null means none. For example, child 'System', attribute 'id'
   * and value ' 22 ' match <system id="22"> but not <System id=" 22">.
   */
  private Element findChildElement(Node parent, String child, String attrName, String attrValue) {
    NodeList childNodes = parent.getChildNodes();
    Element childFound = null;
    for (int i = 0; i < childNodes.getLength(); ++i) {
      Node node = childNodes.item(i);
      if(node.getNodeName().trim().equalsIgnoreCase(child.trim())) {
        NamedNodeMap nodeMap = node.getAttributes();
        String value = XMLParser.getAttributeValue(nodeMap, attrName);
        // A null attribute value is skipped, so a same-named child without the attribute never
        // matches.
        if (value != null && value.equalsIgnoreCase(attrValue.trim())) {
          childFound = (Element) node;
          break;
        }
      }
    }
    return childFound;
  }
  


  
  /**
   * Registry for one enterprise id. It fills two maps at construction, system allocations from the
   * product definition and usage records from the UsageManager, and rolls feature totals up across
   * systems through module '1'.
   */
  class ProductAllocation implements SystemRegistry {
    // Enterprise id
    private String productId = null;
    // SystemId, SystemAllocation
    private HashMap systems = null;
    /**
     * The Enterprise element for productId, found or created in the shared document.
     */
    private Element element = null;
    /**
     * Usage records keyed by system id, as read by getProduct. It is never null after
     * construction.
     */
    private HashMap usage = null;
    
    /**
     * Fails at once if the superclass produced no document. Any error while locating or creating
     * the Enterprise node is rethrown as -700 with its text.
     */
    ProductAllocation(String productId) throws WebLMException {
      if (EnterpriseAllocation.this.document == null)
        throw new WebLMException(-700, "Failed to create Product in EnterpriseAllocation");
      this.productId = productId;
      this.systems = new LinkedHashMap();
      try {
        this.element = loadElement();
      } catch (Exception e) {
        throw new WebLMException(-700, e.toString());
      }
      // load usage and systems
      this.usage = EnterpriseAllocation.this.usage.getUsages();
      if (this.usage == null) this.usage = new HashMap();
      // Each SystemAllocation built here builds its modules, applications and features in turn, so
      // constructing this registry builds the whole tree and its DOM nodes.
      loadSystems();
      // Registers itself as the outer cache even when built directly, so later getFeature calls
      // walk this instance.
      EnterpriseAllocation.this.productAllocations = this;
    }
    
    public String getRegistryName() {
      return this.productId;
    }

    // SystemId, Allocation
    public ProductManager getSystem(String systemId) throws WebLMException {
      // need to validate the system id
      validateSystem(productId, systemId);
      // The map lookup is exact while validation ignores case and spaces, so an id that differs
      // only in case passes validation and then returns null.
      return (ProductManager) this.systems.get(systemId);
    }
    
    /**
     * Live values view of the map, in insertion order, which is the product's system order.
     */
    public Collection getAllSystems() throws WebLMException {
      return this.systems.values();
    }
    
    /**
     * Usage record for one system after validation, or null if the usage manager had none.
     */
    public SessionStore getProduct(String systemId) throws WebLMException {
      validateSystem(productId, systemId);
      return (SessionStore) this.usage.get(systemId);
    }
    
    public Collection getAllProducts() throws WebLMException {
      return this.usage.values();
    }
    
    /**
     * Delegates entirely to backupHistory.
     */
    public void flush() throws Exception {
      backupHistory();
    }
    
    /**
     * Returns the defined total (getRetries) of the first system whose base module holds the
     * application and feature; it does not sum. Systems are tried in product order. A validation
     * failure reached before a match, such as a system lacking module '1', is logged and gives 0.
     */
    public int countMatching(String application, String feature) {
    	try {
    		Collection allSystems = getAllSystems();
    		for (Object system : allSystems) {
    			ProductManager productManager = (ProductManager) system;
    			// Base module
    			LicenseServer baseModule = productManager.getProductInfo("1");
    			if (baseModule instanceof LicenseServer) {
    				LicenseStore applicationRecord = baseModule.findSystem(application);
    				if (applicationRecord instanceof LicenseStore) {
    					// only first one
    					SystemSettings ssF = applicationRecord.getByName(feature);
    					if (ssF instanceof SystemSettings)
    						return ssF.getRetries();
    				}
    			}
    		}
    	} catch (WebLMException exc) {
    		logger.error("Failed to get total licenses for application:" 
    				+ application + " feature Id: " + feature);
    	}
    	return 0;
    }
    
    /**
     * Sums the stored allocation (Value1, via getPort) of the feature in module '1' over all
     * systems. For example, systems with Value1 5 and 3 give 8.
     */
    public int countAllocated(String application, String feature) {
        int total = 0;
        try {
            Collection allSystems = getAllSystems();
            for (Object system : allSystems) {
            	ProductManager productManager = (ProductManager) system;
            	// Base modules
            	LicenseServer baseModule = productManager.getProductInfo("1");
            	if (baseModule instanceof LicenseServer) {
            		LicenseStore applicationRecord = baseModule.findSystem(application);
            		if (applicationRecord instanceof LicenseStore) {
            			// only first one
            			SystemSettings ssF = applicationRecord.getByName(feature);
            			if (ssF instanceof SystemSettings)
            				total = total + ssF.getPort();
            		}
            	}
            }
        } catch (WebLMException exc) {
            // Any exception discards the partial sum, so one failing system makes the whole result
            // 0.
            logger.error("Failed to get total licenses for application:" 
            		+ application + " feature Id: " + feature);
            return 0;
        }
        return total;
    }

    /**
     * Sums live usage counts of the feature in module '1' across every system usage record. A
     * record lacking the module, application or feature adds nothing, and a WebLMException from
     * the lookups gives 0.
     */
    public int countUsed(String application, String feature) {
    	int total = 0;
    	try {
    		Collection usages = getAllProducts();
    		for (Object product : usages) {
    			SessionStore productUsage = (SessionStore) product;
    			ConfigReader info = productUsage.getModule("1");
    			if (info instanceof ConfigReader) {
    				Application applicationUsage = info.getConfigValue(application);
    				if (applicationUsage instanceof Application) {
    					OperationStatus status = applicationUsage.getFeature(feature);
    					if (status instanceof OperationStatus)
    						total = total + status.getCount();
    				}
    			}
    		}
    	} catch(WebLMException exc) {
            logger.error("Failed to get total uage count for application:" 
            		+ application + " feature Id: " + feature);
            return 0;    		
    	}
    	return total;
    }
    /**
     * Refresh Allocations
     * @throws WebLMException 
     */
    public void refresh() throws WebLMException {
        // Saves the document and reloads usage for the whole product, not just for this registry.
        refreshAllocations();
    }

    /**
     * Rebuilds the map from scratch in the product's system order, skipping entries that are not
     * WebLMSystem. Without a product the map stays empty. A repeated sid replaces the earlier
     * value but keeps its first position.
     */
    private void loadSystems() throws WebLMException {
      this.systems = new LinkedHashMap();
      MasterProduct masterProduct = EnterpriseAllocation.this.product;
      if (masterProduct instanceof MasterProduct) {
        ArrayList systemsList = masterProduct.getSystems();
        for (int i = 0; i < systemsList.size(); ++i) {
          Object system = systemsList.get(i);
          if (!(system instanceof WebLMSystem))
            continue;
          // Create a SystemAllocation from this system
          WebLMSystem webLMSystem = (WebLMSystem) system;
          String sid = webLMSystem.getSid();
          SystemAllocation allocation = new SystemAllocation(this.productId, sid);
          this.systems.put(sid, allocation);
        }
      }
    }
    
    /**
     * Find-or-create for the Enterprise node. The second lookup returns the appended node, because
     * appendChildElement's result is not kept here.
     */
    private Element loadElement() throws Exception {
      // Create an Enterprise Element
      Element enterprise = EnterpriseAllocation.this.findChildElement((Node) EnterpriseAllocation.this.root, "Enterprise", "id", this.productId);
      if (enterprise == null) {
        EnterpriseAllocation.this.appendChildElement(EnterpriseAllocation.this.root, "Enterprise", "id", this.productId);
      }
      return EnterpriseAllocation.this.findChildElement((Node) EnterpriseAllocation.this.root, "Enterprise", "id", this.productId);
    }
    
  }
  
  /**
   * View of one System element under the enterprise. Its modules are built from the product
   * definition, and its module usages come from the system usage record.
   */
  class SystemAllocation implements ProductManager {
    private String enterpriseId = null;
    private String systemId = null;
    // ModuleId, ModuleAllocation
    private HashMap modules = null;
    // ModuleId, usage
    private HashMap usages = null;
    private Element element = null;
    private SessionStore productUsage = null;
    
    /**
     * The ids must be set before loadElement, which reads them. loadModules comes last because
     * each ModuleAllocation reads the usage manager and the same System node.
     */
    SystemAllocation(String enterpriseId, String systemId) throws WebLMException {
      this.enterpriseId = enterpriseId;
      this.systemId = systemId;
      this.modules = new LinkedHashMap();
      try {
        this.element = loadElement();
      } catch (Exception exc) {
        throw new WebLMException(-700, exc.toString());
      }
      loadUsage();
      if (this.usages == null) this.usages = new HashMap();
      loadModules();
    }
    
    public String getVersion() {
      return this.systemId;
    }

    public Collection listProducts() throws WebLMException {
      return this.modules.values();
    }
    
    public LicenseServer getProductInfo(String moduleId) throws WebLMException {
      validateModule(enterpriseId, systemId, moduleId);
      return (LicenseServer) this.modules.get(moduleId);
    }
    
    /**
     * Refreshes modules only when the status description is exactly 'Success', compared
     * case-sensitively; otherwise it returns quietly. Each module refresh saves its applications
     * and writes the document, so with several modules the file is written once per module.
     */
    public void reload() throws Exception {
      ScheduleRecord status = getSchedules();
      String code = status.getDescription();
      // getDescription prefers a Failed node, so a recorded failure blocks the refresh even when
      // an older Success node remains. getSchedules may also append an AllocStatus node the first
      // time.
      if (!code.equals("Success")) return;
      Collection all = listProducts();
      for (Object item : all) {
        LicenseServer alloc = (LicenseServer) item;
        alloc.refresh();
      }
    }
    
    /**
     * Reads Value1 of the feature in this system's module '1', taken straight from the map without
     * module validation. An application that fails validation is logged and gives 0.
     */
    public int countLicenses(String application, String feature) {
        SystemAllocation system = this;
    	LicenseServer baseModule = (LicenseServer) system.modules.get("1");
    	if (baseModule instanceof LicenseServer) {
    		try {
				LicenseStore applicationRecord = baseModule.findSystem(application);
				if (applicationRecord instanceof LicenseStore) {
    				// only first one
    				SystemSettings ssF = applicationRecord.getByName(feature);
    				if (ssF instanceof SystemSettings)
    					return ssF.getPort();
    				return 0;
				}
				return 0;
			} catch (WebLMException exc) {
				logger.error("Error getting current allocation count.");
			}
		}
    	return 0;    	
    }

    /**
     * Same lookup as countLicenses, but returns the feature's defined total (getRetries) instead
     * of Value1.
     */
    public int countUsed(String application, String feature) {
        SystemAllocation system = this;
    	LicenseServer baseModule = (LicenseServer) system.modules.get("1");
    	if (baseModule instanceof LicenseServer) {
    		try {
				LicenseStore applicationRecord = baseModule.findSystem(application);
				if (applicationRecord instanceof LicenseStore) {
    				// only first one
    				SystemSettings ssF = applicationRecord.getByName(feature);
    				if (ssF instanceof SystemSettings)
    					return ssF.getRetries();
    				return 0;
				}
				return 0;
			} catch (WebLMException exc) {
				logger.error("Error getting Total licenses from the feature allocation.");
			}		
    	}
    	return 0;    	
    }
    
    /**
     * Writes a standalone snapshot of this system: a new document with Allocation and Enterprise
     * wrappers around a deep copy of the System element, in a file named by outcome. It throws
     * before building anything when the element was never found.
     */
    public void setEnabled(boolean success) throws Exception {
      if (this.element == null) {
        throw new Exception("Failed to save system: " + this.systemId);
      }
      // Build a Document and write it to a file
      Document document = EnterpriseAllocation.builder.newDocument();
      Element allocation = document.createElement("Allocation");
      document.appendChild(allocation);
      Element enterprise = document.createElement("Enterprise");
      allocation.appendChild(enterprise);
      enterprise.setAttribute("id", this.enterpriseId);
      // importNode copies the subtree into the new document, so the shared DOM is left untouched.
      Node elementClone = document.importNode(this.element, true);
      enterprise.appendChild(elementClone);
      // open a file and write this document in XML
      String fileName = EnterpriseAllocation.dataDirectory + 
        EnterpriseAllocation.this.product.getName() + File.separator + this.enterpriseId + 
        "_" + this.systemId + "_";
      // file extension depends on the status
      if (success)
        fileName = fileName + "success.xml";
      else
        fileName = fileName + "failed.xml";
      // With data directory '/data/', product 'Sample', enterprise '1111', system '2222' and
      // success true, the path is '/data/Sample/1111_2222_success.xml'. The directory string is
      // joined without a separator, so it must end with one.
      File outputDocument = new File(fileName);
      EnterpriseAllocation.this.writeDocument(document, outputDocument);
    }
    
    // ModuleId, Usage
    public Collection listSystems() throws WebLMException {
      // Module usage records of this system, keyed by module id.
      return this.usages.values();
    }
    
    /**
     * Validates the module, then returns its usage record or null.
     */
    public ConfigReader getSystem(String moduleId) throws WebLMException {
      validateModule(enterpriseId, systemId, moduleId);
      return (ConfigReader) this.usages.get(moduleId);
    }
    
    /**
     * Live usage count of the feature in module '1' of this system's usage, or 0 when any level is
     * missing. No validation is done here.
     */
    public int countAvailable(String application, String feature) {
        SystemAllocation system = this;
      ConfigReader baseModule = (ConfigReader) system.usages.get("1");
      if (baseModule instanceof ConfigReader) {
    	  Application app = baseModule.getConfigValue(application);
    	  if (app instanceof Application) {
    		  OperationStatus status = app.getFeature(feature);
    		  if (status instanceof OperationStatus)
    			  return status.getCount();
          }
      }
      return 0;
    }

    /**
     * Detaches the System element from the shared document, so the next saveDocument writes the
     * file without this system. The system usage record is then saved.
     */
    public void save() throws ConfigException {
      // detach the element from the document
      if (this.element != null) {
        Node parent = this.element.getParentNode();
        if (parent != null) {
          parent.removeChild(this.element);
        }
      }
      if (this.productUsage != null) {
        this.productUsage.save();
      }
    }
    
    /**
     * Each call wraps the System element in a new status object, which adds an AllocStatus child
     * if there is none.
     */
    public ScheduleRecord getSchedules() throws WebLMException {
      return new AllocationStatusImpl(this.element);
    }
    
    /**
     * Builds one ModuleAllocation for each module the product lists for this system, keyed by
     * module id in list order.
     */
    private void loadModules() throws WebLMException {
      MasterProduct masterProduct = EnterpriseAllocation.this.product;
      if (masterProduct instanceof MasterProduct) {
        WebLMSystem webLMSystem = masterProduct.getSystem(this.systemId);
        if (webLMSystem instanceof WebLMSystem) {
          ArrayList modules = webLMSystem.getModules();
          for (int i = 0; i < modules.size(); ++i) {
            Object module = modules.get(i);
            if (!(module instanceof Module))
              continue;
            // Create a ModuleAllocation from this module
            String moduleName = ((Module) module).getMid();
            ModuleAllocation allocation = new ModuleAllocation(this.enterpriseId, this.systemId, moduleName);
            this.modules.put(moduleName, allocation);
          }
        }
      }
    }
    /**
     * Find-or-create chain for Enterprise, then System. The final lookup returns the System node
     * whether it existed or was just appended.
     */
    private Element loadElement() throws Exception {
      // Create an Enterprise Element
      Element enterprise = EnterpriseAllocation.this.findChildElement(EnterpriseAllocation.this.root, "Enterprise", "id", this.enterpriseId);
      if (enterprise == null) {
        enterprise = EnterpriseAllocation.this.appendChildElement(EnterpriseAllocation.this.root, "Enterprise", "id", this.enterpriseId);
      }
      Element system = EnterpriseAllocation.this.findChildElement(enterprise, "System", "id", this.systemId);
      if (system == null) {
        EnterpriseAllocation.this.appendChildElement(enterprise, "System", "id", this.systemId);
      }      
      return EnterpriseAllocation.this.findChildElement(enterprise, "System", "id", this.systemId);
    }
    
    /**
     * Leaves productUsage null when the manager has no record for the system; save checks for
     * that.
     */
    private void loadUsage() {
      this.productUsage = EnterpriseAllocation.this.usage.getSystemUsage(this.systemId);
      if (this.productUsage != null)
        this.usages = this.productUsage.getModules();
      if (this.usages == null) this.usages = new HashMap();
    }
  }
  
  /**
   * View of one Module element, holding an ApplicationAllocation per product application and the
   * module's usage map.
   */
  class ModuleAllocation implements LicenseServer {
    // ModuleId
    private String moduleId;
    private String systemId;
    private String enterpriseId;
    // ApplicationName, ApplicationAllocation
    private HashMap features = null;
    private Element element = null;
    // ApplicationName, Application
    private HashMap usages = null;
    private ConfigReader usage = null;
    
    ModuleAllocation(String enterpriseId, String systemId, String moduleId) throws WebLMException {
      this.enterpriseId = enterpriseId;
      this.systemId = systemId;
      this.moduleId = moduleId;
      this.features = new LinkedHashMap();
      try {
        // Creating the Module node here first keeps it ahead of AllocStatus. If an application
        // created it instead, appendChildElement would place it after AllocStatus.
        this.element = findOrCreateModule();
      } catch (Exception exc) {
        throw new WebLMException(-700, exc.toString());
      }
      loadUsage();
      loadApplications();
    }
    
    public String getName() {
      return this.moduleId;
    }
    
    public Collection getAllSystems() throws WebLMException {
      return this.features.values();
    }
    
    /**
     * Validates the application for this module, then returns its allocation or null.
     */
    public LicenseStore findSystem(String applicationName) throws WebLMException {
      validateApplication(this.enterpriseId, this.systemId, this.moduleId, applicationName);
      return (LicenseStore) this.features.get(applicationName);
    }
    
    public void refresh() throws Exception {
      // save all children
      for (Object item : getAllSystems()) {
        // Children are saved first, so feature values and application attributes are in the DOM
        // before the document is written.
        LicenseStore app = (LicenseStore) item;
        app.save();
      }
      EnterpriseAllocation.this.saveDocument(EnterpriseAllocation.this.document);
    }
    
    public Collection getModules() throws WebLMException {
      return this.usages.values();
    }
    
    /**
     * Returns the application's usage record, keyed by application name, after validation, or null
     * if there is none.
     */
    public Application getModule(String name) throws WebLMException {
      validateApplication(enterpriseId, systemId, moduleId, name);
      return (Application) this.usages.get(name);
    }
    
    /**
     * Detaches the Module element from the shared document, then saves the module usage if it
     * exists.
     */
    public void save() throws ConfigException {
      if (this.element != null) {
        Node parent = this.element.getParentNode();
        if (parent != null) {
          parent.removeChild(this.element);
        }
      }
      if (this.usage != null)
        this.usage.save();
    }

    /**
     * Find-or-create down to the Module node. A new Module is placed before the system's first
     * AllocStatus node, so the status element stays after all modules.
     */
    private Element findOrCreateModule() throws Exception {
      // Create an Enterprise Element
      Element enterprise = EnterpriseAllocation.this.findChildElement(EnterpriseAllocation.this.root, "Enterprise", "id", this.enterpriseId);
      if (enterprise == null) {
        enterprise = EnterpriseAllocation.this.appendChildElement(EnterpriseAllocation.this.root, "Enterprise", "id", this.enterpriseId);
      }
      Element system = EnterpriseAllocation.this.findChildElement(enterprise, "System", "id", this.systemId);
      if (system == null) {
        system = EnterpriseAllocation.this.appendChildElement(enterprise, "System", "id", this.systemId);
      }      
      Element module = EnterpriseAllocation.this.findChildElement(system, "Module", "id", this.moduleId);
      if (module == null) {
        module = EnterpriseAllocation.this.document.createElement("Module");
        module.setAttribute("id", this.moduleId);
        // keep modules ahead of the AllocStatus element
        NodeList nodeList = system.getElementsByTagName("AllocStatus");
        if (nodeList.getLength() > 0) {
        	system.insertBefore(module, nodeList.item(0));
        } else {
            system.appendChild(module);        	
        }
      }      
      return EnterpriseAllocation.this.findChildElement(system, "Module", "id", this.moduleId);
    }
    
    /**
     * Starts with an empty map, so every early return leaves usages non-null for getModules and
     * getModule.
     */
    private void loadUsage() {
      this.usages = new HashMap();
      SessionStore systemUsage = EnterpriseAllocation.this.usage.getSystemUsage(this.systemId);
      if (systemUsage == null) return;
      this.usage = systemUsage.getModule(this.moduleId);
      if (this.usage == null) return;
      this.usages = this.usage.getSettingsMap();
      if (this.usages == null) this.usages = new HashMap();
    }
    
    /**
     * Once the system and module exist in the definition, creates an ApplicationAllocation for
     * every application the product returns. Each construction also creates the matching
     * Application and Feature nodes.
     */
    private void loadApplications() throws WebLMException {
      MasterProduct masterProduct = EnterpriseAllocation.this.product;
      if (masterProduct instanceof MasterProduct) {
        WebLMSystem webLMSystem = masterProduct.getSystem(this.systemId);
        if (webLMSystem instanceof WebLMSystem) {
          Module module = webLMSystem.getModule(this.moduleId);
          if (!(module instanceof Module)) return;
          Collection applications = EnterpriseAllocation.this.product.getApplications();
          for (Object item : applications) {
            LicenseInfo app = (LicenseInfo) item;
            // Create an ApplicationAllocation from this application
            String applicationName = app.getName();
            ApplicationAllocation allocation = new ApplicationAllocation(this.enterpriseId, this.systemId, this.moduleId, applicationName);
            this.features.put(applicationName, allocation);
          }
        }
      }
    }    
  }
  
  /**
   * View of one Application element. It holds features from the definition, feature usages, and
   * the expiration and address values that save writes out.
   */
  class ApplicationAllocation implements LicenseStore {
    private String enterpriseId = null;
    private String systemId = null;
    private String moduleId = null;
    private String applicationName = null;
    /**
     * Written to the allocationLicenseExpiration attribute on save. It starts empty, so a save
     * without setLicenseFile writes an empty attribute.
     */
    private String expiration = null;
    // FeatureId,FeatureAllocation
    private HashMap features = null;
    Element element = null;
    /**
     * Written to the parent Module's ipaddress attribute on save, not to the Application element.
     * It starts empty.
     */
    private String ipAddress = null;
    // FeatureId, OperationStatus
    private HashMap featureUsages = null;
    /**
     * Application usage record, or null when the usage chain ends early.
     */
    Application usage = null;
    
    ApplicationAllocation(String enterpriseId, String systemId, String moduleId, String applicationName) throws WebLMException {
      this.enterpriseId = enterpriseId;
      this.systemId = systemId;
      this.moduleId = moduleId;
      this.applicationName = applicationName;
      this.expiration = "";
      this.ipAddress = "";
      this.features = new LinkedHashMap();
      try {
        this.element = loadElement();
      } catch (Exception exc) {
        throw new WebLMException(-700, exc.toString());
      }
      // Feature usages load before the features. Each FeatureAllocation still reads its own usage
      // separately.
      loadFeatureUsages();
      loadFeatures();
    }
    
    /**
     * Sets the in-memory address only; it reaches the Module element when save runs.
     */
    public void setVersion(String version) {
      this.ipAddress = version;
    }
    
    /**
     * Reads ipaddress from the Module node, not from this object's field, so it shows the last
     * saved value. It returns an empty string when any ancestor node is missing, and DOM
     * getAttribute also returns an empty string for an absent attribute.
     */
    public String getPath() {
      String ipAddress = "";
      Element enterprise = EnterpriseAllocation.this.findChildElement(EnterpriseAllocation.this.root, "Enterprise", "id", this.enterpriseId);
      if (enterprise == null) return ipAddress;
      Element system = EnterpriseAllocation.this.findChildElement(enterprise, "System", "id", this.systemId);
      if (system == null) return ipAddress;
      Element module = EnterpriseAllocation.this.findChildElement(system, "Module", "id", this.moduleId);
      if (module == null) return ipAddress;
      return module.getAttribute("ipaddress");
    }
    
    // FeatureName, FeatureAllocation
    public SystemSettings getByName(String featureName) throws WebLMException {
      // Validates the feature, then does an exact map lookup by feature id, so null is possible
      // for a case-only mismatch.
      validateFeature(enterpriseId, systemId, moduleId, applicationName, featureName);
      return (SystemSettings) this.features.get(featureName);
    }
    
    public Collection getAll() throws WebLMException {
      return this.features.values();
    }
    
    public String getLicenseFile() {
      return this.applicationName;
    }
    
    /**
     * Stores the expiration text that save writes to the Application element.
     */
    public void setLicenseFile(String expiration) {
      this.expiration = expiration;
    }
    
    public String getVersion() {
      return this.expiration;
    }
    
    public void save() throws Exception {
      // iterate over features and save each one
      for (SystemSettings setting : (Collection<SystemSettings>)getAll()) {
        setting.reload();
      }
      this.element.setAttribute("allocationLicenseExpiration", this.expiration);
      this.element.setAttribute("name", this.applicationName);
      // Several applications share one Module node, so the value from the last application saved
      // remains. ModuleAllocation.refresh saves them in the product's application order.
      writeIpAddress();
    }
    
    /**
     * Defined total for a feature id, or 0 if the id is unknown; no validation is done.
     */
    public int countBySid(String id) {
      SystemSettings value = (SystemSettings) this.features.get(id);
      if (value != null) return value.getRetries();
      return 0;
    }
    
    /**
     * Stored Value1 count for a feature id, or 0 if the id is unknown.
     */
    public int countByProduct(String id) {
      SystemSettings value = (SystemSettings) this.features.get(id);
      if (value != null) return value.getPort();
      return 0;
    } 
    
    // FeatureId, Status
    public OperationStatus createEntry(String featureName) throws WebLMException {
      // Validates, then returns the feature's usage record or null.
      validateFeature(this.enterpriseId, this.systemId, this.moduleId, this.applicationName, featureName);
      return (OperationStatus) this.featureUsages.get(featureName);
    }

    public Collection getAllEntries() throws WebLMException {
      return this.featureUsages.values();
    }
    
    /**
     * Live usage count from the usage map, or 0 when the feature has no record.
     */
    public int countByType(String featureName) {
      OperationStatus value = (OperationStatus) this.featureUsages.get(featureName);
      if (value != null) return value.getCount();
      return 0;
    }
    
    /**
     * Saves only the usage record. DOM changes are written by save and by the document save.
     */
    public void load() throws ConfigException {
      if (this.usage != null)
        this.usage.save();
    }
    
    /**
     * Detaches the Application element, which removes its features from the shared document, then
     * clears the usage record.
     */
    public void clear() throws ConfigException {
      if (this.element != null) {
        Node parent = this.element.getParentNode();
        if (parent != null) {
          parent.removeChild(this.element);
        }
      }
      if (this.usage != null)
        this.usage.clear();
    }
    
    /**
     * Walks from the root to the Module node and stops silently if any level is missing. Unlike
     * loadElement, it creates nothing.
     */
    private void writeIpAddress() {
      // Find the Module Element
      Element enterprise = EnterpriseAllocation.this.findChildElement(EnterpriseAllocation.this.root, "Enterprise", "id", this.enterpriseId);
      if (enterprise == null) return;
      Element system = EnterpriseAllocation.this.findChildElement(enterprise, "System", "id", this.systemId);
      if (system == null) return;
      Element module = EnterpriseAllocation.this.findChildElement(system, "Module", "id", this.moduleId);
      if (module == null) return;
      module.setAttribute("ipaddress", this.ipAddress);
    }

    /**
     * One FeatureAllocation per feature of this application in the definition, keyed by feature
     * id. Nothing is built unless the system, module and application all exist.
     */
    private void loadFeatures() throws WebLMException {    
      MasterProduct masterProduct = EnterpriseAllocation.this.product;
      if (masterProduct instanceof MasterProduct) {
        WebLMSystem webLMSystem = masterProduct.getSystem(this.systemId);
        if (!(webLMSystem instanceof WebLMSystem)) return;
        Module module = webLMSystem.getModule(this.moduleId);
        if (!(module instanceof Module)) return;
        LicenseInfo application = masterProduct.getApplication(this.applicationName);
        if (!(application instanceof LicenseInfo)) return;
        ArrayList features = application.getFeatures();
        for (int i = 0; i < features.size(); ++i) {
          LicenseFeature feature = (LicenseFeature) features.get(i);
          String featureName = feature.getFeatureId();
          FeatureAllocation fa = new FeatureAllocation(this.enterpriseId, this.systemId, this.moduleId, this.applicationName, feature);
          this.features.put(featureName, fa);
        }
      }
    }
    
    /**
     * Find-or-create chain to the Application node, matched by its name attribute rather than an
     * id.
     */
    private Element loadElement() throws Exception {
      // Create an Enterprise Element
      Element enterprise = EnterpriseAllocation.this.findChildElement(EnterpriseAllocation.this.root, "Enterprise", "id", this.enterpriseId);
      if (enterprise == null) {
        enterprise = EnterpriseAllocation.this.appendChildElement(EnterpriseAllocation.this.root, "Enterprise", "id", this.enterpriseId);
      }
      Element system = EnterpriseAllocation.this.findChildElement(enterprise, "System", "id", this.systemId);
      if (system == null) {
        system = EnterpriseAllocation.this.appendChildElement(enterprise, "System", "id", this.systemId);
      }
      Element module = EnterpriseAllocation.this.findChildElement(system, "Module", "id", this.moduleId);
      if (module == null) {
        module = EnterpriseAllocation.this.appendChildElement(system, "Module", "id", this.moduleId);
      }
      Element application = EnterpriseAllocation.this.findChildElement(module, "Application", "name", this.applicationName);
      if (application == null) {
        EnterpriseAllocation.this.appendChildElement(module, "Application", "name", this.applicationName);
      }
      return EnterpriseAllocation.this.findChildElement(module, "Application", "name", this.applicationName);
    }
    
    /**
     * Follows system, module and application usage in turn. Any missing level leaves an empty map,
     * and possibly a null usage.
     */
    private void loadFeatureUsages() {
      this.featureUsages = new HashMap();
      SessionStore systemUsage = EnterpriseAllocation.this.usage.getSystemUsage(this.systemId);
      if (systemUsage == null) return;
      ConfigReader moduleUsage = systemUsage.getModule(this.moduleId);
      if (moduleUsage == null) return;
      this.usage = moduleUsage.getConfigValue(this.applicationName);
      if (this.usage == null) return;
      this.featureUsages = this.usage.getFeatureMap();
      if (this.featureUsages == null) this.featureUsages = new HashMap();
    }
    
  }

  /**
   * Allocation for one feature. It keeps the defined total in memory, the stored count in the
   * Value1 and Value2 children of its Feature node, and a pending count in countText that save
   * writes back.
   */
  class FeatureAllocation implements SystemSettings {
    private String enterpriseId = null;
    private String systemId = null;
    private String moduleId = null;
    private String applicationName = null;
    private String featureId = null;
    private String featureName = null;
    private Element featureElement = null;
    /**
     * Pending count as text, written to both Value1 and Value2 by reload.
     */
    private String countText = null;
    /**
     * Parsed from the definition's value text and never read from the document.
     */
    private int totalLicenses = 0;
    private String comment = null;
    /**
     * Count cached at construction; getSecure reads the live record instead.
     */
    private int usageCount = 0;
    private String message = null;
    private OperationStatus usage = null;
    
    /**
     * Usage loads first, then the Feature node, and only then countText, because getPort reads the
     * node. A non-numeric value text makes parseInt throw NumberFormatException, which is not
     * wrapped.
     */
    FeatureAllocation(String enterpriseId, String systemId, String moduleId, String applicationName, LicenseFeature feature) throws WebLMException {
      this.enterpriseId = enterpriseId;
      this.systemId = systemId;
      this.moduleId = moduleId;
      this.applicationName = applicationName;
      this.featureId = feature.getFeatureId();
      this.featureName = feature.getFeatureName();
      this.comment = feature.getDescription();
      this.totalLicenses = Integer.parseInt(feature.getValueText());
      this.countText = "0";
      this.message = "";
      loadUsage();
      try {
        this.featureElement = findOrCreateFeature(this.featureId);
      } catch (Exception exc) {
        throw new WebLMException(-700, exc.toString());
      }
      // Seeding countText from Value1 means a save without setPort rewrites the stored count
      // unchanged; for example Value1 '12' stays '12'.
      this.countText = Integer.toString(getPort());
    }
    
    private void loadUsage() {
      SessionStore systemUsage = EnterpriseAllocation.this.usage.getSystemUsage(this.systemId);
      if (systemUsage == null) return;
      ConfigReader moduleUsage = systemUsage.getModule(this.moduleId);
      if (moduleUsage == null) return;
      Application app = moduleUsage.getConfigValue(this.applicationName);
      if (app == null) return;
      this.usage = app.getFeature(this.featureId);
      if (this.usage == null) return;
      this.usageCount = this.usage.getCount();
      this.message = this.usage.getType();
    }

    public String getName() {
      return this.featureId;
    }
    
    public String getAddress() {
      return this.featureName;
    }
    
    public String getPassword() {
      return this.comment;
    }
    
    public void setHost(String host) {
      this.featureName = host;
    }
    
    public void setPassword(String password) {
      this.comment = password;
    }
    
    /**
     * Reads the stored count from the Value1 child on each call. An absent node or non-numeric
     * text gives 0. For example ' 7 ' gives 7, and '' is logged and gives 0.
     */
    public int getPort() {
      int value = 0;
      if (this.featureElement == null) return value;
      Element elem = WebLMUtils.findTag(this.featureElement, "Value1");
      if (elem == null) return value;
      String text = XMLParser.getTextValue(elem);
      text = text.trim();
      if (text == null) return value;
      try {
        value = Integer.parseInt(text);
      } catch (NumberFormatException exc) {
        logger.error("NumberFormatException in getCurrentAllocationCount()");
      }
      return value;
    }
    
    /**
     * Only sets the pending text. Nothing reaches the document until reload or save runs.
     */
    public void setPort(int count) {
      this.countText = Integer.toString(count);
    }
    
    /**
     * Parses the pending count, which can differ from getPort until the feature is saved.
     */
    public int getTimeout() {
      return Integer.parseInt(this.countText);
    }
    
    /**
     * Locates every level afresh from the root and creates whatever is missing, so it still works
     * after an ancestor was detached. In that case a new subtree is built, while featureElement
     * keeps pointing at the old node.
     */
    public void reload() throws Exception {
      // Create an Enterprise Element
      Element enterprise = EnterpriseAllocation.this.findChildElement(EnterpriseAllocation.this.root, "Enterprise", "id", this.enterpriseId);
      if (enterprise == null) {
        enterprise = EnterpriseAllocation.this.appendChildElement(EnterpriseAllocation.this.root, "Enterprise", "id", this.enterpriseId);
      }
      Element system = EnterpriseAllocation.this.findChildElement(enterprise, "System", "id", this.systemId);
      if (system == null) {
        system = EnterpriseAllocation.this.appendChildElement(enterprise, "System", "id", this.systemId);
      }
      Element module = EnterpriseAllocation.this.findChildElement(system, "Module", "id", this.moduleId);
      if (module == null) {
        module = EnterpriseAllocation.this.appendChildElement(system, "Module", "id", this.moduleId);
      }
      Element application = EnterpriseAllocation.this.findChildElement(module, "Application", "name", this.applicationName);
      if (application == null) {
        application = EnterpriseAllocation.this.appendChildElement(module, "Application", "name", this.applicationName);
      }
      Element feat = EnterpriseAllocation.this.findChildElement(application, "Feature", "id", this.featureId);
      if (feat == null) {
        feat = EnterpriseAllocation.this.appendChildElement(application, "Feature", "id", this.featureId);
      }
      // feat is the resouce element found
      Element name = WebLMUtils.findTag(feat, "Name");
      // An existing Name is left unchanged, so setHost affects the document only when the Feature
      // has no Name yet.
      if (name == null) {
        name = EnterpriseAllocation.this.document.createElement("Name");
        name.appendChild(EnterpriseAllocation.this.document.createTextNode(this.featureName));
        feat.appendChild(name);
      }
      // Save countText in value1
      Element value1 = EnterpriseAllocation.this.document.createElement("Value1");
      // Fresh elements replace the old Value1 and Value2 children, so after this runs both hold
      // the same pending count. For example, setPort(200) then save gives Value1 200 and Value2
      // 200.
      value1.appendChild(EnterpriseAllocation.this.document.createTextNode(this.countText));
      Element childMatch1 = WebLMUtils.findTag(feat, "Value1");
      if (childMatch1 == null) 
        feat.appendChild(value1);
      else
        feat.replaceChild(value1, childMatch1);

      // Save countText in value2
      Element value2 = EnterpriseAllocation.this.document.createElement("Value2");
      value2.appendChild(EnterpriseAllocation.this.document.createTextNode(this.countText));
      Element childMatch2 = WebLMUtils.findTag(feat, "Value2");
      if (childMatch2 == null)
        feat.appendChild(value2);
      else
        feat.replaceChild(value2, childMatch2);
    }

    /**
     * Same as reload. It writes only to the DOM; the file changes when the document is saved.
     */
    public void save() throws Exception {
      reload();
    }

    /**
     * Changes only the in-memory total, which is never written to the document.
     */
    public void setTimeout(int count) {
      this.totalLicenses = count;
    }
     
    public int getRetries() {
      return this.totalLicenses;
    }
    
    /**
     * Live usage count from the usage record, or 0 when the feature has none.
     */
    public int getSecure() {
      // Current usage count
      int value = 0;
      if (this.usage != null)
        value = this.usage.getCount();
      return value;
    }
    
    public String getProtocol() {
      String value = "";
      if (this.usage != null)
        value = this.usage.getType();
      return value;
    }
    
    /**
     * Passes the stored Value1 count, together with the type and count, to the usage record. It
     * does nothing when there is no usage.
     */
    public void setProtocol(String type, int count) throws ConfigException {
      if (this.usage != null)
        this.usage.addCount(getPort(), type, count);
    }
    
    /**
     * Detaches the Feature node, then deletes the usage record.
     */
    public void validate() throws ConfigException {
      if (this.featureElement != null) {
        Node parent = this.featureElement.getParentNode();
        if (parent != null) {
          parent.removeChild(this.featureElement);
        }
      }
      if (this.usage != null) {
        this.usage.delete();
      }
    }
    
    /**
     * Find-or-create chain down to the Feature node, keyed by its id attribute.
     */
    private Element findOrCreateFeature(String featureId) throws Exception {
      // Create an Enterprise Element
      Element enterprise = EnterpriseAllocation.this.findChildElement(EnterpriseAllocation.this.root, "Enterprise", "id", this.enterpriseId);
      if (enterprise == null) {
        enterprise = EnterpriseAllocation.this.appendChildElement(EnterpriseAllocation.this.root, "Enterprise", "id", this.enterpriseId);
      }
      Element system = EnterpriseAllocation.this.findChildElement(enterprise, "System", "id", this.systemId);
      if (system == null) {
        system = EnterpriseAllocation.this.appendChildElement(enterprise, "System", "id", this.systemId);
      }
      Element module = EnterpriseAllocation.this.findChildElement(system, "Module", "id", this.moduleId);
      if (module == null) {
        module = EnterpriseAllocation.this.appendChildElement(system, "Module", "id", this.moduleId);
      }
      Element application = EnterpriseAllocation.this.findChildElement(module, "Application", "name", this.applicationName);
      if (application == null) {
        application = EnterpriseAllocation.this.appendChildElement(module, "Application", "name", this.applicationName);
      }
      Element feat = EnterpriseAllocation.this.findChildElement(application, "Feature", "id", featureId);
      if (feat == null) {
        EnterpriseAllocation.this.appendChildElement(application, "Feature", "id", featureId);
      }
      return EnterpriseAllocation.this.findChildElement(application, "Feature", "id", featureId);
    }
  }

  /**
   * Demonstrates the lookup chain with fixed ids. Every step validates and throws -700 on an id
   * the product lacks, and any exception is printed.
   */
  public static void runSample(String[] args) {
    ConfigManager manager = WebLMManager.getInstance();
    try {
      MasterProduct sample = (MasterProduct) manager.findProduct("Sample");
      EnterpriseAllocation eaMgr = new EnterpriseAllocation(manager, sample);
      SystemRegistry eaAlloc = eaMgr.getProduct("1111");
      SystemSettings fetch = eaAlloc.getSystem("2222").getProductInfo("3333").findSystem("CM").getByName("IP_SOFT_PH");
      fetch.getSecure();
      fetch.getPort();
      // Sets only the pending count. It lands in the DOM when the feature or its application is
      // saved.
      fetch.setPort(200);
      eaAlloc.flush();
    } catch (Exception exc) {
      exc.printStackTrace();
    }
  }
  
  /**
   * Status view over a System element's AllocStatus child. It holds at most one Success node and
   * one Failed node, whose attributes record status, date, time and message.
   */
  class AllocationStatusImpl implements ScheduleRecord {
    Element element = null;
    Element statusElement = null;
    
    /**
     * A null element is logged and rejected. When the element has no AllocStatus descendant, one
     * is appended; with two or more, another is appended and the first in document order is used.
     */
    AllocationStatusImpl(Element elem) throws WebLMException {
      if (elem == null) {
        logger.error("System element is null in the call to create a UsageQuery Status.");
        throw new WebLMException(-700, "Failed to create UsageQuery Status object.");
      }
      this.element = elem;
      try {  
        NodeList nodeList = elem.getElementsByTagName("AllocStatus");
        if (nodeList.getLength() != 1) {
        	elem.appendChild(EnterpriseAllocation.this.document.createElement("AllocStatus"));
        }
        this.statusElement = (Element) elem.getElementsByTagName("AllocStatus").item(0);
      } catch (DOMException exc) {
        logger.error("Failed to create UsageQuery Status. Error=" + exc);
        throw new WebLMException(-700, "Failed to create UsageQuery Status. Error=" + exc);
      }
    }
    
    /**
     * Prefers the Failed node's status over Success. A Success entry removes any Failed node,
     * while a failure keeps the Success node, so a Failed node means the latest entry failed.
     */
    public String getDescription() {
      String value = "";
      Node node = findFailedNode();
      if (node == null) {
        node = findSuccessNode();
        if (node == null)
          return value;
        value = XMLParser.getAttributeValue(node.getAttributes(), "status");
        return (value != null) ? value.trim() : "";
      }
      value = XMLParser.getAttributeValue(node.getAttributes(), "status");
      return (value != null) ? value.trim() : "";
    }
    
    /**
     * Date from the Success node. It is null unless exactly one Success descendant exists, and
     * empty when that node lacks the attribute. This search uses the exact tag name, while
     * findSuccessNode matches direct children ignoring case.
     */
    public String getModuleId() {
      String value = null;
      ensureStatusElement();
      NodeList list = this.statusElement.getElementsByTagName("Success");
      if (list.getLength() != 1) return value;
      value = XMLParser.getAttributeValue(((Element)list.item(0)).getAttributes(), "date");
      return (value != null) ? value : "";
    }
    
    /**
     * Time from the single Success node, with the same null and empty rules as getModuleId.
     */
    public String getType() {
      String value = null;
      ensureStatusElement();
      NodeList list = this.statusElement.getElementsByTagName("Success");
      if (list.getLength() != 1) return value;
      value = XMLParser.getAttributeValue(((Element)list.item(0)).getAttributes(), "time");
      return (value != null) ? value : "";  
    }
    
    /**
     * Joins date and time with a space for WebLMUtils.stringToDate. The result is null when there
     * is no single Success node.
     */
    public Date getEndDate() {
      Date value = null;
      String date = getModuleId();
      String time = getType();
      if (date == null || time == null) return value;
      return WebLMUtils.stringToDate(date + " " + time);
    }
    
    /**
     * Locks on this status object, so only calls through the same instance are serialised;
     * getSchedules makes a new one on each call.
     */
    public synchronized void addEntry(String status, String message, String date, String time) throws ConfigException {
      // set the status for periodic Allocation thread  
      if (status == null) status = "";
      // Null inputs become empty strings, so all four attributes are always set.
      if (message == null) message = "";
      if (date == null) date = "";
      if (time == null) time = "";
      logger.debug("setting periodic allocation status. status:" + status + " date: " + date + " time: " + time);
      Element elem = null;
      try {
        // 'Success' is matched trimmed and ignoring case; anything else, including an empty
        // status, is recorded as Failed. The status attribute keeps the caller's raw string, so '
        // success ' is stored as given, and getDescription later returns 'success', which
        // SystemAllocation.reload does not accept as 'Success'.
        if (status.trim().equalsIgnoreCase("Success"))
          elem = EnterpriseAllocation.this.document.createElement("Success");
        else
          elem = EnterpriseAllocation.this.document.createElement("Failed");
        elem.setAttribute("status", status);
        elem.setAttribute("date", date);
        elem.setAttribute("time", time);
        elem.setAttribute("message", message);
        Node successNode = findSuccessNode();
        Node failedNode = findFailedNode();
        // A success removes the Failed node, while a failure leaves Success in place, so its date
        // stays readable. An existing node of the same kind is updated in place rather than
        // replaced.
        if (status.trim().equalsIgnoreCase("Success")) {
          if (failedNode != null) {
            this.statusElement.removeChild(failedNode);
          }
          if (successNode == null) {
            this.statusElement.appendChild(elem);
          } else {
            Element success = (Element) successNode;
            success.setAttribute("status", status);
            success.setAttribute("date", date);
            success.setAttribute("time", time);
            success.setAttribute("message", message);
          }
        } else {
          if (failedNode == null) {
            this.statusElement.appendChild(elem);
          } else {
            Element success = (Element) failedNode;
            success.setAttribute("status", status);
            success.setAttribute("date", date);
            success.setAttribute("time", time);
            success.setAttribute("message", message);
          }
        }
      } catch (DOMException exc) {
        throw new ConfigException("Failed to set Status. Error = " + exc);
      }
      // Writes the whole document to disk after every entry. A save failure propagates as
      // ConfigException.
      EnterpriseAllocation.this.saveDocument(EnterpriseAllocation.this.document);
    }
    
    /**
     * Date of the latest outcome: the single Failed node if present, else the single Success node,
     * else null.
     */
    public String getRecipient() {
      String value = null;
      ensureStatusElement();
      Element elem = null;
      NodeList list = this.statusElement.getElementsByTagName("Failed");
      if (list.getLength() != 1) {
        list = this.statusElement.getElementsByTagName("Success");
        if (list.getLength() != 1) return value;
        else elem = (Element) list.item(0);
      } else {
        elem = (Element) list.item(0);
      }
      value = XMLParser.getAttributeValue(elem.getAttributes(), "date");
      return (value != null) ? value : "";
    }
    
    /**
     * Time, using the same Failed-first rule as getRecipient.
     */
    public String getSystemId() {
      String value = null;
      ensureStatusElement();
      Element elem = null;
      NodeList list = this.statusElement.getElementsByTagName("Failed");
      if (list.getLength() != 1) {
        list = this.statusElement.getElementsByTagName("Success");
        if (list.getLength() != 1) return value;
        else elem = (Element) list.item(0);
      } else {
        elem = (Element) list.item(0);
      }
      value = XMLParser.getAttributeValue(elem.getAttributes(), "time");
      return (value != null) ? value : "";
    }
    
    /**
     * Start date built from getRecipient and getSystemId. It is null when neither a Failed nor a
     * Success node is unique.
     */
    public Date getStartDate() {
      Date value = null;
      String date = getRecipient();
      String time = getSystemId();
      if (date == null || time == null) return value;
      return WebLMUtils.stringToDate(date + " " + time);
    }
    
    /**
     * Message attribute, Failed first, trimmed. It is empty when neither node exists.
     */
    public String getSchedule() {
      String value = "";
      ensureStatusElement();
      Node node = findFailedNode();
      if (node == null) {
        node = findSuccessNode();
        if (node == null) 
          return value;
        value = XMLParser.getAttributeValue(node.getAttributes(), "message");
        return (value != null) ? value.trim() : "";
      }
      value = XMLParser.getAttributeValue(node.getAttributes(), "message");
      return (value != null) ? value.trim() : "";
    }
    
    /**
     * Scans the direct children of AllocStatus ignoring case and returns the first Failed node, or
     * null.
     */
    private Node findFailedNode() {
      Node failedNode = null;
      NodeList nodeList = this.statusElement.getChildNodes();
      if (nodeList.getLength() < 1) return failedNode;
      for (int i = 0; i < nodeList.getLength(); ++i) {
      	Node node = nodeList.item(i);
        if(node.getNodeName().trim().equalsIgnoreCase("Failed")) {
          failedNode = node;
          return node;
        }
      }
      return null;
    }
    
    /**
     * Same scan as findFailedNode, for the first Success child.
     */
    private Node findSuccessNode() {
      Node successNode = null;
      NodeList nodeList = this.statusElement.getChildNodes();
      if (nodeList.getLength() < 1) return successNode;
      for (int i = 0; i < nodeList.getLength(); ++i) {
      	Node node = nodeList.item(i);
        if(node.getNodeName().trim().equalsIgnoreCase("Success")) {
          successNode = node;
          return node;
        }
      }
      return null;
    }

    /**
     * Creates AllocStatus only when none was cached, then always rereads the first AllocStatus
     * descendant of the System element.
     */
    private void ensureStatusElement() {
      if (this.statusElement == null) {
        Element statusElem = EnterpriseAllocation.this.document.createElement("AllocStatus");
        this.element.appendChild(statusElem);
      }
      
      this.statusElement = (Element) this.element.getElementsByTagName("AllocStatus").item(0);
    }
  }

}
