package com.jaltatia.weblm.servlet;

import com.jaltatia.weblm.MessageBundle;
import com.jaltatia.weblm.license.LicenseFile;
import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.product.AllocProduct;
import com.jaltatia.weblm.product.EnterpriseProduct;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.product.ProductList;
import com.jaltatia.weblm.product.StandardProduct;
import com.jaltatia.weblm.service.ConfigException;
import com.jaltatia.weblm.service.WebLMException;
import com.jaltatia.weblm.util.WebLMServerConfigMgr;
import com.jaltatia.weblm.util.WebLMUtils2;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Installs an uploaded license file for one servlet request. Products whose getErrorMessage value
 * matches that of the file's first product are treated as the same SID and are over-installed.
 */
public class LicenseFileInstaller{

//Codes for OverInstall failures and warnings.


	public static final int INSTALL_FAILED_CODE = 32;
	public static final int ALREADY_INSTALLED_CODE = 64;
	public static final int FILE_NOT_SAVED_CODE = 256;
	public static final int MISSING_PRODUCT_CODE = 80;
	public static final int SAME_SID_FOUND_CODE = 81;
	public static final int NO_TEMP_DIR_CODE = 82;
	public static final int OVER_LARGER_LICENSE_CODE = 83;
	public static final int DIFFERENT_SID_CODE = 84;

	/**
	 * Session keys read by the over-install warning page that forwardWithResult forwards to.
	 */
	private static final String resultMessageKey = "transient-installResultMessage";
	private static final String resultCodeKey = "transient-installResultCode";

	MessageBundle messages =MessageBundle.getInstance();
	
	
  /**
   * servlet request
   */
    private HttpServletRequest request;
  /**
   * servlet response
   */
    private HttpServletResponse response;
	private final AppLogger log = AppLogger.getLogger("LicenseFileInstaller");

	LicenseFileInstaller(HttpServletRequest crequest,HttpServletResponse cresponse){
		request=crequest;
		response=cresponse;
	}
	/**
	 * Installs the given license file, over-installing the installed
	 * licenses that share its SID.
	 * @param tempFile the uploaded license file
	 * @return the result message, or null when a warning page was forwarded
	 * @throws WebLMException
	 */
	public String installLicenseFile(File tempFile) throws WebLMException{
				String message = null;
		// Load the XML
		
		Vector licenseFiles = WebLMUtils2.loadLicenseFile(tempFile);

		// A file that loads to no licenses fails with INSTALL_FAILED_CODE before any product is
		// touched.
		if (( licenseFiles == null ) || (licenseFiles.isEmpty()))
		{
			throw new WebLMException(INSTALL_FAILED_CODE, messages.getString("LICENSE_INSTALLATION_FAILED"));
		}

		// now check out if products in file are already installed
		Vector installedWithSameSid = new Vector();


		try {
			// The input is non-empty here, so the result is never null; an empty vector means
			// nothing shares the SID.
			installedWithSameSid = getInstalledWithSameSid(licenseFiles);
		}
		
		catch(WebLMException e) {
			//If error is in grouping of old and new
			//deleting all files from temp area
			WebLMUtils2.deleteFiles(getNewProducts(licenseFiles));
			throw e;
		}


		// Grouping by SID runs outside this lock; the product list changes and file moves run
		// under it.
		synchronized(ProductList.getInstance()){
			//Check if some of the licenses are already installed
			if(installedWithSameSid.isEmpty())
			{
				log.info("Installing new Licenses " );
				message = this.installNewLicenses(licenseFiles);
			}
			else
			{
				log.info("Over-Installing Licenses,as some licenses having same SID is already installed");
				message = this.overInstallLicenses(licenseFiles,installedWithSameSid);
			}
		
	}
		return message;
	}

