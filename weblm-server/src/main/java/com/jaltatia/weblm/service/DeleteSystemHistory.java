/*
 * Records delete-system operations in an XML document held by the XmlConfigStore base. The
 * document is a tree of ServerSession, DeleteRequest and LocalWebLM elements. getServerSession
 * creates one ServerSessionEntry under the root on first use, its getDeleteRequest creates a
 * DeleteRequestEntry beneath that, and createLocalWebLM on the request adds LocalWebLMEntry
 * writers. Each entry builds its element in its constructor and appends children and attributes as
 * its setters run, all on the shared inherited document. Nothing reaches storage until a
 * LocalWebLMEntry's flush saves the whole document.
 */
package com.jaltatia.weblm.service;

import com.jaltatia.weblm.config.XmlConfigStore;
import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.util.WebLMServerConfigMgr;
import com.jaltatia.weblm.util.WebLMUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * DeleteSystemHistory class represents the history of the deleteSystem operations.
 *
 */

public class DeleteSystemHistory extends XmlConfigStore {
	private Element rootElement = null;
	/**
	 * Static and read once when the class loads, because the constructor passes it to the
	 * superclass call, where instance fields cannot yet be used.
	 */
	private static String serverUrl = WebLMServerConfigMgr.getWebLMServerConfig().getServerUrl();
	private LinkedHashMap sessions = null;
	private int sessionCounter = 0;
	private AppLogger log = AppLogger.getLogger("DeleteSystemHistory");
	/**
	 * The session that getServerSession returns; createServerSession replaces it each time it
	 * succeeds.
	 */
	private SessionRecords currentSession = null;
	
	public DeleteSystemHistory(ConfigManager cm, String filename) throws ConfigException {
		super("DeleteSystemHistory", serverUrl, filename);
		log.info("DeleteSystemHistory()");
		// document is the inherited field, read right after the superclass constructor returns;
		// every session element is appended under this root.
		rootElement = document.getDocumentElement();
		sessions = new LinkedHashMap();
	}

	/**
	 * Splits the timestamp at its first space, so "D T" gives date "D" and time "T". Without a
	 * space, indexOf returns -1 and substring throws StringIndexOutOfBoundsException. The id is
	 * taken before the entry is built, so a failed build still uses up a number.
	 */
	public SessionRecords createServerSession() throws ConfigException {
		String dateStr = WebLMUtils.getDate();
	
		int index = dateStr.indexOf(" ");
		String date = dateStr.substring(0,index);
		String time = dateStr.substring(index+1);
		
		String sessionId = nextSessionId();
		log.info("createServerSession()");
		try {
			currentSession = new ServerSessionEntry(this.rootElement, sessionId, date, time);
		} catch (ConfigException e) {
			log.error("ConfigException: Error while creating ServerSession." + "Exception - " + e.getMessage());
			throw e;
		}
		// Only a session that was built without error is registered and kept as current.
		sessions.put(sessionId, currentSession);
		return currentSession;
	}


/**
 * Creates the session on first use only. If that fails, the error is logged and null is returned,
 * so callers such as addItem must handle null.
 */
public SessionRecords getServerSession() {
	if (currentSession == null) {
		try{
		currentSession = this.createServerSession();}
		catch(ConfigException e){
			log.error("Cannot create ServerSession. Exception - " + e.getMessage());
		}
	}
	
	return currentSession;

}

	public SessionRecords addItem() {
		return getServerSession();
	}
 
	/**
	 * Returns the counter before incrementing it, so ids run "0", "1", "2" within one instance.
	 */
	public String nextSessionId() {
		String name = Integer.toString(sessionCounter);
		sessionCounter = sessionCounter +1;
		return name;
	}

	
	/**
	 * Writer for one local system: the constructor adds a LocalWebLM element with a sid attribute
	 * and Name and IPAddress children, and the setters later append status elements to it.
	 */
	class LocalWebLMEntry implements LogWriter {
		Element parentElement = null;
		Element element = null;
		Element nameElement = null;
		Element ipAddressElement = null;
		Element masterStatusElement = null;
		Element localStatusElement = null;
		String message = "";
		
