package com.jaltatia.weblm.hostidgenerator;

/**
 * Utility to generate HOST ID.	
 *
 */
public class HostIDGenerator {

	public static void main(String[] args){
		System.out.println("Generating Host ID ...");
		try{
			String hostID  = HostIdResolver.getHostId();
			// Exit status 1 is used only for this marker, matched without regard to case;
			// exceptions below are printed to standard output and main returns normally.
			if ("INVALID_ENVIRONMENT".equalsIgnoreCase(hostID))
			{
				System.err.println("ERROR : The environment that you are running in is not supported.");
				System.exit(1);
			}
			System.out.println();
			System.out.println("Host ID : "+hostID);
			System.out.println();
		}catch(Exception e){
			System.out.println("ERROR :  Failed to generate Host ID.");
			System.out.println(e.getMessage());
		}		
	}
	
	
	/**
	 * It generates the hostID for the machine. 	 
	 * @return Hostid of the system corresponding to respective OS.
	 * @throws Exception, if any exception occurs during the host id creation
	 */
    public static String getHostID() throws Exception
    {
    	// Exceptions propagate to the caller; RequestMsg.send catches them and leaves the host id
    	// out.
    	return HostIdResolver.getHostId();        
    }	
}
