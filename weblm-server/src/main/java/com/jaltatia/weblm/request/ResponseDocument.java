/*
 * Builds the XML response returned for a request and reads fields back out of response strings.
 * The constructor creates a DOM whose Response root holds Notes, Plugin, Status and Signature.
 * setResponse fills in the id and type. From the request XML it copies the Enterprise id and the
 * System sid into a new Enterprise element placed before Status, and it drops Plugin for three
 * enterprise operation names. setNotes, setStatus and setSignature fill their own elements, and
 * toString serialises the result. The static parsers write a response string to a temp file, parse
 * it with the DocumentBuilder kept in a static field, and return the root id, a Status attribute
 * or a System id.
 */
package com.jaltatia.weblm.request;

import com.jaltatia.weblm.config.XMLParser;
import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.service.WebLMException;
import com.jaltatia.weblm.util.WebLMServerConfigMgr;
import com.jaltatia.weblm.util.WebLMUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Class to represent the response document provided to the client on a request.
 */
public class ResponseDocument
{
    /**
     * Logger.
     */
    protected static AppLogger log = AppLogger.getLogger("Request");

    /**
     * Document object.
     */
    protected Document document = null;

    /**
     * Document builder factory.
     */
    private static DocumentBuilderFactory documentBuilderFactory = null;

    /**
     * DocumentBuilder.
     */
    private static DocumentBuilder documentBuilder = null;

    /**
     * used internally for enterprise and embedded operation differentiation.
     */
    private boolean enterpriseOperation = false;

