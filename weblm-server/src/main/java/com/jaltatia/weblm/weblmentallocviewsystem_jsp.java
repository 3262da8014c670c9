package com.jaltatia.weblm;

import com.jaltatia.weblm.service.ConfigAccess;
import com.jaltatia.weblm.service.LicenseDataStore;
import com.jaltatia.weblm.service.ConfigManager;
import com.jaltatia.weblm.service.EntSystem;
import com.jaltatia.weblm.service.EntSystemConfig;
import com.jaltatia.weblm.service.ScheduleRecord;
import com.jaltatia.weblm.service.SessionTable;
import com.jaltatia.weblm.service.UsageInfo;
import com.jaltatia.weblm.service.WebLMManager;
import com.jaltatia.weblm.product.EnterpriseProduct;
import com.jaltatia.weblm.product.LicenseFeature;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.request.ResponseDocument;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspSourceDependent;

/* 
* This jsp lists all the weblm system names  and IPs.
* Notes : Also displays the corresponding information of the system.
*/

public final class weblmentallocviewsystem_jsp extends HttpJspBase {

    /**
     * errorPageAttr and errorPage hold the same text, so the session key and the page name are one
     * string.
     */
    static final String currentProductKey = "weblm-current-product";
    static final String clientIdKey = "weblm-client-id";
    static final String errorPageAttr = "error.jsp";
    static final String errorPage = "error.jsp";
    static final String emptyString = "";
    private static AppLogger _logger = AppLogger.getLogger("WebLMUI");
    static final String localeKey = "weblm-locale";
    static final String uiBundleName = "WebLMUI";
    static final String errorBundleName = "WebLMError";
	static final String resourceBundleAttr = "WebLMUIResourceBundle";

	// base name for the ui resource bundle
	private static final String uiBundleBaseName = "WebLMUI";

	// base name for the error resource bundle
	private static final String errorBundleBaseName = "WebLMError";

	// name of the resource bundle class
	private static final String resourceBundleClassName = "com.jaltatia.weblm.WebLMUIResourceBundle";
    
    private static final int tableWidth = 600;
    /**
     * Returned by getDependants and filled once in the static block.
     */
    private static Vector dependantPages = new Vector(2);
    static {
      dependantPages.add("/weblmcommon.jsp");
      dependantPages.add("/weblmlocale.jsp");
    }

//	
//	 Get the configuration Manager.
//	 @return ConfigManager reference to configuration manager service
//	 
   ConfigManager getService() {
       return WebLMManager.getInstance();
   }
   
//	
//    Get the currently selected product
//    @param session the current session
//    @return Product the product
//    
   Product getCurrentProduct(HttpSession _session) {
       // Null when no product is selected.
       return (Product) _session.getAttribute(currentProductKey);
   }
                            
//	
//    Save off the currently selected product
//    @param session the current session
//    @param product the product to save
//    
   void setCurrentProduct(HttpSession _session, Product _product) {
       if (_product != null) {
           _session.setAttribute(currentProductKey, _product);
       } else {
           _session.removeAttribute(currentProductKey);
       }
   }

//	
//    Look up the product with the given id and save it as the current product.
//    @param session the current session
//    @param id the product id
//    @return Product the product or null if not found
    
   Product loadProduct(HttpSession _session, String _id) {
       // The lookup result always replaces the session product, and a null result clears it.
       Product prod =  getService().findProduct(_id);
       setCurrentProduct(_session, prod);
       return prod;
   }

//	
//    Find the product with the given id, of the current product
//    is the product id, then return the current product.
//    @param session the current session
//    @param id the product id
//    @return Product the product or null if not found
//    
   Product findProductById(HttpSession session, String id) {
       // A non-null id requires a current product in the session, because its name is read without
       // a null check.
       Product product = null;
       if (id != null) {
           product = getCurrentProduct(session);
           if (product.getName().equals(id) == false) {
                product = null;
           }
       }
       return product;
   }
   
//	
//    Save the url for the error page.
//    @param session the current session
//    @param urlval the url of the error page
//    
   void setErrorPage(HttpSession _session, String _urlval) {
       _session.setAttribute(errorPageAttr, _urlval);
   }

//	
//    Retrieve the url for the error page from the attribute in the
//    session.
//    @param session the current session
//    @return String the url of the errorpage
//    
   String getErrorPage(HttpSession _session) {
       return (String) _session.getAttribute(errorPageAttr);
   }

//	
//    Returns the name of the user stored in the session
//    @param session the current session
//    @return String the user name, null if unknown.
//    
   String getUserName(HttpSession session) {
       return (String) session.getAttribute("weblm-user");
   }

