package com.jaltatia.weblm;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * An utility class to keep the status of all the keys that are renewed, from a multiple reservation.
 * It encapsulates a list of all the RenewAllStatus objects.
 */
public class RenewAllStatusManager {
    private ArrayList featuresList = new ArrayList();
    private Iterator itr = null;

    void addObject(RenewAllStatus ras){
        featuresList.add(ras);
    }

    public int getNumberOfObjects(){
        return featuresList.size();
    }

    /**
     * Counts entries with renewedCount greater than 0; zero or negative counts fall into
     * getNumberOfExpiredObjects.
     */
    public int getNumberOfRenewedObjects(){
        int renewedCount = 0;
        for(int i=0; i<featuresList.size(); i++) {
            RenewAllStatus ras = (RenewAllStatus)featuresList.get(i);
            if(ras.getRenewedCount() > 0)
                renewedCount++;
        }
        return renewedCount;
    }

    public int getNumberOfExpiredObjects(){
        return (getNumberOfObjects() - getNumberOfRenewedObjects());
    }

    /**
     * It returns a RenewAllStatus object at the given index.
     * If the index is not less than the number of objects present then it returns
     * null.
     */
    public RenewAllStatus getObject(int index){
        // Only the upper bound is checked; a negative index still reaches ArrayList.get and throws
        // IndexOutOfBoundsException.
        if(getNumberOfObjects() <= index)
            return null;

        return (RenewAllStatus)featuresList.get(index);
    }

    /**
     * Takes product and feature name as input.
     * Looks for it in the set of all the renewed keys, if found then returns
     * the value of 'renewedCount' for that key.
     * If the key is not found then returns 0.
     */
    public int isFeatureRenewed(String pName, String fName){
        int size = featuresList.size();
        // With duplicate product and feature pairs, the first added entry decides the result.
        for(int i=0; i<size;  i++) {
            RenewAllStatus rnsTemp = (RenewAllStatus)featuresList.get(i);
            if(rnsTemp.getProductName().equals(pName) && rnsTemp.getFeatureName().equals(fName))
                    return rnsTemp.getRenewedCount();
        }
        return 0;
    }

    /**
     * This method is exactly opposite to the isFeatureRenewed(pName, fName).
     */
    public boolean isFeatureExpired(String pName, String fName){
        // An unknown product or feature gives 0 and so reports as expired.
        return isFeatureRenewed(pName, fName) == 0 ? true: false;
    }

    /**
     * Clears the iterator too, so hasNext returns false until resetIterator is called again.
     */
    protected void reset() {
        featuresList.clear();
        itr = null;
    }

    /**
     * Must be called before next(); until then itr is null and next() throws NullPointerException.
     * Adding objects while iterating makes the list iterator throw
     * ConcurrentModificationException.
     */
    protected void converToIterator() {
        if(featuresList != null ) {
            itr = featuresList.iterator();
        }
        else {
            itr = null;
            return;
        }
    }

    public boolean hasNext() {
        if(itr == null)
            return false;
        else
            return itr.hasNext();
    }

    public RenewAllStatus next() {
        return (RenewAllStatus)itr.next();
    }

    public void resetIterator(){
        converToIterator();
    }
}
