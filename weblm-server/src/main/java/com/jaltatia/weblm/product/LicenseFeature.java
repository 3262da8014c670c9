/*
 * Tracks one licensed feature's pool of seats: how many are licensed, how many are free, and who
 * holds them. acquireLicense and freeLicense are synchronized on the feature. They move seats
 * between availableCount and per-user AcquiredFeature records, which are kept by the
 * ProductManager registered in ManagerRegistry under the license-server name; managers are created
 * or removed as holdings appear and vanish. failover2 and recover2 switch the pool limit between
 * maxCount and failoverCount while keeping the number of outstanding seats. When usage history is
 * on, the inner UsageHistory keeps 30 daily UsageDay records, newest first, whose peaks are raised
 * on each acquisition and which can be rendered as comma-separated strings and rebuilt from them.
 */
package com.jaltatia.weblm.product;

import com.jaltatia.weblm.license.LicenseException;
import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.logging.ServerLogger;
import com.jaltatia.weblm.request.AcquiredFeature;
import com.jaltatia.weblm.request.AcquiredProduct;
import com.jaltatia.weblm.request.ManagerRegistry;
import com.jaltatia.weblm.request.ProductManager;
import com.jaltatia.weblm.service.FeatureUsageConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

public class LicenseFeature
{

    /**
     * Passes everything to the six-argument form with usage history turned off.
     */
    public LicenseFeature
        (
            String feature,
            String value,
            String integerValue,
            int userCount,
            int isCounted
        )
    {
        this( feature, value, integerValue, userCount, isCounted, false );
    }

    /**
     * Builds the feature through the five-argument constructor with history off, then stores
     * userCount as the failover limit. History is enabled only if histSet is true, after
     * totalCount is set, because addRecord reads it through getUsageValue.
     */
    public LicenseFeature
        (
            String feature,
            String value,
            String integerValue,
            int userCount,
            int isCounted,
            boolean histSet
        )
    {
        this(feature, value, integerValue, isCounted);
        failoverCount = userCount;
        setMaintainUsageHistory(histSet);
    }

    /**
     * Feature with failoverCount left at 0 and no usage history.
     */
    public LicenseFeature
        (
            String feature,
            String value,
            String integerValue,
            int isCounted
        )
    {
        this( feature, value, integerValue, isCounted, false );
    }

    public LicenseFeature
        (
            String feature,
            String value,
            String integerValue,
            int isCounted,
            boolean maintainUsageHistory
        )
    {
        super();
        featureId = feature;
        featureName = value;
        valueText = integerValue;
        // Only the exact value COUNTED makes the feature counted; any other int, not just
        // UNCOUNTED, gives an uncounted feature.
        if ( isCounted == COUNTED )
            counted = true;
        else
            counted = false;
        int val = 0;
        try
        {
            // A non-integer or null value gives a zero limit; the problem is logged only for
            // counted features.
            val = Integer.parseInt( integerValue );
        }
        catch ( NumberFormatException nfe )
        {
            val = 0;
            if ( counted )
            {
                ServerLogger.getInstance().log
                (
                    "Counted feature "
                    + value + " has non-integer value: "
                    + integerValue
                );
            }
        }

        // maxCount is fixed here, and totalCount starts equal to it. Uncounted features keep
        // availableCount at 0, so acquireLicense grants them nothing unless increaseNumAvailable
        // raises it.
        maxCount = val;
        totalCount = maxCount;
        if ( counted )
            availableCount = totalCount;

        // Runs last because addRecord reads totalCount; the usageHistory field already exists,
        // since field initializers run right after super().
        setMaintainUsageHistory(maintainUsageHistory);
    }

    /**
     * Joins the trimmed feature, version and third value with '|', skipping a null or blank
     * version or third value; a null feature gives null. For example, (" F1 ", "2.0", "") yields
     * "F1|2.0", while ("F1", null, "x") yields "F1|x", which has the same shape as a version-only
     * key.
     */
    public static String buildKey
        (
            String feature,
            String version,
            String ignored
        )
    {
        String key = null;
        if ( feature != null )
        {
            StringBuffer keybuf = new StringBuffer( 255 );
            keybuf.append( feature.trim() );
            if ( version != null && !version.trim().equals( "" ) )
            {
                keybuf.append( SEPARATOR );
                keybuf.append( version.trim() );
            }

            if ( ignored != null && !ignored.trim().equals( "" ) )
            {
                keybuf.append( SEPARATOR );
                keybuf.append( ignored.trim() );
            }
            key = keybuf.toString();
        }

        return key;
    }

