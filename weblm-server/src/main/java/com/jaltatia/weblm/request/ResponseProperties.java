package com.jaltatia.weblm.request;

import com.jaltatia.weblm.license.LicenseException;

import java.util.Properties;

/**
 * Response properties.
 */
public class ResponseProperties extends Properties {

    /**
     * Get response message.
     * @return response message
     * @throws LicenseException if failed to find response message from property.
     */
    public String getResponse() throws LicenseException {
        return getRequiredProperty("response");
    }
    
    /**
     * Get value of the given key.
     * @param key  property key
     * @return property value of the given key
     * @throws LicenseException if the property value(value of the given key) could not be found
     */
    public String getRequiredProperty(String key) throws LicenseException {
        // Only an absent key fails; an empty value is returned as is.
        String value = getProperty(key);
        if (value == null)
            throw new LicenseException(4);
        return value;
    }
    
    /**
     * Get required integer value of the given key.
     * @param key  property key
     * @return integer value of the given key
     * @throws LicenseException if the required integer property value could not be found
     */
    public int getRequiredInt(String key) throws LicenseException {
        String value = getProperty(key);
        // Same code as getRequiredProperty for an absent key.
        if (value == null)
            throw new LicenseException(4);
        
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 4; 
        }
    }
    
    /**
     * Package-private lookup that returns null for an absent key instead of throwing.
     */
    String getPropertyValue(String key) {
    	return getProperty(key);
    }
    
    
    /**
     * Falls back to 4 both when errorCode is absent and when it is not a decimal integer, so
     * callers always get a code.
     */
    public int getErrorCode() {
    	String errorCode = getProperty("errorCode");
    	if (errorCode == null) {
    		return 4;
        }
    	
        try {
            return Integer.parseInt(errorCode);
        } catch (NumberFormatException e) {
            return 4;
        }

    }
}