		/**
		 * Throws ConfigException when the shared document or the parent is null, and turns DOM
		 * failures into ConfigException so callers see a single exception type.
		 */
		public LocalWebLMEntry(Element parent, String name, String ipaddress, String sid) throws ConfigException {
			if (document == null || parent == null) {
				log.error("LocalWebLM: doc / parent == null");
				throw new ConfigException("LocalWebLM: doc / parent == null");
			}
			try {
				parentElement = parent;
				element = document.createElement(XmlTags.TAG_LOCAL_WEBLM);
				parentElement.appendChild(element);
				element.setAttribute(XmlTags.ATTR_SID, sid);
				nameElement = document.createElement(XmlTags.TAG_NAME);
				element.appendChild(nameElement);
				Text txtName = document.createTextNode(name);
				nameElement.appendChild(txtName);
			
				ipAddressElement = document.createElement(XmlTags.TAG_IP_ADDRESS);
				element.appendChild(ipAddressElement);
				Text txtAddress = document.createTextNode(ipaddress);
				ipAddressElement.appendChild(txtAddress);
				
				
			} catch (DOMException e) {
				log.error("LocalWebLM: DOMException occured while creating LocalWebLM - " + e.getMessage());
				throw new ConfigException("LocalWebLM: DOMException occured while creating LocalWebLM - " + e.getMessage());
			}
			
			
		}
		
		/**
		 * Each call appends a new LocalWebLMStatus element and keeps only the latest in
		 * localStatusElement, which writeLine and removeValue then change.
		 */
		public void setValues(String date, String time, String message) throws ConfigException{
			try{
			
			localStatusElement = document.createElement(XmlTags.TAG_LOCAL_WEBLM_STATUS);
			element.appendChild(localStatusElement);
			
			localStatusElement.setAttribute(XmlTags.ATTR_DATE, date);
			localStatusElement.setAttribute(XmlTags.ATTR_TIME, time);
			localStatusElement.setAttribute(XmlTags.ATTR_MESSAGE , message);
			} catch (DOMException e) {
				log.error("LocalWebLM.createLocalWebLMStatus: DOMException occured "+ e.getMessage());
				throw new ConfigException("LocalWebLM.createLocalWebLMStatus: DOMException occured "+ e.getMessage());
			}		
		}
		
		/**
		 * Works like setValues but for a MasterWebLMStatus element; each call adds one more.
		 */
		public void addValues(String date, String time, String message) throws ConfigException{
			try{
				
			masterStatusElement = document.createElement(XmlTags.TAG_MASTER_WEBLM_STATUS);
			element.appendChild(masterStatusElement);
			
			masterStatusElement.setAttribute(XmlTags.ATTR_DATE, date);
			masterStatusElement.setAttribute(XmlTags.ATTR_TIME, time);
			masterStatusElement.setAttribute(XmlTags.ATTR_MESSAGE , message);
			} catch (DOMException e) {
				log.error("LocalWebLM.createMasterWebLMStatus: DOMException occured "+ e.getMessage());
				throw new ConfigException("LocalWebLM.createMasterWebLMStatus: DOMException occured "+ e.getMessage());
			}		
		}
		
		/**
		 * Ignores null. Otherwise it stores the text and overwrites the message attribute of the
		 * latest local status, so setValues must have run first. DOM errors are only logged.
		 */
		public void writeLine(String message) {
			try{
				if(message != null){
					this.message = message;
					localStatusElement.setAttribute(XmlTags.ATTR_MESSAGE , this.message);
				}
			} catch (DOMException e) {
				log.error("LocalWebLM.setMessage: DOMException occured "+ e.getMessage());
			}
			
		}
		public String readLine() {
			return message;
		}
		
		/**
		 * Sets the status attribute on the latest LocalWebLMStatus element, which setValues must
		 * have created.
		 */
		public void removeValue(String status) throws ConfigException{
			try{
				localStatusElement.setAttribute(XmlTags.ATTR_STATUS, status);
			} catch (DOMException e) {
				log.error("LocalWebLM.setStatus: DOMException occured "+ e.getMessage());
				throw new ConfigException("LocalWebLM.setStatus: DOMException occured "+ e.getMessage());
			}
			
		}
		
		/**
		 * Saves the entire shared document, including every session and request, not only this
		 * entry.
		 */
		public void flush() throws ConfigException{
			try{
				saveDocument(document);	
			} catch (DOMException e) {
				log.error("LocalWebLM.submitChanges: DOMException occured "+ e.getMessage());
				throw new ConfigException("LocalWebLM.submitChanges: DOMException occured "+ e.getMessage());
			}
			
		}
		
		
	}

	/**
	 * Adds a DeleteRequest element with an id attribute under its session. The message list is
	 * held in memory only; addMessage, getMessages and clearMessages do not touch the XML.
	 */
	class DeleteRequestEntry implements DeleteRequest {
		Element parentElement = null;
		Element requestElement = null;
		private Vector localWebLMs = null;
		private ArrayList messages = new ArrayList();
		
