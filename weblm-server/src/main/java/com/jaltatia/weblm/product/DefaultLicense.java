/*
 * A fixed ServerState that reports itself running but never ready or valid, ignores stop,
 * setRunning and setConfig, returns a new PeerServers on each call, and rejects every loadFrom
 * with LicenseException code 19.
 */
package com.jaltatia.weblm.product;

import com.jaltatia.weblm.license.LicenseException;

import java.net.URL;

public class DefaultLicense implements ServerState
    {

    public boolean isRunning()
	{
	return true;
	}
    public void stop()
	{
	}
    public void setRunning(boolean r)
	{
	}
    
    public boolean isReady()
	{
	return false;
	}
    
    public PeerServers getConfig()
	{
	return new PeerServers();
	}
    public void setConfig(PeerServers p) throws Exception
	{
	}
    
    public boolean loadFrom(URL u) throws LicenseException
	{
	throw new LicenseException(19);
	}
	
    public boolean isValid()
	{
	return false;
	}
    }
