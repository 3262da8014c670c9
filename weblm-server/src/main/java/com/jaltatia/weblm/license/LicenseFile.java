/*
 * Turns one license XML file into a Product object, or leaves the product null when any check
 * fails; callers test getProduct() for null to learn whether the license was accepted. The name
 * and File constructors run parseLicense. It loads the document, matches the HostID elements
 * against this machine's host IDs and verifies the signature for the license type. It then builds
 * a master, enterprise, allocation or standard product from the Product element, attaches the
 * features, runs the setup for that product type and requires a SID in the notes. The constructor
 * that takes an Element runs createProduct instead, which does the same building but no loading,
 * no signature verification and no SID check. The signature field is kept per instance so that
 * matchesSignature can compare two loaded licenses.
 */
package com.jaltatia.weblm.license;

import com.jaltatia.weblm.MessageBundle;
import com.jaltatia.weblm.config.XMLParser;
import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.logging.ServerLogger;
import com.jaltatia.weblm.product.AllocProduct;
import com.jaltatia.weblm.product.EnterpriseProduct;
import com.jaltatia.weblm.product.LicenseFeature;
import com.jaltatia.weblm.product.MasterProduct;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.product.StandardProduct;
import com.jaltatia.weblm.service.WebLMException;
import com.jaltatia.weblm.util.WebLMUtils2;

import java.io.File;
import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Each instance is bound to exactly one File for its lifetime; product and signature are filled in
 * during construction, and afterwards only setSignature changes signature and delete changes the
 * product's server flag.
 */
public final class LicenseFile implements XmlConstants {
    // Fields:
    /**
     * logger is an instance of AppLogger, used for logging application level
     * messages, all log messages for this class are logged through this
     * instance.
     */
    private AppLogger logger = null;

    /**
     * contains the message bundle for configuration options and strings
     */
    private MessageBundle config = null;

    /**
     * file contains the XML license file corresponding to this license file
     */
    private final File licenseFile;

    /**
     * product contains the product in this license file
     */
    private Product product;

    /**
     * signature of license file
     */
    private String signature;

    /**
     * flag value marking a counted feature
     */
    static final int DEFAULT_FLAG = 1;

    // Constructors:
    /**
     * LicenseFile creates an instance given a file containing the license data.
     * The license data is parsed into the product.
     * 
     * @param name
     *            the license file name
     */
    public LicenseFile(String name) {
        // Logger and message bundle are set first because every parsing helper logs through logger
        // and setGenerationDate reads its error text from config.
        logger = AppLogger.getLogger(getClass().getName());
        config = MessageBundle.getInstance();
        // product stays null when the path is not a regular file or when any parsing step rejects
        // the license, which is how a rejected license shows up to callers.
        product = null;

        licenseFile = new File(name);
        // isFile is false both for a missing path and for a directory; the instance is still
        // created with its file set, so getPath and delete keep working on a license that was
        // never parsed.
        if (!licenseFile.isFile()) {
            return;
        }

        // If the license file exists then parse it to get the product
        // information.

        product = parseLicense();

    }

    /**
     * Same behaviour as the name-based constructor, but for a File the caller already holds; the
     * full load-and-verify route in parseLicense is used.
     */
    public LicenseFile(final File file) {
        logger = AppLogger.getLogger(getClass().getName());
        config = MessageBundle.getInstance();
        product = null;
        licenseFile = file;

        // A non-file path returns early with a null product, exactly as in the other constructors.
        if (!licenseFile.isFile()) {
            return;
        }

        // parseLicense both reads the file from disk and checks its signature, so nothing from an
        // unsigned or altered file reaches product.
        product = parseLicense();

    }

    /**
     * LicenseFile creates an instance given a File object that has been
     * verified and known to contain a license.
     * 
     * @param file
     *            the license file
     * @param licenseElement
     *            the license element of the file
     */
    public LicenseFile(final File file, final Element licenseElement) {
        // product is not reset here, so on the early returns below it keeps the field default of
        // null.
        logger = AppLogger.getLogger(getClass().getName());
        config = MessageBundle.getInstance();
        licenseFile = file;
        // create the product

        if (!licenseFile.isFile()) {
            // The element is ignored when the file itself no longer exists as a regular file.
            return;
        }

        // A null element is only logged; the instance is still built, with a null product.
        if (licenseElement == null) {
            logger.fatal("License Element is null ");
        } else {
            // createProduct performs no signature verification and does not require notes or a
            // SID, so per this constructor's contract the element must already have been verified
            // before it is passed in.
            product = createProduct(licenseElement);
        }

    }

    // Accessor methods:
    /**
     * getProduct returns product.
     * 
     * @return the product of this license file
     */
    public Product getProduct() {
        // Null means the file was missing, was not a regular file, or failed one of the parsing
        // checks.
        return product;
    }

