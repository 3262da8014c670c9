package com.jaltatia.weblm.util;

import com.jaltatia.weblm.license.LicenseFile;
import com.jaltatia.weblm.license.SignatureVerifier;
import com.jaltatia.weblm.license.XmlLoader;
import com.jaltatia.weblm.config.XMLParser;
import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.logging.ServerLogger;
import com.jaltatia.weblm.product.MasterProduct;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.service.ProductInfo;
import com.jaltatia.weblm.lararchiver.LARFile;
import com.jaltatia.weblm.lararchiver.LARFileDecoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class provides helper methods for WebLM Library classes.
 */
public class WebLMUtils2
{
    /**
     * The property name, OS markers and commands are kept as ASCII byte arrays and turned into
     * strings with new String(bytes) each time they are used.
     */
    static byte[] osNameKey = new byte[]
    {
        (byte) 'o', (byte) 's', (byte) '.', (byte) 'n',
        (byte) 'a', (byte) 'm', (byte) 'e'
    };

    static byte[] windowsOsMarker = new byte[]
    {
        (byte) 'w', (byte) 'i', (byte) 'n', (byte) 'd',
        (byte) 'o', (byte) 'w', (byte) 's'
    };

    static byte[] windowsHostIdCommand = new byte[]
    {
        (byte) 'i', (byte) 'p', (byte) 'c', (byte) 'o',
        (byte) 'n', (byte) 'f', (byte) 'i', (byte) 'g',
        (byte) ' ', (byte) '/', (byte) 'a', (byte) 'l',
        (byte) 'l'
    };

    static byte[] solarisOsMarker = new byte[]
    {
        (byte) 's', (byte) 'u', (byte) 'n', (byte) 'o',
        (byte) 's'
    };

    static byte[] aixOsMarker = new byte[]
    {
        (byte) 'a', (byte) 'i', (byte) 'x'
    };

    static byte[] solarisHostIdCommand = new byte[]
    {
        (byte) 'i', (byte) 'f', (byte) 'c', (byte) 'o',
        (byte) 'n', (byte) 'f', (byte) 'i', (byte) 'g',
        (byte) ' ', (byte) '-', (byte) 'a'
    };

    static byte[] aixHostIdCommand = new byte[]
    {
        (byte) '/', (byte) 'u', (byte) 's', (byte) 'r',
        (byte) '/', (byte) 'b', (byte) 'i', (byte) 'n',
        (byte) '/', (byte) 'u', (byte) 'n', (byte) 'a',
        (byte) 'm', (byte) 'e', (byte) ' ', (byte) '-',
        (byte) 'm'
    };

    static byte[] linuxOsMarker = new byte[]
    {
        (byte) 'l', (byte) 'i', (byte) 'n', (byte) 'u',
        (byte) 'x'
    };

    static byte[] shellExecutable = new byte[]
    {
        (byte) 's', (byte) 'h'
    };

    static byte[] shellCommandFlag = new byte[]
    {
        (byte) '-', (byte) 'c'
    };

    static byte[] linuxHostIdCommand = new byte[]
    {
        (byte) '/', (byte) 's', (byte) 'b', (byte) 'i',
        (byte) 'n', (byte) '/', (byte) 'i', (byte) 'f',
        (byte) 'c', (byte) 'o', (byte) 'n', (byte) 'f',
        (byte) 'i', (byte) 'g', (byte) ' ', (byte) '-',
        (byte) 'a', (byte) ' ', (byte) '|', (byte) ' ',
        (byte) 'g', (byte) 'r', (byte) 'e', (byte) 'p',
        (byte) ' ', (byte) '-', (byte) 'e', (byte) ' ',
        (byte) 'H', (byte) 'W', (byte) 'a', (byte) 'd',
        (byte) 'd', (byte) 'r', (byte) ' ', (byte) '-',
        (byte) 'e', (byte) ' ', (byte) 'e', (byte) 't',
        (byte) 'h', (byte) 'e', (byte) 'r'
    };

    static byte[] physicalAddressLabel = new byte[]
    {
        (byte) 'P', (byte) 'h', (byte) 'y', (byte) 's',
        (byte) 'i', (byte) 'c', (byte) 'a', (byte) 'l',
        (byte) ' ', (byte) 'A', (byte) 'd', (byte) 'd',
        (byte) 'r', (byte) 'e', (byte) 's', (byte) 's'
    };


