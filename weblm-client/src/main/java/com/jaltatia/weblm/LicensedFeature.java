package com.jaltatia.weblm;

import java.util.Date;

/**
 * A class to provide the feature related information.
 * It is returned by the <code>LicenseManager</code> and holds the information
 * sent by the WebLM server about a licensed feature of a product, such as
 * name, display name, value, expiration date and whether it is counted.
 * @see LicenseManager#getFeature(String, String)
 */
public class LicensedFeature {
	String name;
	String productName;
	String productId;
	String releaseNumber;
	String displayName;
	String value;
	/**
	 * Stays false unless setIsCounted is called, so the manager counts a feature as uncounted
	 * until the server data marks it counted.
	 */
	boolean isCounted = false;
	Date expirationDate;
	LicenseManager lm;

	/**
	 * Returns the feature name
	 * @return name The feature name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the name of the product of this feature
	 * @return productName The product name
	 */
	public String getProductName() {
		return productName;
	}

	/**
	 * Returns the product id of a Type III feature
	 * @return productId The product id, or null if the feature is not a Type III feature
	 */
	public String getProductId() {
		return productId;
	}

	/**
	 * Returns the release number of a Type III feature
	 * @return releaseNumber The release number, or null if the feature is not a Type III feature
	 */
	public String getReleaseNumber() {
		return releaseNumber;
	}

	/**
	 * Returns the feature display name
	 * @return displayName The feature display name
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Returns the feature value
	 * @return value The feature value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Returns whether the licenses of this feature are counted
	 * @return true if the feature is counted, false otherwise
	 */
	public boolean isCounted() {
		return isCounted;
	}

	/**
	 * Returns the expiration date of the feature
	 * @return expirationDate The expiration date (2399/12/31 for a permanent license)
	 */
	public Date getExpirationDate() {
		return expirationDate;
	}

	/**
	 * Only the product name, feature name and manager are set here. Value, display name and
	 * expiration date stay null until the package-private setters fill them in.
	 */
	LicensedFeature(String productName, String featureName, LicenseManager lm)
	{
		this.productName = productName;
		this.name = featureName;
		this.lm = lm;
	}

	/**
	 * Type III form. It delegates to the three-argument constructor for the common fields. Product
	 * id and release number are set only here and stay null otherwise.
	 */
	LicensedFeature(String productName, String featureName, String productId,
			String releaseNumber, LicenseManager lm)
	{
		this(productName, featureName, lm);
		this.productId = productId;
		this.releaseNumber = releaseNumber;
	}

	void setValue(String value) {
		this.value = value;
	}

	void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	void setIsCounted(boolean isCounted) {
		this.isCounted = isCounted;
	}

	/**
	 * Stores the given Date reference, and getExpirationDate returns that same object.
	 */
	void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}
}
