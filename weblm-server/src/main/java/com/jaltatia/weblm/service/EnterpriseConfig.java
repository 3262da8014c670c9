/*
 * Keeps an enterprise's configuration as an XML DOM inherited from XmlConfigStore, whose root
 * element must be named enterpriseconfiguration. Readers look up the first matching element under
 * the cached root and fall back to fixed defaults when it or its attribute is missing; writers
 * update elements in place or build and attach new ones. The tree holds a DefaultLogin element
 * with a Base64 password, a MasterWebLM block, a Notification element with Recipient children, and
 * a Periodic element carrying retry attributes plus Schedule children typed allocation or
 * usagequery. Several writers call save() themselves, but setMasterWebLMConfiguration,
 * setNotificationEnabled and edits made through getDocument stay in memory until save() runs.
 */
package com.jaltatia.weblm.service;

import java.util.Base64;

import com.jaltatia.weblm.config.XMLParser;
import com.jaltatia.weblm.config.XmlConfigStore;
import com.jaltatia.weblm.product.EnterpriseProduct;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.util.WebLMServerConfigMgr;
import com.jaltatia.weblm.util.WebLMUtils2;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One object serves all three interfaces; main casts the same instance to ModuleSettings and
 * StatusRecord, so every view shares one root and one save path.
 */
public class EnterpriseConfig extends XmlConfigStore implements ConfigOperations, ModuleSettings, StatusRecord {

	/**
	 * Loads the document for entName under the static configId, then compares the root name
	 * ignoring case and throws ConfigException for any other root. SmtpConfig is constructed with
	 * this instance before root is assigned.
	 */
	public EnterpriseConfig(String entName)	throws ConfigException {
		super("Enterprise", configId, entName);
		notificationHolder = new SmtpConfig(this);
	
		root = document.getDocumentElement();
		if (root.getNodeName().compareToIgnoreCase("enterpriseconfiguration") != 0)
			throw new ConfigException("Invalid Configuration data");  
	        
		// Only EnterpriseProduct features get a default master entry; other features keep whatever
		// MasterWebLM data the file already has.
		if (WebLMManager.getInstance().findFeature(entName) instanceof EnterpriseProduct) {
			String masterName = getMasterName();
			if (masterName == null || (masterName.trim()).equals(""))
			{			
				setMasterWebLMConfiguration("Master WebLM Server", "", "127.0.0.1");
				// setMasterWebLMConfiguration does not persist on its own, so the seeded defaults
				// are saved here.
				save();
			}
		}
		
	}
	/**
	 * Same as the String constructor, keyed by the product's name.
	 */
	public EnterpriseConfig(Product product) throws ConfigException {
		this(product.getName());
	}
	