   /**
    * Escapes the five HTML-significant characters so the text fits element content and single- or
    * double-quoted attributes. A null value becomes the text "null". Example: a<b & "c" becomes
    * a&lt;b &amp; &quot;c&quot;.
    */
   private static String escapeHtml(Object value) {
       final String text = String.valueOf(value);
       final StringBuffer buff = new StringBuffer(text.length());
       for (int i = 0; i < text.length(); i++) {
           char c = text.charAt(i);
           switch (c) {
               case '<': buff.append("&lt;"); break;
               case '>': buff.append("&gt;"); break;
               case '&': buff.append("&amp;"); break;
               case '"': buff.append("&quot;"); break;
               case '\'': buff.append("&#39;"); break;
               default: buff.append(c);
           }
       }
       return buff.toString();
   }
   
   /**
    * Log prefix "Remote user: <user>[<host>(<address>)] - ". A null request gives an empty prefix.
    */
   String describeRemoteUser(HttpServletRequest request) {
       String info = emptyString;
       if (request != null) {
         final StringBuffer buff = new StringBuffer(); 
         buff.append("Remote user: ");
         buff.append(request.getRemoteUser());
         buff.append("[");
         buff.append(request.getRemoteHost());
         buff.append("(");
         buff.append(request.getRemoteAddr());
         buff.append(")] - ");
         info = buff.toString();
         
       }
       return info;
   }
   
   /**
    * Writes at trace level.
    */
   void logInfo(HttpServletRequest request, Object content) {
       _logger.trace(describeRemoteUser(request) + content);
   }
   
   /**
    * Writes at info level.
    */
   void logWarning(HttpServletRequest request, Object content) {
     _logger.info(describeRemoteUser(request) + content);
   }
  
   /**
    * Writes at warning level.
    */
   void logDebug(HttpServletRequest request, Object content) {
     _logger.warn(describeRemoteUser(request) + content);
   }
   
   /**
    * Writes at warning level, with the cause attached.
    */
   void logError(HttpServletRequest request, Object content, Throwable cause) {
     _logger.warnWithCause(describeRemoteUser(request) + content, cause);
   }

   /**
    * Writes at error level, without a cause.
    */
   void logSevere(HttpServletRequest request, Object content) {
     _logger.error(describeRemoteUser(request) + content);
   }

   /**
    * Writes at error level, with the cause attached.
    */
   void logFailure(HttpServletRequest request, Object content, Throwable cause) {
     _logger.errorWithCause(describeRemoteUser(request) + content, cause);
   }
   
   /**
    * Joins the failing messages into an HTML fragment, each preceded by "<br>". Null input, or
    * every code being "0", gives null, and a missing code counts as a failure. A message without
    * an enterprise id is dropped when its text already appears in the buffer. Messages with an id
    * are deduplicated on "id:code".
    */
   String buildRequestMessages(Collection msgs) {
      String messages = null;
      if (msgs != null) {
         ArrayList enterprises = new ArrayList();
         Collection requests = new ArrayList(msgs);
         StringBuffer buff = null;
         Iterator iter =  requests.iterator();
         for (;iter.hasNext();) {
            String msg = (String) iter.next();
            String code = ResponseDocument.parseCode(msg);
            if (code == null || code.equals("0") == false) {
               if (buff == null) {
                 buff = new StringBuffer();
               }
               String sub =  ResponseDocument.extractEnterpriseId(msg);
               String newMsg = ResponseDocument.parseMessage(msg);
               if (sub == null) {
                  if (buff.indexOf(newMsg) == -1) {
                    buff.append("<br>");
                    buff.append(newMsg);
                  }
               }
               if (sub != null && enterprises.contains(sub+":"+code) == false) {
                  enterprises.add(sub+":"+code);
                  buff.append("<br>");
                  buff.append(newMsg);
               }            
            }
         }
         if (buff != null) {
           messages = buff.toString();
         }
      }
      return messages;
   }
   
