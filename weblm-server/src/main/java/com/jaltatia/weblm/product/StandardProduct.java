package com.jaltatia.weblm.product;

import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.service.WebLMException;
import com.jaltatia.weblm.util.WebLMServerConfigMgr;

import java.io.File;
import java.text.MessageFormat;

public class StandardProduct extends Product {
    private static AppLogger log = AppLogger.getLogger("StandardProduct");
    
    /**
     * @param name name of the product node
     * @param version version of the product node
     * @param seq sequence of the product node
     * @param type type of the file
     * @param file file token
     * @param wlmPath WebLM path token
     */
    public StandardProduct (String name, String version, long seq,
                String type, File file, String wlmPath) {
        super (name, version, seq, type, file, wlmPath);        
    }
    
    /**
     * Creates this product's folder under the server root path and copies the usage history DTD
     * into it. Any WebLMException is logged with the product name and then rethrown unchanged.
     */
    public void setProductData() throws WebLMException {

        log.debug ("setProductData()");

        try {
        // Directory to store all data for this product
        String wlmPath = WebLMServerConfigMgr.getWebLMServerConfig ()
                    .getRootPath();
        // The root path is joined without adding a separator, so it is expected to end with one.
        // For example, root "/data/wlm/" and name "P1" give "/data/wlm/P1/".
        String path = wlmPath + getName () + File.separator;

        /** Create folder
         *  Generate fatal error if cannot create folder.
         */
            boolean success = createFolder (path) != null;
        if (!success) {
                log.error ("Unable to create folder, " + wlmPath + 
                        " for the " + this.type + " product, " + 
                        this.getName() + ".");
            
            // A folder that cannot be created is fatal and is reported as -700. The message
            // template gets the root path and the product name as its two arguments.
            throw new WebLMException (
                    -700,
                    MessageFormat.format (
                            messages.getMessage (
                                    "CANNOT_CREATE_FOLDER"),
                    wlmPath, getName ()));
        }

        // copy the dtd file into the product folder
        String dtddir = wlmPath + "dtd" + File.separator;
        // The DTD is taken from the "dtd" folder directly under the root path, which all products
        // share.
        String filename = "FeatureUsageHistory.dtd";
            copyDtdFromFolder (dtddir, path, filename, log);
        } catch (WebLMException ex) {
            log.errorWithCause ("Error in setting data for standard product " 
                    + getName (), ex);
            throw ex;
        }
    }
}