    public String getFeatureId()
    {
        return featureId;
    }

    public String getFeatureName()
    {
        return featureName;
    }

    /**
     * With a host id set, the name is "featureName hostId", plus " version" when a version exists.
     * Without a host id, only the feature name is returned and any version is ignored.
     */
    public String getDisplayName()
    {
        String name = null;

        if ( null != getHostId() )
        {
            name = getFeatureName() + " " + getHostId();
            String version = getVersion();
            if ( null != version )
                name = name + " " + version;
        }
        else
            name = getFeatureName();

        return name;
    }

    /**
     * An integer valueText is reported as the current totalCount, so a configured "10" with
     * failoverCount 8 reads "8" after failover2. Non-integer text, including null, is returned
     * unchanged.
     */
    public String getValueText()
    {
        try
        {
            Integer.parseInt( valueText );
        }
        catch ( NumberFormatException nfe )
        {
            return valueText;
        }

        return Integer.toString( totalCount );
    }

    public String getDescription()
    {
        return description;
    }

    public String getExpiration()
    {
        return expiration;
    }

    /**
     * @return boolean
     * 
     * Determines if a license is already expired based on the expiration date
     * and the current system date.
     */
    public boolean isExpired()
    {
        // If the expiration is "permanent", then the license will not expire.
        if ( getExpiration().equals( "permanent" ) )
            return false;

        boolean expired = false;
        try
        {
            // The expiration text is read with this year/month/day pattern in the default time
            // zone, using a new formatter on each call.
            SimpleDateFormat dateFormatterOld = new SimpleDateFormat("yyyy/MM/dd");
            Calendar cal = Calendar.getInstance();
            Calendar today = Calendar.getInstance();

            // Set the dates and times.
            cal.setTime( dateFormatterOld.parse( getExpiration() ) );
            // The license stays valid until the end of the expiration day.
            cal.set( Calendar.HOUR, 23 );
            cal.set( Calendar.MINUTE, 59 );
            cal.set( Calendar.SECOND, 59 );

            // Check expired - if today is not before cal, we are expired.
            expired = !today.before( cal );

        }
        catch ( ParseException parex )
        {
            // An unparsable expiration date counts as expired.
            expired = true;
        }
        return expired;
    }

    public void setHostId( String id )
    {
        hostId = id;
    }
    
    public String getHostId()
    {
        return hostId;
    }
    
    public void setVersion( String ver )
    {
        version = ver;
    }
    
    public String getVersion()
    {
        return this.version;
    }
    
    
    public int getAvailableCount()
    {
        return availableCount;
    }
    
    /**
     * accessor for totalCount
     * 
     * @return Returns the totalCount.
     */
    public int getTotalCount()
    {
        return totalCount;
    }

    public boolean isCounted()
    {
        return counted;
    }

    /**
     * Nothing here clears tracking once it is set. While it is on, getUsedCount reads usageCount
     * instead of deriving use from maxCount minus availableCount, and the acquire and free calls
     * keep usageCount in step.
     */
    public void startTracking()
    {
        tracking = true;
    }

    public boolean isTracking()
    {
        return tracking;
    }

