package com.jaltatia.weblm.license;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * <code>LicenseDocument</code> contains a
 * number of helper functions which make it easier to manipulate a 
 * <code>Document</code> representing a product license file.
 */

public class LicenseDocument 
{
    /**
     * Constructor hidden to prevent instantiation of this class.
     */
    private LicenseDocument()
    {
    }

    /**
     * Returns the only descendant element with the given name, or
     * <code>null</code> if there is not exactly one.
     */
    private static Element getSingleElement(Element parent, String name)
    {
        // getElementsByTagName matches descendants at any depth, not only direct children, so a
        // same-named element nested deeper also counts; zero or several matches both give null.
        NodeList children = parent.getElementsByTagName(name);
        if (children.getLength() != 1)
            return null;
        // The cast holds because getElementsByTagName returns only Element nodes.
        return (Element) children.item(0);
    }

    /**
     * Returns the value of an attribute in an element, or <code>null</code>
     * if the attribute doesn't exist in the given element.
     * @param element <code>Element</code> in search attribute.
     * @param attributeName Name of the attribute to get.
     */
    public static String getAttributeValue(Element element,
        String attributeName)
    {
        NamedNodeMap attributes = element.getAttributes();
        if (attributes == null)
            return null;
        Attr attribute = (Attr) attributes.getNamedItem(attributeName);
        if (attribute == null)
            return null;
        return attribute.getValue();
    }

    /**
     * Returns a reference to the <code>Element</code> representing the license
     * element in a <code>Document</code> containing a license file.
     * @param licenseDoc Document containing a license file.
     * @return Element representing the <code>License</code>, or
     *     <code>null</code> if there is not exactly one.
     */
    public static Element getLicenseElement(Document licenseDoc)
    {
        // License may sit anywhere in the document; a second License element anywhere makes this
        // return null.
        NodeList children = licenseDoc.getElementsByTagName("License");
        if (children.getLength() != 1)
            return null;
        return (Element) children.item(0);
    }

    /**
     * Returns the <code>Element</code> representing the <code>LicenseID</code>
     * element describing license file being inspected.
     * @param license Element representing license currently being inspected.
     */
    public static Element getLicenseIdElement(Element license)
    {
        // LicenseID may be nested at any depth under license and must occur exactly once.
        return getSingleElement(license, "LicenseID");
    }

    /**
     * Returns the <code>Element</code> representing the <code>Product</code>
     * element describing a product.
     * @param product Element in which the product element is searched.
     */
    public static Element getProductElement(Element product)
    {
        // Product may be nested at any depth under the given element and must occur exactly once.
        return getSingleElement(product, "Product");
    }

    /** 
     * Gets the text content of an element whose only child is a text
     * node, or <code>null</code> otherwise.
     */
    public static String getTextContent(Element element)
    {
        // An empty element has no children and gives null, as does text split by a comment or by
        // an adjacent text node before normalization.
        NodeList children = element.getChildNodes();
        if (children.getLength() != 1)
            return null;
        Node child = children.item(0);

        // A CDATASection is a Text subtype and is accepted here.
        if (!(child instanceof Text))
            return null;
        Text text = (Text) child;
        return text.getData();
    }

    /** 
     * Gets the value contained in the signature element.
     */
    public static String getSignatureValue(Element element)
    {
        // A Signature nested at any depth counts, and more than one gives null.
        Element signatureElem = getSingleElement(element, "Signature");
        if (signatureElem == null)
            return null;
        return getTextContent(signatureElem);
    }


    /**
     * Returns a clone of the current document with the signature elements
     * removed, or <code>null</code> if the document is not valid.
     */
    public static Document cloneWithoutSignatures(Document document)
    {
        // Deep clone so the caller's document keeps its signatures and comments; all removal and
        // normalization below touch only the copy.
        Document clone = (Document) document.cloneNode(true);
        Element license = getLicenseElement(clone);
        if (license == null)
            return null;
        // removeChild needs each Signature to be a direct child of License; one nested deeper
        // makes the DOM throw.
        NodeList signatures = license.getElementsByTagName("Signature");
        // The NodeList is live and shrinks on each removal, so counting down keeps every index
        // valid.
        for (int i=signatures.getLength()-1; i>=0; --i)
            license.removeChild(signatures.item(i));

        // The same normalization writeLicense applies before output.
        normalizeDocument(clone);
        return clone;
    }

    private static void removeComments(Node root)
    {
        // A Comment always has a parent here, since the document node itself is never a Comment.
        if (root instanceof Comment)
            root.getParentNode().removeChild(root);
        else
        {
            NodeList children = root.getChildNodes();
            // Backwards because childNodes is live; removing a child shifts the later ones.
            for (int i=children.getLength()-1; i>=0; --i)
                removeComments(children.item(i));
        }
    }

    private static void removeBlankTextNodes(Node root)
    {
        // Only a text node of exactly one space is dropped; newlines, tabs or longer whitespace
        // stay.
        if ((root instanceof Text) && ((Text) root).getData().equals(" "))
            root.getParentNode().removeChild(root);
        else
        {
            NodeList children = root.getChildNodes();
            for (int i=children.getLength()-1; i>=0; --i)
                removeBlankTextNodes(children.item(i));
        }
    }

    /**
     * Normalizes a document in preparation for output. Normalizing
     * the document consists of removing comments, combining adjacent
     * text nodes, and removing blank text nodes.
     * @param document Document to be normalized.
     */
    public static void normalizeDocument(Document document)
    {
        // Remove comments and other normalization
        removeComments(document);
        // Removing a comment can leave two adjacent text nodes; merging them first means the blank
        // check sees each text run as one node.
        document.normalize();

        // Remove blank text nodes.
        removeBlankTextNodes(document);
    }

    /**
     * Writes a license file into the given file.
     */
    public static void writeLicense(Document licenseDoc, File outputFile)
        throws Exception
    {
        // Strip out any extra whitespace and comments in the XML
        normalizeDocument(licenseDoc);

        // The caller's document is normalized in place before writing, so its comments are gone
        // after this call.
        try
        {
            // Get TransformerFactory
            TransformerFactory transFactory = TransformerFactory.newInstance();
            Transformer transformer = transFactory.newTransformer();

            // Set output format 
            transformer.setOutputProperty(OutputKeys.INDENT,"yes");
            transformer.setOutputProperty(OutputKeys.VERSION, "1.0");
            transformer.setOutputProperty(OutputKeys.METHOD,"xml");
            transformer.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
            transformer.setOutputProperty(OutputKeys.STANDALONE, "no");
            // The output declares a DOCTYPE whose system id is license.dtd, a relative reference.
            transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "license.dtd");
            transformer.setOutputProperty(
                OutputKeys.OMIT_XML_DECLARATION, "no");

            // Transform
            PrintWriter pw = new PrintWriter(new FileWriter(outputFile));
            transformer.transform(new DOMSource(licenseDoc), new StreamResult(pw));
            pw.close();

        } catch (Exception e)
        {
            throw e;
        }
    }
}
