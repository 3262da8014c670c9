/*
 * Handles a login whose username and password were placed in session attributes earlier. If a
 * different user already holds the single login stored in the ServletContext, it refuses with
 * CODE_USER_LOGGED_IN. Otherwise it authenticates and records the user in the context and the
 * session. The outcome code and message key are stored as transient session attributes, and the
 * request is forwarded to the next page.
 */
package com.jaltatia.weblm.servlet;

import com.jaltatia.weblm.auth.Authenticator;
import com.jaltatia.weblm.user.User;
import com.jaltatia.weblm.user.UserException;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

public class WebLMClientLogin extends WebLMServlet {
	
	/**
	 * Codes stored in transient-loginResult for the next page to read.
	 */
	public static int CODE_LOGIN_OK = 0; 
	public static int CODE_WRONG_PASSWORD = 1;
	public static int CODE_PASSWORD_NOT_SET = 2;
	public static int CODE_LOGIN_ERROR = 4;
	public static int CODE_RESET_PASSWORD = 5;
	public static int CODE_USER_LOGGED_IN = 6;
	public static int CODE_CANNOT_READ_FILE = 7;
	
	protected void doPost(HttpServletRequest req,HttpServletResponse res)
											throws ServletException,IOException
	{
		HttpSession session=req.getSession();
		ServletContext servletContext = session.getServletContext();
		String username = (String)session.getAttribute("weblm-user");
		String password = (String)session.getAttribute("transient-loginPassword");
		// The password leaves the session as soon as it has been read.
		session.removeAttribute("transient-loginPassword");
		int code = -1;
		String msg = "";

		
		/*Check to see if another weblm admin is already logged in for this session.
		* If yes, display a dialog to either continue with the existing user
		* or switch users.
		*/

		String newUsername = (String)session.getAttribute("weblm-user");
		// Only one logged-in user is kept, in the ServletContext, which every session of the
		// application shares.
		User user = (User)servletContext.getAttribute("weblmapp-user-session");

		// The same name, ignoring case, may log in again; a different name keeps both names in the
		// session so the next page can offer to switch users.
		if (user != null && !newUsername.equalsIgnoreCase(user.getUsername())) {
			session.setAttribute("new-username", newUsername);
			session.setAttribute("transient-username", user.getUsername());
			code = CODE_USER_LOGGED_IN;
			msg = "USER_ALREADY_LOGGED_IN";
		}

		// An empty message means no other user holds the login, so authentication proceeds.
		if (msg.equals("")) {
			try {
				Properties props = new Properties();
				props.setProperty("Username", username);
				props.setProperty("Password", password);

				Authenticator au = new Authenticator();
				user = au.authenticate(props);
				if (user == null)
				{
					//wrong password
					code = CODE_WRONG_PASSWORD;
					// we force exception, otherwise, the next param won't be processed, because
					// the catch block won't happen and the message won't be shown
					throw new UserException("INVALID_USERNAME_PASSWORD");
				}
				// A user flagged for a password reset still logs in, but with CODE_RESET_PASSWORD
				// so the next page can demand a new password.
				if(user.isResetPassword())
					code = CODE_RESET_PASSWORD;
				else
					code = CODE_LOGIN_OK;
				
				// user-admin holds the user name only for admin users and is cleared for everyone
				// else.
				if(user.isAdmin())
					session.setAttribute("user-admin", username);
				else 
					session.setAttribute("user-admin", null);
				
		    	servletContext.setAttribute("weblmapp-user-session", user);
		    	servletContext.setAttribute("session-id", session.getId());
				session.setAttribute("transient-username", user.getUsername());

				// When this attribute leaves the session, for example as the session ends, the
				// weblm-admin-session context entry is removed if it names this session; binding
				// does nothing.
				session.setAttribute("weblm-session-listener", new HttpSessionBindingListener() {
					public void valueBound ( HttpSessionBindingEvent event ) {

					}

					public void valueUnbound ( HttpSessionBindingEvent event ) {
						ServletContext servletContext = event.getSession().getServletContext();
						
						String adminSessionId = (String) servletContext.getAttribute("weblm-admin-session");
						
						if ( adminSessionId != null ) {
							if ( event.getSession().getId ().equals( adminSessionId ) ) {
								servletContext.removeAttribute("weblm-admin-session");
							}
						}
					}
				});
			}
			catch (UserException excp)
			{
				// Error code 0 is reported as an unreadable user file; any other code is reported
				// as a bad user name or password.
				if ( excp.getErrorCode () == 0 ) { 
					code = CODE_CANNOT_READ_FILE;
					msg = "UNABLE_TO_READ_FILE";
				} else {
					//wrong password
					code = CODE_WRONG_PASSWORD;
					msg = "INVALID_USERNAME_PASSWORD";
				}
			}
			catch (Exception exc)	//Unexpected exception
			{
				code = CODE_LOGIN_ERROR;
				msg = "An error occurred while logging in. Please try again later.";
				exc.printStackTrace();
			}
		}
		// The code stays -1 only if no branch above assigned one.
		session.setAttribute("transient-loginResult", new Integer(code));
		session.setAttribute("transient-loginErrorMessage", msg);
		forwardToNextPage(req, res);
	}
}
