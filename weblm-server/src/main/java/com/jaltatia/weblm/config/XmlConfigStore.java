package com.jaltatia.weblm.config;

import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.logging.LogFileChecker;
import com.jaltatia.weblm.product.EnterpriseProduct;
import com.jaltatia.weblm.product.MasterProduct;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.service.ConfigException;
import com.jaltatia.weblm.service.ServerProperties;
import com.jaltatia.weblm.service.WebLMManager;
import com.jaltatia.weblm.ewl.plugin.DomSerializer;
import com.jaltatia.weblm.ewl.security.WebLMSignature;
import com.jaltatia.weblm.util.WebLMServerConfigMgr;
import com.jaltatia.weblm.util.WebLMUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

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

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Keeps one XML file per document type under homeDir plus subDir. Allocation and LicenseData also
 * get a history file that is rotated when it grows too large, and rotation events arrive through
 * update.
 */
public class XmlConfigStore implements Observer
{
    /**
     * The logger for the class.
     */
    protected static AppLogger logger = AppLogger.getLogger("Configurator");

    /**
     * The file name of the configuration data.
     */
    protected String filePath = null ;

    /**
     * The sub product dir relative to the home dir where config is kept.
     */
    private String subDir = null;

    /**
     * The type of the document.
     */
    protected String docType = null ;

    /**
     * The DOM representation of the cconfiguration.
     */
    protected Document document = null ;

    /**
     * The default document builder factory for the class.
     */
    private static DocumentBuilderFactory factory ;

    /**
     * The default document builder for the class.
     */
    protected static DocumentBuilder builder ;

    /**
     * File path for history file.
     */
    private String historyPath = null;

    /**
     * File descriptor for history file.
     */
    private File historyFile = null;

    /**
     * Log rotation checker.
     */
    private LogFileChecker logFileChecker = null;


    /**
     * Creates a xml config store object initialized with the type of document
     *
     * @param _docType
     *            The type of document the store is holding
     * @throws ConfigException
     */
    protected XmlConfigStore( String _docType, String homeDir, String subDir)
            throws ConfigException
    {
        // Must be set before parseDocument runs, because creating an empty "Enterprise" document
        // looks up the product by subDir.
        this.subDir = subDir;
        // filePath and docType must be set before parseDocument, which reads both.
        filePath = buildFilePath(_docType, homeDir, subDir);
        docType = _docType ;
        document = parseDocument() ;

        // Initialize log rotation logic for allocation and licensedata
        if ( (docType.equals("Allocation") ) ||
             (docType.equals("LicenseData") ))
        {
            // Determine filename
            int index = filePath.lastIndexOf ( File.separator );
            // Builds homeDir + subDir + "/history/" + docType + ".xml".
            historyPath = buildHistoryPath (
                                            _docType, homeDir, subDir );
            // historyFile must be assigned before createEmptyDocument("AllocationHistory") runs,
            // because that call writes to this file.
            historyFile = new File ( historyPath );

            // Both Allocation and LicenseData start with an empty <AllocationHistory> root
            // element.
            if ( !historyFile.isFile() )
            {
                // Create empty AllocationHistory
                this.createEmptyDocument( "AllocationHistory");
            }

            // Check log history sizes, and rotate if necessary
            logFileChecker = new LogFileChecker ( historyPath, ServerProperties.getBackupFileSize() );
            logFileChecker.addObserver(this);
        }
    } // end XmlConfigStore constructor
   
    /* ---------------------------------------------------------------------- */
    /**
     * Notification from log rotator (LogFileChecker). This is used to rotate the
     * AllocationHistory logs.
     */
    public void update (final Observable arg0, final Object arg)
    {
        // Notifications from any other Observable are ignored.
        if ( arg0 instanceof LogFileChecker )
        {
            logger.info ( "Received notification from log file checker. " +
                          "Opening new log file" );

            // Rotate logs
            this.rotateLogFile();

            // create and save an empty AllocationHistory.
            try
            {
                // rotateLogFile deletes the old file after copying it, so a fresh, empty history
                // must be written at the same path.
                this.createEmptyDocument ( "AllocationHistory" );
            }
            catch ( ConfigException ex )
            {
                logger.error ( "Failed to create new allocation backup file." );
            }

        } // end if this is our log rotator
    } // end update


