/*
 * Reads and writes the configuration of one module, identified by a system ID and a module ID,
 * inside the XML document owned by a SystemConfig store. The top-level getters and the inner views
 * read only from the DOM node given to the constructor. The setters keep their values in fields,
 * which commit then writes onto the System/Module elements before saving the whole document. The
 * setters also copy those values onto the in-memory Module record from the store's product
 * context, when one was found. ConnectivityInfo, PeriodicSettings and LoginCredentials each read
 * and write one kind of child element. Their write methods edit the shared document and save it
 * immediately, without waiting for commit. Any System, Module or child element that is missing is
 * created along the way.
 */
package com.jaltatia.weblm.service;

import java.util.Base64;

import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.product.MasterProduct;
import com.jaltatia.weblm.product.Module;
import com.jaltatia.weblm.product.WebLMSystem;
import com.jaltatia.weblm.util.WebLMUtils;
import com.jaltatia.weblm.config.XMLParser;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Implements RequestContext by mapping its generic accessors onto module data: getKey and getTitle
 * return the IDs, getDescription, getOwner and getStatus return the IP address, name and
 * description, getSchedule returns the login, getConfig the connectivity view and getResult the
 * periodic settings.
 */
public class ModuleConfig implements RequestContext
{
  /**
   * Shared by every instance and by the inner classes for the debug traces written before each
   * document change.
   */
  private static AppLogger logger = AppLogger.getLogger("WebLM");
	
  private String systemId = "";
  private String moduleId = ""; 
  /**
   * These three fields are written only by setDescription, setOwner and setStatus and read only by
   * commit; the getters ignore them and read the node instead, so a set value appears in the
   * document only after commit.
   */
  private String ipAddress = "";
  private String moduleName = "";
  private String moduleDescription = "";
  /**
   * The store's whole document, fetched once in the constructor; every write method edits this
   * same tree and passes it back to store.saveDocument.
   */
  private Document document = null;
  /**
   * Source for every getter, ConnectivityInfo, PeriodicSettings, readLogin and isEnabled; it stays
   * null with the three-argument constructor, and the readers then return empty strings, Not
   * Configured, false, or the enterprise settings.
   */
  private Node systemNode = null;
  private SystemConfig store = null;
  /**
   * Hold the last value handed out by getSchedule and getResult respectively.
   */
  private ConfigOperations login = null;
  private StatusRecord periodic = null;
  /**
   * In-memory Module matching systemId and moduleId, looked up once at construction; when it is
   * null the setters and write methods still update the document and skip only the record update.
   */
  Module moduleRecord = null;  

/**
 * constructor 
 */
  public ModuleConfig(SystemConfig store, String systemId, String moduleId, Node systemNode)
    {
      // Delegates to the three-argument constructor first, so the document and moduleRecord are
      // resolved before systemNode is set.
      this(store, systemId, moduleId);
      this.systemNode = systemNode;
    }

  public ModuleConfig(SystemConfig store, String systemId, String moduleId)
    {
      this.systemId = systemId;
      this.moduleId = moduleId;
      this.store = store;
      document = store.getDocument();
      // The lookup runs only here, so products added to the context later are not seen by this
      // instance.
      moduleRecord = findModuleRecord();
    }

  /**
   * Walks the context's products in order and skips anything that is not a MasterProduct. The
   * first MasterProduct that has a system with systemId ends the search, and whatever its
   * getModule returns is the result, without trying later products. An exhausted iterator gives
   * null.
   */
  private Module findModuleRecord() 
    {
	    Collection col = store.getContext().getProducts();
      Iterator it = col.iterator();
      Module matchingModule = null;
      // The loop ends either through the early return or through the break once the iterator runs
      // dry.
      while(true)
      {
	      if (it.hasNext())
	        {
            Object obj = it.next();
              
            if (obj instanceof MasterProduct)
            {
              MasterProduct mp = (MasterProduct)obj;
              WebLMSystem wsys = mp.getSystem(systemId);
              if (wsys != null)
                return wsys.getModule(moduleId);
           }
         }
        else
         {
           break;
         }
      }
      return null;
    }
  
  // system ID	
	public String getKey()
  {
    return systemId;
  }

  // module ID	
  public String getTitle()
  {
    return moduleId;
  }

  // IP address of the module	
  public String getDescription()
    {
      // Shadows the field: the result comes only from the node's trimmed ipaddress attribute,
      // never from a value given to setDescription.
      String ipAddress = "";
      if(systemNode == null)
        {
          return ipAddress;
        }
      // Only element nodes carry attributes; for any other node type the empty string is returned.
      if(systemNode.getNodeType() == Node.ELEMENT_NODE)
        {
          org.w3c.dom.NamedNodeMap attrs = systemNode.getAttributes();
          String tempIPAddress = XMLParser.getAttributeValue(attrs, "ipaddress");
          if(tempIPAddress != null)
            {
              ipAddress = tempIPAddress.trim();
            }
        }
      return ipAddress;
    }

  /**
   * Keeps the address for commit and passes it to the module record through setVersion.
   */
  public void setDescription (String ipAddress)
    {
      this.ipAddress = ipAddress;
      if (moduleRecord == null)
        return ;
      moduleRecord.setVersion(ipAddress);
    }

  // module name	
  public String getOwner()
  {
    // Returns the trimmed text of the first child whose name is Name, ignoring case and
    // surrounding spaces; later Name children are ignored and a Name with null text gives the
    // empty string.
    String moduleName = "";
    if(systemNode == null)
      {
        return moduleName;
      }
    NodeList nodes = systemNode.getChildNodes();
    int n = nodes.getLength();
    for(int i = 0; i < n; i++)
      {
        Node node = nodes.item(i);
        String nodeName = node.getNodeName();
        if(nodeName.trim().equalsIgnoreCase("Name"))
          {
            String tempModuleName = XMLParser.getTextValue(node);
            if(tempModuleName != null)
              {
                moduleName = tempModuleName.trim();
              }
            return moduleName;
          }
      }
    return moduleName;
  }