    // Mutator methods:
    /**
     * delete the license file and set the serverFlag
     * 
     * @return true if the file was deleted
     */
    public boolean delete() {
        try {
            // File.delete signals most failures by returning false rather than throwing, so this
            // branch and the catch below log the same message and both return false.
            if (!licenseFile.delete()) {
                ServerLogger.getInstance().log(new StringBuffer()
                        .append("Could not delete license file: ").append(
                                licenseFile.getName()).toString());
                return false;
            }

            // The server flag is set only after the file is really gone; a rejected license has no
            // product, so there is nothing to flag.
            if (product != null) {
                product.setLicenseServerFlag(true);
            }
        } catch (Exception e) {
            // Also reached when setLicenseServerFlag throws after the file was removed; in that
            // case the method still reports false.
            ServerLogger.getInstance().log(
                    new StringBuffer().append(
                            "Could not delete license file: ").append(
                            licenseFile.getName()).toString());
            return false;
        }

        return true;
    }

    // Private methods:
    /**
     * parseLicense parses the license. The success of this operation is a
     * necessary condition for a valid license; null is returned if parsing
     * fails.
     */
    private Product parseLicense() {
        // The steps run in a fixed order: load, find the License element, match host IDs, read the
        // type, verify the signature, read the notes, build the product, check the generation date
        // and enterprise id, add features, run the type-specific setup and extract the SID. Each
        // failure logs and returns null at once, and only the product built here is returned.
        XmlLoader loader;
        Document licenseDoc;

        loader = new XmlLoader();
        // A null document means the loader could not parse the file; the license is rejected
        // without any further logging here.
        licenseDoc = loader.parse(licenseFile);

        if (licenseDoc == null) {
            return null;
        }

        Element licenseElement;
        Element notesElement = null;
        String hostId = null;
        String ok = null;
        String notes = "";
        int numFeatures = 0;
        NodeList featureNodes = null;
        Product product = null;
        StringBuffer legalKey = null;
        // Any type attribute other than master, enterprise or allocation (compared
        // case-insensitively) leaves the default standard type.
        String licenseType = "standard";

        // The License element is looked up inside the parsed document; without it there is nothing
        // to verify.
        licenseElement = LicenseDocument.getLicenseElement(licenseDoc);
        if (licenseElement == null) {
            // This occurs if the license is corrupted by hacking the DTD.
            logger.error(new StringBuffer().append(
                    "DTD tampered!! No license found in ").append(
                    licenseFile.getName()).toString());
            return null;
        }

        String serverHostId = null;
        boolean hostIdsMatch = false;
        // These are the host IDs of the machine running the server; if they cannot be read, no
        // license can be accepted.
        ArrayList systemHostIds = WebLMUtils2.getHostIds();
        if (systemHostIds == null) {
            logger.error("Could not get system host ID!");
            return null;
        }

        NodeList hostIdNodeList = licenseElement
                .getElementsByTagName("HostID");

        // getElementsByTagName searches every descendant, so a HostID nested anywhere under
        // License counts; zero occurrences reject the file.
        if (hostIdNodeList.getLength() < 1) {
            // HostId Tag is Mandatory.
            logger.error(new StringBuffer().append(
                    "DTD tampered!! No host ID tag found in ").append(
                    licenseFile.getName()).toString());
            return null;
        }

        Text hostIdText;
        String tmpString = null;
        // For each HostID element, its text is compared against every system ID and the search
        // stops at the first hit; the matched file text is kept in hostId and later handed to the
        // product.
        for (int i = 0; i < hostIdNodeList.getLength(); i++) {
            // The first child of a HostID element is taken to be its text; an empty HostID element
            // has no child, so it yields null and the file is rejected.
            hostIdText = (Text) (hostIdNodeList.item(i)).getFirstChild();
            if (hostIdText == null) {
                // This occurs if the license is corrupted by hacking
                // the DTD.
                logger.error(new StringBuffer().append(
                        "DTD tampered!! No host ID found in ").append(
                        licenseFile.getName()).toString());
                return null;
            } else {
                tmpString = hostIdText.getData();
                for (int j = 0; j < systemHostIds.size(); j++) {
                    serverHostId = ((String) systemHostIds.get(j))
                            .trim();
                    // Only the system ID is trimmed. A system ID of " 00AB " matches file text
                    // "00ab", but file text " 00AB" would not match system ID "00AB".
                    if (tmpString.equalsIgnoreCase(serverHostId)) {
                        hostId = tmpString;
                        hostIdsMatch = true;
                        break;
                    }
                }
                // With no match, the license is rejected; the log message shows only serverHostId,
                // which is the last system ID tried, not the full list.
                if (!hostIdsMatch) {
                    logger.error(new StringBuffer().append(
                            "Host id mismatch. Host Id from WebLM server: ")
                            .append(serverHostId).append(".")
                            .toString());
                    return null;
                }
            } // else
        } // for

        // The type attribute picks the product class later on, and here it is also passed to the
        // signature check, so verification depends on the declared type.
        Attr tmp = (Attr) licenseElement.getAttributes().getNamedItem("type");
        if (tmp != null && tmp.getValue() != null) {
            if (tmp.getValue().equalsIgnoreCase("master")) {
                licenseType = "master";
            } else if (tmp.getValue().equalsIgnoreCase("enterprise")) {
                licenseType = "enterprise";
            } else if (tmp.getValue().equalsIgnoreCase("allocation")) {
                licenseType = "allocation";
            }
        }

        // Signature validation happens here; if validation succeeds
        // continue with parsing further.
        SignatureVerifier verifier;
        String sigString;

        // The verifier is built from the same file, and the signature value read from the License
        // element is then checked against it.
        verifier = new SignatureVerifier(licenseFile);

        // Store the original signature of the license element for further
        // processing.
        sigString = LicenseDocument.getSignatureValue(licenseElement);
        // signature is set here to the License element's value before the null check, so it keeps
        // this value even if the file is rejected later on.
        signature = sigString;

        if (sigString == null) {
            logger.error(new StringBuffer().append(
                    "DTD tampered!! No signature found in ").append(
                    licenseFile.getName()).toString());
            return null;
        }

        // Validate the Signature belonging to the LicenseElement.
        if (!verifier.verify(sigString, licenseType)) {
            // A mismatch is reported through ServerLogger rather than the class logger; nothing
            // below runs, so the notes, product and features are only read after verify has
            // returned true.
            ServerLogger.getInstance().log(
                    new StringBuffer().append("Signature mismatch in ")
                            .append(licenseFile.getName()).toString());
            return null;
        }

        // Notes are optional at this point, but an empty value is rejected at the end of this
        // method, after the product setup (including any folder creation) has already run.
        notesElement = XMLParser.getUniqueElement(licenseElement, "Notes");
        if (notesElement != null) {
            notes = XMLParser.getTextValue(notesElement);
        }

        // Create product using ProductElement data
        Element productNode = LicenseDocument.getProductElement(licenseElement);

        // The Product element supplies the name, display name, version and the timeout, node-lock
        // and allocation attributes.
        if (productNode == null) {
            logger.error(new StringBuffer().append(
                    "DTD tampered!! No product found in ").append(
                    licenseFile.getName()).toString());
            return null;
        }

        // ok is never assigned, so the hostIdValid argument is always null on this route; a null
        // result (missing Name or a constructor failure) has already been logged inside the call.
        product = createProductFromNode(productNode, hostId, ok, licenseType);
        if (product == null) {
            return null;
        }

        // isEnabled reflects the nodeLocked attribute that createProductFromNode passes to
        // setEnabled, so only node-locked products need a matched host ID here.
        if (product.isEnabled()) {
            if (hostId == null) {
                logger.error(new StringBuffer().append(
                        "Host ID mismatch in ").append(
                        licenseFile.getName()).toString());
                logger.error("Expected to find host id:\n");
                // All system host IDs are logged, one per entry, so the mismatch can be compared
                // by hand.
                for (int i = 0; i < systemHostIds.size(); i++) {
                    logger.error(new StringBuffer().append(
                            systemHostIds.get(i).toString()).append("\n")
                            .toString());
                }
                return null;
            }
        }

        try {
            // setGenerationDate throws only for non-standard types; a standard product without
            // genDate or genTime just gets a log entry.
            setGenerationDate(product, licenseElement);
        } catch (WebLMException e) {
            legalKey = new StringBuffer().append(
                    "Error in setting generation date for the Product: ")
                    .append(product.getName()).append(
                            ", with license type: ").append(licenseType)
                    .append(". Exception message is:\n").append(e.getMessage());
            logger.error(legalKey.toString());
            return null;
        }

        // Master licenses skip the enterprise id and feature parsing; their content is read by
        // MasterProduct.parseXml in the setup step below.
        if (!licenseType.equalsIgnoreCase("master")) {
            if (licenseType.equalsIgnoreCase("enterprise")) {
                try {

                    // The cast holds because createProductFromNode builds an EnterpriseProduct
                    // whenever the license type is enterprise.
                    setEnterpriseId((EnterpriseProduct) product,
                            licenseElement);

                } catch (WebLMException e) {
                    legalKey = new StringBuffer()
                            .append(
                                    "Exception occured while setting the enterprise id for enterprise product: ")
                            .append(product.getName()).append(
                                    ". Exception message is:\n").append(e);
                    logger.error(legalKey.toString());
                    return null;
                }
            }

            // Feature elements are collected from every depth under License, in document order.
            featureNodes = licenseElement.getElementsByTagName("Feature");
            numFeatures = featureNodes.getLength();
            if (numFeatures < 1) {
                // With zero features, the product is returned at once, so the notes comment, the
                // document-element signature, the type-specific setup and the SID step below are
                // not applied on this route.
                return product;
            }

            Node featureNode;
            LicenseFeature feature = null;
            boolean trackUsage = true;

            for (int i = 0; i < numFeatures; i++) {
                featureNode = featureNodes.item(i);
                // trackUsage is false only for MasterProduct instances; createFeature passes the
                // value only to counted features.
                trackUsage = (product instanceof MasterProduct) ? false : true;
                // A feature that comes back null (no name, or a counted value that is not an
                // integer) is skipped without rejecting the license.
                feature = createFeature(featureNode, "", trackUsage);
                if (feature != null) {
                    product.addFeature(feature);
                    if (product instanceof EnterpriseProduct) {
                        // Enterprise products begin tracking each feature as soon as it is added.
                        feature.startTracking();
                    }
                }
            }
        }

        // keep the signature of the document element as the product
        // signature
        signature = LicenseDocument.getSignatureValue(licenseDoc
                .getDocumentElement());
        // By this point signature holds the document element's signature rather than the License
        // element's, so files loaded by this route are compared on their document-level signature
        // in matchesSignature.
        product.setComment(notes);

        // Exactly one setup branch runs, chosen by the concrete product class; a WebLMException
        // from any of them rejects the whole license.
        if (product instanceof MasterProduct) {
            MasterProduct mp = (MasterProduct) product;
            try {
                mp.parseXml(licenseElement);
                // Master data is parsed from the License element before its folders are created.
                mp.createFolders();
            } catch (WebLMException we) {
                legalKey = new StringBuffer()
                        .append(
                                "Exception occurred while setting product data for master product, ")
                        .append(mp.getName()).append(
                                ". Exception message is:\n").append(we);
                logger.error(legalKey.toString());
                return null;
            }
        } else if (product instanceof EnterpriseProduct) {
            EnterpriseProduct ep = (EnterpriseProduct) product;
            try {
                ep.initializeDataFolders();
            } catch (WebLMException we) {
                legalKey = new StringBuffer()
                        .append(
                                "Exception occurred while setting product data for enterprise product, ")
                        .append(ep.getName()).append(
                                ". Exception message is:\n").append(we);
                logger.error(legalKey.toString());

                return null;
            }
        } else if (product instanceof AllocProduct) {
            AllocProduct ap = (AllocProduct) product;
            try {
                ap.setUpData();
            } catch (WebLMException we) {
                legalKey = new StringBuffer().append(
                        "Exception occurred while setting product data for alloc product, ").append(
                        ap.getName()).append(". Exception message is:\n")
                        .append(we);
                logger.error(legalKey.toString());
                return null;
            }
        } else if (product instanceof StandardProduct) {
            StandardProduct sp = (StandardProduct) product;
            try {
                sp.setProductData();
            } catch (WebLMException we) {
                legalKey = new StringBuffer()
                        .append(
                                "Exception occurred while setting product data for standard product, ")
                        .append(sp.getName()).append(
                                ". Exception message is:\n").append(we);
                logger.error(legalKey.toString());
                return null;
            }

        } else {
            // Reached only for a product that is none of the four known classes; it is rejected
            // and its type and name are logged.
            logger.error(new StringBuffer().append(
                    "Unexpected product type - ").append(product.getType())
                    .append(" for product, ").append(product.getName())
                    .toString());
            return null;
        }

        String sid = null;
        // A non-empty Notes value is required on this route; for example, a file whose Notes
        // element is missing or empty fails here even after a successful setup.
        if (notes == null || "".equals(notes)) {
            legalKey = new StringBuffer()
                    .append(
                            "While installing new License; no 'notes' data was found in the license file.");
            logger.error(legalKey.toString());
            return null;
        } else {
            // extractSid reads the SID out of the notes text; a null result means none could be
            // found and the license is rejected.
            sid = WebLMUtils2.extractSid(notes);
            if (sid == null) {
                legalKey = new StringBuffer()
                        .append(
                                "While installing new License; invalid SID, null found in the license file.");
                logger.error(legalKey.toString());
                return null;
            } else {
                // The extracted SID is stored on the product through setErrorMessage.
                product.setErrorMessage(sid);
            }
        }

        return product;
    }

