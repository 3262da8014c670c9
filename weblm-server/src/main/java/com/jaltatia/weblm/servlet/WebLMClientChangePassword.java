/*
 * Completes a password change whose old and new values were placed in transient session
 * attributes. The encoded old password is compared with the stored one, the encoded new password
 * is saved and the reset flag is cleared. The application-wide login is then cleared so the user
 * must log in again. The result code and message key go back in transient session attributes
 * before forwarding to the next page.
 */
package com.jaltatia.weblm.servlet;

import com.jaltatia.weblm.user.User;
import com.jaltatia.weblm.user.UserException;
import com.jaltatia.weblm.user.UserManager;
import com.jaltatia.weblm.security.PasswordEncoder;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class WebLMClientChangePassword extends WebLMServlet {
	
	/**
	 * Codes stored in transient-changePasswordResult for the next page to read.
	 */
	public static final int CODE_OK					= 0;
	public static final int CODE_WRONG_PASSWORD		= 1;
	public static final int CODE_CHANGE_PWD_ERROR = 2;
	public static final int CODE_UNEXPECTED_ERROR	= 3;
	
	protected void doPost(HttpServletRequest req,HttpServletResponse res)
											throws ServletException,IOException
	{
		int code = -1;
		String msg = null;
		HttpSession session = req.getSession();
		ServletContext servletContext = session.getServletContext();
		// The user name comes from the ServletContext attribute shared by the whole application,
		// not from this session.
		String userName = ((User)servletContext.getAttribute("weblmapp-user-session")).getUsername();
		String oldPassword = (String)session.getAttribute("transient-oldpassword");
		String newPassword = (String)session.getAttribute("transient-newpassword");
		// Both passwords leave the session right after being read, whatever the outcome.
		session.removeAttribute("transient-oldpassword");
		session.removeAttribute("transient-newpassword");

		try 
		{
			UserManager um = UserManager.getInstance();
			User user = um.getUser(userName);
			if (user == null)
			{
				code = CODE_UNEXPECTED_ERROR;
				msg = "USER_DOES_NOT_EXIST";
			}
			else
			{
			//check old password
			String encodedOldPassword = PasswordEncoder.getInstance().encode(oldPassword);
			// Stored passwords are kept encoded, so the old password is encoded with the same
			// encoder before comparing.
			if (user.getPassword().equals(encodedOldPassword))
			{
				//set new password
	            user.setPassword(PasswordEncoder.getInstance().encode(newPassword));
	            user.setResetPassword(false);
	            um.updateUser(user);
	            //after password change, the user is logged-out forcing him to login again
	            servletContext.setAttribute("weblmapp-user-session", null);
	            servletContext.setAttribute("session-id", null);
			}
			else
			{
				//wrong password
				code = CODE_WRONG_PASSWORD;
				msg = "PASSWORDS_DONT_MATCH";
			}
			}
		} 
		catch (UserException exe)
		{
			code = CODE_CHANGE_PWD_ERROR;
			msg = "CANNOT_CHANGE_PASSWORD";
		}
		catch (Exception ex)	//Unexpected exception
		{
			code = CODE_UNEXPECTED_ERROR;
			msg = "An error occurred while changing the password.";
		}
		
		// Success is inferred from an unset message, so every failure branch must set msg along
		// with its code.
		if(msg==null) code = CODE_OK; 
		
		session.setAttribute("transient-changePasswordResult",	new Integer(code));
		// An empty string, not null, is stored on success.
		session.setAttribute("transient-changePasswordMessage",	msg==null ? "" : msg);
		forwardToNextPage(req, res);
	}
}