  /**
   * Keeps the name for commit and copies it to the record's name.
   */
  public void setOwner (String moduleName)
    {
      this.moduleName = moduleName;
      if (moduleRecord == null)
        return ;
      moduleRecord.setName(moduleName);
    }
		
  // module description
  public String getStatus()
  {
    // Same lookup as getOwner, applied to the first Description child.
    String moduleDescription = "";
    if(systemNode == null)
      {
        return moduleDescription;
      }
    NodeList nodes = systemNode.getChildNodes();
    int n = nodes.getLength();
    for(int i = 0; i < n; i++)
      {
        Node node = nodes.item(i);
        String nodeName = node.getNodeName();
        if(nodeName.trim().equalsIgnoreCase("Description"))
          {
            String tempDescription = XMLParser.getTextValue(node);
            if(tempDescription != null)
              {
                moduleDescription = tempDescription.trim();
              }
            return moduleDescription;
          }
      }
    return moduleDescription;
  }
  
  /**
   * Keeps the description for commit; the record receives it through setProductId.
   */
  public void setStatus (String moduleDescription)
    {
     this.moduleDescription = moduleDescription;
     if (moduleRecord == null)
        return ;
     moduleRecord.setProductId(moduleDescription);      
    }
  
  // login
  public ConfigOperations getSchedule()
  {
    // A Login from the node wins; only when readLogin gives null is the enterprise login used, and
    // a ConfigException from that lookup becomes a null result instead of propagating.
    ConfigOperations retObj = readLogin();
    if(retObj == null)
      {
        try
          {
            retObj = readEnterpriseLogin();
          }

        catch(ConfigException e)
          {
            retObj = null;
          }
      }
    login = retObj;
    return retObj;
  }

  /**
   * Each call builds a fresh ConnectivityInfo, which keeps no data of its own and re-reads the
   * node on every accessor call.
   */
  public ScheduleRecord getConfig()
  {
    ScheduleRecord retObj = new ConnectivityInfo();
    return retObj;
  }
				
  /**
   * Ensures that System id=systemId and Module id=moduleId exist under the root, then writes the
   * kept IP address, Name and Description onto the module element, marks it configured and saves
   * the document once.
   */
  public void commit() throws ConfigException
  {
    logger.debug("Saving Module configuration. sid: " 
                 + systemId + " mid: " + moduleId);

    Element root = document.getDocumentElement();
    NodeList systemNodes = root.getChildNodes();
    // The new System and Module elements are built up front but are attached only when the lookups
    // below find nothing.
    Element system = document.createElement("System");	
    system.setAttribute("id", systemId);
    Element module = document.createElement("Module");
    module.setAttribute("id", moduleId);

    // Shadows the field: this node is looked up fresh from the store, whereas the field is the
    // node passed to the constructor.
    Node systemNode = store.findSystemNode(systemId);
    if(systemNode == null)
      {
        // A missing system receives both new elements, so the module lookup further down can find
        // the module afterwards.
        root.appendChild(system);
        system.appendChild(module);

      }
    else
      {
        // check whether the module element is present
        Node moduleNode = store.findModuleNode(systemNode, moduleId);
        if(moduleNode == null)
          {
            systemNode.appendChild(module);
          }
      }    

    logger.debug("Module configuration. ipaddress: " + ipAddress 
                 + " Module name: " + moduleName 
                 + " Module description: " + moduleDescription);    
        
    // set the ip address

    Element moduleNode = (Element)store.findModuleNode(store.findSystemNode(systemId), moduleId);
    // The module element is fetched again so that one path serves both a newly appended module and
    // an existing one; the attribute is overwritten on each commit and is empty if setDescription
    // was never called.
    moduleNode.setAttribute("ipaddress", ipAddress);
        
    // check whether the Name is already present

    Element nameNode = document.createElement("Name");
    // Name is rebuilt with lang en-US, and replaceChild swaps it in for the first existing Name,
    // so repeated commits do not pile up Name children; attributes the old element had are
    // dropped.
    Text moduleTextNode = document.createTextNode(moduleName);
    nameNode.setAttribute("lang","en-US");
    nameNode.appendChild(moduleTextNode);
    Node temp = null;
    if((temp = store.findChildByName(moduleNode, "Name")) != null)
      {
        moduleNode.replaceChild(nameNode, temp);
      }
    else
      {
        moduleNode.appendChild(nameNode);
      }
       
    // check whether the description is already present

    Element descNode = document.createElement("Description");
    // Same replace-or-append pattern as Name, applied to Description.
    Text descTextNode = document.createTextNode(moduleDescription);
    descNode.setAttribute("lang", "en-US");
    descNode.appendChild(descTextNode);

    Node temp1 = null;
    if((temp1 = store.findChildByName(moduleNode, "Description")) != null)
      {
        moduleNode.replaceChild(descNode, temp1);
      }
    else
      {
        moduleNode.appendChild(descNode);
      }
    // mark the module as configured

    moduleNode.setAttribute("configured", "true");
    // The configured attribute set just above is what isEnabled later checks; this one save
    // persists every change made in commit.
    store.saveDocument(document);
  }
			
  /**
   * View of the Connectivity child of the node. The read accessors prefer the FailureContact and
   * fall back to the SuccessContact, except getModuleId and getType, which read only the
   * SuccessContact. When addEntry maintains the element, a FailureContact exists only while no
   * success has been reported since it was written.
   */
  class ConnectivityInfo implements ScheduleRecord
  {
    public ConnectivityInfo()
    {
    }

