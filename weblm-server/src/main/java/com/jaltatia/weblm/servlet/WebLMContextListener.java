package com.jaltatia.weblm.servlet;

import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.product.ProductList;
import com.jaltatia.weblm.service.PeriodicManager;
import com.jaltatia.weblm.service.WebLMManager;

import java.util.Calendar;
import java.util.Timer;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Starts the WebLM server's pieces when the web application starts and stops
 * them when it stops.
 */
public class WebLMContextListener implements ServletContextListener {

	private AppLogger log = null;

	// runs the daily peak usage snapshot
	private Timer timer = null;

	public void contextInitialized(ServletContextEvent event)
	{
		// Startup order is manager, product list, periodic manager. contextDestroyed stops them in
		// reverse.
		log = AppLogger.getLogger("WebLMServer");
		WebLMManager.getInstance();
		log.info("WebLMManager started.");
		ProductList.getInstance();
		log.info("Product list loaded.");
		PeriodicManager.start();

		// first run at the next midnight, then every day
		Calendar midnight = Calendar.getInstance();
		// The day is added before the time is reset, so the first run is always the next midnight.
		// Example: start 14:30 on the 5th gives 00:00:00.000 on the 6th.
		midnight.add(Calendar.DAY_OF_MONTH, 1);
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		// Daemon thread, so the timer never keeps the JVM alive.
		timer = new Timer("PeakUsageHistoryTask", true);
		// Fixed rate: runs delayed by a busy or suspended JVM are caught up, not dropped.
		timer.scheduleAtFixedRate(new PeakUsageHistoryTask(), midnight.getTime(), PeriodicManager.MILLIS_PER_DAY);
		log.info("Peak usage history task scheduled daily from " + midnight.getTime() + ".");
	}

	public void contextDestroyed(ServletContextEvent event)
	{
		// The timer stops first so the task cannot run while the product list is being destroyed.
		timer.cancel();
		log.info("Peak usage history task stopped.");
		PeriodicManager.stop();
		ProductList.getInstance().destroy();
		WebLMManager.shutdown();
		log.info("WebLMManager stopped.");
	}
}
