package com.jaltatia.weblm;

/**
 * An utility class to keep the status of an individual feature, while all the
 * features of a product are acquired.
 * @see LicenseManager#acquireAll(String)
 */
public class AcquireAllStatus extends LicensedFeatureInfo {
	/**
	 * Number of licenses the acquireAll reply gave for this feature, taken from the integer value
	 * of the feature's reply key.
	 */
	private int acquiredCount = 0;

	AcquireAllStatus(String productName, LicensedFeature feature, int acquiredCount)
	{
		super(productName, feature);
		this.acquiredCount = acquiredCount;
	}

	/**
	 * Returns the number of licenses acquired for the feature.
	 * @return acquiredCount The acquired count
	 */
	public int getAcquiredCount() {
		return acquiredCount;
	}
}
