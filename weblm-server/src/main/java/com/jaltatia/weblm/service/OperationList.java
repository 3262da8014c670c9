/*
 * Extends ScheduleRecord with an ordered list of ApplicationUsage operations, a status, and last
 * query and success dates.
 */
package com.jaltatia.weblm.service;

import java.util.Date;
import java.util.LinkedList;

public interface OperationList extends ScheduleRecord {
	LinkedList getOperations();
	void addOperation(UsageManager.ApplicationUsage current);
	boolean isEmpty();
	String getStatus();
	Date getLastQueryDate();
	Date getLastSuccessDate();
}
