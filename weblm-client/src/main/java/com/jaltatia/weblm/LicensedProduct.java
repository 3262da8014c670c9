package com.jaltatia.weblm;

/**
 * A class to provide the product related information. 
 * It is used to get the information about the registered product such as name, 
 * display name. 
 */
public class LicensedProduct {
    /**
     * Fields are package-private and set only through the package-private setters below, so
     * callers outside the package see a read-only product.
     */
    String name;
    String displayName;
    String version;
    /**
     * Default used until setCountedLicenseTimeout receives a parsable number.
     */
    long   licenseTimeout=600;
    
    /**
     * Returns the product name
     * @return name The product name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the product version
     * @return version The product version
     */    
    public String getVersion() {
        return version;
    }

    /**
     * Returns the product display name
     * @return displayName The product display name
     */
    public String getDisplayName() {
        return displayName;
    }
    
    /**
     * Returns the value of license timeout for this product.
     * @return licenseTimeout The product license timeout.
     */
    public long getCountedLicenseTimeout() {
        return licenseTimeout;
    }
    
    LicensedProduct(String productName)
    {
        this.name=productName;
    }
    
    void setVersion(String version) {
        this.version = version;
    }

    void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    
    /**
     * A non-numeric or null string leaves the current value, so "abc" keeps 600 when nothing was
     * set before.
     */
    void setCountedLicenseTimeout(String licenseTimeoutStr) {
        try {
            licenseTimeout = Long.parseLong(licenseTimeoutStr);
        } catch(NumberFormatException nfe) {
            //do Nothing...
        }
    }
}
