package com.jaltatia.weblm.servlet;

import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.product.ProductList;
import com.jaltatia.weblm.service.WebLMManager;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Starts the WebLM server's pieces when the web application starts and stops
 * them when it stops.
 */
public class WebLMContextListener implements ServletContextListener {

	private AppLogger log = null;

	public void contextInitialized(ServletContextEvent event)
	{
		log = AppLogger.getLogger("WebLMServer");
		WebLMManager.getInstance();
		log.info("WebLMManager started.");
		ProductList.getInstance();
		log.info("Product list loaded.");
	}

	public void contextDestroyed(ServletContextEvent event)
	{
	}
}
