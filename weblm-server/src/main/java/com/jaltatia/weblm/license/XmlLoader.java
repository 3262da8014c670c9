/*
 * Parses an XML file into a DOM Document with DTD validation on and external entities and XInclude
 * off. parse builds its parser with a new XmlLoader as the ErrorHandler, so validity errors and
 * fatal errors are thrown out of builder.parse, caught in parse and logged, and the caller gets
 * null; warnings are only logged and parsing goes on.
 */
package com.jaltatia.weblm.license;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import com.jaltatia.weblm.logging.ServerLogger;

public class XmlLoader implements ErrorHandler
{
    final ServerLogger log = ServerLogger.getInstance();

	public Document parse (File xmlFile)
	{
	    try
	    {
	        XmlLoader handler = new XmlLoader ();

	        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    // Validation checks the document against its DTD, and because error rethrows, a
		    // document that breaks the DTD fails the parse instead of being accepted.
		    factory.setValidating(true);
		    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    factory.setXIncludeAware(false);

		    DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler (handler);

			return builder.parse (xmlFile);
	    }
		catch (SAXParseException spe)
		{
			log.log ("Parsing error, line " + spe.getLineNumber() + ", uri " + spe.getSystemId());
			log.log ("   " + spe.getMessage());
		}
		catch (SAXException sxe)
		{
		    log.log ("Internal error: SAX exception: " + sxe.getMessage());
		}
		catch (ParserConfigurationException pce)
		{
		    log.log ("Internal error: Could not create a DocumentBuilder parser.");
		}
		catch (IOException ioe)
		{
		    log.log ("I/O exception while parsing file: " + ioe.getMessage());
		}

		// Reached only after one of the exceptions above has been logged, so callers must check
		// for null.
		return null;
	}

    /*
     * This method is part of the ErrorHandler interface
     */
	public void error (SAXParseException except) throws SAXParseException
	{
	    // Re-throw the error
	    throw except;
	}

    /*
     * This method is part of the ErrorHandler interface
     */
	public void fatalError (SAXParseException except) throws SAXParseException
	{
	    // Re-throw the error
	    throw except;
	}

    /*
     * This method is part of the ErrorHandler interface
     */
	public void warning (SAXParseException except) throws SAXParseException
	{
	    // Warnings do not stop the parse; only the line and system id of the source and the
	    // message are logged.
	    log.log ("Warning: line " + except.getLineNumber() + ", uri " + except.getSystemId());
		log.log ("   " + except.getMessage());
	}
}