	/**
	 * Returns the username attribute of the first DefaultLogin element anywhere under root, or an
	 * empty string when the document, the element or the attribute is missing.
	 */
	public String getStatus2() {
		String username = "";
		if (document == null)
			return username;
		
		// Extract DefaultLogin element
		NodeList nodes = root.getElementsByTagName("DefaultLogin");
		if (nodes.getLength() < 1)
			return username;

		Element elem = (Element)nodes.item(0);
		if (elem == null)
			return username;
		
		String attr = XMLParser.getAttribute(elem, "username");
		if (attr != null)
			username = attr;

		return username;
	}
	/**
	 * Reads the password attribute of the first DefaultLogin and Base64-decodes it, so a value
	 * stored by writeEntry("u", "1234") as MTIzNA== comes back as 1234. Missing pieces give an
	 * empty string, which decodes to empty; an attribute that is not valid Base64 makes the
	 * decoder throw IllegalArgumentException.
	 */
	public String getModule() {
		String password = "";
		if (document == null)
			return password;
		
		// Extract DefaultLogin element
		NodeList nodes = root.getElementsByTagName("DefaultLogin");
		if (nodes.getLength() < 1)
			return password;

		Element elem = (Element)nodes.item(0);
		if (elem == null)
			return password;
		
		String attr = XMLParser.getAttribute(elem, "password");
		if (attr != null)
			password = attr;

		return new String(Base64.getDecoder().decode(password));
	}	
	/**
	 * Returns the type attribute of the first DefaultLogin, defaulting to an empty string like the
	 * other DefaultLogin readers.
	 */
	public String getType() {
		String type = "";
		if (document == null)
			return type;
		
		// Extract DefaultLogin element
		NodeList nodes = root.getElementsByTagName("DefaultLogin");
		if (nodes.getLength() < 1)
			return type;

		Element elem = (Element)nodes.item(0);
		if (elem == null)
			return type;
		
		String attr = XMLParser.getAttribute(elem, "type");
		if (attr != null)
			type = attr;

		return type;
	}
		/**
		 * Stores username, Base64 of the UTF-8 password bytes, and type on DefaultLogin, then
		 * persists. Only asterisks stand in for the password in the debug line. If encoding fails
		 * the error is logged and the password attribute keeps its earlier value, or stays absent
		 * on a new element.
		 */
		public void writeStatus(String username, String password, String type)
		throws ConfigException {
		Element elem = null;

		logger.debug(new StringBuffer().append("setting default login. user: ").append(username).append(" password: ****").append(" type: ").append(type).toString());

		// Returns the existing DefaultLogin or a new detached one; replaceElement is what puts it
		// into the tree.
		elem = getOrCreateElement("DefaultLogin");
		elem.setAttribute("username", username);
		try {
			elem.setAttribute("password", Base64.getEncoder().encodeToString(password.getBytes("UTF8")));
		} catch (DOMException e) {
			logger.error((new StringBuffer().append("DOM Error. setDefaultLogin e=").append(e).toString()));
		} catch (UnsupportedEncodingException e) {
			logger.error((new StringBuffer().append("UnsupportedEncodingException setDefaultLogin e=").append(e).toString()));
		}
		elem.setAttribute("type", type);
		// replaceElement copies only the three login attributes into a fresh element and swaps it
		// in, so all setAttribute calls above must run first.
		replaceElement(elem);
		save();
	}
	/**
	 * Updates username and password only, and returns without saving when no document is loaded.
	 * The type attribute is carried over by replaceElement from the existing element; when
	 * DefaultLogin did not exist, getAttribute yields an empty string for the missing type, so the
	 * new element gets type="".
	 */
	public void writeEntry(String username, String password)
			throws ConfigException {
		Element elem = null;
		
		if (document == null)
			return;

		// add Default Login process
		logger.debug(new StringBuffer().append("setting default login. user: ").append(username).append(" password: ****").toString());

		elem = getOrCreateElement("DefaultLogin");
		elem.setAttribute("username", username);
		try {
			elem.setAttribute("password", Base64.getEncoder().encodeToString(password.getBytes("UTF8")));
		} catch (DOMException e) {
			logger.error((new StringBuffer().append("DOM Error. setDefaultLogin e=").append(e).toString()));
		} catch (UnsupportedEncodingException e) {
			logger.error((new StringBuffer().append("UnsupportedEncodingException setDefaultLogin e=").append(e).toString()));
		}
		replaceElement(elem);
		save();
	}
	/**
	 * Fills the MasterWebLM element with Name, Description, IPAddress and HostID children, each
	 * replacing the first same-named element found under root or else appended. Null name and
	 * description become empty, and a null ipAddress becomes 127.0.0.1. DOM and other exceptions
	 * are logged and swallowed, so callers cannot tell a partial update from a full one; nothing
	 * is saved here.
	 */
	public void setMasterWebLMConfiguration(String name, String description, String ipAddress) throws ConfigException {
		Element elem = null;
		String hostid = null;

		elem = getOrCreateElement("MasterWebLM");
		
		try {
			// set Name
			Element nameElem = document.createElement("Name");
			Element descElem = document.createElement("Description");
			Element ipElem = document.createElement("IPAddress");
			Element hostIdElem = document.createElement("HostID");
	
			if (name == null)
				name = "";
			nameElem.appendChild(document.createTextNode(name));
			
			// The lookup runs from root rather than from the MasterWebLM element, so it matches
			// the first Name in document order.
			NodeList nodes = root.getElementsByTagName("Name");
			Node node = nodes.item(0);
			if (node != null) {
				elem.replaceChild(nameElem, node);
			}
			else {
				elem.appendChild(nameElem);
			}

			// set Description
			if (description == null)
				description = "";
			descElem.appendChild(document.createTextNode(description));
			
			nodes = root.getElementsByTagName("Description");
			node = nodes.item(0);
			if (node != null) {
				elem.replaceChild(descElem, node);
			}
			else {
				elem.appendChild(descElem);
			}
	
			// set OS IP Address or default IP Address
			if (ipAddress == null) {
				ipAddress = "127.0.0.1";
				logger.info((new StringBuffer().append("Setting the default IP Address for Master WebLM: ").append(name).toString()));
			}
	
			ipElem.appendChild(document.createTextNode(ipAddress));
	
			nodes = root.getElementsByTagName("IPAddress");
			node = nodes.item(0);
			if (node != null) {
				elem.replaceChild(ipElem, node);
			}
			else {
				elem.appendChild(ipElem);
			}
	
			// set OS Unique Id or default unique id
			ArrayList hostIds = WebLMUtils2.getHostIds();
			hostid = null;
			if (hostIds == null) {
				logger.info((new StringBuffer().append("Setting the default unique/host id for Master WebLM: ").append(name).toString()));
				hostid = "123456789012";
			}
			else {
				hostid = (String) hostIds.get(0);
			}
			hostIdElem.appendChild(document.createTextNode(hostid));
			nodes = root.getElementsByTagName("HostID");
			node = nodes.item(0);
			if (node != null) {
				elem.replaceChild(hostIdElem, node);
			}
			else {
				elem.appendChild(hostIdElem);
			}
			
		} catch (DOMException e) {
			logger.error((new StringBuffer().append("DOM Error in setMasterWebLMConfiguration(). Error message is:\n ").append(e.toString()).toString()));
		} catch (Exception e) {
			logger.error((new StringBuffer().append("Exception occurred in setMasterWebLMConfiguration(). Error message is:\n").append(e.toString()).toString()));
		}
	}
	/**
	 * Returns the SmtpConfig built in the constructor, or null when no document is loaded; main
	 * uses it as a ResponseWriter to save SMTP settings.
	 */
	public SmtpConfig getEmailSettings() {
		if (document == null)
			return null;
		
		return notificationHolder;
	}
	