    public String getDescription()
    {
      // Returns the contact's status attribute, or Not Configured when the node, Connectivity or
      // both contacts are missing; a contact that has no status gives the empty string, not Not
      // Configured.
      String message = "Not Configured";
      if(systemNode == null)
        {
          return message;
        }
      Node connectivityNode = store.findChildByName(systemNode, "Connectivity");
      if(connectivityNode == null)
        {
          return message;
        }

      Node node = findFailureContact(connectivityNode);
      if(node == null)
        {
          node = findSuccessContact(connectivityNode);
          if(node == null)
            {
              return message;
            } else
            {
              org.w3c.dom.NamedNodeMap attrs = node.getAttributes();

              String tempMessage = XMLParser.getAttributeValue(attrs, "status");
              if(tempMessage != null)
                {
                  tempMessage.trim();
                }
              else
                {
                  tempMessage = "";
                }
              message = tempMessage;
            }
        }
      else
        {
          org.w3c.dom.NamedNodeMap attrs = node.getAttributes();

          String tempMessage = XMLParser.getAttributeValue(attrs, "status");
          if(tempMessage != null)
            {
              tempMessage.trim();
            }
          else
            {
              tempMessage = "";
            }
          message = tempMessage;
        }        
      return message;
    }

    /**
     * Returns the date attribute of the preferred contact (failure, else success), or the empty
     * string when anything along that path is missing.
     */
    public String getRecipient()
    {
      String recipient = "";
      if(systemNode == null)
        {
          return recipient;
        }
			
      Node connectivityNode = store.findChildByName(systemNode, "Connectivity");
      if(connectivityNode == null)
        {
          return recipient;
        }

      Node node = findFailureContact(connectivityNode);
      if(node == null)
        {
          node = findSuccessContact(connectivityNode);
          if(node == null)
            {
              return recipient;
            }
          else
            {
              org.w3c.dom.NamedNodeMap attrs = node.getAttributes();

              String tempDate = XMLParser.getAttributeValue(attrs, "date");
              if(tempDate != null)
                {
                  tempDate.trim();
                }
              else
                {
                  tempDate = "";  
                }
              recipient = tempDate;
            }
        }
      else
        {
          org.w3c.dom.NamedNodeMap attrs = node.getAttributes();

          String tempDate = XMLParser.getAttributeValue(attrs, "date");
          if(tempDate != null)
            {
              tempDate.trim();
            }
          else
            {
              tempDate = "";  
            }
          recipient = tempDate;
        }        
      return recipient;
    }
    
    /**
     * Returns the time attribute of the preferred contact, with the same fallbacks as
     * getRecipient.
     */
    public String getSystemId()
    {
      String time = "";
      if(systemNode == null)
        {
          return time;
        }
			
      Node connectivityNode = store.findChildByName(systemNode, "Connectivity");
      if(connectivityNode == null)
        {
          return time;
        }

      Node node = findFailureContact(connectivityNode);
      if(node == null)
        {
          node = findSuccessContact(connectivityNode);
          if(node == null)
            {
              return time;
            }
          else
            {
              org.w3c.dom.NamedNodeMap attrs = node.getAttributes();
              String tempTime = XMLParser.getAttributeValue(attrs, "time");
              if(tempTime != null)
                {
                  tempTime.trim();
                }
              else
                {
                  tempTime = "";
                }
              time = tempTime;
            }
        }
      else
        {
          org.w3c.dom.NamedNodeMap attrs = node.getAttributes();
          String tempTime = XMLParser.getAttributeValue(attrs, "time");
          if(tempTime != null)
            {
              tempTime.trim();
            }
          else
            {
              tempTime = "";
            }
          time = tempTime;
        }        
      return time;
    }
	
    /**
     * Returns the message attribute of the preferred contact, or the empty string when anything
     * along that path is missing.
     */
    public String getSchedule()
    {
      String message = "";
      if(systemNode == null)
        {
          return message;
        }
      Node connectivityNode = store.findChildByName(systemNode, "Connectivity");
      if(connectivityNode == null)
        {
          return message;
        }

      Node node = findFailureContact(connectivityNode);
      if(node == null)
        {
          node = findSuccessContact(connectivityNode);
          if(node == null)
            {
              return message;
            } else
            {
              org.w3c.dom.NamedNodeMap attrs = node.getAttributes();
              String tempMessage = XMLParser.getAttributeValue(attrs, "message");
              if(tempMessage != null)
                {
                  tempMessage.trim();
                }
              else
                {
                  tempMessage = "";
                }
              message = tempMessage;
            }
        }
      else
        {
          org.w3c.dom.NamedNodeMap attrs = node.getAttributes();

          String tempMessage = XMLParser.getAttributeValue(attrs, "message");
          if(tempMessage != null)
            {
              tempMessage.trim();
            }
          else
            {
              tempMessage = "";
            }
          message = tempMessage;
        }        
      return message;
    }
			
    /**
     * Returns the date of the SuccessContact only; since a failure report leaves the
     * SuccessContact in place, this is the date of the last success even after later failures.
     */
    public String getModuleId()
    {
      String date = "";
      if(systemNode == null)
        {
          return date;
        }
			
      Node connectivityNode = store.findChildByName(systemNode, "Connectivity");
      if(connectivityNode == null)
        {
          return date;
        }

      Node node = findSuccessContact(connectivityNode);
      if(node != null)
        {
          org.w3c.dom.NamedNodeMap attrs = node.getAttributes();

          String tempDate = XMLParser.getAttributeValue(attrs, "date");
          if(tempDate != null)
            {
              tempDate.trim();
            }
          else
            {
              tempDate = "";
            }
          date = tempDate;
        }        
      return date;
    }
			
    /**
     * Returns the time of the SuccessContact only, alongside getModuleId's date.
     */
    public String getType()
    {
      String time = "";
      if(systemNode == null)
        {
          return time;
        }
			
      Node connectivityNode = store.findChildByName(systemNode, "Connectivity");
      if(connectivityNode == null)
        {
          return time;
        }

      Node node = findSuccessContact(connectivityNode);
      if(node != null)
        {
          org.w3c.dom.NamedNodeMap attrs = node.getAttributes();

          String tempTime = XMLParser.getAttributeValue(attrs, "time");
          if(tempTime != null)
            {
              tempTime.trim();
            }
          else
            {
              tempTime = "";
            }
          time = tempTime;
        }        
      return time;
    }
			