    /**
     * Get the host ID of the local machine. Note that this method attempts to
     * get all host IDs of a machine. In the typical case of the machine having
     * a single (valid) network adapter, this method will return one host ID.
     * When multiple (valid) network adapters exist, this method will return
     * multiple host IDs.
     *
     * @return An ArrayList containing the hostIds of the local host, in the
     *         order the command reports them; null on error.
     */
    public static ArrayList getHostIds()
    {
        ArrayList hostIdsList = null;
        try
        {
            // os.name is a standard JVM property, so it is present for the lowercasing.
            String osNameTemp = System.getProperty(new String(osNameKey));
            osNameTemp = osNameTemp.toLowerCase();
            Process cmdProc = null;
            Runtime rtime = Runtime.getRuntime();
            // The checks are substring tests on the lowercased os.name, in the order Windows,
            // Solaris, Linux, AIX. The first match picks the command, so a name holding two
            // markers takes the earlier branch.
            if (osNameTemp.indexOf(new String(windowsOsMarker)) > -1)
            {
                cmdProc = rtime.exec(new String(windowsHostIdCommand));
            }
            else if (osNameTemp.indexOf(new String(solarisOsMarker)) > -1)
            {
                cmdProc = rtime.exec(new String(solarisHostIdCommand));
            }
            else if (osNameTemp.indexOf(new String(linuxOsMarker)) > -1)
            {
                // linuxHostIdCommand holds a pipe, so it goes to the shell as one argument.
                // exec(String) would split it on spaces and hand the pipe to the first program.
                cmdProc = rtime.exec(new String[] { new String(shellExecutable), new String(shellCommandFlag), new String(linuxHostIdCommand)});
            }
            else if(osNameTemp.indexOf(new String(aixOsMarker)) > -1)
            {	
            	cmdProc = rtime.exec(new String(aixHostIdCommand));
            }
            else
            {
                ServerLogger.getInstance().log("Cannot determine hostID: unknown OS");
                return null;
            }

            // Only standard output is read; standard error is never read.
            BufferedReader br = new BufferedReader(new InputStreamReader(cmdProc.getInputStream()));
            // The OS is tested again so that the parser matches the command started above; the two
            // chains must stay in step.
            if (osNameTemp.indexOf(new String(solarisOsMarker)) > -1)
            {
                hostIdsList = parseEtherOutput(br);
                // The process is ended once its output is read, and its exit status is not
                // checked.
                cmdProc.destroy();

                if (hostIdsList == null)
                {
                    return null;
                }

                return hostIdsList;
            }
            else if(osNameTemp.indexOf(new String(aixOsMarker)) > -1) 
            {
            	// On AIX the first output line is used as it is. If there is no output, the list
            	// holds one null entry.
            	String curHostId = br.readLine(); 
            	hostIdsList = new ArrayList();
            	hostIdsList.add(curHostId);
                cmdProc.destroy();
                return hostIdsList;
            }	
            else if (osNameTemp.indexOf(new String(linuxOsMarker)) > -1)
            {
                hostIdsList = parseHwAddrOutput(br);
                cmdProc.destroy();

                if (hostIdsList == null)
                {
                    return null;
                }

                return hostIdsList;
            }
            else
            {
                //must be Windows
                hostIdsList = parseDashedHwAddrOutput(br);
                cmdProc.destroy();

                if (hostIdsList == null)
                {
                    return null;
                }

                return hostIdsList;
            }
        }
        catch (IOException ioe)
        {
            // Any failure to start the command or read its output gives null, the same as an
            // unknown OS.
            ServerLogger.getInstance().log("Could not run command to get host ID.");
            return null;
        }

		
    }


