package com.jaltatia.weblm.service;

/**
 * Represents the current configuration for the desired status of the job, providing operations
 * for retrieving and modifying the history of past operations
 *
 */
public interface StatusRecord {

	/**
	 * Gets the description of the job
	 * 
	 * @return current description of job
	 */
	public String getDescription();
	
	
	/**
	 * Gets the minute caption of the job
	 * 
	 * @return current minute caption of job
	 */
	public String getMinute();	

	/**
	 * Sets the current scheduled day / time for the current job
	 * 
	 * @param day the day to schedule the job
	 * @param hour the hour to schedule the job
	 * @throws ConfigException upon an error condition
	 */
	public void setDayAndHour(String day, String hour) throws ConfigException;

	/**
	 * Gets the name of the job
	 * 
	 * @return current name of job
	 */
	public String getName();
	
	/**
	 * Gets the scheduled day of the job
	 * 
	 * @return current day to run job
	 */
	public String getDay();
	 
	/**
	 * Gets the scheduled hour of the job
	 * 
	 * @return current hour to run job
	 */
	public String getHour();
	
	/**
	 * Sets the day and time of the latest execution result
	 * 
	 * @param day the day the job is last executed
	 * @param time the time the job executed last time
	 * @param status the message describing status after execution
	 * @throws ConfigException upon an error condition
	 */
	public void setResult(String day, String time, String status) throws ConfigException;
	
	/**
	 * Gets the status of the latest result
	 * 
	 * @return current status message
	 */
	public String getStatus();

	/**
	 * Gets the alternate attempt scheduled day of the job
	 * 
	 * @return current day to run job
	 */
	public String getAlternateDay();
	 
	/**
	 * Gets the alternate attempt scheduled hour of the job
	 * 
	 * @return current hour to run job
	 */
	public String getAlternateHour();	

	/**
	 * Sets the day and time of the latest alternate execution result
	 * 
	 * @param day the day the job is last executed
	 * @param time the time the job executed last time
	 * @param status the message describing status after execution
	 * @throws ConfigException upon an error condition
	 */
	public void setAlternateResult(String day, String time, String status) throws ConfigException;

}
