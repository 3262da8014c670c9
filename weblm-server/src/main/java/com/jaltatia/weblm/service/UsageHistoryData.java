/*
 * Keeps a product's feature peak-usage and capacity history in an XML store named UsageHistory.
 * Each feature has one Feature element holding a Usage element with an updatedOn attribute and a
 * Capacity element, each with one text node. Construction first loads stored history into the live
 * LicenseFeature objects, or seeds the file when it has no Feature elements, then writes current
 * values back through saveUsageData. saveUsageData updates or adds an element for every current
 * feature, removes elements for features no longer present, and saves once at the end.
 * updateFeature and saveUsage change only the in-memory document.
 */
package com.jaltatia.weblm.service;

import com.jaltatia.weblm.config.XmlConfigStore;
import com.jaltatia.weblm.product.LicenseFeature;
import com.jaltatia.weblm.util.WebLMServerConfigMgr;
import com.jaltatia.weblm.util.WebLMUtils;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class provides access to the feature usage history - peak usage and capacity
 * for each feature, kept in the UsageHistory data store of a master product.
 */

public final class UsageHistoryData extends XmlConfigStore 
{
       /**
        * Config directory read once at class load and passed to XmlConfigStore for every instance.
        */
       private static final String CONFIG_KEY = WebLMServerConfigMgr.getWebLMServerConfig().getConfigDir();
       /**
        * Errors from loading or from the first save are logged, not thrown, so an instance can
        * exist whose history was not loaded; only a ConfigException from the XmlConfigStore
        * constructor reaches the caller.
        */
       public UsageHistoryData(String masterProd) throws ConfigException 
       {
              super("UsageHistory", CONFIG_KEY, masterProd);
              
              try 
              {
                   loadFeatures();
                   saveUsageData(currentTimestamp());
              }
              catch (Exception e) 
              {
            	   logger.error("Error in UsageHistoryData ctor : Product: " + masterProd, e);
              }
       }
       
       /**
        * Features come from WebLMManager for this store's sub directory. When the document already
        * has Feature elements, each known feature is matched by exact, case-sensitive id and given
        * its stored updatedOn, usage text and capacity text. Features without an element, and
        * elements without a feature, are left as they are here. When the document has no Feature
        * elements, one element per feature is created from the feature's current values and saved.
        */
       private final void loadFeatures() throws ConfigException 
       {
    	   Element root = document.getDocumentElement();
    	   Element ele = null;
    	   Element xmlUsage = null;
    	   Element xmlCapacity = null;
    	   LicenseFeature feature = null;
    	   Collection allFeatures = WebLMManager.getInstance().findFeature(getSubDir()).getFeatures();
    	   String today = currentTimestamp();
    	   NodeList nodes = root.getElementsByTagName("Feature");
    	   // True only when there are no Feature elements at all; a single stored feature is
    	   // enough to skip seeding.
    	   boolean create_features = !(0 < nodes.getLength());
    	   String id = "";
    	   String updatedOn = "";
    	   String usage = "";
    	   String capacity = "";
    	   boolean foundFeature = false;
    	   if (!create_features) 
    	   {
    		   for (Iterator itr = allFeatures.iterator(); itr.hasNext();) //load stored usage of each known feature
    		   {
    			   foundFeature = false;
    			   feature = (LicenseFeature) itr.next();
    			   id = feature.getFeatureId();
    			   for (int i = 0; i < nodes.getLength(); i++) 
    			   {
    				   ele = (Element) nodes.item(i);
    				   if (id.equals(ele.getAttribute("id"))) 
    				   {
    					   foundFeature = true;
    					   xmlUsage = WebLMUtils.findTag(ele, "Usage");
    					   xmlCapacity = WebLMUtils.findTag(ele, "Capacity");
    					   updatedOn = xmlUsage.getAttribute("updatedOn");
    					   usage = WebLMUtils.getText(xmlUsage);
    					   capacity = WebLMUtils.getText(xmlCapacity);
    					   feature.loadUsageHistory(updatedOn, usage, capacity);
    					   break;
    				   }
    			   }
    		   } //for
    	   } 
    	   else 
    	   {
    		   for (Iterator itr = allFeatures.iterator(); itr.hasNext();) 
    		   {
    			   feature = (LicenseFeature) itr.next();
    			   appendFeature(feature, ele, root, xmlUsage, xmlCapacity);
    		   }
    		   save(); 
    	   }
       }
       
       /**
        * Adds Feature > Usage and Capacity as a direct child of root, stamping updatedOn with the
        * current time rather than with any caller value. Each element gets exactly one text node,
        * which updateFeature later edits through getFirstChild. The ele, xmlUsage and xmlCapacity
        * parameters serve only as locals; Java passes references by value, so the caller's
        * variables do not change.
        */
       private final void appendFeature(LicenseFeature feature, Element ele, Element root, Element xmlUsage, Element xmlCapacity) 
       {
           String id = feature.getFeatureId();
           ele = document.createElement("Feature");
           ele.setAttribute("id", id);
           root.appendChild(ele);
           xmlUsage = document.createElement("Usage");
           xmlUsage.setAttribute("updatedOn", currentTimestamp());
           xmlUsage.appendChild(document.createTextNode(feature.formatPeakUsage()));
           ele.appendChild(xmlUsage);
           xmlCapacity = document.createElement("Capacity");
           xmlCapacity.appendChild(document.createTextNode(feature.formatCapacityHistory()));
           ele.appendChild(xmlCapacity);
       }
       
