package com.jaltatia.weblm.service;

import com.jaltatia.weblm.config.XMLParser;
import com.jaltatia.weblm.config.XmlConfigStore;
import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.product.EnterpriseProduct;
import com.jaltatia.weblm.util.WebLMServerConfigMgr;
import com.jaltatia.weblm.util.WebLMUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EntSystemConfig extends XmlConfigStore {
	//log
	private AppLogger log;

	private Element  rootElement = null;
	private ConfigManager dataStore = null;
    private String productName = null;
    
    private static String serverHost = WebLMServerConfigMgr.getWebLMServerConfig().getServerHost();
    
    private int lastSid = 0;

	// EntSystem objects keyed by sid
    private LinkedHashMap entSystems = null;
	
	//constructor
    public EntSystemConfig(ConfigManager ConfigManager, String productName)
			throws ConfigException {
		// The document is loaded by the superclass for this product and the server host.
		// serverHost is static, so it is read once per class load and shared by every product.
		super("EntSystemConfiguration", serverHost, productName);
        this.log = AppLogger.getLogger("EntSystemConfig");
		this.log.info("Constructor");
		this.dataStore = ConfigManager;
		this.productName = productName;
		
		this.rootElement = this.document.getDocumentElement();
		if (this.rootElement == null) {
			this.log.error("Root element not found.");
			throw new ConfigException("Invalid Enterprise System Configuration data. Root element not found.");
		}

		// The root name is compared without regard to case, so "entsystemconfiguration" is also
		// accepted.
		if (this.rootElement.getNodeName().compareToIgnoreCase("EntSystemConfiguration")!=0) {
			throw new ConfigException("Invalid Enterprise System Configuration data.");
		}

		// A LinkedHashMap keeps insertion order, so getEntSystems() returns systems in document
		// order, followed by any added later.
		this.entSystems = new LinkedHashMap();
		
        /* init open the configuration files */
        this.initSystems();
	}
	
	/**
	* Reads the ent systems from the configuration, or creates the first one if there is none.
	*/
	public void initSystems()
			throws ConfigException
	{
		this.log.info("init()");

		if (this.rootElement == null) {
			throw new ConfigException("Invalid Enterprise System Configuration data.");
		}

		NodeList entSystemNodes = this.rootElement.getElementsByTagName("EntSystem");
		if (entSystemNodes.getLength() == 0) {
			//if there are no ent systems, create one
			EntSystem newEntSystem = this.addSystem();
			
			this.entSystems.put(newEntSystem.getSid(), newEntSystem); 

			/* Load the enterprise configuration */
			EnterpriseConfig entConfig = dataStore.getEnterpriseConfig(this.getSubDir());
			
			// Default IP Address & Host Id
			newEntSystem.setHostId(entConfig.getMasterHostId());
			newEntSystem.setIpAddress(entConfig.getMasterIpAddress());
			newEntSystem.setSystemDescription(entConfig.getMasterDescription());
			newEntSystem.setSystemName(entConfig.getMasterName());
			
			//save the current entSystem information 
			newEntSystem.saveEntSystem();
			
			// A newly created system has no Periodic element, so null is passed here.
			newEntSystem.loadPeriodicProperties((Node) null);
			
			
			// A failure to write LicenseData.xml is only logged; the first system is still kept
			// and construction succeeds.
			try {
				//create new system entry in LicenseData.xml
				newEntSystem.addSystemData();
			} catch (Exception e) {
				log.error("Could not add system to LicenseData.xml + " + e.toString());
			}
			
		} else {
			//read previously defined ent systems
			int iterateCount = entSystemNodes.getLength();
			
		    for (int iCtr = 0; iCtr < iterateCount; iCtr++) {
				Node entSystemNode = entSystemNodes.item(iCtr);
				if (!entSystemNode.getNodeName().trim().equalsIgnoreCase("EntSystem")) {
					continue;
				}

				String key = "-1";
				String value = "";
				NamedNodeMap entSystemNodeAttribs = entSystemNode.getAttributes();
				if (entSystemNodeAttribs == null) {
					//system needs to be defined by at least its ip address
					throw new ConfigException("EntSystem does not have attributes.");
				}
				
				key = XMLParser.getAttributeValue(entSystemNodeAttribs, "sid");

				EntSystem entSystemNew = new EntSystem(this, (Element)entSystemNode, key);
			 	// Child names below are trimmed and compared without case. Unknown children are
			 	// ignored, and a repeated child overwrites the value read earlier.
			 	entSystems.put(key, entSystemNew);
				// check all the child nodes
				NodeList entSystemChildNodes = entSystemNode.getChildNodes();
				for (int iChild = 0; iChild < entSystemChildNodes.getLength(); iChild++) {
					Node entSystemChildNode = entSystemChildNodes.item(iChild);

					// name?
					if (entSystemChildNode.getNodeName().trim().equalsIgnoreCase("Name")) {
						entSystemNew.setSystemName(XMLParser.getTextValue(entSystemChildNode));
					
					// description?
					} else if (entSystemChildNode.getNodeName().trim().equalsIgnoreCase("Description")) {
						entSystemNew.setSystemDescription(
							XMLParser.getTextValue(entSystemChildNode));
					
					//Network Info i.e IP Address, host Id
					} else if (entSystemChildNode.getNodeName().trim().equalsIgnoreCase("NetworkInfo")) {
						//get attributes
						NamedNodeMap netInfoNodeAttribs = entSystemChildNode.getAttributes();
						if (netInfoNodeAttribs == null) {
							throw new ConfigException("Attributes not found for NetworkInfo.");
						}
						//get IP Address
						value = XMLParser.getAttributeValue(netInfoNodeAttribs, "ipaddress");
						// A missing attribute is stored as "", so getIpAddress() never returns
						// null for loaded systems and isIPAddressValid() can compare it directly.
						if (value == null) {
							value = "";
						}
						entSystemNew.setIpAddress(value);	//set the ip address
						//get hostId
						value = XMLParser.getAttributeValue(netInfoNodeAttribs, "hostid");
						if (value == null) {
							value = "";
						}
						entSystemNew.setHostId(value);	//set the host Id
						
						
					} else if (entSystemChildNode.getNodeName().trim().equalsIgnoreCase("Periodic")) {
						entSystemNew.loadPeriodicProperties(entSystemChildNode);
					} else if (entSystemChildNode.getNodeName().trim().equalsIgnoreCase("Connectivity")) {
						entSystemNew.loadConnectivityStatus(entSystemChildNode);
					}
				} //end of each child node

				// sync the ent system data to the license data on every start up
				try {
					// This runs on every start. Any failure aborts the whole load, and with it the
					// constructor, with a ConfigException.
					entSystemNew.clearUsageData(); 
				} catch (Exception e) {
					throw new ConfigException("Error in syncing ent system data to license data.");
				}

			}	//end of for loop to read each entSystem node
		}	//end of if-else for entSystemNodes count

		this.log.info("EntSystemConfig - init() - Done reading EntSystemConfiguration.xml");
	}
	
	/**
	* Returns the current sid and stores the incremented value as the next sid.
	*/
	public String nextSid() {
		
		// nextsid in the root element holds the sid the next system will get. This method returns
		// it and stores it plus one. With nextsid="5" it returns "5" and writes "6"; with no
		// nextsid it returns "0" and writes "1".
		int numSid = 0;
		String nextSidtoReturn ="";
        /* get the new sid */
		String sidNum = XMLParser.getAttribute(this.rootElement, "nextsid");

        /* if the nextsid entry does not exist we start numbering at 0 */
		if(sidNum.trim().equals("")) {
			this.lastSid = 0;
			numSid = 0;
		} else {
			// Integer.parseInt throws NumberFormatException if the attribute is not a decimal
			// integer.
			this.lastSid = Integer.parseInt(sidNum);
			numSid = this.lastSid;
			
		}

		numSid++;
        // Past Integer.MAX_VALUE the increment wraps to a negative number. That value is still
        // written, so the next call returns a negative sid.
        if (numSid <= 0) {
            /* we went through too many values of sid, log an error
               but still give a value.. 
            */
            this.log.error("We are out of sid values. MAX_INT value reached.");
        }
		
        /* update the rootElement with the new value for next sid */
		this.rootElement.setAttribute("nextsid", Integer.toString(numSid));

		nextSidtoReturn = Integer.toString(this.lastSid);
		return nextSidtoReturn;
	}
	
	/**
	 * Creates a new ent system under the root element with the next sid
	 * and adds it to the list of ent systems.
	 * @return the ent system
	 */
	public EntSystem addSystem() {
		log.info("EntSystemConfig.addSystem()");
		
		EntSystem entSystemNew = new EntSystem(this, this.nextSid(), this.rootElement);
		// nextSid() has already set lastSid to the sid passed to the constructor, so the map key
		// matches the new system's sid.
		entSystems.put(Integer.toString(this.lastSid), 
				entSystemNew);
		
		return entSystemNew;
	}

	//deletes the system pertaining to this SID
	public String deleteSystem(String sid, com.jaltatia.weblm.service.LogWriter log2) {
		//initializing values
		String errorString = "";
		// prevString collects one " ::: " separated entry per step. It is written to the history
		// once, after all steps.
		String prevString = "";
		String delimStr = " ::: ";
		
		log.info("EntSystemConfig.deleteSystem()");
		
		/* get the current date to be used for entry in file */
		String fullDate = WebLMUtils.getDate();
        /* get the index of " " to split the date and time */
        int space = fullDate.indexOf(" ");
        
		EnterpriseProduct prod = (EnterpriseProduct)this.dataStore.getProduct(this.productName);

		if (prod == null) {
			log.error("EntSystemConfig.deleteSystem(): Product not found " 
					+ this.productName);
			String errStr = "Product not found " + this.productName;
            try {
                log2.addValues(fullDate.substring(0, space),
                            fullDate.substring(space), errStr);
                log2.flush();
            } catch (ConfigException ce) {
                log.error("ConfigException: " + errStr + " Exception: "
                          + ce.getMessage());
            }
			return errStr;
		}
		
		// A null sid or "0" skips deletion. The history is still flushed and "" is returned. "0"
		// is the sid given to the first system when nextsid is absent.
		if(sid != null && !sid.equals("0")) {
			EntSystem entSystem = (EntSystem)this.entSystems.get(sid);
			if (entSystem == null) {
				log.error("EntSystemConfig.deleteSystem(): Local WebLM not found "
						+ sid);
				String errStr = "Local WebLM not found";
                try {
                    log2.addValues(fullDate.substring(0, space),
                            fullDate.substring(space), errStr);
                    log2.flush();
                } catch (ConfigException ce) {
                    log.error("ConfigException: " + errStr + " Exception: "
                              + ce.getMessage());
                }
				return errStr;
			}			
			
			//remove the ent system from linked hash list
			if(null == (EntSystem)this.entSystems.remove(sid)) {
				prevString = prevString + "Error in removing EntSystem object from EntSystems list.";
				return "Local WebLM could not be removed. Please try to delete Local WebLM again.";
			} else{				
				prevString = prevString + delimStr + "Removed EntSystem from EntSystems list.";
			}
			
			// send a signal to PeriodicManager to rebuild timer queue based on registry
			PeriodicManager.getInstance().signal(PeriodicManager.MODE_NOTIFY);
			prevString = prevString + delimStr + "Rebuilt the Periodic operations queue.";
			
			EntPeriodicOperation periodic_status = null;
			
			try {
				periodic_status = prod.getRegistry();
				
				if (periodic_status == null) {
					log.error("Unable to get Periodic Operation status object for sid " + sid);
					
					prevString = prevString + delimStr + "Unable to get Periodic Operation status object";
				} else {
					//delete this entry from EntPeriodicOperation.xml
					periodic_status.removeSystem(sid);

					prevString = prevString + delimStr + "Success in deleting Local WebLM entry from EntPeriodicOperation.xml";
				}
				
				
			} catch (Exception e) {
				log.error("Error in delete entry of " +
						"Local WebLM from EntPeriodicOperation.xml : " + e.getMessage());
				
				prevString = 
					prevString + delimStr + "Error in delete entry of " +
						"Local WebLM from EntPeriodicOperation.xml : " + 
						e.getMessage();
			}	

			try {
				if(entSystem.deleteSystemData(sid)) {
					prevString = prevString + delimStr + "Success in deleting SystemData from LicenseData.xml " +
										" and from SystemData list."; 
				}
				else {
					log.error("Failure in deleting SystemData from LicenseData.xml and from SystemData list.");
					
					prevString = prevString + delimStr + "Failure in deleting SystemData from LicenseData.xml and " +
								"from SystemData list"; 				
				}	
			} catch (Exception e) {
				log.error("Exception occured in delete SystemData " + e.getMessage());
				
				prevString = 
					prevString + delimStr + "Exception in delete SystemData : " + 
					e.getMessage();
			}
			
			try {
				// Only a false return here makes the call report failure to the caller.
				if(entSystem.deleteEntSystem()) { 
					prevString = prevString + delimStr + "Success in delete EntSystem from EntSystemConfig.xml." +
							""; 
				}
				else {
					prevString = prevString + delimStr + "Failure in delete EntSystem from XML.";
					errorString = "Local WebLM could not be removed from Configuration file. Restarting WebLM could result in issues.";
				}
			} catch (Exception e) {
				log.error("Exception occured in delete EntSystem : "
						+ e.getMessage());
				
				prevString = 
					prevString + delimStr + "Exception occured in delete EntSystem : " + 
					e.getMessage();				
			}				

             try {
                    log2.addValues(fullDate.substring(0, space), fullDate.substring(space), prevString);
              } catch (ConfigException ce) {
                    log.error("Exception creating MasterWebLMStatus : " + ce.getMessage());
              }

              // errorString is empty unless the configuration file step returned false. In that
              // case the failure text is returned instead of the success message.
              if(errorString.equals("")) {
                  errorString = "Success in deleting Local WebLM";
              }
		}

        // This single flush covers the deletion entry above and the skipped case. The early error
        // returns flush their own entries.
        try{
            log2.flush();
        } catch(ConfigException ce) {
            log.error("Exception saving data to DeleteSystemHistory.xml : " + ce.getMessage());            
        }
		return errorString;
	}
		
	/**
	 * Finds and returns the entSystem with the given sid
	 * @param sid the sid to look for
	 * @return the EntSystem if found
	 */
	public EntSystem getEntSystem(String sid) {
		EntSystem entSystem = null;
		// A null sid returns null without logging. An unknown sid is logged, then null is
		// returned.
		if (sid == null) {
			return entSystem;
		}
		entSystem = (EntSystem)this.entSystems.get(sid);
		if (entSystem == null) {
			log.error("EntSystem not found - SID : " + sid);				
		}

		return entSystem;
	}

	/**
	 * Gets the collection of EntSystem objects (which are essentially like records here)
	 * @return the collection of ent systems
	 */
	public Collection getEntSystems() {
		// This is a live view of the map. Systems added or deleted later show up in it, and
		// removing through it removes from the map.
		return this.entSystems.values();
	}

	public Collection getSystems() {
		return getEntSystems();
	}

	public EntSystem getSystem(String sid) {
		return getEntSystem(sid);
	}

	public EntSystem findSystem(String sid) {
		return getEntSystem(sid);
	}
	
	//gets entSystemNode from EntSystemConfig.xml specified by sid
	public Node getEntSystemNode(String sid) {
		EntSystem entSystem = (EntSystem)this.entSystems.get(sid);
		log.debug("getEntSystemNode");
		//Now we have reference to EntSystem. We have to get its corresponding Node.
		if(entSystem == null) {
			return null;
		}
		
		return entSystem.getElement();
	}
	
	/**
	 * Finds the first child of the parent whose name matches, ignoring case.
	 * @param parent
	 * @param childNodeName
	 * @return the child node, or null if not found
	 */
	public Node getChildNode(Node parent, String childNodeName) {

		Node retValue = null;

		if (parent == null) {
			return retValue;
		}

		NodeList children = parent.getChildNodes();
		if (children == null) {
			return retValue;
		}

		for (int ctr = 0; ctr < children.getLength(); ctr++) {
			Node child = children.item(ctr);
			if (child.getNodeName().trim().equalsIgnoreCase(childNodeName.trim())) {
				retValue = child;
				break;
			}
		}

		return retValue;
	}
	
	//returns the document nodes
	public Document getDocument() {
		return this.document;
	}

	
	public ConfigManager getDataStore() {
		return this.dataStore;
	}

	/**
	 * The product name doubles as the subdirectory passed to getEnterpriseConfig.
	 */
	public String getSubDir() {
		return this.productName;
	}
	
	/*
	 * 
	 * @param ipAddress  - IP Address which is to be checked against the existing entSystems
	 * @return false if there is already an entry with the given ip address
	 */
	public boolean isIPAddressValid(String ipAddress){
		
		// The match ignores case, and a null ipAddress never matches, giving true. Passing ""
		// gives false while any system has no stored IP address.
		boolean returnVal = true;
			
			this.log.info("isIPAddressValid()");
			for (Iterator entSysIter = entSystems.values().iterator(); entSysIter.hasNext();) {
				EntSystem curr_sys = (EntSystem)entSysIter.next();
				//compare the ip addresses ignoring the case
				if(curr_sys.getIpAddress().equalsIgnoreCase(ipAddress)) {
					//ip address already exists in the EntSystemConfig.xml
					returnVal = false;
					break;
					
				}		
			}
		return returnVal;
	}

}
