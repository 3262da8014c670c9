/*
 * Holds one shared logger that adds a prefix to each message and writes it either to the servlet
 * context log or to standard output. Callers set the target, prefix and servlet config on the
 * instance from getInstance before calling log.
 */
package com.jaltatia.weblm.logging;

import javax.servlet.ServletConfig;

public class ServerLogger
{
    public static final int LOG_TO_SERVLET = 1;

    public static final int LOG_TO_STDOUT = 2;

    /**
     * Starts at 0, which matches neither target, so log writes nothing until setLogTarget is
     * called.
     */
    private int logTarget = 0;

    private ServletConfig servletConfig = null;

    private static ServerLogger instance = null;

    private String prefix = "";

    public static ServerLogger getInstance()
    {
        if (instance == null)
        {
            instance = new ServerLogger();
        }
        return instance;
    }

    public void setLogTarget(int logTarget)
    {
        this.logTarget = logTarget;
    }

    public void setPrefix(String prefix)
    {
        this.prefix = prefix;
    }

    public void setServletConfig(ServletConfig servletConfig)
    {
        this.servletConfig = servletConfig;
    }

    /**
     * Logs the prefixed message to the servlet context or to standard output, depending on the
     * log target.
     */
    public void log(String message)
    {
        // A servlet target with no config set falls through to the stdout test, fails it as well,
        // and drops the message.
        if (logTarget == LOG_TO_SERVLET && servletConfig != null)
        {
            servletConfig.getServletContext().log(prefix + message);
        }
        else if (logTarget == LOG_TO_STDOUT)
        {
            System.out.println(prefix + message);
        }
    }
}
