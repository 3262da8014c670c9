package com.jaltatia.weblm.ewl.security;

import java.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.jar.JarEntry;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.jaltatia.weblm.config.XMLParser;
import com.jaltatia.weblm.logging.AppLogger;

/**
 * The WebLMSignature class provides methods for signing and verifying jar content
 * secured with a self-signed certificate. It also provides methods for signing and verifying
 * license and allocation records.
 * 
 * It is a singleton class. A user should create an object by making a call to 
 * WebLMSignature.getInstance().
 *  
 * The primary interface consists of two methods - signBytes() and verifyBytes(). 
 */
public final class WebLMSignature
		implements SignatureConstants
{
	
	/** Byte equivalent of the DER encoded Public key for verifying the jar */
	private static byte[] publicKeyBytes = { (byte)0x00 };
	
	/** Byte equivalent of the DER encoded private key for signing the jar */
	private static byte[] privateKeyBytes = { (byte)0x00 };
		
	/** Byte equivalent of the DER encoded Public key for verifying a record */
	public static final byte[] recordPublicKeyBytes = { (byte)0x00 };
	
	/** Byte equivalent of the DER encoded private key for signing a record */
	private static byte[] recordPrivateKeyBytes = { (byte)0x00 };
		
	/** The public key for verifying jar content */
	private static PublicKey jarPublicKey = null;
	
	/** The private key for signing jar content */
	private static PrivateKey jarPrivateKey = null;
	
	/** The public key for verifying record */
	private static PublicKey recordPublicKey = null;
	
	/** The private key for signing record */
	private static PrivateKey recordPrivateKey = null;
	
	/**
	 * Created lazily by getInstance on its first call.
	 */
	private static WebLMSignature instance = null;
	
	/** The XMLParser needed to validate record signatures */
	private static XMLParser recordParser = null;
	
	private AppLogger log = null;
	
	/**
	 * Default constructor
	 */
	private WebLMSignature( )
	{
		//  Create the logger.
		log = AppLogger.getLogger("WebLM");
	
		// recordParser is static but assigned here, so each new instance replaces it.
		recordParser = new XMLParser();
		
		KeyFactory keyFactory				= null;
		
		// If any key fails to build, the error is logged and that key and every key after it stay
		// null. Later signing or verifying with a null key fails inside those methods' own catch
		// blocks.
		try {
			keyFactory = KeyFactory.getInstance("RSA");
			X509EncodedKeySpec jarPublicKeySpec = new X509EncodedKeySpec(publicKeyBytes);
			jarPublicKey = keyFactory.generatePublic(jarPublicKeySpec);
			PKCS8EncodedKeySpec jarPrivateKeySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
			jarPrivateKey = keyFactory.generatePrivate(jarPrivateKeySpec);
			
			X509EncodedKeySpec recordPublicKeySpec = new X509EncodedKeySpec(recordPublicKeyBytes);
			recordPublicKey = keyFactory.generatePublic(recordPublicKeySpec);
			PKCS8EncodedKeySpec recordPrivateKeySpec = new PKCS8EncodedKeySpec(recordPrivateKeyBytes);
			recordPrivateKey = keyFactory.generatePrivate(recordPrivateKeySpec);
			
		} catch (Exception exp){
			log.error( "Error initializing - " + exp.getMessage()  );
			exp.printStackTrace();
		}
	} //WebLMSignature()
	
	public static WebLMSignature getInstance() {
		if (instance == null) {
			instance = new WebLMSignature();
		}
		return instance;
	}
	
	/**
	 * This method, given a jar entry, tests whether it is signed with
	 * the self-signed certificate the product is packaged with.
	 * 
	 * @param jarEntry	
	 * 			A jar entry to verify
	 * 
	 * @return			whether the supplied jar entry is signed with the jar private key
	 * 
	 */
	boolean verifyJarEntry(JarEntry jarEntry)
	{	
		// A null entry is a caller error and throws, while an unsigned entry only returns false.
		if (jarEntry == null) {
			throw new IllegalArgumentException("Invalid jar entry for verification");
		}
			
		log.debug("Verifying: " + jarEntry.getName() );
			   
		String name					= jarEntry.getName();
		Certificate []certificates	= jarEntry.getCertificates();
		
		if (certificates == null || certificates.length == 0) {
			log.debug("Not signed: " + name);
			return false;
		}
				
		try {
			// Only the last certificate in the chain is checked against the jar public key; verify
			// throws on a mismatch, which yields false.
			certificates[certificates.length-1].verify(jarPublicKey);
			log.debug("Verified: " + jarEntry.getName());
			return true;
		}
		catch (Exception exp) {
			log.error ("Error verifying jar - " + exp.getMessage() );
			exp.printStackTrace();
			return false;
		}
	} //verifyJarEntry()
	
	/**
	 * This method takes in an array of unsigned bytes and returns true if
	 * they are signed with the private key.
	 * 
	 * @param unsigned	The unsigned bytes to verify
	 * @param signed	The signed bytes to use for verification of unsigned bytes
	 * 
	 * @return 			true if the array of bytes were signed with the jar private key
	 * 
	 */
	boolean verifyBytes(byte[] unsigned, byte[] signed)
	{
		// Verifies against the jar public key, not the record key.
		if (unsigned == null) {
			throw new IllegalArgumentException("Unsigned bytes missing for verification");
		}
		
		if (signed == null) {
			throw new IllegalArgumentException("Signed bytes missing for verification");
		}
		
		Signature verifier = null;
		 
		try {
			verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(jarPublicKey);
			verifier.update( unsigned, 0, unsigned.length );
			boolean bRet = verifier.verify(signed);
			return bRet;
		} catch (Exception exp) {
			log.error( "Error verifying bytes - " + exp.getMessage() );
			exp.printStackTrace();
			return false;
		}	
	}//verifyBytes()
		
	/**
	 * This method returns signed bytes from the supplied unsigned bytes
	 * 
	 * @param unsignedBytes		The unsigned bytes to sign
	 * 
	 * @return					The signed bytes
	 */
	byte []signBytes(byte[] unsignedBytes)
	{	
		// Returns null on any failure, whatever the log text says.
		if (unsignedBytes == null) {
			throw new IllegalArgumentException("Unsigned bytes missing for signing");
		}
		
		Signature signer			= null;
		byte [] signedBytes	= null;
		
		try {
			signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(jarPrivateKey);
			signer.update(unsignedBytes, 0, unsignedBytes.length);
			signedBytes = signer.sign();
		} catch (Exception exp) {
			log.info( "Algorithm not found - " + exp.getMessage() );
			exp.printStackTrace();
		}
				
		return signedBytes;
		
	}//signBytes()
	
	/**
	 * This method is used to sign a record document and write it to the supplied file.
	 * 
	 * @param doc		The document to sign
	 * @param signedFile	The file to write the signed document to
	 * @param dtdFile	The name of the DTD file
	 * 
	 * @return			true if the signing succeeded and 
	 * 					the signed result was written out
	 */
	public boolean signRecord(Document doc, File signedFile, String dtdFile)
	{
		if (doc == null) {
			throw new IllegalArgumentException("Invalid document specified for record signing");
		}
		
		if (signedFile == null) {
			throw new IllegalArgumentException("Invalid record file specified for record signing");
		}
		
		BufferedReader reader	= null;
		
		try {
			
			// The document is written first so the signature covers the file's own text. Each line
			// before the empty <Signature/> tag is signed without its line terminator, so LF and
			// CRLF files give the same signature.
			XMLParser.writeDocument(doc, signedFile, dtdFile);

			// Create a signature instance with the private key
			Signature signer	= Signature.getInstance("SHA1withRSA");
			signer.initSign(recordPrivateKey);
			
			String line = null;
			reader	= new BufferedReader(new FileReader(signedFile));
			while ((line = reader.readLine()) != null) {
				if (line.indexOf("<Signature/>") >= 0) {
					break;
				}
				
				signer.update(line.getBytes());
			}
		
			reader.close();
			
			// The placeholder must start at column 0. An indented tag makes signing fail, and
			// verifyRecord applies the same rule.
			if (line == null || line.indexOf("<Signature/>") != 0) {
				log.error("No <Signature/> tag in " + signedFile.getAbsolutePath());
				return false;
			}
			
			byte []bytesToEncode = signer.sign();
			NodeList sigNodes   = doc.getElementsByTagName("Signature");
			// Exactly one Signature element is required. Zero elements also take this branch,
			// despite the log text.
			if (sigNodes.getLength() != 1) {
				log.error("Multiple signature nodes found - " + sigNodes.getLength());
				return false;
			}
			
			Element sigElement = (Element)sigNodes.item(0);
			sigElement.appendChild(doc.createTextNode(Base64.getEncoder().encodeToString(bytesToEncode)));
	
			// The file is rewritten with the Base64 signature text inside the Signature element,
			// so verification later stops at the non-empty <Signature> tag.
			XMLParser.writeDocument(doc, signedFile, dtdFile);
					
			return true;
		} catch (Exception exp) {
			log.error("Error signing records - " + exp.getMessage());
		}
	
		return false;
	}//signRecord()
	
	/**
	 * This method is used to verify a document stored as "signedFile" is signed with the 
	 * private key.
	 * 
	 * @param signedFile	The file containing the signed document
	 * 
	 * @return		true if the file was signed with the private key
	 */
	public boolean verifyRecord(File signedFile)
	{	
		try {
			// Parsing first rejects files that are not well-formed before any signature work is
			// done.
			Document doc = recordParser.parseFile(signedFile);
			if (doc == null) {
				return false;
			}
			
			// Create a signature instance with the public key
			Signature verifier	= Signature.getInstance("SHA1withRSA");
			verifier.initVerify(recordPublicKey);
			
			String line = null;
			BufferedReader reader = new BufferedReader(new FileReader(signedFile));
			// Must read the same lines as signRecord: everything before the line that starts with
			// <Signature>, without line terminators.
			while ((line = reader.readLine()) != null) {
				if (line.indexOf("<Signature>") >= 0) {
					break;
				}
				
				verifier.update(line.getBytes());
			
			}
			
			reader.close();
			
			if (line == null || line.indexOf("<Signature>") != 0) {
				return false;
			}
			
			NodeList sigNodes   = doc.getElementsByTagName("Signature");
			if (sigNodes.getLength() != 1) {
				log.error("Multiple signature nodes found - " + sigNodes.getLength());
				return false;
			}
			
			Element sigElement = (Element)sigNodes.item(0);
			// The Signature element's text is Base64-decoded and checked against the record public
			// key.
			return verifier.verify(Base64.getDecoder().decode(XMLParser.getTextValue(sigElement)));
		} catch (Exception exp) {
			log.error("Error verifying record - " + exp.getMessage());
		}
		
		return false;
	}//verifyRecord()
	
	/**
	 * @param args		command line arguments
	 */
	public static void main(String args[]) {
		// Signs the first file's document into the second file using the DTD name, then verifies
		// the result it just wrote.
		if (args.length < 3) {
			System.out.println("Usage: java WebLMSignature " +
					"<unsigned record file path> <signed record file path> <record dtd file name>");
			return;
		}
			
		// Create the unsigned record file object
		File f = new File(args[0]);
		XMLParser parser = new XMLParser();
	
		Document doc = parser.parseFile(f);
		f = new File(args[1]);	// Create the signed record file object
		// Instantiate a WebLMSignature object
		WebLMSignature signature = WebLMSignature.getInstance();
		if (signature.signRecord(doc, f, args[2])) {
			System.out.println("Signed the allocation record");
			if (signature.verifyRecord(f)) {
				System.out.println("Verified the allocation record");
			} else {
				System.out.println("Verification failed for the allocation record");
			}
		} else {
			System.out.println("Unable to sign the allocation record");
		}
	}

}