    /**
     * Joins the success date and time with one space, so a date D and a time T become "D T". How
     * that string is parsed, including when it is blank, is left to WebLMUtils.stringToDate.
     */
    public Date getEndDate()
    {
      String endDate = getModuleId();
      String endTime = getType();
      Date lastAllocation = null;
      if(endDate != null && endTime != null)
        {
          lastAllocation = WebLMUtils.stringToDate(endDate + " " + endTime);
        }
      return lastAllocation;
    }
			
    /**
     * Joins the preferred contact's date and time in the same "D T" form, so this reflects the
     * latest failure when one is recorded.
     */
    public Date getStartDate()
    {
        String startDate = getRecipient();
        String startTime = getSystemId();
        Date nextAllocation = WebLMUtils.stringToDate(startDate + " " + startTime);
        return nextAllocation;
    }

    // module status	
    public void addEntry(String status, String message, String recipient, String sysID) throws ConfigException
    {
      // Null arguments become empty strings, so every attribute written below and the record
      // update receive a non-null value.
      if(status == null)
        {
          status = "";
        }
      if(message == null)
        {
          message = "";
        }
      if(recipient == null)
        {
          recipient = "";
        }
      if(sysID == null)
        {
          sysID = "";
        }

      logger.debug( "setting module status. status:"
                   + status + " date: " 
                   + recipient + " time: " + sysID);

      Element root = document.getDocumentElement();
      NodeList systemNodes = root.getChildNodes();
      Element system = document.createElement("System");	
      system.setAttribute("id", systemId);
      Element module = document.createElement("Module");
      module.setAttribute("id", moduleId);
			
      // check whether the connectivity is present 

      Element connectivity = document.createElement("Connectivity");
			
      // check whether the summary is present 

      Element summary = null;
      // Only a status equal to success, ignoring case and surrounding spaces, creates a
      // SuccessContact; any other value, including an empty one, is recorded as a FailureContact.
      if(status.trim().equalsIgnoreCase("success"))
        {
          summary = document.createElement("SuccessContact");
        }
      else summary = document.createElement("FailureContact");
			
      // The status is stored untrimmed; recipient is written as date and sysID as time, the same
      // attributes that the ConnectivityInfo getters read back.
      summary.setAttribute("status", status);
      summary.setAttribute("date", recipient);
      summary.setAttribute("time", sysID);
      summary.setAttribute("message", message);			

      // Only the missing levels are built: a missing system or module receives the whole new
      // chain, a missing Connectivity receives a new one with the contact, and otherwise the
      // existing contacts are edited in place.
      Node systemNode = store.findSystemNode(systemId);
      if(systemNode == null)
        {
          root.appendChild(system);
          system.appendChild(module);
          module.appendChild(connectivity);
          connectivity.appendChild(summary);
        } else
        {
          Node moduleNode = store.findModuleNode(systemNode, moduleId);
          if(moduleNode == null)
            {
              systemNode.appendChild(module);
              module.appendChild(connectivity);
              connectivity.appendChild(summary);
            }
          else
            {
              Node inConnectivity = store.findChildByName(moduleNode, "Connectivity");
              if(inConnectivity == null)
                {
                  moduleNode.appendChild(connectivity);
                  connectivity.appendChild(summary);
                }
              else
                {
                  // Both contacts are looked up before any removal, so the success branch can drop
                  // the failure and then update or append the success.
                  Node successContact = store.findChildByName(inConnectivity, "SuccessContact");
                  Node failureContact = store.findChildByName(inConnectivity, "FailureContact");					
                  if(status.trim().equalsIgnoreCase("success"))
                    {
                      // remove the failure contact, if present 
							
                      if(failureContact != null)
                        {
                          // A success clears the failure record, so the preferring getters then
                          // show the success; the failure branch leaves any SuccessContact
                          // untouched, keeping the last success date for getModuleId and getType.
                          inConnectivity.removeChild(failureContact);
                        }
							
                      if(successContact == null)
                        {
                          inConnectivity.appendChild(summary);
                        }
                      else
                        {
                          // An existing contact is updated attribute by attribute rather than
                          // replaced, so any other attributes or children it has are kept.
                          Element srSummary = (Element)successContact;
                          srSummary.setAttribute("status", status);
                          srSummary.setAttribute("date", recipient);
                          srSummary.setAttribute("time", sysID);
                          srSummary.setAttribute("message", message);
                        }
                    }
                  else
                    {
                      if(failureContact == null)		
                        {
                          inConnectivity.appendChild(summary);
                        }
                      else
                        {
                          Element srSummary = (Element)failureContact;
                          srSummary.setAttribute("status", status);
                          srSummary.setAttribute("date", recipient);
                          srSummary.setAttribute("time", sysID);
                          srSummary.setAttribute("message", message);
                        }
                    }
                }
            }
        }


      // The document is saved before the record update, so when there is no matching record the
      // method stops right after persisting.
      store.saveDocument(document);
      if (moduleRecord == null)
        return ;
      // The record receives the raw status as its alias and the date string for parseDate; the
      // time and the message are not passed on.
      moduleRecord.setAlias(status);
      moduleRecord.parseDate(recipient);
     
    }
			
    /**
     * Returns the first child whose name matches SuccessContact, ignoring case and surrounding
     * spaces, or null; the length check only short-cuts the empty case that the loop would also
     * handle.
     */
    private Node findSuccessContact(Node connectivityNode)
    {
      NodeList summaryNodes = connectivityNode.getChildNodes();
      if(summaryNodes.getLength() < 1)
        {
          return null;
        }
      for(int k = 0; k < summaryNodes.getLength(); k++)
        {
          Node summaryNode = summaryNodes.item(k);
          String summaryNodeName = summaryNode.getNodeName();
			
          if(summaryNodeName.trim().equalsIgnoreCase("SuccessContact"))
            {
              return summaryNode;
            }
        }
      return null;
    }
			