    /**
     * Parses the output of the 'ifconfig -a | grep HWaddr' command and
     * retrieves the hostIds ("HWaddr" in Linux) from the block, eliminating
     * the ":" separators and returning multiple host IDs, if applicable, in the
     * order that they are found.
     * This method EXPECTS each output line in the BufferedReader to have the
     * following format:
     *      xxx  Link encap:ethernet  HWaddr xx:xx:xx:xx:xx:xx
     *
     * @param br BufferedReader for InputStream of the command.
     *
     * @return An ArrayList containing the host IDs found; null if a line is
     *         malformed, no line was read or reading fails.
     */
    private static ArrayList parseHwAddrOutput(BufferedReader br)
    {
        ArrayList hostIdList = new ArrayList();
        try
        {
            String line = null;
            String linePart = null;
            int index = -1;

            while ((line = br.readLine()) != null)
            {
                // today's ifconfig prints "ether xx:xx:xx:xx:xx:xx" for the HWaddr
                line = line.trim().replaceFirst("^ether ", "ether HWaddr ");
                index = line.indexOf("HWaddr");
                // index > 0 needs text before HWaddr, and the length test needs at least one
                // character after "HWaddr " (7 is the six letters plus the space). A single line
                // failing this makes the whole parse return null and drops every ID found so far.
                if (index > 0 && line.length() > index + 7)
                {
                    linePart = line.substring(index + 7);
                    if (linePart == null)
                    {
                        ServerLogger.getInstance().log("Invalid output from command.");
                        return null;
                    }
                }
                else
                {
                    ServerLogger.getInstance().log("Invalid output from command: no HWaddr!");
                    return null;
                }

                // Tokens longer than two characters are cut to two, which drops text after the
                // last octet. For example, "ether HWaddr 00:1a:2b:3c:4d:5e  txqueuelen 1000" gives
                // "001a2b3c4d5e". Single-digit tokens are not zero-padded.
                StringTokenizer tokenizer = new StringTokenizer(linePart,":");
                StringBuffer hostid = new StringBuffer();
                String octetHex = "";
                while (tokenizer.hasMoreTokens())
                {
                    octetHex = tokenizer.nextToken();
                    if (octetHex.length() > 2)
                    {
                        octetHex = octetHex.substring(0,2);
                    }
                    hostid.append(octetHex);
                }

                hostIdList.add(hostid.toString());
            }

            // No matching lines gives null here rather than an empty list.
            if (hostIdList.size() == 0)
            {
                ServerLogger.getInstance().log("No output from command!");
                return null;
            }

            return hostIdList;

        }
        catch (IOException ioe)
        {
            ServerLogger.getInstance().log("Could not run command to get host ID.");
            return null;
        }
    }


    /**
     * Parses the output of the 'ipconfig /all' command and retrieves the
     * hostIds ("Physical Address" in Windows) from the block, eliminating the
     * "-" separators and returning multiple host IDs, if applicable, in the
     * order that they are found.
     * This method EXPECTS each output line in the BufferedReader to have the
     * following format:
     *      xxx  Description . . . . : DEVICE NAME
     *      xxx  Physical Address    : xx-xx-xx-xx-xx-xx
     *
     * @param br BufferedReader for InputStream of the command.
     *
     * @return An ArrayList containing the host IDs found; null if reading
     *         fails.
     */
    private static ArrayList parseDashedHwAddrOutput(BufferedReader br)
    {
        ArrayList hostIdList = new ArrayList();
        try
        {
            String line = null;
            String linePart = null;
            int index = -1;

            while ((line = br.readLine()) != null)
            {
                // The first colon separates the label from the value. Lines with fewer than two
                // characters after the colon are skipped.
                index = line.indexOf(":");
                if (index < 0 || index > (line.length() - 3))
                {
                    continue;
                }
                // index + 2 skips the colon and one space. For example, "Physical Address. . . :
                // 00-1A-2B-3C-4D-5E" gives "001A2B3C4D5E".
                linePart = line.substring(index + 2);
                StringTokenizer tokenizer = new StringTokenizer(linePart,"-");
                // Any line whose value splits into exactly six dash-separated parts is taken,
                // whatever its label; other lines are skipped without error.
                if (tokenizer.countTokens() != 6)
                {
                    continue;
                }
                StringBuffer hostid = new StringBuffer();
                while (tokenizer.hasMoreTokens())
                {
                    hostid.append( tokenizer.nextToken() );
                }

                hostIdList.add(hostid.toString());
            }

            // Unlike the Linux parser, this returns an empty list, not null, when nothing matched.
            return hostIdList;

        }
        catch (IOException ioe)
        {
            ServerLogger.getInstance().log("Could not run command to get host ID.");
            return null;
        }
    }


