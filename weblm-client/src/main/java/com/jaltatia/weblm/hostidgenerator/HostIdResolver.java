package com.jaltatia.weblm.hostidgenerator;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collections;

/**
 * This class resolves initial conditions to determine the operating system
 * and other critical value needed to generate the Host ID.
 */
public class HostIdResolver
{
	/**
	 * Returned unchanged when the OS is neither Windows nor Unix/Linux, since neither branch below
	 * then assigns a Host ID.
	 */
	private static final String INVALID_ENVIRONMENT = "INVALID_ENVIRONMENT";

    //detects the operating system and finds the hostid to uniquely identify host.
    public static String getHostId() throws Exception
    {
        // detectOs maps Linux to "unix" and any other non-Windows OS to "linux", which matches
        // neither branch, so such systems get INVALID_ENVIRONMENT.
        String osName = detectOs() ;
        String hostId = INVALID_ENVIRONMENT;
        if("unix".equalsIgnoreCase(osName))
        { 
        	//To detect the presence of VMware on a Linux machine.
        	HostIdUtils.detectVmware();       	
        	/*
        	 * For creating the Host Id in the VMWare environment
        	 * the eth0 IP address and the system-uuid are used.
        	 */
        	if (HostIdUtils.isVmware()==true)
        	{
        		// Yields null when eth0 has no address and an empty string if hashing throws. The
        		// MAC address is not tried in either case.
        		hostId = HostIdUtils.getUnixHostId();
        	}
        	else
        	{
        		 hostId = getMacAddressHostId() ;
        	}    	
        }
        else if("windows".equalsIgnoreCase(osName))
        {
        	// getWindowsHostId catches its own errors and returns an empty string, so a failure
        	// usually shows up as "" rather than as an exception here.
        	hostId = getHostIdForOs(true);
           
        }

        return hostId;
    }

    /**
     *
     * @return The name of the operating system running JVM
     */
    private static String detectOs() {
        // For example, "Windows 10" gives "windows", "Linux" gives "unix", and "Mac OS X" gives
        // "linux". The match is case-insensitive because of toLowerCase.
        String opSys = System.getProperty("os.name").toLowerCase();
        if (opSys.indexOf("windows") > -1)
        return "windows";
        else if (opSys.indexOf("unix") > -1)
        return "unix";
        else if (opSys.indexOf("linux") > -1)
        return "unix";
        
        return "linux";
    }

    /**
     * Creates the Host ID either the Windows way or from the MAC address.
     * @param isWindows true to use the Windows Host ID
     * @return The Host ID
     * @throws Exception if the Host ID cannot be created
     */
    private static String getHostIdForOs(boolean isWindows) throws Exception {
        String hostId = "";
        try {
            if(isWindows) {
                hostId = getWindowsHostId();
            }else{
                hostId = getMacAddressHostId();
            }
        } catch ( Exception e) {
            // Only the cause's message is kept in the new exception, not its stack trace.
            throw new Exception("Error creating Host ID for this system. " + e.getMessage());
        }
            
        return hostId;
    }