		public DeleteRequestEntry(Element parent, String id) throws ConfigException {
			if (document == null || parent == null) {
				log.error("DeleteRequest: doc / parent == null");
				throw new ConfigException("DeleteRequest: doc / parent == null");
			}
			localWebLMs = new Vector();
			
			try {
				parentElement = parent;
				requestElement = document.createElement(XmlTags.TAG_DELETE_REQUEST);
				parentElement.appendChild(requestElement);
				
				requestElement.setAttribute(XmlTags.ATTR_ID, id);
					
			} catch (DOMException e) {
				log.error("DeleteRequest: DOMException occured while creating DeleteRequest - " + e.getMessage());
				throw new ConfigException("DeleteRequest: DOMException occured while creating DeleteRequest - " + e.getMessage());
			}
			
			
		}
		
		/**
		 * Builds the writer under this request's element and keeps it in localWebLMs; a
		 * ConfigException from the constructor passes straight to the caller.
		 */
		public LogWriter createLocalWebLM(String name, String ipaddress, String sid) throws ConfigException {
			LocalWebLMEntry localWebLM = null;
			try {
				localWebLM = new LocalWebLMEntry(requestElement, name, ipaddress, sid);
				localWebLMs.add(localWebLM);
			} catch (DOMException e) {
				log.error("LocalWebLM.createLocalWebLM: DOMException occured "+ e.getMessage());
				throw new ConfigException("LocalWebLM.createLocalWebLM: DOMException occured "+ e.getMessage());
			}
			return localWebLM;
		}
		
		public void addMessage(String message){
			messages.add(message);
		}
		public ArrayList getMessages(){
			return messages;
		}
		
		public void clearMessages(){
			messages.clear();
		}
	}
	
	/**
	 * One ServerSession element with id, date and time attributes; requestId is the counter that
	 * names its delete requests.
	 */
	class ServerSessionEntry implements SessionRecords {
		Element parentElement = null;
		Element sessionElement = null;
		private LinkedHashMap requests = null;
		String requestId = "0";
		
		public ServerSessionEntry (Element root, String id, String date, String time) throws ConfigException {
			if (document == null || root == null) {
				log.error("ServerSession: doc / parent == null");
				throw new ConfigException("ServerSession: doc / parent == null");
			}
			requests =  new LinkedHashMap();
			
			try {
				parentElement = root;
				sessionElement = document.createElement(XmlTags.TAG_SERVER_SESSION);
				parentElement.appendChild(sessionElement);
				
				sessionElement.setAttribute(XmlTags.ATTR_ID, id);
				sessionElement.setAttribute(XmlTags.ATTR_DATE, date);
				sessionElement.setAttribute(XmlTags.ATTR_TIME, time);	
			} catch (DOMException e) {
				log.error("ServerSession: DOMException occured while creating ServerSession - " + e.getMessage());
				throw new ConfigException("ServerSession: DOMException occured while creating ServerSession - " + e.getMessage());
			}
			
			
		}
		
		
		/**
		 * nextRequestId returns the old value but advances requestId, and the entry is built and
		 * stored under the advanced value. Starting from "0", the first request is tagged and
		 * keyed "1". On failure the error is logged and null is returned.
		 */
		public DeleteRequest createDeleteRequest(){
			String id = nextRequestId();
			DeleteRequestEntry deleteRequest = null;
			try{
				deleteRequest = new DeleteRequestEntry(sessionElement, requestId);
			}catch(ConfigException e) {
				log.error("ServerSession: createDeleteRequest - Exception " +e.getMessage());
				return deleteRequest;
			}
			requests.put(requestId, deleteRequest);
			return deleteRequest;
		}
		
		/**
		 * Creates a request only when none is stored under the current requestId. Because
		 * createDeleteRequest stores under the advanced id, later calls return that same entry.
		 * Returns null if creation failed.
		 */
		public DeleteRequest getDeleteRequest(){
			if(requests.get(requestId) ==null){
				this.createDeleteRequest();
			}
			return (DeleteRequest)requests.get(requestId);
		}
		
		/**
		 * Parses the decimal string, adds one and stores the result back, returning the previous
		 * value.
		 */
		public String nextRequestId(){
			String current =requestId;
			int num = Integer.parseInt(requestId);
			num++;
			requestId = Integer.toString(num);
			return current;
		}
		
		
	}
}