    /**
     * Parses the output of the 'ifconfig -a' command and retrieves the
     * hostIds (Solaris) from the block, eliminating ":" separators
     * and returning multiple host IDs, if applicable, in the order that they
     * are found.
     * This method EXPECTS each output line in the BufferedReader to have the
     * following format:
     *      xxx  ether xx:xx:xx:xx:xx:xx xxx
     *
     * @param br BufferedReader for InputStream of the command.
     *
     * @return An ArrayList containing the host IDs found; null if reading
     *         fails.
     */
    private static ArrayList parseEtherOutput(BufferedReader br)
    {
        ArrayList hostIdList = new ArrayList();
        try
        {
            String line = null;
            String linePart = null;
            int index = -1;

            while ((line = br.readLine()) != null)
            {
                index = line.indexOf("ether");
                if (index < 0)
                {
                    continue;
                }

                // index + 6 skips "ether" and one space.
                linePart = line.substring(index+6);
                // Exactly six colon-separated parts are needed. Single-digit octets are
                // zero-padded, so "ether 8:0:20:1a:2b:3c" gives "0800201a2b3c".
                StringTokenizer tokenizer = new StringTokenizer(linePart,":");
                if (tokenizer.countTokens() != 6)
                {
                    continue;
                }
                StringBuffer hostid = new StringBuffer();
                String octetHex = "";
                while (tokenizer.hasMoreTokens())
                {
                    octetHex = tokenizer.nextToken();
                    octetHex = octetHex.trim();
                    if (octetHex.length() == 1)
                    {
                        octetHex = "0"+octetHex;
                    }
                    hostid.append(octetHex);
                }

                hostIdList.add(hostid.toString());
            }

            // An empty list when nothing matched.
            return hostIdList;

        }
        catch (IOException ioe)
        {
            ServerLogger.getInstance().log("Could not run command to get host ID.");
            return null;
        }
    }


    /**
     * Get the hostID of the local machine.
     *
     * @return Host ID of the local machine; null if it cannot be determined.
     */
    public static String getHostId()
    {
        // Same OS choice and commands as getHostIds, but only the first host ID is returned.
        try
        {
            String osNameTemp = System.getProperty(new String(osNameKey));
            osNameTemp = osNameTemp.toLowerCase();
            Process cmdProc = null;
            Runtime rtime = Runtime.getRuntime();
            if (osNameTemp.indexOf(new String(windowsOsMarker)) > -1)
            {
                cmdProc = rtime.exec(new String(windowsHostIdCommand));
            }
            else if (osNameTemp.indexOf(new String(solarisOsMarker)) > -1)
            {
                cmdProc = rtime.exec(new String(solarisHostIdCommand));
            }
            else if (osNameTemp.indexOf(new String(linuxOsMarker)) > -1)
            {
                // the pipe needs a shell
                cmdProc = rtime.exec(new String[] { new String(shellExecutable), new String(shellCommandFlag), new String(linuxHostIdCommand)});
            }
            else if(osNameTemp.indexOf(new String(aixOsMarker)) > -1)
            {
                cmdProc = rtime.exec(new String(aixHostIdCommand));
            }
            else
            {
                ServerLogger.getInstance().log("Cannot determine hostID: unknown OS");
                return null;
            }

            BufferedReader br = new BufferedReader(new InputStreamReader(cmdProc.getInputStream()));
            if (osNameTemp.indexOf(new String(solarisOsMarker)) > -1)
            {
                ArrayList hostIdsList = parseEtherOutput(br);
                String hostId = null;

                if (hostIdsList == null)
                    hostId = null;
                else
                {
                    int size = hostIdsList.size();
                    if (0 == size)
                        hostId = null;
                    else
                    {
                        // The first ID in the order the command printed them.
                        hostId = (String) hostIdsList.get(0);
                    }
                }
                cmdProc.destroy();

                return hostId;
            }
            else if(osNameTemp.indexOf(new String(aixOsMarker)) > -1) 
            {
                String curHostId = br.readLine();
                cmdProc.destroy();
                return curHostId; 
            }	
            else if (osNameTemp.indexOf(new String(linuxOsMarker)) > -1)
            {
                String line = null;
                // On Linux only the first output line is examined. If that line is not as
                // expected, the result is null and later lines are not tried.
                line = br.readLine();
                if (line == null)
                {
                    ServerLogger.getInstance().log("No output from command!");
                    cmdProc.destroy();
                    return null;
                }
                else
                {
                    String linePart = null;
                    int index = -1;
                    // today's ifconfig prints "ether xx:xx:xx:xx:xx:xx" for the HWaddr
                    line = line.trim().replaceFirst("^ether ", "ether HWaddr ");
                    index = line.indexOf("HWaddr");
                    if (index > 0 && line.length() > index + 7)
                    {
                        linePart = line.substring(index + 7);
                        if (linePart == null)
                        {
                            ServerLogger.getInstance().log("Invalid output from command.");
                            cmdProc.destroy();
                            return null;
                        }
                    }
                    else
                    {
                        ServerLogger.getInstance().log("Invalid output from command: no HWaddr!");
                        cmdProc.destroy();
                        return null;
                    }

                    StringTokenizer tokenizer = new StringTokenizer(linePart,":");
                    StringBuffer hostid = new StringBuffer();
                    String octetHex = "";
                    while (tokenizer.hasMoreTokens())
                    {
                        octetHex = tokenizer.nextToken();
                        if (octetHex.length() > 2)
                        {
                            octetHex = octetHex.substring(0,2);
                        }
                        hostid.append(octetHex);
                    }

                    cmdProc.destroy();

                    return new String(hostid);
                }
            }
            else
            {
                //must be Windows
                String line = null;
                String linePart = null;
                int index = -1;

                // Reading stops at the first line whose value has six dash-separated parts.
                while ((line = br.readLine()) != null)
                {
                    index = line.indexOf(":");
                    if (index < 0 || index > (line.length() - 3))
                    {
                        continue;
                    }
                    linePart = line.substring(index + 2);
                    StringTokenizer tokenizer = new StringTokenizer(linePart,"-");
                    if (tokenizer.countTokens() != 6)
                    {
                        continue;
                    }
                    StringBuffer hostid = new StringBuffer();
                    while (tokenizer.hasMoreTokens())
                    {
                        hostid.append( tokenizer.nextToken() );
                    }

                    cmdProc.destroy();
                    return new String(hostid);
                }

                cmdProc.destroy();
                // No matching line gives null.
                return null;
            }
        }
        catch (IOException ioe)
        {
            ServerLogger.getInstance().log("Could not run command to get host ID.");
            return null;
        }
    }