    /**
     * Builds the product from an element that has already been verified. It runs the same host,
     * type, product, date, enterprise id, feature and setup steps as parseLicense, but without
     * loading, without signature verification and without the SID requirement, and it uses the
     * application name in its log messages in place of the file name.
     */
    private Product createProduct(final Element licenseElement) {
        StringBuffer legalKey = null;
        NodeList hostIdNodeList = null;
        String hostId = null;
        String ok = null;
        String notes = "";
        int numFeatures = 0;
        NodeList featureNodes = null;
        Product product = null;
        Element notesElement = null;

        // a missing application name is only logged
        String appName = getApplicationName2(licenseElement);
        // A missing application name is only logged, so later log messages on this route may print
        // null as the name.
        if (appName == null || "".equals(appName)) {
            logger
                    .error("Getting null or blank application name while creating product");
        }

        String serverHostId = null;
        boolean hostIdsMatch = false;
        // The same host-ID matching as in parseLicense follows: the file text is matched
        // case-insensitively against the trimmed system IDs, and the matched file text is kept.
        ArrayList systemHostIds = WebLMUtils2.getHostIds();
        if (systemHostIds == null) {
            logger.error("Could not get system host ID!");
            return null;
        }

        hostIdNodeList = licenseElement.getElementsByTagName("HostID");
        // At least one HostID element must exist anywhere under License.
        if (hostIdNodeList.getLength() < 1) {
            // HostId Tag is Mandatory.
            logger.error(new StringBuffer().append("No host ID tag found in ")
                    .append(appName).toString());
            return null;
        } else {
            Text hostIdText;
            String tmpString = null;

            for (int i = 0; i < hostIdNodeList.getLength(); i++) {
                hostIdText = (Text) (hostIdNodeList.item(i)).getFirstChild();
                if (hostIdText == null) {
                    // This occurs if the license is corrupted by hacking the
                    // DTD.
                    logger.error(new StringBuffer().append(
                            "DTD tampered!! No host ID found in ").append(
                            appName).toString());
                    return null;
                } else {
                    tmpString = hostIdText.getData();
                    for (int j = 0; j < systemHostIds.size(); j++) {
                        serverHostId = ((String) systemHostIds.get(j)).trim();
                        if (tmpString.equalsIgnoreCase(serverHostId)) {
                            hostId = tmpString;
                            hostIdsMatch = true;
                            break;
                        }
                    }
                    // A HostID with no matching system ID rejects the element; the log shows only
                    // the last system ID compared.
                    if (!hostIdsMatch) {
                        logger
                                .error(new StringBuffer()
                                        .append(
                                                "Host id mismatch. Host Id from WebLM server: ")
                                        .append(serverHostId).append(".")
                                        .toString());
                        return null;
                    }
                }
            }
        }

        Attr tmp;
        NamedNodeMap licenseAttributes = licenseElement.getAttributes();
        // As in parseLicense, any unrecognised or missing type attribute leaves standard.
        String licenseType = "standard";
        tmp = (Attr) licenseAttributes.getNamedItem("type");

        if (tmp != null && tmp.getValue() != null) {
            if (tmp.getValue().equalsIgnoreCase("master")) {
                licenseType = "master";
            } else if (tmp.getValue().equalsIgnoreCase("enterprise")) {
                licenseType = "enterprise";
            } else if (tmp.getValue().equalsIgnoreCase("allocation")) {
                licenseType = "allocation";
            }
        }

        // Notes stay optional on this route and are only copied into the product comment.
        notes = "";
        notesElement = XMLParser.getUniqueElement(licenseElement, "Notes");
        if (notesElement != null) {
            notes = XMLParser.getTextValue(notesElement);
        }

        // Create product using ProductElement data
        Element productNode = LicenseDocument.getProductElement(licenseElement);
        if (productNode == null) {
            logger
                    .error(new StringBuffer()
                            .append("DTD tampered!! No product found in ")
                            .append(appName).toString());
            return null;
        }

        // The hostIdValid argument is null here as well, because ok is never assigned.
        product = createProductFromNode(productNode, hostId, ok, licenseType);
        if (product == null) {
            return null;
        }

        // Node-locked products (nodeLocked not "false") need a matched host ID.
        if (product.isEnabled()) {
            if (hostId == null) {
                logger.error(new StringBuffer().append(
                        "Host ID mismatch in ").append(appName).toString());
                logger.error("Expected to find host id:\n");
                for (int i = 0; i < systemHostIds.size(); i++) {
                    logger.error(new StringBuffer().append(
                            systemHostIds.get(i).toString()).append("\n")
                            .toString());
                }
                return null;
            }
        }

        // Generation Date is mandatory for non-standard license files.
        // null is returned, marking the license as invalid, if the
        // license file does not have a valid generation date.
        try {
            setGenerationDate(product, licenseElement);
        } catch (WebLMException e) {
            legalKey = new StringBuffer().append(
                    "Error in setting generation date for the Product: ")
                    .append(product.getName()).append(
                            ", with license type: ").append(licenseType)
                    .append(". Exception message is:\n").append(e.getMessage());
            logger.error(legalKey.toString());
            return null;
        }

        // Master licenses skip the enterprise id and features; MasterProduct.parseXml reads their
        // content in the setup below.
        if (!licenseType.equalsIgnoreCase("master")) {
            if (licenseType.equalsIgnoreCase("enterprise")) {
                try {

                    // The cast matches the EnterpriseProduct that createProductFromNode builds for
                    // the enterprise type.
                    setEnterpriseId((EnterpriseProduct) product,
                            licenseElement);

                } catch (WebLMException e) {
                    legalKey = new StringBuffer()
                            .append(
                                    "Exception occured while setting the enterprise id for enterprise product: ")
                            .append(product.getName()).append(
                                    ". Exception message is:\n").append(e);
                    logger.error(legalKey.toString());
                    return null;
                }
            }
            featureNodes = licenseElement.getElementsByTagName("Feature");
            numFeatures = featureNodes.getLength();
            // With zero features, the product returns before the comment is set and before the
            // type-specific setup runs, the same as in parseLicense.
            if (numFeatures < 1) {
                return product;
            }
            // gooffbabyIsGoingGoing plays the role of trackUsage in parseLicense: it is false only
            // for a MasterProduct and is handed to counted features.
            boolean gooffbabyIsGoingGoing = true;
            LicenseFeature feature = null;
            Node featureNode;
            for (int i = 0; i < numFeatures; i++) {
                featureNode = featureNodes.item(i);
                gooffbabyIsGoingGoing = (product instanceof MasterProduct) ? false
                        : true;
                feature = createFeature(featureNode, "",
                        gooffbabyIsGoingGoing);
                if (feature != null) {
                    // Null features are skipped; enterprise products start tracking every feature
                    // as soon as it is added.
                    product.addFeature(feature);
                    if (product instanceof EnterpriseProduct) {
                        feature.startTracking();
                    }
                }
            }
        }

        // keep the signature of the license element as the product
        // signature
        signature = LicenseDocument.getSignatureValue(licenseElement);
        // On this route signature is the License element's value, unlike parseLicense, which ends
        // with the document element's signature.
        product.setComment(notes);

        // Same type-specific setup as parseLicense; any WebLMException logs the product name and
        // rejects the license.
        if (product instanceof MasterProduct) {
            MasterProduct mp = (MasterProduct) product;
            try {
                mp.parseXml(licenseElement);
                mp.createFolders();
            } catch (WebLMException we) {
                legalKey = new StringBuffer()
                        .append(
                                "Exception occurred while setting product data for master product, ")
                        .append(mp.getName()).append(
                                ". Exception message is:\n").append(we);
                logger.error(legalKey.toString());
                return null;

            }
        } else if (product instanceof EnterpriseProduct) {
            EnterpriseProduct ep = (EnterpriseProduct) product;

            try {
                ep.initializeDataFolders();
            } catch (WebLMException we) {
                legalKey = new StringBuffer()
                        .append(
                                "Exception occurred while setting product data for enterprise product, ")
                        .append(ep.getName()).append(
                                ". Exception message is:\n").append(we);
                logger.error(legalKey.toString());
                return null;

            }
        } else if (product instanceof AllocProduct) {
            AllocProduct ap = (AllocProduct) product;

            try {
                ap.setUpData();
            } catch (WebLMException we) {
                legalKey = new StringBuffer().append(
                        "Exception occurred while setting product data for alloc product, ").append(
                        ap.getName()).append(". Exception message is:\n")
                        .append(we);
                logger.error(legalKey.toString());
                return null;

            }
        } else if (product instanceof StandardProduct) {
            StandardProduct sp = (StandardProduct) product;
            try {
                sp.setProductData();
            } catch (WebLMException we) {
                legalKey = new StringBuffer()
                        .append(
                                "Exception occurred while setting product data for standard product, ")
                        .append(sp.getName()).append(
                                ". Exception message is:\n").append(we);
                logger.error(legalKey.toString());
                return null;
            }

        } else {
            logger.error(new StringBuffer().append(
                    "Unexpected product type - ").append(product.getType())
                    .append(" for product, ").append(product.getName())
                    .toString());
            return null;
        }

        // No SID is extracted here, so the product's error message is left untouched on this
        // route.
        return product;

    }