    /**
     * Saves the configuration data in the xml store
     * 
     * @throws ConfigException
     */
    public boolean save()
    throws ConfigException
    {

        // Returns false when nothing has been loaded. A save failure is logged and rethrown to the
        // caller.
        if (document == null)
        {
            return false;
        }

        try
        {
            saveDocument( document );
        }
        catch(ConfigException e)
        {
            logger.error( "Failed to save Enterprise Configuration data" );
            // re-throw that here.
            throw e;            
        }
        return true;
    }

    /**
     * Read and parse the saved license information Create a document out of it
     * 
     * @return the Document object saved in the file
     * @throws ConfigException
     */
    protected Document parseDocument() throws ConfigException
    {
        File inpFile = new File(filePath);
        
        try
        {

            // These static fields are shared by every store and are replaced each time a store
            // parses its document.
            factory = DocumentBuilderFactory.newInstance();
            builder = factory.newDocumentBuilder();
    
            // Create an empty document if none is found
            if (inpFile.isFile() == false) {
                // A missing file is first created, and signed where its type requires, so the
                // verification below also succeeds for a brand-new store.
                createEmptyDocument(docType);
            }
            
            // Validate document if it should be signed
            if (docType.equalsIgnoreCase("Allocation") || 
                docType.equalsIgnoreCase("LicenseData"))
            { 
                // Allocation and LicenseData files are verified before loading, and a failed check
                // stops construction with a ConfigException.
                validateFile(inpFile);
            }
            
            document = builder.parse(inpFile);

        }
        catch (SAXException e)
        {
            throw new ConfigException( "Config data parse error.", e.getCause() );
        }
        catch (IOException e)
        {
            throw new ConfigException( "Config data parse error.", e.getCause() );
        }
        catch (ParserConfigurationException e)
        {
            throw new ConfigException( "DOM Doc Factory Error" );
        }

        return document ;
    }