    /** 
     * 
     * @return The string representation of the MAC address of the system
     * @throws Exception if the MAC address cannot be fetched
     */
    private static String getMacAddressHostId() throws Exception
    {
        String macAddressId = "";
        byte[] macAddresses = null;
        try {
            InetAddress ia = InetAddress.getLocalHost();
            // getByInetAddress returns null when no interface carries the local host's address, so
            // nic is checked before asking for its MAC address.
            NetworkInterface  nic = NetworkInterface.getByInetAddress(ia);
            macAddresses = (nic == null) ? null : nic.getHardwareAddress();
            if (macAddresses == null) {
                //getLocalHost() may resolve to the loopback, which has no MAC address: use the up NIC with the lowest index that has one
                int index = Integer.MAX_VALUE;
                for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    // Down and loopback interfaces are skipped. Picking the lowest index keeps the
                    // choice the same from run to run when several NICs qualify.
                    if (ni.isUp() && !ni.isLoopback() && ni.getHardwareAddress() != null && ni.getIndex() < index) {
                        index = ni.getIndex();
                        macAddresses = ni.getHardwareAddress();
                    }
                }
            }
            if (macAddresses == null) {
                throw new Exception("Received 'null' MAC Address.");
            }
            StringBuilder hostIdBuilder = new StringBuilder();
            for(int i = 0; i<macAddresses.length; i++) {
                // Each byte becomes two upper-case hex digits with no separator. For example,
                // bytes 00 1A 2B 3C 4D 5E give "001A2B3C4D5E", and a negative byte such as 0xAB
                // still formats as "AB".
                hostIdBuilder.append(String.format("%02X%s", macAddresses[i], (i < macAddresses.length - 1) ? ""  : ""));
            }
            macAddressId = hostIdBuilder.toString();
        } catch (Exception e) {
            throw new Exception("Error fetching MAC address(es) of the system. " + e.getMessage());
        }
        return macAddressId;
    }

    /**
     * 
     * @return The Host ID on a Windows machine, using IP Address and UUID.
     */
    private static String getWindowsHostId()  
    {
        String unencryptedHostId = "";
        try {
            String sysIp = getLocalIpAddress() ;
            if(sysIp == null || sysIp.isEmpty()) {
                throw new Exception("Error fetching the system IP Address.");
            }
            String windowsUuid = getWindowsUuid(); 
            if(windowsUuid == null || windowsUuid.isEmpty()) {
                throw new Exception("Error fetching the system UUID.");
            }
            // The digest hex is at least 32 characters long, so taking 11 characters never fails.
            // With the "V" prefix the result has 12 characters, for example "3fa09c1b2e4..."
            // becomes "V3FA09C1B2E4".
            unencryptedHostId = (HostIdUtils.hashHostId( sysIp,  windowsUuid)).toString().substring(0, 11);
            unencryptedHostId = "V" + unencryptedHostId;
            unencryptedHostId = unencryptedHostId.toUpperCase();
        } catch (Exception e) {
            // Any failure is only printed, and the caller receives an empty string.
            e.printStackTrace();
        }
        return unencryptedHostId;
    }

    /**
     * 
     * @return System UUID
     * @throws Exception if the UUID cannot be fetched
     */
    private static String getWindowsUuid() throws Exception
    {
        try
        {
        	// wmic prints the value as "UUID=<value>", surrounded by blank lines.
        	Process p = Runtime.getRuntime().exec("wmic CSPRODUCT GET UUID /VALUE");
            if(p.waitFor() == 0) {
                StringBuilder buf = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line;
                while ((line = br.readLine()) != null) {
                    buf.append(line); 
                }
                // The lines are joined without separators and then split on "=", so "UUID=ABC"
                // becomes ["UUID", "ABC"] and the token after "UUID" is the value.
                String[] newBuf = (buf.toString()).split("=");
                 for (int j = 0; j < newBuf.length; j++)
                {
                    if (("UUID").equalsIgnoreCase(newBuf[j]))
                    {
                        return newBuf[j+1];
                    }
                }
                if(line != null && !line.isEmpty()) { 
                    return line;
                }
                throw new Exception ("Error fetching the system UUID.");
            }else {
                    throw new Exception("Error fetching the system UUID.") ;
            }
        } catch(Exception e) {
            // The exception is rethrown unchanged.
            throw e;
        }
    }


    /**
     * 
     * @return The IP address of the system
     */
    public static String getLocalIpAddress()
    {
        // This value is returned if the local host name cannot be resolved, so callers get a
        // non-empty string even then.
        String ip = "123";
        try
        {
            InetAddress inetAddr = InetAddress.getLocalHost();
            ip = inetAddr.getHostAddress();
        }
        catch (UnknownHostException e)
        {
            e.printStackTrace();
        }
        return ip;
    }
}
