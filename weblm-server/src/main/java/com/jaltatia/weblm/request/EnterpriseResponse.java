/*
 * Builds or reads an XML response as a DOM document. The no-argument constructor creates a
 * skeleton: a Response element (id and type "-1") holding Notes, then Enterprise (id "-1") with a
 * System (sid "-1") that contains an empty HostID, then Status (empty code and message) and
 * Signature. The setters fill that fixed shape in place, and toString serialises it. The String
 * constructor parses an existing response instead, which the getters then read. Most setters and
 * getters find their element by its place in that shape, and addFeature and setFeatureUsage add
 * Feature entries under System.
 */
package com.jaltatia.weblm.request;

import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.service.WebLMException;
import com.jaltatia.weblm.util.WebLMUtils;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class EnterpriseResponse 
{
    private static final AppLogger log = AppLogger.getLogger("EntResponse");
    
    private Document document = null;
    private DocumentBuilderFactory factory = null;
    private DocumentBuilder builder = null;
            
    public EnterpriseResponse() throws WebLMException 
    {
        try 
        {
        	factory = DocumentBuilderFactory.newInstance();
        	builder = factory.newDocumentBuilder();
        	document = builder.newDocument(); 
            // this will create the skeletal response structure
            createSkeleton();
        } 
        catch (ParserConfigurationException e) 
        {
            log.errorWithCause("Error in creating the enterprise response.",e);
            throw new WebLMException(-701,
            		"Request Error: e=" + e);
        }
    
    }
    
    public EnterpriseResponse(String request) throws WebLMException 
    {
        try 
        {
        	factory = DocumentBuilderFactory.newInstance();
        	builder = factory.newDocumentBuilder();
        	// The factory and builder are created, but the document comes from WebLMUtils.parse;
        	// only a ParserConfigurationException from the builder setup becomes error -701 here.
        	document= WebLMUtils.parse(request);
        } 
        catch (ParserConfigurationException e) 
        {
            log.errorWithCause("Error in parsing the response XML.",e);
            throw new WebLMException(-701,
            		"Response Error: e=" + e);
        }
    }
    
    private void createSkeleton() 
    {
        // Create elements
        Element response = document.createElement("Response");
        // The order of the appends fixes the child order of Response: Notes, Enterprise, Status,
        // Signature.
        document.appendChild(response);
        response.setAttribute("id", "-1");
        response.setAttribute("type", "-1");
        
        response.appendChild(document.createElement("Notes"));
        
        Element enterprise = document.createElement("Enterprise");
        enterprise.setAttribute("id", "-1");
        response.appendChild(enterprise);
        
        Element system = document.createElement("System");
        system.setAttribute("sid", "-1");
        enterprise.appendChild(system);
        
        system.appendChild(document.createElement("HostID"));
        
        Element status = document.createElement("Status");
        status.setAttribute("code","");
        status.setAttribute("message","");
        response.appendChild(status);
        
        response.appendChild(document.createElement("Signature")); 
    }
    
                
    
    public final void setHeader(String id, String type) 
    {
        setId(id);
        setType(type);
    }
    
    public final void setNotes(String s) 
    {
        appendText("Notes", s);
    }
    
    public final void setSignature(String s) 
    {
        appendText("Signature", s);
    }
    
    /**
     * Appends rather than replaces: the text goes onto the first direct child of the root whose
     * name matches case-insensitively, so a second setNotes call joins the first, and nothing
     * happens if no child matches.
     */
    private final void appendText(String tagName, String value) 
    {
        NodeList nl = document.getDocumentElement().getChildNodes();
        Element e = null;
        for(int i =0; i < nl.getLength();i++) 
        {
            Node n = nl.item(i);
            if (n.getNodeName().trim().equalsIgnoreCase(tagName)) 
            {
                n.appendChild(document.createTextNode(value));
                break;
            }
        }
    }
    
    /**
     * Searches only the root's direct children, and overwrites both attributes instead of
     * appending as appendText does.
     */
    public final void setStatus(String code, String message) 
    {
        NodeList nl = document.getDocumentElement().getChildNodes();
        Element e = null;
        for(int i =0; i < nl.getLength();i++) 
        {
            Node n = nl.item(i);
            if (n.getNodeName().trim().equalsIgnoreCase("Status")) 
            {
                e = (Element)n;
                e.setAttribute("code",code);
                e.setAttribute("message",message);
                break;
            }
        }
    }
    
    /**
     * Parses the root id attribute as an int, so the skeleton's "-1" gives -1, and a non-numeric
     * or empty id throws NumberFormatException.
     */
    public final int getId()
    {
        return Integer.parseInt(document.getDocumentElement().getAttribute("id"));
    }
 
    public final String getType()
    {
        return document.getDocumentElement().getAttribute("type");
    }

    public final String getCode()
    {
        return getStatusAttribute("code");
    }
    
    public final String getMessage()
    {
        return getStatusAttribute("message");
    }

    /**
     * Success means a Status code of exactly "0"; an empty code, as in the skeleton, counts as
     * failure.
     */
    public final boolean isSuccess() 
    {
    	return "0".equals(getCode());
    }
    
    public final boolean isFailure() 
    {
        return !isSuccess();
    }
    
    /**
     * getElementsByTagName searches all descendants, so this reads the first Status in document
     * order, whereas setStatus looks only at the root's direct children.
     */
    private final String getStatusAttribute(String attribute) 
    {
        Element e = 
            (Element)document.getDocumentElement().getElementsByTagName(
                    "Status").item(0);
        return e.getAttribute(attribute);
    }
    
    public final void setId(String id)
    {
		document.getDocumentElement().
			setAttribute("id", id);
    }
    
    public final void setType(String type)
    {
       document.getDocumentElement().
       		setAttribute("type", type);
    }
    
    public final void setHostId(String hostid)
    {
        NodeList nl = document.getDocumentElement().getElementsByTagName(
                "HostID");
        // Appends a text node, so a second call joins the new host id to the old one.
        nl.item(0).appendChild(document.createTextNode(hostid));
    }
        
    public final String getHostId()
    {
        NodeList nl = document.getDocumentElement().getElementsByTagName(
                "HostID");
        // Reads only the first child node of the first HostID, so HostID must already hold text.
        return nl.item(0).getFirstChild().getNodeValue();
    }

    /**
     * Returns an empty string, after logging, if serialisation fails.
     */
    public final String toString() 
    {
        String returnString = "";
        
         try 
         {
            returnString = WebLMUtils.DocToString(document,null);
         } 
         catch (WebLMException e) 
         {
             log.errorWithCause("Error in converting DOM doc to string.",e);
         }
        
         return returnString;
    }
    
    public final void setEnterpriseId(String id) 
    {
        Element e = WebLMUtils
                .findTag(document.getDocumentElement(), "Enterprise");
        e.setAttribute("id",id);
    }
    
    /**
     * System is looked up under Enterprise, where createSkeleton placed it.
     */
    public final void setSystemId(String id) 
    {
        Element e = WebLMUtils
				.findTag(document.getDocumentElement(), "Enterprise");
        
        e = WebLMUtils.findTag(e,"System");
        e.setAttribute("sid",id);        
    }
    
    //FOR TESTING
    public static void main(String args[]) 
    {
        try 
        {
        	// Fills each part of the skeleton and prints the result, running the setters in one
        	// pass.
        	EnterpriseResponse response = new EnterpriseResponse();
            response.setNotes("A test note for the response");
            response.setHeader("1","validateconnectivity");
            response.setStatus("0","Validate Connectivity request is success.");
            response.setSignature("1`312342b433j63464jjj6j634645j - junk");
            response.setHostId("hostID1111");
            response.setEnterpriseId("EntID1111");
            response.setSystemId("SID1111");
            System.out.println(response.toString());
        } 
        catch (WebLMException e) 
        {
            e.printStackTrace();
        }
    } 
    
    /**
     * Builds a Feature with Name, an optional ProductID and Release (left out when null) and an
     * empty Usage, then appends it under System; setFeatureUsage later fills Usage by the same
     * name.
     */
    public final void addFeature(String name, String productId, 
        String versionStr) 
    {
        Element feature = document.createElement("Feature");
        Element name_element = document.createElement("Name");
        name_element.appendChild(document.createTextNode(name));
        feature.appendChild(name_element);
        
        if(productId != null) 
        {
            Element prod_element = document.createElement("ProductID");
            prod_element.appendChild(document.createTextNode(productId));
            feature.appendChild(prod_element);
        }
        
        if(versionStr != null) 
        {
        	Element version = document.createElement("Release");
            version.appendChild(document.createTextNode(versionStr));
            feature.appendChild(version);
        }
        
        feature.appendChild(document.createElement("Usage"));
        Element systemElement = this.getSystemElement();
        systemElement.appendChild(feature);
    }
    
    public final void setFeatureUsage(String name,
                                      int count,
                                      int allocated,
                                      long peak1,
                                      long peak2,
                                      long capacity1,
                                      long capacity2,
                                      boolean hasHistory) 
    {
        Element usage = findFeatureUsage(name);
        
        usage.setAttribute("alloc",
                		   String.valueOf(allocated));
        usage.setAttribute("value",
        		           String.valueOf(count));
      
        String peak1_str = "";
        String peak2_str = "";
        String capacity1_str = ""; 
        String capacity2_str = ""; 
    	// Without history, the four peak and capacity attributes are still written, as empty
    	// strings, e.g. peak1="" when hasHistory is false.
    	if(hasHistory)
    	{
    		peak1_str = String.valueOf(peak1);
    		peak2_str = String.valueOf(peak2);
    		
    		capacity1_str = String.valueOf(capacity1);
    		capacity2_str = String.valueOf(capacity2);
    	}
    	
        usage.setAttribute("capacity1", capacity1_str);
        usage.setAttribute("peak1", peak1_str);
         
        usage.setAttribute("capacity2", capacity2_str);
        usage.setAttribute("peak2", peak2_str);
   }
   
    /**
     * Returns null when no Feature under System has this Name text.
     */
    private final Element findFeatureUsage(String name) 
    {
        Element featureElement = getSystemElement();
        
        // find the first instance of this feature
        NodeList nl = featureElement.getElementsByTagName(
                "Feature");
        Element e = null;
        Element usageElement = null;
        for (int i = 0; i < nl.getLength(); i++) 
        {
            e = (Element) nl.item(i);
            
            Element NameElement = WebLMUtils.findTag(e, "Name");
            // Name must hold text, as addFeature writes it; the first matching Feature wins.
            String enterpriseName = NameElement.getFirstChild().getNodeValue();
            if(enterpriseName.equals(name) == true)
            {
                usageElement = WebLMUtils.findTag(e, "Usage");
                break;
            }
        }
        return usageElement;
    }
   
    /**
     * Follows root, Enterprise, System through WebLMUtils.findTag, the path createSkeleton built.
     */
    private final Element getSystemElement() 
    {
        Element systemElement = document.getDocumentElement();
        systemElement = WebLMUtils.findTag(systemElement, "Enterprise");
        systemElement = WebLMUtils.findTag(systemElement, "System");
        return systemElement;       
    }
}
