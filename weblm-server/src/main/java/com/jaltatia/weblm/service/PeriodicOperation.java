/*
 * Keeps a per-product XML store of the latest outcome of periodic license allocation and usage
 * query runs, with one record per system and module. openLicenseAllocation and openUsageQuery
 * first check the system and module against the MasterProduct. They then build a PeriodicRecord
 * that finds or creates the path root > LicenseAllocation or UsageQuery > System[id] > Module[id].
 * A record reads and writes Success and Failed child elements, each with status, date, time and
 * message attributes, and addEntry saves the whole document after each write. removeSystem and
 * removeModule prune the same tree and save, logging save errors rather than throwing them.
 */
package com.jaltatia.weblm.service;

import com.jaltatia.weblm.config.XMLParser;
import com.jaltatia.weblm.config.XmlConfigStore;
import com.jaltatia.weblm.product.MasterProduct;
import com.jaltatia.weblm.product.Module;
import com.jaltatia.weblm.product.WebLMSystem;
import com.jaltatia.weblm.util.WebLMServerConfigMgr;
import com.jaltatia.weblm.util.WebLMUtils;

import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PeriodicOperation extends XmlConfigStore 
{
	   /**
	    * Config directory read once at class load and passed to XmlConfigStore as the location of
	    * the store for every instance.
	    */
	   private static String configKey = WebLMServerConfigMgr.getWebLMServerConfig().getConfigDir();
	   
       /**
        * Document element of the inherited document, set in the constructor; every lookup and
        * append in this class starts from here.
        */
       Element root = null;
       
       /**
        * Product whose systems and modules decide, in isValidSystem, whether a record may be
        * opened.
        */
       MasterProduct product = null;
      
       /**
        * Status record of one module of a system, kept under a LicenseAllocation
        * or UsageQuery element.
        */
       class PeriodicRecord implements ScheduleRecord 
       {
               /**
                * Module element this record reads and writes; the constructor always leaves it
                * set, creating the element if it is absent.
                */
               Element moduleNode = null;
               
               /**
                * Name of the section element, LicenseAllocation or UsageQuery, as passed by the
                * open methods.
                */
               String allocationType = null;
               
               /**
                * Walks root > section > System > Module, creating each missing level. New elements
                * are appended and then looked up again by name and attribute, and the match
                * ignores case: a stored id "S1" is reused for sysId "s1" instead of adding a
                * second System. Nothing is saved here; created nodes reach disk only on the next
                * saveDocument call, such as the one in addEntry.
                */
               PeriodicRecord(String sysId, String modId, String type) throws Exception 
               {
                       allocationType = type;
                       // getElementsByTagName searches all descendants of root, so an existing
                       // section at any depth counts and no second one is added; item(0) below
                       // then takes the first one in document order.
                       if (root.getElementsByTagName(allocationType).getLength() < 1) 
                       {
                               appendChildElement(root, allocationType, null, null);
                       }
                       Node allocationNode = root.getElementsByTagName(allocationType).item(0);
                       // findSystemNode matches any element child by its id attribute, whatever
                       // its tag name.
                       Node sysNode = findSystemNode(allocationNode, sysId);
                       if (sysNode == null) 
                       {
                               appendChildElement((Element) allocationNode, "System", "id", sysId);
                               sysNode = findChildByAttribute(allocationNode, "System", "id", sysId);
                       }
                       moduleNode = findChildByAttribute(sysNode, "Module", "id", modId);
                       if (moduleNode == null) 
                       {
                               appendChildElement((Element) sysNode, "Module", "id", modId);
                               moduleNode = findChildByAttribute(sysNode, "Module", "id", modId);
                       }
               }
               
               
               /**
                * Returns the status attribute of the Failed child if there is one, else of the
                * Success child, else an empty string; a missing attribute also gives an empty
                * string. addEntry keeps a Failed entry until a later success removes it, so a
                * failure is reported for as long as it is stored.
                */
               public String getDescription() 
               {
            	   	   String desc = "";
                       Node node = findFailedNode();
                       if (node == null) {
                               node = findSuccessNode();
                               if (node == null) {
                                       return desc;
                               }
                               desc = XMLParser.getAttributeValue(node.getAttributes(), "status");
                               if (desc != null) desc.trim();
                               else desc = "";
                               return desc;
                       }
                       desc = XMLParser.getAttributeValue(node.getAttributes(), "status");
                       if (desc != null) desc.trim();
                       else desc = "";
                       return desc;
               }
               
               public String getSystemId() 
               {
                       return null;
               }
               
               public String getModuleId() 
               {
                       return null;
               }
               
               public String getType() 
               {
                       return null;
               }
               
               
               public String getRecipient() 
               {
                       return null;
               }
               
               /**
                * Uses getElementsByTagName, which counts descendants at any depth, and takes a
                * Failed element only when exactly one exists, otherwise exactly one Success
                * element; with zero or several of both it returns null. The date and time
                * attributes are joined with a space and parsed by WebLMUtils.stringToDate, and
                * null is returned when either attribute is missing.
                */
               public java.util.Date getStartDate() 
               {
                       java.util.Date javaDate = null;
                       Element node = null;
                       String str = null;
                       NodeList list = moduleNode.getElementsByTagName("Failed");
                       if (list.getLength() != 1) {
                               list = moduleNode.getElementsByTagName("Success");
                               if (list.getLength() != 1) {
                                       return javaDate;
                               }
                               node = (Element) list.item(0);
                       }
                       else {
                               node = (Element) list.item(0);
                       }
                       NamedNodeMap attrList = node.getAttributes();
                       String date = XMLParser.getAttributeValue(attrList, "date");
                       String time = XMLParser.getAttributeValue(attrList, "time");
                       if ((date != null) && (time != null)) {
                               str = date + " " + time;
                               javaDate = WebLMUtils.stringToDate(str);
                       }
                       return javaDate;
               }
               
               /**
                * Same lookup as getStartDate but for Success only, so a module whose latest
                * outcome is a failure still reports the time of its last success, or null if it
                * has none.
                */
               public java.util.Date getEndDate() 
               {
                       java.util.Date javaDate = null;
                       NodeList list = moduleNode.getElementsByTagName("Success");
                       if (list.getLength() != 1) {
                               return javaDate;
                       }
                       NamedNodeMap attrList = ((Element) list.item(0)).getAttributes();
                       String date = XMLParser.getAttributeValue(attrList, "date");
                       String time = XMLParser.getAttributeValue(attrList, "time");
                       if ((date != null) && (time != null)) {
                               String str = date + " " + time;
                               javaDate = WebLMUtils.stringToDate(str);
                       }
                       return javaDate;
               }
               
               /**
                * Returns the message attribute, with the same Failed-before-Success preference and
                * empty-string fallback as getDescription.
                */
               public String getSchedule() 
               {
                       String msg = "";
                       Node node = findFailedNode();
                       if (node == null) {
                               node = findSuccessNode();
                               if (node == null) {
                                       return msg;
                               }
                               msg = XMLParser.getAttributeValue(node.getAttributes(), "message");
                               if (msg != null) msg.trim();
                               else msg = "";
                               return msg;
                       }
                       msg = XMLParser.getAttributeValue(node.getAttributes(), "message");
                       if (msg != null) msg.trim();
                       else msg = "";
                       return msg;
               }
               
               
               /**
                * Records one run outcome for this module and saves the whole document. Null
                * arguments become empty strings, so every attribute is written. A status equal to
                * "Success", ignoring case and surrounding spaces, removes any Failed child and
                * updates or adds the Success child. Any other status, including an empty one,
                * updates or adds the Failed child and leaves an existing Success untouched. So
                * after a success followed by a failure the module holds both, and the getters that
                * prefer Failed report the failure. The lock is this record instance.
                */
               public synchronized void addEntry(
                                                 String status, String msg,
                                                 String date, String time
                                                 ) throws ConfigException 
               {
                       if (status == null) {
                               status = "";
                       }
                       if (msg == null) {
                               msg = "";
                       }
                       if (date == null) {
                               date = "";
                       }
                       if (time == null) {
                               time = "";
                       }
                       logger.debug("setting periodic allocation status." +
                                        " status:" + status +
                                        " date: " + date +
                                        " time: " + time);
                       logger.debug("Status Message: " + msg);
                       org.w3c.dom.Element element = null;
                       try 
                       {
                               // The new element is built before knowing whether it is needed; it
                               // is attached only when no element of its kind exists, otherwise
                               // the existing one is overwritten in place so repeated calls add no
                               // further elements.
                               if (status.trim().equalsIgnoreCase("Success"))
                                       element = document.createElement("Success");
                               else
                                       element = document.createElement("Failed");
                               element.setAttribute("status", status);
                               element.setAttribute("date", date);
                               element.setAttribute("time", time);
                               element.setAttribute("message", msg);
                               org.w3c.dom.Node elemSuccess = findSuccessNode();
                               org.w3c.dom.Node elemFail = findFailedNode();
                               if (status.trim().equalsIgnoreCase("Success")) 
                               {
                                       if (elemFail != null) 
                                       {
                                               moduleNode.removeChild(elemFail);
                                       }
                                       if (elemSuccess == null) 
                                       {
                                               moduleNode.appendChild(element);
                                       }
                                       else 
                                       {
                                               org.w3c.dom.Element existingElement = (org.w3c.dom.Element) elemSuccess;
                                               existingElement.setAttribute("status", status);
                                               existingElement.setAttribute("date", date);
                                               existingElement.setAttribute("time", time);
                                               existingElement.setAttribute("message", msg);
                                       }
                               }
                               else 
                               {
                                       if (elemFail == null) 
                                       {
                                               moduleNode.appendChild(element);
                                       }
                                       else 
                                       {
                                               org.w3c.dom.Element existingElement = (org.w3c.dom.Element) elemFail;
                                               existingElement.setAttribute("status", status);
                                               existingElement.setAttribute("date", date);
                                               existingElement.setAttribute("time", time);
                                               existingElement.setAttribute("message", msg);
                                       }
                               }
                       }
                       catch (org.w3c.dom.DOMException ex) 
                       {
                               // DOM errors are rethrown as ConfigException, and the save below is
                               // then skipped, so any change already made to the document is not
                               // written.
                               throw new ConfigException("Failed to set Status. Error = " + ex);
                       }
                       saveDocument(document);
               }
               
               
               /**
                * Scans only the direct children of moduleNode, unlike the getters that use
                * getElementsByTagName, and returns the first whose tag name is Failed, ignoring
                * case and spaces, or null.
                */
               private Node findFailedNode() 
               {
                       Node ret = null;
                       NodeList list = moduleNode.getChildNodes();
                       if (list.getLength() < 1) {
                               return ret;
                       }
                       for (int i=0; i<list.getLength(); i++) {
                               Node node = list.item(i);
                               String name = node.getNodeName();
                               if (name.trim().equalsIgnoreCase("Failed")) {
                                       return node;
                               }
                       }
                       return null;
               }

               
               /**
                * Direct-child scan like findFailedNode, returning the first Success element, or
                * null.
                */
               private Node findSuccessNode() 
               {
                       Node ret = null;
                       NodeList list = moduleNode.getChildNodes();
                       if (list.getLength() < 1) {
                               return ret;
                       }
                       for (int i=0; i<list.getLength(); i++) {
                               Node node = list.item(i);
                               String name = node.getNodeName();
                               if (name.trim().equalsIgnoreCase("Success")) {
                                       return node;
                               }
                       }
                       return null;
               }
       }
       
       
       
       
       /**
        * Loads or creates the PeriodicOperation store for this product's name under the config
        * directory through XmlConfigStore, then caches its root; the product is kept to validate
        * later open calls.
        */
       public PeriodicOperation(MasterProduct product) throws Exception 
       {
    	   super("PeriodicOperation", configKey, product.getProductName());
           root = document.getDocumentElement();
           this.product = product;
       }
      
       
       /**
        * Logs and returns null when the product has no such system or the system has no such
        * module, so callers must check for null. Otherwise it returns a record under the
        * LicenseAllocation section, creating any missing nodes.
        */
       public ScheduleRecord openLicenseAllocation(String sysId, String modId) throws Exception 
       {
               if (!isValidSystem(sysId, modId)) {
                       logger.writeLine("System parameters are not valid" +
                                   " (No such system). SID:" + sysId +
                                   " MID:" + modId);
                       return null;
               }
               return new PeriodicRecord(sysId, modId, "LicenseAllocation");
       }
      
       
       /**
        * Same as openLicenseAllocation, but for the UsageQuery section.
        */
       public ScheduleRecord openUsageQuery(String sysId, String modId) throws Exception 
       {
               if (!isValidSystem(sysId, modId)) {
        	       	   logger.writeLine("System parameters are not valid" + 
        	       			   			" (No such system). SID:" + sysId +
        	       			   			" MID:" + modId);
        	       	   return null;
               }
               return new PeriodicRecord(sysId, modId, "UsageQuery");
       }
      
       
       /**
        * Removes the System element with this id from the first LicenseAllocation section and then
        * from the first UsageQuery section, and saves even when nothing was removed. A save
        * failure is logged, not thrown, so callers cannot tell that the document was not written.
        */
       public void removeSystem(String sysId) 
       {
               String sid = null;
               org.w3c.dom.Element elem = null;
               int i = 0;
               // i is 0 for LicenseAllocation and 1 for UsageQuery; continue jumps to the while
               // test, so the loop still runs exactly twice.
               do {
                       if (root != null) {
                               NodeList list = null;
                               if (i == 0) {
                                       list = root.getElementsByTagName("LicenseAllocation");
                               }
                               else {
                                       list = root.getElementsByTagName("UsageQuery");
                               }
                               if (list.getLength() > 0) 
                               {
                                       elem = (org.w3c.dom.Element) list.item(0);
                               }
                       }
                       if (elem == null) 
                       {
                               continue;
                       }
                       // findSystemNode compares ids trimmed and ignoring case, so "S1 " here
                       // removes a stored "s1".
                       Element systemNode = (Element) findSystemNode(elem, sysId);
                       if (systemNode != null) 
                       {
                               elem.removeChild(systemNode);
                               systemNode = null;
                       }
               } while (++i < 2);
               try 
               {
                       saveDocument(document);
               }
               catch (ConfigException e) 
               {
            	       logger.writeLine("ConfigException occured when saving data after deleting systems from PeriodicOperation.xml - " +
            	    		            e.getMessage());
               }
       }
      
       
       /**
        * Removes the Module element for modId from the given system in the LicenseAllocation
        * section; the UsageQuery section is not searched. It saves and logs a save failure the
        * same way removeSystem does.
        */
       public void removeModule(String sysId, String modId) 
       {
               Element systemNode = null;
               org.w3c.dom.Element elem = null;
               if (root != null) {
                       NodeList list = root.getElementsByTagName("LicenseAllocation");
                       if (list.getLength() > 0) {
                               elem = (Element) list.item(0);
                       }
                       if (elem != null) {
                        	systemNode = (Element) findSystemNode(elem, sysId);
                       }
                       if (systemNode != null) {
                               Element mnode = (Element) findModuleNode(systemNode, modId);
                               if (mnode != null) {
                                       systemNode.removeChild(mnode);
                                       mnode = null;
                               }
                       }
               }
               try 
               {
            	   saveDocument(document);
               }
               catch (ConfigException e) 
               {
            	   logger.writeLine("ConfigException occured when saving data after deleting modules from PeriodicOperation.xml - "
            			   + e.getMessage());
               }
       }
      
       
       /**
        * instanceof is false for null, so an unknown system or module gives false without a
        * separate null check.
        */
       private boolean isValidSystem(String sysId, String modId) 
       {
               WebLMSystem webSys = product.getSystem(sysId);
               if (!(webSys instanceof WebLMSystem)) {
                       return false;
               }
               Object modDef = webSys.getModule(modId);
               if (!(modDef instanceof Module)) {
                       return false;
               }
               return true;
       }
      
       
       /**
        * Returns the first element child whose id attribute, trimmed, equals the trimmed sysId
        * ignoring case. The tag name is not checked, and text nodes are skipped by the node type
        * test.
        */
       private Node findSystemNode(Node node, String sysId) 
       {
               org.w3c.dom.Node ret = null;
               NodeList list = node.getChildNodes();
               if (list.getLength() < 1) {
                       return ret;
               }
               for (int i=0; i<list.getLength(); i++) {
                       org.w3c.dom.Node currNode = list.item(i);
                       int nodeType = currNode.getNodeType();
                       if (nodeType == Node.ELEMENT_NODE) {
                               NamedNodeMap map = currNode.getAttributes();
                               String id = XMLParser.getAttributeValue(map, "id");
                               if (id != null && id.trim().equalsIgnoreCase(sysId.trim())) {
                                       return currNode;
                               }
                       }
               }
               return null;
       }
       
       
       /**
        * Finds the child with the given id; returns null when the node has no children.
        */
       private Node findModuleNode(Node node, String modId) 
       {
               Node ret = null;
               // A null node, as when the system lookup failed, gives null.
               if (node == null) 
               {
                       return ret;
               }
               NodeList list = node.getChildNodes();
               if (list.getLength() < 1) {
                       return ret;
               }
               for (int i=0; i<list.getLength(); i++) {
                       Node currNode = list.item(i);
                       String id = XMLParser.getAttributeValue(currNode.getAttributes(), "id");
                       // The id is compared trimmed and ignoring case, so "M1 " matches "m1".
                       if (id != null && id.trim().equalsIgnoreCase(modId.trim())) {
                               return currNode;
                       }
               }
               return null;
       }
       
 
       /**
        * Creates childName from the inherited document and appends it as the last child of parent.
        * The attribute is set only when attrName is not null; the section element is created this
        * way with no attribute.
        */
       private void appendChildElement(Element parent, String childName,
                       				   String attrName, String attrValue) throws Exception 
       {
    	   Element child = document.createElement(childName);
    	   parent.appendChild(child);
           if (attrName != null) child.setAttribute(attrName, attrValue);
       }
      
       
       /**
        * Returns the first direct child whose tag name matches elementName (trimmed, ignoring
        * case) and whose attribute equals the trimmed attrValue, ignoring case. The stored
        * attribute value is not trimmed, so a stored " S1" does not match "S1". Returns null when
        * nothing matches.
        */
       private Element findChildByAttribute(Node parent, String elementName, String attrName, String attrValue) 
       {
    	   Element ret = null;
    	   NodeList list = parent.getChildNodes();
    	   for (int i=0; i<list.getLength(); i++) 
    	   {
    		   Node node = list.item(i);
    		   if (node.getNodeName().trim().equalsIgnoreCase(elementName.trim())) 
    		   {
    			   NamedNodeMap attrList = node.getAttributes();
    			   String id = XMLParser.getAttributeValue(attrList, attrName);
    			   if (id != null && id.equalsIgnoreCase(attrValue.trim())) 
    			   {
    				   ret = (Element) node;
    				   return ret;
    			   }
    		   }
    	   }
    	   return ret;
       }
}
