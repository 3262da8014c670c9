package com.jaltatia.weblm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * A utility class to manage all the <code>LicensedFeatureInfo</code> objects.
 * It registers the given <code>LicensedFeatureInfo</code> objects. 
 */
public class LicensedFeatureInfoManager
{
    private ArrayList<LicensedFeatureInfo> featuresList = new ArrayList<LicensedFeatureInfo>();
    private int countedFeatCount = 0;
    private int uncountedFeatCount = 0;
    private int typeIIIFeatCount = 0;
    private Iterator<LicensedFeatureInfo> itr = null;
    
    /**
     * Only a counted feature whose name equals this exactly (case-sensitive) adds to the Type III
     * total.
     */
    private static final String TYPE_III_FETAURE_NAME = "REGISTRATION";
                                    

    /**
     * Registers the given <code>LicensedFeatureInfo</code> object
     * @param licFeat Instance of LicensedFeatureInfo representing a specific feature.
     */
    void addFeature(LicensedFeatureInfo licFeat) {
        // The counters change only here. The feature and its name must be non-null, and the entry
        // is listed before they are read.
        featuresList.add(licFeat);
        if(licFeat.getFeature().isCounted()) {
            countedFeatCount++;
            if(licFeat.getFeature().getName().equals(TYPE_III_FETAURE_NAME)) {
                typeIIIFeatCount++;
            }
        } else{
            uncountedFeatCount++;
        }

    }

    /**
     * Returns a collection of all the registered <code>LicensedFeatureInfo</code>
     * objects.
     * @return Collection of <code>LicensedFeatureInfo</code> objects
     */
    public Collection<LicensedFeatureInfo> getAllFeatureList()
    {
        // Returns the backing list itself, so changes made through it do not update the counters.
        return featuresList;
    }

    /**
     * Returns the total number of registered <code>LicensedFeatureInfo</code>
     * objects.
     * @return Total number <code>LicensedFeatureInfo</code> objects
     */
    public int getTotalNumberOfFeatures() {
        return featuresList.size();
    }

    /**
     * Returns the number of counted <code>LicensedFeatureInfo</code> objects.
     * @return Total number of counted <code>LicensedFeatureInfo</code>
     */
    public int getNumberOfCountedFeatures() {
        return countedFeatCount;
    }
    
    /**
     * Returns the number of type III registered <code>LicensedFeatureInfo</code>
     * objects.
     * It retrieves the total number of type III features
     * @return Total number of type III <code>LicensedFeatureInfo</code>
     *         registered.
     */
    public int getNumberOfTypeIIIFeatures() {
        return typeIIIFeatCount;
    }
    
    /**
     * Returns the number of uncounted <code>LicensedFeatureInfo</code> objects.
     * @return Total number of uncounted <code>LicensedFeatureInfo</code>
     */
    public int getNumberOfUncountedFeatures() {
        return uncountedFeatCount;
    }

    /**
     * Returns the <code>LicencedFeatureInfo</code> object at the specified index.
     * @param index The index of the <code>LicensedFeatureInfo</code> object to return.
     * @return the <code>LicensedFeatureInfo</code> at the specified index or null.
     * @see LicensedFeatureInfo
     */
    public LicensedFeatureInfo getLicensedFeatureInfo(int index) {
        // An index equal to or past the size gives null instead of throwing. With 3 entries, index
        // 3 returns null.
        if(getTotalNumberOfFeatures() <= index)
            return null;
        return featuresList.get(index);
    }
    
    protected void reset() {
        featuresList.clear();
        // The counted, uncounted and Type III totals keep their values.
        itr = null;
    }
    
    /**
     * Restarts iteration at the first entry. Adding a feature afterwards makes the next call to
     * next() throw ConcurrentModificationException.
     */
    protected void converToIterator(){
        if(featuresList != null ) {
            itr = featuresList.iterator();
        }
        else {
            itr = null;
            return;
        }
    }
    
    public boolean hasNext() {
        // Returns false until resetIterator has run, and again after reset.
        if(itr==null)
            return false;
        else
            return itr.hasNext();
    }
    
    public LicensedFeatureInfo next() {
        // Needs resetIterator to have been called first, because the iterator is null before that.
        return itr.next();
    }
    
    public void resetIterator() {
        converToIterator();
    }
}
