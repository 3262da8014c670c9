/*
 * Groups shared string labels in an interface, where every field is implicitly public static
 * final, so implementers and importers see them as plain constants.
 */
package com.jaltatia.weblm.service;

public interface ReportConstants {
	public static final String value2 = "Value2";
	public static final String enterprise = "Enterprise";
	public static final String application = "Application";
	public static final String feature = "Feature";
	public static final String success = "Success";
	public static final String status = "Status";
	/**
	 * Holds the text "1", not a number, so callers must compare it with equals or parse it first.
	 */
	public static final String one = "1";
	public static final String name = "Name";
	public static final String type = "Type";
	public static final String value1 = "Value1";
	/**
	 * Contains a space, unlike the other labels, so it cannot serve as an XML element or attribute
	 * name.
	 */
	public static final String displayName = "Display Name";
	public static final String failed = "Failed";
	public static final String system = "System";
	public static final String allocation = "Allocation";
	public static final String module = "Module";
	public static final String licenses = "Licenses";
	
	public static final String product = "Product";
	public static final String licenseAllocation = "LicenseAllocation";
	public static final String usageQuery = "UsageQuery";
}
