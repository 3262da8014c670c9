/*
 * Runs scheduled license activities on one daemon thread. start creates the singleton; its
 * constructor starts the thread and signals it to build a queue of NotificationSchedule entries
 * from master and enterprise products. The thread sleeps until the first entry later in the week,
 * or one hour if there is none. It then starts every entry due in the current day and hour and
 * reschedules. signal interrupts the sleep, either to rebuild the queue or, with MODE_SHUTDOWN, to
 * end the loop; stop sends the shutdown signal.
 */
package com.jaltatia.weblm.service;

import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.product.EnterpriseProduct;
import com.jaltatia.weblm.product.MasterProduct;
import com.jaltatia.weblm.product.Module;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.product.WebLMSystem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;

/**
 * PeriodicManager.java
 * 
 * Manager to act on periodic based on internal settings
 * Periodic includes anything that would happen behind the scenes automatically
 * 
 */
public class PeriodicManager implements Runnable {

	// constants
	static final String FLAG_FALSE = "0";
	public static final String FLAG_TRUE = "1";
	/**
	 * Values for pendingMode, telling run what to do when its sleep is interrupted.
	 */
	public static final int MODE_NONE = 0;
	public static final int MODE_SHUTDOWN = 1;
	public static final int MODE_NOTIFY = 2;
	/**
	 * Millisecond units for sleep lengths and formatDuration; MILLIS_PER_DAY is 86,400,000, which
	 * still fits in an int.
	 */
	public static final int MILLIS_PER_SECOND = 1000;
	public static final int MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;
	public static final int MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;
	public static final int MILLIS_PER_DAY = 24 * MILLIS_PER_HOUR;

	/**
	 * Stays null when start finds the manager disabled, so getInstance can return null.
	 */
	private static PeriodicManager instance = null;
	private static String periodicName = null;

	private Thread thread = null;
	/**
	 * Set by signal before it interrupts the thread, read by run in its catch block, then reset to
	 * MODE_NONE.
	 */
	private int pendingMode = MODE_NONE;
	/**
	 * Length of the next sleep; scheduleNext recomputes it after each wake-up.
	 */
	private long sleepMillis = MILLIS_PER_HOUR;
	static AppLogger log = AppLogger.getLogger("PeriodicManager");
	private SortedRequestList queue = new SortedRequestList();

	/**
	 * The interrupt from signal still takes effect if the thread has not begun sleeping, because
	 * Thread.sleep throws InterruptedException at once when the interrupt flag is set. So the
	 * first pass always builds the queue.
	 */
	PeriodicManager() {
		thread = new Thread(this);
		thread.setDaemon(true);
		thread.start();
		this.signal(MODE_NOTIFY);
	}

	/**
	 * this is a single instance class
	 * Return the singleton instance
	 * 
	 * @return			an instance of the class
	 */
	public static PeriodicManager getInstance() {
		return instance;
	}
	
    /**
     * Get the name obtained for the periodic thread when it was started
     * @return String containing the periodic name
     */		
	public static String getName() {
		return periodicName;
	}

	/**
	 * Returns without creating an instance when the server properties disable the manager.
	 */
	public static void start() {
		if (!WebLMManager.getInstance().getServerProperties().isPeriodicManagerEnabled()) {
			log.info("Periodic Manager is disabled and will not be started.");
			return;
		}
		instance = new PeriodicManager();
		periodicName = WebLMManager.getInstance().getRequestStatus("WebLM Periodic");
		log.info("Started");
	}
	/**
	 * When start never created an instance, only the log message is written.
	 */
	public static void stop() {
		if (instance != null) {
			instance.signal(MODE_SHUTDOWN);
		}
		log.info("Shutting down");
	}

