package com.jaltatia.weblm.signature;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import com.jaltatia.weblm.logging.ServerLogger;

/**
 * This class is used to sign allocation license files with the allocation
 * private key of the master WebLM. The signature is a digital signature of
 * the lines of the file that precede the signature line, the lines that
 * <code>license.SignatureVerifier</code> checks with the allocation key.
 */

public class SignatureGenerator
{
    /** 
     * Tag used in license file to indicate signature.
     */
    private static final String SIGNATURE_TAG = "<Signature>";

    /**
     * Private key for signing allocation license files
     * (DER-encoded PKCS#8 RSA private key, placeholder value).
     */
   	byte allocationPrivateKey[] = {(byte)0x00};

    /**
     * Signs the lines of the file that precede the signature line.
     * @param licenseFile File to be signed.
     * @return Signature as a hexadecimal string, two digits a byte.
     * @throws Exception if the private key cannot be built or the file
     *     cannot be read or signed.
     */
    public String generateSignature(File licenseFile) throws Exception
    {
        BufferedReader reader = null;

        try
        {
            // Initialize a signature object for signing.
            Signature sig = Signature.getInstance("SHA1withRSA");

            // Generate the private key to be used for signing from the byte array.
            PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(allocationPrivateKey);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PrivateKey privKey = keyFactory.generatePrivate(privKeySpec);

            // Initialize the signature object with private key to sign.
            sig.initSign(privKey);

            // Open the license file and update the signature object with its content.
            reader = new BufferedReader(new FileReader(licenseFile));
            
            String line = null;
            // Reading stops at the first line containing the tag, so that line and everything
            // after it are not signed. readLine drops line endings, so they do not affect the
            // signature. getBytes uses the platform charset, so signer and verifier must agree on
            // it for non-ASCII text.
            while ((line = reader.readLine()) != null &&
                line.indexOf(SIGNATURE_TAG) < 0)
            {
                // Update the signature object with the file content.
                sig.update(line.getBytes());
            }

            // Encode the signature as a hexadecimal string.
            byte[] signature = sig.sign();
            StringBuffer signatureText = new StringBuffer();
            for (int index = 0; index < signature.length; index++)
            {
                // OR with 0x100 forces three hex digits and substring(1) drops the leading 1.
                // Example: 0x0a becomes 10a, then 0a, so every byte gives two digits.
                signatureText.append(Integer.toHexString((signature[index] & 0xff) | 0x100).substring(1));
            }
            return signatureText.toString();
        }
        finally
        {
        	// Close the file reader to release the file handler.
        	if(null != reader)
        	{
        		// A close failure is only logged, so it never replaces the returned signature or
        		// an exception from the try.
        		try
        		{
        			reader.close();
        		}
        		catch(IOException e)
        		{
        			ServerLogger.getInstance().log("Could not close file reader. Error: " + e.getMessage());
        		}
        	}
        }
    }
}
