/*
 * Tracks how many licenses of one product feature a client holds, kept as a queue of blocks that
 * each expire a set lifetime after they were added. acquire appends a block, free takes licenses
 * from the oldest blocks first, and renew folds everything into one fresh block; each of these,
 * and expireLicenses, keeps count equal to the sum of the block counts. A single Timer has at most
 * one pending ExpiryTask, tracked by timerScheduled. When the task fires, expireLicenses returns
 * the licenses of every expired block to the server-side LicenseFeature and, while blocks remain,
 * schedules itself again for the next one. The block operations are synchronized on the feature
 * because the timer thread calls expireLicenses while request threads call the others.
 */
package com.jaltatia.weblm.request;

import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.product.LicenseFeature;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.service.ConfigManager;
import com.jaltatia.weblm.service.WebLMManager;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class AcquiredFeature 
{
    private String productName;
    private String version       = null;

    /*package */ int count;
    private String     serialNumber  = null;
    private String     vendor        = null;
    private String     featureName   = null;
    
    private Timer      timer         = null;
    /**
     * Blocks in the order they were added, oldest first; free, expireLicenses and renew all remove
     * from the front, so the front block is taken as the next to expire.
     */
    private LinkedList blocks        = null;
    private int        allocated     = 0;
    /**
     * Lifetime of each new block in milliseconds, 600000 (ten minutes) until setLifetime changes
     * it; a change affects only blocks created afterwards.
     */
    private int        lifetime      = 600000;
    private String     productId     = "";
    
    /**
     * True while an ExpiryTask is pending on timer; acquire and renew schedule a new one only when
     * this is false, so at most one task is queued.
     */
    private boolean timerScheduled = false;
    
    private ConfigManager manager = null;
    private static final AppLogger log = AppLogger.getLogger("AcquiredFeature");

    public AcquiredFeature(String productName, String featureName)
    {
        this.productName = productName;
        this.featureName = featureName;
        this.count       = 0;
        blocks           = new LinkedList();
        timer            = new Timer();
        timerScheduled   = false;
        manager          = WebLMManager.getInstance();
        log.debug("AcquiredFeature()");
    }

    public int getCount()
    {
        return count;
    }

    public String getProductName()
    {
        return productName;
    }
    
    public String getVersion()
    {
        return version;
    }
    
    public String getSerialNumber()
    {
        return serialNumber;
    }
    
    public String getVendor()
    {
        return vendor;
    }
    
    public String getFeatureName()
    {
        return featureName;
    }
    
    public synchronized void cancelTimer()
    {
        // Timer.cancel discards the whole Timer, not just the pending task, and any later schedule
        // call on that Timer throws IllegalStateException; timerScheduled is left as it was.
        if(timerScheduled == true)
            timer.cancel();
    }

    /**
     * Acquire licenses as a new block with the current lifetime.
     * @param deltaCount number of licenses acquired
     */
    public synchronized void acquire(int deltaCount)
    {
        log.debug("acquireLicenses - " +
                    deltaCount +
                    " an = " + productName);
        count += deltaCount;
        blocks.addLast(new LicenseBlock(deltaCount,lifetime));
        // Only the first block of a run schedules a task; blocks added while one is pending are
        // picked up when expireLicenses schedules again for the next unexpired block.
        if(timerScheduled == false) 
        {
            timer.schedule(new ExpiryTask(this),lifetime);
            timerScheduled = true;
        } 
    }

    /**
     * Set the timer lifetime
     * @param lifetime
     */
    public void setLifetime(int lifetime)
    {
        this.lifetime = lifetime;
    }
    
    /**
     * Set the product id on the feature
     * @param productId
     */
    public void setProductId(String productId)
    {
        this.productId = productId;
    }
    
    /**
     * Returns the number actually freed, capped at count, and takes that many licenses from the
     * oldest blocks. With blocks of 3, 4 and 5 and a request for 5, the first block is used up
     * (remaining 2) and the second is reduced to 2, leaving blocks of 2 and 5 and count 7. The
     * licenses are not handed back to the LicenseFeature here; freeAll does that.
     */
    public synchronized int free(int amountToFree) 
    {

        int nCount      = amountToFree;
        int numToRemove = 0;
        LicenseBlock block = null;
        
        // Limit the amount of licenses that can be freed to count.
        if(count - amountToFree < 0)
        {
            nCount = count;  
        }
        
        log.debug("freeLicenses - " +
                      amountToFree +
                      " an = " + productName);

        count = count - nCount;
        int remaining = nCount;
        for(Iterator i=blocks.iterator(); i.hasNext(); ) 
        {
            block = (LicenseBlock)i.next();
            int final_amount = block.getCount();
             
            // 
            // If whole block, we'll be done.
            //
            if(final_amount == remaining) 
            {
                numToRemove++;
                break;
            }
            
            // 
            // If less than a full block, then just reduce.
            //
            if(final_amount > remaining) 
            {
                block.reduce(remaining);
                break;
            }
            
            // 
            // Otherwise, continue through, decreasing remaining
            // and adding to be removed.
            //
            if(final_amount < remaining) 
            {
                remaining -= final_amount;
                numToRemove++;
            }
        }
        
        // Blocks are dropped only after the scan, since removing the head while iterating the same
        // list would break the iterator; the used-up blocks are always a prefix of the list.
        for(int ii = 0; ii < numToRemove; ii++) 
        {
            blocks.removeFirst();
        }
        
        // If there are no more blocks then remove timer
        // since there will be nothing for it to do.
        //
        if(blocks.size() == 0) 
        {
            cancelTimer();
        }
        
        return nCount;
      
    }

    /**
     * Frees the whole holding through free, then returns the freed amount to the matching
     * LicenseFeature as a timeout release. If that feature cannot be found, the local count is
     * still cleared but nothing goes back to the server-side pool.
     */
    public synchronized int freeAll()
    {
        LicenseFeature feature = null;
        log.debug("freeAllLicense - " + productName);

        int c = free(count);

        feature = findLicenseFeature();
        if(feature == null)
        {
            log.error("freeAlLicenses() - Error (feature == null).");
        }
        else 
        {
            feature.freeLicenseAsTimeout(c);
            cancelTimer();
        }
        
        return c;
    }
    
    /**
     * Finds the server-side LicenseFeature through the product registered under productId
     * (AcquiredProduct sets this to the product name) and this feature's name; returns null if
     * either lookup fails.
     */
    private LicenseFeature findLicenseFeature()
    {
        Product product = manager.findFeature(productId);
        if(product == null)
            return null;
        
        LicenseFeature feature = 
            product.getFeature(featureName);
        if(feature == null)
            return null;
        
        return feature;
    }
    
    public void setVersion(String version)
    {
        this.version = version;
    }
    
    public void setSerialNumber(String serialNumber)
    {
        this.serialNumber = serialNumber;
    }
    
    public void setVendor(String vendor)
    {
        this.vendor = vendor;
    }
    
    /**
     * Timer callback: releases every block at the front of the list whose expiry is at or before
     * now, then schedules again for the first block still pending.
     */
    synchronized void expireLicenses()
    {
        LicenseBlock   block      = null;
        Date       nowDate        = new Date();
        long           expiryTime = 0;
        long           now        = 0;
        int            numExpired = 0;
        long           delayTime  = 0;
        LicenseFeature feature    = null;
        
        //
        // Find the blocks whose expiry date are before this time and expire them.
        //
        now = nowDate.getTime();
        numExpired = 0;
        feature = findLicenseFeature();
        // Cleared first because the task that called this has already fired; it is set again only
        // if a new task is scheduled below.
        timerScheduled = false;
        for(Iterator i=blocks.iterator(); i.hasNext(); ) 
        {
            block = (LicenseBlock)i.next();
            expiryTime = block.getExpiryTime();
            // An expired block's licenses leave count even when the LicenseFeature cannot be
            // found, so the holding and the block list stay in step.
            if(expiryTime <= now) 
            {
                if(feature != null) 
                {
                    // Return the expired block's licenses to the feature
                    feature.freeLicenseAsTimeout(block.getCount());
                }
                count -= block.getCount();
                numExpired++;
            }
            // Scanning stops at the first unexpired block, so expiryTime keeps that block's expiry
            // for the rescheduling below.
            if(expiryTime > now) 
            {
                break;
            }
            
        }
        
        for(int ii = 0; ii < numExpired; ii++) 
        {
            blocks.removeFirst();
        }
        
        if(blocks.size() > 0) 
        {
            //
            // We're not done yet so reschedule the timer
            //
            delayTime = expiryTime - now;
            // Delays under five seconds get two seconds added: a block due in 3000 ms is checked
            // after 5000 ms, while one due in 8000 ms is checked after exactly 8000 ms.
            if(delayTime < 5000) 
            {
                delayTime += 2000;
            }
            timer.schedule(new ExpiryTask(this),delayTime);
            timerScheduled = true;
        }
    }

    /**
     * Restarts the lifetime of the whole holding: one new block carrying the full count is
     * appended, then the older blocks in front of it are removed, so blocks of 2 and 3 become a
     * single block of 5 that expires a full lifetime from now. A task that is already pending
     * keeps its earlier time; when it fires it finds nothing expired and schedules again for the
     * new block.
     */
    synchronized void renew()
    {
        int ii = 0;
        int blocks_size       = blocks.size();   
        log.debug("renewAll - " + productName);
        
        blocks.addLast(new LicenseBlock(count,lifetime));
        if(timerScheduled == false) 
        {
            timer.schedule(new ExpiryTask(this),lifetime);
            timerScheduled = true;
        }
        for(ii = 0; ii < blocks_size; ii++) 
        {
            blocks.removeFirst();
        }
    }
    
    /**
     * One batch of licenses with an absolute expiry time in epoch milliseconds, fixed when the
     * block is created.
     */
    class LicenseBlock
    {
        private long expiryTime = 0;
        private int  count = 0;

        LicenseBlock(int aCount,long lifetime)
        {
            Date current     = new Date();
            long currentTime = current.getTime();

            expiryTime = currentTime + lifetime;
            count = aCount;
        }

        Date getExpiryDate()
        {
            return new Date(expiryTime);
        }

        long getExpiryTime()
        {
            return expiryTime;
        }

        int getCount()
        {
            return count;
        }

        /**
         * free calls this only with an amount smaller than the block's count, so a reduced block
         * keeps at least one license.
         */
        void reduce(int x)
        {
            count = count - x;
        }

    }

    /**
     * Timer task that holds the feature it expires; run executes on the Timer's own thread, so
     * expireLicenses relies on the feature's lock.
     */
    class ExpiryTask extends TimerTask 
    {
        private AcquiredFeature owner = null;

        ExpiryTask(AcquiredFeature owner) 
        {
            this.owner = owner;
        }

        public void run() 
        {
            owner.expireLicenses();
        }
    }
    
}
