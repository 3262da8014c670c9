package com.jaltatia.weblm.ewl.security;

/**
 * SignatureAuthenticator: Signs bytes for the licensing library during validation
 * 
 */
public class SignatureAuthenticator implements IWebLMAuthenticator 
{
	/** digital signer instance. */
	private WebLMSignature signer = null;

	/**
	 * SignatureAuthenticator: constructor.
	 */
	public SignatureAuthenticator() 
	{
		// Fetched once here and reused by every authenticate call on this instance.
		signer = WebLMSignature.getInstance();
	}

	/**
	 * authenticate signs the given XML bytes.
	 * 
	 * @param buffer bytes out of the buffer, that are XML.
	 */
	public byte[] authenticate(byte[] buffer) 
	{
		return signer.signBytes(buffer);
	}
}