    /**
     * Same search as findSuccessContact, for FailureContact.
     */
    private Node findFailureContact(Node connectivityNode)
    {
      NodeList summaryNodes = connectivityNode.getChildNodes();
      if(summaryNodes.getLength() < 1)
        {
          return null;
        }
      for(int k = 0; k < summaryNodes.getLength(); k++)
        {
          Node summaryNode = summaryNodes.item(k);
          String summaryNodeName = summaryNode.getNodeName();
			
          if(summaryNodeName.trim().equalsIgnoreCase("FailureContact"))
            {
              return summaryNode;
            }
        }
      return null;
    }
  }		

  /**
   * True only when the node's configured attribute, trimmed, equals true exactly (case-sensitive);
   * a null node or a missing attribute gives false. commit sets this attribute on the module
   * element it finds through the store.
   */
  public boolean isEnabled()
    {
      if (systemNode == null)
        return false;
        
      String value = XMLParser.getAttributeValue(systemNode.getAttributes(), "configured");
      if (value == null)
        return false;
        
      if (value.trim().equals("true"))
        return true;
      else
        return false;
    }
  
  public StatusRecord getResult()
    {
      // Prefers settings read from the node; the enterprise copy is used only if readPeriodic
      // yields null, and a ConfigException there makes the result null.
      PeriodicSettings periodicSettings = readPeriodic();
      if(periodicSettings == null)
        {
          try
            {
              periodicSettings = loadEnterprisePeriodic();
            }
          catch(ConfigException e)
            {
              periodicSettings = null;
            }
        }
      periodic = periodicSettings;
      return periodicSettings;
    }

  /**
   * Fetches the enterprise config for the store's sub-directory and copies its periodic values; a
   * ConfigException from getConfigFor propagates to the caller.
   */
  private PeriodicSettings loadEnterprisePeriodic() throws ConfigException
    {
      EnterpriseConfig enterprise = store.getContext().getConfigFor(store.getSubDir());
      StatusRecord result = enterprise;
      return copyPeriodic(result);
    }

  /**
   * Copies by calling the setters of a new PeriodicSettings, and each of those setters writes into
   * the document and saves it. Copying enterprise values therefore also persists them under this
   * module's System/Module elements. A ConfigException from any of these writes yields null.
   */
  private PeriodicSettings copyPeriodic(StatusRecord src)
    {
      if(src == null)
        {
          return null;
        }
			
      // The Node constructor leaves retryCount, retryDuration and periodicNode null; only the
      // document writes made by the setters below matter here.
      PeriodicSettings temp = new PeriodicSettings(null);
      try
        {
          temp.setDayAndHour(src.getMinute(), src.getDescription());
          temp.setResult(src.getName(), src.getDay(), src.getHour());
          temp.setAlternateResult(src.getStatus(), src.getAlternateDay(), 
                                  src.getAlternateHour());
          return temp;
        }
      catch(ConfigException e)
        {
          return null;
        }
    }
	
  /**
   * Without a node, it writes the enterprise count and interval into the document through
   * setDayAndHour and logs a ConfigException instead of throwing. With a node, it reads retrycount
   * and retryduration from the node's Periodic child.
   */
  private PeriodicSettings readPeriodic()
    {
      PeriodicSettings temp = new PeriodicSettings("", "");
      if(systemNode == null)
        {
          PeriodicSettings enterpriseDefault = null;
          try
            {
              enterpriseDefault = loadEnterprisePeriodic();
              temp.setDayAndHour(enterpriseDefault.getMinute(), enterpriseDefault.getDescription());
            }
          catch(ConfigException e)
            {
              logger.error("Failed to get default periodic properties from enterprise config.");
            }
          return temp;
        }
      // Shadows the periodic field; a node with no Periodic child yields the empty-valued settings
      // built above.
      Node periodic = store.findChildByName(systemNode, "Periodic");
      if(periodic == null)
        {
          return temp;
        }			

      org.w3c.dom.NamedNodeMap attrs = periodic.getAttributes();

      String countString = XMLParser.getAttributeValue(attrs, "retrycount");
      if(countString != null)
        {
          countString.trim();
        }
      String intervalString = XMLParser.getAttributeValue(attrs, "retryduration");
      if(intervalString != null)
        {
          intervalString.trim();
        }
      // Attribute values are passed as read and may be null when an attribute is missing.
      temp = new PeriodicSettings(countString, intervalString);
      return temp;
    }
	
  /**
   * getDescription and getMinute use only the enterprise value or a hard-coded default. The
   * schedule getters start from the enterprise value and let a Schedule of type allocation or
   * usagequery under the node's Periodic child override it. The setters write Periodic or Schedule
   * elements under this module and save.
   */
  class PeriodicSettings implements StatusRecord
  {
    private String retryCount = null;
    private String retryDuration = null;
    /**
     * Set only by the two-string constructor, and only when a node exists, to the node's Periodic
     * child.
     */
    private Node periodicNode = null;

    public PeriodicSettings(String count, String interval)
    {
      retryCount = count;
      retryDuration = interval;
      if(systemNode != null)
        {
          periodicNode = store.findChildByName(systemNode, "Periodic");
        }
    }
    
    /**
     * Leaves every field null and ignores its argument; copyPeriodic calls it with null.
     */
    public PeriodicSettings(Node systemNode)
    {
    }		
		
    /**
     * Returns the enterprise AllocationInterval, or 10 when that value is blank or the config
     * cannot be loaded; for example, an enterprise value of " 15 " is returned as "15".
     */
    public String getDescription()
    {
      String name = getPeriodicValue("AllocationInterval");
      if(name.trim().equals(""))
        {
          name = "10";
        }
      return name.trim();
    }