	/**
	 * Counts Recipient elements under the first Notification; zero when there is no Notification
	 * element.
	 */
	public int getRecipientCount() {
		NodeList nodeList = getRecipientNodes();
		if (nodeList == null)
			return 0;
		
		return nodeList.getLength();
	}
	/**
	 * Alias of getRecipientCount, so failure contacts and notification recipients are the same
	 * list.
	 */
	public int getFailureContactCount() {
		return getRecipientCount();
	}
	/**
	 * Alias of getRecipient over the same zero-based list.
	 */
	public KeyValue getFailureContact(int index) {
		return getRecipient(index);
	}
	/**
	 * Returns the index-th recipient as a KeyValue of trimmed email and display name, or null for
	 * a negative or out-of-range index. The list is zero-based, so with two recipients index 1 is
	 * the last valid one and 2 gives null.
	 */
	public KeyValue getRecipient(int index) {
		if (index < 0)
			return null;
		
		// Get the recipient
		NodeList nodeList = getRecipientNodes();
		if (nodeList != null && nodeList.getLength() > index) {
			Element elem = (Element)nodeList.item(index);
			
			// Retrieve email address
			String email = elem.getAttribute("email");
			email = email.trim();

			// Retrieve DisplayName element
			elem = (Element)elem.getElementsByTagName("DisplayName").item(0);
			String displayName = XMLParser.getTextValue(elem);
			
			if (displayName == null) {
				displayName = email;
			} else {
				displayName = XMLParser.getTextValue(elem);
				displayName = displayName.trim();
			}
			return new KeyValue(email, displayName);
		}

		return null;
	}
	public void addRecipient(String email, String displayName) throws ConfigException {
		if (document == null)
			return;
		
		if (email == null)
			throw new ConfigException("Email address is null."); 
		
		logger.debug(new StringBuffer().append("adding a recipient email: ").append(email).append(" display name: ").append(displayName).toString());
		try {
			Element recElem = document.createElement("Recipient");
			recElem.setAttribute("email", email);
	
			Element dispElem = document.createElement("DisplayName");
			// Every display name written here is tagged lang=en-US.
			dispElem.setAttribute("lang", "en-US");
			
			if (displayName == null)
				displayName = email;
			
			displayName = displayName.trim();
			
			dispElem.appendChild(document.createTextNode(displayName));
			recElem.appendChild(dispElem);
			Element origRec = findRecipient(email);
			
			NodeList nodeList = root.getElementsByTagName("Notification");
			Element elem = (Element)nodeList.item(0);
			if (elem == null) {
				Element notifElem = document.createElement("Notification");
				notifElem.appendChild(recElem);
				root.appendChild(notifElem);
			} else {
				if (origRec != null) {
					elem.replaceChild(recElem, origRec);
				} else {
					elem.appendChild(recElem);	
				}
			}
		} catch (DOMException e) {
			logger.error((new StringBuffer().append("DOM Error. addRecipient() e=").append(e).toString()));
		}
		save();
	}
	/**
	 * Alias of replaceRecipients.
	 */
	public void setRecipients(List recipients) throws ConfigException {
		this.replaceRecipients(recipients);
	}

