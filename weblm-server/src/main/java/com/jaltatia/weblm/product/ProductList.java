/*
 * Keeps the single registry of managed products, keyed by product name, along with the per-host
 * lock files that claim each product for this server. The first getInstance call picks a temporary
 * lock directory by operating system and, if it is usable, loads every .xml license file from the
 * configured licenses directory. A product enters the map only after its lock file is created and
 * its stream held open in productLocks; removal closes and deletes that file. Running counts of
 * master, segmented and standard products back hasMaster, hasSegmented and hasStandard.
 */
package com.jaltatia.weblm.product;

import com.jaltatia.weblm.license.LicenseFile;
import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.request.ManagerRegistry;
import com.jaltatia.weblm.util.WebLMServerConfigMgr;
import com.jaltatia.weblm.util.WebLMUtils2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ProductList
{
    private static ProductList INSTANCE = null;
    /**
     * Creates the instance lazily under the class lock, so construction, including loading every
     * license file, happens once even with concurrent callers.
     */
    public static synchronized ProductList getInstance()
    {
        if ( null==INSTANCE )
            INSTANCE = new ProductList();
        return INSTANCE;
    }

    // private constructor for singleton model.
    private ProductList()
    {
        super();
        products = new HashMap();
        productLocks = new HashMap();
        log = AppLogger.getLogger("WebLM");

        // Any os.name containing "windows", in any case, selects the fixed Windows directory;
        // every other system uses the fixed Unix temp directory.
        String osName = System.getProperty("os.name");
        if (osName.toLowerCase().indexOf("windows") > -1)
        {
            lockDirectory = new File("C:\\temp");
        }
        else
        {
            lockDirectory = new File("/var/tmp");
        }

        // Licenses load only when the directory exists and is writable, or is newly created and
        // writable. Otherwise lockDirectory becomes null, createLockFile refuses every product,
        // and nothing is loaded.
        if (lockDirectory.exists() && lockDirectory.isDirectory() && lockDirectory.canWrite())
        {
            loadLicenses();
        }
        else if (!lockDirectory.exists() && lockDirectory.mkdir() && lockDirectory.canWrite())
        {
            loadLicenses();
        }
        else
        {
            log.info( "WebLM is unable to create or access temporary working directory "
                      + lockDirectory.getAbsolutePath()
                      + ". WebLM will not manage licenses." );
            lockDirectory = null;
        }
    }

    /**
     * Iterates the read-only view returned by getProducts.
     */
    public Iterator iterator()
    {
        return getProducts().iterator();
    }

    /**
     * Accessor for system products.
     * @return an unmodifiable Collection of system products.
     */
    public Collection getProducts()
    {
        // The view is live over the map's values, not a copy, so later additions and removals show
        // through it.
        synchronized (this)
        {
            return Collections.unmodifiableCollection(products.values());
        }
    }

    /**
     * Reads the size without taking the lock; it is visible only within the package.
     */
    int productCount()
    {
        return products.size();
    }

    /**
     * Succeeds only if a lock file could be created for the product. The license server is
     * activated before the product is stored and its type counted. A product already stored under
     * the same name is replaced in the map.
     */
    public boolean addProduct(Product product)
    {
        synchronized (this)
        {
            if (createLockFile(product))
            {
                product.getLicenseServer().activate();
                products.put(product.getName(), product);
                incrementCount( product );
                return true;
            }
        }
        return false;
    }

    /**
     * @param product the product to be removed
     * @return the removed Product.
     */
    public Product removeProduct(Product product)
    {
        // Deletes the lock file, lowers the type count and drops the product by name, all under
        // the lock. The product is dropped whatever deleteLockFile reports.
        Product removedProduct;
        synchronized (this)
        {
            deleteLockFile(product);
            decrementCount( product );
            removedProduct = (Product) products.remove(product.getName());
        }
        return removedProduct;
    }

    public Product getProduct(String name)
    {
        synchronized (this)
        {
            return (Product) products.get(name);
        }
    }

    /**
         * @return boolean
         *
         * Tells if there is at least one Standard product
         */
        public boolean hasStandard()
        {
            return ( this.standardCount > 0 );
        }

        /**
         * @return boolean
         *
         * Tells if there is at least one Segmented product
         */
        public boolean hasSegmented()
        {
            return ( this.segmentedCount > 0 );
        }

        /**
         * @return boolean
         *
         * Tells if there is at least one Master product
         */
        public boolean hasMaster()
        {
            return ( this.masterCount > 0 );
        }

    //---------------------------------------------------//

    private void loadLicenses()
    {
        // get the licenses directory and list the files.
        String licensesDir = WebLMServerConfigMgr.getWebLMServerConfig().getLicensesDirectory();
        // list() gives null when the directory is missing or unreadable, which is handled below.
        // Paths are built by plain concatenation, so the configured directory needs a trailing
        // separator.
        String[] lics = ( new File( licensesDir ) ).list();

        synchronized (this)
        {
            // clear current licenses.
            products.clear();

            if (lics != null )
            {
                // for each file read the product.
                File fileToLoad;
                // Only names ending in .xml are read; one file can hold several licenses, and each
                // yields its own product.
                for ( int i = 0; i < lics.length; i++)
                {
                    if ( lics[i].endsWith(".xml" ) )
                    {
                        fileToLoad = new File(licensesDir + lics[i]);
                        Vector<LicenseFile> lics2 = WebLMUtils2.loadLicenseFile(fileToLoad);

                        // A null result from loadLicenseFile marks the whole file as corrupt, and
                        // the file is skipped.
                        if ( lics2 == null )
                        {
                            log.error( "Invalid license file [contains corrupted licenses]: " + lics[i] );
                        }
                        else
                        {
                            for ( LicenseFile licenseFile : lics2 )
                            {
                                Product prod = licenseFile.getProduct();

                                if ( prod != null )
                                {
                                    // When the lock cannot be taken, the product stays out of the
                                    // map and its license server flag is set.
                                    if ( !this.addProduct( prod ) )
                                    {
                                        // product not managed by this server
                                        prod.setLicenseServerFlag( true );
                                        log.warn( "Another license server is currently managing product \""
                                                + prod.getVersion()
                                                + "\" or WebLM was unable to properly assure exclusive access "
                                                + "to this product's license file. The product will not be "
                                                + "managed by this server." );
                                    }
                                }
                                else
                                {
                                    log.error( " Invalid license file [ got null product ] : " + lics[i] );
                                }
                            }
                        }
                    }
                }
                // Managers are updated once after every file is read, and only if at least one
                // product was added.
                if( !products.isEmpty() )
                    ManagerRegistry.getInstance().updateManagers( this );
            }
            else
            {
                log.info("No files in licenses directory.");
            }
        }
    }

    /**
     * Remove all products and report any lock files that are still held.
     */
    public void destroy()
    {
        log.info( "Destroying ProductList" );
        synchronized (this)
        {
            // Loop through products list and drop all objects. Remove object references.
            List<Product> pList = new ArrayList<Product>( products.values() );
            // Iterates a copy because removeProduct removes entries from the map being walked;
            // each product's license server flag is set before it is removed.
            for ( Product pro : pList )
            {
                pro.setLicenseServerFlag( true );
                this.removeProduct( pro );
            }

            // report lock files that are still held
            if ( !productLocks.isEmpty() )
            {
                // Entries remain when deleteLockFile failed before removing them, for example
                // because closing the stream failed.
                StringBuffer sb = new StringBuffer(
                    "Product lock list is not empty.  This may cause problems in future attempts to lock a product.\nRemaining lock files are:" );
                Iterator iter = productLocks.keySet().iterator();
                while ( iter.hasNext() )
                {
                    sb.append( '\n' );
                    sb.append( iter.next() );
                }
                log.warn( sb );
            }
        }
    }

    /**
     * The name is ".##" followed by the local host name, the product name and ".l", so the same
     * product on different hosts gets different files. The host lookup can throw, and both callers
     * catch it.
     */
    private String lockFileName(Product product) throws Exception
    {
        StringBuffer lockFileNameBuffer = new StringBuffer();
        lockFileNameBuffer.append(".##");
        lockFileNameBuffer.append(InetAddress.getLocalHost().getHostName());
        lockFileNameBuffer.append(product.getName());
        lockFileNameBuffer.append(".l");
        return lockFileNameBuffer.toString();
    }

    /**
     * Closes and forgets the cached stream, then deletes the file if it is present. Returns false
     * if the name cannot be built, the close fails (the entry then stays in productLocks) or the
     * file cannot be deleted. A missing file counts as success.
     */
    private boolean deleteLockFile(Product product)
    {
        String lockFileName;
        try
        {
            lockFileName = lockFileName(product);
        }
        catch (Exception exc)
        {
            log.errorWithCause("Error getting product lock file name.", exc);
            return false;
        }

        FileOutputStream fileOutputStream =
            (FileOutputStream) productLocks.get(lockFileName);
        if (  fileOutputStream != null)
        {
            try
            {
                fileOutputStream.close();
                productLocks.remove(lockFileName);
            }
            catch (IOException exc)
            {
                log.errorWithCause("Error closing product lock file.", exc);
                return false;
            }
        }

        File lockFile = new File(lockDirectory, lockFileName);

        if (lockFile.exists())
        {
            if (!lockFile.delete())
            {
                log.error("Error deleting product lock file.");
                return false;
            }
        }
        return true;
    }

    /**
     * Attempt to create a lock file for the product argument.
     */
    private boolean createLockFile(Product product)
    {
        // Any exception or error while naming, creating or writing the file refuses the product
        // instead of propagating.
        try
        {
            // A null lockDirectory means the constructor found no usable directory.
            if (lockDirectory == null)
            {
                return false;
            }

            String lockFileName = lockFileName(product);

            File lockFile = new File(lockDirectory, lockFileName);

            // A leftover file is removed first; if it cannot be deleted, the product is refused.
            if (lockFile.exists())
            {
                if (!lockFile.delete()) return false;
            }

            // createNewFile returns false if the file appeared in the meantime, and the claim is
            // then refused.
            if (!lockFile.createNewFile()) return false;

            // The lock file now exists.

            // Delete it when the VM exits normally.
            lockFile.deleteOnExit();

            // The open stream is cached until the lock file is deleted.
            FileOutputStream fileOutStream = new FileOutputStream(lockFile);
            fileOutStream.write('\n');
            productLocks.put(lockFileName, fileOutStream);
            return true;
        }
        catch (Exception exc)
        {
            return false;
        }
        catch (Throwable exc)
        {
            return false;
        }
    }

    /**
     * Maps product name to Product; the public accessors and mutators use this object's monitor
     * when touching it.
     */
    private HashMap products;
    /**
     * Maps lock file name to the open stream that holds the lock file until deleteLockFile closes
     * it.
     */
    private HashMap productLocks; //lock information for each product
    /**
     * Null when no usable directory was found, which stops any product from being added.
     */
    private File    lockDirectory    = null;
    private AppLogger log;

    //--------------- Members for License Servers ----------------//

    private int standardCount = 0;
    private int segmentedCount = 0;
    private int masterCount = 0;

    //--------------- Methods for License Servers ----------------//

    /**
     * Increment the count of number of corresponding product depending if it is a
     * Standard, Segmented or a Master
     * @param product
     */
    private void incrementCount( Product product )
    {
        // MasterProduct is tested first, then SegmentedProduct; any other product counts as
        // standard.
        if ( product instanceof MasterProduct )
        {
            this.masterCount++;
        }
        else if ( product instanceof SegmentedProduct )
        {
            this.segmentedCount++;
        }
        else // Standard Product
        {
            this.standardCount++;
        }

        log.info( "Increment - Master: " + this.masterCount +
                  " Segmented: " + this.segmentedCount +
                  " Standard: " + this.standardCount );
    }

    /**
     * Decrement the count of number of product depending if it is a
     * Standard, Segmented or a Master
     * @param product
     */
    private void decrementCount( Product product )
    {
        // Mirrors incrementCount; a count that would go negative is logged and held at zero.
        if ( product instanceof MasterProduct )
        {
            this.masterCount--;
            if ( this.masterCount < 0)
            {
                log.error( "Master product count is negative." );
                this.masterCount = 0;
            }
        }
        else if ( product instanceof SegmentedProduct )
        {
            this.segmentedCount--;
            if ( this.segmentedCount < 0)
            {
                log.error( "Segmented product count is negative.");
                this.segmentedCount = 0;
            }
        }
        else // Standard Product
        {
            this.standardCount--;
            if ( this.standardCount < 0)
            {
                log.error("Standard product count is negative.");
                this.standardCount = 0;
            }
        }

        log.info( "Decrement - Master: " + this.masterCount +
                  " Segmented: " + this.segmentedCount +
                  " Standard: " + this.standardCount );
    }
}