    /**
     * Maps a field name, ignoring case, to the matching enterprise getter. Unknown names, and a
     * ConfigException while loading the enterprise config, give the empty string. The node is not
     * consulted here.
     */
    private String getPeriodicValue(String field)
    {
      String value = "";
      StatusRecord defaultPeriodic = null;
      EnterpriseConfig enterpriseDefault = null;
      try
        {
          enterpriseDefault = store.getContext().getConfigFor(store.getSubDir());
          defaultPeriodic = enterpriseDefault;
        }
      catch(ConfigException e)
        {
          return value;
        }
			
      if(field.equalsIgnoreCase("AllocationInterval"))
        {
          value = defaultPeriodic.getDescription();
        }
      else if(field.equalsIgnoreCase("AllocationCount"))
        {
          value = defaultPeriodic.getMinute();
        }
      else if(field.equalsIgnoreCase("PeriodicAllocationInterval"))
        {
          value = defaultPeriodic.getName();
        }
      else if(field.equalsIgnoreCase("PeriodicAllocationDay"))
        {
          value = defaultPeriodic.getDay();
        }
      else if(field.equalsIgnoreCase("PeriodicAllocationTime"))
        {
          value = defaultPeriodic.getHour();
        }
      else if(field.equalsIgnoreCase("PeriodicUsageQueryInterval"))
        {
          value = defaultPeriodic.getStatus();
        }
      else if(field.equalsIgnoreCase("PeriodicUsageQueryDay"))
        {
          value = defaultPeriodic.getAlternateDay();
        }
      else if(field.equalsIgnoreCase("PeriodicUsageQueryTime"))
        {
          value = defaultPeriodic.getAlternateHour();
        }
      return value;
    }
					
    /**
     * Returns the enterprise AllocationCount, or 5 when that value is blank, always trimmed.
     */
    public String getMinute()
    {
      String count = getPeriodicValue("AllocationCount");
      if(count.trim().equals(""))
        {
          count = "5";
        }
      return count.trim();
    }
    
    /**
     * Writes rc as retrycount and rd as retryduration on this module's Periodic element, creating
     * System, Module or Periodic as needed or updating an existing Periodic in place, then saves
     * the document.
     */
    public void setDayAndHour(String rc, String rd) throws ConfigException 
    {
      logger.debug("setting periodic properties. count:" 
                   + rc + " interval: " + rd);
      Element root = document.getDocumentElement();
      NodeList systemNodes = root.getChildNodes();
      Element system = document.createElement("System");	
      system.setAttribute("id", systemId);
      Element module = document.createElement("Module");
      module.setAttribute("id", moduleId);
			
      // periodic retry settings

      Element periodicNode = document.createElement("Periodic");
			
      periodicNode.setAttribute("retrycount", rc);
      periodicNode.setAttribute("retryduration", rd);

      // The new Periodic is first placed under the detached Module, so the two create branches
      // attach the whole chain at once; the append in the third branch moves it out of that
      // detached Module and onto the existing one.
      module.appendChild(periodicNode);

      Node systemNode = store.findSystemNode(systemId);
      if(systemNode == null)
        {
          root.appendChild(system);
          system.appendChild(module);
        }
      else
        {
          Node moduleNode = store.findModuleNode(systemNode, moduleId);
          if(moduleNode == null)
            {
              systemNode.appendChild(module);		
            }
          else
            {
              Node temp = null;
              if((temp = store.findChildByName(moduleNode, "Periodic")) == null)
                {
                  moduleNode.appendChild(periodicNode);                 
                }
              else
                {
                  Element timeGroupElement = (Element)temp;
                  timeGroupElement.setAttribute("retrycount", rc);
                  timeGroupElement.setAttribute("retryduration", rd);
                }
            }
        }	
			
      store.saveDocument(document);
    }
    
    public String getName()
    {
      // Returns the allocation Schedule's interval attribute when that schedule exists, falling
      // back to weekly if the attribute is missing; otherwise the enterprise value, or weekly when
      // that is blank. Values on the enterprise path are returned untrimmed.
      String interval = getPeriodicValue("PeriodicAllocationInterval");
      if(interval.trim().equals(""))
        {
          interval = "weekly";
        }
      if(systemNode == null)
        {
          return interval;
        }
      Node periodic = store.findChildByName(systemNode, "Periodic");
      if(periodic == null)
        {
          return interval;
        }			
      Node schedule = findSchedule(periodic, "allocation");
      if(schedule == null)
        {
          return interval;
        }			
      org.w3c.dom.NamedNodeMap attrs = schedule.getAttributes();

      String intervalString = XMLParser.getAttributeValue(attrs, "interval");
      if(intervalString == null)
        {
          intervalString = "weekly";
        }
      interval = intervalString;			
      return interval.trim();
    }
		
    public String getDay()
    {
      // Same resolution as getName for the allocation day, with sunday as the default both for a
      // blank enterprise value and for a missing day attribute.
      String day = getPeriodicValue("PeriodicAllocationDay");
      if(day.trim().equals(""))
        {
          day = "sunday";
        }
      if(systemNode == null)
        {
          return day;
        }
			
      Node periodic = store.findChildByName(systemNode, "Periodic");
      if(periodic == null)
        {
          return day;
        }			
      Node schedule = findSchedule(periodic, "allocation");
      if(schedule == null)
        {
          return day;
        }			
      org.w3c.dom.NamedNodeMap attrs = schedule.getAttributes();

      String dayString = XMLParser.getAttributeValue(attrs, "day");
      if(dayString == null)
        {
          dayString = "sunday";
        }
      day = dayString;		
      return day.trim();
    }
		
    public String getHour()
    {
      // Has no hard-coded default: the enterprise PeriodicAllocationTime is overridden by the
      // allocation Schedule's time attribute, which is empty when missing.
      String time = getPeriodicValue("PeriodicAllocationTime");
			
      if(systemNode == null)
        {
          return time;
        }
			
      Node periodic = store.findChildByName(systemNode, "Periodic");
      if(periodic == null)
        {
          return time;
        }			
      Node schedule = findSchedule(periodic, "allocation");
      if(schedule == null)
        {
          return time;
        }			
      org.w3c.dom.NamedNodeMap attrs = schedule.getAttributes();

      String timeString = XMLParser.getAttributeValue(attrs, "time");
      if(timeString == null)
        {
          timeString = "";
        }
      time = timeString;		
      return time.trim();
    }
			
