/*
 * Assembles a license response as one XML string from text fragments kept in fields. The
 * constructor fills every fragment with a default, the setters replace single pieces, and toString
 * joins them in a fixed order: declaration, Response open tag, Notes, Plug-in, Enterprise, Status,
 * one Application element per added application, Signature, then the closing tag. Values are
 * concatenated without escaping, so callers must pass text that is already valid inside XML.
 * Applications are written in HashMap iteration order, which is unspecified.
 */
package com.jaltatia.weblm.ewl.plugin;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * XmlResponseBuilder:
 * 
 * This class builds XML responses.
 * 
 */
public class XmlResponseBuilder 
{

	// format strings needed to build the response elements.
	private String xmlDeclaration = null;
	private String responseOpenTag = null;
	private String applicationId = null;
	private String applicationType = null;
	private String enterpriseXml = null;
	private String notesXml = null;
	private String pluginXml = null;
	private String statusOpenTag = null;
	private String statusCode = null;
	private String statusMessage = null;
	private String signatureXml = null;
	/**
	 * Maps each application name to a HashMap of feature properties, keyed "Feature<n>.name",
	 * ".productid", ".release" and ".value" with n counting from 0.
	 */
	private HashMap applications = null;

	public XmlResponseBuilder() 
	{
		// The default declaration also names response.dtd as the doctype, and setXmlDeclaration
		// replaces both lines together.
		xmlDeclaration = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n<!DOCTYPE Response SYSTEM \"response.dtd\">";
		responseOpenTag = "<Response ";
		applicationId = "";
		applicationType = "";
		statusOpenTag = "<Status ";
		enterpriseXml = "<Enterprise><System><Module/></System></Enterprise>";
		statusCode = "";
		statusMessage = "";
		notesXml = "<Notes></Notes>";
		pluginXml = "<Plug-in version=\"3.0\" />";
		signatureXml = "<Signature> </Signature>";
		applications = new HashMap();
	}

	public void setXmlDeclaration(String xmlDeclaration) 
	{
		this.xmlDeclaration = xmlDeclaration;
	}

	public void setApplicationId(String appId) 
	{
		this.applicationId = appId;
	}

	public void setApplicationType(String appType) 
	{
		this.applicationType = appType;
	}

	/**
	 * Each id is placed between quotes as given, so a null argument is written as the text "null"
	 * by StringBuffer.append.
	 */
	public void setEnterprise(String enterpriseId, String systemId, String moduleId) {
		this.enterpriseXml = new StringBuffer().append("<Enterprise id = \"").append(enterpriseId).append("\">").append(
				"\n").append("<System id = \"").append(systemId).append("\">").append("\n").append("<Module id = \"")
				.append(moduleId).append("\"/>").append("\n").append("</System>").append("\n").append("</Enterprise>")
				.toString();
	}

	public void setNotes(String notesData) {
		notesXml = new StringBuffer().append("<Notes>").append(notesData).append("</Notes>").toString();
	}

	public void setStatusCode(String code) {
		statusCode = code;
	}

	public void setStatusMessage(String message) {
		statusMessage = message;
	}

	public void setSignature(String signature) {
		signatureXml = new StringBuffer().append("<Signature>").append(signature).append("</Signature>").toString();
	}

	/**
	 * Adding the same name twice replaces the earlier feature map, so the response holds only one
	 * Application element per name.
	 */
	public void addApplication(String appName, HashMap app) {
		applications.put(appName, app);
	}

	public String toString() {
		StringBuffer respBuf = new StringBuffer();

		// first string all the components into one string
		respBuf.append(xmlDeclaration).append("\n");
		respBuf.append(this.responseHeader()).append("\n");
		respBuf.append(notesXml).append("\n");
		respBuf.append(pluginXml).append("\n");
		respBuf.append(this.enterpriseXml).append("\n");
		respBuf.append(statusXml()).append("\n");
		// With no applications added, the response goes straight from Status to Signature.
		if (applications.size() > 0) {
			Iterator keys = applications.entrySet().iterator();
			while (keys.hasNext()) {
				Map.Entry e = (Map.Entry) keys.next();
				String appName = (String) e.getKey();
				respBuf.append(applicationOpenTag(appName)).append("\n");
				HashMap features = (HashMap) e.getValue();
				// Features are read by index from 0 upward, and the loop stops at the first index
				// with no ".name" key. For example, with Feature0 and Feature2 present but no
				// Feature1, only Feature0 is written.
				int fc = 0;
				boolean haveMoreFeatures = true;
				String featureElement = null;
				while (haveMoreFeatures) {
					String temp = (String) features.get(new StringBuffer().append("Feature").append(fc).append(".name")
							.toString());
					if (temp != null) {
						respBuf.append("<Feature>\n");
						respBuf.append(new StringBuffer().append("<Name>").append(temp).append("</Name>\n")
								.toString());
						// The productid, release and value keys are optional; a missing one only
						// omits its element. The value key is written as the value attribute of an
						// administered Usage element.
						temp = (String) features.get(new StringBuffer().append("Feature").append(fc).append(".productid")
								.toString());
						if (temp != null) {
							respBuf.append(new StringBuffer().append("<ProductID>").append(temp).append(
									"</ProductID>\n").toString());
						}
						temp = (String) features.get(new StringBuffer().append("Feature").append(fc).append(".release")
								.toString());
						if (temp != null) {
							respBuf.append(new StringBuffer().append("<Release>").append(temp).append("</Release>\n")
									.toString());
						}
						temp = (String) features.get(new StringBuffer().append("Feature").append(fc).append(".value")
								.toString());
						if (temp != null) {
							respBuf.append(new StringBuffer().append("<Usage type=\"administered\" value=\"").append(
									temp).append("\"/>\n").toString());
						}
						respBuf.append("</Feature>\n");
						fc++;
					} else {
						haveMoreFeatures = false;
					}
				}
				respBuf.append("</Application>\n");
			}
		}
		respBuf.append(this.signatureXml).append("\n");
		respBuf.append("</Response>");
		return respBuf.toString();
	}

	private String applicationOpenTag(String name) {
		return new StringBuffer().append("<Application name=\"").append(name).append("\">").toString();
	}

	private String statusXml() {
		return new StringBuffer().append(statusOpenTag).append(" code=\"").append(statusCode).append("\" message=\"")
				.append(statusMessage).append("\"/>").toString();
	}

	private String responseHeader() {
		return new StringBuffer().append(responseOpenTag).append(" id=\"").append(applicationId).append("\" type=\"")
				.append(applicationType).append("\">").toString();
	}

	// test method
	public static void main(String[] args) {
		// Prints a response built mostly from the defaults: empty id, the bare Enterprise
		// skeleton, empty Notes and no applications.
		XmlResponseBuilder bld = new XmlResponseBuilder();
		bld.setApplicationType("validate");
		bld.setSignature("Actual signature may not human readable");
		bld.setStatusCode("0");
		bld.setStatusMessage("Test status is always SUCCESS");
		System.out.println(bld.toString());
	}
}