    /**
     * Grants up to numLicenses seats to user under license server lsName and returns how many were
     * granted. An expired feature throws LicenseException code 8, and an empty pool or a
     * non-positive request returns 0. The grant is clamped to availableCount: 5 requested with 3
     * free grants 3. The user's existing record is reused if the manager finds one; otherwise a
     * new record is attached to the product under a found or newly created manager.
     */
    synchronized int acquireLicense
    (
        String lsName,
        Product product,
        String user,
        int numLicenses
    ) throws LicenseException
    {
        LOG.debug
        (
            "acquireLicense - product = " + product.getVersion()
            + " acquirerName = " + user + " numLicenses = "
            + numLicenses + " featureName = " + featureName
            + " lmId = " + lsName
        );

        if ( this.isExpired() )
            throw new LicenseException( 8 );

        if ( ( availableCount <= 0 ) || ( numLicenses <= 0 ) )
            return 0;

        int acquired = 0;

        if ( numLicenses > availableCount )
            acquired = availableCount;
        else
            acquired = numLicenses;

        // The manager registered for lsName looks up this user's holding through reserve; with no
        // manager registered the result is null and a new record is made.
        AcquiredFeature feature = findAcquisition( user, lsName, product );
        if ( feature == null )
        {
            // The new record gets this feature's name, host id and version through its setters
            // before it is handed to the manager.
            feature = new AcquiredFeature( user, this.getFeatureId() );
            feature.setVersion( this.getFeatureName() );
            feature.setSerialNumber( this.getHostId() );
            feature.setVendor( this.getVersion() );

            // A manager is created and added to ManagerRegistry only when lsName has none yet.
            ProductManager req = findRequest( lsName );
            if ( null == req )
                req = createRequest( lsName );

            req.acquire( product, feature );
        }

        // The same clamped amount is added to the user's record and taken from the pool.
        feature.acquire( acquired );
        availableCount -= acquired;

        if (tracking) this.usageCount += acquired;
        // Runs on every grant but changes something only when usage history is on: it rolls the
        // daily records forward and raises today's peak.
        usageHistory.updateUsageHistory();

        return acquired;
    }

    /**
     * Returns up to numLicenses of the user's seats to the pool and reports how many were actually
     * freed, as decided by AcquiredFeature.free. Nothing is freed when the pool is already full,
     * the request is non-positive, or the user holds nothing under lsName.
     */
    synchronized int freeLicense
    (
        String lsName,
        Product product,
        String user,
        int numLicenses
    )
    {
        LOG.debug
        (
            "freeLicense - product = " + product.getVersion()
            + " acquirerName = " + user + " numLicenses = "
            + numLicenses + " featureName = " + featureName
            + " lmId = " + lsName
        );

        int freed = 0;
        if ( availableCount == totalCount || numLicenses <= 0 )
            return freed;

        ProductManager req = null;
        AcquiredProduct reqent = null;

        AcquiredFeature feature = findAcquisition( user, lsName, product );

        if ( feature == null )
            return 0;

        // The pool grows by the amount the record gave up, not by the amount requested.
        freed = feature.free( numLicenses );
        availableCount += freed;

        if (tracking) this.usageCount = this.usageCount - freed;

        // Cleanup cascades when the user's count reaches zero. The record is removed from its
        // product entry, an entry left with no features is passed to the manager's
        // refreshLicenses, and a manager whose size is then zero is removed from ManagerRegistry.
        if ( feature.getCount() == 0 )
        {
            reqent = findRequestEntry( lsName, product );
            if ( null != reqent )
            {
                reqent.removeFeature( feature );

                if ( reqent.getFeatureCount() == 0 )
                {
                    req = findRequest( lsName );
                    if ( null != req )
                    {
                        req.refreshLicenses( reqent );
                        if ( req.getSize() == 0 )
                            ManagerRegistry.getInstance().removeManager( req );
                    }
                }
            }
        }
        return freed;
    }

    /**
     * Credits numLicenses straight back to the pool and returns that full amount without looking
     * up or changing any user's AcquiredFeature. Nothing happens when the pool is already full or
     * the count is non-positive.
     */
    public synchronized int freeLicenseAsTimeout( int numLicenses )
    {
        LOG.debug          ( "freeLicenseAsTimeoutOccured - numLicenses = "
                             + numLicenses + " featureName = " + featureName);
        if ( availableCount == totalCount || numLicenses <= 0 )
        {
            return 0;
        }
        availableCount += numLicenses;
        if (tracking) this.usageCount = this.usageCount - numLicenses;
        return numLicenses;
    }

    /**
     * Lowers availableCount by count with no range check; usageCount and the history are left as
     * they are.
     */
    public void decreaseNumAvailable( int count )
    {
        LOG.debug( "decreaseNumAvailable count = " + count
                   + " featureName = " + featureName );
        availableCount -= count;
    }

    /**
     * Counterpart of decreaseNumAvailable, raising availableCount by count.
     */
    public void increaseNumAvailable( int count )
    {
        LOG.debug( "acquireLicense - count = " + count
                   + " featureName = " + featureName );
        availableCount += count;
    }

