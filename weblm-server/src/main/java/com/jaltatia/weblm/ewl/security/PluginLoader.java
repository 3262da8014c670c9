package com.jaltatia.weblm.ewl.security;

import com.jaltatia.weblm.ewl.plugin.IWebLMPlugin;
import com.jaltatia.weblm.ewl.plugin.PluginConfig;
import com.jaltatia.weblm.ewl.plugin.WebLMPluginException;
import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.service.WebLMException;
import com.jaltatia.weblm.util.WebLMUtils;

import java.io.File;

/**
 * This class loads the WebLM plug-in. The plug-in is only accepted if it 
 * passes the challenge authentication. 
 */
public class PluginLoader 
{

	/** Singleton instance of this class */
	private static PluginLoader 			instance	= null;
	
	//	Object for logging
	private AppLogger	           				log		= null;
	
	/** 
	 * Constructor 
	 */
	private PluginLoader() {
		log = AppLogger.getLogger("WebLM");
	}
	
	/**
	 * Method to get the singleton instance of the Plug-in loader.
	 * @return	The instance of PluginLoader
	 */
	public static PluginLoader getInstance() {
		if (instance == null) {
			instance = new PluginLoader();
		}
		return instance;
	}
	
	/**
	 * This method loads the plugin given a file path, initializes it
	 * and authenticates it
	 * 
	 * @param pluginPath	The path to the option plugin
	 * @return                                      The instance of the successfully loaded plug-in
	 * @throws WebLMException                Thrown if there was an error in loading the plug-in
	 */	
	public IWebLMPlugin loadPlugin(String pluginPath) throws WebLMException {
		if (pluginPath == null || pluginPath.length() == 0) {
			throw new IllegalArgumentException("Invalid path argument for loading");
		}
		
		IWebLMPlugin plugin = null;
		// A path that does not end in ".jar" or lacks "WebLMPlugin" is not an error; the method
		// then returns null, so callers must handle null.
		if (isPluginJar(pluginPath)) {
			
			File f = new File(pluginPath);
			if (!f.exists()) {
				throw new WebLMException(-400, "Plug-in is missing - " + pluginPath);
			}
			
			// Only the file name picks the class, e.g. "/opt/lib/FooWebLMPlugin.jar" gives
			// com.jaltatia.weblm.ewl.plugin.FooWebLMPlugin. The jar itself is only checked to
			// exist.
			String pluginName = "com.jaltatia.weblm.ewl.plugin." + getPluginName(pluginPath);

			Object instance	= null;
			
			try {
				instance = WebLMUtils.getClassForName(pluginName).newInstance();

				// A class that loads but is not a plug-in is rejected here, before init or
				// authentication.
				if (!(instance instanceof IWebLMPlugin)) {
					throw new WebLMException(-400, "Object is not an instance of IWebLMPlugin - Unable to instantiate plug-in");
				}

				plugin = (IWebLMPlugin)instance;
				// Init and the signature challenge both run before assignment is returned, so a
				// plug-in failing either never reaches the caller.
				initPlugin(plugin);

			} catch(ClassNotFoundException cexp) {
				log.info("Class not found - " + pluginName + " - " + cexp.getMessage());
				throw new WebLMException(-400, "Unable to find the plugin class " + pluginName);
			} catch(InstantiationException iex) {
				log.info("Instantiation exception for " + pluginName + " - " + iex.getMessage());
				throw new WebLMException(-400, "Unable to instantiate the plugin class " + pluginName);
			} catch(IllegalAccessException io) {
				log.info("Illegal access exception for " + pluginName + " - " + io.getMessage());
				throw new WebLMException(-400, "Illegal acess exception for " + pluginName);
			}
			
		}

		return plugin;
	}//loadPlugin()
	
	/**
	 * This method verifies if the supplied path is that to an WebLM plugin
	 * 
	 * @param path      The path to the plugin
	 * @retun              Whether the path is to a plugin
	 */
	private boolean isPluginJar(String path) { 
		if (path != null && path.endsWith(".jar") && path.indexOf("WebLMPlugin") != -1) {
			return true;
		}
		
		return false;
	}//isPluginJar()
	
	/**
	 * This method determines the name of the plug-in from the fully qualified 
	 * path name of the plugin class
	 * 
	 * @param path      The path of the plug-in
	 * @retun              The name of the plug-in
	 */
	private String getPluginName(String path) {
		String name				= null;
		int firstDollarIndex	= -1;
		int lastDollarIndex		= -1;
		int end = path.lastIndexOf(".jar");
		if (end != -1) {
			
			// A forward slash is searched first and a backslash only if none is found, so both
			// separator styles give the bare file name.
			int start = path.lastIndexOf("/");
			if (start == -1) {
				start = path.lastIndexOf("\\");
			}
			// No separator means the path is just a file name, so it starts at index 0.
			if (start == -1) {
				start = 0;
			}
			else {
				start += 1;
			}
			
			String temp = path.substring(start);		//pluginInstcode.jar
			name = path.substring(start, end);			//pluginInstCode
			
			end = name.lastIndexOf("WebLMPlugin");
			if (end != -1) {
				name.substring(0, end);
			}
		}
		
		return name;
	}//getPluginName()
	
	/**
	 * This method initializes the plugin and authenticates with it. 
	 * 
	 * @param plugin    The plug-in to init
	 * @throws WebLMException   Thrown if the plugin init had errors
	 */
	private void initPlugin(IWebLMPlugin plugin) throws WebLMException {
		SignatureAuthenticator authenticator = new SignatureAuthenticator();
		PluginConfig config = new PluginConfig();

		try {
			// Each load gets a new authenticator and config; plug-in errors are rethrown keeping
			// their code and root cause.
			plugin.init(authenticator, config);
		} catch (WebLMPluginException wpe) {
			log.error(wpe.getMessage());
			throw new WebLMException(wpe.getErrorCode(), wpe.getMessage(), wpe.getRootException());
		}

		// Authentication runs after init, so the plug-in must be able to sign once init returns.
		authenticate(plugin);
	}
	
	/**
	 * This method authenticates the plugin using the supplied authentication info
	 * 
	 * @param plugin    The plug-in to authenticate
	 * @throws WebLMException   Thrown if the plugin authentication fails
	 */
	private void authenticate(IWebLMPlugin plugin) throws WebLMException {
		PluginAuthenticator.getInstance().authenticatePlugin(plugin);
	}

}