	/**
	 * Builds a readable length and leaves out zero units. For example, 90,061,000 ms gives "1 day
	 * 1 hour 1 minute 1 second " with a trailing space, and anything under one second gives an
	 * empty string.
	 */
	static String formatDuration(long millis) {
		StringBuffer buf = new StringBuffer();
		long days = millis / MILLIS_PER_DAY;
		long hours = (millis % MILLIS_PER_DAY) / MILLIS_PER_HOUR;
		long minutes = (millis % MILLIS_PER_HOUR) / MILLIS_PER_MINUTE;
		long seconds = (millis % MILLIS_PER_MINUTE) / MILLIS_PER_SECOND;
		long remainder = millis % MILLIS_PER_SECOND;
		if (days != 0) {
			buf.append(days);
			if (days == 1)
				buf.append(" day ");
			else
				buf.append(" days ");
		}
		if (hours != 0) {
			buf.append(hours);
			if (hours == 1)
				buf.append(" hour ");
			else
				buf.append(" hours ");
		}
		if (minutes != 0) {
			buf.append(minutes);
			if (minutes == 1)
				buf.append(" minute ");
			else
				buf.append(" minutes ");
		}
		if (seconds != 0) {
			buf.append(seconds);
			if (seconds == 1)
				buf.append(" second ");
			else
				buf.append(" seconds ");
		}
		return buf.toString();
	}
	
	/**
	 * Records the mode and then interrupts the worker; a second signal before the thread reacts
	 * overwrites the first.
	 */
	public void signal(int mode) {
		pendingMode = mode;
		log.debug("Notify : " + pendingMode);
		thread.interrupt();
	}
	
	/**
	 * A normal wake-up runs the due entries and recomputes the sleep. An interrupt acts on
	 * pendingMode, where MODE_NONE does nothing. Any other exception is logged, and the loop
	 * sleeps again with the current sleepMillis.
	 */
	public void run() {
		boolean exit = false;
		while (!exit) {
			try {
				log.debug("sleeping " + formatDuration(sleepMillis));
				Thread.sleep(sleepMillis);
				runDueActivities();
				scheduleNext(true);
			} catch (InterruptedException e) {
				switch(pendingMode) {
				case MODE_SHUTDOWN: exit = true; break;
				case MODE_NOTIFY : buildQueue(); scheduleNext(false); break;
				}
				pendingMode = MODE_NONE;
			} catch (Exception e) {
				log.errorWithCause("Unexpected Exception waiting for work", e);				
			}
		}
		log.info("Shutdown");
	}

	/**
	 * Takes a fresh calendar, moves it within its current week to the entry's weekday and hour
	 * with minute 0, and returns the gap from now; seconds and milliseconds keep their current
	 * values. Example: now Tuesday 10:25, entry Tuesday hour 14, giving about 3 hours 35 minutes.
	 */
	private long millisUntil(Calendar now, NotificationSchedule difference) {
		long lnow = now.getTimeInMillis();
		Calendar then = Calendar.getInstance();
		then.set(Calendar.DAY_OF_WEEK, difference.getDay());
		then.set(Calendar.HOUR_OF_DAY, difference.getHour());
		then.set(Calendar.MINUTE, 0);
		long lthen = then.getTimeInMillis();
		return (lthen-lnow);
	}
	
	/**
	 * Compares the entry with the calendar by weekday, then by hour, ignoring minutes: 1 means the
	 * entry is later in the week, -1 earlier, and 0 the same hour.
	 */
	private int compareToSchedule(Calendar cal, NotificationSchedule entry) {
		int day = cal.get(Calendar.DAY_OF_WEEK);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		if (entry.getDay() < day) return -1;
		else if (entry.getDay() > day) return 1;
		else { // day matches
			if (entry.getHour() < hour)
				return -1;
			else if (entry.getHour() > hour)
				return 1;
			else {
				return 0;
			}
		}
	}

	private void logEntry(NotificationSchedule activity) {
		log.debug(activity.describeSchedule());
	}

	/**
	 * Starts from one hour and takes the first entry, in queue order, that is later this week.
	 * When none is later, for example near the end of the week, the thread wakes again after an
	 * hour.
	 */
	private void scheduleNext(boolean skipLast) {
		Calendar now = Calendar.getInstance();
		NotificationSchedule last = null;
		boolean scheduled = false;
		sleepMillis = MILLIS_PER_HOUR;
		Iterator it = queue.iterator();
		while (it.hasNext()) {
			NotificationSchedule check = (NotificationSchedule)(it.next());
			if (scheduled==false && compareToSchedule(now, check) == 1) {
				sleepMillis = millisUntil(now, check);
				scheduled = true;
			}
		}
	}
	