    public void setResult(String interval, String day, String time) throws ConfigException 
    {
      // Stores the allocation schedule; setSchedule creates or updates it.
      setSchedule("allocation", interval, day, time);
    }
			
    public String getStatus()
    {
      // Usage-query interval: the enterprise value, overridden by the usagequery Schedule's
      // interval attribute, which is empty when missing; there is no hard-coded default.
      String interval = getPeriodicValue("PeriodicUsageQueryInterval");			
      if(systemNode == null)
        {
          return interval;
        }
      Node periodic = store.findChildByName(systemNode, "Periodic");
      if(periodic == null)
        {
          return interval;
        }			
      Node schedule = findSchedule(periodic, "usagequery");
      if(schedule == null)
        {
          return interval;
        }			
      org.w3c.dom.NamedNodeMap attrs = schedule.getAttributes();

      String intervalString = XMLParser.getAttributeValue(attrs, "interval");
      if(intervalString == null)
        {
          intervalString = "";
        }
      interval = intervalString;			
      return interval.trim();
    }
		
    public String getAlternateDay()
    {
      // Usage-query day, resolved the same way as getStatus but from the day attribute.
      String day = getPeriodicValue("PeriodicUsageQueryDay");
			
      if(systemNode == null)
        {
          return day;
        }
			
      Node periodic = store.findChildByName(systemNode, "Periodic");
      if(periodic == null)
        {
          return day;
        }			
      Node schedule = findSchedule(periodic, "usagequery");
      if(schedule == null)
        {
          return day;
        }			
      org.w3c.dom.NamedNodeMap attrs = schedule.getAttributes();

      String dayString = XMLParser.getAttributeValue(attrs, "day");
      if(dayString == null)
        {
          dayString = "";
        }
      day = dayString;		
      return day.trim();
    }
		
    public String getAlternateHour()
    {
      // Usage-query time, resolved the same way as getStatus but from the time attribute.
      String time = getPeriodicValue("PeriodicUsageQueryTime");
			
      if(systemNode == null)
        {
          return time;
        }
			
      Node periodic = store.findChildByName(systemNode, "Periodic");
      if(periodic == null)
        {
          return time;
        }			

      Node schedule = findSchedule(periodic, "usagequery");
      if(schedule == null)
        {
          return time;
        }			
      org.w3c.dom.NamedNodeMap attrs = schedule.getAttributes();

      String timeString = XMLParser.getAttributeValue(attrs, "time");
      if(timeString == null)
        {
          timeString = "";
        }
      time = timeString;		
      return time.trim();
    }
			
    public void setAlternateResult(String interval, String day, String time) throws ConfigException 
    {
      // Stores the usage-query schedule through setSchedule, under type usagequery.
      setSchedule("usagequery", interval, day, time);
    }
		
    private Node findSchedule(Node periodic, String type)
    {
      // Returns the first Schedule child whose type attribute matches type, ignoring case and
      // surrounding spaces; null when periodic is null, has no children, or has no match.
      if(periodic == null)
        {
          return null;
        }
      NodeList scheduleNodes = periodic.getChildNodes();
      if(scheduleNodes.getLength() < 1)
        {
          return null;
        }
      for(int k = 0; k < scheduleNodes.getLength(); k++)
        {
          Node scheduleNode = scheduleNodes.item(k);
          String scheduleNodeName = scheduleNode.getNodeName();
				
          if(scheduleNodeName.trim().equalsIgnoreCase("Schedule"))
            {
              org.w3c.dom.NamedNodeMap attrs = scheduleNode.getAttributes();
					
              String tempType = XMLParser.getAttributeValue(attrs, "type");
              if(tempType.trim().equalsIgnoreCase(type.trim()))
                {
                  return scheduleNode;
                }
            }
        }
      return null;
    }
			
    /**
     * Creates or updates the Schedule of the given type under System/Module/Periodic, building
     * each missing level. For example, setResult("weekly", "sunday", T) on a module whose Periodic
     * already holds only a usagequery Schedule appends a second Schedule with type allocation;
     * repeating the call then rewrites that schedule's four attributes.
     */
    private void setSchedule(String type, String interval, String day, String time) throws ConfigException 
    {
      logger.debug("setting periodic schedule. type: " + type + " interval: "
                   + interval + " day: " + day + " time: " + time);
              
      Element root = document.getDocumentElement();
      NodeList systemNodes = root.getChildNodes();
      Element system = document.createElement("System");	
      system.setAttribute("id", systemId);
      Element module = document.createElement("Module");
      module.setAttribute("id", moduleId);
      Element periodic = document.createElement("Periodic");
      Element schedule = document.createElement("Schedule");

      schedule.setAttribute("type", type);
      schedule.setAttribute("interval", interval);
      schedule.setAttribute("day", day);
      schedule.setAttribute("time", time);

      Node systemNode = store.findSystemNode(systemId);
      if(systemNode == null)
        {
          root.appendChild(system);
          system.appendChild(module);
          module.appendChild(periodic);
          periodic.appendChild(schedule);
        }
      else
        {
          Node moduleNode = store.findModuleNode(systemNode, moduleId);
          if(moduleNode == null)
            {
              systemNode.appendChild(module);
              module.appendChild(periodic);
              periodic.appendChild(schedule);
            }
          else
            {
              Node temp = null;
              if((temp = store.findChildByName(moduleNode, "Periodic")) == null)
                {
                  moduleNode.appendChild(periodic);
                  periodic.appendChild(schedule);
                }
              else
                {
                  Node scheduleNode = findSchedule(temp, type);
                  if(scheduleNode == null)
                    {
                      temp.appendChild(schedule);
                    }
                  else
                    {
                      Element timeGroupElement = (Element)scheduleNode;
                      timeGroupElement.setAttribute("type", type);
                      timeGroupElement.setAttribute("interval", interval);
                      timeGroupElement.setAttribute("day", day);
                      timeGroupElement.setAttribute("time", time);
                    }
                }
            }
        }	
			
      // Each schedule write saves the whole document on its own, so setResult followed by
      // setAlternateResult saves twice.
      store.saveDocument(document);
    }
	  }

