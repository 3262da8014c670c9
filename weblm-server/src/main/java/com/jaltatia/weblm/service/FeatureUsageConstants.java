package com.jaltatia.weblm.service;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This interface defines and holds constants used in processing the feature
 * usage data stored in/retrieved from the XML files.
 */
public interface FeatureUsageConstants
{
	/**
	 * Xml root element tag
	 */
	String ROOT_ELEMENT = "FeatureUsageHistory";

	/**
	 * Feature element
	 */
	String FEATURE_ELEMENT = "Feature";

	/**
	 * Usage element
	 */
	String USAGE_ELEMENT = "Usage";

	/**
	 * Capacity element
	 */
	String CAPACITY_ELEMENT = "Capacity";

	/**
	 * Feature Id attribute
	 */
	String ID_ATTR = "id";

	/**
	 * UpdatedOn attribute
	 */
	String UPDATED_ON_ATTR = "updatedOn";

	/**
	 * Name of the DTD file
	 */
	String DTD_FILE_NAME = "FeatureUsageHistory.dtd";

	/**
	 * Default data history in days
	 */
	short DEFAULT_HISTORY_DAYS = 30;

	/**
	 * Number of days in a week
	 */
	short WEEK_DAYS = 7;

	/**
	 * Maximum number of days for which data is stored on server
	 */
	short MAX_HISTORY_DAYS = 30;

	/**
	 * Minimum date value
	 */
	short MIN_DAYS = 0;

	/**
	 * February days in a leap year
	 */
	short LEAP_FEB_DAYS = 29;

	/**
	 * Separator to use to separate id and product list
	 */
	String SEPARATOR = ", ";

	/**
	 * Millis in a day
	 */
	int MILLIS_PER_DAY = 24 * 3600 * 1000;

	/**
	 * Date format to use
	 */
	SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
		"MM/dd/yyyy HH:mm:ss aaa")
	{
		// SimpleDateFormat keeps mutable state, and this one instance is shared through the
		// interface, so format and parse are synchronized on it. The single-argument format(Date)
		// and parse(String) of DateFormat call these overloads, so they are serialized as well.
		public synchronized StringBuffer format(Date date,
			StringBuffer toAppendTo, FieldPosition pos)
		{
			return super.format(date, toAppendTo, pos);
		}

		public synchronized Date parse(String text, ParsePosition pos)
		{
			return super.parse(text, pos);
		}
	};

	/**
	 * Other names of the date format
	 */
	SimpleDateFormat dateFormat = DATE_FORMAT;
	/**
	 * dateFormat, timeFormat and DATE_TIME_FORMAT are the same object as DATE_FORMAT. They share
	 * its "MM/dd/yyyy HH:mm:ss aaa" pattern and its lock.
	 */
	SimpleDateFormat timeFormat = DATE_FORMAT;
	SimpleDateFormat DATE_TIME_FORMAT = DATE_FORMAT;
}