    /**
     * Saves the configuration data DOM representation to a file
     * 
     * @param doc
     *            The DOM representation of the data
     * @throws ConfigException
     */
    public synchronized boolean saveDocument( Document doc ) throws ConfigException
    {
        /**
         * Check for a signature Tag in the document. IF present remove it
         * create a new signature Tag. 
         */
        try{
            // Any existing Signature element is replaced by an empty one before signing. This
            // changes the caller's document.
            Element rootElement = doc.getDocumentElement();
            Element sigElement = doc.createElement("Signature");

            Element oldSignElement = WebLMUtils.findTag(rootElement, "Signature");
            
            if( oldSignElement == null ) {
                rootElement.appendChild(sigElement);
            }else{
                // If findTag returns a Signature that is not a direct child of the root,
                // removeChild throws a DOMException, which is reported below as a ConfigException.
                rootElement.removeChild(oldSignElement);
                rootElement.appendChild(sigElement);
            }
        }catch(DOMException e){
            throw new ConfigException("Failed to create signature tag. Error=\n"+e);
        }

        File saveFile = new File(filePath);
        
        /**
         * If this is an allocation DO signing using that interface.
         */
        if (docType.equalsIgnoreCase("Allocation"))
        {
            // signRecord writes the file itself, using the DTD name returned by getDtdName. A
            // false return means nothing usable was stored.
            boolean checkStore = WebLMSignature.getInstance().signRecord(doc, saveFile, getDtdName());
            
            // Check if the file is signed.
            if ( !checkStore ){
                throw new ConfigException("Failed to save the record "+saveFile.getName());
            }

            return true;
        }
                
        /*
         * If this is an LicenseData, do signing.
         */
        if (docType.equalsIgnoreCase("LicenseData"))
        {
            boolean checkLicenseData = WebLMSignature.getInstance().signRecord(doc, saveFile, getDtdName());
            
            // Check if the file is signed.
            if ( !checkLicenseData ){
                throw new ConfigException("Failed to save the record "+saveFile.getName());     
            }

            return true;
        }
        
        /*
         * If this is EntSystemConfiguration, do signing.
         */
        if (docType.equalsIgnoreCase("EntSystemConfiguration"))
        {
            boolean checkLicenseData = WebLMSignature.getInstance().signRecord(doc, saveFile, getDtdName());
            
            // Check if the file is signed.
            if ( !checkLicenseData ){
                throw new ConfigException("Failed to save the record "+saveFile.getName());     
            }

            return true;
        }
        
        /*
         * If this is the UsageHistory, do signing.
         */
        if (docType.equalsIgnoreCase("UsageHistory"))
        {

           // Do the signing of the file here.
            boolean checkAllocHistory = WebLMSignature.getInstance().signRecord(doc, saveFile, getDtdName());
                
            // Check if the file is signed.
            if ( !checkAllocHistory ){
                throw new ConfigException("Failed to save the record "+saveFile.getName());
            }

            return true;
        }
        
        /*
         * If this is the DeleteSystemHistory, do signing.
         */
        if (docType.equalsIgnoreCase("DeleteSystemHistory"))
        {

           // Do the signing of the file here.
            boolean checkAllocHistory = WebLMSignature.getInstance().signRecord(doc, saveFile, getDtdName());
                
            // Check if the file is signed.
            if ( !checkAllocHistory ){
                throw new ConfigException("Failed to save the record "+saveFile.getName());
            }

            return true;
        }

        /*
         * If this is the Usage document, validate after signing.
         */
        if (docType.equalsIgnoreCase("Usage"))
        {

           // Do the signing of the file here.
            boolean checkUsage = WebLMSignature.getInstance().signRecord(doc, saveFile, getDtdName());
                
            // Check if the file is signed.
            if ( !checkUsage ){
                throw new ConfigException("Failed to sign usage.xml"+saveFile.getName());
            }

            // Re-parse the signed usage.xml with a validating parser.
            DocumentBuilderFactory factoryVal = DocumentBuilderFactory.newInstance();
            factoryVal.setIgnoringElementContentWhitespace(true);
            factoryVal.setValidating(true);
            try 
            {
                DocumentBuilder validateBuilder = factoryVal.newDocumentBuilder();
                builder.setErrorHandler(WebLMUtils.getDOMErrorHandler());
                validateBuilder.parse(saveFile);
            } 
            catch(Exception e) 
            {
                logger.error(e);
                throw new ConfigException("Failed to validate usage.xml");
            }

            return true;
        }


        /*
         * Save other regular documents.
         */
        DOMSource source = new DOMSource( doc );
        // Types without a signature are written as plain XML, with no indentation and no DOCTYPE.
        StreamResult result = new StreamResult( saveFile );

        Transformer xformer;
        try
        {
            TransformerFactory xformFactory = TransformerFactory.newInstance();
            xformer = xformFactory.newTransformer();
            xformer.transform( source, result );
        }
        catch (TransformerConfigurationException e)
        {
            throw new ConfigException( "Configuration saving error.", e.getCause() );
        }
        catch (TransformerFactoryConfigurationError e)
        {
            throw new ConfigException( "Configuration saving error.", e.getCause() );
        }
        catch (TransformerException e)
        {
            throw new ConfigException( "Configuration saving error.", e.getCause() );
        }
        return true;
    
    } // end saveDocument


