/*
 * Parses a schedule's textual day, hour and retry settings into integers once, at construction,
 * and binds them to either a master product with its system and module or an enterprise product
 * with its EntSystem. The constructor used decides which fields are filled. isSystemTarget and
 * isProductTarget test the target's runtime type, so the label and describe methods read only the
 * fields that constructor set. Bad numbers, days or hours are logged through PeriodicManager.log
 * and replaced by defaults rather than rejected.
 */
package com.jaltatia.weblm.service;

import java.util.StringTokenizer;

import com.jaltatia.weblm.product.EnterpriseProduct;
import com.jaltatia.weblm.product.MasterProduct;
import com.jaltatia.weblm.product.Module;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.product.WebLMSystem;

/**
 * Holds the day, hour and retry settings of a scheduled
 * allocation or query for a product system or module.
 */

class NotificationSchedule {
	/**
	 * ALLOCATION or QUERY; any other value is kept and reported as unknown by typeName.
	 */
	private int type;
	/**
	 * 1 for Sunday up to 7 for Saturday, as produced by parseDay.
	 */
	private int day;
	/**
	 * Hour of day from 0 to 23 when parsed, or 3 after a parse failure.
	 */
	private int hour;
	private int retryCount;
	private int retryInterval;
	/**
	 * Set only by the master-product constructor, together with module; null for enterprise
	 * targets.
	 */
	private WebLMSystem system;
	private Module module;
	private Product target;
	/**
	 * Set only by the enterprise-product constructor; null for master targets.
	 */
	private EntSystem scheduleTarget;
	// Depicting the type of Scheduler
	static final int ALLOCATION = 1;
	static final int QUERY = 2;

	/**
	 * Constructor for master product systems and modules.
	 */
	NotificationSchedule(int type, String day, String hour, String retryType, String interval, MasterProduct target, WebLMSystem system, Module module) {
		this(type, day, hour, retryType, interval);
		this.target = target;
		this.system = system;
		this.module = module;
	}
	public NotificationSchedule(int type, String day, String hour, String retryType, String interval, EnterpriseProduct target, EntSystem scheduleTarget) {
		this(type, day, hour, retryType, interval);
		this.target = target;
		this.scheduleTarget = scheduleTarget;
	}
	/**
	 * Shared by both other constructors so every schedule parses its strings the same way before
	 * the target fields are set; an unparsable retry count becomes 10 and an unparsable interval
	 * 5.
	 */
	private NotificationSchedule(int type, String day, String hour, String retryType, String interval) {
		this.type = type;
		this.day = parseDay(day);
		this.hour = parseHour(hour);
		this.retryCount = parseIntOr(retryType, 10);
		this.retryInterval = parseIntOr(interval, 5);
	}
	/**
	 * Integer.parseInt throws NumberFormatException for null as well as malformed text, so both
	 * fall back to defValue after a log message; e.g. "abc" with default 10 gives 10.
	 */
	private int parseIntOr(String value, int defValue) {
		int result = defValue;
		try {
			result = Integer.parseInt(value);
		} catch (NumberFormatException ne) {
			PeriodicManager.log.logMessage("Invalid integer String :[" + value + "]");
		}
		return result;
	}
	private int parseDay(String name) {

		// Starting at 1 makes an unrecognised name, after its log message, count as Sunday.
		int result = 1;
		if (name.equalsIgnoreCase("SUNDAY"))
			result = 1;
		else if (name.equalsIgnoreCase("MONDAY"))
			result = 2;
		else if (name.equalsIgnoreCase("TUESDAY"))
			result = 3;
		else if (name.equalsIgnoreCase("WEDNESDAY"))
			result = 4;
		else if (name.equalsIgnoreCase("THURSDAY"))
			result = 5;
		else if (name.equalsIgnoreCase("FRIDAY"))
			result = 6;
		else if (name.equalsIgnoreCase("SATURDAY"))
			result = 7;
		else
			PeriodicManager.log.logMessage("Invalid day String :[" + name + "]");
		return result;
	}

