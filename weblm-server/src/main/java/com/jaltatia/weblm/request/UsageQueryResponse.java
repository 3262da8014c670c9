/*
 * Parses a usage-query XML response into applications and their feature usage counts. The
 * constructor writes the response text to a temporary file in the server data directory, parses it
 * with external entities and external DTDs disabled, deletes the file, and checks that the root
 * element's type attribute is usagequery. It then builds an ApplicationUsage for each named
 * Application element that matches a direct child of the root. Each ApplicationUsage builds a
 * FeatureUsage for each Feature element, keyed by LicenseFeature.buildKey of its name, product ID
 * and release. Both inner classes read the outer parsed root, so they can only exist after it is
 * set, and header fields such as id, status and notes are read from the root on each call.
 */
package com.jaltatia.weblm.request;

import com.jaltatia.weblm.config.XMLParser;
import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.product.LicenseFeature;
import com.jaltatia.weblm.service.Application;
import com.jaltatia.weblm.service.ConfigException;
import com.jaltatia.weblm.service.OperationList;
import com.jaltatia.weblm.service.OperationStatus;
import com.jaltatia.weblm.service.ScheduleRecord;
import com.jaltatia.weblm.service.WebLMException;
import com.jaltatia.weblm.util.WebLMServerConfigMgr;
import com.jaltatia.weblm.util.WebLMUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class UsageQueryResponse
{
    /**
     * Logger shared by the outer and inner classes; writeFile and the stub methods of FeatureUsage
     * and ApplicationUsage write to it.
     */
    protected static AppLogger LOGGER =
        AppLogger.getLogger("UQResponse");

    // The DOM document object is always null in
    // this class.
    private Document document = null;
    /**
     * Static, so every instance shares one factory and builder, and each constructor call replaces
     * them with freshly configured ones before parsing.
     */
    private static DocumentBuilderFactory factory = null;
    private static DocumentBuilder builder = null;

    // The root is not null if the response is successfully
    // parsed.
    private Element root = null;

    /**
     * Kept unchanged so toString can return the exact text that was parsed.
     */
    private String responseText = null;

    // key = <app name> value = <Application object>
    private HashMap applications = new HashMap();


    /**
     * Throws WebLMException with code -701 if the parser cannot be configured, and -700 if the
     * text does not parse, has no root, or the root's type attribute is missing or not usagequery
     * after trimming; on success every loadable application has already been built.
     */
    public UsageQueryResponse(String responseText)
        throws WebLMException
    {
        this.responseText = responseText;

        factory = DocumentBuilderFactory.newInstance();
        try
        {
            // external entities and DTDs are not loaded
            factory.setFeature(
                "http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature(
                "http://xml.org/sax/features/external-parameter-entities", false);
            factory.setFeature(
                "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // DocumentBuilderFactory.setFeature throws ParserConfigurationException for a feature
            // the factory does not support, so an unsupported feature ends construction with -701
            // instead of parsing without it.
            builder = factory.newDocumentBuilder();
        }
        catch(ParserConfigurationException e)
        {
            throw new WebLMException(
                -701,
                "UsageQueryResponse Error: e=" + e
            );
        }

        // The file name is appended to the data directory string with no separator inserted, so
        // where the file lands depends on how the configured directory string ends.
        String webLMServerDataDir =
            WebLMServerConfigMgr.getWebLMServerConfig().getDataDir();

        File xmlFile = new File(
            webLMServerDataDir + "uqresponse.xml"
        );

        // A failed write is only logged by writeFile and not reported here; the parse below then
        // decides whether construction fails with -700.
        writeFile(this.responseText, xmlFile);
        try
        {
            root = builder.parse(xmlFile).getDocumentElement();
        }
        catch(SAXException e)
        {
            // The temporary file is removed on every exit path, both here and before the root
            // check on success, so no copy of the response is left behind.
            xmlFile.delete();

            throw new WebLMException(
                -700,
                "Invalid response"
            );
        }
        catch(IOException e)
        {
            xmlFile.delete();
            throw new WebLMException(
                -700,
                "Invalid response"
            );
        }
        xmlFile.delete();
        // getDocumentElement is null only for a document without a root element; such a response
        // is rejected with the same code as a parse failure.
        if(root == null)
        {
            throw new WebLMException(
                -700,
                "Invalid response"
            );
        }


        // The root's type attribute selects the response kind; for example type=" usagequery "
        // passes because it is trimmed, while type="UsageQuery" is rejected since equals is
        // case-sensitive.
        String type = XMLParser.getAttributeValue(
            root.getAttributes(), "type");
        if(type == null)
        {
            throw new WebLMException(
                -700,
                "Invalid Usage Query response"
            );
        }
        if(!type.trim().equals("usagequery"))
        {
            throw new WebLMException(
                -700,
                "Invalid Usage Query response"
            );
        }

        // The response is parsed successfully by this point
        // so we can load the applications.
        parseApplications();
    }


    /**
     * No null check on root is needed because a constructed instance always has one; a missing id
     * attribute gives an empty string, otherwise the trimmed value.
     */
    public String getId()
    {
        String s = XMLParser.getAttributeValue(
            root.getAttributes(), "id");
        if(s == null) return "";

        return s.trim();
    }


    public String getStatusCode()
    {
        if(root == null) return "";

        // getElementsByTagName searches all descendants, so a Status element anywhere in the tree
        // counts; zero or more than one match yields an empty string instead of picking one.
        NodeList nodes = root.getElementsByTagName(
            "Status");
        if(nodes.getLength() != 1) return "";

        String s = XMLParser.getAttributeValue(
            nodes.item(0).getAttributes(), "code");
        if(s == null) return "";

        return s.trim();
    }


    /**
     * Same single-Status rule as getStatusCode, reading the message attribute instead.
     */
    public String getStatusMessage()
    {
        NodeList nodes = root.getElementsByTagName(
            "Status");
        if(nodes.getLength() != 1) return "";

        String s = XMLParser.getAttributeValue(
            nodes.item(0).getAttributes(), "message");
        if(s == null) return "";

        return s.trim();
    }


    /**
     * Exactly one Notes element anywhere below the root is required, else an empty string; its
     * text comes from XMLParser.getTextValue and is trimmed.
     */
    public String getNotes()
    {
        NodeList nodes = root.getElementsByTagName(
            "Notes");
        if(nodes.getLength() != 1) return "";

        String s = XMLParser.getTextValue(nodes.item(0));
        if(s == null) return "";

        return s.trim();
    }


    /**
     * Returns the map's live values view of ApplicationUsage objects in HashMap order; it is empty
     * when no application could be loaded.
     */
    public Collection getApplications()
    {
        return applications.values();
    }


    /**
     * Looks up by the exact name attribute string used as the key in parseApplications; case and
     * surrounding spaces must match, and an unknown name gives null.
     */
    public Application getApplication(String applicationName)
    {
        return (Application)applications.get(applicationName);
    }


    /**
     * Returns null, not an empty collection, when the application is unknown, so callers must
     * check before iterating.
     */
    public Collection getFeatures(String appName)
    {
        Application app = getApplication(appName);
        if(app != null)
        {
            return app.getFeatures();
        }

        return null;
    }


    public String toString()
    {
        if(responseText != null) return responseText;

        return super.toString();
    }


    /**
     * getElementsByTagName finds Application elements at any depth, but ApplicationUsage resolves
     * its element through findChildElement over the root's direct children only, so a nested
     * Application whose name matches no top-level one throws and is skipped.
     */
    private void parseApplications()
    {
        NodeList nodes = root.getElementsByTagName(
            "Application");

        if(nodes.getLength() < 1) return;

        Node appNode = null;
        String appName = null;
        ApplicationUsage application = null;

        for(int i=0; i<nodes.getLength(); i++)
        {
            appNode = nodes.item(i);
            appName = XMLParser.getAttributeValue(
                appNode.getAttributes(),
                "name"
            );
            // Elements without a name attribute cannot be keyed, so they are ignored.
            if(appName == null) continue;

            try
            {
                // Construction also loads every feature of the application, so all feature parsing
                // happens inside this call.
                application = new ApplicationUsage(appName);
            }
            catch(WebLMException e)
            {
                application = null;
            }

            if(application != null)
            {
                // A later element with the same name replaces the earlier entry; both resolve to
                // the first matching top-level element anyway.
                applications.put(appName, application);
            }
        }
    }


    /**
     * Overwrites any existing file at that path; an IOException is logged at debug level and not
     * rethrown, so callers learn of a failed write only through the parse that follows.
     */
    private static void writeFile(String data, File xmlFile)
    {
        try
        {
            FileWriter file = new FileWriter(xmlFile);
            file.write(data);
            file.flush();
            file.close();
        }
        catch(IOException e)
        {
            LOGGER.debug((Object) e.getMessage());
        }
    }



    /**
     * Scans only the direct children of parent and returns the first whose trimmed node name
     * equals the trimmed tag and whose attr value equals the trimmed val, both ignoring case; the
     * attribute value itself is not trimmed, so with val "cm" a child name="CM" matches but name="
     * CM" does not.
     */
    private Element findChildElement(
        Node parent, String tag, String attr, String val)
    {
        NodeList children = parent.getChildNodes();
        Element e = null;
        Node node = null;
        for(int i = 0; i<children.getLength(); i++)
        {
            node = children.item(i);
            if(!(node.getNodeName().trim().equalsIgnoreCase(tag.trim())))
            {
                continue;
            }
            // Text and other non-element children have names such as #text, so the tag check skips
            // them before this cast.
            e = (Element)node;
            String s = XMLParser.getAttributeValue(node.getAttributes(), attr);
            if(s == null) continue;
            if(s.equalsIgnoreCase(val.trim()))
            {
                // found a match
                return e;
            }
        }

        return null;
    }



    /**
     * Shows the intended call order: construct from the response text, read the header fields,
     * then look up an application by name and one of its features by key to read its usage type
     * and count.
     */
    public static void main(String args[])
    {
        String responseData = null;
        try
        {
            UsageQueryResponse response = new UsageQueryResponse(responseData);
            String id = response.getId();
            String statusCode = response.getStatusCode();
            String statusMessage = response.getStatusMessage();

            Application appUsage =
                response.getApplication("Communication Manager");
            OperationStatus featureUsage = appUsage.getFeature("VALUES_ARS");
            String type = featureUsage.getType();
            int count = featureUsage.getCount();
        }
        catch(WebLMException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Inner class holding the usage of one feature; it reads the enclosing instance's root, so it
     * can only be built after parsing. loadUsage fills featureElement, usageType and usageValue,
     * and the constructor rejects the feature with -700 when featureElement stays null.
     */
    class FeatureUsage implements OperationStatus
    {
        String applicationName = null;
        String featureKey = null;
        String featureName = null;
        String usageType = null;
        int usageValue = 0;
        Element featureElement = null;


        public FeatureUsage(String appName, String featureKey, String featureName)
            throws WebLMException
        {
            applicationName = appName;
            this.featureKey = featureKey;
            this.featureName = featureName;

            // loadUsage locates the application element again instead of reusing the one
            // ApplicationUsage found, and matches the feature by rebuilding each key.
            loadUsage();
            if(featureElement == null)
            {
                throw new WebLMException(
                    -700,
                    "Invalid feature id: " + this.featureKey
                );
            }
        }


        /**
         * Returns the key built by LicenseFeature.buildKey, the same key used in
         * ApplicationUsage's feature map.
         */
        public String getProductId() {
            return featureKey;
        }


        public void setProductId(String featureName) {
            this.featureName = featureName;
        }


        /**
         * Returns the Name text given at construction, or whatever setProductId last stored, since
         * both use featureName.
         */
        public String getStatus() {
            return featureName;
        }


        public String getType() {
            return usageType;
        }


        /**
         * Zero when the feature has no Usage element or no value attribute.
         */
        public int getCount() {
            return usageValue;
        }


        public LinkedList getOperationList() {
            return null;
        }


        public void setStatus(String displayName) {
            LOGGER.info(
                "Method setDisplayName() unimplemented."
            );
        }


        public String getMessage() {
            LOGGER.info(
                "Method getDisplayName() unimplemented."
            );
            return "";
        }


        public void addCount(int count, String type, int expireDays)
            throws ConfigException
        {
            LOGGER.info(
                "Method setUsage(String, int) unimplemented."
            );
        }


        public void delete()
        {
            LOGGER.info(
                "Method delete() is not implemented."
            );
        }


        private void loadUsage()
        {
            Element appElement = findChildElement(
                root,
                "Application",
                "name",
                applicationName
            );
            // featureElement stays null on this path, so the constructor throws.
            if(appElement == null)
            {
                // application node not found. Invalid application id.
                return;
            }

            NodeList featureNodes =
                appElement.getElementsByTagName("Feature");
            // The same happens when the application has no Feature element at any depth.
            if(featureNodes.getLength() < 1) return;

            Node node = null;
            Element nameElement = null;
            String name = null;
            Element productIdElement = null;
            String productId = null;
            Element releaseElement = null;
            String release = null;
            String key = null;
            for(int i=0; i<featureNodes.getLength(); i++)
            {
                node = featureNodes.item(i);
                // Features without a Name element or text are passed over; ProductID and Release
                // are optional and default to null.
                nameElement = WebLMUtils.findTag(
                    (Element)node, "Name");
                if(nameElement == null) continue;
                name = XMLParser.getTextValue(nameElement);
                if(name == null) continue;

                productIdElement = WebLMUtils.findTag(
                    (Element)node, "ProductID");
                productId = null;
                if(productIdElement != null)
                {
                    productId = XMLParser.getTextValue(productIdElement);
                }
                releaseElement = WebLMUtils.findTag(
                    (Element)node, "Release");
                release = null;
                if(releaseElement != null)
                {
                    release = XMLParser.getTextValue(releaseElement);
                }
                // The loop stops at the first feature whose rebuilt key equals featureKey, leaving
                // node on that element.
                key = LicenseFeature.buildKey(name, productId, release);
                if(featureKey.equals(key))
                {
                    break;
                }
            }
            if(node == null)
            {
                return;
            }

            featureElement = (Element)node;

            // Usage is looked up under the feature element with WebLMUtils.findTag.
            node = WebLMUtils.findTag(
                (Element)node, "Usage");

            if(node == null) return;

            NamedNodeMap attributes = node.getAttributes();
            // usageType stays null when the Usage element has no type attribute.
            usageType = XMLParser.getAttributeValue(
                attributes, "type");
            String s = null;
            s = XMLParser.getAttributeValue(
                attributes, "value");
            if(s != null)
            {
                // A value such as " 12 " becomes 12 after trimming; a non-numeric value makes
                // Integer.parseInt throw NumberFormatException, which nothing in this class
                // catches.
                usageValue = Integer.parseInt(s.trim());
            }
        }

    }


    /**
     * Inner class for one application: the constructor finds its top-level Application element by
     * name, throwing -700 if none matches, then loadFeatures fills features with a FeatureUsage
     * for each loadable Feature element.
     */
    class ApplicationUsage implements Application
    {
    	String applicationName = null;

        // key = feature key, value = FeatureUsage
        HashMap features = null;
        Element applicationElement = null;


        /**
         * Live values view of the feature map; empty when no feature could be loaded.
         */
        public Collection getFeatures()
        {
            return features.values();
        }


        public ApplicationUsage(String applicationName)
            throws WebLMException
        {
            this.applicationName = applicationName;
            features = new HashMap();
            this.applicationElement =
                findChildElement(
                    root,
                    "Application",
                    "name",
                    applicationName
                );

            if(applicationElement == null)
            {
                throw new WebLMException(
                    -700,
                    "Invalid application Name: " + applicationName
                );
            }

            loadFeatures();
        }


        /**
         * featureId must be the key built by LicenseFeature.buildKey, not the plain feature name;
         * unknown keys give null.
         */
        public OperationStatus getFeature(String featureId)
        {
            return (OperationStatus)features.get(featureId);
        }


        public String getName() {
            return applicationName;
        }


        private void loadFeatures()
        {
            // Feature elements are found at any depth below the application element.
            NodeList featureNodes =
                applicationElement.getElementsByTagName("Feature");
            if(featureNodes.getLength() < 1) return;

            Node node = null;
            Element nameElement = null;
            String name = null;
            Element productIdElement = null;
            String productId = null;
            Element releaseElement = null;
            String release = null;
            String key = null;
            FeatureUsage featureUsage = null;
            for(int i=0; i<featureNodes.getLength(); i++)
            {
                node = featureNodes.item(i);
                nameElement = WebLMUtils.findTag(
                    (Element)node, "Name");
                if(nameElement == null) continue;
                name = XMLParser.getTextValue(nameElement);
                if(name == null) continue;

                productIdElement = WebLMUtils.findTag(
                    (Element)node, "ProductID");
                productId = null;
                if(productIdElement != null)
                {
                    productId = XMLParser.getTextValue(productIdElement);
                    // An empty or all-blank ProductID counts as absent, so a blank tag and a
                    // missing tag give the same key; Release is handled the same way below.
                    if(productId.trim().equals("")) productId = null;
                }

                releaseElement = WebLMUtils.findTag(
                    (Element)node, "Release");
                release = null;
                if(releaseElement != null)
                {
                    release = XMLParser.getTextValue(releaseElement);
                    if(release.trim().equals("")) release = null;
                }
                key = LicenseFeature.buildKey(name, productId, release);
                featureUsage = null;
                try
                {

                    // The FeatureUsage constructor searches the document again for this key; if it
                    // throws, only this feature is left out and the application still loads.
                    featureUsage = new FeatureUsage(applicationName, key, name);
                }
                catch(WebLMException e)
                {
                    featureUsage = null;
                }

                if(featureUsage != null)
                {
                    // Two Feature elements that produce the same key leave only the later one in
                    // the map.
                    features.put(key, featureUsage);
                }
            }
        }


        /**
         * Only logs and returns null; the features are reachable through getFeatures and
         * getFeature.
         */
        public HashMap getFeatureMap() {
            LOGGER.info(
                "Method getFeatureUsages() is not implemented."
            );
            return null;
        }


        public void save()
        {
            LOGGER.info(
                "Method saveUsage() is not implemented"
            );
        }


        public void clear()
        {
            LOGGER.info(
                "Method delete() is not implemented"
            );
        }


        public void clearUsage() throws ConfigException
        {
            LOGGER.info(
                "Method reset() is not implemented"
            );
        }


        public OperationList getOperation() throws WebLMException {
            return null;
        }


        /**
         * Delegates to getOperation, which returns null, so this also yields null.
         */
        public ScheduleRecord getSchedules() throws WebLMException {
            return getOperation();
        }
    }
}
