package com.jaltatia.weblm.config;

import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.util.WebLMServerConfigMgr;
import com.jaltatia.weblm.util.WebLMUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Static helpers for parsing, querying, cleaning and writing DOM documents; an instance is used
 * only as the SAX ErrorHandler in parseFile, where it turns errors and fatal errors into
 * exceptions and prints warnings.
 */
public class XMLParser implements ErrorHandler {
	
    /**
     * Shared logger for the static methods; parseString and validateRequestOrResponse report their
     * failures here instead of throwing.
     */
    private static AppLogger logger = 
        AppLogger.getLogger("XMLParser");

    /**
     * Parses with a non-validating builder; any parser or I/O exception propagates to the caller,
     * and the stream is not closed here.
     */
    public static Document parseStream(InputStream is)throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // external entities are not resolved, so untrusted input cannot read local files
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.parse(is);
        return doc;
    }

    /**
     * Synchronized because every call writes and reads the same relative file name, so concurrent
     * calls would overwrite each other's content. Any failure is logged and null is returned.
     */
    public static synchronized Document parseString(String xmlContent)  {
        PrintWriter writer = null;
        FileInputStream fis = null;
        java.io.File file = null;
        Document doc = null;
        // Relative path, so the file is created in the process's working directory.
        String filePath = "WebLMfile.xml";
        try {
            // the content is written to a temporary file and parsed from there
            writer = new PrintWriter(new 
                BufferedWriter(new FileWriter(filePath)));
            writer.print(xmlContent);
            // The writer must be closed, which flushes its buffer, before the file is reopened for
            // reading; otherwise the parser could see truncated content.
            writer.close();
            fis = new FileInputStream(filePath);
            doc = parseStream(fis);
            // file is assigned only after a successful parse, so the finally block deletes the
            // file only in that case.
            file = new File(filePath);
        } catch(Exception e){
            logger.error("XMLParser.getDocument"
                    + ": Exception : " +e.toString());
        } finally {
                        // Closing an already closed PrintWriter does nothing; this call covers a
                        // failure between opening the writer and the explicit close.
                        if (writer != null)  writer.close();
                        if (fis != null)  { 
            				try {
            					fis.close();
            				 } catch(IOException ex) {
                logger.error("XMLParser.getDocument"
                           + " : Exception in closing fis : " +ex.toString());
                   }
            			  }
                    if (file != null)  file.delete();

        }
        return doc;
    }
  
    /**
     * Attribute nodes yield their own value, while element nodes yield only their first child's
     * value. For example, <a>x<b/>y</a> gives "x", and an element whose first child is an element
     * gives null. Null input and other node types also give null.
     */
    public static String getTextValue(Node n)  {
        String value = null;
        Node child = null;
        if (n != null)  {
            if (n.getNodeType() == Node.ATTRIBUTE_NODE)
              value = n.getNodeValue();
            else if (n.getNodeType() == Node.ELEMENT_NODE) {
                child = n.getFirstChild();
                if (child != null)
                  value = child.getNodeValue();
            }
        }
        return value;
    }
  
    /**
     * Gives null when the map is null or has no item with that name; otherwise it delegates to
     * getTextValue, which returns an attribute node's value.
     */
    public static String getAttributeValue(NamedNodeMap attrs, String name)  {
        Node node = null;
        String value = null;
      
        if (attrs != null)  {
            node = attrs.getNamedItem(name);
        if (node != null)
          value = getTextValue(node);
        }
        return value;
    } 

    /**
     * Alias of getAttributeValue.
     */
    public static String getNamedAttribute(NamedNodeMap attrs, String name)  {
        return getAttributeValue(attrs, name);
    }

    /**
     * Unlike getAttributeValue, this gives an empty string rather than null when the element, the
     * name or the attribute is missing, or when reading the value throws DOMException.
     */
    public static String getAttribute(Element  elem,  String name) {
        Attr attrN;
        String val="";

        if ((elem == null) || (name == null)) return val;

        attrN = elem.getAttributeNode(name);
        if(attrN == null) return val;
     
        try {
            val=attrN.getNodeValue();
        } catch (DOMException e) {
            return val;
        }
        return val;
    }

    /**
     * Alias of getAttribute.
     */
    public static String getValue(Element elem, String name) {
        return getAttribute(elem, name);
    }


    /**
     * getElementsByTagName searches all descendants, not just direct children, so a name that
     * matches zero, two or more elements anywhere below gives null. elem must not be null.
     */
    public static Element getUniqueElement(Element elem, String name) {
        NodeList nodes = null;
        nodes = elem.getElementsByTagName(name);
        if (nodes.getLength() != 1)
            return null;
        else
            return (Element) nodes.item(0);
    }
    
    /**
     * Depth-first removal of every Comment node in the subtree, including toClean itself.
     */
    private static void removeComments(Node toClean) {
        if (toClean instanceof Comment) {
            toClean.getParentNode().removeChild(toClean);
            return;
        }

        NodeList children = toClean.getChildNodes();

        // Walking backwards keeps the indices valid, because removing a child from the live
        // NodeList shifts only later positions.
        for (int i = children.getLength() - 1; i >= 0;  i--) {
            removeComments(children.item(i));
        }
    }

    /**
     * Removes only Text nodes whose data is exactly one space; newlines, tabs or runs of several
     * spaces are kept. It walks backwards for the same reason as removeComments.
     */
    private static void removeWhitespaceText(Node toClean) {
        if (toClean instanceof Text) {
            if (((Text) toClean).getData().equals(" ")) {
                toClean.getParentNode().removeChild(toClean);
                return;
            }
        }
        NodeList children = toClean.getChildNodes();
        for (int i = children.getLength() - 1; i >= 0;  i--) {
            removeWhitespaceText(children.item(i));
        }
    }

    /**
     * Order matters: comments are removed first so that normalize can merge the text nodes on
     * either side of each one, and single-space nodes are dropped only after that. For example, "
     * " + comment + " " becomes a two-space text node, which is then kept.
     */
    public static void cleanDocument(Document doc) {
        removeComments(doc);
        doc.normalize();
        removeWhitespaceText(doc);
    }

    /**
     * cleanDocument changes doc in place, so callers see the cleaned tree afterwards. The output
     * is indented UTF-8 XML with a declaration and a DOCTYPE whose system identifier is dtd. The
     * catch rethrows, so every exception still reaches the caller.
     */
    public static void writeDocument(Document doc, File file, String dtd) throws Exception {
        cleanDocument(doc);
        Transformer xformer = null;
        try
        {
            xformer = TransformerFactory.newInstance().newTransformer();
            xformer.setOutputProperty(OutputKeys.INDENT, "yes");
            xformer.setOutputProperty(OutputKeys.VERSION, "1.0");
            xformer.setOutputProperty(OutputKeys.METHOD, "xml");
            xformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            xformer.setOutputProperty(OutputKeys.STANDALONE, "no");
            xformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, dtd);
            xformer.setOutputProperty("omit-xml-declaration",	"no");
            PrintWriter writer = new PrintWriter(new FileWriter(file));
            xformer.transform(new DOMSource(doc), new StreamResult(writer));
            writer.close();
        } 
        catch(Exception e) {
            throw e;
        }
    }

    /**
     * Parses with DTD validation on, using a fresh XMLParser as error handler so that validity
     * errors abort the parse. Each caught failure is printed to standard output and null is
     * returned.
     */
    public Document parseFile(File configFile) {
        try {
            XMLParser handler = new XMLParser();

            DocumentBuilderFactory dbf =
                DocumentBuilderFactory.newInstance();
            dbf.setValidating(true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            db.setErrorHandler(handler);
            Document doc = db.parse(configFile);
            return doc;
        }catch (SAXParseException spe) {
            System.out.println("Parsing error, line "+ spe.getLineNumber() + ", uri "+
                spe.getSystemId());
            System.out.println("   " + spe.getMessage() );
        }catch (SAXException sxe) {
            // Error generated by this application
            // (or a parser-initialization error)
            System.out.println("Internal error: SAX exception: "
                    + sxe.getMessage());
        }catch (ParserConfigurationException pce) {
            // Parser with specified options can't be built
            System.out.println("Internal error: Could not create a DocumentBuilder parser.");
        }catch (IOException ioe) {
            // I/O error
            System.out.println("I/O exception while parsing file: " + ioe.getMessage());
        }
        return null;
    }

    /**
     * Rethrowing makes recoverable validity errors stop the parse instead of letting it continue.
     */
    public void error(SAXParseException exception) throws SAXParseException  {
        throw exception;
    }

    public void fatalError(SAXParseException exception) throws SAXParseException  {
        throw exception;
    }

   /**
    * Warnings are printed and parsing continues.
    */
   public void warning(SAXParseException exception) throws SAXParseException  {
        System.out.println("Warning: line "+ exception.getLineNumber() + ", uri "+
                exception.getSystemId());
        System.out.println("   " + exception.getMessage() );
    }

   /**
    * Scans direct children only and returns the first element whose node name equals name, or
    * null. A parent that is not an element node causes IllegalArgumentException.
    */
   public static Element getChildElement(Element parent, String name) {
      if (parent.getNodeType() != Node.ELEMENT_NODE)
         throw new IllegalArgumentException("Invalid element passed");
      if (! parent.hasChildNodes())
         return null;
      NodeList children = parent.getChildNodes();
      for (int i=0; i<children.getLength(); i++) {
         Node child = children.item(i);
         if (child.getNodeType() != Node.ELEMENT_NODE)
            continue;
         if (child.getNodeName().equals(name))
            return (Element)child;
      }
      return null;
   }

   /**
    * Concatenates text and CDATA children, recursing into entity references; text inside child
    * elements is skipped, so <a>x<b>y</b>z</a> gives "xz".
    */
   public static String getTextContent(Node node) {
      StringBuffer text = new StringBuffer();
      NodeList list;
      Node child;
      if (! node.hasChildNodes())
         return "";
      list = node.getChildNodes();
      for (int i=0; i<list.getLength(); i++) {
         child = list.item(i);
         if (child.getNodeType() == Node.TEXT_NODE)
            text.append(child.getNodeValue());
         else if (child.getNodeType() == Node.CDATA_SECTION_NODE)
            text.append(child.getNodeValue());
         else if (child.getNodeType() == Node.ENTITY_REFERENCE_NODE)
            text.append(getTextContent(child));
      }
      return text.toString();
   }
   
    /**
     * Method to validate the request or response xml using the 
     * prescribed DTD.
     *
     * @param xmlString request or response xml to be validated.
     * @param counter number used in the name of the temporary file.
     * @param op Operation name, used to choose the request DTD and to name the temporary file.
     * @param kind Either "request" or "response".
     * @return true if xml is valid as per the DTD specified otherwise false.
     */
    public static boolean validateRequestOrResponse(String xmlString, 
        int counter, String op, String kind) {
        // The string is turned into a document so it can be serialized again with a DOCTYPE that
        // points at the chosen DTD.
        Document doc = parseString(xmlString);        
        // File names are appended directly to the config directory, so it is expected to end with
        // a separator.
        String dtdPath = WebLMServerConfigMgr.getWebLMServerConfig().getConfigDirectory();
        logger.debug("XMLParser.validateRequestOrResponseXML(): " + kind);
        // For requests, the DTD is chosen by operation name, ignoring case, and defaults to
        // request.dtd; responses always use entresponse.dtd. Any other kind leaves dtdPath as the
        // bare directory.
        if (kind.equalsIgnoreCase("request")) {
        	if (op.equalsIgnoreCase("entvalidateconnectivity")) {
        	    dtdPath += "entrequest.dtd";
        	} else if (op.equalsIgnoreCase("entusagequery")) {
                dtdPath += "entrequest.dtd";
            } else if (op.equalsIgnoreCase("entinstallALF")) {
                dtdPath += "entallocrequest.dtd";
            } else if (op.equalsIgnoreCase("deletelocalweblm")) {
                dtdPath += "entrequest.dtd";
            } else {
         	    dtdPath += "request.dtd";
        	}
        }
        
        if (kind.equalsIgnoreCase("response")) {
            dtdPath += "entresponse.dtd";
        }

        File tempFile = null;
        try {
            // This transformer writes a DOCTYPE naming dtdPath, so the validating parser below
            // checks the file against that DTD.
            Transformer xformer = TransformerFactory.newInstance().newTransformer();
            xformer.setOutputProperty(OutputKeys.INDENT, "yes");
            xformer.setOutputProperty(OutputKeys.VERSION, "1.0");
            xformer.setOutputProperty(OutputKeys.METHOD, "xml");
            xformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            xformer.setOutputProperty(OutputKeys.STANDALONE, "no");
            xformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, dtdPath);
            xformer.setOutputProperty("omit-xml-declaration",	"no");
            String configDir = WebLMServerConfigMgr.getWebLMServerConfig().
            		getConfigDirectory();
            // Example: op "entusagequery" with counter 3 gives <configDir>entusagequery3.xml.
            File candidate = new File(configDir + op + counter + ".xml");
            // The canonical parent directories are compared, so an op containing separators or
            // ".." that puts the file outside the config directory causes an IOException and a
            // false result.
            File expectedDir = new File(configDir + counter + ".xml").
            		getCanonicalFile().getParentFile();
            if (!expectedDir.equals(candidate.getCanonicalFile().getParentFile())) {
                throw new IOException("Invalid operation name: " + op);
            }
            tempFile = candidate;
            StreamResult result = new StreamResult(tempFile);
            xformer.transform(new DOMSource(doc), result);
            // The document from this non-validating reparse is replaced by the validating parse
            // below.
            doc = parseStream(new FileInputStream(tempFile));
            
        	DocumentBuilderFactory dbf =
        		DocumentBuilderFactory.newInstance();
        	// Whitespace between elements is ignored only under validation, since the DTD is what
        	// marks element-only content.
        	dbf.setIgnoringElementContentWhitespace(true);
        	dbf.setValidating(true);
        	DocumentBuilder db = dbf.newDocumentBuilder();
        	// Whether validity errors fail the method depends on this handler: only an exception
        	// thrown out of db.parse leads to false.
        	db.setErrorHandler(WebLMUtils.getDOMErrorHandler());
        	
        	doc = db.parse(tempFile);
        } catch (Exception e) {
            logger.error("Exception occurred in " +
                    "XMLParser.validateRequestOrResponseXML(). " +
                    "Exception message is:\n" + e.toString());
            return false;
        } finally {
            // The temp file is deleted on both success and failure; a failed delete is only
            // logged.
            if (tempFile != null && !tempFile.delete()) {
                logger.error("Failed to delete temp file in " +
                        "XMLParser.validateRequestOrResponseXML(): " +
                        tempFile.getAbsolutePath());
            }
        }
        // true means the serialized document parsed under DTD validation without throwing.
        return true;
    }
}
