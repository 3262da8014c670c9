/*
 * Collects environment variables into Properties by running the platform's env command and parsing
 * its NAME=value output, or falls back to System.getenv when the OS name matches none of the
 * cases.
 */
package com.jaltatia.weblm.product;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Get all the environment variables for the current JVM.
 */
public class EnvironmentReader
{
  
  public static Properties getEnvironment() throws Throwable
  {
    Process p = null;
    Properties envVars = new Properties();
    Runtime r = Runtime.getRuntime();
    String OS = System.getProperty("os.name").toLowerCase();
    // The lowercased os.name is checked for windows, then unix, then linux, and the first match
    // picks the command.
    if (OS.indexOf("windows") > -1) {
      p = r.exec( "cmd.exe /c set" );
    }
    else if (OS.indexOf("unix") > -1) {
      p = r.exec( "/bin/env" );
    }
    else if (OS.indexOf("linux") > -1) {
      p = r.exec( "/usr/bin/env" );
	}
    if (p == null) {
      envVars.putAll( System.getenv() );
      return envVars;
    }

    BufferedReader br = new BufferedReader( new InputStreamReader( p.getInputStream() ) );
    String line;
    while( (line = br.readLine()) != null ) {
      // Lines without '=' are skipped, and each line is split at its first '=', so "A=b=c" gives
      // key A and value b=c.
      int idx = line.indexOf( '=' );
      if (idx < 0) {
        continue;
      }
      String key = line.substring( 0, idx );
      String value = line.substring( idx+1 );
      envVars.setProperty( key, value );
    }
    p.destroy();
    return envVars;
  }
	
}
