package com.jaltatia.weblm.util;

import com.jaltatia.weblm.config.XMLParser;
import com.jaltatia.weblm.license.LicenseDocument;
import com.jaltatia.weblm.product.EnterpriseProduct;
import com.jaltatia.weblm.service.ConfigAccess;
import com.jaltatia.weblm.service.EntSystem;
import com.jaltatia.weblm.service.ScheduleRecord;
import com.jaltatia.weblm.service.WebLMException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.ErrorHandler;

/**
 * This class provides the XML, date and status helper methods of the WebLM
 * server.
 */
public class WebLMUtils
{
    /**
     * Format of the date and time kept in the records: "date time".
     */
    private static final String DATE_TIME_PATTERN = "yyyy/MM/dd hh:mm:ss a z";

    /**
     * Patterns tried when reading a date: the records' one, then the
     * generation date and time of the license files.
     */
    private static final String[] PARSE_PATTERNS =
    {
        DATE_TIME_PATTERN, "yyyy/MM/dd HH:mm:ss z", "yyyy/MM/dd HH:mm:ss"
    };

    /**
     * The status record chosen by the last getLatestContactDateAndTime call
     * of this thread.
     */
    private static final ThreadLocal lastContact = new ThreadLocal();

    /**
     * API to parse an XML string into a document
     */
    public static Document parse(String xml) throws WebLMException
    {
        try
        {
            // Every failure, including one in encoding or parsing, comes back as WebLMException
            // -700 with the cause attached.
            return XMLParser.parseStream(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        }
        catch (Exception e)
        {
            throw new WebLMException(-700, "Unable to parse the XML: " + e, e);
        }
    }

    /**
     * API to get the first child element with the given name, or null
     */
    public static Element findTag(Element parent, String tag)
    {
        return XMLParser.getChildElement(parent, tag);
    }

    /**
     * API to get the text of an element
     */
    public static String getText(Element element)
    {
        return XMLParser.getTextValue(element);
    }

    /**
     * API to get the current date and time as "yyyy/MM/dd hh:mm:ss a z"
     */
    public static String getDate()
    {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. It
        // uses a 12-hour clock with an AM/PM marker, and the default time zone and locale.
        return new SimpleDateFormat(DATE_TIME_PATTERN).format(new Date());
    }

    /**
     * API to read a date written by getDate or a license generation date;
     * null if the string is no such date
     */
    public static Date stringToDate(String date)
    {
        // The patterns are tried in order and the first that parses wins. The record pattern needs
        // the AM/PM marker, so 24-hour license dates fall through to the next two patterns. Text
        // after a matched date is ignored.
        for (int i = 0; i < PARSE_PATTERNS.length; i++)
        {
            try
            {
                return new SimpleDateFormat(PARSE_PATTERNS[i]).parse(date);
            }
            catch (ParseException e)
            {
                // try the next pattern
            }
        }
        // null when no pattern matches.
        return null;
    }

    /**
     * API to compare two dates
     */
    public static int compareDatesObj(Date first, Date second)
    {
        // Both dates must be non-null. The result is negative, zero or positive, as with
        // Date.compareTo.
        return first.compareTo(second);
    }

    /**
     * API to write a document as a string
     */
    public static String DocToString(Document doc, String encoding) throws WebLMException
    {
        try
        {
            Transformer xformer = TransformerFactory.newInstance().newTransformer();
            // With a null encoding the transformer keeps its default, which is UTF-8 for XML
            // output.
            if (encoding != null)
            {
                xformer.setOutputProperty(OutputKeys.ENCODING, encoding);
            }
            StringWriter writer = new StringWriter();
            xformer.transform(new DOMSource(doc), new StreamResult(writer));
            return writer.toString();
        }
        catch (Exception e)
        {
            throw new WebLMException(-700, "Unable to write the XML document: " + e, e);
        }
    }

    /**
     * API to get the error handler of the validating parsers
     */
    public static ErrorHandler getDOMErrorHandler()
    {
        return new XMLParser();
    }

    /**
     * API to load a plug-in class, from its jar in the plug-in folder
     * (the jar is named like the class)
     */
    public static Class getClassForName(String className) throws ClassNotFoundException
    {
        // The jar is named after the simple class name. For example, "a.b.MyPlugin" loads from
        // "<plugin folder>MyPlugin.jar", and a name with no package uses the whole name.
        String jarName = className.substring(className.lastIndexOf('.') + 1) + ".jar";
        File jar = new File(WebLMServerConfigMgr.getWebLMServerConfig().getPluginFolder() + jarName);
        try
        {
            // Each call makes a new loader, so loading the same class twice gives two distinct
            // Class objects. The parent is this class's loader, so classes it can already see are
            // taken from it, not from the jar.
            URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() },
                    WebLMUtils.class.getClassLoader());
            // A missing jar does not fail here; forName throws ClassNotFoundException when it
            // cannot find the class. The class is also initialized.
            return Class.forName(className, true, loader);
        }
        catch (MalformedURLException e)
        {
            throw new ClassNotFoundException(className, e);
        }
    }

    /**
     * API to save the License element of a request as a license file in
     * the given folder; returns the path of the file
     */
    public static String createTempALF(Document doc, String dir) throws Exception
    {
        Element license = findTag(doc.getDocumentElement(), "License");
        Document alf = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        alf.appendChild(alf.importNode(license, true));
        // createTempFile gives a unique "ALF…xml" name in dir. The file is not deleted here, so
        // the caller owns it.
        File alfFile = File.createTempFile("ALF", ".xml", new File(dir));
        LicenseDocument.writeLicense(alf, alfFile);
        return alfFile.getPath();
    }

    /**
     * The status records of a Local WebLM: connectivity, allocation and
     * usage query.
     */
    private static ArrayList getStatusRecords(EntSystem system, ConfigAccess session)
        throws WebLMException
    {
        // The connectivity record must come first, because getLatestContactDateAndTime starts from
        // records.get(0).
        ArrayList records = new ArrayList();
        records.add(system.getConnectivityStatus());
        // Without a session, only the connectivity record is used.
        if (session != null)
        {
            records.add(session.getAllocationStatus());
            records.add(session.getUsageStatus());
        }
        return records;
    }

    /**
     * API to tell if a Local WebLM was ever contacted successfully
     */
    public static boolean isThereALastSuccess(EntSystem system, ConfigAccess session,
        EnterpriseProduct product)
    {
        // A failure to read the records counts as no success, because getLatestSuccessDateAndTime
        // catches it.
        return getLatestSuccessDateAndTime(system, session) != null;
    }

    /**
     * API to get the date of the last contact with a Local WebLM; its status
     * is then given by getStatus and getStatusMsg
     */
    public static Date getLatestContactDateAndTime(EntSystem system, ConfigAccess session)
        throws WebLMException
    {
        ArrayList records = getStatusRecords(system, session);
        // The first record is kept even if its start date is null. A later record replaces it only
        // with a non-null, strictly later date, so on a tie the earlier record in list order wins.
        ScheduleRecord latest = (ScheduleRecord) records.get(0);
        Date latestDate = latest.getStartDate();
        for (int i = 1; i < records.size(); i++)
        {
            ScheduleRecord record = (ScheduleRecord) records.get(i);
            Date date = record.getStartDate();
            if (date != null && (latestDate == null || date.after(latestDate)))
            {
                latest = record;
                latestDate = date;
            }
        }
        // Stored per thread so that getStatus and getStatusMsg describe this record. They must be
        // called on the same thread after this method, or lastContact.get() gives null and they
        // throw NullPointerException.
        lastContact.set(latest);
        return latestDate;
    }

    /**
     * API to get the date of the last successful contact with a Local WebLM,
     * or null
     */
    public static Date getLatestSuccessDateAndTime(EntSystem system, ConfigAccess session)
    {
        Date latestDate = null;
        try
        {
            ArrayList records = getStatusRecords(system, session);
            for (int i = 0; i < records.size(); i++)
            {
                // End dates are used here, whereas getLatestContactDateAndTime compares start
                // dates.
                Date date = ((ScheduleRecord) records.get(i)).getEndDate();
                if (date != null && (latestDate == null || date.after(latestDate)))
                {
                    latestDate = date;
                }
            }
        }
        catch (WebLMException e)
        {
            // no status records
        }
        // null both when no record has an end date and when the records could not be read.
        return latestDate;
    }

    /**
     * API to get the status of the last contact
     */
    public static String getStatus()
    {
        return ((ScheduleRecord) lastContact.get()).getDescription();
    }

    /**
     * API to get the message of the last contact
     */
    public static String getStatusMsg()
    {
        return ((ScheduleRecord) lastContact.get()).getSchedule();
    }
}
