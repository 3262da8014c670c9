package com.jaltatia.weblm;

/**
 * An utility class to keep the status of all the features that are acquired
 * by <code>LicenseManager.acquireAll(String)</code>.
 * It registers the <code>AcquireAllStatus</code> objects.
 * @see AcquireAllStatus
 */
public class AcquireAllStatusManager extends LicensedFeatureInfoManager {

	/**
	 * Returns the total number of registered <code>AcquireAllStatus</code>
	 * objects.
	 * @return Total number of <code>AcquireAllStatus</code> objects
	 */
	public int getTotalNumberOfAcquiredFeatureObjects() {
		// Each AcquireAllStatus is registered as one feature, so this is the same number as
		// getTotalNumberOfFeatures.
		return getTotalNumberOfFeatures();
	}
}