       /**
        * Updates each current feature with peakUsageTime as its updatedOn, drops elements of
        * features that are gone, and saves once, so all the per-feature updates reach disk
        * together.
        */
       public final void saveUsageData(String peakUsageTime) throws ConfigException 
       {
    	   Collection allFeatures = WebLMManager.getInstance().findFeature(getSubDir()).getFeatures();
    	   LicenseFeature feature = null;
    	   for (Iterator itr = allFeatures.iterator(); itr.hasNext();)
    	   {
    		   feature = (LicenseFeature) itr.next();
    		   saveUsage(feature, peakUsageTime);
    	   }
           
           removeMissingFeatures(allFeatures);
           save();
       }
       
       
       
       /**
        * Finds the Feature element by exact id and overwrites updatedOn and the text of Usage and
        * Capacity through their first child, which appendFeature always creates as a text node. A
        * feature with no element is added by appendFeature, whose stamp is the current time, not
        * updatedOn. Nothing is saved here.
        */
       public final void updateFeature(LicenseFeature feature, String usage, String capacity, String updatedOn) 
       {
    	   logger.enter();
           Element root = document.getDocumentElement();
           NodeList nodes = root.getElementsByTagName("Feature");
           String id = "";
           boolean foundFeature = false;
           Element ele = null;
           Element xmlUsage = null;
           Element xmlCapacity = null;

           id = feature.getFeatureId();
           for (int i = 0; i < nodes.getLength(); i++) 
           {
                   ele = (Element) nodes.item(i);
                   if (ele.getAttribute("id").equals(id)) 
                   {
                     foundFeature = true;
                     logger.info("Got the feature.");
                     xmlUsage = WebLMUtils.findTag(ele, "Usage");
                     xmlUsage.setAttribute("updatedOn", updatedOn);
                     xmlUsage.getFirstChild().setNodeValue(usage);
                     xmlCapacity = WebLMUtils.findTag(ele, "Capacity");
                     xmlCapacity.getFirstChild().setNodeValue(capacity);
                     break;
                   }
           }
           
           if (foundFeature) 
           {
                   logger.info("Saved peak usage for [Product]-[feature]: " + this.getSubDir() +
                    " - " + id);
           } 
           else 
           {
        	   appendFeature(feature, ele, root, xmlUsage, xmlCapacity); 
        	   logger.debug("Saved peak usage for new feature [Product]-[feature]: " + this.getSubDir() +
        			   		" - " + id);
           }
           logger.exit();
       }
       /**
        * Stores the feature's peak usage and capacity history, stamped with updatedOn.
        */
       public final void saveUsage(LicenseFeature feature, String updatedOn) 
       {
              long usage[] = feature.getPeakUsageHistory();
              StringBuffer usageStr = new StringBuffer("");
              for (int i=0; i < usage.length - 1; i++)
              {
                      usageStr.append((usage[i])).append(", ");
              }
              usageStr.append(usage[usage.length - 1]);
              // Passes the feature's formatted peak usage and capacity history to updateFeature,
              // which writes them without saving.
              updateFeature(feature, feature.formatPeakUsage(), feature.formatCapacityHistory(), updatedOn);
       }
       
       
       
       /**
        * Collects the ids of Feature elements that match no current feature and deletes them
        * afterwards. getElementsByTagName returns a live list, so removing elements during this
        * scan would shift the indices being walked. bFound is reset after each element so that one
        * match does not carry over to the next.
        */
       private final void removeMissingFeatures(Collection features)
       {
    	   Element root = document.getDocumentElement();
    	   NodeList nodesList = root.getElementsByTagName("Feature");
    	   LicenseFeature feature = null;
    	   Iterator itrObj = null;
    	   Element ele = null;
    	   String id;
    	   Vector uObjects = new Vector();
    	   boolean bFound = false;
    	   for (int index=0; index<nodesList.getLength(); index++)
    	   {
    		   itrObj= features.iterator();
    		   ele = (Element) nodesList.item(index);
    		   id = ele.getAttribute("id");
    		   while(itrObj.hasNext())
    		   {
    			   feature =  (LicenseFeature) itrObj.next();
    			   if (id.equals(feature.getFeatureId()))
    			   {
    				   bFound = true;
    				   break;
    			   }
    		   }
    		   if (!bFound) uObjects.add(id);
    		   bFound = false;
    	   }
    	   if (uObjects.size() > 0) deleteFeatures(uObjects);
       }

       /**
        * For each id, queries the live Feature list again and removes matching elements from root;
        * removeChild requires them to be direct children of root, which is where appendFeature
        * places them.
        */
       private final void deleteFeatures(Vector idobjs)
       {
    	   Element root = document.getDocumentElement();
    	   String tagName = "Feature";
    	   String id = "";
    	   for (int index = 0; index<idobjs.size(); index++)
    	   {
    		   id = (String) idobjs.elementAt(index);
    		   NodeList featureslist = root.getElementsByTagName(tagName);
    		   for (int findex=0; findex<featureslist.getLength(); findex++)
    		   {
    			   Element ele = (Element) featureslist.item(findex);
    			   if (ele.getAttribute("id").equals(id))
    			   {
    				   root.removeChild(ele);
    			   }
    		   }
    	   }
       }

       /**
        * Formats the current time with the shared FeatureUsageConstants.dateFormat; this is the
        * stamp appendFeature writes and the value the constructor passes to its first
        * saveUsageData.
        */
       private final String currentTimestamp() 
       {
    	   Date date = new Date();
    	   return FeatureUsageConstants.dateFormat.format(date);   
       }
}