    /**
     * @param product
     * @param licenseElement
     */
    private void setGenerationDate(final Product product,
            final Element licenseElement) throws WebLMException {
        // Both attributes are needed; each is trimmed and the two are joined with one space. For
        // example, genDate "A " and genTime " B" give the string "A B" passed to setAlfDate.
        String genDate = LicenseDocument.getAttributeValue(licenseElement,
                "genDate");
        String genTime = LicenseDocument.getAttributeValue(licenseElement,
                "genTime");
        if (genDate != null && genTime != null) {
            String latestAlfDate = new StringBuffer().append(genDate.trim())
                    .append(" ").append(genTime.trim()).toString();
            product.setAlfDate(latestAlfDate);
        } else {
            logger
                    .error(
                            new StringBuffer()
                                    .append(
                                            "Generation date or generation time is either invalid or not included in the ")
                                    .append(product.getType()).append(
                                            " license file for product: ")
                                    .append(product.getName()).toString());
            // A standard product may lack the generation date and time;
            // for other license types this is a fatal error
            if (product.getType().equalsIgnoreCase("standard")) {
                // For a standard product, a missing date or time only leaves the alf date unset.
                return;
            }

            // Error code -700 carries the bundle message INVALID_GEN_DATE; both callers reject the
            // license when this is thrown.
            throw new WebLMException(-700, config
                    .getMessage("INVALID_GEN_DATE"));

        }

    }

