package com.jaltatia.weblm.product;

import com.jaltatia.weblm.MessageBundle;
import com.jaltatia.weblm.license.LicenseFile;
import com.jaltatia.weblm.license.LicenseException;
import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.service.ConfigException;
import com.jaltatia.weblm.service.FeatureUsageConstants;
import com.jaltatia.weblm.service.UsageHistoryData;
import com.jaltatia.weblm.service.WebLMException;
import com.jaltatia.weblm.service.WebLMManager;
import com.jaltatia.weblm.util.WebLMUtils;
import com.jaltatia.weblm.util.WebLMUtils2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class Product
{
    private static AppLogger log = AppLogger.getLogger("Product");
    
    /**
     * Largest gap allowed, in either direction, between the ALF date-time and the system clock:
     * 90,000,000 ms / 3,600,000 = 25 hours.
     */
    private final long maxTimeDifference = 90000000;
    private UsageHistoryData usageHistory = null;
    MessageBundle messages = null;

    /** 
     * The name of this product. 
     */
    protected final String name;

    /** 
     * The version of this product. 
     */
    String version = "";

    /** 
     * The release number for the version of this product. 
     */
    String releaseNumber = "";

    /** 
     * A comment for this product. 
     */
    String comment = "";

    /** 
     * The server id of this product. 
     */
    final String serverId;

    /** 
     * True if this product is enabled for license request from clients. 
     */
    boolean enabled = true;

    /** 
     * The maximum number of licenses supplied in the license file for this product.     
     */
    final long maxLicenses;

    /** 
     * The list of features for this product (null for master products). Use a synchronized
     * Map - two different users may access this list at the same time, thru different connections.
     */
    final Map features;

    /** 
     * The date/time this license file is last modified.    
     */
    long lastModified;

    /** 
     * Is this product available - its validation status.    
     */
    boolean available = true;

    /** 
     * The type of license, such as standard, allocation or master.    
     */
    String type = "standard";

    long peakUsage = 0; 
    /** 
     * Date-time taken from the ALF.    
     */
    private String alfDate = "";
    /** 
     * The product key associated with both License and this product.
     */
    private final String productKey;

    /** 
     * The current license server.
     */
    private ServerState licenseServer = null;

    private boolean overInstalled;
    
    private String licenseFilePath;
    private String peerList;

    private String errorMessage;

    private String fileName = null;

    public String getErrorMessage()
    {
      return errorMessage;
    }

    public void setErrorMessage(String errorMessage)
    {
      this.errorMessage = errorMessage;
    }

    public boolean isOverInstalled()
    {
      return overInstalled;
    }

    /**
     * @param overInstalled The overInstalled flag to set.
     */
    public void setOverInstalled(boolean overInstalled)
    {
      this.overInstalled = overInstalled;
    }

    /**
     * @return Returns the licenseFilePath.
     */
    public String getLicenseFilePath()
    {
      return licenseFilePath;
    }

    /**
     * @param licenseFilePath The licenseFilePath to set.
     */
    public void setLicenseFilePath(String licenseFilePath)
    {
      this.licenseFilePath = licenseFilePath;
    }

    public Product(String name, String serverId, long maxLicenses, String productKey, File licenseFile,
                   String type)
    {
      this.name = name;
      this.serverId = serverId;
      this.maxLicenses = maxLicenses;
      this.productKey = productKey;
      // Taken once from the file at construction; later changes to the file do not update it.
      lastModified = licenseFile.lastModified();
      this.type = type;
      if (type.equalsIgnoreCase("master"))
        {
          // Master products keep no feature map. getFeature and addFeature check for null; other
          // code that reads features assumes a map is present.
          features = null;
        }
      else
        {
          // Iterating a synchronized map, or a view of it, needs a lock on the map itself, as
          // activateFeatures and deactivateFeatures take.
          features = Collections.synchronizedMap(new HashMap());
        }
      messages = MessageBundle.getInstance();
      licenseServer = new DefaultLicense();
      log.debug("Product()");      
    }

    public String getName()
    {
      return name;
    }

    public String getProductName() { return getName(); }

    public String getFeatureName() { return getName(); }

    public String getVersion()
    {
      return version;
    }

    public String getReleaseNumber()
    {
      return releaseNumber;
    }

    public String getProductKey()
    {
      return productKey;
    }

    public String getServerId()
    {
      return serverId;
    }

    public long getLastModified()
    {
      return lastModified;
    }

    public boolean isEnabled()
    {
      return enabled;
    }

    public long getMaxLicenses()
    {
      return maxLicenses;
    }

    public String getType()
    {
      return type;
    }

    public long getPeakUsage()
    {
      return peakUsage;
    }

    public void setPeakUsage(long peakUsage)
    {
      this.peakUsage = peakUsage;
    }

    void setType(String type)
    {
      this.type = type;
    }

    public void setVersion(String version)
    {
      this.version = version;
    }

    public void setReleaseNumber(String releaseNumber)
    {
      this.releaseNumber = releaseNumber;
    }

    public void setEnabled(boolean enabled)
    {
      this.enabled = enabled;
    }

    /**
     * available is read and written under the product lock because requests on different
     * connections query it. The other fields have no such locking.
     */
    synchronized void setAvailable(boolean available)
    {
      this.available = available;
    }

    public synchronized boolean isAvailable()
    {
      return available;
    }

    /*
     * Do I have a valid license
     */
    public boolean hasValidLicenseServer()
    {
      return licenseServer.isValid();
    }

    /**
     * use a new server
     */
    public void switchLicenseServer(ServerState serverState, boolean primary)
    {
      if (serverState.isValid())
        {
          activateFeatures();
        }
      else
        {
          deactivateFeatures();
        }
      // The running flag is set on the outgoing server, not on serverState.
      licenseServer.setRunning(primary);
      // point to the new one
      licenseServer = serverState;
    }

    public void addFeature(LicenseFeature feature)
    {
      log.debug("addFeature()");
      if (features != null)
        {
          features.put(feature.getFeatureId(), feature);
        }
    }

    public LicenseFeature getFeature(String name)
    {
      if (features != null)
        return (LicenseFeature) features.get(name);
      return null;
    }

    public ServerState getLicenseServer()
    {
      return licenseServer;
    }

    /**
     * Checks out licenses of a feature for a client.
     *
     * @param userName The user requesting the licenses.
     * @param feature The feature to check out.
     * @param ipAddr The address of the client.
     * @param numLicensesNeeded The number of licenses required.
     * @return int The result of acquiring the licenses from the feature.
     * @throws LicenseException If this product is not available.
     */
    public int checkOutFeature(
                               String userName,
                               LicenseFeature feature,
                               String ipAddr,
                               int numLicensesNeeded) throws LicenseException
    {
      // Only availability is checked here. The feature decides whether enough licenses are free.
      if (isAvailable())
        {
          return feature.acquireLicense(userName, this, ipAddr, numLicensesNeeded);
        }
      throw new LicenseException(20);
    }

    /**
     * Frees licenses of a feature held by a client.
     *
     * @param userName The user freeing the licenses.
     * @param feature The feature to free licenses of.
     * @param ipAddr The address of the client.
     * @param numLicensesFree The number of licenses to free.
     * @return int
     */
    public int freeLicense(String userName, LicenseFeature feature, String ipAddr, int numLicensesFree)
    {

      // Freeing does not check availability, so clients can return licenses while the product is
      // unavailable.
      return feature.freeLicense(userName, this, ipAddr, numLicensesFree);
    }

    void activateFeatures()
    {
      synchronized (features)
        {
          if (hasValidLicenseServer())
            {
              return;
            }
          Iterator iter = features.values().iterator();
          while (iter.hasNext())
            {
              LicenseFeature feature = (LicenseFeature) iter.next();
              feature.failover2();
            }
        }
    }

    void deactivateFeatures()
    {
      synchronized (features)
        {
          if (!hasValidLicenseServer())
            {
              return;
            }
          Iterator iter = features.values().iterator();
          while (iter.hasNext())
            {
              LicenseFeature feature = (LicenseFeature) iter.next();
              feature.recover2();
            }
        }
    }

    /** Validates the licenseFile
    *
    */
    public void validateLicense() throws WebLMException
      {
        // The generation date is checked before feature expiry. A bad date throws -700, and an
        // expired feature throws 212 from checkFeaturesNotExpired.
        if (isGenerationDateValid(this) == true)
          {
            // Check if the Features have expired.
            checkFeaturesNotExpired(this);
            // Validate time difference for ALF case.
            if (!(type.equalsIgnoreCase("allocation")) || (((type.equalsIgnoreCase("allocation"))) && (isTimeDiffValid(this) == true)))
              {
              }

          }
        else
          {
            log.debug(messages.getString("INVALID_GEN_DATE"));
            throw new WebLMException(
                                     -700,
                                     messages.getString("INVALID_GEN_DATE"));
          }

      }

    public boolean isGenerationDateValid(Product product)
      {
        /*
         * A standard license without an ALF date is always valid; otherwise the ALF date
         * must not be before the current date.
         */
        boolean generationDateValid = true;

        // A non-standard product, or one with a date set, goes through the parsing branch.
        if (
            product.getType().equalsIgnoreCase("standard")
                && (product.getAlfDate() == null || product.getAlfDate().equals("")))
          {
            // SLF
          }
        else
          {
            Calendar calendar = Calendar.getInstance();
            Date date = WebLMUtils.stringToDate(product.getAlfDate());
            Date now = calendar.getTime();
            // A negative result means the ALF date is before now.
            if (WebLMUtils.compareDatesObj(date, now) < 0)
              {
                // Generation date played out; invalid license
                generationDateValid = false;
              }
          }
        return generationDateValid;
      }

    
    /**
     * This method only ever returns true; a gap that is too large is reported by throwing
     * WebLMException(-700). A ParseException is logged and also ends in true.
     */
    public boolean isTimeDiffValid(Product product) throws WebLMException
      {
        // The ALF date-time and the system date-time may differ
        // by at most maxTimeDifference milliseconds.
        try
          {
            // Strip the separators from the ALF date-time
            alfDate = alfDate.replaceAll("/", "");
            alfDate = alfDate.replaceAll(":", "");
            // Only the first two space-separated tokens are kept and any further ones are dropped.
            // With fewer than two tokens nextToken throws NoSuchElementException, which the
            // ParseException handler does not catch.
            StringTokenizer st = new StringTokenizer(alfDate, " ");
            alfDate = st.nextToken() + " " + st.nextToken();
            // alfDate = YYYYMMDD HHMMSS

            // Format matching the stripped date-time
            SimpleDateFormat dateFormatFm = new SimpleDateFormat("yyyyMMdd HHmmss");
            // Format used for logging
            SimpleDateFormat dateFormatTo = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date alfDateObj = dateFormatFm.parse(alfDate);

            // Get Time in milliseconds for Alf date
            long alfTimeInMilliSec = alfDateObj.getTime();

            Date currentTime = new Date();
            // Get Time in milliseconds for current date on system
            long currentTimeInMilliSec = currentTime.getTime();
            log.debug("ALF date-time: " + dateFormatTo.format(alfDateObj)
                      + ". Current date-time on system: " + dateFormatTo.format(currentTime));

            // Checking for Time Difference for invalidity
            if (((alfTimeInMilliSec > currentTimeInMilliSec)
                && (alfTimeInMilliSec - currentTimeInMilliSec) > maxTimeDifference)
                || ((currentTimeInMilliSec > alfTimeInMilliSec)
                    && (currentTimeInMilliSec - alfTimeInMilliSec > maxTimeDifference)))
              {
                // Invalid license due to gross difference in
                // ALF date and the date set in the system
                log.debug(messages.getString("GREATER_TIME_DIFF"));
                throw new WebLMException(
                                         -700,
                                         messages.getString("GREATER_TIME_DIFF"));
              }

          }
        catch (ParseException pex)
          {
            log.debug("Parse exception occurred in Product.timeDiffIsValid(). Ignoring exception: "
                     + pex);
          }
        return true;
      }


    public void setAlfDate(String alfDate)
      {
        this.alfDate = alfDate;
      }

    public String getAlfDate()
      {
        return alfDate;
      }

    public void setComment(String comment)
      {
        this.comment = comment;
      }

    public String getComment()
      {
        return comment;
      }

    public void setLicenseServerFlag(boolean isRunning)
      {
        licenseServer.setRunning(isRunning);
      }

    public Collection getFeatures()
      {

        // A read-only view of the live map, not a copy, so it shows features added or removed
        // later.
        return Collections.unmodifiableCollection(features.values());

      }
    
    /**
     * Creates a folder.
     * 
     * @param path The path of the folder to be created.
     * @return File the folder, or <code>null</code> if the path is empty.
     * @throws WebLMException If unable to create the folder.
     */
    public File createFolder(String path) throws WebLMException
    {
        log.debug("createFolder()");

        File newFolder = null;

        // An empty path gives null rather than a folder, so callers must handle null.
        if (path.equals(""))
            return newFolder;

        newFolder = new File(path);

        // create folder if it does not exist
        if (!newFolder.isDirectory())
        {
            // mkdir creates only the last path element, so the parent must already exist. A plain
            // file at this path also makes mkdir fail and leads to the exception.
            boolean success = newFolder.mkdir();

            if (!success)
            {
                log.error("Unable to create folder, " + path + " for the " + type
                        + " product, " + getName() + ".");

                throw new WebLMException(
                        -700,
                        MessageFormat.format(messages
                                .getString("CANNOT_CREATE_FOLDER"),
                                new Object[] { path, getName() }));
            }
        }

        return newFolder;

    }
    
    /**
     * Deletes folder.
     *  
     * @param path The path of the folder to be deleted.
     * @return boolean <code>true</code> if the folder has been successfully 
     * delete, <code>false</code> if the path is empty.
     * @throws WebLMException If the path is a file or the folder cannot be deleted.
     */
    public boolean deleteFolder(String path) throws WebLMException   
    {         
          log.debug("deleteFolder()");
          
          boolean deleted = true;
          
          // if path = null then simply return as there is no folder to delete 
          if (path == null || path.equals("")) 
            return false; 

          File dir = new File(path);
          
          if (dir.isDirectory()) 
          { 
            File [] files = dir.listFiles();
            
            // Only direct children are deleted. A failed child delete is logged, and the folder
            // delete below then fails and throws if the folder is not empty.
            for (int i = 0; i < files.length; i++) 
            { 
              File f = files[i]; 
              if (!f.delete())
                log.error("Could not delete file " + f.getName());
            } 
            
            deleted = true; 

            if (!dir.delete()) 
            { 
              log.error("Unable to delete folder, " + path + " for the " + type + " product, " + getName() + "."); 
              
              throw new WebLMException (-700, 
                                        "Cannot delete folder.");
            } 
          } 
          else 
          {         
              // A path that does not exist also ends here and is reported with the FILE message.
              log.error("Cannot delete " + path + " as it is a FILE and not a FOLDER.");
              
              throw new WebLMException (-700, 
                                        "Cannot delete " + path + " as it is a FILE and not a FOLDER.");
          } 
          return deleted; 
    }

    /**
     * Until this runs, saveUsageHistory does nothing.
     */
    public final void initUsageHistory() throws ConfigException
      {
        usageHistory = new UsageHistoryData(name);
      }

    public final void saveUsageHistory(String date)
      {
        
        if (usageHistory != null)
          {
            try
              {
                usageHistory.saveUsageData(date);
              }
            catch (ConfigException e)
              {
                // Save failures are logged only, so callers such as stampUsageDate carry on.
                log.errorWithCause("Error in saving peak usage history.",e);
              }
          }
      }

    /**
     * Checks the new file against the installed product with the same name, looked up through
     * WebLMManager. It does not compare against this object, which is why handleOverInstallation
     * can call it on either the old or the new product. A failed check is thrown as
     * WebLMException; the method never returns false after the name check.
     */
    public boolean isNewLicenseFileValid2(LicenseFile newLicenseFile) throws WebLMException
      {
        log.debug("isNewLicenseFileValid()");

        Product newLicensedProduct = newLicenseFile.getProduct();

        // try to find the old licensed Product
        WebLMManager manager = WebLMManager.getInstance();

        Product oldLicensedProduct = manager.findFeature(newLicensedProduct.name);

        if (oldLicensedProduct == null)
          {
            String error = "Old product is null which indicates that it is not an over-install scenario. "
                    + "New product  that is being installed is: "
                    + newLicenseFile.getProduct().getName();

            log.error(error);

            throw new WebLMException(212, messages.getString("LICENSE_INSTALLATION_FAILED"));
          }
        // Stamp the usage date on the existing product.
        stampUsageDate(oldLicensedProduct);
        
        if (!newLicensedProduct.name.equals(oldLicensedProduct.name))
          return false;

        Iterator oldFeatureIter = null;
        Iterator newFeatureIter = null;
        LicenseFeature oldFeature = null;
        LicenseFeature newFeature = null;
        int usage = 0; 
        newFeatureIter = newLicensedProduct.getFeatures().iterator();
        oldFeatureIter = oldLicensedProduct.getFeatures().iterator();
        synchronized (oldFeatureIter)
          {
            // First lets look for the presense of all features
            verifyPresenceOfFeatures2(newLicensedProduct, oldLicensedProduct);
  
            while (newFeatureIter.hasNext())
              {
                newFeature = (LicenseFeature) newFeatureIter.next();

                // Uncounted features carry no usage to transfer, so they are neither checked nor
                // adjusted.
                if (newFeature.isCounted() == false)
                  continue;

                oldFeature = oldLicensedProduct.getFeature(newFeature.getFeatureId());

                if (oldFeature == null)
                  {
                    // entirely new feature
                    continue;
                  }

                // Licenses currently held. Example: old total 10, available 4, so usage is 6. A
                // new total of 5 is rejected, and with a new total of 8 the 6 held licenses are
                // taken from the new feature's available count.
                usage = oldFeature.getTotalCount() - oldFeature.getAvailableCount();

                if (newFeature.getTotalCount() < usage)
                  {
                    // More licenses are in use than the new license file provides.
                    String error = "Failed to install new license file as the current usage for feature, "
                            + newFeature.getDisplayName()
                            + ", is "
                            + usage
                            + " while the new"
                            + " license file only has "
                            + newFeature.getTotalCount()
                            + " licenses.";

                    log.error(error);

                    throw new WebLMException(212,
                                             MessageFormat.format(messages
                                                     .getString("FEATURE_NOT_PRESENT"),
                                                                  new Object[] {
                                                                          newFeature.getDisplayName(),
                                                                          new Integer(usage),
                                                                          new Integer(
                                                                                  newFeature.getTotalCount()) }));
                  }

                // adjust number of available licenses.
                int inUse = usage;
                newFeature.decreaseNumAvailable(inUse);

                if (newFeature.isTracking())
                  {
                    newFeature.setUsageCount(oldFeature.getUsedCount());
                  }

              }
          }

        // got everything, return true;
        return true;
      }

    protected final void stampUsageDate(Product oldLicensedProduct)
      {
        // Only standard licenses get their usage date saved; other types are left unchanged.
        if (WebLMUtils2.isStandardLicense(oldLicensedProduct))
          {
            oldLicensedProduct.saveUsageHistory(FeatureUsageConstants.DATE_FORMAT.format(new Date()));
          }
      }

    /**
     * Checks if the license has expired. .
     * @param licensedProduct The product whose features must be checked.
     * @throws WebLMException if the license has expired.
     */
    private void checkFeaturesNotExpired(Product licensedProduct) throws WebLMException
      {
        Iterator iter = licensedProduct.getFeatures().iterator();
        synchronized (iter)
          {
            while (iter.hasNext())
              {
                LicenseFeature feature = (LicenseFeature) iter.next();
                if (feature.isExpired())
                  {
                    String error = "License file for product: " + licensedProduct.getName()
                            + ", has expired.";

                    log.error(error);

                    throw new WebLMException(212,
                                             MessageFormat
                                                     .format(messages.getString("LICENSE_FILE_EXPIRED"),
                                                             new Object[] { licensedProduct
                                                                     .getName() }));
                  }
              }
          }
      }

    /**
     * Checks if all counted features of the old license file that are in use are present in the
     * new license file.
     * @param newLicensedProduct The new licensed product.
     * @param oldLicensedProduct The old licensed product.
     * @throws WebLMException If a counted feature in use is missing from the new license file.
     */
    private void verifyPresenceOfFeatures2(Product newLicensedProduct, Product oldLicensedProduct)
      throws WebLMException
      {
        Iterator oldFeatureIter = oldLicensedProduct.getFeatures().iterator();
        Iterator newFeatureIter = null;
        LicenseFeature oldFeature = null;
        LicenseFeature newFeature = null;
        String featureId = null;
        boolean found = false;

        log.debug("verifyPresenceOfFeatures()");
        synchronized (oldFeatureIter)
          {
            while (oldFeatureIter.hasNext())
              {
                oldFeature = (LicenseFeature) oldFeatureIter.next();
                featureId = oldFeature.getFeatureId();

                // Its an old feature. Lets look for it in the new file.
                newFeatureIter = newLicensedProduct.getFeatures().iterator();

                while (newFeatureIter.hasNext())
                  {
                    newFeature = (LicenseFeature) newFeatureIter.next();

                    if (newFeature.getFeatureId().equals(featureId) == true)
                      {
                        found = true;
                        break;
                      }
                  }

                int inUse = 0;
                // The in-use count is computed only when the feature is missing and counted,
                // because && stops early. A missing feature with no licenses held does not block
                // the install.
                if (found == false && oldFeature.isCounted()
                        && ((inUse = oldFeature.getTotalCount() - oldFeature.getAvailableCount()) > 0))
                  {
                    String productId = "";

                    // productId and releaseNumber start with a space so that they join the message
                    // directly, or add nothing when the value is null.
                    if (oldFeature.getHostId() != null)
                      {
                        productId = " Product Id: " + oldFeature.getHostId();
                      }

                    String releaseNumber = "";

                    if (oldFeature.getVersion() != null)
                      {
                        releaseNumber = " Release Number: " + oldFeature.getVersion();
                      }

                    String error = "Error installing license. Failed to install new"
                            + " license file. Feature: " + oldFeature.getFeatureName()
                            + productId  + releaseNumber
                            + " is not available or not having enough "
                            + "licenses in the new license file.";

                    log.error(error);

                    throw new WebLMException(
                                             212,
                                             MessageFormat
                                                     .format(messages.getString("TYPE_III_FEATURE_NOT_PRESENT"),
                                                             new Object[] { oldFeature.getFeatureName(), productId,
                                                                      releaseNumber }));
                  }
                // Reset for the next old feature. Without it, one match would mark every later
                // feature as found.
                found = false;
              }
          }
      }

    /**
     * Copies a DTD from the <b>source</b> path to the <b>destination </b> path.
     * @param source The complete path of the source DTD.
     * @param destination The complete path of the destination DTD.
     * @param logger AppLogger object reference.
     * @throws WebLMException If unable to copy the DTD.
     */
    protected void copyDtd(
                              String source,
                              String destination,
                              AppLogger logger) throws WebLMException
    {
      // Check if dtd already exists. If it does then return.
      File dtd = new File(destination);
      // An existing destination is never overwritten, even if its content differs from the source.
      if (dtd.exists())
        {
          logger.debug("DTD already exists - " + destination);
          return;
        }

      FileReader frDTD;
      FileWriter fwDTD;
      try
        {
          frDTD = new FileReader(source);
          fwDTD = new FileWriter(dtd);
          BufferedReader br = new BufferedReader(frDTD);
          BufferedWriter bw = new BufferedWriter(fwDTD);
          String line = null;
          // The copy goes line by line, so line endings become the platform separator written by
          // newLine, and the last line always ends with one.
          while( (line = br.readLine()) != null )
          {
            bw.write(line);
            bw.newLine();
          }
          bw.flush();
          bw.close();
          fwDTD.close();

          br.close();
          frDTD.close();
        }
      catch (FileNotFoundException fne)
        {
          // Throw WebLMException.
          logger.error("Unable to find dtd file, " + source);
          throw new WebLMException(212, MessageFormat.format(
                                                  messages.getString("DTD_FILE_DOES_NOT_EXIST"),
                                                  new Object[] { source }));
        }
      catch (IOException ex)
        {
          logger.error("Unable to copy dtd from: " + source + " to: " + destination);
          // Throw WebLMException.
          throw new WebLMException(212, MessageFormat.format(
                                                  messages.getString("CANNOT_COPY_DTD_FILE"),
                                                  new Object[] { source, destination }));
        }
    }

    protected void copyDtdFromFolder(
                                     String srcFolder,
                                     String destFolder,
                                     String fileName,
                                     AppLogger logger) throws WebLMException
    {
      // Only the source folder is checked for emptiness.
      if (srcFolder.equals(""))
        {
          logger.error("Dtd folder, " + srcFolder + " is empty.");
          throw new WebLMException(212, MessageFormat.format(
                                                  messages.getString("DTD_FOLDER_EMPTY"),
                                                  new Object[] { srcFolder }));
        }

      // The parts are joined by plain concatenation, so both folders need a trailing separator.
      // For example, "dtd/" + "x.dtd" gives "dtd/x.dtd", while "dtd" + "x.dtd" gives "dtdx.dtd".
      String source = srcFolder + fileName;
      String destination = destFolder + fileName;

      this.copyDtd(source, destination, logger);

    }

    protected void copyDtdList(
                               String srcFolder,
                               String destFolder,
                               Vector listOfDTDs,
                               AppLogger logger) throws WebLMException
    {
      if (srcFolder.equals(""))
        {
          logger.error("Source Dtd folder path is empty.");
          throw new WebLMException(212, MessageFormat.format(
                                                  messages.getString("DTD_FOLDER_EMPTY"),
                                                  new Object[] { srcFolder }));
        }
      // A null list is logged and not thrown. A failed copy throws and the remaining entries are
      // not copied.
      if (listOfDTDs != null)
        {
          for (int col = 0; col < listOfDTDs.size(); col++)
            {
              String source = srcFolder + (String) listOfDTDs.get(col);
              String destination = destFolder + (String) listOfDTDs.get(col);
              this.copyDtd(source, destination, logger);
            }
        }
      else
        logger.error("copyListOfDTDs: list of files is empty.");
    }

    public void clearFeatures()
      {
        features.clear();
      }

    /**
     * Performs the necessary steps to handle the over-installation case, depending on the
     * types of the installed product and the product in the new license file.
     * 
     * @param licenseFile The new license file to be over-installed.
     * @return boolean <code>true</code>if the over-installation was successful, <code>false</code>
     * otherwise.
     * @throws WebLMException If the over-installation was not successful.
     */
    public final boolean handleOverInstallation(LicenseFile licenseFile) throws WebLMException
    {
        boolean isValid = true;
        Product newLicensedProduct = licenseFile.getProduct();
               
        log.info("In handleOverInstallation: Old license type: " + getType() + 
                ", and New license type: " + newLicensedProduct.getType()); 

        // The branches are tested in this order, so a class that matches several instanceof tests
        // takes the first one that applies.
        if (this instanceof MasterProduct)
        {
            MasterProduct product = (MasterProduct) this;
            if (newLicensedProduct instanceof MasterProduct)
            {
              return product.isReplacementValid(licenseFile);
            }

            log.error(MessageFormat.format(messages.getString("INVALID_OVERINSTALL_CASE"),
                this.getName(), this.getType(), newLicensedProduct.getType()));
            throw new WebLMException(-700,
                MessageFormat.format(messages.getString("INVALID_OVERINSTALL_CASE"),
                this.getName(), this.getType(), newLicensedProduct.getType()));
                
          }
          else if(this instanceof AllocProduct)
          {
            AllocProduct product = (AllocProduct) this;

            if (newLicensedProduct instanceof AllocProduct)
            {
                return product.isNewLicenseFileValid2(licenseFile);
            }
            else if (newLicensedProduct instanceof EnterpriseProduct)
            {
                return product.isNewLicenseFileValid2(licenseFile);
            }
            else if (newLicensedProduct instanceof StandardProduct)
            {
                return product.isNewLicenseFileValid2(licenseFile);
            }

            log.error(MessageFormat.format(messages.getString("INVALID_OVERINSTALL_CASE"),
                this.getName(), this.getType(), newLicensedProduct.getType()));
            throw new WebLMException(-700,
                MessageFormat.format(messages.getString("INVALID_OVERINSTALL_CASE"),
                this.getName(), this.getType(), newLicensedProduct.getType()));
          }
          else if(this instanceof StandardProduct)
          
          {
              StandardProduct product = (StandardProduct) this;
              
              if (newLicensedProduct instanceof StandardProduct)
              {
                return product.isNewLicenseFileValid2(licenseFile);
              }
              else if (newLicensedProduct instanceof EnterpriseProduct)
              {
                return product.isNewLicenseFileValid2(licenseFile);
              }
              else if (newLicensedProduct instanceof AllocProduct)
              {
                return product.isNewLicenseFileValid2(licenseFile);
              }
            
              log.error(MessageFormat.format(messages.getString("INVALID_OVERINSTALL_CASE"),
                  this.getName(), this.getType(), newLicensedProduct.getType()));
              throw new WebLMException(-700,
                  MessageFormat.format(messages.getString("INVALID_OVERINSTALL_CASE"),
                  this.getName(), this.getType(), newLicensedProduct.getType()));              
          }          
          else if(this instanceof EnterpriseProduct)
          {                         
                  EnterpriseProduct product = (EnterpriseProduct) this;

                  if (newLicensedProduct instanceof EnterpriseProduct)
                  {
                    return product.overInstall(licenseFile);
                  }
                  else if (newLicensedProduct instanceof StandardProduct)
                  {
                      try
                      {
                        // Only allowed while no more than one system is in use.
                        if(product.getUsageHistory().getSystems().size() > 1)
                          {
                              // More than 1 system in use. Return.
                              log.error(messages.getString("LOCAL_WEBLM_EXISTS"));
                              throw new WebLMException(-700,
                                  messages.getString("LOCAL_WEBLM_EXISTS"));        
                          }
                        
                        // The return value is not used here; an invalid file is reported by the
                        // exception this call throws.
                        newLicensedProduct.isNewLicenseFileValid2(licenseFile);
                        StandardProduct sProduct = (StandardProduct) newLicensedProduct;
                           
                        // Backup
                        return product.backup(sProduct);
                      }
                      catch(ConfigException e)
                      {
                          // A ConfigException is logged and not thrown, so this branch ends by
                          // returning false.
                          log.errorWithCause("Config exception occurred during over installation of"
                              + "SLF over ELF for product, " + product.getName() + ".", e);
                          isValid = false;
                      }
                  }
                  else if (newLicensedProduct instanceof AllocProduct)
                  {
                      try
                      {
                        if(product.getUsageHistory().getSystems().size() > 1)
                          {
                              // More than 1 system in use. Return.
                              log.error(messages.getString("ALF_FAIL_LOCAL_WEBLM_EXISTS"));
                              throw new WebLMException(-700,
                              messages.getString("ALF_FAIL_LOCAL_WEBLM_EXISTS"));        
                          }
                        newLicensedProduct.isNewLicenseFileValid2(licenseFile);
                        AllocProduct aProduct = (AllocProduct) newLicensedProduct;
                            
                        // Backup
                        isValid = false;
                        // The flag is released only when the backup fails. After a successful
                        // backup the "OI_USER" flag stays held.
                        if (product.grabAddLocalWebLMFlag("OI_USER") == true)
                        {
                          isValid = product.backup(aProduct);
                          if (isValid == false)
                          {
                            product.releaseAddLocalWebLMFlag("OI_USER");
                            log.error("Overinstallation failed for ALF over ELF.");
                          }
                        }
                        else
                        {
                          log.error("Could not grab AddLocalWebLMFlag.");
                        }
                        
                        return isValid;
                      }
                      catch(ConfigException e)
                      {
                          log.errorWithCause("Config exception occurred during over installation of"
                              + "SLF over ELF for product, " + product.getName() + ".", e);
                          isValid = false;
                      }
                  }
                  else
                  {
                    // Overinstallation of ELF by anything other than an ELF, SLF or ALF
                    // is INVALID
                    log.error(MessageFormat.format(messages.getString("INVALID_OVERINSTALL_CASE"),
                        this.getName(), this.getType(), newLicensedProduct.getType()));
                    throw new WebLMException(-700,
                        MessageFormat.format(messages.getString("INVALID_OVERINSTALL_CASE"),
                        this.getName(), this.getType(), newLicensedProduct.getType()));
                  }
          }
        else
        {
            // An unrecognised product type only logs a warning, and isValid keeps its initial
            // value.
            log.warn("Encountered invalid product type: " + this.getClass().getName());
        }

        return isValid;
    }    
    
    /**
     * Retrieve a <CODE>Vector</CODE> containing the names of all counted features of the
     * installed product with this product's name that are being used by the clients.
     *
     * @throws WebLMException If no product with this name is installed.
     */
    public Vector getFeatureNamesToInstall()
                              throws WebLMException
    {
        Vector featuresToInstall = new Vector();

        // Check if old product is null.
        Product oldLicensedProduct = WebLMManager.getInstance().findFeature(this.name);
        // The lookup is by this product's name, so this method is meant to be called on the
        // incoming product.
        if (oldLicensedProduct == null)
        {
            String errorStr = "Old product is null which indicates " +
                              "that it is not an over-install scenario.";
            log.error(errorStr);
            throw new WebLMException(212, errorStr);
        }

        // This feature tracking/reporting needs to be done only for an over-install case.
        stampUsageDate(oldLicensedProduct);

        Iterator iter = oldLicensedProduct.getFeatures().iterator();
        synchronized (iter)
        {
            while (iter.hasNext())
            {
                LicenseFeature nextFeature = (LicenseFeature) iter.next();
                // Lists counted features with at least one license held, i.e. the same features
                // whose absence verifyPresenceOfFeatures2 would reject.
                if ((nextFeature != null) && (nextFeature.isCounted()) && (
                                                   (nextFeature.getTotalCount() - 
                                                    nextFeature.getAvailableCount()) != 0))
                {
                    // get only used features...
                    featuresToInstall.add(nextFeature.getFeatureName());
                }
            }
        }
        return featuresToInstall;
    }
    
    public String getPeerList()
      {
        return peerList;
      }

    /**
     * @param peerList The peerList to set.
     */
    public void setPeerList(String peerList)
      {
        this.peerList = peerList;
      }

    /**
     * @return Returns the fileName.
     */
    public String getFileName()
      {
        return fileName;
      }

    /**
     * @param fileName The fileName to set.
     */
    public void setFileName(String fileName)
      {
        this.fileName = fileName;
      }

    public boolean isLocalWebLmAdded()
    {
        boolean localWmlAdded = false;

        // Check for Enterprise license
        if (this instanceof EnterpriseProduct)
          {
                
            int numUsageEntries = 0;
            
            try
            {
                // More than one system in the usage history counts as a local WebLM having been
                // added. When a ConfigException occurs the count stays 0, so the result is false.
                numUsageEntries = ((EnterpriseProduct)this).getUsageHistory().getSystems().size();
            }
            catch (ConfigException e)
            {
                log.errorWithCause("Config exception occurred while checking whether a Local WebLM "
                  + "is added to a missing Enterprise Product in the new license file, " 
                  + this.getName() + ".\n", e);        
            }
    
            if(numUsageEntries > 1)
            {
                localWmlAdded = true;
            }
          }

        return localWmlAdded;
    }
}