    /**
     * Creates an empty document of specified type
     * 
     * @param _docType
     */
    private void createEmptyDocument(String _docType) throws ConfigException
    {
        // Relies on the static builder that parseDocument sets before it calls this method.
        Document doc = builder.newDocument();

        try
        {
            // Create enterprise configuration
            if (_docType.equalsIgnoreCase("Enterprise"))
            {
                // The root's first child depends on the product type: MasterWebLM for an
                // enterprise product and DefaultLogin for a master product.
                Product product = WebLMManager.getInstance().findFeature(this.subDir);

                // Create initial store
                Element enterpriseElement = doc.createElement ( "EnterpriseConfiguration" );
                Element serverElement = null;

                if (product instanceof EnterpriseProduct)
                {
                    serverElement = doc.createElement ( "MasterWebLM" );
                }
                else if (product instanceof MasterProduct)
                {
                    serverElement = doc.createElement ( "DefaultLogin" );
                }
                Element notificationElement = doc.createElement ( "Notification" );
                Element periodicOperationElement = doc.createElement ( "Periodic" );

                // Build initial tree
                doc.appendChild ( enterpriseElement );
                enterpriseElement.appendChild ( serverElement );
                enterpriseElement.appendChild ( notificationElement );
                enterpriseElement.appendChild ( periodicOperationElement );
            }

            // Create system configuration
            else if (_docType.equalsIgnoreCase("System"))
            {
                Element systemElement = doc.createElement ( "SystemConfiguration" );
                doc.appendChild ( systemElement );
            }
            else if (_docType.equalsIgnoreCase("EntSystemConfiguration"))
            {
                Element entSystemElement = doc.createElement ( "EntSystemConfiguration" );
                // The nextsid counter starts at "0" in a new document.
                entSystemElement.setAttribute("nextsid", "0");
                doc.appendChild ( entSystemElement );
            }
            // Create allocation
            else if (_docType.equalsIgnoreCase("Allocation"))
            {
                Element systemElement = doc.createElement ( "Allocation" );
                doc.appendChild ( systemElement );
            }
            // Create license usage
            else if (_docType.equalsIgnoreCase("Usage"))
            {
                Element usageElement = doc.createElement ( "LicenseUsage" );
                doc.appendChild ( usageElement );
            }
            // Create periodic operation
            else if (_docType.equalsIgnoreCase("PeriodicOperation"))
            {
                Element periodicElement = doc.createElement ("PeriodicOperation");
                doc.appendChild ( periodicElement );
            }
            // Create enterprise periodic operation
            else if (_docType.equalsIgnoreCase("EntPeriodicOperation"))
            {
                Element periodicElement = doc.createElement ("EntPeriodicOperation");
                doc.appendChild ( periodicElement );
            }
            // Create license data
            else if (_docType.equalsIgnoreCase("LicenseData"))
            {
                Element licenseDataElement = doc.createElement ("LicenseData");
                doc.appendChild ( licenseDataElement );
            }
            // Create initial AllocationHistory
            else if (_docType.equalsIgnoreCase("AllocationHistory"))
            {
                Element allocationHistoryElement = doc.createElement ( _docType );
                doc.appendChild( allocationHistoryElement );
                // The history file is written unsigned to historyFile and never goes through
                // saveDocument, so it is not written to filePath.
                this.writeDocument( doc, historyFile );
                return;
            }
            // create initial FeatureUsageHistory
            else if (_docType.equalsIgnoreCase("UsageHistory"))
            {
                Element usageHistoryElement = doc.createElement ( "FeatureUsageHistory" );
                doc.appendChild( usageHistoryElement );
            }
            // create initial DeleteSystemHistory
            else if (_docType.equalsIgnoreCase("DeleteSystemHistory"))
            {
                Element deleteSystemHistoryElement = doc.createElement ( "DeleteSystemHistory" );
                doc.appendChild( deleteSystemHistoryElement );
            }

            // The document is written to filePath and signed where its type requires.
            saveDocument( doc );
        }
        catch (DOMException e)
        {
            throw new ConfigException( "DOM Error in creating empty document", e.getCause() );        
        }

    }

    
    /**
     * Checks the signature of the given file before it is loaded.
     * 
     * @throws ConfigException if the signature does not verify
     */
    private void validateFile( File file )
    throws ConfigException
    {
        // Check the file's siganture.
        boolean checkStore = WebLMSignature.getInstance().verifyRecord(file);

        if ( !checkStore )
        {
            throw new ConfigException("corrupted file found. File: "+file.getName());
        }

    }