	/**
	 * Removes every Recipient, then adds each KeyValue through addRecipient, which saves once per
	 * entry. A null list changes nothing; with an empty list the removal stays in memory until the
	 * next save(). Entries must be KeyValue, or the cast throws ClassCastException after the old
	 * recipients are already gone.
	 */
	public void replaceRecipients(List recipients) throws ConfigException {
		if (recipients == null)
			return;

		// remove existing recipients
		removeRecipients();

		// add a new list of recipients
		KeyValue pair = null;
		for (int i = 0; i < recipients.size(); i++) {
			pair = (KeyValue)recipients.get(i);
			this.addRecipient(pair.getKey(), pair.getValue());
		}
	}
	/**
	 * True only when exactly one Notification element exists and its enabled attribute parses as a
	 * non-zero integer: "1" and "-3" give true, while "0", "yes" or a missing attribute give
	 * false.
	 */
	public boolean isNotificationEnabled() {
		// Check whether notification is enabled
		NodeList nodes = root.getElementsByTagName("Notification");
		if (nodes.getLength() != 1) {
			return false;
		}		
		String attrValue = XMLParser.getNamedAttribute(((Element)nodes.item(0)).getAttributes(), "enabled");
		if (attrValue == null)
			return false;

		boolean isEnabled = false;
		try {
			isEnabled = Integer.parseInt(attrValue) != 0 ?  true : false;
		} catch (NumberFormatException nfe) {
			isEnabled = false;
		}
		
		return isEnabled;
	}
	/**
	 * Sets enabled to 1 or 0 on the single Notification element, appending a new one when absent;
	 * more than one Notification throws ConfigException, and DOM errors are rethrown as
	 * ConfigException. The change is not saved here.
	 */
	public void setNotificationEnabled(boolean isEnabled)
			throws ConfigException {
		try {
			NodeList nodes = root.getElementsByTagName("Notification");
			// Built up front but attached only in the branch where no Notification exists.
			Element notifElem = document.createElement("Notification");
			String enabled = Integer.toString(isEnabled ? 1 : 0);
			notifElem.setAttribute("enabled", enabled);
			if (nodes.getLength() > 1) {
				throw new ConfigException("Error in Enterprise config data. Multiple Notification tag found.");
			} else if (nodes.getLength() < 1) {
				root.appendChild(notifElem);
			} else {
				Element notification = (Element)nodes.item(0);
				notification.setAttribute("enabled", enabled);
			}
		} catch (DOMException e) {
			throw new ConfigException((new StringBuffer().append("Excption in setEmailNotificationEnabled. e=").append(e).toString()));
		}
	}
	/**
	 * Text of the first Name under the first MasterWebLM, or empty when either is missing; the
	 * constructor treats a blank result as the signal to seed defaults.
	 */
	public String getMasterName() {
		// get Master WebLM element
		String name = "";
		Element masterElem = getMasterElement();
		if (masterElem == null)
			return name;

		// get Master WebLM's Name element
		Element nameElem = (Element)masterElem.getElementsByTagName("Name").item(0);
		if (nameElem == null)
			return name;

		// return Master WebLM's name
		return XMLParser.getTextValue(nameElem);
	}

	/**
	 * Text of the first Description under MasterWebLM, or empty when either element is missing.
	 */
	public String getMasterDescription() {
		// get Master WebLM element
		String description = "";
		Element masterElem = getMasterElement();
		if (masterElem == null)
			return description;

		// get Master WebLM's Description element
		Element descElem = (Element)masterElem.getElementsByTagName("Description").item(0);
		if (descElem == null)
			return description;

		// return Master WebLM's description
		return XMLParser.getTextValue(descElem);
	}

	/**
	 * Text of the first IPAddress under MasterWebLM, or empty when either element is missing.
	 */
	public String getMasterIpAddress() {
		// get Master WebLM element
		String ipAddress = "";
		Element masterElem = getMasterElement();
		if (masterElem == null)
			return ipAddress;

		// get Master WebLM's IP address element
		Element ipElem = (Element)masterElem.getElementsByTagName("IPAddress").item(0);
		if (ipElem == null)
			return ipAddress;

		return XMLParser.getTextValue(ipElem);
	}

	/**
	 * Text of the first HostID under MasterWebLM, or empty when either element is missing.
	 */
	public String getMasterHostId() {
		// get Master WebLM element
		String hostId = "";
		Element masterElem = getMasterElement();
		if (masterElem == null)
			return hostId;

		// get Master WebLM's HostID element
		Element hostIdElem = (Element)masterElem.getElementsByTagName("HostID").item(0);
		if (hostIdElem == null)
			return hostId;

		return XMLParser.getTextValue(hostIdElem);
	}

