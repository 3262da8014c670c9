package com.jaltatia.weblm.signature;

import com.jaltatia.weblm.service.WebLMException;

import java.io.File;

/**
 * Signs allocation license files with the allocation private key of the
 * master WebLM. This installation does not hold that key, so every signing is
 * refused.
 */
public class SignatureGenerator
{
	public String generateSignature(File licenseFile) throws Exception
	{
		throw new WebLMException(-700,
			"The allocation private key is not available: " +
			licenseFile.getName() + " cannot be signed.");
	}
}
