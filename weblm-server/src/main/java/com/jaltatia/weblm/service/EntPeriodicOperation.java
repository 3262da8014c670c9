/*
 * Keeps, for each system, the last result of two periodic operations, license allocation and usage
 * query, in an XML document loaded by the XmlConfigStore superclass. licenseAllocation and
 * usageQuery first check that the product's usage history knows the system. They then return a
 * SystemOperation, which finds or creates the operation element under the root and a System child
 * with the matching id. That record reads and writes Success and Failed children of its System
 * element and saves the whole shared document after each write. removeSystem deletes a system's
 * entries under both operation elements and saves.
 */
package com.jaltatia.weblm.service;

import com.jaltatia.weblm.config.XMLParser;
import com.jaltatia.weblm.config.XmlConfigStore;
import com.jaltatia.weblm.product.EnterpriseProduct;
import com.jaltatia.weblm.util.WebLMServerConfigMgr;
import com.jaltatia.weblm.util.WebLMUtils;

import java.util.Date;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class EntPeriodicOperation extends XmlConfigStore
{

   /**
    * Resolved once when the class loads, then passed with each product's config directory to the
    * superclass, which loads the document.
    */
   private static final String configFile = WebLMServerConfigMgr.getWebLMServerConfig().getPeriodicOperationFile();

   /**
    * Cached document element; SystemOperation finds or creates its operation elements directly
    * under it.
    */
   private Element root = null;

   private EnterpriseProduct sysConfig = null;

   public EntPeriodicOperation(final EnterpriseProduct sysConfig) throws Exception
   {
      super("EntPeriodicOperation", configFile, sysConfig.getConfigDirectory());
      // The inherited document is read here, so the superclass constructor must already have
      // loaded it.
      root = document.getDocumentElement();
      this.sysConfig = sysConfig;
   }

   /**
    * Returns null, and only logs, when the system is unknown. A System element created here under
    * LicenseAllocation stays in memory until something saves the document, for example the
    * record's addEntry.
    */
   public final ScheduleRecord licenseAllocation(final String systemId) throws Exception
   {
      if (!systemExists(systemId))
      {
         logger.error("System parameters are not valid (No such system). SID:" + systemId);
         return null;
      }

      return new SystemOperation(systemId, "LicenseAllocation");
   }

   /**
    * Same as licenseAllocation, but bound to the UsageQuery element.
    */
   public final ScheduleRecord usageQuery(final String systemId) throws Exception
   {
      if (!systemExists(systemId))
      {
         logger.error("System parameters are not valid (No such system). SID:" + systemId);
         return null;
      }

      return new SystemOperation(systemId, "UsageQuery");
   }

   public final void removeSystem(final String systemId)
   {
      Element parent = null;
      Element toBeDeleted = null;

      // Two passes: j == 0 searches LicenseAllocation and j == 1 searches UsageQuery.
      for (int j = 0; j < 2; j++)
      {
         if (root != null)
         {
            NodeList nl = null;
            if (j == 0)
            {
               nl = root.getElementsByTagName("LicenseAllocation");
            }
            else
            // j==1
            {
               nl = root.getElementsByTagName("UsageQuery");
            }

            if (nl.getLength() > 0)
            {
               // Only the first element with the operation tag is searched; any further ones are
               // ignored.
               parent = (Element) nl.item(0);
            }
         }

         if (parent != null)
         {
            // Matches the id trimmed and case-insensitively, so at most one System element is
            // removed per pass.
            toBeDeleted = (Element) findSystemNode(parent, systemId);
            if (toBeDeleted != null)
            {
               parent.removeChild(toBeDeleted);
               toBeDeleted = null;
            }
         }
      }

      // The document is saved even if nothing was removed. A save failure is logged and not passed
      // on, so the caller cannot tell it failed.
      try
      {
         saveDocument(document);
      }
      catch (ConfigException e)
      {
         logger.error("ConfigException occured when saving data after deleting systems "
               + "from EntPeriodicOperation.xml - " + e.getMessage());
      }
   }

   /**
    * Counts a system as present only when the usage history returns one whose sid equals the
    * argument exactly, case included. A ConfigException from the lookup is treated as "not
    * present".
    */
   private final boolean systemExists(final String sid)
   {

      boolean flag = true;
      EntSystem system = null;
      try
      {
         system = sysConfig.getUsageHistory().getSystem(sid);
         if (system == null)
         {
            flag = false;
         }
         else
         {
            if (!system.getSid().equals(sid))
            {
               flag = false;
            }
         }
      }
      catch (ConfigException e)
      {
         flag = false;
      }

      return flag;
   }

   /**
    * Scans only direct element children and compares their "id" attribute with sid, both trimmed
    * and case-insensitively. For example, id " ABC " matches sid "abc". Returns the first match,
    * or null.
    */
   private final Node findSystemNode(final Node parent, final String sid)
   {
      NodeList children = parent.getChildNodes();
      Node node = null;
      Node foundNode = null;

      for (int iCount = 0; iCount < children.getLength(); ++iCount)
      {
         node = children.item(iCount);

         if (node.getNodeType() == Node.ELEMENT_NODE)
         {
            String attr = XMLParser.getAttributeValue(node.getAttributes(), "id");
            if (attr != null)
            {
               if (attr.trim().equalsIgnoreCase(sid.trim()))
               {
                  foundNode = node;
                  break;
               }
            }
         }
      }
      return (foundNode);
   }

   /**
    * Creates the element in this store's document and attaches it before setting the attribute.
    * With a null attr, no attribute is set and value is ignored.
    */
   private Element appendElement(final Element parent, final String tag, final String attr,
         final String value) throws Exception
   {
      Element newElement = document.createElement(tag);
      parent.appendChild(newElement);
      if (attr != null)
      {
         newElement.setAttribute(attr, value);
      }

      return newElement;
   }

   /**
    * Matches on node name (trimmed, case-insensitive), so text nodes never match. The attribute
    * value is compared untrimmed against the trimmed value, case-insensitively. Returns the first
    * match or null.
    */
   private Element findElement(final Node parent, final String tag, final String attr,
         final String value)
   {
      Node node = null;
      NodeList children = parent.getChildNodes();
      Node foundNode = null;

      for (int iCount = 0; iCount < children.getLength(); ++iCount)
      {
         node = children.item(iCount);

         if (node.getNodeName().trim().equalsIgnoreCase(tag.trim()))
         {
            String attrVal = XMLParser.getAttributeValue(node.getAttributes(), attr);
            if (attrVal != null)
            {
               if (attrVal.equalsIgnoreCase(value.trim()))
               {
                  foundNode = node;
                  break;
               }
            }
         }
      }
      return ((Element) foundNode);
   }

   /**
    * ScheduleRecord view over one System element under one operation element. addEntry keeps at
    * most one Success and one Failed child: a success clears Failed, while a failure leaves the
    * last Success in place.
    */
   class SystemOperation implements ScheduleRecord
   {

      Element systemElement = null;

      String operationType = null;

      /**
       * Gets or creates the operation element, then gets or creates the System child with this
       * sid. Anything created here is in memory only until the next save.
       */
      SystemOperation(final String sid, final String operation) throws Exception
      {
         operationType = operation;
         Node node = null;
         NodeList nl = root.getElementsByTagName(operationType);

         if (nl.getLength() < 1)
         {
            node = appendElement(root, operationType, null, null);
         }
         else
         {
            node = root.getElementsByTagName(operationType).item(0);
         }

         Node systemNode = findSystemNode(node, sid);
         if (systemNode == null)
         {
            systemElement = appendElement((Element) node, "System", "id", sid);
         }
         else
         {
            systemElement = findElement(node, "System", "id", sid);
         }
      }

      /**
       * A Failed child takes priority over Success. Returns its trimmed status attribute, or ""
       * when neither child exists or the attribute is missing.
       */
      public String getDescription()
      {
         String str = "";
         Node node = getFailedElement();
         if (node == null)
         {
            node = getSuccessElement();
         }
         if (node != null)
         {
            String st = XMLParser.getAttributeValue(node.getAttributes(), "status");
            if (st != null)
            {
               str = st.trim();
            }
         }
         return str;
      }

      /**
       * Uses only Success. getElementsByTagName counts descendants, and anything other than
       * exactly one gives null. The date and time attributes are joined as "D T" and parsed by
       * WebLMUtils.stringToDate.
       */
      public Date getEndDate()
      {
         NodeList nl = systemElement.getElementsByTagName("Success");
         if (nl.getLength() != 1)
         {
            return null;
         }

         Node node = nl.item(0);

         NamedNodeMap namedNodeMap = node.getAttributes();
        
         Date date = null;
         String dateValue = XMLParser.getAttributeValue(namedNodeMap, "date");
         String timeValue = XMLParser.getAttributeValue(namedNodeMap, "time");

         if (dateValue != null && timeValue != null)
         {
            String str = dateValue + " " + timeValue;
            date = WebLMUtils.stringToDate(str);
         }

         return date;
      }

      /**
       * Null arguments become "" and all values are trimmed. Only "Success", in any case, makes a
       * Success element; any other status, for example "Error", goes to Failed with status
       * "Error". Locking is on this record only, while the document is shared with other records.
       * A DOMException becomes a ConfigException.
       */
      public synchronized void addEntry(final String st, final String statusMessage, final String dtStr,
            final String timeStr) throws ConfigException
      {

         String statusType = "";
         if (st != null)
         {
            statusType = st.trim();
         }

         String message = "";
         if (statusMessage != null)
         {
            message = statusMessage.trim();
         }

         String dateStr = "";
         if (dtStr != null)
         {
            dateStr = dtStr.trim();
         }

         String timeString = "";
         if (timeStr != null)
         {
            timeString = timeStr.trim();
         }

         logger.debug("Setting periodic status for operation type: " + operationType + ". status:" + statusType
               + " date: " + dateStr + " time: " + timeString);
         logger.debug("Status Message: " + message);

         Element newStatus = null;
         try
         {
            if (statusType.equalsIgnoreCase("Success"))
            {
               // Built on every call but attached only when no element of that kind exists yet;
               // otherwise it is discarded.
               newStatus = document.createElement("Success");
            }
            else
            {
               newStatus = document.createElement("Failed");
            }

            newStatus.setAttribute("status", statusType);
            newStatus.setAttribute("date", dateStr);
            newStatus.setAttribute("time", timeString);
            newStatus.setAttribute("message", message);

            // Both lookups happen before any removal, so the branch below sees the state before
            // the update.
            Node successElement = getSuccessElement();
            Node failedElement = getFailedElement();
            if (statusType.equalsIgnoreCase("Success"))
            {
               if (failedElement != null)
               {

                  // A success clears the earlier failure, so the Failed-first readers fall back to
                  // the Success entry.
                  systemElement.removeChild(failedElement);
               }

               if (successElement == null)
               {
                  systemElement.appendChild(newStatus);
               }
               else
               {

                  // The existing element is updated in place, which keeps a single Success child
                  // for getEndDate's one-element check.
                  Element e = (Element) successElement;
                  e.setAttribute("status", statusType);
                  e.setAttribute("date", dateStr);
                  e.setAttribute("time", timeString);
                  e.setAttribute("message", message);
               }
            }
            // statusType is "Failed"
            else
            {
               if (failedElement == null)
               {
                  systemElement.appendChild(newStatus);
               }
               else
               {
                  // Updating in place keeps a single Failed child for getStartDate's one-element
                  // check.
                  Element e = (Element) failedElement;
                  e.setAttribute("status", statusType);
                  e.setAttribute("date", dateStr);
                  e.setAttribute("time", timeString);
                  e.setAttribute("message", message);
               }
            }
         }
         catch (DOMException dom)
         {
            throw new ConfigException("Failed to set Status. Error = " + dom);
         }

         // Saves the whole document, which also persists any elements the constructor created.
         saveDocument(document);
      }

      /**
       * Prefers a single Failed descendant, else a single Success descendant, else null. So after
       * a failure this is the failure time, and after a success it equals getEndDate.
       */
      public final Date getStartDate()
      {
         NodeList nl = null;
         Element element = null;

         nl = systemElement.getElementsByTagName("Failed");
         if (nl.getLength() != 1)
         {
            nl = systemElement.getElementsByTagName("Success");
            if (nl.getLength() != 1)
            {
               return null;
            }
            else
            {
               element = (Element) nl.item(0);
            }
         }
         else
         {
            element = (Element) nl.item(0);
         }

         NamedNodeMap namedNodeMap = element.getAttributes();
         

         Date date = null;
         String dateValue = XMLParser.getAttributeValue(namedNodeMap, "date");
         String timeValue = XMLParser.getAttributeValue(namedNodeMap, "time");

         if (dateValue != null && timeValue != null)
         {
            String str = dateValue + " " + timeValue;
            date = WebLMUtils.stringToDate(str);
         }

         return date;
      }

      /**
       * Same Failed-then-Success choice as getDescription, but returns the trimmed message
       * attribute, or "" when neither child exists.
       */
      public final String getSchedule()
      {
         String str = "";
         Node node = getFailedElement();
         if (node == null)
         {
            node = getSuccessElement();
            if (node == null)
            {
               return str;
            }
            else
            {
               String st = XMLParser.getAttributeValue(node.getAttributes(), "message");
               if (st != null)
               {
                  str = st.trim();
               }
               return str;
            }
         }
         else
         {
            String st = XMLParser.getAttributeValue(node.getAttributes(), "message");
            if (st != null)
            {
               str = st.trim();
            }
            return str;
         }
      }

      /**
       * This record and the three getters below hold no recipient, system id, module id or type
       * and return null.
       */
      public String getRecipient()
      {
         return null;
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

      private final Node getFailedElement()
      {
         return findChild("Failed");
      }

      private final Node getSuccessElement()
      {
         return findChild("Success");
      }

      /**
       * Checks direct children only, names trimmed and case-insensitive, and returns the first
       * match or null.
       */
      private Node findChild(final String tag)
      {
         Node node = null;
         Node foundNode = null;
         NodeList children = systemElement.getChildNodes();

         for (int iCount = 0; iCount < children.getLength(); ++iCount)
         {
            node = children.item(iCount);

            if (node.getNodeName().trim().equalsIgnoreCase(tag))
            {
               foundNode = node;
               break;
            }
         }
         return foundNode;
      }
   }

}
