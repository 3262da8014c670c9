package com.jaltatia.weblm.service;

import java.util.Collection;
import java.util.HashMap;

/**
 * Usage of one application: its features and its usage query status.
 */
public interface Application {
	String getName();
	Collection getFeatures();
	OperationStatus getFeature(String featureId);
	HashMap getFeatureMap();
	/**
	 * save and clearUsage may fail with ConfigException. clear declares no checked exception.
	 */
	void save() throws ConfigException;
	void clear();
	void clearUsage() throws ConfigException;
	OperationList getOperation() throws WebLMException;
	ScheduleRecord getSchedules() throws WebLMException;
}
