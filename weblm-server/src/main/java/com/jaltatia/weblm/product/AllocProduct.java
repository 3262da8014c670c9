/*
 * Creates a product's data folder under the configured data directory and copies
 * FeatureUsageHistory.dtd into it from that directory's dtd folder; failures are logged and
 * rethrown.
 */
package com.jaltatia.weblm.product;

import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.service.WebLMException;
import com.jaltatia.weblm.util.WebLMServerConfigMgr;

import java.io.File;

public class AllocProduct extends Product 
{

	private static AppLogger log = AppLogger.getLogger("AllocProduct");

	public AllocProduct(String name2, String version, long maxLicenses, String productKey, File licenseDir, String validationStrategy)
	{
		super(name2, version, maxLicenses, productKey, licenseDir, validationStrategy);
	}

		public void setUpData() throws WebLMException
	{
		try{
			File folder = null;
			String nameSegment;
			String baseDirectory = WebLMServerConfigMgr.getWebLMServerConfig().getDataDirectory(); 


			// No separator is inserted between the data directory and the product name, so the
			// configured directory must end with a separator for the folder to be created inside
			// it.
			nameSegment = baseDirectory + this.getName() + File.separator;
			folder = super.createFolder(nameSegment);

			// A null result from createFolder is treated as failure and reported with code -700.
			if ( folder == null ) {
				throw new WebLMException(-700, 
						"Unable to create folder: " +baseDirectory + " for the Alloc product " + this.getName() );
			}

			String sourceFolder = baseDirectory+"dtd"+File.separator;
			String targetFolder = nameSegment;
			super.copyDtdFromFolder(sourceFolder, targetFolder, "FeatureUsageHistory.dtd", log);
		} catch ( WebLMException w ) {
			log.errorWithCause( "Error in stting data for product " + this.getName(), w );
			throw w;
		}
	}
}
