/*
 * Supplies a product's feature name, server host, URL, id and thread pool size, along with the
 * filesystem locations it uses: config, home, data, license, temp, backup, plugin and peer data.
 * Several locations are offered under two method names.
 */
package com.jaltatia.weblm.service;

public interface ProductInfo {
	String getFeatureName();
	String getValue2();
	String getProduct();
	String getConfigDir();
	String getConfigDirectory();
	String getHomeDir();
	String getHomeDirectory();
	String getRootPath();
	String getDataDir();
	String getDataDirectory();
	String getDataPath();
	String getPeriodicOperationFile();
	String getServerHost();
	String getServerUrl();
	String getServerId();
	String getThreadPoolSize();
	String getLicensesDirectory();
	String getLicenseDirectoryPath();
	String getTempFolder();
	String getTempDirectory();
	String getBaseDir();
	String getOverInstallTempDirectory();
	String getPluginFolder();
	String getBackupPath();
	String getPeerDataDirectory();
}