    /**
     * Get the local network interfaces of the local machine.
     *
     * @return Vector containing Strings describing each address of the local
     *         network adapters of the local machine.
     */
    public static Vector getLocalInetAddresses()
    {
        Vector ipList = new Vector();

        try
        {
            NetworkInterface ni = null;
            Enumeration niEnum = NetworkInterface.getNetworkInterfaces();
            while (niEnum.hasMoreElements())
            {
                ni = (NetworkInterface) niEnum.nextElement();
                Enumeration addEnum = ni.getInetAddresses();
                while (addEnum.hasMoreElements())
                {
                    ipList.add(((InetAddress) addEnum.nextElement()).toString());
                }
            }
        }
        catch (Exception e1)
        {
            // On failure, the addresses collected so far are returned, possibly none.
            ServerLogger.getInstance().log("Exception: " + e1);
        }

        return ipList;
    }

    /**
     * This method is used to check whether the product is standard or not
     * Standard license is the license available to a system
     * which is not a Master System.
     * @param product
     * @return true if standard license else false
     */
    public static final boolean isStandardLicense(Product product)
    {
        boolean isStandard = true;

        // Only the runtime type decides; a null product gives true, because instanceof is false
        // for null.
        if (product instanceof MasterProduct)
        {
            isStandard = false;
        }
        return isStandard;
    }

