package com.jaltatia.weblm.auth;

import com.jaltatia.weblm.security.PasswordEncoder;
import com.jaltatia.weblm.user.User;
import com.jaltatia.weblm.user.UserException;
import com.jaltatia.weblm.user.xml.XmlUserStore;

import java.util.Properties;

/**
 * Authenticator is responsible to authenticate user against the WebLM user database.
 * If authentication successful, it returns logged in User object.
 */
public class Authenticator 
{
	private final int defaultCode = 1;
	
	/**
     * This method authenticates username/password from a properties object.
     * @param props - user's credential properties
     * @return an authenticated user
     */
    public User authenticate (Properties props)	  throws UserException
	{
		// The user is looked up by the "Username" attribute with the value taken from the
		// "Username" property.
		User user = XmlUserStore.getInstance().getUser("Username", props.getProperty("Username"));
        // An unknown user and a wrong password raise the same error and code, so callers cannot
        // tell the two cases apart.
        if (user == null)
        	throw new UserException ("INVALID_USERNAME_PASSWORD", defaultCode);
        
        //Try to encode and compare this with password in DataBase
        String password = props.getProperty("Password");
        // The store holds only encoded passwords, so the typed password is encoded and the encoded
        // forms are compared.
        String encodedPassword = PasswordEncoder.getInstance().encode(password);
        if (!(user.getPassword().equals(encodedPassword)))
        	throw new UserException ("INVALID_USERNAME_PASSWORD", defaultCode);
                
        return user;
	}
}