    /**
     * Reads the id attribute of the unique Enterprise element into the product's system id.
     */
    private void setEnterpriseId(final EnterpriseProduct ep,
            final Element licenseElement) throws WebLMException {
        String enterpriseId = null;

        // Any exception raised while finding the element, reading the id or calling setSystemId is
        // logged and rethrown as a WebLMException with code -700, which makes the caller reject
        // the license.
        try {
            Element enterpriseElement = XMLParser.getUniqueElement(
                    licenseElement, "Enterprise");
            enterpriseId = LicenseDocument.getAttributeValue(enterpriseElement,
                    "id");
            ep.setSystemId(enterpriseId);
        } catch (Exception e) {
            logger.error(new StringBuffer().append(
                    "Enterprise id is missing for product, ").append(
                    ep.getName()).toString());
            throw new WebLMException(-700,
                    new StringBuffer().append(
                            "Enterprise id is missing for product: ").append(
                            ep.getName()).toString());

        }
    }

    /**
     * createProductFromNode creates and returns a license product given the XML
     * DOM Node that points to the structure representing the product.
     * 
     * @param productNode
     *            the node containing the product
     * @param hostId
     *            the matched host Id for this system
     * @param hostIdValid
     *            passed on to the product
     * @param licenseType
     *            the license type
     */
    private Product createProductFromNode(final Node productNode,
            final String hostId, final String hostIdValid,
            final String licenseType) {
        // Reads the Product element's attributes and direct Name, DisplayName and Version
        // children, then creates the product class that matches the license type. It returns null
        // when there is no Name or when the license type is not recognised.
        Node childNode;
        Text textNode = null;
        int type;
        String childName;
        NodeList childNodes;
        String name = "";
        String desc = "";
        String version = "";
        StringBuffer legalKey;
        boolean nodeLocked = true;
        // Defaults used when an attribute is absent: a timeout of 600, node-locked, and a peak
        // usage of 0.
        long timeout = 600;
        long peakUsage = 0;
        Attr tmp;

        // Get the timeout associated with this license
        // from the product attributes

        NamedNodeMap productAttributes = productNode.getAttributes();
        tmp = (Attr) productAttributes.getNamedItem("countedLicenseTimeout");
        if (tmp != null) {
            String timeoutString = tmp.getValue();
            if (timeoutString != null) {
                try {
                    // A value such as "abc" is logged and leaves the default of 600; the text must
                    // fit in an int even though timeout is a long.
                    timeout = Integer.parseInt(timeoutString);
                } catch (NumberFormatException e) {
                    ServerLogger.getInstance().log(
                            new StringBuffer().append("License timeout in ")
                                    .append(licenseFile.getName()).append(
                                            " is not an integer.").toString());
                }
            }
        }

        tmp = (Attr) productAttributes.getNamedItem("nodeLocked");
        if ((tmp != null) && (tmp.getValue() != null)) {
            // Only the exact lowercase text "false" turns node locking off; for example, "False"
            // or "no" keeps nodeLocked true.
            if (tmp.getValue().equals("false")) {
                nodeLocked = false;
            }
        }

        // peakUsage
        tmp = (Attr) productAttributes.getNamedItem("allocationLicenseDuration");
        // The allocationLicenseDuration attribute is stored as peakUsage; a non-integer value
        // keeps 0 and is logged under the same "License timeout" wording.
        if (tmp != null) {
            String peakUsageString = tmp.getValue();
            if (peakUsageString != null) {
                try {
                    peakUsage = Integer.parseInt(peakUsageString);
                } catch (NumberFormatException e) {
                    ServerLogger.getInstance().log(
                            new StringBuffer().append("License timeout in ")
                                    .append(licenseFile.getName()).append(
                                            " is not an integer. The value in the license file is: ").append(
                                            peakUsageString).toString());
                }
            }
        }

        childNodes = productNode.getChildNodes();
        // Only direct element children are read and only their first child's text is used; if a
        // tag repeats, the last occurrence wins.
        for (int i = 0; i < childNodes.getLength(); i++) {
            childNode = childNodes.item(i);
            type = childNode.getNodeType();
            Element e;
            if (type == Node.ELEMENT_NODE) {
                e = (Element) childNode;
                childName = e.getTagName();
                textNode = (Text) childNode.getFirstChild();
                if (childName.equals("Name")) {
                    name = textNode.getData();
                } else if (childName.equals("DisplayName")) {
                    desc = textNode.getData();
                } else if (childName.equals("Version")) {
                    version = textNode.getData();
                }
            }
        }
        // Name is the one mandatory child; without it both callers reject the license.
        if (name.equals("")) {
            return null;
        }

        Product product = null;
        // Callers pass only one of the four normalised types, so the final else branch guards
        // against any other value.
        if (licenseType.equalsIgnoreCase("master")) {
            try {
                product = new MasterProduct(name, hostId, timeout, hostIdValid,
                        licenseFile, licenseType);
            } catch (WebLMException e) {
                legalKey = new StringBuffer().append(
                        "Error creating master product, ").append(
                        name).append(". Exception message is:\n")
                        .append(e);
                logger.error(legalKey.toString());
                return null;

            }
        } else if (licenseType.equalsIgnoreCase("enterprise")) {
            try {
                product = new EnterpriseProduct(name, hostId, timeout,
                        hostIdValid, licenseFile, licenseType);
            } catch (WebLMException e) {
                legalKey = new StringBuffer().append(
                        "Error creating enterprise product, ").append(
                        name).append(". Exception message is:\n")
                        .append(e);
                logger.error(legalKey.toString());
                return null;

            }
        } else if (licenseType.equalsIgnoreCase("standard")) {
            // Standard and allocation products are created directly; only the master and
            // enterprise constructors can throw here.
            product = new StandardProduct(name, hostId, timeout, hostIdValid,
                    licenseFile, licenseType);
        } else if (licenseType.equalsIgnoreCase("allocation")) {
            product = new AllocProduct(name, hostId, timeout, hostIdValid,
                    licenseFile, licenseType);
        } else {
            ServerLogger
                    .getInstance()
                    .log(
                            new StringBuffer()
                                    .append(
                                            "Invalid license type found while creating a product object"
                                                    + "for the given product. The license type is: ")
                                    .append(licenseType).append(
                                            "& the product name is: ").append(
                                            name).toString());
            return null;

        }

        // The DisplayName text goes to setVersion, the Version text to setReleaseNumber and
        // nodeLocked to setEnabled, so isEnabled later means "node-locked".
        if (product != null) {
            product.setVersion(desc);
            product.setReleaseNumber(version);
            product.setEnabled(nodeLocked);
            product.setPeakUsage(peakUsage);
        }

        return product;
    }