	/**
	 * First MasterWebLM element at any depth under root, or null, since item(0) on an empty
	 * NodeList returns null.
	 */
	private Element getMasterElement() {
		NodeList nodes = root.getElementsByTagName("MasterWebLM");
		Element elem = (Element)nodes.item(0);
		return elem;
	}
	/**
	 * Returns the retrycount attribute of the first Periodic element as text, "0" when Periodic is
	 * missing or the value is blank; after setDayAndHour("100", "200") it returns "100".
	 */
	public String getHour() {
		String count = "0";
		Element elem  = (Element)root.getElementsByTagName("Periodic").item(0);
		
		if (elem == null)
			return count;
		
		count = XMLParser.getAttribute(elem, "retrycount");
		count = count.trim();
		if (count == null || count.trim().equals(""))
			count = "0";
			
		return count;
	}
	/**
	 * Returns the retryduration attribute of the first Periodic element, "0" when Periodic is
	 * missing or the value is blank; after setDayAndHour("100", "200") it returns "200".
	 */
	public String getMinute() {
		String duration = "0";
		Element elem  = (Element)root.getElementsByTagName("Periodic").item(0);
		
		if (elem == null)
			return duration;

		duration = XMLParser.getAttribute(elem, "retryduration");
		duration = duration.trim();
		if (duration == null || duration.trim().equals(""))
			duration = "0";
			
		return duration;
	}
	/**
	 * Writes Day into retrycount and Hour into retryduration on the first Periodic element, or
	 * appends a new one, then saves; returns silently with no document. Existing Schedule children
	 * survive because the element is edited, not replaced.
	 */
	public void setDayAndHour(String Day, String Hour) throws ConfigException {
		if (document == null)
			return;
		
		logger.debug(new StringBuffer().append("setting default periodic operations. count: ").append(Day).append(" interval: ").append(Hour).toString());
		try {
			Element elem = document.createElement("Periodic");
			elem.setAttribute("retrycount", Day);
			elem.setAttribute("retryduration", Hour);
			
			// The prebuilt element supplies only its tag name here and is attached only when no
			// Periodic exists.
			final Node node = this.root.getElementsByTagName(elem.getNodeName()).item(0);
			if (node != null) {
				Element periodicElem = (Element)node;
				periodicElem.setAttribute("retrycount", Day);
				periodicElem.setAttribute("retryduration", Hour);
			} else {
				root.appendChild(elem);
			}
		} catch (DOMException e) {
			System.out.println((new StringBuffer().append("DOM Exception setPeriodicOperationSettings() e=").append(e).toString()));
			// The ConfigException carries the DOMException's cause, not the DOMException itself.
			throw new ConfigException("DOM Exception  setPeriodicOperationSettings()", e.getCause());
		}
		
		save();
	}
	/**
	 * Returns the allocation schedule's interval: scans the direct element children of the first
	 * Periodic for the first whose type is allocation, ignoring case and surrounding spaces, and
	 * returns its interval attribute trimmed. Defaults to weekly when Periodic or such a schedule
	 * is missing.
	 */
	public String getDescription() {
		String interval = "weekly";
		Node root2 = root.getElementsByTagName("Periodic").item(0);
		
		if (root2 == null)
			return interval;
		
		NodeList nodes = root2.getChildNodes();
		
		Node node = null;
		boolean validSchedule = false;
		for (int i = 0; i < nodes.getLength(); i++) {
			node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) { // Schedule tag is the node at Periodic level
				String attr = XMLParser.getNamedAttribute(node.getAttributes(), "type");
				if (attr != null && attr.trim().equalsIgnoreCase("allocation")) {
					validSchedule = true;
					break;
				}
			}
		}
		if (validSchedule == false)
			return interval;
		
		// The loop broke on the match, so node still refers to the allocation schedule.
		Element elem = (Element)node;
		interval = XMLParser.getAttribute(elem, "interval");
		interval = interval.trim();
		if (interval == null)
			interval = "weekly";
		
