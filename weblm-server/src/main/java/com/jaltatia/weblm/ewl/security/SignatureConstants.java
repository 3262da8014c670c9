package com.jaltatia.weblm.ewl.security;

/**
 * SignatureConstants interface: Signature related constants, package-private.
 * 
 */
interface SignatureConstants 
{
	/** key algorithm. */
	public final static String keyAlgorithm = "RSA";

	/** Signature algorithm */
	public final static String signatureAlgorithm = "SHA1withRSA";

	/** the empty signature element. */
	public final static String emptySignatureTag = "<" + "Signature" + "/" + ">";

	/** the signature opening tag. */
	public final static String signatureOpenTag = "<" + "Signature" + ">";

	/** the signature closing tag. */
	public final static String signatureCloseTag = "<" + "/" + "Signature" + ">";

	/** the signature element name */
	public final static String signatureElementName = "Signature";
}
