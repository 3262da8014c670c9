/*
 * Gives static access to server tuning values read from a Java properties file. Until init
 * succeeds, each getter returns a built-in default. After init, the backup-size and thread-pool
 * getters parse the raw property and throw NumberFormatException if it is missing or not numeric.
 * The latency and flag getters instead go through helpers that fall back to 0 or true.
 * getLoadFactor always returns its default.
 */
package com.jaltatia.weblm.service;

import com.jaltatia.weblm.logging.AppLogger;

import java.io.FileInputStream;
import java.util.Properties;

public class ServerProperties
{
   private static AppLogger log = AppLogger.getLogger("ServerProperties");
   
   private static final int defaultBackupFileSize = 10;

   private static final int defaultThreadPoolSize = 5;
   
   private static final int defaultMaxThreadPoolSize = 15;
   
   private static final int defaultThreadPoolIncrement = 5;
   
   private static final int defaultLatency = 2;
   
   /**
    * Upper bound applied by getLicenseLatency; values above it are reported and capped.
    */
   private static final int maxLatency = 30;
   
   private static final boolean periodicManagerEnabled = true;

   private static final boolean licAllocationEnabled = true;
   
   private static final boolean usageQueryEnabled = true;

   private static final float defaultLoadFactor = 1.25f;

   /**
    * Written by the constructor and shared by every static getter.
    */
   private static Properties properties = null;

   /**
    * Set only by init; while null, getters return defaults instead of reading properties.
    */
   private static ServerProperties instance = null;

   private static String filePath = null;

   /**
    * Throws on a null path; an unreadable file propagates its exception from load. The static
    * fields are overwritten on each construction.
    */
   ServerProperties(final String configPath) throws Exception
   {
      if (configPath == null)
      {
         throw new Exception("server properties file is null");
      }
      properties = new Properties();
      properties.load(new FileInputStream(configPath));
      filePath = configPath;
   }

   public static ServerProperties getInstance()
   {
      return instance;
   }

   /**
    * Only the first successful call has effect, and a later path is ignored. If construction
    * throws, instance stays null, so defaults remain and init can be retried.
    */
   public static void init(final String filePath) throws Exception
   {
      if (instance == null)
      {
         instance = new ServerProperties(filePath);
      }
   }

   public static int getBackupFileSize()
   {
      if (instance == null)
      {
         return defaultBackupFileSize;
      }

     // parseInt throws NumberFormatException when the key is absent or the value is not a whole
     // number.
     return Integer.parseInt(properties.getProperty("WebLM.LicenseAllocation.Backup.FileSize"));
   }

   public static int getThreadPoolSize()
   {
      if (instance == null)
      {
         return defaultThreadPoolSize;
      }

      return Integer.parseInt(properties.getProperty("WebLM.Server.ThreadPoolSize"));
   }
   
   public static int getMaxThreadPoolSize()
   {
      if (instance == null)
      {
         return defaultMaxThreadPoolSize;
      }

      return Integer.parseInt(properties.getProperty("WebLM.Server.MaxThreadPoolSize"));
   }
   
   public static int getThreadPoolSizeIncrement()
   {
      if (instance == null)
      {
         return defaultThreadPoolIncrement;
      }

      return Integer.parseInt(properties.getProperty("WebLM.Server.ThreadPoolSizeIncrement"));
   }
   
   /**
    * Clamped to the range 0 to 30: 45 becomes 30 and -3 becomes 0. A missing or non-numeric value
    * reads as 0 through getIntProperty.
    */
   public static int getLicenseLatency()
   {
      if (instance == null)
      {
         return defaultLatency;
      }
      
      int latency = getIntProperty("WebLM.License.GenDate.Latency");
      
      if (latency > maxLatency)
      {
         log.info("License date latency exceeds the maximum allowed limit. Returning the maximum limit of "+maxLatency+" days.");
         latency = maxLatency; 
      }
      else if (latency < 0)
      {
         log.info("Latency is set to a negative value in server configuration file. Returning the Value 0.");
         latency = 0;  
      }

      return latency;
   }
   
   /**
    * Unlike the other getters this is an instance method, so it needs a ServerProperties object
    * even though it reads only static state.
    */
   public boolean isPeriodicManagerEnabled()
   {
      if (instance == null)
      {
         return periodicManagerEnabled;
      }

      return getBooleanProperty("WebLM.PeriodicManager.Enabled");
   }
   
   public static boolean isLicAllocationEnabled()
   {
      if (instance == null)
      {
         return licAllocationEnabled;
      }

      return getBooleanProperty("WebLM.PeriodicManager.LicAllocation.Enabled");      
   }
   
   public static boolean isUsageQueryEnabled()
   {
      if (instance == null)
      {
         return usageQueryEnabled;
      }

      return getBooleanProperty("WebLM.PeriodicManager.UsageQuery.Enabled");
   }
   
   public static float getLoadFactor()
   {
      return defaultLoadFactor;
   }     
   
   /**
    * A missing or empty value is treated as "0", and a value that fails to parse also gives 0.
    */
   private static int getIntProperty( String propName )
   {
	   String value = properties.getProperty(propName);
      if( value == null || value.equals(""))
      {
         value = "0";
      }
      int ret = 0;
      try
      {
         ret = Integer.parseInt(value);
      }
      catch (NumberFormatException num)
      {
         // not a number: fall back to 0
      }
      return ret;
   }
   
   /**
    * A missing or empty value counts as true; any value other than "true", ignoring case, is
    * false. For example, "yes" gives false.
    */
   private static boolean getBooleanProperty( String propName )
   {
	   String value = properties.getProperty(propName);
      if( value == null || value.equals(""))
      {
         value = "true";
      }
      if(value.equalsIgnoreCase("true"))
      {
         return true;
      }
      else
      {
         return false;
      }
   }
   
}
