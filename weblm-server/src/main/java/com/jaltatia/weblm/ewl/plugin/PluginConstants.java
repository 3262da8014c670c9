package com.jaltatia.weblm.ewl.plugin;

/**
 *  This is the constants class.
 */
public interface PluginConstants {
	// name of plugin code module
	public final static String pluginName = "WebLMPlugin";

	// name of interface class for plugin
	public final static String pluginInterfaceName = "IWebLMPlugin";

	// name of jar file
	public final static String pluginJarName = pluginName + ".jar";

	// package paths.
	public final static String webLMPackageDir = "com/jaltatia/weblm/";
	public final static String pluginPackageDir = "com/jaltatia/weblm/ewl/plugin/";
	public final static String webLMPackage = "com.jaltatia.weblm";
	/**
	 * pluginPackage ends with a dot and pluginPackageDir with a slash so a class name can be
	 * appended directly, e.g. pluginPackage + "PluginConfig"; webLMPackage has no trailing dot.
	 */
	public final static String pluginPackage = "com.jaltatia.weblm.ewl.plugin.";
	public final static String jarExtension = ".jar";
	public final static String classExtension = ".class";
}