    public void setDescription( String aDescription )
    {
        description = aDescription;
    }

    public void setExpiration( String expiration )
    {
        this.expiration = expiration;
    }

    /**
     * Failover method that sets the number of total and available desired
     * license features. This number refers to the number of server configured
     * authorized features desired in the case of a failover occurrence.
     */
    synchronized void failover2()
    {
        // For example, maxCount 10 with 4 free means 6 held; with failoverCount 8 the pool becomes
        // 2 free out of 8. Held seats are computed against maxCount, so this expects the normal
        // limit to be in force, and recover2 undoes it.
        LOG.debug( "failover()" );

        // This method only applies to counted features.
        if ( !counted )
            return;

        // Start with the number acquired.
        int acquired = this.maxCount - this.availableCount;

        // Set the available count to the number of failover features desired
        // less any acquired tokens.
        this.availableCount = this.failoverCount - acquired;
        this.totalCount = this.failoverCount;
    }

    synchronized void recover2()
    {
        // Reverses failover2 with the same bookkeeping: 2 free out of 8 means 6 held, which gives
        // 4 free out of 10 again. Held seats are computed against failoverCount, so this expects
        // the failover limit to be in force.
        LOG.debug( "recover()" );

        // This method only applies to counted features.
        if ( !counted )
            return;

        // Start with the number acquired.
        int acquired = this.failoverCount - this.availableCount;

        // Set the available count to the number of normal features less any
        // acquired tokens.
        this.availableCount = this.maxCount - acquired;
        this.totalCount = this.maxCount;
    }

    private ProductManager findRequest( String lsName )
    {
        return ManagerRegistry.getInstance().getManager( lsName );
    }

    /**
     * The first argument carries the user name from both callers and is passed to reserve together
     * with this feature.
     */
    private AcquiredFeature findAcquisition
    (
        String time,
        String lsName,
        Product product
    )
    {
        ProductManager req = ManagerRegistry.getInstance().getManager( lsName );

        if ( null != req )
            return req.reserve( time, product, this );

        return null;
    }

    /**
     * Finds the manager's entry by product name, or returns null when lsName has no manager.
     */
    private AcquiredProduct findRequestEntry
    (
        String lsName,
        Product product
    )
    {
        ProductManager req = findRequest(lsName);
        if ( null != req )
            return req.findEntry( product.getName() );
        return null;
    }

    private ProductManager createRequest( String lsName )
    {
        ProductManager req = new ProductManager( lsName );
        ManagerRegistry.getInstance().addManager( req );
        return req;
    }

    //  ----------------  Usage History  ----------------

    public final int getUsedCount()
    {
        // When tracking is on, usageCount is used as is; otherwise use is inferred as maxCount
        // minus availableCount, so 10 licensed with 7 free gives 3.
        int used = 0;
        if ( tracking ) 
            used = usageCount;   
        else
            used = this.maxCount - availableCount;
        
        return used;
    }
    
    private final int getUsageValue()
    {
        // Capacity value stored in history: used plus free when tracking is on, otherwise the
        // current totalCount. For example, 3 used and 7 free gives 10.
        int usage = 0;
        if ( tracking )
            usage = getUsedCount() + getAvailableCount();
        else
            usage = getTotalCount();

        return usage;
    }
    
    /**
     * Turning history on immediately pushes a fresh record onto the front of the history. Turning
     * it off keeps the records but stops updateUsageHistory from changing them.
     */
    private final void setMaintainUsageHistory( boolean maintainHistory )
    { 
        maintainUsageHistory = maintainHistory;
        LOG.debug( "setMaintainUsageHistory - " + maintainHistory);
        if ( maintainHistory ) usageHistory.addRecord();
    }
    
    public final boolean isMaintainUsageHistory()
    { 
        return maintainUsageHistory; 
    }
    
    /**
     * Get the feature's peak license usage.
     * @return the highest number of usages of the feature
     *   over the last 7 days.
     */
    public final long getPeakUsageLast7Days()
        throws LicenseException
    {
        requireUsageHistory();
        return usageHistory.getWeekPeak();
    }
    
    /**
     * Get the feature's peak license usage.
     * @return the highest number of usages of the feature
     *   over the last 30 days.
     */
    public final long getPeakUsageLast30Days()
        throws LicenseException
    {
        requireUsageHistory();
        return usageHistory.getMonthPeak();
    }
    
