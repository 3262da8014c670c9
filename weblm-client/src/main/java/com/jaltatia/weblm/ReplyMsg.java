package com.jaltatia.weblm;

import java.util.Properties;

/**
 * Class representing the response from WebLM Server.
 * It encloses the properties object within to get the respective values from it.
 *
 */
class ReplyMsg extends Properties {
	/**
	 * Extracts the response value as string
	 * @return <code>String</code> response from server
	 */
	String getType() throws LicenseException {
		// Throws with code 4 when "response" is absent, so this never returns null.
		return getParameter("response");
	}

	/*
	 * Returns the value for a given parameter from <code>Properties</code>.
	 * It throws an exception if the parameter does not exist.	
	 */
	String getParameter(String parameter) throws LicenseException {
		String stringVal = getProperty(parameter);
		if (stringVal == null)
			throw new LicenseException(4);

		return stringVal;
	}

    /*
	 * Returns the value for a given parameter from <code>Properties</code>.
	 * It throws an exception if the parameter does not exist,
	 * and returns 4 if the value is not a number.
	 */
	int getIntParameter(String parameter) throws LicenseException {
		// A present but non-numeric value returns 4 instead of throwing, so callers cannot tell it
		// from a real 4.
		String stringVal = getProperty(parameter);
		int intValue;
		if (stringVal == null)
			throw new LicenseException(4);

		try{
			intValue = Integer.parseInt(stringVal);
		}catch(NumberFormatException nfe){
			return 4;
		}

		return intValue;
	}

    /*
     * Returns the value for a given parameter from <code>Properties</code>.	
     * It returns a null object, if the parameter does not exist.	
     */
    String getOptionalParameter(String parameter) {
        return getProperty(parameter);
    }

    /*
     * Returns the error code value from <code>Properties</code>.	
     * It returns the unparsable message code 4, if the error parameter does not exist
     */
    int getErrorCode() {
        // Missing and non-numeric error codes both map to 4.
        String errorCodeStr = getProperty("errorCode");
        if(errorCodeStr == null)
            return 4;
        
        int errorCode;
        try{
            errorCode = Integer.parseInt(errorCodeStr);
        }catch(NumberFormatException nfe){
            return 4;
        }
        return errorCode;
    }
}
