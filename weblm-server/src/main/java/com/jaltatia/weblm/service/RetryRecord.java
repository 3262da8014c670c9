package com.jaltatia.weblm.service;

import java.util.Date;

/**
 * Retry schedule for one system; addEntry takes both dates as strings and may fail with
 * ConfigException.
 */
public interface RetryRecord {
	
	/**
	 * 
	 * @return system id
	 */
	public String getSystemId();
	
	/**
	 * 
	 * @return retrySchedule Start date
	 */
	public Date getStartDate();
	
	/**
	 * 
	 * @return retry schedule type
	 */
	public String getType();
	
	/**
	 * 
	 * @return retry schedule end date
	 */
	public Date getEndDate();
	
	/**
	 * 
	 * @param status
	 * @param description
	 * @param date2
	 * @param date
	 */
	public void addEntry(String status, String description, String date2, String date) throws ConfigException;
}
