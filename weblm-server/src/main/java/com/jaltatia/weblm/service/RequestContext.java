package com.jaltatia.weblm.service;

/**
 * Represents the user context for an enqueued spooled request.
 *
 */
public interface RequestContext {

	/**
	 * Gets the unique key for this request
	 */
	public String getKey();

	/**
	 * Gets the title of the job
	 * 
	 * @return current title of job
	 */
	public String getTitle();
	/**
	 * Default alias: product data is the job title, so an override of getTitle changes both unless
	 * this is also overridden.
	 */
	default String getProductData() { return getTitle(); }

	/**
	 * Gets the description of the job
	 * 
	 * @return current description of job
	 */
	public String getDescription();
	
	/**
	 * Sets the description of the job
	 * 
	 * @param desc  new description of job
	 */
	public void setDescription(String desc);

	/**
	 * Gets the owner of the job
	 * 
	 * @return current owner of job
	 */
	public String getOwner();
	 
	/**
	 * Sets the owner of the job
	 * 
	 * @param newOwner  new owner
	 */
	public void setOwner(String newOwner);
	 
	/**
	 * Gets the status of the job
	 * 
	 * @return current status of job
	 */
	public String getStatus();
	 
	/**
	 * Sets the current status of the job
	 * 
	 * @param status the new status for job
	 */
	public void setStatus(String status);
	 
	/**
	 * Gets the schedule manager for the context
	 * 
	 * @return schedule history with support for crud
	 */
	public ConfigOperations getSchedule();
	
	/**
	 * Gets the result manager for the context
	 * 
	 * @return results helper with support for crud
	 */
	public StatusRecord getResult();
	
	/**
	 * Gets the configuration manager for the context
	 * 
	 * @return configuration helper with support for crud
	 */
	public ScheduleRecord getConfig();

	/**
	 * Commits the request state
	 * 
	 * @throws ConfigException for backend errors
	 */
	public void commit() throws ConfigException;
	
	/**
	 * Tells whether the job is enabled
	 * 
	 * @return true when the job is enabled
	 */
	public boolean isEnabled();
	/**
	 * Default alias: a job counts as configured exactly when it is enabled.
	 */
	default boolean isConfigured() { return isEnabled(); }
	
}