  // LoginCredentials
  class LoginCredentials implements ConfigOperations
  {
    /**
     * Values as read from the node or the enterprise config; when they come from readLogin, the
     * password is the decoded form where decoding succeeded.
     */
    private String username = null;
    private String password = null;
    private String type = null;

    LoginCredentials(String username, String password, String type)
    {
      this.username = username;
      this.password = password;
      this.type = type;
    }

    public String getStatus2()
    {
      return username;
    }

    public String getModule()
    {
      return password;
    }

    /**
     * Writes a Login element holding the username, the Base64 of the password's UTF-8 bytes and
     * the type, creating missing levels or updating an existing Login in place. It then saves and
     * copies the type, username and encoded password to the module record. This instance's own
     * fields are not changed.
     */
    public void writeStatus(String username, String password, String type) throws ConfigException
    {
      logger.debug("setting default login for module: "
                  + moduleId + " for user: " + username);

      Element root = document.getDocumentElement();
      Element system = document.createElement("System");	
      system.setAttribute("id", systemId);
      Element module = document.createElement("Module");
      module.setAttribute("id", moduleId);
			
      // always update the default login 

      Element loginNode = document.createElement("Login");

      loginNode.setAttribute("username", username);

      // Encode password

      String passText = password;
      // A null password is stored as the Base64 of no bytes, which is an empty attribute value.
      if (passText == null)
        {
          passText = "";
        }

      try
        {
          // UTF8 is a charset alias every Java platform must support, so the encoded form is what
          // normally gets written.
          passText = Base64.getEncoder().encodeToString(passText.getBytes("UTF8"));
        }

      catch(UnsupportedEncodingException e)
        {
          logger.error( "UnsupportedEncodingException setDefaultLogin e="
                           + e);
        }

      loginNode.setAttribute("password", passText);
			
      loginNode.setAttribute("type", type);

      // Same detached-Module pattern as setDayAndHour: the create branches attach the whole chain,
      // and the third branch moves the Login out of it.
      module.appendChild(loginNode);
			
      Node systemNode = store.findSystemNode(systemId);
      if(systemNode == null)
        {
          root.appendChild(system);
          system.appendChild(module);
        }
      else
        {
          Node moduleNode = store.findModuleNode(systemNode, moduleId);
          if(moduleNode == null)
            {
              systemNode.appendChild(module);						
            }
          else
            {
              Node temp = null;
              if((temp = store.findChildByName(moduleNode, "Login")) == null)
                {
                  moduleNode.appendChild(loginNode);
                }
              else
                {
                  // An existing Login is updated in place, so only the first Login child is ever
                  // changed.
                  Element loginElement = (Element)temp;
                  loginElement.setAttribute("username", username);
                  loginElement.setAttribute("password", passText);
                  loginElement.setAttribute("type", type);
                }
            }
        }	
			
      store.saveDocument(document);
      // The record update happens after the save and is skipped when no record was found; the
      // record receives the encoded password, not the one passed in.
      if (moduleRecord == null)
        return ;
      moduleRecord.setDisplayName(type);
      moduleRecord.setDescription(username);
      moduleRecord.setType(passText);
    }

    public void writeEntry(String username, String password) throws ConfigException
    {
      // Same as writeStatus with an empty type.
      writeStatus(username, password, "");
    }
		
    public String getType()
    {
      return type;
    }
			
  }
		
  private LoginCredentials readLogin()
  {
    // Takes the first element child named Login (case-insensitive) and builds credentials from its
    // username, decoded password and type, turning each missing attribute into the empty string.
    // No such child, or no node, gives null, so getSchedule falls back to the enterprise login. A
    // password that is not valid Base64 is logged and kept as stored.
    String userName = null;
    String password = null;
    String descrip = null;

    if(systemNode == null)
      {
        return null;
      }

    NodeList nodes = systemNode.getChildNodes();
    int n = nodes.getLength();
    for(int i = 0; i < n; i++)
      {
        Node node = nodes.item(i);
        String nodeName = node.getNodeName();
        if(nodeName.trim().equalsIgnoreCase("Login") && 
           node.getNodeType() == Node.ELEMENT_NODE)
          {
            org.w3c.dom.NamedNodeMap attrs = node.getAttributes();
            String tempUsername = XMLParser.getAttributeValue(attrs, "username");
            if(tempUsername != null)
              {
                tempUsername.trim();
              }
            else
              {
                tempUsername = "";
              }
            userName = tempUsername;
            String tempPassword = XMLParser.getAttributeValue(attrs, "password");
            if(tempPassword != null)
              {
                tempPassword.trim();
              }
            else
              {
                tempPassword = "";
              }
            password = tempPassword;
            try
            {
               password = new String(Base64.getDecoder().decode(tempPassword));
            }
            catch(IllegalArgumentException e)
            {
               logger.error("Error while decoding password e="+e);
            }
            String tempDescrip = XMLParser.getAttributeValue(attrs, "type");
            if(tempDescrip != null)
              {
                tempDescrip.trim();
              }
            else
              {
                tempDescrip = "";
              }
            descrip = tempDescrip;
            break;
          }
      }
    // Both values are set together whenever a Login element is found, so this test separates found
    // from not found.
    if(userName != null && password != null)
      {
        return new LoginCredentials(userName, password, descrip);
      }
    else
      {
        return null;
      }
  }

  private LoginCredentials readEnterpriseLogin() throws ConfigException
  {
    // Builds credentials directly from the enterprise config for the store's sub-directory,
    // passing its values without decoding; a ConfigException propagates to getSchedule, which
    // turns it into null.
    EnterpriseConfig enterprise = store.getContext().getConfigFor(store.getSubDir());
    return new LoginCredentials(enterprise.getStatus2(), enterprise.getModule(),
                                enterprise.getType());
  }
}