    /**
     * API to get license file path for a specific product
     * @param productName
     * @return a list of xml license files for the specified product
     */
    public static ArrayList getLicenseFilesForProduct(String productName)
    {
        ArrayList licenseFileList = new ArrayList();
        //get all xml files from WebLM folder
        File[] xmlFiles = WebLMUtils2.listXmlFiles(WebLMServerConfigMgr.getWebLMServerConfig().getFeatureName());

        XmlLoader xmlLoader = new XmlLoader();
        Document xmlDocument;
        // getFeatureName gives the licenses folder, so only .xml files directly in it are scanned.
        for (int i = 0; i < xmlFiles.length; i++)
        {
            xmlDocument = xmlLoader.parse(xmlFiles[i]);
            // Files that cannot be parsed, or that lack the product or name element, are logged
            // and skipped.
            if (xmlDocument == null)
            {
                ServerLogger.getInstance().log("WebLMLib.getListOfLicenseFiles() - Document object is null.");
                continue;
            }

            Element productElement = XMLParser.getUniqueElement(xmlDocument.getDocumentElement(),WebLMConstants.productElementName);
            if (productElement == null)
            {
                ServerLogger.getInstance().log("WebLMLib.getListOfLicenseFiles() - productElement is null.");
                continue;
            }

            Element nameElement = XMLParser.getUniqueElement(productElement,WebLMConstants.nameElementName);
            if (nameElement == null)
            {
                ServerLogger.getInstance().log("WebLMLib.getListOfLicenseFiles() - nameElement is null.");
                continue;
            }

            String databaseProductName = XMLParser.getTextContent(nameElement);
            // The name is matched ignoring case, and the paths added are absolute.
            if (databaseProductName.equalsIgnoreCase(productName))
            {
                licenseFileList.add(xmlFiles[i].getAbsolutePath());
            }
        }

        return licenseFileList;
    }

    /**
     * A FileFilter object that accepts .xml files.
     */
    private class XmlFileFilter implements FileFilter
    {
        /**
         * The suffix test is case-sensitive, so ".XML" is not accepted, and a directory whose name
         * ends in .xml is accepted.
         */
        public boolean accept(File file)
        {
            if (file.getName().endsWith(".xml"))
                return true;
            else
                return false;
        }
    }

    /**
     * A FilenameFilter object that accepts file names ending in .xml.
     */
    private class XmlFilenameFilter implements FilenameFilter
    {
        public boolean accept(File dir, String name)
        {
            if (name.endsWith(".xml"))
                return true;
            else
                return false;
        }
    }

    /**
     * Returns an array of xml File objects in the given directory.
     *
     * @param directoryName Full path of directory.
     *
     * @return Array containing the xml File objects in the given directory;
     *         null if the path is not a directory.
     */
    public static File[] listXmlFiles(String directoryName)
    {
        // The filters are inner classes, so creating one needs a WebLMUtils2 instance.
        XmlFileFilter filter = (new WebLMUtils2()).new XmlFileFilter();
        File directory = new File(directoryName);
        // listFiles returns null when the path is not a directory or cannot be read.
        return directory.listFiles(filter);
    }

    /**
     * Returns an array of file names (not File objects) of the xml files in
     * the given directory.
     *
     * @param directoryName Name of directory.
     *
     * @return Array containing file names (not File objects) of the xml files
     *         in the given directory; null if the path is not a directory.
     */
    public static String[] listXmlFileNames(String directoryName)
    {
        XmlFilenameFilter filter = (new WebLMUtils2()).new XmlFilenameFilter();
        File directory = new File(directoryName);
        return directory.list(filter);
    }

    /**
     * Copy contents of inputFile to outputFile.
     *
     * @param inputFilePath
     * @param outputFilePath
     *
     * @return void
     */
    public static void copyFile(String inputFilePath, String outputFilePath)
    {
        File inputFile = null;
        File outputFile = null;
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try
        {
            inputFile = new File(inputFilePath);
            outputFile = new File(outputFilePath);
            inputStream = new FileInputStream(inputFile);
            // An existing output file is truncated, and a missing one is created.
            outputStream = new FileOutputStream(outputFile);

            int singleByte = 0;
            while ((singleByte = inputStream.read()) != -1)
            {
                outputStream.write(singleByte);
            }
        }
        catch (IOException ioe)
        {
            // Errors are only logged, so callers cannot tell whether the copy completed.
            ServerLogger.getInstance().log(
                "Exception occured while copying content of files in "
                + "WebLMLib.copyFileContents()."
                + "The input file path is: " + inputFilePath
                + " & the output file path is: " + outputFilePath
                + ". The exception message is:\n" + ioe.toString());
        }
        finally
        {
            try
            {
                if (inputStream != null)
                    inputStream.close();
                if (outputStream != null)
                    outputStream.close();
            }
            catch (IOException ioe)
            {
                ServerLogger.getInstance().log(
                    "Exception occured while closing streams in "
                    + "WebLMLib.copyFileContents()."
                    + "The input file path is: " + inputFilePath
                    + " & the output file path is: " + outputFilePath
                    + ". The exception message is:\n" + ioe.toString());
            }
        }
    }

