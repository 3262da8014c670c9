/*
 * Hands out numeric client ids and keeps one RequestThread per id. Ids come from a static counter,
 * so they keep rising across all instances; idFor gives each host a stable id, while
 * getRequestStatus issues a fresh id on every call. registerRequest stores a request under an
 * issued id and rejects it if an earlier one is still active. Requests with unknown ids are filed
 * under the id of the host name "Unknown". getRequest looks requests up by the same ids.
 */
package com.jaltatia.weblm.request;

import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.service.WebLMException;

import java.util.HashMap;

public class ClientRequestRegistry 
{
    // Log instance
    private static AppLogger log = AppLogger.getLogger("WebLM");
    
    //Maps a client host to its assigned client id
    HashMap clientIds = null;
    
    //Maps a client id to its current request
    HashMap requests  = null;
    
    //Last assigned client id
    private static int clientCounter = 0;
    public ClientRequestRegistry()
    {
    	clientIds = new HashMap();
    	requests  = new HashMap();
    }
    /**
     * Repeated calls with the same host return the same id; the first call for a host takes the
     * next counter value, e.g. "1" on a fresh counter.
     */
    public String idFor(String host) 
    {
        if(clientIds.containsKey(host))
        	return (String)clientIds.get(host);
        
        clientIds.put(host, Integer.toString(++clientCounter));
 
        return (String) clientIds.get(host);
 
    }
    
    // Gives each caller a new client id, registered under the client name
    // and the id.
    public String getRequestStatus(String clientName)
    {
        // The map key joins the name with the new id, so the same client name gets a separate
        // entry and id on each call; registerRequest then finds the id through containsValue.
        String clientId = Integer.toString(++clientCounter);
        clientIds.put(clientName + " " + clientId, clientId);
        return clientId;
    }
    
    public void registerRequest(String clientId, RequestThread request)
    throws WebLMException
    {
    	if(clientIds.containsValue(clientId) == true)
    	{
    		if(requests.containsKey(clientId) == true)
    		{
    			RequestThread preRequest = 
    				(RequestThread)requests.get(clientId);
    			
    			// The earlier request is replaced when it is null or its getResult() is 0; any
    			// other result rejects the new request with error -700.
    			if(preRequest == null || preRequest.getResult() == 0)
    			{
    				requests.remove(clientId);
    			}
    			else
    			{
    				String mesg = "Server is already processing a request. Only one request can be processed at a time.";
    				log.error(mesg + " Request from Client ID: " + 
    				          clientId + " has been rejected by the server.");
    				throw new WebLMException(
    					-700,
						mesg);
    			}
    		}
    		
    		requests.put(clientId, request);
    	}
    	else
    	{
    		log.info("Unknown client id received: " + clientId);
    		
    		// All requests from unknown ids share the one slot issued for the host name "Unknown",
    		// so each overwrites the last.
    		requests.put(idFor("Unknown"), request);
    	}    		
    }
	
	/**
	 * Returns null both for unknown ids and for issued ids with no registered request.
	 */
	public RequestThread getRequest(String clientId)
	{
    	if(clientIds.containsValue(clientId) == true)
    	{
    		return (RequestThread)requests.get(clientId);
    	}
    	else
    	{
    		log.error("Invalid client id received: " + clientId);
    		
    		return null;
    	}
	}
}
