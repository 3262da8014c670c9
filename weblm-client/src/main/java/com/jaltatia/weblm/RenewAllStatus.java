package com.jaltatia.weblm;

/**
 * An utility class to keep the status of individual key, while it is renewed.
 */
public class RenewAllStatus {

    /**
     * Fields are set only by the protected constructor, so an instance does not change after it is
     * built.
     */
    private String productName = null;
    private String featureName = null;
    private int renewedCount = 0;
    private String nameOfAcquirer = null;

    protected RenewAllStatus(String productName, String featureName, String nameOfAcquirer, int renewedCount) {
        this.productName = productName;
        this.featureName = featureName;
        this.renewedCount = renewedCount;
        this.nameOfAcquirer = nameOfAcquirer;
    }

    public String getAcquirerName(){
        return nameOfAcquirer;
    }

    public String getProductName(){
        return productName;
    }

    public String getFeatureName(){
        return featureName;
    }

    /**
     * Returns the renewed count of the reservation.
     */
    public int getRenewedCount(){
        return renewedCount;
    }

}
