/*
 * Builds an XML response document as one string. The setters only store values or ready-made
 * fragments, so they can be called in any order and a later call overwrites an earlier one, except
 * setApplication, which adds one entry per region. toString then joins everything in a fixed
 * order: header, Response open tag, notes, plug-in, enterprise, status, one Application block per
 * region, signature and closing tag.
 */
package com.jaltatia.weblm.ewl.plugin;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Response
{	
	private String header = null;
	private String response = null;
	private String respID = null;
	private String respType = null;
	
	private String enterpriseTag = null;	
	private String notes = null;
	private String plugin = null;
	private String Status = null;
	private String statusCode = null;
	private String statusMsg = null;
	private String Signature = null;
	/**
	 * Maps a region name to its feature map, and each key becomes one Application element.
	 */
	private HashMap application = null;

	/**
	 * These defaults already form a complete document with empty id, type, code and message
	 * attributes, so toString works even if no setter is called.
	 */
	public Response()
	{
		header = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>" +"\n" + 
		"<!DOCTYPE Response SYSTEM \"response.dtd\">";
		response = "<Response ";
		respID = "";
		respType = "";

		Status = "<Status ";
		
		enterpriseTag = "<Enterprise><System><Module/></System></Enterprise>";

		statusCode = "";
		statusMsg = "";
		
		notes = "<Notes></Notes>";
		plugin = "<Plug-in version=\"3.0\" />";
		Signature = "<Signature> </Signature>";

		application = new HashMap();
	}

	public void setHeader(String data)
	{
		header = data;
	}

	public void setResponseID(String data)
	{
		respID = data;
	}
	public void setResponseType(String data)
	{
		respType = data;
	}
	
	/**
	 * The three ids are placed inside quoted attributes exactly as given, replacing the default
	 * empty Enterprise element.
	 */
	public void setEnterpriseTag(String enterpriseID, String systemID, String moduleID)
	{
		enterpriseTag = new StringBuffer().append("<Enterprise id = \"").append(enterpriseID).append("\">").append("\n"). 
			append("<System id = \"").append(systemID).append("\">").append("\n"). 
			append("<Module id = \"").append(moduleID).append("\"/>").append("\n"). 
			append("</System>").append("\n"). 
			append("</Enterprise>").toString();
	}

	public void setNotes(String data)
	{
		notes = new StringBuffer().append("<Notes>").append(data).append("</Notes>").toString();
	}
	public void setStatusCode(String data)
	{
		statusCode= data;
	}

	public void setStatusMessage(String data)
	{
		statusMsg= data;
	}
	public void setSignature(String data)
	{
		Signature = new StringBuffer().append("<Signature>").append(data).append("</Signature>").toString();
	}

	/* featureMap holds keys of the form "Feature<n>.name", ".productid", ".release", ".value" */
	public void setApplication(String region, HashMap featureMap)
	{
		// Putting the same region again replaces its earlier map. Only the reference is stored, so
		// later changes to featureMap appear in toString.
		application.put(region, featureMap);
	}
  
	public String toString()
	{
		
		StringBuffer license = new StringBuffer();
		license.append(header).append("\n");
		license.append(makeResponseTag()).append("\n");
		license.append(notes).append("\n");
		license.append(plugin).append("\n");
		license.append(enterpriseTag).append("\n");		

		license.append(makeStatusTag()).append("\n");

		/* setup application tag */
		String name = null;
		String productID = null;
		String release= null;
		String value = null;

		int num;
		boolean continueLoop;

		if (application.size()>0) {
			// HashMap iteration order is unspecified, so Application blocks need not follow the
			// order of setApplication calls.
			for (Iterator it=application.entrySet().iterator(); it.hasNext(); ) 
			{
				Map.Entry entry = (Map.Entry) it.next();
				String appName = (String) entry.getKey();

				license.append(makeApplicationTag(appName)).append("\n");

				HashMap featureMap = (HashMap) entry.getValue();

				// Feature numbering restarts at 0 for each region.
				num=0;
			
				continueLoop = true;
				while (continueLoop)
				{
					name = (String) featureMap.get(new StringBuffer().append("Feature").append(num).append(".name").toString());
					// The loop stops at the first missing name: with Feature0 and Feature2 but no
					// Feature1, only Feature0 is written. The productid, release and value keys
					// are optional, and each one is skipped when absent.
					if (name == null) {
						continueLoop = false;
					}	else { 
						license.append("<Feature>\n");				
						license.append(new StringBuffer().append("<Name>").append(name).append("</Name>\n").toString());
						
						productID = (String) featureMap.get(new StringBuffer().append("Feature").append(num).append(".productid").toString());
						if (productID != null) {
							license.append(new StringBuffer().append("<ProductID>").append(productID).append("</ProductID>\n").toString());
						}
				
						release = (String) featureMap.get(new StringBuffer().append("Feature").append(num).append(".release").toString());
						if (release != null) {
							license.append(new StringBuffer().append("<Release>").append(release).append("</Release>\n").toString()); 		
						}
				
						value = (String) featureMap.get(new StringBuffer().append("Feature").append(num).append(".value").toString());
						if (value != null) {
							// The value is emitted as a Usage element whose type is fixed to
							// administered.
							license.append(new StringBuffer().append("<Usage type=\"administered\" value=\"").append(value).append("\"/>\n").toString());
						}
						license.append("</Feature>\n");

						num +=1;
					}
				} /* end feature while loop */
				// Closes the Application tag opened by makeApplicationTag, after all of that
				// region's features.
				license.append("</Application>\n");

			}
		}


		license.append(Signature).append("\n");
		license.append("</Response>");
		
		return license.toString();
  }

	private String makeApplicationTag(String appName) {
		return new StringBuffer().append("<Application name=\"").append(appName).append("\">").toString();
	}

	private String makeStatusTag() {
		// Status already ends in a space, so this yields two spaces, for example <Status  code="0"
		// message="..."/>.
		return new StringBuffer().append(Status).append(" code=\"").append(statusCode).append("\" message=\"").append(statusMsg).append("\"/>").toString();
  }

	private String makeResponseTag() {
		// With the defaults and type validate, this gives <Response  id="" type="validate">.
		return new StringBuffer().append(response).append(" id=\"").append(respID).append("\" type=\"").append(respType).append("\">").toString();
  }

	/**
	 * Prints a sample built from defaults plus type, signature and status. It has no regions, so
	 * no Application element appears.
	 */
	public static void main(String[] args)
	{
		Response response = new Response();

		response.setResponseType("validate");
		response.setSignature("Actual signature may not human readable");
		response.setStatusCode("0");
		response.setStatusMessage("Test status is always SUCCESS");

		System.out.println(response.toString());
	}
}