    /**
     * Loads the licenses of a license file or LAR file; returns null if the
     * file holds an invalid product or has an invalid signature.
     *
     * Set product's over installed flag to true if file is larfile.
     */
    public static Vector loadLicenseFile(File file)
    {
        Vector LicenseFileList = new Vector();
        LARFile larfile = new LARFile(file);
        // A LAR file must pass the signature check. A plain license file is loaded here without
        // one.
        if (larfile.isLARFile())
        {
            LARFileDecoder lardecoder = new LARFileDecoder(larfile);

            SignatureVerifier signVerify = new SignatureVerifier(file);

            if (signVerify.verify(lardecoder.getSignature(), ""))
            {
                String SID = lardecoder.getUniqueSID();
                String platformType = lardecoder.getPlatFormType();
                NodeList licenselist = lardecoder.getALLicenseElement();
                for (int i = 0; i < licenselist.getLength(); i++)
                {
                    LicenseFile license = new LicenseFile(file, (Element) licenselist.item(i));
                    // One license without a product makes the whole LAR return null, not a partial
                    // list.
                    if (license.getProduct() == null)
                    {
                        LicenseFileList=null;
                        AppLogger.getLogger("WebLMLib").error("License file contain invalid product(getting null)");
                        return LicenseFileList;
                    }
                    //Mark the product as over-installed
                    license.getProduct().setOverInstalled(true);

                    // For LAR licenses, setFileName receives the platform type, setPeerList the
                    // file path and setErrorMessage the SID. Code reading those fields on an
                    // over-installed product gets these values.
                    license.getProduct().setFileName(platformType);
                    license.getProduct().setLicenseFilePath(file.getName());
                    license.getProduct().setPeerList(file.getPath());
                    license.getProduct().setErrorMessage(SID);

                    LicenseFileList.add(license);
                }
            }
            else
            {
                AppLogger.getLogger("WebLMLib").error("Invalid signature of LAR file; file name : " +
                                        file.getName());
                // null, not an empty Vector, when the signature fails, so callers must check for
                // null.
                LicenseFileList=null;
            }
        }
        else
        {
            LicenseFile license = new LicenseFile(file);
            if (license.getProduct() == null)
            {
                LicenseFileList=null;
                AppLogger.getLogger("WebLMLib").error("License file contain invalid product(getting null)");
                return LicenseFileList;
            }
            license.getProduct().setOverInstalled(false);
            license.getProduct().setLicenseFilePath(file.getName());
            license.getProduct().setPeerList(file.getPath());

            LicenseFileList.add(license);
        }

        return LicenseFileList;
    }

    public static String extractSid(String filename) throws NumberFormatException
    {
        if (filename == null || "".equals(filename)) return null;
        // Uppercasing lets "sid:" and "mid" match as well.
        filename = filename.toUpperCase();

        String extractSid=null;
        String production_id = null;
        try
        {
            // The SID is the text after the last "SID:" and before the first "MID", read as an
            // integer. For example, "x sid:0012 mid 3" gives "12", because parseInt drops the
            // leading zeros. Without "SID:", the whole uppercased name is used.
            String SIDtag[] = filename.split("SID:");

            if (SIDtag.length > 0)
            {
                production_id = SIDtag[SIDtag.length-1];
            }

            if(production_id != null)
            {
                String mode_tag[] = production_id.split("MID");
                if (mode_tag.length > 0)
                {
                    // Text that is not an integer throws NumberFormatException to the caller
                    // instead of giving null.
                    extractSid=Integer.parseInt(mode_tag[0].trim())+"";
                }

            }
        }catch(NumberFormatException nfe){
            //when default digit is other than number, do not catch it
            throw nfe;
        }catch(Exception ex){
            extractSid=null;
        }
        return extractSid;
    }