    /**
     * Backup the current allocation. 
     */
    protected void backupHistory( )    
    {            
        // Determine filename
        int index = filePath.lastIndexOf ( File.separator );
        // The home directory is taken from the server configuration here, not from the value
        // passed to the constructor.
        historyPath = buildHistoryPath (
                                        docType, 
                                        WebLMServerConfigMgr.getWebLMServerConfig().getHomeDir(), 
                                        subDir );
        historyFile = new File ( historyPath );

        try
        {
            if ( !historyFile.isFile() )
            {
                // Create empty AllocationHistory
                createEmptyDocument( "AllocationHistory" );
            }
            
            // Build Document from Allocation
            File allocFile = new File ( filePath );
            // The document is re-read from disk, so the archived copy is the last saved version,
            // not any unsaved changes in memory.
            Document allocDoc = builder.parse(allocFile);

            // Find the signature tag in the current document and remove it
            Element docElement = allocDoc.getDocumentElement();
            // The archived record carries an empty Signature element instead of the live
            // signature.
            Element sigElement = allocDoc.createElement("Signature");
            Element oldSignElement = WebLMUtils.findTag(docElement, "Signature");
            
            if( oldSignElement == null ) 
            {
                docElement.appendChild(sigElement);
            } 
            else 
            {
                docElement.removeChild(oldSignElement);
                docElement.appendChild(sigElement);
            }
 
            // Serialize Document
            DomSerializer serializer = new DomSerializer();
            String xmlString = serializer.serializeNode( docElement );

            // Append xmlString into AllocationHistory
            FileReader inFile = new FileReader( historyPath );
            BufferedReader inBuff = new BufferedReader( inFile );
            // Lines are read without their line breaks and joined with no separator, so the
            // rewritten history file is a single line.
            String line = new String ( "" );
            String finalContent = new String ( "" );
            String tag = new String ( "<AllocationHistory" );
            boolean started = false;
            // "<AllocationHistory" has 18 characters, so startAt is 19 and spans the start tag
            // "<AllocationHistory>". The empty form "<AllocationHistory/>" needs 20, which is what
            // the increment below adds.
            int startAt = tag.length() + 1;
            while ( (line=inBuff.readLine()) != null )
            {
                int insAt = line.indexOf ( tag );
                if ( insAt >= 0 )
                {
                    // Found the definition for the tag, append to it
                    // First, check for an empty element
                    String cmp = new String ( 
                                              tag + "/>" );
                    // For an empty root element, the closing tag has to be added after the whole
                    // file has been read.
                    if ( line.indexOf ( cmp ) >= 0 )
                    {
                        started = true;
                        startAt += 1;
                    }

                    // Build the <AllocationHistory> start tag
                    tag = tag + ">";

                    // Insert the new xmlString after this tag
                    // if there is anything left in the line after the tag,
                    // then keep it.
                    String newline = new String (
                                                  tag + 
                                                  xmlString + 
                                                  line.substring ( insAt + startAt) );

                    finalContent += newline;
                }
                else
                {
                    finalContent += line;
                }
            } // end while

            // If an empty document was found, then set the final content
            // to be the start tag, xmlString, and the ending tag
            if ( started == true )
            {
                finalContent += "</AllocationHistory>";
            }

            // Write finalContent to file.
            inBuff.close();

            // Write new file
            FileWriter outFile = new FileWriter( historyFile );
            outFile.write( finalContent );
            outFile.close();
        } // end try
        catch (DOMException e)
        {
            logger.error( 
                         "Failed to backup the record. Ignoring ..." + 
                         "Error=\n" + e );        
        }
        catch (SAXException e)
        {
            logger.error( 
                         "Failed to backup the record. Ignoring ..." + 
                         "Error=\n" + e );        
        }
        catch (IOException e)
        {
            logger.error( 
                         "Failed to backup the record. Ignoring ..." + 
                         "Error=\n" + e );        
        }
        catch (ConfigException e)
        {
            logger.error( 
                         "Failed to backup the record. Ignoring ..." + 
                         "Error=\n" + e );        
        }

        // logFileChecker exists only for these two types. The size check for Allocation may
        // trigger rotation through update.
        if ( docType.equals("Allocation") )
        {
            // Check log history size
            logFileChecker.checkAndNotify();
        }
        else if ( docType.equals("LicenseData") )
        {
            // Check if a cleansing needs to be done.
            trimLicenseData();
        }
    } // end backupHistory


