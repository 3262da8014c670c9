package com.jaltatia.weblm.license;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import com.jaltatia.weblm.logging.ServerLogger;

/**
 * This class is used to verify the signature of the license file. The
 * signature is a digital signature of the lines of the file that precede
 * the signature line, made with a private key. This class is used to check
 * that signature using a public key. The signature line in the file has the
 * following format:
 * 
 * <Signature>6a2e41585d7d4ff091dd6d12c9930f407d1daa011f646880d12f38</Signature>
 * 
 * The signature line must start with the tag; lines after it are not
 * covered by the signature.
 */

public class SignatureVerifier 
{
    /** 
     * The file to be verified.
     */
    private File file;

    /** 
     * Tag used in license file to indicate signature.
     */
    private static final String SIGNATURE_TAG = "<Signature>";

    /**
     * Default key for verifying the license file signature
     * (DER-encoded RSA public key, placeholder value).
     */
   	byte defaultKey[] = {(byte)0x00};

    /**
     * Signature verfication key for allocation
     * (DER-encoded RSA public key, placeholder value).
     */
   	byte allocationKey[] = {(byte)0x00};


	/**
	 * Signature algorithm for license signing and verification.
	 */
    byte[] signatureAlgorithm = {(byte)0x53, (byte)0x48, (byte)0x41, (byte)0x31,
								 (byte)0x77, (byte)0x69, (byte)0x74, (byte)0x68,
								 (byte)0x52, (byte)0x53, (byte)0x41};
    
    /**
     * Key algorithm for license signature verification.
     */
	byte[] keyAlgorithm = {(byte)0x52, (byte)0x53, (byte)0x41};
							 
    
    /**
     * Constructs a signature verifier for the given file.
     * @param filename Name of file to be verified.
     */
    public SignatureVerifier(String filename)
    {
        // The file is not checked here. A missing or unreadable file shows up only in verify,
        // which logs it and returns false.
        file = new File(filename);
    }

    /**
     * Constructs a signature verifier.
     * @param file File to be verified.
     */
    public SignatureVerifier(File file)
    {
        this.file = file;
    }

    /**
     * Checks the signature of the file.
     * @param signatureToVerify Signature as a hexadecimal string.
     * @param licenseFileName "allocation" to use the allocation key, any
     *     other value to use the default key.
     * @return True if the signature of the file is valid, false otherwise.
     */
    public boolean verify(String signatureToVerify, String licenseFileName)
    {
        // Any failure in this method returns false: unknown algorithm, bad key bytes, missing
        // file, malformed or null hex. The cause is logged only through ServerLogger.
        BufferedReader reader = null;

        try
        {
            // Initialize a signature object for signature verification.
            Signature sig = Signature.getInstance(new String(signatureAlgorithm));
            
            // Select the correct key.
            byte[] selectedKey = selectKey(licenseFileName);
           
            // Generate the public key to be used for signature verification 
            // from the byte array.
            X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(selectedKey);
            // The key bytes must be an X.509 encoded public key. Otherwise generatePublic throws
            // and verify returns false.
            KeyFactory keyFactory = KeyFactory.getInstance(new String(keyAlgorithm));
            PublicKey pubKey = keyFactory.generatePublic(pubKeySpec);

            // Initialize the signature object with public key to verify.
            sig.initVerify(pubKey);
            
            // Open the license file and update the signature object with its content.
            reader = new BufferedReader(new FileReader(file));
            
            String line = null;
            // The signed data is each line before the tag line, without its line terminator. Lines
            // are encoded with the platform default charset, so the signer must join and encode
            // lines the same way.
            while ((line = reader.readLine()) != null &&
                line.indexOf(SIGNATURE_TAG) < 0)
            {
                // Update the signature object with the file content.
                sig.update(line.getBytes());
            }
            
            // If no signature line was found.
            if (line == null)
            {
            	// End of file reached with no line containing the tag.
            	return false;
            }
            
            // Invalid synatx for the license file.
            if (line.indexOf(SIGNATURE_TAG) != 0)
            {
            	// The loop stops at the first line containing the tag anywhere. That line must
            	// begin with the tag, or the file is rejected.
            	return false;
            }

            // Decode the hexadecimal signature and store it in a byte array.
            int length = signatureToVerify.length()/2;
            // Each byte takes two hex digits. With an odd length the last digit is ignored.
            byte[] signature = new byte[length];
            for (int index = 0; index < length; index++)
            {
                // For example, "6a2e" gives length 2 and the bytes 0x6a, 0x2e. "ff" parses to 255
                // and casts to -1. A non-hex digit throws NumberFormatException, which ends in
                // false.
                signature[index] = (byte) Integer.parseInt(signatureToVerify.substring((index*2),
                        (index*2)+2), 16);
            }

            // Verify the signature
            return sig.verify(signature);
        }
        catch (Exception e)
        {
            ServerLogger.getInstance().log("Could not verify signature in " +
                file.getName() + ": " + e.getMessage());
            return false;
           
        }
        finally
        {
        	// Close the file reader to release the file handler.
        	if(null != reader)
        	{
        		try
        		{
        			reader.close();
        		}
        		catch(IOException e)
        		{
        			ServerLogger.getInstance().log("Could not close file reader. Error: " + e.getMessage());
            		e.printStackTrace();
        		}
        		
        		reader = null;
        	}
        }
    }

    /**
     * Selects <code>allocationKey</code> when the given name is
     * "allocation", else selects <code>defaultKey</code>.
     * @param licenseFileName name of the license file currently being worked upon.
     * @return byte[] <code>allocationKey</code> or <code>defaultKey</code>.
     */
    private byte[] selectKey(String licenseFileName)
    {
    	byte[] selectedKey = null;
    	
    	// The match ignores case, so "Allocation" also selects the allocation key. Any other name,
    	// including null, gets the default key.
    	if("allocation".equalsIgnoreCase(licenseFileName))
    	{
    		selectedKey = allocationKey;
    	}
    	else
    	{
    		selectedKey = defaultKey;
    	}
    	
    	return selectedKey;
    }
}