    public static String getLicenseSignature(String file)
    {
        String licenseSignature=null;

        if (LARFileDecoder.isLARFile(new File(file)))
        {
            LARFile larfile=new LARFile(file);
            LARFileDecoder lardecoder=new LARFileDecoder(larfile);
            licenseSignature=lardecoder.getSignature();
        }
        else
        {
            LicenseFile licens=new LicenseFile(file);
            licenseSignature=licens.getSignature();
        }

        return licenseSignature;
    }
        public static void deleteOverinstallTempFiles()
        {
                AppLogger.getLogger("WebLMLib").info("Deleteing files from overinstall temp directory ");
                // getProduct gives the oitemp folder. Only .xml files directly in it are deleted,
                // and failures are only logged.
                File[] xmlFiles = WebLMUtils2.listXmlFiles(WebLMServerConfigMgr.getWebLMServerConfig().getProduct());
                if (xmlFiles != null)
                    {
                        for ( int i = 0; i < xmlFiles.length; i++ )
                        {
                                if (!xmlFiles[i].delete())
                                {
                                        AppLogger.getLogger("WebLMLib").error("Failed to delete file :" + xmlFiles[i].getPath());
                                }
                        }
                }
        }
    public static void deleteFile(String fileName)
    {
        if(fileName == null || "".equals(fileName))
        {
            return;
        }
        ProductInfo featureInfo = WebLMServerConfigMgr.getWebLMServerConfig();
        // getValue2 gives the root with a trailing separator, so fileName is relative to
        // weblm.home. For example, "abc" gives "/opt/weblm/abc".
        String filePath = featureInfo.getValue2() + fileName;
        AppLogger.getLogger("WebLMLib").info("Deleting " + filePath);
        if(!deleteRecursively(new File(filePath)))
        {
            AppLogger.getLogger("WebLMLib").error("Failed to delete file :" + filePath);
        }
    }

    public static void deleteFiles(Vector productInfoVector)
    {
        Iterator productInfoVectorIterator = productInfoVector.iterator();
        while(productInfoVectorIterator.hasNext())
        {
                Product product = (Product)productInfoVectorIterator.next();
            // The product name is used as the file or folder name under the root.
            deleteFile(product.getName());
        }
    }

    public static void cleanElfDirectory(String elfDirectory)
    {
        if(elfDirectory == null || "".equals(elfDirectory))
        {
            return;
        }
        ProductInfo featureInfo = WebLMServerConfigMgr.getWebLMServerConfig();
        String filePath = featureInfo.getValue2() + elfDirectory;
        AppLogger.getLogger("WebLMLib").info("Cleaning ELF directory: " + filePath);

        File wlmElfDir = new File(filePath);
        if (wlmElfDir.isDirectory())
        {
            File[] files = wlmElfDir.listFiles();
            for (int i = 0; i < files.length; i++)
            {
                File fileToDelete = files[i];
                String name = fileToDelete.getName();
                // The two usage-history files are kept; every other file and subfolder is removed.
                if (!name.equals("FeatureUsageHistory."+WebLMConstants.dtdFileExtension)
                    && !name.equals("UsageHistory.xml"))
                {
                    if(!deleteFileOrDirectory(fileToDelete))
                    {
                        AppLogger.getLogger("WebLMLib").info("Failed to delete file " + fileToDelete.getPath());
                    }
                }
            }
        }
        else
        {
            AppLogger.getLogger("WebLMLib").info("Failed to clean ELF dir " + filePath + "[error Is not Dir]");
        }
    }

    /**
     * This will delete the file and directory whether it is empty or not
     * @param removeFile
     * @return true if removeFile itself was deleted
     */
    public static boolean deleteRecursively(File removeFile)
    {
        if ( removeFile.exists() )
        {
            File[] fileList = removeFile.listFiles();
            for(int i = 0; i<fileList.length; i++)
            {
                if(fileList[i].isDirectory()) {
                    deleteRecursively(fileList[i]);
                }
                else {
                    fileList[i].delete();
                }
            }
        }
        // Returns whether removeFile itself went. A child that could not be deleted shows up only
        // as false here, because a non-empty folder cannot be deleted.
        return removeFile.delete();
    }

    public static boolean deleteFileOrDirectory(File fileToDelete)
    {
        // A path that does not exist gives false, so cleanElfDirectory logs it as a failed delete.
        boolean deleted = false;
        if ( fileToDelete.exists() )
        {
            if ( fileToDelete.isDirectory() )
            {
                deleted = deleteRecursively(fileToDelete);
            }
            else
            {
                deleted = fileToDelete.delete();
            }
        }
        return deleted;
    }
}