   /**
    * Returns null after redirecting to the wait page when the submission code is "0", and the
    * caller must not write more output then. Otherwise the raw response, including one with no
    * code, is returned for display.
    */
   String awaitRequestOrRedirect(HttpSession session, HttpServletResponse response, String descr, List requests, String next) throws IOException {
      final String response1 = getService().submitRequests(requests);
      final String code = ResponseDocument.parseCode(response1);
      String errorResponse = null;
      if (code != null && code.equals("0")) {
        session.setAttribute("transient-nextServlet", next + "?requestsComplete=true");
        session.setAttribute("transient-requestDesc", descr);
        response.sendRedirect("weblmrequestwait.jsp");
      }
      else {
        errorResponse = response1;
      }
      return errorResponse;
   }
   
//	
//    Retrieves the clientId associated with the JSP client and session.
//    Creates a new clientId is one has not been assigned yet.
//
//    @param session the current session
//    @return the client id assigned to this session
//    
   String getClientId(HttpSession session) {
      String id = (String) session.getAttribute(clientIdKey);
      if (id == null) {
         id = WebLMManager.getInstance().getRequestStatus("WebLM JSP GUI");
         session.setAttribute(clientIdKey, id);
      }
      return id;
   }
   
//	
//    Save the locale in the session for the ui and error resource bundles.
//    @param session the http session
//    @param locale the locale to save.
//    
   void setLocale(HttpSession _session, Locale _locale) {
      _session.setAttribute(localeKey, _locale);
      // load the ui and error resource bundles, caching the ui ones in the session
      ResourceBundle rb1, rb3;
      rb1 = ResourceBundle.getBundle(uiBundleBaseName, _locale);
      // The result is discarded; this call only makes a missing error bundle throw here. A cached
      // error bundle from an earlier locale is not replaced.
      ResourceBundle.getBundle(errorBundleBaseName, _locale);
      rb3 = ResourceBundle.getBundle(resourceBundleClassName, _locale);
      _session.setAttribute(uiBundleBaseName, rb1);
         _session.setAttribute(resourceBundleAttr, rb3);
   }
   
//	
//    Return the locale retrieved from the session.
//    @param session the http session
//    @return the locale if found in the session context, otherwise null
//    
   Locale getLocale(HttpSession _session) {
      return (Locale) _session.getAttribute(localeKey);
   }

//	
//    Retrieve the resource bundle from the session context.
//    @param session the http session
//    @param resourceBundleKey the key/attribute of the resource bundle to retrieve
//    @param defBaseName the base name of the bundle to load if not found in the session
//    @return the resource bundle. This routine attempts to resolve the bundle by looking into
//    the session context. If not found and the user session does not hold a locale, then
//    load the bundle asociated with the default locale.
//    
   ResourceBundle getResourceBundle(HttpSession _session, String resourceBundleKey, String defBaseName) {
      ResourceBundle rb = (ResourceBundle) _session.getAttribute(resourceBundleKey);
      if (rb == null) {
         Locale locale = getLocale(_session);
         if (locale == null) locale = Locale.getDefault();
         rb = ResourceBundle.getBundle(defBaseName, locale);
         if (rb == null) throw new IllegalStateException("Unable to resolve resource bundle named: " + defBaseName);
         // Cached under resourceBundleKey, so a later locale change affects only the keys
         // setLocale overwrites.
         _session.setAttribute(resourceBundleKey, rb);
      }
      return rb;
   }

//	
//    Retrieve the String from the ui resource bundles based on some resource key.
//    @param session the http session
//    @param resourceKey the key to the resource to retrieve
//    @return the string associated with the key, null if not found.
//    
   String getUiString(HttpSession _session, String resourceKey) throws MissingResourceException {
      String str = null;
      ResourceBundle rb;
      rb = getResourceBundle(_session, uiBundleBaseName, uiBundleBaseName);
      try {
         if (rb != null && (str = rb.getString(resourceKey)) != null) return str;
      }
      catch (MissingResourceException ex) {
         // fall back to the resource bundle class below
      }
      // A key missing here too is not caught, so MissingResourceException reaches the caller
      // rather than null.
      rb = getResourceBundle(_session, resourceBundleAttr, resourceBundleClassName);      
      if (rb != null && (str = rb.getString(resourceKey)) != null) return str;   
      return null;
   }

//	
//    Retrieve the String from the ui error resource bundles based on some resource key.
//    @param session the http session
//    @param resourceKey the key to the resource to retrieve
//    @return the string associated with the key, null if not found.
//    
   String getErrorString(HttpSession _session, String resourceKey) throws MissingResourceException { 
      String str = null;
      ResourceBundle rb;
      rb = getResourceBundle(_session, errorBundleBaseName, errorBundleBaseName);
      try {
         if (rb != null && (str = rb.getString(resourceKey)) != null) return str;
      }
      catch (MissingResourceException ex) {
         // fall back to the resource bundle class below
      }
      // As in getUiString, a miss here throws to the caller.
      rb = getResourceBundle(_session, resourceBundleAttr, resourceBundleClassName);
      if (rb != null && (str = rb.getString(resourceKey)) != null) return str;   
      return null;
   }

//	
//	 Retrieve the String array from an extended resource bundle
//	 @param session the http session
//	 @param resourceKey the key to retrieve
//	 @return the string array associated with the key
//	 
   String[] getResourceStringArray(HttpSession _session, String resourceKey) throws MissingResourceException { 
      ResourceBundle rb;
      rb = getResourceBundle(_session, resourceBundleAttr, resourceBundleClassName);      
      // No fallback to the ui bundle; a missing key throws.
      if (rb != null) return rb.getStringArray(resourceKey);
      return null;
   }

//	
//	 Retrieve the Object from an extended resource bundle
//	 @param session the http session
//	 @param resourceKey the key to retrieve
//	 @return the object associated with the key
//	 
   Object getResourceObject(HttpSession _session, String resourceKey) throws MissingResourceException { 
      ResourceBundle rb;
      rb = getResourceBundle(_session, resourceBundleAttr, resourceBundleClassName);      
      if (rb != null) return rb.getObject(resourceKey);
      return null;
   }
      
//	
//    Format the provided date based on the locale set in the user session.
//    @param _session the http session
//    @param _date the date to format
//    @return the date string.
//    
   String formatDate(HttpSession _session, Date _date) {
      if (_date == null) return emptyString;
      String result = null;
      try {
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, getLocale(_session));
        if (format instanceof SimpleDateFormat) {
            // A missing pattern key throws, and the catch below then falls back to
            // Date.toString().
            String pattern = getUiString(_session, "weblmlocale.simpledateformat");
              if (pattern != null) {
               ((SimpleDateFormat) format).applyPattern(pattern);
            }
        }
        result = format.format(_date);
      }
      catch (Exception ex) {
        result = _date.toString();
      }
      return result;
   }
   