    /**
     * Remove excess LicenseData elements, but keep last two.
     */
    private void trimLicenseData()
    {
        // countLicenseData never returns less than 2, so trimming always stops with at least two
        // elements left.
        int n = this.countLicenseData();
        
        // Do we have too many elements?
        while ( logFileChecker.isFileTooLarge() && (n > 2) )
        {
            // If n is bigger than the number to keep, then
            // try to delete/check one element.
            if ( n > 2 )
            {
                // Removes the last LicenseData element. Because backupHistory inserts new records
                // first, that is the oldest one.
                deleteLicenseData(n );
                n = this.countLicenseData();
            }
        }
    } // end trimLicenseData


    /**
     * Count number of LicenseData elements - only the elements, not 
     * other things.
     *
     * @return int Number of LicenseData elements in the history file, at least 2
     */
    private int countLicenseData()
    {
        int count = 0;
        try
        {
            // Parse document from history
            Document historyDoc = builder.parse(historyFile);

            // Get to the root of the document
            Element docElement = historyDoc.getDocumentElement();
            // Only direct children of the root element are counted.
            NodeList licNodeList = docElement.getChildNodes();

            // If we have elements, count the LicenseData elements.
            if (licNodeList.getLength() > 0)
            {
                for (int indx = 0; indx < licNodeList.getLength(); indx++)
                {
                    Node nodeEl = licNodeList.item(indx);

                    // Is this element a LicenseData?
                    if ( nodeEl.getNodeType() == Node.ELEMENT_NODE
                         && nodeEl.getNodeName().equals ( "LicenseData" ) )
                    {
                        count++;
                    }
                } // end for
            } // if we have licenseData elements
        }
        catch (DOMException e)
        {
            logger.error(
                         "DOMException in findNumberOfLicenseDataElements(). " +
                         "Ignoring ..." +
                         "Error=\n" + e );
        }
        catch (SAXException e)
        {
            logger.error(
                         "SAXException in findNumberOfLicenseDataElements(). " +
                         "Ignoring ..." +
                         "Error=\n" + e );
        }
        catch (IOException e)
        {
            logger.error(
                         "IOException in findNumberOfLicenseDataElements(). " +
                         "Ignoring ..." +
                         "Error=\n" + e );
        }

        // This floor of 2 also applies when the history cannot be parsed, which stops
        // trimLicenseData from deleting anything.
        if ( count < 2 )
        {
            count = 2;
        }
        
        return count;
    } // end countLicenseData