    /**
     * Get the feature's authorized capacity.
     * @return the authorized nummber of feature instances
     *   for the peak usage day over the last 7 days.
     */
    public final long getCapacityLast7Days()
        throws LicenseException
    {
        // Returns the capacity stored with the newest day, across all 30 records, whose peak
        // equals the seven-day peak, or -1 if no day matches.
        return usageHistory.getWeekCapacity();
    }
    
    /**
     * Get the feature's authorized capacity.
     * @return the authorized nummber of feature instances
     *   for the peak usage day over the last 30 days.
     */
    public final long getCapacityLast30Days()
        throws LicenseException
    {
        // Same lookup as above, using the thirty-day peak.
        return usageHistory.getMonthCapacity();
    }
    
    /**
     * Guards the peak queries: with history off, it throws LicenseException code 22 carrying the
     * feature id.
     */
    private final void requireUsageHistory()
        throws LicenseException
    {
        if ( !maintainUsageHistory ) throw
        new LicenseException(
          22,
          getFeatureId() );
    }
    
    public final long[] getPeakUsageHistory()
    {
        return usageHistory.getPeakHistory();
    } 

    public final long[] getCapacityHistory()
    {
        return usageHistory.getCapacityHistory();
    }
    
    /**
     * Delegates to restoreHistory; the two strings use the comma-separated layout that
     * formatPeakUsage and formatCapacityHistory produce.
     */
    public void loadUsageHistory(String lastRecordDate, String peakUsage, String capacityHistoryLog)
    {
        usageHistory.restoreHistory( lastRecordDate, peakUsage, capacityHistoryLog);
    }
    
    /**
     * Joins the 30 peaks with ", ", giving for example "3, 0, 5, ...", which restoreHistory later
     * splits on commas and spaces. The local buffer shadows the usageHistory field.
     */
    public final String formatPeakUsage()
    {
        long[] pu = getPeakUsageHistory();
        int len = pu.length;
        StringBuffer usageHistory = new StringBuffer("");
        
        for ( int i = 0 ; i < len - 1 ; i++)
        {
            usageHistory.append(pu[i]).append(", ");
        }
        usageHistory.append(pu[len - 1]);
        
        return usageHistory.toString();
    }
    
    /**
     * Same layout as formatPeakUsage, applied to the capacity values.
     */
    public final String formatCapacityHistory()
    {
        long[] cv = getCapacityHistory();
        int len = cv.length;
        StringBuffer capacityHistory = new StringBuffer("");
        
        for ( int i = 0 ; i < len - 1 ; i++)
        {
            capacityHistory.append(cv[i]).append(", ");
        }
        capacityHistory.append(cv[len - 1]);
        
        return capacityHistory.toString();
    }
    
    /**
     * Overwrites usageCount directly, without touching availableCount or the history.
     */
    public final void setUsageCount(int usageCount)
    {
        this.usageCount = usageCount;
    }

    /**
     * One day's record: the highest seat use seen and the capacity in force when that peak was
     * reached. As an inner class, it reads the enclosing feature's counts.
     */
    private final class UsageDay
    {
        private Date date;
        private long peakUsage;
        private long capacity;
        
        private UsageDay( Date argDate )
        {
            date = argDate;
        }
        public final Date getDate()
        {
            // Returns a copy, so callers cannot shift the stored day; setDate, by contrast, keeps
            // the caller's object.
            return (Date)date.clone();
        }
        
        public final void setDate(Date date)
        {
            this.date = date;
        }
       
        public final long getPeakUsage() 
        { 
            return peakUsage;    
        }
      
        public final long getCapacity() 
        { 
            return capacity; 
        }
        
        /**
         * Only a strictly higher use replaces the peak, so equal use leaves the earlier capacity
         * in place.
         */
        public final void refreshPeak() 
        { 
            long currUsed = getUsedCount(); 
            
            if ( getPeakUsage() < currUsed) 
            {
                recordPeak(currUsed); 
            }
        }
        
        /**
         * Capacity is captured from getUsageValue at the same moment as the peak.
         */
        private final void recordPeak( long currUsed )
        {
            peakUsage = currUsed; 
            setCapacity( getUsageValue() );
        }
    
