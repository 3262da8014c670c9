package com.jaltatia.weblm.util;

import com.jaltatia.weblm.service.ProductInfo;

import java.io.File;

/**
 * Server configuration: the folders of the WebLM data folder. Every folder
 * is taken from the system property weblm.home, ends with a separator and
 * is created on first use.
 */
public class WebLMServerConfigMgr implements ProductInfo
{
    /**
     * Created when the class loads. It holds no state, so every getter reads the system property
     * again.
     */
    private static final WebLMServerConfigMgr instance = new WebLMServerConfigMgr();

    private WebLMServerConfigMgr()
    {
    }

    public static ProductInfo getWebLMServerConfig()
    {
        return instance;
    }

    private static String getRoot()
    {
        // weblm.home must be set; if it is not, getProperty returns null and endsWith throws
        // NullPointerException.
        String root = System.getProperty("weblm.home");
        // The separator is added so callers can append a file name directly. For example,
        // "/opt/weblm" becomes "/opt/weblm/" and the user file becomes "/opt/weblm/users.xml".
        if (!root.endsWith(File.separator))
        {
            root += File.separator;
        }
        // The result of mkdirs is not checked, so the path is returned even when the folder could
        // not be created.
        new File(root).mkdirs();
        return root;
    }

    private static String getFolder(String name)
    {
        // For example, getFolder("licenses") with weblm.home "/opt/weblm" gives
        // "/opt/weblm/licenses/", creating the folder if needed.
        String path = getRoot() + name + File.separator;
        new File(path).mkdirs();
        return path;
    }

    /**
     * Several getters return the same path. WebLMUtils2 uses getValue2, getFeatureName and
     * getProduct as folder paths, so what they return must stay as it is.
     */
    public String getConfigDir()              { return getRoot(); }
    public String getConfigDirectory()        { return getRoot(); }
    public String getHomeDir()                { return getRoot(); }
    public String getHomeDirectory()          { return getRoot(); }
    public String getRootPath()               { return getRoot(); }
    public String getDataDir()                { return getRoot(); }
    public String getDataDirectory()          { return getRoot(); }
    public String getDataPath()               { return getRoot(); }
    public String getValue2()                 { return getRoot(); }
    public String getPeriodicOperationFile()  { return getRoot(); }
    public String getServerHost()             { return getRoot(); }
    public String getServerUrl()              { return getRoot(); }
    public String getServerId()               { return getRoot(); }
    public String getThreadPoolSize()         { return getRoot(); }

    public String getLicensesDirectory()      { return getFolder("licenses"); }
    public String getLicenseDirectoryPath()   { return getFolder("licenses"); }
    public String getFeatureName()            { return getFolder("licenses"); }

    public String getTempFolder()             { return getFolder("temp"); }
    public String getTempDirectory()          { return getFolder("temp"); }
    public String getBaseDir()                { return getFolder("temp"); }

    public String getOverInstallTempDirectory() { return getFolder("oitemp"); }
    public String getProduct()                { return getFolder("oitemp"); }

    public String getPluginFolder()           { return getFolder("plugins"); }

    public String getBackupPath()             { return getFolder("backup"); }

    public String getPeerDataDirectory()      { return getFolder("peer"); }
}
