/*
 * Groups the AcquiredFeature holdings of one product and keeps them in step with the server's
 * license records. addFeature gives each feature a lifetime derived from the product, and the
 * product name used later to find its LicenseFeature. renewAll restarts every feature's lifetime
 * unless the product's license has expired, and isRenewalDue counts calls to decide when renewal
 * is needed. Features whose count has fallen to zero are pruned lazily by purgeAndCheckEmpty,
 * findFeature and getFeatures, while freeAllLicenses releases and discards all of them.
 */
package com.jaltatia.weblm.request;

import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.product.LicenseFeature;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.product.ProductList;
import com.jaltatia.weblm.service.WebLMManager;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AcquiredProduct 
{
    private final String productName;
    private final List   features;
    /**
     * Number of isRenewalDue calls since the last successful renewAll.
     */
    private       long   renewals;
    private final long   renewalLimit;
    
    private Product product;
    
    private static final AppLogger log = AppLogger.getLogger("AcquiredProduct");
    /**
     * renewalLimit is getMaxLicenses() times 1000. It serves both as the threshold in isRenewalDue
     * and, cast to int, as each feature's block lifetime in milliseconds.
     */
    public AcquiredProduct(Product product) 
    {
        this.product = product;
        productName = product.getName(); 
        
        // Renewal limit in milliseconds
        renewalLimit = product.getMaxLicenses() * 1000L;
        renewals     = 0;
        
        //Synchronized list, shared by multiple user requests
        features     = Collections.synchronizedList(new LinkedList());
        log.debug("AcquiredProduct()");
    }
    
    public String getProductName()
    {
        return productName;
    }

    public void addFeature(AcquiredFeature feature)
    {
    	log.debug("addAcquiredFeature() - " +
    				  feature.getVersion() +
                      " an = " + feature.getProductName());
    	
        features.add(feature);
        
        /** The feature has to know its lifetime and product so that its */
        /*** licenses expire when the lifetime runs out */
        feature.setLifetime((int)renewalLimit);
        feature.setProductId(productName);
    }
 
    public void removeFeature(AcquiredFeature feature)
    {
        log.debug("removeAcquiredFeature() - " +
        			feature.getVersion() +
                    " an = " + feature.getProductName());
        // Cancelling first stops the feature's timer from expiring licenses after the feature has
        // left this product.
        feature.cancelTimer();
        features.remove(feature);
    }
    
    public void removeAllFeatures()
    {
        AcquiredFeature feature = null;
        log.debug("removeAllAcquiredFeatures()");
        
        // Every feature's timer is cancelled before the list is cleared; unlike freeAllLicenses,
        // no licenses are returned to the server here.
        for(int ii = 0; ii < features.size(); ii++)
        {
            feature = (AcquiredFeature)features.get(ii);
            feature.cancelTimer();
        }
        
        //Discard all the elements from the feature List
        features.clear();
    }
    
    public int getFeatureCount()
    {
        return features.size();
    }
    
    synchronized boolean isRenewalDue() 
    {

        renewals++;
        // Each call adds one period of 259200000 ms and reports true once the total exceeds
        // renewalLimit. With renewalLimit 600000000, the first two calls return false and the
        // third returns true (777600000); renewAll resets the count.
        if(renewals * 259200000L  > renewalLimit)
            return true;

        return false;
    }
    
    //Remove features without licenses and check if there are any left.
    //Returns TRUE if the list is empty
    synchronized boolean purgeAndCheckEmpty() 
    {    
        AcquiredFeature feature = null;
        // Removes zero-count features through the iterator, so the list keeps only holdings that
        // still have licenses.
        Iterator f = features.iterator();
        while(f.hasNext()) 
        {
            feature = (AcquiredFeature)f.next();
            if(feature.getCount() == 0)
            {
                f.remove();
            }
        }
        if(features.size() == 0)
            return true;
        else
            return false;
    }
    
    /**
     * Every feature leaves the list, but only those whose product and feature still exist in
     * ProductList get freeAll, which hands their licenses back.
     */
    public void freeAllLicenses()
    {           
        AcquiredFeature feature = null;
        
        ProductList productList = 
                            ProductList.getInstance();
        LicenseFeature licenseFeature = null;
        
        
        log.debug("freeAllLicenses() - " + getProductName());
        
        int count = 0;
        synchronized (features)
        {
            for(Iterator it = features.iterator(); it.hasNext(); ) 
            {
                feature = (AcquiredFeature)it.next();
                String featureName = feature.getFeatureName();
                
                Product prd = productList.getProduct(productName);
                if (prd!=null)
                {
                    licenseFeature = prd.getFeature(featureName);
                    
                    if(licenseFeature != null)
                    {
                        synchronized(feature)
                        {
                            feature.freeAll();
                        }
                    }
                }
                // Runs for every feature, including those skipped above, and goes through the
                // iterator so the loop stays valid.
                it.remove();
            }
        }
    }
    
    /**
     * Returns the holding for both names only if it still has licenses. A matching zero-count
     * entry is dropped and null is returned; the loop ends right after the removal, so the
     * iterator is not used again.
     */
    AcquiredFeature findFeature(String productName,
                                String featureName)
    {
        synchronized (features)
        {
            for(Iterator it=features.iterator(); it.hasNext(); ) 
            {
                AcquiredFeature f = (AcquiredFeature)it.next();
                if(f.getProductName().equals(productName) &&
                   f.getFeatureName().equals(featureName)) 
                {
                    if(f.getCount() != 0)
                    {
                        return f;
                    }
                    features.remove(f);
                    break;
                }
            }
            return null;
        }
    }
    
    // Returns true without renewing if renewal is blocked
    public synchronized boolean renewAll() 
    {
        AcquiredFeature feature = null;
        log.debug("renewAll() - " + getProductName());
        
        // A true result tells the caller the renewal was refused, not that it succeeded.
        if(isRenewalBlocked() == true)
        {
            return true;
        }
        
        // Restarts the isRenewalDue count from this renewal.
        renewals = 0;
        
        for(Iterator it=features.iterator(); it.hasNext(); ) 
        {
            feature = (AcquiredFeature)it.next();
            feature.renew();
        }
        
        return false;
    }
    
    /**
     * Refreshes product from WebLMManager, then decides on the first acquired feature that the
     * product still defines: true if that LicenseFeature reports expired, otherwise false. Later
     * features are not checked, and a product that defines none of them gives false.
     */
    boolean isRenewalBlocked()
    {
    	LicenseFeature licenseFeature = null;
        AcquiredFeature acquiredFeature = null;
        product = WebLMManager.getInstance().findFeature(productName);
        
        String featureName = null;
        for(Iterator it = features.iterator(); it.hasNext(); ) 
        {
            acquiredFeature = (AcquiredFeature)it.next();
            
            featureName = acquiredFeature.getFeatureName();
            
            licenseFeature = product.getFeature(featureName);

            if(licenseFeature != null)
            {
            	if(licenseFeature.isExpired() == true)
            	{
            		return true;
            	}
            	
            	return false;
            }
        }
        
        return false;
    }
    
    /**
     * Subtracts each held count from the matching LicenseFeature's available number, locking that
     * LicenseFeature for each update; features the product does not define are skipped.
     */
    void syncAllocations(Product product)
    {
        AcquiredFeature feature = null;
        LicenseFeature licenseFeature = null;
        
        synchronized (features)
        {
            for(Iterator it=features.iterator(); it.hasNext(); ) 
            {
                feature = (AcquiredFeature)it.next();
                licenseFeature = 
                    product.getFeature(feature.getFeatureName());
                if(licenseFeature != null)
                {
                    synchronized(licenseFeature)
                    {
                        licenseFeature.decreaseNumAvailable(feature.getCount());
                    }
                }
            }
        }
    }
    
    public Collection getFeatures()
    {
        AcquiredFeature feature = null;
        
        int listIndex = -1;
        int previousListIndex = 0;
        
        synchronized (features)
        {
            // Walks from the end so that removing index ii does not shift the entries still to be
            // visited.
            for(int ii = features.size()-1; ii >= 0; ii--) 
            {
                feature = (AcquiredFeature)features.get(ii);
                
                //remove feature, if all the licenses in the feature are expired
                if(feature.getCount() <= 0)
                {
                    features.remove(ii);
                }
            }
        }
         
        // The returned view wraps the live list, so later additions and removals show through it,
        // but callers cannot change it.
        return Collections.unmodifiableCollection(features);
    }
}