	/**
	 * For a master product, each system module that openModule reports enabled yields an
	 * ALLOCATION entry at the day and hour stored for module "1" of that system, plus a QUERY
	 * entry at the alternate day and hour when the module is "1". For an enterprise product, each
	 * configured system yields a QUERY entry and, unless its sid is "0", an ALLOCATION entry.
	 */
	private void buildQueue() {
		log.traceEntry();
		try {
			// Clearing first makes a rebuild replace the old schedule; an exception part way
			// through leaves only the entries added so far.
			queue.clear();
			SystemConfig details = null;
			Iterator productIterator = WebLMManager.getInstance()
					.getFeatureIterator();
			while (productIterator.hasNext()) {
				Product currentProduct = (Product) productIterator.next();
				if (currentProduct instanceof MasterProduct) {
					MasterProduct master = (MasterProduct) currentProduct;
					ArrayList systemList = master.getSystems();
					Iterator systemIterator = systemList.iterator();
					while (systemIterator.hasNext()) {
						WebLMSystem localSystem = (WebLMSystem) systemIterator
								.next();
						ArrayList modules = localSystem.getModules();
						Iterator moduleIterator = modules.iterator();
						while (moduleIterator.hasNext()) {
							Module module = (Module) moduleIterator.next();
							details = WebLMManager.getInstance()
									.getFeatureCapacity(currentProduct.getName());
							RequestContext record = details.openModule(
									localSystem.getSid(), module.getMid());
							if (record.isEnabled()) {
								StatusRecord dayHour = details.openModule(
										localSystem.getSid(), "1").getResult();
								NotificationSchedule activity = new NotificationSchedule(
										NotificationSchedule.ALLOCATION,
										dayHour.getDay(), dayHour.getHour(), dayHour.getDescription(), dayHour
												.getMinute(), master,
										localSystem, module);
								queue.insert(activity);
								if (module.getMid().equals("1")) {
									NotificationSchedule activity2 = new NotificationSchedule(
											NotificationSchedule.QUERY,
											dayHour.getAlternateDay(), dayHour
													.getAlternateHour(), dayHour.getDescription(),
											dayHour.getMinute(), master, localSystem,
											module);
									queue.insert(activity2);
								}
							}
						}
					}
				} else if (currentProduct instanceof EnterpriseProduct) {
					EnterpriseProduct enterprise = (EnterpriseProduct) currentProduct;
					EntSystemConfig history = enterprise.getUsageHistory();
					Collection systems = history.getSystems();
					Iterator systemIterator = systems.iterator();
					while (systemIterator.hasNext()) {
						EntSystem system = (EntSystem) systemIterator.next();
						if (system.isConfigured()) {
							StatusRecord dayHour = system.getPeriodicProperties();
							if (FLAG_FALSE.equals(system.getSid())
									== false) {
								NotificationSchedule activity = new NotificationSchedule(
										NotificationSchedule.ALLOCATION,
										dayHour.getDay(), dayHour.getHour(), dayHour.getDescription(), dayHour
												.getMinute(), enterprise,
										system);
								queue.insert(activity);
							}
							NotificationSchedule activity = new NotificationSchedule(
									NotificationSchedule.QUERY,
									dayHour.getAlternateDay(), dayHour
											.getAlternateHour(), dayHour.getDescription(), dayHour
											.getMinute(), enterprise, system);
							queue.insert(activity);
						}
					}
				}
			}
		} catch (Exception e) {
			log.errorWithCause("Unexpected exception building periodic queue.",e);
		}
		Iterator it = queue.iterator();
		while (it.hasNext()) {
			NotificationSchedule entry = (NotificationSchedule)(it.next());
			logEntry(entry);
		}
		log.traceExit();
	}

	/**
	 * Every entry whose weekday and hour match the current time gets a PeriodicRequestRunner.
	 * Minutes are ignored, so an entry is due for its whole hour.
	 */
	private void runDueActivities() {
		Calendar c = Calendar.getInstance();
		NotificationSchedule entry = null;
		String logMsg = "";
		Iterator it = queue.iterator();
		while (it.hasNext()) {
			logMsg = "";
			entry = (NotificationSchedule) it.next();
			if (compareToSchedule(c, entry) == 0) {
				// execute
				new PeriodicRequestRunner(entry);
				logMsg = "Set PeriodicActivity for : " + entry.describeProduct();
			}
			else {
				logMsg = "Skipped PeriodicActivity for : " + entry.describeProduct();
			}
			log.info(logMsg);
			logEntry(entry);
		}
	}

}
