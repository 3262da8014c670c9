/*
 * Contract for a server's running state, its peer-server configuration and loading from a URL; by
 * default activate only calls isRunning, and needsPeerConfiguration is true while getConfig
 * returns null.
 */
package com.jaltatia.weblm.product;

import com.jaltatia.weblm.license.LicenseException;

import java.net.URL;

public interface ServerState
{
    public boolean isRunning();

    public default void activate() { isRunning(); }

    public default boolean needsPeerConfiguration() { return getConfig() == null; }

    public void stop();

    public void setRunning(boolean running);

    public boolean isReady();

    public boolean isValid();

    public PeerServers getConfig();

    public void setConfig(PeerServers peerServers) throws Exception;

    public boolean loadFrom(URL url) throws LicenseException;
}