        public final void setCapacity(long capacityValue) 
        { 
            capacity = capacityValue; 
        }
      
    }
    
    /**
     * Holds exactly 30 UsageDay records, with index 0 as the newest day and higher indexes older.
     * addRecord keeps the length fixed by dropping index 29 before inserting at index 0.
     */
    private final class UsageHistory
    {
        private static final int MILLIS_PER_DAY = 86400000;
        private ArrayList records = null;
        
        private UsageHistory()
        {
            LOG.debug( "UsageHistoryManager()" );
            initRecords();
        }
        
        /**
         * Builds 30 blank records with zero peaks and capacities, all dated now and sharing one
         * Date instance. On a repeat call the existing 30 are removed first, so any recorded peaks
         * are lost.
         */
        private void initRecords() 
        { 
            UsageDay curRec = null;
            LOG.info("UsageHistoryManager: initUsageHistory()");
            
            if ( records == null )
            {
                records = new ArrayList(30);
            }
            else 
            {
                for ( int i = 0; i < 30; i++ )
                {
                    curRec = (UsageDay)records.remove( 0 );
                    curRec  = null;
                }
            }
      
            Date currentDate = new Date();

            for ( int i = 0; i<30; i++)
            {
                curRec = new UsageDay( currentDate );
                records.add( i, curRec );
            }
        }
      
        /**
         * Does nothing unless history is on. If the newest record is from an earlier day, one
         * record is pushed per day boundary crossed: a head dated two days ago gives daysBetween
         * 3, so 2 records are added. A gap of 30 or more resets the whole history instead. Pushed
         * records carry the current date, and the newest record then has its peak refreshed.
         */
        private final void updateUsageHistory() 
        {
            if ( maintainUsageHistory ) 
            {
                UsageDay headRec = (UsageDay)records.get( 0 ); 
                Date headRecDate = headRec.getDate();
                Date today = new Date();
                
                LOG.trace( "updateUsageHistory :: headRecDate: " 
                                        + headRecDate );
                LOG.trace( "updateUsageHistory :: today: " 
                                        + today );
                
                if ( !isSameDay( headRecDate, today ) )
                {
                    long daysBetween = daysBetween( headRecDate, today ) - 1;
                    if ( 30 <= daysBetween )
                    {
                        initRecords();
                        headRec = (UsageDay)records.get( 0 );
                    }
                    else  
                    {
                        for ( int i = 0; i < daysBetween; i++ )
                        { 
                            headRec = addRecord();
                        }
                    }
                }
                
                headRec.refreshPeak();
            }
        }
        
        /**
         * Counts calendar days from the earlier date to the later one, inclusive: the same day is
         * 1 and consecutive days are 2, whatever the clock times. The later date's own midnight
         * (its time minus its time of day) is compared with the earlier date's midnight. For
         * example, 23:00 one day to 01:00 the next gives one whole day, so 2.
         */
        private final long daysBetween( Date date1, Date date2 )
        {
            Date first = null;
            Date last  = null;
            long days = 1;
            
            if ( date1.getTime() < date2.getTime() )
            { 
                first = date1;
                last  = date2; 
            }
            else 
            {
                first = date2;
                last  = date1;
            }
             
            long firstMidnight = first.getTime()
                               - millisOfDay( first );
            long lastMidnight = last.getTime();
            
            long msBetween  = lastMidnight - firstMidnight;
            long msFrontPad = millisOfDay( last );

            if ( false == isSameDay( first, last ) )
                  days += (msBetween - msFrontPad)
                        / MILLIS_PER_DAY;

            return days;
        }
        
        /**
         * Local time of day in milliseconds; for example, 01:02:03.004 gives 3723004.
         */
        private final int millisOfDay( Date date ) 
        {
            GregorianCalendar c = new GregorianCalendar();
            c.setTime( date );
                  
            return ( ( ( c.get( Calendar.HOUR_OF_DAY ) * 60 * 60 )
                  + ( c.get( Calendar.MINUTE ) * 60 )
                  + c.get( Calendar.SECOND ) ) * 1000 )
                  + c.get( Calendar.MILLISECOND );
        }
      