    /**
     * Remove a LicenseData element as part of trimming the AllocationHistory.
     *
     * @param indx 1-based position of the LicenseData element to remove
     */
    private void deleteLicenseData(final int indx )
    {
        try
        {
            // Parse document from history
            Document historyDoc = builder.parse(historyFile);

            // Get to the root of the document
            Element docElement = historyDoc.getDocumentElement();
            NodeList licNodeList = docElement.getChildNodes();

            // If we have elements, check them for LicenseData
            if (licNodeList.getLength() > 0)
            {
                int last = 0;
                for (int i = 0; i < licNodeList.getLength(); i++)
                {
                    Node nodeEl = licNodeList.item(i);

                    if ( nodeEl.getNodeType() == Node.ELEMENT_NODE
                         && nodeEl.getNodeName().equals ( "LicenseData" ) )
                    {
                        last += 1;
                        // The position counts LicenseData elements only, starting at 1, and
                        // ignores text and other elements.
                        if ( last == indx )
                        {
                            // We have the correct one, delete it.
                            docElement.removeChild(nodeEl);
                            
                            // Index where the document is located
                            int hstIdx = filePath.lastIndexOf ( File.separator );
                            
                            // Serialize Document
                            DomSerializer serializer = new DomSerializer();
                            String xmlString = serializer.serializeNode( docElement );
                            
                            FileWriter outFile = new FileWriter( historyFile );
                            outFile.write( xmlString );
                            outFile.close();
                            
                            // At most one element is removed per call, and the file is parsed
                            // again on the next call.
                            return; // exit
                        }
                    } // if this is a LicenseData element
                } // for each node
            } // if have child nodes
        }    //try
        catch (DOMException e)
        {
            logger.error( 
                         "DOMException in deleteOneLicenseDataElement(). " +
                         "Ignoring ..." + 
                         "Error=\n" + e );        
        }
        catch (SAXException e)
        {
            logger.error( 
                         "SAXException in deleteOneLicenseDataElement(). " +
                         "Ignoring ..." + 
                         "Error=\n" + e );        
        }
        catch (IOException e)
        {
            logger.error( 
                         "IOException in deleteOneLicenseDataElement() " +
                         "Ignoring ..." + 
                         "Error=\n" + e );        
        }
        catch (Exception e)
        {
            logger.error(
                         "Exception in deleteOneLicenseDataElement(). " +
                         "Ignoring ..." +
                         "Error=\n" + e );
        }
    } // end deleteLicenseData



    /**
     * Writes a document to file
     * 
     * @param doc
     * @param outFile
     */
    protected synchronized boolean writeDocument( Document doc, File outFile )
        throws ConfigException
    {
        // Writes the document as it is, with no signature and no DOCTYPE.
        DOMSource source = new DOMSource( doc );
        StreamResult result = new StreamResult( outFile );

        Transformer xformer;

        try
        {
            TransformerFactory xformFactory = TransformerFactory.newInstance();

            xformer = xformFactory.newTransformer();
            xformer.transform( source, result );
        }
        catch (TransformerConfigurationException e)
        {
            throw new ConfigException( "Configuration saving error.", e.getCause() );        
        }
        catch (TransformerFactoryConfigurationError e)
        {
            throw new ConfigException( "Configuration saving error.", e.getCause() ); 
        }
        catch (TransformerException e)
        {
            throw new ConfigException( "Configuration saving error.", e.getCause() );
        }

        return true;
    } // end writeDocument


    /**
     * A method to find the DTD name for signature checking
     * 
     * @return docElementName  String
     */
    private String getDtdName()
    {
        String docElementName = null;

        // Every type signed in saveDocument has an entry here. Other types get null.
        if( docType.equalsIgnoreCase("Allocation") )
        {
            docElementName = "allocation.dtd";
        }
        else if (docType.equalsIgnoreCase("System"))
        {
            docElementName = "system.dtd";
        }
        else if (docType.equalsIgnoreCase("EntSystemConfiguration"))
        {
            docElementName = "entsystemconfiguration.dtd";
        }
        else if (docType.equalsIgnoreCase("Enterprise"))
        {
            docElementName = "enterprise.dtd";
        }
        else if (docType.equalsIgnoreCase("Usage"))
        {
            docElementName = "licenseusage.dtd";
        }
        else if (docType.equalsIgnoreCase("LicenseData"))
        {
            docElementName = "licensedata.dtd";
        }
        else if (docType.equalsIgnoreCase("UsageHistory"))
        {
            docElementName = "FeatureUsageHistory.dtd";
        }
        else if (docType.equalsIgnoreCase("DeleteSystemHistory"))
        {
            docElementName = "deletesystemhistory.dtd";
        }

        return docElementName;
    } // and getDtdName