	/**
	 * Only the text before the first colon is read as the hour, and 12 is folded to 0 so the PM
	 * suffix can add 12 uniformly: "12:00AM" gives 0, "12:00PM" gives 12 and "3:30PM" gives 15.
	 */
	private int parseHour(String hour) {
		int result = 0;
		try {
			StringTokenizer st = new StringTokenizer(hour, ":");
			result = Integer.parseInt(st.nextToken());
			// like 12:00AM
			if (result == 12)
				result -= 12;
			// The suffix check is case-sensitive, so "3:30pm" stays 3.
			if (hour.endsWith("PM"))
				result += 12;
		} catch (NumberFormatException ne) {
			PeriodicManager.log.logMessage("Invalid hour String :[" + hour + "]");
			// A non-numeric hour such as "noon" falls back to 3.
			result = 3;
		}
		return result;
	}

	/**
	 * @return Returns the day.
	 */
	int getDay() {
		return day;
	}

	/**
	 * @return Returns the hour.
	 */
	int getHour() {
		return hour;
	}

	/**
	 * @return Returns the retryInterval.
	 */
	int getRetryInterval() {
		return retryInterval;
	}

	/**
	 * @return Returns the retryCount.
	 */
	int getRetryCount() {
		return retryCount;
	}
	
	/**
	 * @return Returns the type.
	 */
	int getType() {
		return type;
	}

	String typeName() {
		if (type == ALLOCATION)
			return "allocation";
		if (type == QUERY)
			return "query";
		return "unknown";
	}

	Module getModule() {
		return module;
	}
	final WebLMSystem getSystem() {
		return system;
	}
	/**
	 * Casts without checking, so it throws ClassCastException for an enterprise target; test
	 * isSystemTarget first.
	 */
	public final MasterProduct getProductTarget() {
		return (MasterProduct) target;
	}
	/**
	 * Throws ClassCastException for a master target; test isProductTarget first.
	 */
	public final EnterpriseProduct getProductHandle() {
		return (EnterpriseProduct) target;
	}
	public final String getProductName() {
		return target.getName();
	}
	
	public final String getSystemName(){
		return target.getVersion();
	} 
	/**
	 * Takes the id from the module's system for master targets and from the EntSystem for
	 * enterprise targets, and is empty if the target is neither type.
	 */
	public final String getSystemLabel() {
		String label = "";
		if (isSystemTarget()) {
			label = getSystem().getSid();
		} else if (isProductTarget()) {
			label = scheduleTarget.getSid();
		}
		return label;
	}
	/**
	 * Only enterprise targets carry an address, taken from their EntSystem.
	 */
	public final String getScheduleLabel(){
		String label = "";	
		if(isProductTarget()){
			label = scheduleTarget.getIpAddress();
		} 
		return label;
	}
	public String getModuleLabel() {
		String label = "";
		if (isSystemTarget()) {
			label = getModule().getMid();
		}
		return label;
	}
	public final  String getTargetName() {
		return target.getReleaseNumber();
	}
	/**
	 * Master targets report their enterprise id, enterprise targets their system id.
	 */
	public final  String getSelectedName() {
		String label = "";
		if (isSystemTarget()) {
			label = getProductTarget().getEnterpriseId();
		} else if (isProductTarget()) {
			label = getProductHandle().getSystemId();
		}
		return label;
	}
	public final boolean isProductTarget() {
		return target instanceof EnterpriseProduct;
	}
	public final boolean isSystemTarget() {
		return target instanceof MasterProduct;
	}
	/**
	 * Builds a one-line summary for logs; a master target on day 2 at hour 15 reads like
	 * "System-<sid> Module-<mid> Day-2 Hour-15 ...".
	 */
	public String describeSchedule() {
		String result = "System-" + getSystemLabel();
		if (isSystemTarget()) {
			result += " Module-" + getModuleLabel();
		}
		result += " Day-" + getDay() +
		" Hour-" + getHour() + " RetryCount-" + getRetryInterval() +
		" RetryInterval-" + getRetryCount() + " Type-" +
		typeName() + " ";
		return result;
	}
	public String describeProduct() {
		String result = "Product-" + getProductName()+", Type-"+typeName()+", System-"+getSystemLabel();
		if(isSystemTarget()){
			result += (", Module-" + getModuleLabel()+" ");
		}
		return result;
	}
	public final EntSystem getScheduleTarget() {
		return scheduleTarget;
	}
	public final long getLongValue() {
		return target.getPeakUsage();
	}
}