    /**
     * @param node
     *            the XML DOM node that corresponds to the feature.
     * @param itOfBadDude
     *            not used
     * @param itOfGoodDude
     *            passed on to a counted feature
     * @return the feature, or null if it has no name or value
     */

    public static LicenseFeature createFeature(final Node node, final String itOfBadDude,
            final boolean itOfGoodDude) {
        // Builds one LicenseFeature from a Feature element's type attribute and its direct Name,
        // DisplayName, Value, ExpirationDate, ProductID and Release children.
        String featureName = "";
        String featureVersion = "";
        String featureDesc = "";
        String expirationDate = "";
        Node n = null;
        Node featureNode = node;
        NodeList childNodes;
        short type;
        String childName;
        Text textNode = null;
        NamedNodeMap featureAttributes = featureNode.getAttributes();

        // The check for "counted" is exact and case-sensitive; any other value, or no type
        // attribute, leaves the feature uncounted.
        int flag = 0;// Corresponds to uncounted-flag
        Attr tmp = (Attr) featureAttributes.getNamedItem("type");
        if (tmp != null && tmp.getValue().equals("counted")) {
            flag = DEFAULT_FLAG;
        }

        childNodes = featureNode.getChildNodes();

        String productId = null;
        String featureRelease = null;

        // Only direct element children are read, each through its first child's text, and for a
        // repeated tag the last occurrence wins.
        for (int j = 0; j < childNodes.getLength(); j++) {
            n = childNodes.item(j);
            type = n.getNodeType();
            if (type == Node.ELEMENT_NODE) {
                Element e;
                e = (Element) n;
                childName = e.getTagName();
                textNode = (Text) n.getFirstChild();
                if (childName.equals("Name")) {
                    featureName = textNode.getData();
                } else if (childName.equals("DisplayName")) {
                    featureDesc = textNode.getData();
                } else if (childName.equals("Value")) {
                    NamedNodeMap attributes = n.getAttributes();
                    if (attributes == null) {
                        featureVersion = textNode.getData();
                    } else {
                        featureVersion = textNode.getData();
                    }
                } else if (childName.equals("ExpirationDate")) {
                    expirationDate = textNode.getData();
                } else if (childName.equals("ProductID")) {
                    productId = textNode.getData();
                } else if (childName.equals("Release")) {
                    featureRelease = textNode.getData();
                }
            }
        }
        // featureVersion starts as "" and is never null here, so in practice only a missing Name
        // returns null at this point.
        if (featureName.equals("") || featureVersion == null) {
            return null;
        }

        // The key combines the name with ProductID and Release, and either of those two may be
        // null.
        String featureKey = LicenseFeature.buildKey(featureName, productId,
                featureRelease);
        LicenseFeature feature;
        // A counted feature needs an integer Value. For example, "25" gives a count of 25 and is
        // passed with itOfGoodDude, while "ten" or an empty Value is logged and returns null.
        if (flag == 1) {
            int newVersion;

            try {
                newVersion = Integer.parseInt(featureVersion);
            } catch (NumberFormatException e) {
                ServerLogger.getInstance().log("Invalid segment value");
                return null;
            }
            feature = new LicenseFeature(featureKey, featureName,
                    featureVersion, newVersion, flag, itOfGoodDude);

        } else {
            // Uncounted features keep the Value only as text, so any string is accepted, including
            // "".
            feature = new LicenseFeature(featureKey, featureName,
                    featureVersion, flag);
        }

        // A missing DisplayName falls back to the feature name as the description.
        if (!featureDesc.equals("")) {
            feature.setDescription(featureDesc);
        } else {
            feature.setDescription(featureName);
        }

        if (!expirationDate.equals("")) {
            feature.setExpiration(expirationDate);
        }

        // ProductID text is stored through setHostId and Release text through setVersion; each is
        // set only when its element was present.
        if (productId != null) {
            feature.setHostId(productId);
        }
        if (featureRelease != null) {
            feature.setVersion(featureRelease);
        }

        return feature;
    }