    /**
     * A method to find the root Element Name for signature checking
     * 
     * @return docElementName  String
     */
    private String getRootElementName()
    {
        String docElementName = null;

        if( docType.equalsIgnoreCase("Allocation") )
        {
            docElementName = "Allocation";
        }
        else if (docType.equalsIgnoreCase("System"))
        {
            docElementName = "SystemConfiguration";
        }
        else if (docType.equalsIgnoreCase("EntSystemConfiguration"))
        {
            docElementName = "EntSystemConfiguration";
        }
        else if (docType.equalsIgnoreCase("Enterprise"))
        {
            docElementName = "EnterpriseConfiguration";
        }
        else if (docType.equalsIgnoreCase("UsageHistory"))
        {
            docElementName = "FeatureUsageHistory";
        }

        return docElementName;
    } // and getRootElementName


    /**
     * Rotates logs
     * 
     * @return true if rotate successful 
     */
    private boolean rotateLogFile()
    {
        try
        {
            // Interested in the current timestamp.
            SimpleDateFormat dateFormatter = new SimpleDateFormat (
                                                                   "MM_dd_yyyy(hh.mma)" ); // Month Date
            Date now = new Date ();
            String timeStamp = dateFormatter.format(now);

            // Go ahead and copy the old file to the new name.
            String newName = new String ( historyPath +
                                          "." + timeStamp ); //$NON-NLS-1$
            copyFile (
                      historyPath,
                      newName );
        }
        catch ( final FileNotFoundException fnfe )
        {
            // Returns false when the history file cannot be opened for copying.
            return false;
        }
        return true;
    } // end rotateLogfile

    
    /**
    * Copies a file from source to destination and deletes the source.
    *
    * @param src the path and name of the source file
    * @param dst the path and name of the destination file
    */
   private void copyFile(final String src, final String dst)
   throws FileNotFoundException
   {
       File f1 = new File(src);

       // If the source is missing, nothing is copied.
       if (f1.exists())
       {
           RandomAccessFile inFile = new RandomAccessFile(src, "r");
           RandomAccessFile outFile = new RandomAccessFile(dst, "rw");

           byte[] buff = new byte[1024];
           int bytes;
           try
           {
               while ((bytes = inFile.read(buff)) != -1)
               {
                   outFile.write(buff, 0, bytes);
               }
           }
           catch (IOException e)
           {
           }
           finally
           {
               try
               {
                   inFile.close();
               }
               catch (IOException e)
               {
               }
               try
               {
                   outFile.close();
               }
               catch (IOException e)
               {
               }
           }
       }

       if (f1.isFile())
       {
           // Deleting the source leaves the history path free for the new empty file that update
           // writes.
           f1.delete();
       }
   } // end copyFile


    /**
     * Creates the full path to the given config file.
     */
    private String buildFilePath(String _docType, String homeDir, String subDir)
    {
        // homeDir must end with a separator because subDir is appended directly. For example, "h/"
        // + "s" gives "h/s/Usage.xml".
        return new StringBuffer()
                .append(homeDir)
                .append(subDir)
                .append(File.separator)
                .append(_docType)
                .append(".xml")
                .toString();
    }

    /**
     * Creates the full path to the given history file.
     */
    private String buildHistoryPath(String _docType, String homeDir, String subDir)
    {
        return new StringBuffer()
                .append(homeDir)
                .append(subDir)
                .append(File.separator)
                .append("history")
                .append(File.separator)
                .append(_docType)
                .append(".xml")
                .toString();
    }

    protected String getSubDir()
    {
        return this.subDir;
    }

}
