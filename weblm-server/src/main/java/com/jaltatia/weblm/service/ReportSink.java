package com.jaltatia.weblm.service;

import org.w3c.dom.Element;

/**
 * Report sink stores report events.
 *
 */
public interface ReportSink {
	
	/**
	 * Writes report record and updates the appropriate statistics.
	 * 
	 * @param level    level of the message
	 * @param code     message code as integer to track counts of message codes
	 * @param name     name of the node
	 * @param value     value of the node
	 */
	public void writeRecord(int level, int code, String name, String value);
	
	/**
	 * Write the specified DOM element.
	 * 
	 * @param element     the element to append to the log
	 */
	public void writeElement(Element element);
	
	/**
	 * Commits any unwritten messages to the log.
	 * 
	 */
	public void flush();
	
	/**
	 * Returns total counts of all reports.
	 * 
	 * @return  count
	 */
	public int getCount();
	
	/**
	 * Returns status code.
	 * 
	 * @return  status code
	 */
	public int getStatusCode();

	/**
	 * Returns name of the parent report.
	 * 
	 * @return  name
	 */
	public String getName();

	/**
	 * Returns label of the parent report.
	 * 
	 * @return  text
	 */
	public String getLabel();
	
	/**
	 * Sets status code.
	 * 
	 * @param code new status code
	 */
	public void setCode(int code);

	/**
	 * Sets status level.
	 * 
	 * @param level  status level
	 */
	public void setLevel(int level);

	/**
	 * Sets label.
	 * 
	 * @param label  text
	 */
	public void setText(String label);
	
	/**
	 * Sets report value.
	 * 
	 * @param text  value text
	 */
	public void setValue(String text);

}
