package com.jaltatia.weblm.request;

/**
 * This class wraps a request.
 * 
 */
public interface IWebLMCommand 
{
    public int getId();
    
    public String getType();
    
    public String getRequest();
    
    /**
     * This receives the response text for the request given by getRequest().
     */
    public void setResponse(String response);
}