    /**
     * Each new instance replaces the static factory and builder that the static parsers also use,
     * then builds the default skeleton; a parser configuration failure is rethrown as
     * WebLMException code -701.
     */
    public ResponseDocument() throws WebLMException
    {
        enterpriseOperation = false;
        documentBuilderFactory = DocumentBuilderFactory.newInstance();
        try
        {
            // Turns off external general and parameter entities for documents this builder parses;
            // extractField and extractEnterpriseId apply the same two settings when they create
            // the builder themselves.
            documentBuilderFactory.setFeature(
                    "http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature(
                    "http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            document = documentBuilder.newDocument();
            buildDefaultResponse();
        }
        catch (ParserConfigurationException e)
        {
            throw new WebLMException(-701, "Request Error: e=" + e);
        }

    }

    private void buildDefaultResponse() throws WebLMException
    {
        if (document == null)
        {
            throw new WebLMException(-700, "Failed to creare default response.");
        }

        // Skeleton order under Response is Notes, Plugin with an empty version, Status with empty
        // code and message, then Signature; id and type start as empty strings and are filled by
        // setResponse.
        Element root = document.createElement("Response");
        document.appendChild(root);
        root.setAttribute(RequestTags.requestIdAttribute, "");
        root.setAttribute(RequestTags.typeAttribute, "");

        // 4 elements for this doc
        root.appendChild(document.createElement(RequestTags.notesTag));

        Element pluginElement = document.createElement("Plugin");
        pluginElement.setAttribute(RequestTags.versionAttribute, "");
        root.appendChild(pluginElement);

        Element statusElement = document.createElement("Status");
        statusElement.setAttribute("code", "");
        statusElement.setAttribute("message", "");

        root.appendChild(statusElement);

        root.appendChild(document.createElement(RequestTags.signatureTag));
    }

    /**
     * A case-sensitive substring search over the raw request text. Any of the three names found
     * anywhere sets the flag, and otherwise the flag is cleared. For example, a request containing
     * entusagequery gives true, and one containing only validateconnectivity gives false.
     */
    private void updateOperationFlag(String fullXml)
    {
        // look for the few enterprise Operations
        if (fullXml.indexOf("entvalidateconnectivity") != -1)
        {
            enterpriseOperation = true;
        }
        else if (fullXml.indexOf("entinstallALF") != -1)
        {
            enterpriseOperation = true;
        }
        else if (fullXml.indexOf("entusagequery") != -1)
        {
            enterpriseOperation = true;
        }
        else
        {
            enterpriseOperation = false;
        }
    }

    /**
     * Reflects the last request text handed to setResponse that was not null or empty; false
     * before any such call.
     */
    public boolean isEnterpriseOperation()
    {
        return enterpriseOperation;
    }

    /**
     * Overwrites the empty id and type set by the skeleton. enterprise is request XML; null or
     * empty leaves out the Enterprise element and leaves the operation flag unchanged.
     */
    public void setResponse(String id, String type, String enterprise) throws WebLMException
    {
        if (document == null)
        {
            throw new WebLMException(-700, "Failed to set Response. doc = null");
        }

        Element root = document.getDocumentElement();
        root.setAttribute(RequestTags.requestIdAttribute, id);
        root.setAttribute(RequestTags.typeAttribute, type);

        addEnterpriseElement(root, enterprise);
    }

    /**
     * Each missing piece ends the method with a debug log and no Enterprise element: text that
     * does not parse, no root, no License for entinstallALF, no Enterprise, or no System.
     */
    private void addEnterpriseElement(Element root, String xmlText)
    {
        if (xmlText == null || xmlText.equals(""))
        {
            log.debug("Cannot add enterprise element in the default response as request is null or"
                    + " empty.");

        }
        else
        {
            // Runs before parsing, so the flag is updated even when a later step returns early.
            updateOperationFlag(xmlText);

            Document parsedDoc = XMLParser.parseString(xmlText);
            if (parsedDoc == null)
            {
                log.debug("Cannot add enterprise element in the default response as document object"
                        + " is null.");
                return;
            }

            Element requestElement = parsedDoc.getDocumentElement();
            if (requestElement == null)
            {
                log.debug("Cannot add enterprise element in the default response as root (Request)"
                        + " element is null.");
                return;
            }

            // For entinstallALF requests the Enterprise element is looked up under License rather
            // than directly under the request root.
            if (xmlText.indexOf("entinstallALF") != -1)
            {
                requestElement = XMLParser.getChildElement(requestElement, RequestTags.licenseTag);
                if (requestElement == null)
                {
                    log.debug("Cannot add enterprise element in the default response as License"
                            + " element in the ALF Request is null.");
                    return;

                }
            }

            Element enterpriseElement = XMLParser.getChildElement(requestElement,
                    RequestTags.enterpriseElementTag);
            if (enterpriseElement == null)
            {
                log.debug("Cannot add enterprise element in the default response as Enterprise"
                        + " element in the ALF Request is null.");
                return;

            }

            String enterpriseId = enterpriseElement.getAttribute(RequestTags.idAttribute);

            Element systemElement = XMLParser.getUniqueElement(enterpriseElement,
                    RequestTags.systemElementTag);
            if (systemElement == null)
            {
                log.debug("Cannot add enterprise element in the default response as System element"
                        + " in the ALF Request is null.");
                return;
            }

            String systemId = systemElement.getAttribute(RequestTags.sidAttribute);

            // The new element carries only the request's Enterprise id and System sid, plus an
            // empty HostID. DOM getAttribute returns an empty string for an absent attribute, so a
            // missing id is written as id="".
            Element newEnterpriseElement = document
                    .createElement(RequestTags.enterpriseElementTag);
            newEnterpriseElement.setAttribute(RequestTags.idAttribute, enterpriseId);
            Element newSystemElement = document.createElement(RequestTags.systemElementTag);
            newSystemElement.setAttribute(RequestTags.sidAttribute, systemId);
            newSystemElement.appendChild(document.createElement(RequestTags.hostIdTag));

            newEnterpriseElement.appendChild(newSystemElement);

            // Placing it before Status gives the order Notes, Plugin, Enterprise, Status,
            // Signature; if Status is not found the element goes at the end.
            Element status = XMLParser.getUniqueElement(root, "Status");
            if (status == null)
            {
                root.appendChild(newEnterpriseElement);
            }
            else
            {
                root.insertBefore(newEnterpriseElement, status);
            }

            // for enterprise, remove the Plugin Element
            if (isEnterpriseOperation())
            {
                // Only the three enterprise names checked in updateOperationFlag remove Plugin;
                // other requests keep the empty Plugin element.
                Element pluginElement = XMLParser.getUniqueElement(root, "Plugin");
                if (pluginElement != null)
                {
                    root.removeChild(pluginElement);
                }
            }
        }
    }

    /**
     * Add the notes text.
     * 
     * @param notes String holding the notes
     * 
     * @throws WebLMException on error
     */
    public void setNotes(String notes) throws WebLMException
    {
        if (document == null)
        {
            throw new WebLMException(-700, "Failed to set Response. doc = null");
        }

        Element root = document.getDocumentElement();
        NodeList rootChildList = root.getChildNodes();
        Element notesElement = null;
        Node node = null;

        // Appends a text node to the first child whose trimmed name equals Notes, ignoring case,
        // so two calls join both texts. With no such child nothing changes and no error is raised.
        for (int i = 0; i < rootChildList.getLength(); i++)
        {
            node = rootChildList.item(i);
            if (node.getNodeName().trim().equalsIgnoreCase(RequestTags.notesTag))
            {
                node.appendChild(document.createTextNode(notes));
                break;
            }
        }
    }

    /**
     * Set the status.
     * 
     * 
     * @param statusCode String holding the status code
     * 
     * @param statusMsg String holding the status message
     * 
     * @throws WebLMException on error
     */
    public void setStatus(String statusCode, String statusMsg) throws WebLMException
    {
        if (document == null)
        {
            throw new WebLMException(-700, "Failed to set Response. doc = null");
        }

        Element root = document.getDocumentElement();
        NodeList rootChildList = root.getChildNodes();
        Element statusElement = null;
        Node node = null;

        // Unlike notes and signature, the code and message attributes are overwritten, so the last
        // call wins; only the first matching Status element is changed.
        for (int i = 0; i < rootChildList.getLength(); i++)
        {
            node = rootChildList.item(i);
            if (node.getNodeName().trim().equalsIgnoreCase("Status"))
            {
                statusElement = (Element) node;
                statusElement.setAttribute("code", statusCode);
                statusElement.setAttribute("message", statusMsg);
                break;
            }
        }
    }

    /**
     * Set the signature.
     * 
     * 
     * @param signatureName String holding the signature
     * 
     * @throws WebLMException on error
     */
    public void setSignature(String signatureName) throws WebLMException
    {
        if (document == null)
        {
            throw new WebLMException(-700, "Failed to set Response. doc = null");
        }

        Element root = document.getDocumentElement();
        NodeList rootChildList = root.getChildNodes();
        Element signatureElement = null;
        Node node = null;

        // Appended the same way as notes, so repeated calls join their texts inside one Signature
        // element.
        for (int i = 0; i < rootChildList.getLength(); i++)
        {
            node = rootChildList.item(i);
            if (node.getNodeName().trim().equalsIgnoreCase(RequestTags.signatureTag))
            {
                node.appendChild(document.createTextNode(signatureName));
                break;
            }
        }
    }

    /**
     * Get the response document.
     * 
     * 
     * @return String holding the response
     */
    public String toString()
    {
        // Uses an identity transformer from TransformerFactory. The writer encodes with the
        // platform default charset. Any transformer configuration or transform failure is logged,
        // and the method returns null.
        String s = null;
        DOMSource ds = new DOMSource(document);
        ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
        StreamResult sr = new StreamResult(new OutputStreamWriter(responseStream));
        Transformer transformer = null;

        try
        {
            transformer = TransformerFactory.newInstance().newTransformer();
            transformer.transform(ds, sr);
            s = responseStream.toString();
        }
        catch (TransformerConfigurationException e)
        {
            log.error("Error in creating string from document. Error=" + e);
        }
        catch (TransformerFactoryConfigurationError e)
        {
            log.error("Error in creating string from document. Error=" + e);
        }
        catch (TransformerException e)
        {
            log.error("Error in creating string from document. Error=" + e);
        }

        return s;
    }

    /**
     * Get the response code.
     * 
     * 
     * @return String holding the response code
     */
    public String getCode()
    {
        // Serialises this document with WebLMUtils.DocToString and parses it again through
        // extractField, so the value is the Status element's code attribute. It is null if
        // serialisation or parsing fails, or if Status is not found exactly once.
        String code = null; // return null if failed

        String stringDoc = null;
        try
        {
            stringDoc = WebLMUtils.DocToString(document, null);
        }
        catch (WebLMException we)
        {
            // error message in exception
            return code;
        }

        return extractField(stringDoc, "code");
    }

    /**
     * Get the response message.
     * 
     * 
     * @return String holding the response message
     */
    public String getMessage()
    {
        // Same path as getCode, reading the message attribute of Status.
        String msg = null; // return null if failed

        String stringDoc = null;
        try
        {
            stringDoc = WebLMUtils.DocToString(document, null);
        }
        catch (WebLMException we)
        {
            // error message in exception
            return msg;
        }

        return extractField(stringDoc, "message");
    }

    /**
     * Parse and return the response id from an XML Response.
     * 
     * @param responseXml XML response from which to extract contents of the "id"
     * 
     * @return values id attribute found, -1 where "id" is not found or not an integer
     */
    public static int parseResponseId(String responseXml)
    {
        // Example: a root with id="42" gives 42. An absent id comes back as an empty string, which
        // makes parseInt throw and leaves -1. A parse failure makes extractField return null,
        // which also leaves -1.
        int val = -1;
        String fieldVal = extractField(responseXml, "id");
        if (fieldVal != null)
        {
            try
            {
                val = Integer.parseInt(fieldVal);
            }
            catch (Exception e)
            {
                // use default value of -1
            }
        }
        return val;
    }

    /**
     * Parse and return the response code from an XML Response.
     * 
     * @param responseXml XML response from which to extract the "code" attribute of the Status
     *            element
     * 
     * @return String value of status code as contained in the XML String
     */
    public static String parseCode(String responseXml)
    {
        return extractField(responseXml, "code");
    }

    /**
     * Parse and return the response message from an XML Response.
     * 
     * @param responseXml XML response from which to extract the "message" attribute of the
     *            Status element
     * 
     * @return String value of status message as contained in the XML String
     */
    public static String parseMessage(String responseXml)
    {
        return extractField(responseXml, "message");
    }

    /**
     * Alias for parseCode; getMessage(String) below is likewise an alias for parseMessage.
     */
    public static String getStatusCode(String responseXml)
    {
        return parseCode(responseXml);
    }

    public static String getMessage(String responseXml)
    {
        return parseMessage(responseXml);
    }

    /**
     * This method extracts a value from the response XML.
     * 
     * @param request Response XML document string
     * @param name The requested field to extract
     * 
     * @return the String value of status field
     */
    private static synchronized String extractField(String request, String name)
    {
        // The class lock serialises use of the shared builder here and in extractEnterpriseId. The
        // builder is created lazily if no instance has built it yet, and a configuration failure
        // returns null.
        if (documentBuilder == null)
        {
            documentBuilderFactory = DocumentBuilderFactory.newInstance();
            try
            {
                documentBuilderFactory.setFeature(
                        "http://xml.org/sax/features/external-general-entities", false);
                documentBuilderFactory.setFeature(
                        "http://xml.org/sax/features/external-parameter-entities", false);
                documentBuilder = documentBuilderFactory.newDocumentBuilder();
            }
            catch (ParserConfigurationException e)
            {
                return null;
            }
        }

        // Write the document string to a file for easy parsing
        String fileBase = WebLMServerConfigMgr.getWebLMServerConfig().getTempDirectory();
        String filePref = "response";
        String fileSuff = ".xml";
        File tempDir = new File(fileBase);
        File temp = null;

        try
        {
            // The text is parsed from a uniquely named response*.xml file in the configured temp
            // directory; if that file cannot be created the method logs and returns null.
            temp = File.createTempFile(filePref, fileSuff, tempDir);
        }
        catch (IOException e2)
        {
            log.error("Failed to create response temp file");
            return null;
        }
        // A write failure is only logged at debug level, and parsing then reads whatever reached
        // the file.
        writeFile(request, temp);

        try
        {
            Document responseDoc = documentBuilder.parse(temp);

            // The temp file is removed straight after a successful parse; the exception branches
            // below remove it as well.
            if (!temp.delete())
            {
                log.error("Failed to delete temp file: " + temp.getAbsolutePath());
            }

            Element root = responseDoc.getDocumentElement();

            if (root == null)
            {
                return null;
            }

            // For "id" the root attribute is returned untrimmed; every other name is read from the
            // Status element.
            if (name.equals("id"))
            {
                return root.getAttribute("id");
            }

            NodeList statusList = root.getElementsByTagName("Status");
            // getElementsByTagName searches all descendants, so zero Status elements, or more than
            // one anywhere under the root, give null.
            if (statusList.getLength() != 1)
            {
                temp.delete();
                return null;
            }

            String value = XMLParser.getAttributeValue(statusList.item(0).getAttributes(), name);

            if (value == null)
            {
                return null;
            }

            // Trimmed, so code=" 0 " comes back as "0" and matches the "0" checks in
            // collectEnterpriseIds and containsNonZeroCode.
            return value.trim();
        }
        catch (SAXException e4)
        {
            temp.delete();
            return null;
        }
        catch (IOException e1)
        {
            temp.delete();
            return null;
        }
    }

    /**
     * This method parses all enterprise Ids from enterprise alf/request responses.
     * 
     * @param responses Collection of ALF/Request response XMLs
     * 
     * @return ArrayList of enterprise Ids as parssed from ENT ALF/Request responses
     */
    public static ArrayList collectEnterpriseIds(Collection responses)
    {
        // Only responses whose code is not "0" contribute, and a null code counts as not "0".
        // Every element must be a String. Ids are kept in first-seen order, with no duplicates and
        // no empty strings. Example: codes 5, 5 and 0 with ids A, A and B give [A].
        ArrayList entIds = new ArrayList();
        for (Iterator iter = responses.iterator(); iter.hasNext();)
        {
            String resp = (String) iter.next();

            if (!"0".equals(parseCode(resp)))
            {
                String entId = extractEnterpriseId(resp);
                if (entId != null)
                {
                    if (!entIds.contains(entId) && !entId.equals(""))
                    {
                        entIds.add(entId);
                    }
                }
            }

        }
        return entIds;
    }

    /**
     * This method extracts the System "id" (or "sid" if it is empty) of the first Enterprise in
     * an XML Response.
     * 
     * @param request XML response from which to extract the attribute
     * 
     * @return the id found, or null
     */
    public static synchronized String extractEnterpriseId(String request)
    {
        // Reuses the temp-file parse from extractField under the same class lock and lazily
        // created builder.
        String value = null;

        if (documentBuilder == null)
        {
            documentBuilderFactory = DocumentBuilderFactory.newInstance();
            try
            {
                documentBuilderFactory.setFeature(
                        "http://xml.org/sax/features/external-general-entities", false);
                documentBuilderFactory.setFeature(
                        "http://xml.org/sax/features/external-parameter-entities", false);
                documentBuilder = documentBuilderFactory.newDocumentBuilder();
            }
            catch (ParserConfigurationException e)
            {
                return null;
            }
        }

        // Write the document string to a file for easy parsing
        String fileBase = WebLMServerConfigMgr.getWebLMServerConfig().getTempDirectory();
        String filePref = "response";
        String fileSuff = ".xml";
        File tempDir = new File(fileBase);
        File temp = null;

        try
        {
            temp = File.createTempFile(filePref, fileSuff, tempDir);
        }
        catch (IOException e2)
        {
            log.error("Failed to create response temp file");
            return null;
        }
        writeFile(request, temp);

        try
        {
            Document responseDoc = documentBuilder.parse(temp);

            if (!temp.delete())
            {
                log.error("Failed to delete temp file: " + temp.getAbsolutePath());
            }

            Element root = responseDoc.getDocumentElement();
            // Enterprise elements are matched at any depth. The first one that is an element
            // supplies its first System descendant, and that System's attribute is returned. With
            // no Enterprise elements the method returns null.
            NodeList enterprises = root.getElementsByTagName("Enterprise");

            if (enterprises == null)
                return value;

            // Get "id" attribute
            int numEnts = enterprises.getLength();
            for (int i = 0; i < numEnts; i++)
            {
                Node enterprise = enterprises.item(i);
                if (enterprise.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element systems = (Element) enterprise;
                    NodeList systemNode = systems.getElementsByTagName("System");
                    Node system = systemNode.item(0);

                    if (system.getNodeType() == Node.ELEMENT_NODE)
                    {
                        Element systemID = (Element) system;
                        value = systemID.getAttribute("id");
                        // Because getAttribute returns an empty string for a missing attribute,
                        // the empty check is what triggers the fallback to sid.
                        if (value.equals("") || value == null)
                        {
                            value = systemID.getAttribute("sid");
                        }
                        return value;
                    }
                }
            }
        }
        catch (SAXException e4)
        {
            temp.delete();
            return null;
        }
        catch (IOException e1)
        {
            temp.delete();
            return null;
        }
        return value;
    }

    /**
     * This method checks all responses for status not successful code, returns true if found.
     * 
     * @param responses Collection of responses to check
     * 
     * @return true if non-zero response is encountered
     */
    public static boolean containsNonZeroCode(Collection responses)
    {
        // Stops at the first response whose code is not "0". A response whose code cannot be read
        // counts as non-zero, and a null or empty collection gives false.
        boolean result = false;

        if (responses != null)
        {
            for (Iterator iter = responses.iterator(); iter.hasNext();)
            {
                String resp = (String) iter.next();
                if (!"0".equals(parseCode(resp)))
                {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * This method writes a file.
     * 
     * @param text The text to write
     * 
     * @param f The file to write to
     */
    private static void writeFile(String text, File f)
    {
        // FileWriter uses the platform default charset; an IOException is logged at debug level
        // and not rethrown, so callers go on to parse the file regardless.
        try
        {
            FileWriter o = new FileWriter(f);
            o.write(text);
            o.flush();
            o.close();
        }
        catch (IOException e)
        {
            log.debug(e.getMessage());
        }
    }

    /**
     * Self test method.
     * 
     * @param s Input parameters
     */
    public static void runSelfTest(String[] s)
    {
        try
        {
            // The empty enterprise string passed to setResponse leaves out the Enterprise element.
            // The printed document is the default skeleton with id, type, notes, status and
            // signature filled in.
            ResponseDocument responseDoc = new ResponseDocument();
            responseDoc.setNotes("A test note for the response");
            responseDoc.setResponse("1", "validateconnectivity", "");
            responseDoc.setStatus("0", "Validate Connectivity request is success.");
            responseDoc.setSignature("1`312342b433j63464jjj6j634645j - junk");
            System.out.println(responseDoc.toString());
        }
        catch (WebLMException e)
        {
            e.printStackTrace();
        }
    }
}
