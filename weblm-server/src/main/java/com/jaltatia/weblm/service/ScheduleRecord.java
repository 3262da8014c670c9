/*
 * Read access to a schedule record's ids, description, recipient, type, schedule and date range,
 * plus addEntry to record a result; the default methods return getDescription, getStartDate,
 * getEndDate or getSchedule unchanged.
 */
package com.jaltatia.weblm.service;

import java.util.Date;

public interface ScheduleRecord {
	public String getModuleId();
	public String getDescription();
	public String getRecipient();
	public String getSystemId();
	public String getType();
	public void addEntry(String status, String description, String date2, String date) throws ConfigException;
	public Date getStartDate();
	public Date getEndDate();
	public String getSchedule();
	default String getStatus() { return getDescription(); }
	default String getDisplayName() { return getDescription(); }
	default Date getLastContacted() { return getStartDate(); }
	default Date getLastSuccess() { return getEndDate(); }
	default String getErrorDetail() { return getSchedule(); }
}