		return interval;
	}
	/**
	 * Alias of getDescription.
	 */
	public String getName() {
		return getDescription();
	}
	/**
	 * Day attribute of the allocation schedule, found as in getDescription; defaults to sunday and
	 * is trimmed.
	 */
	public String getAllocationDay() {
		String day = "sunday";
		Node root2 = root.getElementsByTagName("Periodic").item(0);
		
		if (root2 == null)
			return day;
		
		NodeList nodes = root2.getChildNodes();
		
		Node node = null;
		boolean validSchedule = false;
		for (int i = 0; i < nodes.getLength(); i++) {
			node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) { // Schedule tag is the node at Periodic level
				String attr = XMLParser.getNamedAttribute(node.getAttributes(), "type");
				if (attr != null && attr.trim().equalsIgnoreCase("allocation")) {
					validSchedule = true;
					break;
				}
			}
		}
		if (validSchedule == false)
			return day;
		
		Element elem = (Element)node;
		day = XMLParser.getAttribute(elem, "day");
		if (day == null)
			day = "sunday";
		
		return day.trim();
	}
	/**
	 * Time attribute of the allocation schedule, found as in getDescription; defaults to 1:00PM
	 * and is trimmed.
	 */
	public String getAllocationTime() {
		String time =  "1:00PM";
		Node root2 = root.getElementsByTagName("Periodic").item(0);
		
		if (root2 == null)
			return time;
		
		NodeList nodes = root2.getChildNodes();
		
		Node node = null;
		boolean validSchedule = false;
		for (int i = 0; i < nodes.getLength(); i++) {
			node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) { // Schedule tag is the node at Periodic level
				String attr = XMLParser.getNamedAttribute(node.getAttributes(), "type");
				if (attr != null && attr.trim().equalsIgnoreCase("allocation")) {
					validSchedule = true;
					break;
				}
			}
		}
		if (validSchedule == false)
			return time;
		
		Element elem = (Element)node;
		time = XMLParser.getAttribute(elem, "time");
		if (time == null)
			time = "1:00PM";
		
		return time.trim();
	}
	/**
	 * Creates or updates the allocation Schedule and saves. The search covers every Schedule
	 * descendant of Periodic and compares type without trimming, unlike the readers. A match gets
	 * its three attributes rewritten; otherwise the prebuilt element is appended, and a missing
	 * Periodic is created with it as its only child. For setResult("weekly", "friday", "1:00AM")
	 * on an empty tree, root gains Periodic holding Schedule type=allocation interval=weekly
	 * day=friday time=1:00AM.
	 */
	public void setResult(String interval, String day, String time) throws ConfigException {
		Element schedElem = null;
		
		logger.debug(new StringBuffer().append("setting periodic allocation schedule. interval: ").append(interval).append(" day: ").append(day).append(" time: ").append(time).toString());
		
		Element root2 = (Element)root.getElementsByTagName("Periodic").item(0);
		try {
			Element elem = document.createElement("Schedule");
			elem.setAttribute("type", "allocation");
			elem.setAttribute("interval", interval);
			elem.setAttribute("day", day);
			elem.setAttribute("time", time);
			
			if (root2 != null) {

				// find Schedule element having allocation attribute
				NodeList nodes = root2.getElementsByTagName("Schedule");
				int i = 0;
				boolean hasAllocationSchedule = false;
				for (i = 0; i < nodes.getLength(); i++) {
					Element schedule = (Element)nodes.item(i);
					final String type = XMLParser.getAttribute(schedule, "type");
					if (type != null && type.equalsIgnoreCase("allocation")) {
						hasAllocationSchedule = true;
						break;
					}
				}

				if (hasAllocationSchedule) {
					// i still indexes the match because the loop broke there.
					schedElem = (Element)nodes.item(i);
					schedElem.setAttribute("interval", interval);
					schedElem.setAttribute("day", day);
					schedElem.setAttribute("time", time);
					
				} else {
					root2.appendChild(elem);
				}
				
			} else {
				root2 = document.createElement("Periodic");
				root2.appendChild(elem);
				root.appendChild(root2);
			}
		} catch (DOMException e) {
			logger.error((new StringBuffer().append("DOM Error. e=").append(e).toString()));
			throw new ConfigException("DOM Error: ", e.getCause());
		}
		save();		
	}
	/**
	 * Returns the interval of the usagequery schedule, found among the direct element children of
	 * the first Periodic; defaults to weekly and is trimmed.
	 */
	public String getDay() {
		Element elem = null;
		String interval =  "weekly";
		Node root2 = root.getElementsByTagName("Periodic").item(0);
		if (root2 == null)
			return interval;
		
		NodeList nodes = root2.getChildNodes();
		
		Node node = null;
		boolean validSchedule = false;
		for (int i = 0; i < nodes.getLength(); i++) {
			node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) { // Schedule tag is the node at Periodic level
				String attr = XMLParser.getNamedAttribute(node.getAttributes(), "type");
				if (attr != null && attr.trim().equalsIgnoreCase("usagequery")) {
					validSchedule = true;
					break;
				}
			}
		}
		if (validSchedule == false)
			return interval;
		
		elem = (Element)node;
		interval = XMLParser.getAttribute(elem, "interval");
		if (interval == null)
			interval = "weekly";

		return interval.trim();
	}
	/**
	 * Alias of getDay.
	 */
	public String getStatus() {
		return getDay();
	}
	/**
	 * Day attribute of the usagequery schedule, defaulting to sunday and trimmed.
	 */
	public String getAlternateDay() {
		String day = "sunday";
		Node root2 = root.getElementsByTagName("Periodic").item(0);
		
		if (root2 == null)
			return day;
		
		NodeList nodes = root2.getChildNodes();
		
		Node node = null;
		boolean validSchedule = false;
		for (int i = 0; i < nodes.getLength(); i++) {
			node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) { // Schedule tag is the node at Periodic level
				String attr = XMLParser.getNamedAttribute(node.getAttributes(), "type");
				if (attr != null && attr.trim().equalsIgnoreCase("usagequery")) {
					validSchedule = true;
					break;
				}
			}
		}
		if (validSchedule == false)
			return day;
		
		Element elem = (Element)node;
		day = XMLParser.getAttribute(elem, "day");
		if (day == null)
			day = "sunday";

		return day.trim();
	}
	/**
	 * Time attribute of the usagequery schedule, defaulting to 1:00PM and trimmed.
	 */
	public String getAlternateHour() {
		String time = "1:00PM";
		Node root2 = root.getElementsByTagName("Periodic").item(0);
		
		if (root2 == null)
			return time;
		
		NodeList nodes = root2.getChildNodes();
		
		Node node = null;
		boolean validSchedule = false;
		for (int i = 0; i < nodes.getLength(); i++) {
			node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) { // Schedule tag is the node at Periodic level
				String attr = XMLParser.getNamedAttribute(node.getAttributes(), "type");
				if (attr != null && attr.trim().equalsIgnoreCase("usagequery")) {
					validSchedule = true;
					break;
				}
			}
		}
		if (validSchedule == false)
			return time;
		
		Element elem = (Element)node;
		time = XMLParser.getAttribute(elem, "time");
		if (time == null)
			time = "1:00PM";

		return time.trim();
	}
	/**
	 * Mirrors setResult for the usagequery schedule and saves; an existing allocation schedule is
	 * left untouched, so both can live under one Periodic.
	 */
	public void setAlternateResult(String interval, String day, String time) throws ConfigException {
		Element schedElem = null;
		
		logger.debug(new StringBuffer().append("setting periodic usage query schedule. interval: ").append(interval).append(" day: ").append(day).append(" time: ").append(time).toString());
		
		Element root2 = (Element)root.getElementsByTagName("Periodic").item(0);
		try {
			Element elem = document.createElement("Schedule");
			elem.setAttribute("type", "usagequery");
			elem.setAttribute("interval", interval);
			elem.setAttribute("day", day);
			elem.setAttribute("time", time);
			
			if (root2 != null) {
				// find Schedule element having usagequery attribute
				NodeList nodes = root2.getElementsByTagName("Schedule");
				int i = 0;
				boolean hasAllocationSchedule = false;
				for (i = 0; i < nodes.getLength(); i++) {
					Element schedule = (Element)nodes.item(i);
					if (XMLParser.getAttribute(schedule, "type").equalsIgnoreCase("usagequery")) {
						hasAllocationSchedule = true;
						break;
					}
				}
				
				if (hasAllocationSchedule) {
					schedElem = (Element)nodes.item(i);
					schedElem.setAttribute("interval", interval);
					schedElem.setAttribute("day", day);
					schedElem.setAttribute("time", time);
				} else {
					root2.appendChild(elem);
				}
			} else {
				root2 = document.createElement("Periodic");
				root2.appendChild(elem);
				root.appendChild(root2);
			}
		} catch (DOMException e) {
			logger.error((new StringBuffer().append("DOM Error. e=").append(e).toString()));
			throw new ConfigException("DOM Error: ", e.getCause());
		}
		
		save();
	}
	/**
	 * Exposes the live root element; edits made through it persist only when save() is called.
	 */
	public Element getElement() {
		return root;
	}
	
	/**
	 * Exposes the live document; like getElement, changes need an explicit save().
	 */
	public Document getDocument() {
		return document;
	}
	/**
	 * Deletes all Recipient elements under the first Notification without saving. The NodeList is
	 * live, so removing item(0) shrinks it and the loop ends once it is empty. Any failure becomes
	 * ConfigException.
	 */
	private void removeRecipients() throws ConfigException {
		try {
			NodeList nodes = root.getElementsByTagName("Notification");
			if (nodes.getLength() < 1)
				return;
			
			Element notifElem = (Element)nodes.item(0);
			NodeList recipients  = notifElem.getElementsByTagName("Recipient");
			while (recipients.getLength() > 0) {
				notifElem.removeChild(recipients.item(0));
			}
		} catch (Exception e) {
			throw new ConfigException("Failed to delete email recipients.");
		}
	}
	/**
	 * Live list of Recipient descendants of the first Notification, or null when there is none;
	 * callers must handle null.
	 */
	private NodeList getRecipientNodes() {
		NodeList nodeList = root.getElementsByTagName("Notification");
		Element elem = (Element)nodeList.item(0);
		
		if (elem == null)
			return null;
		
		// get recipients
		return elem.getElementsByTagName("Recipient");
	}
	private Element findRecipient(String email) {
		Element orig = null;
		NodeList nodeList = getRecipientNodes();
		if (nodeList == null)
			return null;
		
		// find matching element
		Element elem = null;
		int i = 0;
		boolean hasRecipient = false;
		for (i = 0; i < nodeList.getLength(); i++) {
			elem = (Element)nodeList.item(i);
			String val = XMLParser.getAttribute(elem, "email");
			if (val.compareToIgnoreCase(email.trim()) == 0) {
				hasRecipient = true;
				break;
			}
		}
		if (hasRecipient)
			orig = (Element)nodeList.item(i);
		
		return orig;
	}
	/**
	 * Returns the first element with this tag at any depth under root, or a new element not yet in
	 * the tree; callers must insert it themselves, as replaceElement does for DefaultLogin.
	 */
	private Element getOrCreateElement(String name) {
		// look for an existing element with this name
		Element elem = (Element)root.getElementsByTagName(name).item(0);
		try {
			if (elem == null) {
				elem = document.createElement(name);
			}
		} catch (DOMException e) {
			logger.error((new StringBuffer().append("DOM Error: e=").append(e).toString()));
		}
		return elem;
	}

	/**
	 * Builds a fresh element with the same tag holding only username, password and type copied
	 * from elem, then puts it in place of the first same-named element under root or appends it.
	 * Any other attributes or children of the old element are dropped, and DOM errors are printed
	 * to standard output rather than thrown.
	 */
	private void replaceElement(Element elem) {
		// make new element
		Element newElem = document.createElement(elem.getNodeName());
		newElem.setAttribute("username", elem.getAttribute("username"));
		newElem.setAttribute("password", elem.getAttribute("password"));
		newElem.setAttribute("type", elem.getAttribute("type"));
		if (this.document != null && elem != null) {
			try {
				final Element root = this.root;
				final NodeList elementsByTagName = root.getElementsByTagName(elem.getNodeName());
				final Node node = elementsByTagName.item(0);
				if (node != null) {
					root.replaceChild(newElem, node);
				} else {
					root.appendChild(newElem);
				}
			} catch (DOMException e) {
				System.out.println((new StringBuffer().append("DOM Exception setElement() e=").append(e).toString()));
			}
		}
	}

	/**
	 * Drives the writers and readers against a configuration named Sample, using one instance
	 * through its ModuleSettings and StatusRecord views; most return values are discarded, and a
	 * final save() persists the result.
	 */
	public static void main(String[] args) {
		try {
			EnterpriseConfig config = new EnterpriseConfig("Sample");
			
			ResponseWriter recWriter = config.getEmailSettings();

					recWriter.saveSmtp("Springfield", "mailhost.example", "1234567890");
			
			config.getStatus2();
			config.getModule();
			config.writeEntry("sampleuser", "1234");
			
			ModuleSettings mSettings = (ModuleSettings)config;
			mSettings.getRecipientCount();
			KeyValue r = mSettings.getRecipient(0);
			if (r != null) {
				r.getKey();
				r.getValue();
			}
			mSettings.addRecipient("recipient@mail.example", "Some server");
			StatusRecord timer = (StatusRecord)config;
			timer.getHour();
			timer.getMinute();
			timer.setDayAndHour("100", "200");

			timer.getDescription();
			config.getAllocationDay();
			config.getAllocationTime();
			timer.setResult("weekly", "friday", "1:00AM");

			timer.getDay();
			timer.getAlternateDay();
			timer.getAlternateHour();
			timer.setAlternateResult("weekly", "monday", "12:00PM");
			
			config.save();
		} catch (ConfigException e) {
			e.printStackTrace();
		}
	}
	
	private static EnterpriseConfig instance = null;

    /**
     * Document element cached by the constructor; every lookup searches beneath it.
     */
    private Element root = null;
    /**
     * SmtpConfig bound to this instance and handed out by getEmailSettings.
     */
    private SmtpConfig notificationHolder = null;

    private String serverName = null;
    
    /**
     * Server id read once at class initialization and passed to the super constructor of every
     * instance.
     */
    private static String configId = WebLMServerConfigMgr.getWebLMServerConfig().getServerId();
}
