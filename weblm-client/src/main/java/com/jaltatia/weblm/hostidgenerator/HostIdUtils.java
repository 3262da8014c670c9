package com.jaltatia.weblm.hostidgenerator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * The utility class for host id generation
 *
 */
public class HostIdUtils
{
	/**
	 * This static flag is shared by all callers. A successful run only ever sets it to true, and
	 * it goes back to false only when detectVmware itself fails.
	 */
	public static boolean vmwareDetected = false;

    static byte[] shellBytes = new byte[] {0x73, 0x68};
    static byte[] dashCBytes = new byte[] {0x2D, 0x63};
    static byte[] ifconfigBytes = new byte[] {0x2F, 0x73, 0x62, 0x69, 0x6E, 0x2F, 0x69,
                        0x66, 0x63, 0x6F, 0x6E, 0x66, 0x69, 0x67, 0x20, 0x2D, 0x61};

    /**
 	  *To detect the presence of VMware on a Linux machine.
      * @return true if VMware detected, false if VMware is not detected.
      */
	public static boolean isVmware()
    {
  	    return vmwareDetected;
    }

	/**
 	 * Method to detect the presence of vmware in the enviroment.
 	 * @exception Exception, if unix command fails to detect VMware
 	 */
	public static void detectVmware() throws IOException, InterruptedException
	{
		try
		{
			// The process is waited for before its output is read. Any failure to start it is
			// handled by the catch below.
			Process p = Runtime.getRuntime().exec("dmidecode -s system-manufacturer");
			p.waitFor();
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = "";
			String sb = "";
			while ((line = br.readLine()) != null)
			{
			sb = sb + line + "\n";
			}
			// The check is case-sensitive, so only the exact text "VMware" counts.
			if (sb.contains("VMware"))
			{
				vmwareDetected = true;
			}
		}
		catch(Exception ex)
		{
			vmwareDetected = false; //dmidecode absent or failing: not VMware, so the MAC address is used
		}

	}
	
	/**
	 * Method to read system uuid in the enviroment.
	 */
	 static public String readSystemUuid()
	 {
		try
		{
			Process p =Runtime.getRuntime().exec("dmidecode -s system-uuid");
			int waitRet = p.waitFor();
			// Only the first output line is used. A nonzero exit or any exception gives "", and
			// the hash is then built from the IP address alone.
			if (waitRet == 0)
			{
				BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
				return br.readLine();
			}
			else
				return "";
		}
		catch(Exception ex)
		{
			return "";
		}
		
	}
	 /**
	  * The method used for creating the host id in the Un*x environment.
	  * @return hostid Returns the Host id of the current system. 
	  */
	 static public String getUnixHostId()
	 {
	 		String line1 = "";
	 		String line2 = "";
	 		String unencryptedHostId = "";
	 		String result = "";
	 		try
	 		{
				String ethernetAddress = getEthernetIp();
				// A null return means eth0 has no address, and getHostId passes that null on.
				if(ethernetAddress == null) 
					return null;
	 	 		// This is the same derivation as on Windows: "V" followed by the first 11 hex
	 	 		// characters of the hash, upper-cased.
	 	 		unencryptedHostId = (hashHostId(ethernetAddress, readSystemUuid())).toString().substring(0, 11);
	 	 		unencryptedHostId = "V" + unencryptedHostId;
	 	 		result = unencryptedHostId.toUpperCase();
	 		}
	 		catch(Exception ex)
	 		{
	 		}
	 		return result;
	 }
	 
	 /**
	  * Hashes the IP address and the UUID with SHA-256.
	  * @return the digest as hex string
	  */
	 static public StringBuffer hashHostId(String ipaddress, String uuid)
	 {
		StringBuffer hexString = new StringBuffer();
		String toHash = ipaddress + uuid;
		byte[] hashBytes = new byte[1024];
		// The string is encoded with the platform default charset.
		byte[] hashString = toHash.getBytes();

	 	try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-256");
	        md.update(hashString);
	        hashBytes = md.digest();
		}
		catch(NoSuchAlgorithmException e){}

        for (int i=0;i<hashBytes.length;i++) {
    	    // toHexString does not pad, so byte 0x05 gives "5" and not "05". The digest text is
    	    // therefore 32 to 64 lower-case characters long.
    	    hexString.append(Integer.toHexString(0xFF & hashBytes[i]));
		}

		return hexString;
	 }
	 
	 /**
		 * Retrieves the last IP address of the eth0 interface.
		 *
		 * @return IP address as string, or null if none is found
		 */
		static public  String getEthernetIp()
		{
			String devices="";
			try
		 	{
		 		Enumeration  nets = NetworkInterface.getNetworkInterfaces();
				if(nets == null ) 
					return null;
				
		 		Iterator  netIterator = Collections.list(nets).iterator();
		 		while (netIterator.hasNext())
		 		{
			 		NetworkInterface  netInterface = (NetworkInterface) netIterator.next();
		 			   // Only an interface named exactly "eth0" is considered.
		 			   if (netInterface.getName().equals ("eth0"))
		 			   {
		 				   Iterator  iterator = Collections.list(netInterface.getInetAddresses()).iterator();
		 				   while (iterator.hasNext())
		 				   {
		 					   InetAddress   hostDetails  = (InetAddress) iterator.next();
		 					   devices = hostDetails.toString().substring(1);
		 				   }
		 			   }
		 		}
		 	}
		 	catch (SocketException e)
		 	{
		 		return null;
		 	}
		 	catch(Exception ex)
		 	{
		 		return null;
		 	}

		 	// null means eth0 was absent or had no addresses.
		 	if(devices.isEmpty() || devices.equals("")){
		 		return null;
		  	}
	 		return devices; 
		}

}