        /**
         * Compares day of month, month and year in the default time zone and ignores the time.
         */
        private final boolean isSameDay( Date date1, Date date2 )
        {
            Calendar c = new GregorianCalendar();
            boolean isSame = false;
    
            c.setTime( date1 );
            int d1 = c.get( Calendar.DATE );
            int m1 = c.get( Calendar.MONTH );
            int y1 = c.get( Calendar.YEAR );
            
            c.setTime( date2 );
            int d2 = c.get( Calendar.DATE );
            int m2 = c.get( Calendar.MONTH );
            int y2 = c.get( Calendar.YEAR );
            
            if ( d1 == d2 &&
                 m1 == m2 &&
                 y1 == y2         )
            {
                isSame = true;
            }
            
            LOG.trace( "Dates {" + date1 + "" + date2 + "} isSame = "
                                 + isSame );
            return isSame;
        }

        private final long getWeekPeak() 
        { 
            return getPeakOver( (short) 7 ); 
        }
    
        private final long getMonthPeak() 
        { 
            return getPeakOver( (short) 30 ); 
        }
        
        private final long getWeekCapacity()
        {
            return getCapacityOnDate( getWeekPeak() );
        }
        
        private final long getMonthCapacity()
        {
            return getCapacityOnDate( getMonthPeak() );
        }
        
        /**
         * Highest peak among the newest days records, counting from index 0; returns 0 when every
         * peak is zero.
         */
        private final long getPeakOver( short days )
        {
            long foundPeak = 0;
            
            for( Object dayObj : records.subList(0, days) )
            {
                if( dayObj != null )
                {
                    UsageDay day = (UsageDay)dayObj;
                    foundPeak = Math.max( foundPeak,
                                          day.getPeakUsage()  );
                }
            } 
            return foundPeak;
        }
        
        /**
         * Scans from the newest record and returns the capacity of the first day whose peak equals
         * peak, or -1 if none does. For example, peaks 3, 5, 2, 5 with peak 5 return the capacity
         * at index 1.
         */
        private final long getCapacityOnDate( long peak )
        {
            long foundCapacity = -1;
            
            for( Object dayObj : records )
            {
                if( dayObj != null )
                {
                    UsageDay day = (UsageDay)dayObj;
                    if ( day.getPeakUsage() == peak )
                    {
                        foundCapacity = day.getCapacity();
                        break;
                    }
                }
            } 
            return foundCapacity;
        }
        
        /**
         * Pushes a record dated now, with zero peak and the current usage value as capacity, after
         * removing index 29 so the list stays at 30.
         */
        private final UsageDay addRecord() 
        {
            Date todaysDate = new Date(); 
            
            UsageDay newDay = new UsageDay( todaysDate );
            newDay.setCapacity( getUsageValue() );
            if ( records.get( 29 ) != null )
                records.remove( 29 );
            records.add( 0, newDay ); 
            
            return newDay; 
        }

        /**
         * Copies each record's peak into a new array, newest first.
         */
        private final long[] getPeakHistory()
        {
            long[] peaks = new long[30];
            UsageDay day = null;
            for ( int i = 0; i < 30; i++)
            {
                day = (UsageDay) records.get(i);
                peaks[i] = day.getPeakUsage();
            }
            
            return peaks;
        }
        
        private final long[] getCapacityHistory()
        {
            long[] capacities = new long[30];
            UsageDay day = null;
            for ( int i = 0; i < 30; i++)
            {
                day = (UsageDay) records.get(i);
                capacities[i] = day.getCapacity();
            }
            
            return capacities;
        }
        
