package com.jaltatia.weblm.lararchiver;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the parts of a license archive (LAR) file.
 */
public class LARFileDecoder
{
    /**
     * Tag name the document root must have for a file to count as a license archive.
     */
    public static final String ROOT_TAG = "LicenseArchive";

    private Element root;

    /**
     * If the file cannot be parsed, root stays null and every getter below throws
     * NullPointerException.
     */
    public LARFileDecoder(LARFile larFile)
    {
        root = parse(larFile.getFile());
    }

    /**
     * Returns false for a missing file, malformed XML or any other root tag.
     */
    public static boolean isLARFile(File file)
    {
        Element root = parse(file);
        return root != null && ROOT_TAG.equals(root.getTagName());
    }

    /**
     * Returns null on any failure instead of throwing.
     */
    private static Element parse(File file)
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(false);
            // Skipping the external DTD lets archives that name one parse without that DTD
            // present.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc = factory.newDocumentBuilder().parse(file);
            return doc.getDocumentElement();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Only direct children of the root are searched; surrounding whitespace is trimmed from the
     * text.
     */
    public String getSignature()
    {
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if ("Signature".equals(node.getNodeName()))
            {
                return node.getTextContent().trim();
            }
        }
        return null;
    }

    /**
     * DOM getAttribute returns an empty string, not null, when the attribute is absent.
     */
    public String getUniqueSID()
    {
        return root.getAttribute("sid");
    }

    public String getPlatFormType()
    {
        return root.getAttribute("platform");
    }

    /**
     * Matches License elements at any depth below the root, not only direct children.
     */
    public NodeList getALLicenseElement()
    {
        return root.getElementsByTagName("License");
    }
}
