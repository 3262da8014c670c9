package com.jaltatia.weblm.ewl.plugin;

/**
 * An exception thrown by WebLM plug-in.
 *
 */
public class WebLMPluginException extends Exception
{
    /**
     * The code, message and root cause are kept in these fields rather than passed to Exception,
     * so getCause() stays null and the root cause is read only through getRootException().
     */
    private int mErrorCode;
    private String mMessage;
    private Exception mRootException; 

    /**
     * Create an exception with the given code, message and root exception.
     * @param p_errorCode
     * @param p_msg
     * @param p_rootException
     */
    public WebLMPluginException(
        int p_errorCode,
        String p_msg,   
        Exception p_rootException )
    {
        mErrorCode = p_errorCode;
        mMessage = p_msg;
        mRootException = p_rootException;
    }

    /**
     * Create an exception with the given code and message.
     * @param p_errorCode
     * @param p_msg
     */
    public WebLMPluginException(
        int p_errorCode,
        String p_msg )
    {
        // With no root exception, toString() leaves out the root-exception part.
        this( p_errorCode, p_msg, null );
    }

    /**
     * Get the error code. 
     */
    public int getErrorCode()
    {
        return mErrorCode;
    }

    /**
     * Get the error message.
     */
    public String getMessage()
    {
        // This replaces Throwable's message, so printing the exception shows this value, which may
        // be null.
        return mMessage;
    }

    /**
     * Get the root exception, that lead to this exception.
     */
    public Exception getRootException()
    {
        return mRootException;
    }

    /**
     * Null parts are dropped: code 7 with a null message gives "Error Code = 7, Message = ''".
     */
    public String toString()
    {
        // A code of 5, message "bad" and no root gives "Error Code = 5, Message = 'bad'".
        return "Error Code = " + mErrorCode +
            ", " +
            "Message = '" + ( mMessage == null ? "" : mMessage ) + "'" + 
            ( mRootException == null? 
                    "" : 
                    ", Root Exception = '" + mRootException + "'" );
    }

}
