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
}