	/**
	 * Replaces installed licenses with the same SID. When installed products are missing from the
	 * new file and deletion was not requested, it forwards a warning page instead and returns
	 * null.
	 */
	private String overInstallLicenses(Vector loadedLicenseFiles,Vector installedwithSameSid) throws WebLMException
	{
		String message =null;
		boolean deleteMissing = false;
		// takes the new peer list as its peer list
		String tempPeerList = ((LicenseFile)loadedLicenseFiles.get(0)).getProduct().getPeerList();
		File peerFile = new File(tempPeerList);
		String newPeerListSignature = WebLMUtils2.getLicenseSignature(tempPeerList);

		//Over-installation is refused when the new and the installed license
		//signatures are the same, or when either of them is missing

		String oldLicenseSignature = WebLMUtils2.getLicenseSignature(
			WebLMServlet.getLicenseDirectory() + File.separatorChar +
		    ((Product) installedwithSameSid.get(0)).getLicenseFilePath());

    // sameLocation is also true when either signature is null or empty, so over-installation is
    // refused in that case too.
    if(sameLocation(newPeerListSignature,oldLicenseSignature))
    {
			throw new WebLMException(ALREADY_INSTALLED_CODE,
					messages.getString("LICENSE_FILE_ALREADY_INSTALLED"));
    }
		
		String deleteOnOverinsatllation;
    deleteOnOverinsatllation = request.getParameter("deleteOnOverinstallation");

    if (deleteOnOverinsatllation != null
            && !"".equals(deleteOnOverinsatllation)) {
        boolean bdeleteOnOverinsatllation = false;
        // Boolean parsing gives true only for "true", ignoring case; any other non-empty value
        // leaves deletion off.
        bdeleteOnOverinsatllation = new Boolean(deleteOnOverinsatllation)
                .booleanValue();
        deleteMissing = bdeleteOnOverinsatllation;
    }

  
		// Sized to the installed count and filled from the start; unused slots stay null.
		String[] listOfMissingProducts = new String[installedwithSameSid.size()];
		int missingIndex = 0;//to create listOfMissingProducts
		boolean overInstallationWarning=false;
		
		Vector newProducts = getNewProducts(loadedLicenseFiles);
		Vector productsNamesToBeCleaned = new Vector();
    Vector productsSubsumedByEPNames = new Vector();
		for (Iterator iterator = installedwithSameSid.iterator(); iterator.hasNext();)
		{
			boolean found=false;//To check if product is actually missing or not
			Product oldLicense = (Product) iterator.next();
			for (Iterator it = loadedLicenseFiles.iterator(); it.hasNext();)
			{
				LicenseFile licenseFile = (LicenseFile) it.next();
				Product newLicense = licenseFile.getProduct();
				if (newLicense.getName().equals(oldLicense.getName()))
				{
					found=true;
					//goes here for OverInstallation
					try{
						// If this throws, the files of the products new to this install are
						// deleted and the error is passed on.
						oldLicense.handleOverInstallation(licenseFile);
					}
					catch(WebLMException e)	{
						// Deleting the New files which are copied
						WebLMUtils2.deleteFiles(newProducts);
						throw e;
					}
					if(this.isReplacement(oldLicense, newLicense) ){
	 					productsNamesToBeCleaned.add(oldLicense.getName());
	 				}
	 				/**
	 				 * Enterprise products replaced by standard or alloc products
	 				 */
	 				if(this.isSubsumedBy(oldLicense, newLicense) ){
		 				 productsSubsumedByEPNames.add(oldLicense.getName());
	 				}
					break;
				}
			}
			// Goes here if the installed product is missing from the new license file
			if(!found)
			{
				//Check if feature is acquired due to the missing Product
				Vector featuresAcquired = oldLicense.getFeatureNamesToInstall();
				
				// A missing product from which features were acquired stops the over-installation
				// entirely, whatever deleteOnOverinstallation says.
				if (!featuresAcquired.isEmpty() ) {
					// Don't allow OI to proceed.
					String tmpFeatureList = featuresAcquired.toString();
					String warningMessage = messages.getString("MISSING_PRODUCT_CONTAIN_ACQUIRED_FEATURE");
					warningMessage = MessageFormat.format(warningMessage,
					    new String[] {oldLicense.getName(),tmpFeatureList});

					log.error(warningMessage);
					WebLMUtils2.deleteFiles(newProducts);
					throw new WebLMException(MISSING_PRODUCT_CODE,warningMessage);
				}
				//A missing product with a local WebLM added is not allowed
				if(oldLicense.isLocalWebLmAdded())
				{
					String errorMessage = messages.getString("LOCAL_WEBLM_EXISTS");
					log.error(errorMessage);
					throw new WebLMException(-700,
	                     errorMessage);
				}
				// We gather the names Products which are actually missing
				listOfMissingProducts[missingIndex++]= new String(oldLicense.getName());
				overInstallationWarning = true;
			}

		}

		//Install when deleteMissing is set or no product is missing
		if(deleteMissing || !overInstallationWarning){
			//Deleting the missing products and installing new licenses
			ProductList pl = ProductList.getInstance();
			// Each old product is dropped from the list and its license file deleted before the
			// new licenses are added.
			for (Iterator iterator = installedwithSameSid.iterator(); iterator
					.hasNext();)
			{
				Product prodToRemove= (Product) iterator.next();

				//Removing the products from list
				pl.removeProduct(prodToRemove);
				//Removing license file from License Folder
				String licFile = WebLMServlet.getLicenseDirectory()+File.separatorChar+prodToRemove.getLicenseFilePath();
				File oldFile = new File(licFile);
				if(oldFile.exists() && !oldFile.delete()){
					log.error("Couldn't delete file " + oldFile.getPath());
				}

				prodToRemove.setLicenseServerFlag(true);
			}
    
      //cleanElfDirectory for the old product file names
     	for(int i=0; i<productsSubsumedByEPNames.size(); i++){
     		String name = (String) productsSubsumedByEPNames.get(i);
     		WebLMUtils2.cleanElfDirectory(name);
     	}
      //deleting the missing products from installed files directory
			for (int i = 0; i < listOfMissingProducts.length; i++)
			{
				WebLMUtils2.deleteFile(listOfMissingProducts[i]);
			}
			// Runs after the old products are removed, so names shared by old and new products are
			// added again.
			message = this.installNewLicenses(loadedLicenseFiles);
		}
		//Goes here only if deleteMissing is unchecked and missing products are found
		else{
				// Alloc product files get no warning page and fail with SAME_SID_FOUND_CODE.
				if((((LicenseFile) loadedLicenseFiles.get(0)).getProduct() instanceof AllocProduct))
		 		{
		 			String hostname = request.getLocalAddr();
					String errMsg = MessageFormat.format(
						messages.getString("OI_FAIL_ALF_OF_SAME_SID_FOUND"),
						new String[] {hostname} );
					throw new WebLMException(SAME_SID_FOUND_CODE, errMsg);
		 		}

				//moving the tempLicenseFile which is in peerList to temp directory
				try {
		            	
					// The uploaded file is moved to the over-install temp directory and its name
					// is kept in the session, so it can be installed after the user answers the
					// warning.
					if(peerFile.exists()){
					boolean status = this.moveToTempDirectory(peerFile);
					log.info("Status of deleting file: " + peerFile.getName() + " : " +(status?"SUCCESS":"FAILURE"));
					}
				} catch (Exception e) {
					log.error(("Error in deleting file: " + peerFile.getName() + " : " +e));
					e.printStackTrace();
				}
				
				//Deleting the New files which are copied
				WebLMUtils2.deleteFiles(newProducts);

				//The list of Products which are over installed are cleaned
				for (int i = 0; i < productsNamesToBeCleaned.size(); i++) {
			   		String name =(String)productsNamesToBeCleaned.get(i);
	    			WebLMUtils2.cleanElfDirectory(name);
   			}
    		
				String listMissingProducts="";
				// The slots are filled from the start, so the first null ends the list of names.
				for(int i =0;(i<listOfMissingProducts.length);i++){
					if(listOfMissingProducts[i]== null) break;
					listMissingProducts = listMissingProducts + "<br> <b>" + listOfMissingProducts[i] +"</b>";
				}
				String overInstallationMessage = messages.getString("NEW_LICENSEFILE_CONTAINS_MISSING_PRODUCT");
				overInstallationMessage = MessageFormat.format(overInstallationMessage,
					    new String[] {listMissingProducts});
    		try {
						//set the tempLicenseFile name as transient variable
						request.getSession().setAttribute("tmpLicenseFileName",peerFile.getName());
						// -9999 marks the warning result. Null is returned because the response is
						// already forwarded. If forwarding fails, the exception is printed and
						// null is still returned.
						forwardWithResult(request, response, -9999,overInstallationMessage);
						return null;
					}
					catch (ServletException se) {
						se.printStackTrace();
					}
					catch (IOException ioe) {
						ioe.printStackTrace();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
		 }
		return message;
	}
	
	/**
	 * returns true if new license file contains product 
	 * which should be replaced with old product
	 * @param oldLicense
	 * @param newLicense
	 * @return
	 */
	private boolean isReplacement(Product oldLicense, Product newLicense){
		boolean isReplacementInNewFile = false;
		//Replace enterprise and (Standard/Alphanumeric) licensing mode
		if( (oldLicense instanceof StandardProduct ||
			oldLicense instanceof AllocProduct)
			&& (newLicense instanceof EnterpriseProduct) ){
			isReplacementInNewFile = true;
		}
		return isReplacementInNewFile;
	}
	
	/**
	 * returns true if the old enterprise product is replaced
	 * by a standard or alloc product in the new license file
	 * @param oldLicense
	 * @param newLicense
	 * @return
	 */
	private boolean isSubsumedBy(Product oldLicense, Product newLicense){
    boolean isSubsuming = false;
    //Replace enterprise by (Standard/Alphanumeric) licensing mode
    if( (oldLicense instanceof EnterpriseProduct)
     && (newLicense instanceof StandardProduct || 
	     newLicense instanceof AllocProduct)){
      isSubsuming = true;
    }
    return isSubsuming;
  }
	
	/**
	 * False only when both signatures are present and differ. Equal signatures, or either one null
	 * or empty, give true.
	 */
	private boolean sameLocation(String newLicenseSignature,String oldLicenseSignature)
	{
		boolean result = false;
		if (newLicenseSignature != null && !"".equals(newLicenseSignature)
				&& oldLicenseSignature != null && !"".equals(oldLicenseSignature))
		{

			if (newLicenseSignature.equals(oldLicenseSignature))
			{
				result = true;
			}
		}
		else
		{// if path(on which new product is being installed) is null , then
			// no need to compare
			result = true;
		}
		return result;
	}

	/**
	 * Validates each loaded product, points it at the final file path, adds it to the product
	 * list, then moves the uploaded file into the license directory.
	 */
	private String installNewLicenses(Vector loadedLicenseFiles) throws WebLMException
	{
		String message = null;
		// takes the new peer list as its peer list
		String tempPeerList = ((LicenseFile)loadedLicenseFiles.get(0)).getProduct().getPeerList();
		File peerFile = new File(tempPeerList);
		String newPeerList = WebLMServlet.getLicenseDirectory()
				+ peerFile.getName();

		ProductList pl = ProductList.getInstance();

		for (int i = 0; i < loadedLicenseFiles.size(); i++)
		{
			LicenseFile licenseFile = (LicenseFile) loadedLicenseFiles.get(i);
			Product product = licenseFile.getProduct();
			if ( product == null )
			{
				// A null or invalid product deletes its own license file and aborts. Products
				// added in earlier iterations stay in the list.
				licenseFile.delete();
				throw new WebLMException(INSTALL_FAILED_CODE,messages.getString("LICENSE_INSTALLATION_FAILED"));
			}

			try
			{
				product.validateLicense();
			}
			catch ( WebLMException exr )
			{
					licenseFile.delete();
					throw exr;
			}

			log.info("License file " + product.getLicenseFilePath() + ", "
						+ product.getVersion() + ", has been installed from "
						+ "host " + request.getRemoteHost() + "("
						+ request.getRemoteAddr() + ").");

			String licFileNewName = newPeerList;
			// Every product is given the same final path, and this happens before the rename below
			// actually moves the file.
			product.setPeerList(licFileNewName);// set qualified path to licfile
			pl.addProduct(product);


			try
			{
				if (product instanceof EnterpriseProduct)
				{
					EnterpriseProduct eProduct = (EnterpriseProduct)product;

					// These calls create or read the ELF data files. A failure is only logged and
					// does not stop the install.
					eProduct.getSystemConfig();
					
					eProduct.getUsageHistory();
				}
			}
			catch ( Exception e )
			{
				log.error("Exception creating/reading ELF data files : " + e.toString());
			}
			
			String productName = null;			
			try
			{
				// for now just the standard products are being considered for maintaining usage history
				boolean isStandardLicense =	WebLMUtils2.isStandardLicense(product);

				if(isStandardLicense)
				{
					productName = product.getName();
					log.debug("About to save peak usage history for product: " + productName);
				
					// Usage history is set up only for products that isStandardLicense accepts.
					product.initUsageHistory();
				}
			}
			catch (ConfigException e1)
			{
				log.error("Error in constructing UsageHistoryData for product : " + productName + " : " + e1.getMessage());
			}

			// If any product needs peer configuration, the message switches to the peer note.
			if (product.getLicenseServer().needsPeerConfiguration())
				message = "License file installed successfully. <br><font color=\"red\">NOTE: Peer servers need to be configured to complete installation.</font>";

		}
		
			boolean status = false;
		try
		{
			status = peerFile.renameTo(new File(newPeerList));
		}
		catch ( Exception mve )
		{
			log.errorWithCause(
				"WebLMLicenseFileInstall.installLicenseFile: "
				+ "Error in moving temporary license file to licenses folder.",
				mve);
		}
		// A failed move rolls back the whole file. Every loaded product is removed from the list
		// and its file deleted, then FILE_NOT_SAVED_CODE is thrown.
		if(!status)
		{
			for( int i = 0; i < loadedLicenseFiles.size(); ++i )
			{
				Product p = ((LicenseFile)loadedLicenseFiles.get(i)).getProduct();
				pl.removeProduct(p);
				LicenseFile lf = (LicenseFile)loadedLicenseFiles.get(i);
				lf.delete();
			}
			log.fatal("Failed to move License File " + peerFile.getName()
					+ "  from temp to license" + " directory after installation");
			throw new WebLMException(FILE_NOT_SAVED_CODE,messages.getString("LICENSE_FILE_CANNOT_BE_SAVED"));
		}

		if(message == null){
			message = "License file installed successfully.";
		}
		return message;
	}
	/**
	 * Moves the uploaded file into the over-install temp directory, whose path is joined to the
	 * file name directly. It throws NO_TEMP_DIR_CODE when that directory is unset and
	 * FILE_NOT_SAVED_CODE when the move fails, so it returns only true.
	 */
	public boolean moveToTempDirectory(File peerFile) throws WebLMException
	{
		boolean status = false;
		String tempDir = WebLMServerConfigMgr.getWebLMServerConfig().getOverInstallTempDirectory();
		if(tempDir==null){
			throw new WebLMException(NO_TEMP_DIR_CODE,messages.getString("OI_FAIL_NO_OI_TEMP_DIR"));
		}
		String newPeerList = tempDir+peerFile.getName();

		try
		{
			status = peerFile.renameTo(new File(newPeerList));
		}
		catch ( Exception mve )
		{
			log.errorWithCause(
				"WebLMLicenseFileInstall.installLicenseFile: "
				+ "Error in moving temporary license file to licenses folder.",
				mve);
		}
		if(!status)
		{
			throw new WebLMException(FILE_NOT_SAVED_CODE,messages.getString("LICENSE_FILE_CANNOT_BE_SAVED"));
		}
		return status;
	}

	/**
	 * Splits installed products by whether their getErrorMessage matches the first loaded
	 * product's. It returns null only for a null or empty input.
	 */
	private Vector getInstalledWithSameSid(Vector loadedLicenseFiles) throws WebLMException
	{
	

		if (loadedLicenseFiles != null && loadedLicenseFiles.size() > 0)
		{
			Vector installedwithSameSid = new Vector(); //to be returned
			Vector otherProducts = new Vector();
			String sid = ((LicenseFile) loadedLicenseFiles.get(0)).getProduct()
					.getErrorMessage();
			boolean isOverInstallationLicense = ((LicenseFile) loadedLicenseFiles.get(0)).getProduct().isOverInstalled();
			ProductList pl = ProductList.getInstance();
			Collection installedProducts = (pl.getProducts());
			for (Iterator iterator = installedProducts.iterator(); iterator
					.hasNext();)
			{
				
				Product oldLicense = (Product) iterator.next();
				if (oldLicense.getErrorMessage().equals(sid))
				{


					// An installed over-installed license may be replaced only by a file whose
					// first product is itself an over-installation license.
					if ((oldLicense.isOverInstalled())&& !isOverInstallationLicense  )
					{
						// an over-installed license can only be over-installed
						// by another over-installation license
						String errMsg = messages
								.getString("OI_FAIL_LLF_OVER_LAR");
						throw new WebLMException(OVER_LARGER_LICENSE_CODE, errMsg);
					}
					installedwithSameSid.add(oldLicense);
				}
				else
				{
					otherProducts.add(oldLicense);
				}
			}

			// A product name that is in the file but installed under a different value fails with
			// DIFFERENT_SID_CODE. The message carries both values.
			if (otherProducts.isEmpty() == false)
			{
				for (Iterator iterator = otherProducts.iterator(); iterator
						.hasNext();)
				{
					Product product = (Product) iterator.next();
					for (Iterator it = loadedLicenseFiles.iterator(); it
							.hasNext();)
					{
						LicenseFile licenseFile = (LicenseFile) it.next();
						if (product.getName().equals(
								licenseFile.getProduct().getName()))
						{
							String errMsg = MessageFormat.format(
									messages.getString("OI_FAIL_PRODUCT_SAME_NAME_DIFF_SID_FOUND"),
									new String[] {licenseFile.getProduct().getName(),product.getErrorMessage(),licenseFile.getProduct().getErrorMessage()});
							throw new WebLMException(DIFFERENT_SID_CODE, errMsg);
						}
					}
				}
			}
			return installedwithSameSid;
		}
		return null;
	}

	/**
	 * Products in the file whose names are not installed yet. Callers use this to delete only
	 * files this install added, so it must run before the new products join the list.
	 */
	private Vector getNewProducts(Vector loadedLicenseFiles)
	{
		Vector newProducts = new Vector();
		ProductList pl = ProductList.getInstance();
		for (Iterator i = loadedLicenseFiles.iterator(); i.hasNext();)
		{
			LicenseFile lFile = (LicenseFile) i.next();
			Product prodFromLicFile = lFile.getProduct();
			boolean prodInstalled = false;
			for (Iterator iterator = pl.getProducts().iterator(); iterator
					.hasNext();)
			{
				Product installedProd = (Product) iterator.next();
				if (installedProd.getName().equals(prodFromLicFile.getName()))
				{
					prodInstalled = true;
				}
			}
			if ( !prodInstalled )
				newProducts.add(prodFromLicFile);
		}
		return newProducts;
	}

	/**
	 * Puts the code and message in the session under the transient keys, then forwards to the
	 * warning page.
	 */
	private static void forwardWithResult( HttpServletRequest request,
                             HttpServletResponse response, int resultCode,
                             String resultMessage ) throws ServletException,
	    IOException
  {
      HttpSession session = request.getSession();

      session.setAttribute(resultCodeKey,new Integer(resultCode));
      session.setAttribute(resultMessageKey, resultMessage);

      RequestDispatcher rd = request
          .getRequestDispatcher("weblmoverinstallwarning.jsp");

      rd.forward(request, response);
  }
}
