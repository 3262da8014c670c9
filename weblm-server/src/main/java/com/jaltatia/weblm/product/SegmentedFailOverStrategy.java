/*
 * Polls peer license servers on a timer to decide whether a segmented product stays available and
 * whether it takes over its peers' features. isRunning starts a Timer whose run calls stop, which
 * checks each stored peer URL with loadFrom and then updates a FailOverState that a static map
 * shares among all instances for the same product. On each poll, two counters in that state grow
 * by the polling interval: the mismatch time, which makes the product unavailable at the mismatch
 * period, and the failover time, which ends a failover at the failover duration.
 */
package com.jaltatia.weblm.product;

import com.jaltatia.weblm.license.LicenseException;
import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.request.ResponseProperties;
import com.jaltatia.weblm.util.WebLMServerConfigMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Failover for segmented products.
 * 
 */
public class SegmentedFailOverStrategy
  extends TimerTask
  implements ServerState
{
	/**
	 * Both caps are in seconds (four days each). An override from the environment or from a system
	 * property replaces a cap only when it is smaller.
	 */
	private static final long MAX_MISMATCH_PERIOD = 4 * 24 * 60 * 60;   // 4 days
	private static final long MAX_FAILOVER_DURATION = 4 * 24 * 60 * 60; // 4 days 
	private static final long MIN_POLLING_FREQUENCY = 60; // 1 minute
	private static final String PEER_DATA_FILE_NAME = "peer.data"; // $NON-NLS-1$
	/**
	 * Maps the product name plus "context" to its FailOverState. The map is guarded by the class
	 * lock, and only setRunning(false) removes an entry.
	 */
	private static HashMap contexts = new HashMap();
	
    private final ArrayList peers;
    private final long mismatchPeriod;
    private final long failOverDuration;    
    private final Product product;
    private final boolean failOverEnabled;
    private long pollingFrequency;
    private Timer timer = null;
    private FailOverState state = null;
    private boolean stopped = false;
    private AppLogger log = AppLogger.getLogger("Segmented Failover Strategy");

  	public SegmentedFailOverStrategy(Product p, boolean e, ArrayList peers)
  	{
  	  this.product = p;
  	  this.failOverEnabled = e;
      this.peers = peers;
      long m = MAX_MISMATCH_PERIOD;
      long f = MAX_FAILOVER_DURATION;
      // The interval is half the product's maximum license count, in seconds. For example, 50
      // licenses gives 25, which is then raised to the 60-second minimum below.
      this.pollingFrequency = p.getMaxLicenses() / 2;
	  String tmp;
      try
      {
        // Any failure reading the environment is logged by the catch below, and both defaults stay
        // in place.
        Properties env = (Properties)EnvironmentReader.getEnvironment();
        
        //read mismatch period
        tmp = env.getProperty("LICENSE_MISMATCH_PERIOD");	// $NON-NLS-1$
        if ( tmp == null )
        	tmp = System.getProperty("weblm.LICENSE_MISMATCH_PERIOD");	// $NON-NLS-1$
       	if ( tmp != null )
       	{
       		try
       		{
       			long l = Long.parseLong(tmp);
       			// A value of four days or more is ignored and the default stays. An unparsable
       			// value is logged and also ignored.
       			if ( l < MAX_MISMATCH_PERIOD )
       				m = l;
       		}
       		catch(NumberFormatException nfe)
       		{
       			this.log.warn("Invalid environment property/variable LICENSE_MISMATCH_PERIOD");	// $NON-NLS-1$
       		}
       	}
		
       	//read fail over time
		tmp = env.getProperty("FAILOVER_DURATION");	// $NON-NLS-1$
		if ( tmp == null )
			tmp = System.getProperty("weblm.FAILOVER_DURATION");	// $NON-NLS-1$
		if ( tmp != null )
		{
			try
			{
				long l = Long.parseLong(tmp);
				if ( l < MAX_FAILOVER_DURATION )
					f = l;
			}
			catch(NumberFormatException nfe)
			{
	       		this.log.warn("Invalid environment variable FAILOVER_DURATION");	// $NON-NLS-1$
			}
		}
      }
      catch(Throwable t)
      {
        this.log.errorWithCause("Problem encountered obtaining environment:", t);	// $NON-NLS-1$
      }

      mismatchPeriod = m;
      failOverDuration = f;
      synchronized (SegmentedFailOverStrategy.class) 
  	  {
  	  	this.state = (FailOverState) contexts.get(p.getName() + "context");
  	  	if (this.state == null)
  	  	{
  	  		this.state = new FailOverState();
  	  		contexts.put(p.getName() + "context", this.state);
  	  	}
      }
      
      if (this.pollingFrequency < MIN_POLLING_FREQUENCY)
	    this.pollingFrequency = MIN_POLLING_FREQUENCY;
	}

  	/**
  	 * Starts polling. It sets product availability from the stored mismatch state, then schedules
  	 * run after 5 seconds and every pollingFrequency seconds after that. It returns false once
  	 * setRunning has been called.
  	 */
  	public boolean isRunning()
  	{
  	  // cannot startup 
  	  if (this.stopped)
  	    return false;
  	  if (this.isLicenseMismatched())
  	  	this.product.setAvailable(false);
  	  else
  	  	this.product.setAvailable(true);
  	  this.timer = new Timer();
  	  this.timer.schedule(this, 5 * 1000, this.pollingFrequency * 1000);
  	  this.log.info("SegmentedFailOverStrategy(" + this.product.getVersion() + "): initialized with license mismatch period of " + this.mismatchPeriod + 
  	    " seconds, failover duration of " + this.failOverDuration + " seconds and polling frequency of " + this.pollingFrequency + " seconds.");
  	  return true;
  	}

  	/**
  	 * Performs one polling pass, called from run. Each stored peer URL is checked with loadFrom
  	 * without holding the lock; only the state update below is synchronized.
  	 */
  	public void stop()
  	{
      PeerServers config = this.getConfig();
      URL url = null;
      
      // Verify that the configuration file contains valid peer servers.
      ArrayList temp = new ArrayList();
      Iterator iter = config.iterator();
	  while (iter.hasNext()) 
	  {
	  	url = null;
  	  	if (this.stopped)
   	      return;
        
	    try 
	    {
	      url = (URL)iter.next();
	      boolean status = this.loadFrom(url);
	      if (status)
	      {
	        // This server is a valid peer.
	        temp.add(url);
	      }
	      else
	      {
	        // Nope, this is not our peer.
	        this.log.warn("SegmentedFailOverStrategy(" + this.product.getVersion() + "): Peer server " + PeerServers.describeServer(url) + " failed authentication.");
	      }
	    }
	    catch (LicenseException le) 
	    {
	      // Error codes 1, 20 and 3 each get their own message, and any other code falls through
	      // to the generic warning. In every case the peer is not counted.
	      if (le.getErrorCode() == 1)
	      {
            this.log.warn("SegmentedFailOverStrategy(" + this.product.getVersion() + "): Product is not installed on peer server " + PeerServers.describeServer(url));
            continue;
	      }
	      else if (le.getErrorCode() == 20)
	      {
            this.log.warn("SegmentedFailOverStrategy(" + this.product.getVersion() + "): Product on peer server " + PeerServers.describeServer(url) + " is not segmented.");
            continue;
	      }
	      else if (le.getErrorCode() == 3)
	      {
            this.log.warn("SegmentedFailOverStrategy(" + this.product.getVersion() + "): Unable to contact server " + PeerServers.describeServer(url));
            continue;
	      }
          this.log.warn("Server " + PeerServers.describeServer(url) + " is not a valid peer server: " + le.getMessage());
	    }
	  }
	  
	  // stopped is checked again under the lock, because setRunning may have run while peers were
	  // being contacted.
	  synchronized (this)
	  {
	  	if (this.stopped)
	  		return;
	  	// Authentication holds only when every configured peer passed. For example, with two peers
	  	// expected and one passing, authentication is false, but handlePeersAuthenticated still
	  	// runs.
	  	if (temp.size() == this.peers.size()) 
  	  	{
  	  		this.setAuthenticated(true);
  	  	}
  	  	else
  	  	{
  	  		this.setAuthenticated(false);
  	  	}
  	  	if (temp.size() > 0)
  	  		this.handlePeersAuthenticated();
  	  	else
  	  		this.handleNoPeersAuthenticated();
  	  	if (this.isCurrentlyAuthenticated())
  	  		this.handleAuthenticated();
  	  	else
  	  		this.handleUnauthenticated();
	  }
  	}

	/**
	 * Advances the mismatch counter and makes the product unavailable once the counter reaches
	 * mismatchPeriod. The earlier result is kept, so the threshold warning is logged only on the
	 * poll that crosses the threshold.
	 */
	private void handleUnauthenticated()
	{
	  boolean mismatched = this.isLicenseMismatched();
	  this.startLicenseMismatch();
	  //only show warnings if the state changes
	  if (this.isLicenseMismatched())
	  {
		if (!mismatched)
		  this.log.warn("SegmentedFailOverStrategy(" + this.product.getVersion() + "): License mismatch threshold exceeded");
		this.product.setAvailable(false);
	  }
	}
	
	private void handleAuthenticated()
	{
	  this.clearLicenseMismatch();
	  this.product.setAvailable(true);
	}
	
	/**
	 * Example with a 345600-second period and 60-second polling: the first mismatched poll sets
	 * the counter to 0 and each later one adds 60, so the product becomes unavailable on the
	 * 5761st consecutive mismatched poll.
	 */
	private boolean isLicenseMismatched()
	{
	  if (!this.hasLicenseMismatch())
		return false;
	  return (this.getLicenseMismatchTime() >= this.mismatchPeriod);
	}
	
  	/**
  	 * Failover is allowed only if all peers authenticated at some earlier point, the grace period
  	 * has not expired, and failover was enabled in the constructor.
  	 */
  	private void handleNoPeersAuthenticated()
  	{
	  if (!this.wereAllServersAuthenticated() || 
	  	  this.isFailOverGracePeriodExpired() || 
	  	  !this.failOverEnabled)
      {
		// we cannot fail over
		return;
      }
	  // otherwise we can fail over
	  this.product.activateFeatures();
	  // Features are activated on every qualifying poll. The first call sets the failover counter
	  // to 0, and later calls add pollingFrequency.
	  this.startFailOver();
	  if (this.getFailOverTime() >= this.failOverDuration)
	  {
	    this.log.warn("SegmentedFailOverStrategy(" + this.product.getVersion() + "): Fail over threshold exceeded");
		// Ends the failover as if a peer had answered, clearing the expired flag, deactivating
		// features and clearing the counter. Expiring afterwards leaves the flag set, so failover
		// cannot restart until a peer authenticates again.
		this.handlePeersAuthenticated();
	    this.expireFailOverGracePeriod();
	  }
  	}

	/**
	 * Clears the grace-period flag. Then, only if a failover is in progress, it deactivates the
	 * features and clears the failover counter.
	 */
	private void handlePeersAuthenticated()
	{
	  this.resetFailOverGracePeriod();
	  if (!this.isValid())
		return;
	  this.product.deactivateFeatures();
	  this.recoverFromFailOver();
	}	
	
  	public boolean isReady()
  	{
      return true;
    }
    
	/**
	 * Returns true only when the remote license id equals this product's key, at least one host id
	 * is reported, and one of them matches a configured peer host id, ignoring case.
	 */
	public boolean loadFrom(URL url) throws LicenseException
	{
      RequestProperties request = new RequestProperties("getLicenseId");
      request.setStringParameter("product", this.product.getName());
      String suffix = "";
      String file = url.getFile();
      if ((file == null) || (file.length() == 0))
    	suffix = "/WebLM/LicenseServer";
	  ResponseProperties response = request.sendRequest(url.toString() + suffix);
      String temp = response.getRequiredProperty("licenseId");
      if (!temp.equals(this.product.getProductKey()))
      {
      	return false;
      }
      
      int n = Integer.parseInt(response.getRequiredProperty("hostId.count"));
      if (n <= 0)
      {
        return false;
      }
      
      ArrayList hostIds = new ArrayList();
      for (int i = 0; i < n; i++)
	    hostIds.add(response.getRequiredProperty("hostId." + i));

	  Iterator iter1 = this.peers.iterator();
	  boolean matchFound = false;
	  String match = null;
      while (iter1.hasNext())
      {
      	match = (String)iter1.next();
      	// compare each peer against all host ids of the remote server
      	Iterator iter2 = hostIds.iterator();
      	while (iter2.hasNext())
      	{
      		temp = (String)iter2.next();
            if (match.equalsIgnoreCase(temp))
            {
            	matchFound = true;
            	break;
            }
      	}
      }
      return matchFound;
  	}
  	
  	/**
  	 * Logs the first time all peers authenticate. FailOverState never clears its past flag, so
  	 * this message appears at most once per state.
  	 */
  	private void setAuthenticated(boolean v)
  	{
  	  if ((v) && ((!this.wereAllServersAuthenticated())))
  	  {
  	  	this.log.info("SegmentedFailOverStrategy(" + this.product.getVersion() + "): All peer servers authenticated");
  	  }
      this.state.setCurrentlyAuthenticated(v);
  	}

  	private boolean isCurrentlyAuthenticated()
  	{
      return this.state.isCurrentlyAuthenticated();
  	}

  	private boolean wereAllServersAuthenticated()
  	{
      return this.state.isAllServersAuthenticatedInPast();
  	}

  	private long getLicenseMismatchTime()
  	{
  	  return this.state.getLicenseMismatchTime();
  	}
  	
  	/**
  	 * The counter is -1 while no mismatch is active, so the first mismatched poll sets it to 0 and
  	 * logs, and each later poll adds pollingFrequency.
  	 */
  	private void startLicenseMismatch()
  	{
  	  if (this.hasLicenseMismatch())
		this.state.setLicenseMismatchTime(this.getLicenseMismatchTime() + this.pollingFrequency);
	  else
	  {
	  	this.state.setLicenseMismatchTime(0);
     	this.log.warn("SegmentedFailOverStrategy(" + this.product.getVersion() + "): License mismatch encountered");
	  }
  	}

  	private void clearLicenseMismatch()
  	{
  	  if (this.hasLicenseMismatch())
  	  		this.log.info("SegmentedFailOverStrategy(" + this.product.getVersion() + "): License mismatch resolved");
  	  this.state.clearLicenseMismatchTime();
  	}

  	private boolean hasLicenseMismatch()
  	{
  	  return this.state.hasLicenseMismatch();
  	}

  	private long getFailOverTime()
  	{
  	  return this.state.getFailOverTime();
  	}

  	private void startFailOver()
  	{
  	  new Long(0);
  	  if (this.isValid())
		this.state.setFailOverTime(this.getFailOverTime() + this.pollingFrequency);
  	  else 
	  {
        this.state.setFailOverTime(0);
    	this.log.warn("SegmentedFailOverStrategy(" + this.product.getVersion() + "): Failing over");
	  }
  	}

  	private void recoverFromFailOver()
  	{
	  if (this.isValid())
	  {
  		this.state.clearFailOverTime();
  		this.log.info("SegmentedFailOverStrategy(" + this.product.getVersion() + "): Recovering");
	  }
  	}

  	/**
  	 * True while a failover is in progress, meaning the failover counter is not -1.
  	 */
  	public boolean isValid()
  	{
      return this.state.hasFailOverTime();
  	}

  	private void expireFailOverGracePeriod()
  	{
      this.state.setFailOverGracePeriodExpired();
  	}
  	
  	private void resetFailOverGracePeriod()
  	{
  	  this.state.clearFailOverGracePeriodExpired();
  	}
  	
  	private boolean isFailOverGracePeriodExpired()
  	{
      return this.state.isFailOverGracePeriodExpired();
  	}
  	
	/**
	 * Reads the serialized PeerServers from a path made by joining the peer data directory, the
	 * product name and peer.data. A file that deserializes badly is logged and deleted, and the
	 * method returns an empty list.
	 */
	public PeerServers getConfig()
	{
	  synchronized (this)
	  {
	  	  File file = new File(WebLMServerConfigMgr.getWebLMServerConfig().getPeerDataDirectory() +
			  this.product.getName() + PEER_DATA_FILE_NAME);
		  ObjectInputStream in = null;
	      try
	      {
	        in = new ObjectInputStream(new FileInputStream(file));
	        PeerServers peers = (PeerServers)in.readObject();
	        in.close();
	        return peers;
	      }
	      catch(ObjectStreamException e)
	      {
	          this.log.warn("Peer server data for product " + this.product.getName() + 
            	  " is corrupt and has been deleted.");
	      }
	      catch(ClassNotFoundException e)
	      {
	          this.log.warn("Peer server data for product " + this.product.getName() + 
	            " is corrupt and has been deleted.");
	      }
	      catch(ClassCastException e)
	      {
	          this.log.warn("Peer server data for product " + this.product.getName() + 
	            " is corrupt and has been deleted.");
	      }
	      catch(IOException e)
	      {
	        // ObjectStreamException is an IOException but is caught above, so this branch covers
	        // other I/O failures, such as a missing file, and leaves the file in place.
	        return new PeerServers();
	      }
	      try
	      {
	        if (in != null)
	          in.close();
	        file.delete();
	      }
	      catch(Exception e)
	      {
		    this.log.errorWithCause("Unable to delete peer file " + file.getAbsolutePath(), e);
	      }
	      return new PeerServers();
	  }
	}
	
	/**
	 * The list must be exactly as long as the configured peer list, because stop compares against
	 * that count.
	 */
	public void setConfig(PeerServers servers) throws Exception
	{
	  if (servers.size() != this.peers.size())
		throw (new Exception("The peer server list must contain exactly " + this.peers.size() + " server(s)."));
	      
   	  synchronized (this)
	  {
	  	  ObjectOutputStream out = null;
	      try
	      {
	        out = new ObjectOutputStream(new FileOutputStream(WebLMServerConfigMgr.getWebLMServerConfig().getPeerDataDirectory() +
				this.product.getName() + PEER_DATA_FILE_NAME));
	        out.writeObject(servers);
	        out.close();
	      }
	      catch(Exception e)
	      {
	          try
	          {
	            if (out != null)
	              out.close();
	          }
	          catch(Exception d)
	          {
	          }

	          this.log.errorWithCause("Unable to save peer servers for product \"" + this.product.getVersion() + "\":", e);
	          // A failed write is logged and rethrown as a LicenseException with code 6 that
	          // carries the original message.
	          throw (new LicenseException(6, e.getMessage()));
	      }
	  }
	}
	
	/**
	 * Stop the failover process. Unless r is set, also reset
	 * the failover state and delete the peer.data file.
	 */
  	public void setRunning(boolean r) 
  	{
  	  synchronized (this)
  	  {
  	  	this.stopped = true;
  	  	if (this.timer != null)
  	  	{
  	  		this.timer.cancel();
  	  		this.timer = null;
  	  	}
  	  	// When r is true, the shared state stays in contexts, so a new instance for the same
  	  	// product picks it up in its constructor.
  	  	if (!r)
  	  	{
  	  		synchronized (SegmentedFailOverStrategy.class) 
  	  	  	{
  	  	  		contexts.remove(this.product.getName() + "context");
  	  	  	}
  	  		File file = new File(WebLMServerConfigMgr.getWebLMServerConfig().getPeerDataDirectory() +
  	  		  this.product.getName() + PEER_DATA_FILE_NAME);
  	  	    if (!file.delete()) {
  	  	  	    this.log.warn("Unable to delete peer server file " + file.getAbsolutePath());
  	  	  	}
  	  	}
  	  }
  	}

	public void run()
	{
	  this.stop();
	}

	/**
	 * Holds the counters and flags for one product, shared through contexts. The counters are in
	 * seconds, with -1 meaning not started.
	 */
	class FailOverState
	{
	  private boolean currentlyAuthenticated = false;
	  private boolean allServersAuthenticatedInPast = false;
      private long licenseMismatchTime = -1;
      private long failOverTime = -1;
	  private boolean failOverGracePeriodExpired = false;

	  boolean isCurrentlyAuthenticated()
	  {
	  	return this.currentlyAuthenticated;
	  }
	  
	  void setCurrentlyAuthenticated(boolean v)
	  {
		// allServersAuthenticatedInPast is never reset to false, so after all peers have
		// authenticated once, later losses can still allow failover.
		if (v)
		  this.allServersAuthenticatedInPast = true;
	  	this.currentlyAuthenticated = v;
	  }
	  
	  boolean isAllServersAuthenticatedInPast()
	  {
	  	return this.allServersAuthenticatedInPast;
	  }
	  
	  long getLicenseMismatchTime()
	  {
	  	return this.licenseMismatchTime;
	  }
	  
	  void setLicenseMismatchTime(long licenseMismatchTime)
	  {
	  	this.licenseMismatchTime = licenseMismatchTime;
	  }
	  
	  void clearLicenseMismatchTime()
	  {
	  	this.licenseMismatchTime = -1;
	  }
	  
	  boolean hasLicenseMismatch()
	  {
	  	return (this.licenseMismatchTime != -1);
	  }

	  long getFailOverTime()
	  {
	  	return this.failOverTime;
	  }
	  
	  void setFailOverTime(long failOverTime)
	  {
	  	this.failOverTime = failOverTime;
	  }
	  
	  void clearFailOverTime()
	  {
	  	this.failOverTime = -1;
	  }
	  
	  boolean hasFailOverTime()
	  {
	  	return (this.failOverTime != -1);
	  }
	  
	  void setFailOverGracePeriodExpired()
	  {
	  	this.failOverGracePeriodExpired = true;
	  }
	  
	  void clearFailOverGracePeriodExpired()
	  {
	  	this.failOverGracePeriodExpired = false;
	  }
	  
	  boolean isFailOverGracePeriodExpired()
	  {
	  	return this.failOverGracePeriodExpired;
	  }
	  
	  public String toString()
	  {
	  	return "allServersAuthenticatedInPast: " + this.allServersAuthenticatedInPast +
		  " currentlyAuthenticated: " + this.currentlyAuthenticated +
	      " licenseMismatchTime: " + this.licenseMismatchTime +
	      " failOverTime: " + this.failOverTime + 
	      " failOverGracePeriodExpired: " + this.failOverGracePeriodExpired;
	  }
	}

}