        /**
         * Rebuilds the 30 records from saved strings whose first token was the newest day at save
         * time. The saved days are shifted back by the number of day boundaries since
         * lastRecordDate. The newer slots this opens up are filled from the feature's current use.
         */
        private final void restoreHistory
        (   
            String lastRecordDate,
            String peak,
            String capacity
        )
        {        
            StringTokenizer peakUsageStrTokenizer = null;
            StringTokenizer featureCapacityStrTokenizer = null;
            UsageDay day = null;
            
            try
            {
                Date lastRecorded = null;
                Date todaysDate = null; 
                long days = 0;
                
                short synchedBackDays = 0;
                
                lastRecorded = FeatureUsageConstants.DATE_FORMAT.parse( lastRecordDate );
                todaysDate = new Date();
                // Inclusive calendar-day count: saved yesterday gives 2, and saved today gives 1.
                days = daysBetween( todaysDate, lastRecorded );
                
                // synchedBackDays is how many saved values are reused. A count of 2 reuses 29,
                // placing them at indexes 1 to 29 and leaving the oldest saved token unread. A
                // count of 1 reuses all 30, and more than 30 reuses none.
                if ( 30 < days )
                    synchedBackDays = 0;
                else if ( days <= 30 )
                    synchedBackDays 
                        = (short)( 30
                                   - days + 1 );
                
                peakUsageStrTokenizer = new StringTokenizer(peak, ", ");
                featureCapacityStrTokenizer = new StringTokenizer(capacity, ", ");
                
                if ( peakUsageStrTokenizer.countTokens() 
                     != 30 )
                    LOG.warn( "peakUsageStrTokenizer"
                              + " does not have tokens equal to HISTORY_MAX_DAYS" );
                
                if ( featureCapacityStrTokenizer.countTokens() 
                     != 30 )
                    LOG.warn( "featureCapacityStrTokenizer"
                            + " does not have tokens equal to HISTORY_MAX_DAYS" );
                
                // Slots not covered by saved data get the current use as their peak and the
                // current usage value as their capacity, dated now.
                for ( int i = 0 ;i < ( 30 
                                      - synchedBackDays ); i++ )
                {
                    day = (UsageDay) records.get(i);
                    day.recordPeak( getUsedCount() );
                    day.setCapacity( getUsageValue() );
                    day.setDate( todaysDate );
                }
                
                // recordPeak also sets capacity, so the saved capacity has to be applied after it
                // or it would be overwritten. A missing or non-numeric token ends the restore with
                // an unchecked exception, since only ParseException is caught.
                for ( int i = ( 30
                                - synchedBackDays ); i < 30; i++ )
                { 
                    day = (UsageDay) records.get( i );
                    day.recordPeak( Long.parseLong( peakUsageStrTokenizer.nextToken() ) );
                    day.setCapacity( Long.parseLong( featureCapacityStrTokenizer.nextToken() ) );
                }
                
                LOG.trace( "For " + getFeatureName()
                                        + " PeakUsageData In Memory: " 
                                        + formatPeakUsage() );
                LOG.trace( "For " + getFeatureName()
                                          + "CapacityData In Memory: " 
                                          + formatCapacityHistory() );
            }
            catch ( ParseException pEx) 
            {
                // An unparsable lastRecordDate leaves every record as it was, and the stack trace
                // goes to standard error.
                pEx.printStackTrace();
            }                     
        }
    }
    
    //  ----------------  Member Variables  ----------------

    private final String  featureId;
    private final String  featureName;
    private String        description = "";
    /**
     * Raw limit text from construction; getValueText shows it only when it is not an integer.
     */
    private final String  valueText;
    private String        expiration = "permanent";
    private String        hostId     = null;
    private String        version    = null;
    /**
     * Fixed at construction; uncounted features skip failover2 and recover2.
     */
    private final boolean counted;
    /**
     * Normal licensed seat count parsed from the value text, or 0 if that text was not an integer.
     */
    private final int     maxCount;
    /**
     * Current pool limit: maxCount normally, and failoverCount while failover2 is in force.
     */
    private int           totalCount;
    /**
     * Free seats in the pool; acquireLicense lowers it and the free methods raise it.
     */
    private int           availableCount = 0;
    /**
     * Seat limit for failover mode, set only by the constructors that take userCount; it stays 0
     * otherwise.
     */
    private int           failoverCount = 0;
    /**
     * Compared with the constructor's isCounted argument.
     */
    public static final int   COUNTED   = 1;
    public static final int   UNCOUNTED = 0;

    //  ----------------  Utility Members  ----------------

    private static final String SEPARATOR = "|";
    
    //  ----------------  Usage History Members  ----------------

    private boolean      maintainUsageHistory = false;
   
    /**
     * Initialized right after super(), before setMaintainUsageHistory first uses it.
     */
    private UsageHistory usageHistory         = new UsageHistory();
    
    /**
     * Seat count kept directly while tracking is on, adjusted by acquire, free and timeout calls.
     */
    private int          usageCount           = 0;
    
    private boolean      tracking             = false;

    private static final AppLogger LOG = AppLogger.getLogger( "Feature" );

 }