    /**
     * matchesSignature returns true if other has a signature that matches the
     * one in this.
     * 
     * @param other
     *            the license file to compare with
     * @return true if both signatures are set and equal
     */
    public boolean matchesSignature(final LicenseFile other) {
        boolean result = false;

        // Two null signatures do not count as a match; other must not be null, because its field
        // is read directly.
        if ((signature != null) && (other.signature != null)) {
            result = signature.equals(other.signature) ? true : false;
        }

        return result;
    }

    public String getPath() {
        // Returns a fixed error text instead of throwing when no file is held.
        return (null != licenseFile) ? licenseFile.getPath()
                : "Error: file is null.";
    }

    /**
     * Returns the signature for the given license.
     * 
     * @return Returns the signature.
     */
    public String getSignature() {
        return signature;
    }

    /**
     * Sets the signature for this license.
     * 
     * @param signature
     *            The signature to set.
     */
    public void setSignature(final String signature) {
        // Replacing the signature changes what matchesSignature compares against from then on.
        this.signature = signature;
    }

    /**
     * getApplicationName2 This method will return the application name from the
     * LicenseElement object passed, If not available it will return null.
     * 
     * @param licenseElement
     * @return
     */
    private String getApplicationName2(final Element licenseElement) {
        String appName = null;

        // No Product element means no name; the caller only logs a null or empty result.
        Element productNode = LicenseDocument.getProductElement(licenseElement);
        if (productNode == null) {
            return null;
        }

        // The search covers every descendant of Product, so the first Name in document order is
        // used, even a nested one.
        NodeList appNameList = productNode.getElementsByTagName("Name");
        if (appNameList != null && appNameList.getLength() > 0) {
            Element appNameElement = (Element) appNameList.item(0);
            // The name is the node value of the element's first child, which is normally its text.
            appName = appNameElement.getFirstChild().getNodeValue();
        } else {
            logger
                    .error("Failed to get product name for the new License file to install in getApplicationName()");
        }
        return appName;
    } // getApplicationName2()

} // LicenseFile