//	
//    Return the list of other jsp this page depends on
//    
   public java.util.List getDependants() {
     return dependantPages;
   }

  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {

    JspFactory _jspxFactory = null;
    PageContext pageContext = null;
    HttpSession session = null;
    ServletContext application = null;
    ServletConfig config = null;
    JspWriter out = null;
    Object page = this;
    JspWriter _jspx_out = null;

    try {
      _jspxFactory = JspFactory.getDefaultFactory();
      response.setContentType("text/html");
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_out = pageContext.getOut();
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();

      out.write('\r');
      out.write('\n');
      out.write("\r\n\r\n\r\n\r\n\r\n\r\n\r\n");
      out.write("\r\n\r\n");
      out.write('\r');
      out.write('\n');
      out.write("\r\n\r\n");
      out.write('\r');
      out.write('\n');
      out.write("\r\n\r\n\r\n\r\n");
      out.write('\r');
      out.write('\n');
      out.write("\r\n\r\n");
      out.write('\r');
      out.write('\n');
      out.write("\r\n\r\n\r\n\r\n\r\n");
      out.write("\r\n\r\n\r\n");
      out.write('\r');
      out.write('\n');
      out.write("\r\n\r\n\r\n");
      out.write("\r\n  \r\n");
      // Option values are IP addresses, so reloadPage reloads the system view with the chosen IP
      // as the "ip" parameter.
      out.write("\r\n<script type=\"text/javascript\">\r\n<!--\r\n\tfunction reloadPage(ipSelected)\r\n\t{\r\n\t\tif (document.viewSysForm.sysMenu != \"null\")\r\n\t\t{\r\n\t\t\twindow.location=\"weblmentallocview.jsp?view=system&ip=\" + ipSelected;\r\n\t\t}\r\n\t}\r\n// end hide -->\r\n</script>\r\n\r\n");
      out.write("\r\n\r\n");

   // The session product must be an EnterpriseProduct. A missing one throws into the catch block.
   EnterpriseProduct product = (EnterpriseProduct) getCurrentProduct(session);
   // The selector and the table appear only with more than one system; otherwise the
   // "nosystemsadded" text is shown.
   if (product.getUsageHistory().getEntSystems().size() > 1) {
      String currentIP = request.getParameter("ip");
      final ConfigManager manager = getService();
      final LicenseDataStore store = manager.getLicenseDataStore(product.getName());
      final EntSystemConfig config1 = manager.getEntSystemConfig(product.getName());
      
      
      out.write("\r\n&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
      out.print(getUiString(session, "weblmentallocviewsystem.text.weblmnamesid"));
      out.write("\r\n<form name=\"viewSysForm\"><b>");
      out.print(getUiString(session, "weblmentallocviewsystem.text.selectweblm"));
      out.write("</b>\r\n<!-- Any change in a dropdown will result in an onChange event. This will call the javascript function reloadPage to\r\n     which selected element's value (in this case SID) is passed. -->\r\n&nbsp;<select name=\"sysMenu\" onChange=\"reloadPage(document.viewSysForm.sysMenu.options[document.viewSysForm.sysMenu.options.selectedIndex].value)\">\r\n\r\n");
      
				final SessionTable table = store.getOrCreateEnterprise(product.getSystemId());
				Iterator it = table.getSessions().iterator();
				ConfigAccess ea = null;
				// The session with system id "0" is never listed or detailed.
				String defaultSID = "0";
				String sID = "";
				String currentIpFromMenu = "";

				// First pass: sID defaults to the first session that is not the "0" entry, which
				// is used when the ip parameter matches nothing.
				while (it.hasNext())
				{
					ea = (ConfigAccess)it.next();
					if (!ea.getSystemId().equals(defaultSID))
					{
						sID = ea.getSystemId();
						break;
					}
				}
				
				boolean currentSelected = false;
				// The second pass builds one option per non-default session. A matching ip
				// parameter overrides sID, and with several matches the last one wins.
				it = table.getSessions().iterator();
				
				while (it.hasNext())
				{
					ea = (ConfigAccess)it.next();

					String systemId = ea.getSystemId();
					String ip = ea.getIpAddress();

					//Get the sID corresponding to the selected server IP
					if (ip.equals(currentIP))
					{
						sID = ea.getSystemId();
					}

					// Getting the current configuration of the EA.
					EntSystem ent = config1.getEntSystem(ea.getSystemId());

					// No need to display information about the defaultSID
					if (ea.getSystemId().equals(defaultSID))
							continue;
				
					// ent, looked up above, is used only when this name is non-empty, and must
					// then be non-null.
					String currentSystem = ea.getSystemName() ;
					StringBuffer systemName = new StringBuffer();
			
					// The label is "ip-ip" when the name is empty and "name-ip" otherwise, so a
					// name "lab" with IP x gives "lab-x".
					if (currentSystem.length() == 0)
					{
						systemName.append(ip);
						systemName.append("-");
						systemName.append(ip);
					}
					else if (!ent.isConfigured())
					{
						if (currentSystem.length() > 0)
						{
							systemName.append(currentSystem);
							systemName.append("-");
							systemName.append(ip);
						}
						else
						{
							systemName.append("Not Configured");
							systemName.append("-");
							systemName.append(ip);
						}
					}
					else
					{
						systemName.append(currentSystem);
						systemName.append("-");
						systemName.append(ip);
					}
					
					// Check if this particular system is the currently selected system.
					if (currentIP != null)
					{
						// Selected when the label ends with the ip value. Without an ip parameter,
						// the branch below selects the first listed option and copies its IP into
						// currentIP, so later options take this suffix test.
						if (systemName.toString().endsWith(currentIP))
						{
							currentSelected = true;
						}
						else
							currentSelected = false;
					}
					else
					{
						// if currentIP (request.getParameter("ip")) is null, then the page is brought up for the first time
						if (currentSelected == false)
						{
							currentIP = ea.getIpAddress();
							currentSelected = true;
						} 
						else
							currentSelected = false;
					}
					out.write("\r\n\t<option value=\"");
					// Both the IP and the label go through escapeHtml; the IP sits inside a quoted
					// attribute.
					out.print(escapeHtml(ip));
					out.write("\" ");
					out.print(currentSelected ? "Selected": "" );
					out.write('>');
					out.print(escapeHtml(systemName));
					out.write("</option>\r\n\t");
				
				} //end of while loop
				
      out.write("\r\n\t\t\t</select>\r\n\t\t</form>\r\n\t\t</td>\r\n\t</tr>\r\n\t<tr>\r\n\t\t<td> &nbsp;</td>\r\n\t</tr>\r\n\t<!-- system rows -->\r\n\t");

				//SID is a valid value ( system has been chosen)
				//fill in the license allocation table for the selected system's IP
				//Get the latest schedule record information (last alloc) of the chosen system from the session.
				ConfigAccess eaVlt = null;
				// sID is "" when no non-default session exists and nothing matched. A null session
				// skips the status line and leaves the table with only its header row.
				eaVlt = table.getSession(sID);
				if (eaVlt != null)
				{
					ScheduleRecord sr = eaVlt.getScheduleRecord();
					// An error is shown only when an end date exists and the description is not
					// "success" in any letter case. The end date then appears as the last
					// successful allocation. Both sr and its description must be non-null.
					boolean isError = false;
					
					// If last update was not successful, set the flag to true.
					if (!sr.getDescription().equalsIgnoreCase("success") && sr.getEndDate() != null)
						isError = true;
				
      out.write("\r\n\t\t<tr>\r\n\t\t\t<td class=\"blacktext\"> <b>");
      out.print(getUiString(session, "weblmentallocviewsystem.colhead.lastalloc"));
      out.write(":</b> \r\n\t\t\t");

                        StringBuffer lastAllocTime = new StringBuffer(); 

					// A null start date formats as "", which prints as "--".
					lastAllocTime.append(formatDate(session, sr.getStartDate()));
					String laTime = lastAllocTime.toString();
					if (laTime.equals(""))
					{
					
      out.write("--");

					}
					else
					{
					
      out.write(laTime);

					}
					
      out.write("\t\r\n\t\t\t&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<b>");
      out.print(getUiString(session, "weblmentallocviewsystem.colhead.status"));
      out.write(":</b> \r\n\t\t\t");

					if (sr.getDescription().equals(""))
					{
					
      out.write("--");

					}
					else
					{
					
      out.write(escapeHtml(sr.getDescription()));

					}
					
					if (isError)
					{
      					out.write("<br><b><i>");
					out.write((new StringBuffer()).append(getUiString(session, "weblmentallocviewsystem.text.lastallocsuccess")).append(": </b>").toString());
					out.write((new StringBuffer()).append(formatDate(session, sr.getEndDate())).append("</i>").toString());
				
				} //end of if
			} //end of if (eaVlt != null)
					
      out.write("\t\r\n\t\t</td>\r\n\t</tr>\r\n\t<tr>\r\n\t\t<td> &nbsp;</td>\r\n\t</tr>\r\n\t<tr>\r\n\t\t<td>\r\n\r\n<table width=\"");
      out.print(tableWidth);
      out.write("\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" border=\"0\">\r\n\t<tr>\r\n\t\t<td bgcolor=\"#325784\">\r\n\t\t\t<table width=\"");
      out.print(tableWidth);
      out.write("\" border=\"0\" cellspacing=\"1\" cellpadding=\"8\">\r\n\t\t\t\t<!-- table header -->\r\n\t\t\t\t<tr bgcolor=\"#4899B7\">\r\n\t\t\t\t\t<td valign=\"top\" class=\"boldwhite\">");
      out.print(getUiString(session, "weblmentallocviewsystem.colhead.feature"));
      out.write("</td>\r\n\t\t\t\t\t<td valign=\"top\" class=\"boldwhite\">");
      out.print(getUiString(session, "weblmentallocviewsystem.colhead.licensed"));
      out.write("</td>\r\n\t\t\t\t\t<td valign=\"top\" class=\"boldwhite\">");
      out.print(getUiString(session, "weblmentallocviewsystem.colhead.currentalloc"));
      out.write("</td>\r\n\t\t\t\t\t<td valign=\"top\" class=\"boldwhite\">");
      out.print(getUiString(session, "weblmentallocviewsystem.colhead.numavailable"));
      out.write("</td>\r\n\t\t\t\t</tr>\r\n\t\t\t\t");

				//If a system has been chosen, fill in its information.
				if (eaVlt != null)
				{
					// The "0" session gets no feature rows even when selected.
					if (!eaVlt.getSystemId().equals(defaultSID))
					{
                        UsageInfo usage = null;
                        int usageCt = 0, capacity = 0, available = 0;
                        Collection usageInformation = eaVlt.getUsageInfos();
				
						it = usageInformation.iterator();
					
						while (it.hasNext())
						{
							
							usage = (UsageInfo) it.next();
						
							LicenseFeature feature = usage.getFeature();
							// Uncounted features get no row.
							if (!feature.isCounted())
								continue;
							
							// Reset per row, so a row never shows values from the previous
							// feature.
							usageCt = 0; 
							capacity = 0;
							available = 0;
							if (usage != null)
							{
								usageCt = usage.getUsage();
	
								//Capacity represents the number of licenses allocated of this ent system 
								//of this feature
								capacity = usage.getCapacity();
	
								//Get the available count for this feature
								available = feature.getAvailableCount();
							}
						
      out.write("\r\n\t\t\t\t\t\t<tr bgcolor=\"#FFFFFF\">            \r\n\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">\r\n\t\t\t\t\t\t\t\t");
      out.print(escapeHtml(feature.getDescription()));
      out.write("<br>\r\n\t\t\t\t\t\t\t\t(");
      out.print(escapeHtml(feature.getFeatureName()));
      out.write(")&nbsp;\r\n\t\t\t\t\t\t\t\t");
      // A null host id or version prints as nothing rather than "null".
      out.print(feature.getHostId() == null ? "" : escapeHtml(feature.getHostId()));
      out.write("&nbsp;\r\n\t\t\t\t\t\t\t\t");
      out.print(feature.getVersion() == null ? "" : escapeHtml(feature.getVersion()));
      out.write("\r\n\t\t\t\t\t\t\t</td>            \r\n\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">");
      out.print(usageCt);
      out.write("</td> \r\n\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">");
      out.print(capacity);
      out.write("</td>\r\n\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">");
      out.print(available);
      out.write("</td>\r\n\t\t\t\t\t\t</tr>    \r\n\t\t\t\t\t\t");

						} 
					}
				} 
      out.write("\r\n\t\t\t</table>\r\n\t\t</td>\r\n\t</tr>\r\n</table>\r\n");
         } else {
            
      out.write("\r\n\t<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"550\">\r\n\t<tr>\r\n\t\t<td class=\"blacktext\">");
      out.print(getUiString(session, "weblmentallocviewsystem.text.nosystemsadded"));
      out.write("</td>\r\n\t</tr>\r\n\t</table>\r\n\t");
      
         }
      

    } catch (Throwable t) {
      // SkipPageException ends the page without error handling. Otherwise buffered, unflushed
      // output is discarded before the page context handles the throwable. Content already
      // auto-flushed stays sent.
      if (!(t instanceof SkipPageException)){
	out = _jspx_out;
	if (out != null && out.getBufferSize() != 0)
	  out.clearBuffer();
	if (pageContext != null) pageContext.handlePageException(t);
      }
    } finally {
      // Released on every path, including after an exception.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
