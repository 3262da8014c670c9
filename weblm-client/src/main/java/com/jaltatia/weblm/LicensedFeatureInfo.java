package com.jaltatia.weblm;

/**
 * A class to pair a <code>LicensedFeature</code> with the name of its product.
 * It is the element managed by the <code>LicensedFeatureInfoManager</code>.
 * @see LicensedFeatureInfoManager
 */
public class LicensedFeatureInfo {
	private String productName = null;
	private LicensedFeature feature = null;

	/**
	 * The product name is kept apart from the feature's own productName. Neither argument is
	 * checked for null.
	 */
	LicensedFeatureInfo(String productName, LicensedFeature feature)
	{
		this.productName = productName;
		this.feature = feature;
	}

	/**
	 * Returns the product name
	 * @return productName The product name
	 */
	public String getProductName() {
		return productName;
	}

	/**
	 * Returns the licensed feature
	 * @return feature The <code>LicensedFeature</code> object
	 */
	public LicensedFeature getFeature() {
		return feature;
	}
}
