/*
 * Describes one system's configuration record: its sid, name, IP address, allocation expiry,
 * per-feature usage entries and persistence. Most abstract methods have default aliases that only
 * forward to them. An implementer therefore supplies just the abstract methods, and every alias
 * stays consistent with its target. A dirty flag is written through setDirty and read through
 * isDirty.
 */
package com.jaltatia.weblm.service;

import java.util.Collection;
import java.util.HashMap;

public interface ConfigAccess {
	String getSid();
	default String getSystemId() { return getSid(); }
	String getName();
	default String getSystemName() { return getName(); }
	default String getLocalWebLMName() { return getName(); }
	String getIpAddress();
	default String getIpAddressText() { return getIpAddress(); }
	String getAllocationExpiration();
	default String getExpirationDate() { return getAllocationExpiration(); }
	void setDirty(boolean value);
	/**
	 * Writes the same flag as setDirty, so isDirty reports the value set here.
	 */
	default void setAllocationFlag(boolean value) { setDirty(value); }
	boolean isDirty();
	UsageInfo getFeature(String featureId);
	default UsageInfo getFeatureUsage(String featureId) { return getFeature(featureId); }
	default UsageInfo getUsageInfo(String featureId) { return getFeature(featureId); }
	HashMap getFeatureMap();
	default HashMap getUsageMap() { return getFeatureMap(); }
	Collection getFeatures();
	default Collection getUsageInfos() { return getFeatures(); }
	default Collection getUsageList() { return getFeatures(); }
	int getCurrentAllocationCount(String featureId);
	default int getAllocatedCount(String featureId) { return getCurrentAllocationCount(featureId); }
	default int getAllocationFor(String featureId) { return getCurrentAllocationCount(featureId); }
	int getFeatureValue(String featureId);
	default int getAllocation(String featureId) { return getFeatureValue(featureId); }
	String getCount();
	void setExpanded(boolean expanded);
	void submitChanges() throws Exception;
	/**
	 * Both persist and the no-argument save forward to submitChanges, so overriding submitChanges
	 * changes all three.
	 */
	default void persist() throws Exception { submitChanges(); }
	default void save() throws Exception { submitChanges(); }
	void saveToFile(boolean status) throws Exception;
	/**
	 * Unlike the no-argument save, this overload forwards to saveToFile and passes the status flag
	 * through unchanged.
	 */
	default void save(boolean status) throws Exception { saveToFile(status); }
	ScheduleRecord getAllocationStatus() throws WebLMException;
	default ScheduleRecord getScheduleRecord() throws WebLMException { return getAllocationStatus(); }
	SystemRequestList getUsageStatus() throws WebLMException;
	default SystemRequestList getStatusList() throws WebLMException { return getUsageStatus(); }
	default SystemRequestList getRequestHistory() throws WebLMException { return getUsageStatus(); }
	/**
	 * Every history and status alias here returns whatever getUsageStatus returns and throws the
	 * same WebLMException.
	 */
	default SystemRequestList getLastRequest() throws WebLMException { return getUsageStatus(); }
	void deleteSystem() throws ConfigException;
	void applyFeatureCounts();
}
