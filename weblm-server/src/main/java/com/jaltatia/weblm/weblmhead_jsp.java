package com.jaltatia.weblm;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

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

/**
 * Compiled page that writes the WebLM page head: the title and the style
 * sheets.
 */
public final class weblmhead_jsp extends HttpJspBase {

  public List getDependants() {
      return dependants;
  }


    /**
     * Session attribute holding the UI locale.
     */
    static final String LOCALE_KEY = "weblm-locale";



    /**
     * Stores the locale in the session and caches the UI bundles for it.
     * 
     * @param session
     *            The session in which the locale is to be stored.
     *            Must not be <code>null</code>.
     * @param locale
     *            The locale to store.
     */
    void storeLocale(HttpSession session,
        Locale locale) {

        // Stored under the same keys that getCachedBundle reads, so later lookups use this locale
        // without reloading.
        session.setAttribute(LOCALE_KEY, locale);
        ResourceBundle bundle = ResourceBundle.getBundle(UI_BUNDLE_NAME,
            locale);
        // the error bundle is loaded but not cached in the session
        ResourceBundle.getBundle(ERROR_BUNDLE_NAME, locale);
        ResourceBundle bundler = ResourceBundle.getBundle(
            UI_RESOURCE_BUNDLE_NAME, locale);
        session.setAttribute(UI_BUNDLE_NAME, bundle);
        session.setAttribute(UI_RESOURCE_BUNDLE_NAME, bundler);
    }

    /**
     * Retrieves the currently set locale.
     * 
     * @param sess
     *            The http session.
     * @return the currently set locale
     */
    Locale getLocale(HttpSession sess) {
        return (Locale) sess.getAttribute(LOCALE_KEY);
    }

    ResourceBundle getCachedBundle(HttpSession session, String bundleName,
        String classBundleName) {
        // Bundles are cached per session under bundleName. Once cached, a later locale change
        // reaches this lookup only when storeLocale overwrites the attribute.
        ResourceBundle bundle = (ResourceBundle) session.getAttribute(bundleName);
        if (bundle == null) {
            Locale uiLoc = getLocale(session);
            // With no stored locale, the JVM default is used, and the bundle loaded for it stays
            // cached for the rest of the session.
            if (uiLoc == null)
                uiLoc = Locale.getDefault();
            bundle = ResourceBundle.getBundle(classBundleName, uiLoc);

            if (bundle == null) {
                throw new IllegalStateException( //
                    "Unable to resolve resource bundle named: "
                        + classBundleName);
            }
            session.setAttribute(bundleName, bundle);
        }
        return bundle;
    }

    static final String UI_BUNDLE_NAME = "WebLMUI";
    static final String ERROR_BUNDLE_NAME = "WebLMError";
    static final String UI_RESOURCE_BUNDLE_NAME = "WebLMUIResourceBundle";

    private static final String UI_BUNDLE = UI_BUNDLE_NAME;
    private static final String ERROR_BUNDLE = ERROR_BUNDLE_NAME;
    private static final String RESOURCE_BUNDLE_CLASS =
        "com.jaltatia.weblm." + UI_RESOURCE_BUNDLE_NAME;

    /**
     * Obtains a localized string, first from the UI bundle and then from
     * the UI resource bundle.
     * 
     * @param key
     *            The key used to lookup the localized string.
     * 
     * @exception MissingResourceException If the key is found in neither
     *                bundle.
     * 
     * @return The localized string.
     */
    String getUiString(HttpSession session, String key)
        throws MissingResourceException {
        String value = null;
        // search weblm UI bundle
        ResourceBundle bundle = null;
        bundle = getCachedBundle(session, UI_BUNDLE, UI_BUNDLE);
        // A key missing from the UI bundle is swallowed so the resource bundle can be tried. If
        // the key is missing there too, getString throws MissingResourceException to the caller.
        try {
            if (bundle != null) {
                value = bundle.getString(key);
                if (value != null) {
                    return value;
                }
            }
        } catch (MissingResourceException mrex) {

        }
        // search resource bundle.

        bundle = getCachedBundle(session, UI_RESOURCE_BUNDLE_NAME,
            RESOURCE_BUNDLE_CLASS);
        if (bundle != null) {
            value = bundle.getString(key);
            if (value != null) {
                return value;
            }
        }

        return null;
    }

    /**
     * Obtains a localized string, first from the error bundle and then from
     * the UI resource bundle.
     * 
     * @param key
     *            The key used to lookup the localized string.
     * 
     * @exception MissingResourceException If the key is found in neither
     *                bundle.
     * 
     * @return The localized string.
     */
    String getErrorString(HttpSession session, String key)
        throws MissingResourceException {
        String value = null;
        // search weblm error bundle
        ResourceBundle bundle = null;
        bundle = getCachedBundle(session, ERROR_BUNDLE, ERROR_BUNDLE);
        try {
            if (bundle != null) {
                value = bundle.getString(key);
                if (value != null) {
                    return value;
                }
            }
        } catch (MissingResourceException mrex) {
        }
        // search resource bundle.

        bundle = getCachedBundle(session, UI_RESOURCE_BUNDLE_NAME,
            RESOURCE_BUNDLE_CLASS);
        if (bundle != null) {
            value = bundle.getString(key);
            if (value != null) {
                return value;
            }
        }

        return null;
    }

    /**
     * Obtains a localized string array from the UI resource bundle.
     * 
     * @param key
     *            The key used for lookup of the localized array.
     * 
     * @exception MissingResourceException If the key cannot be found.
     * 
     * @return The localized string array, or null if no bundle is available.
     */
    String[] getUiStringArray(HttpSession session, String key)
        throws MissingResourceException {
        ResourceBundle bundle = null;

        bundle = getCachedBundle(session, UI_RESOURCE_BUNDLE_NAME,
            RESOURCE_BUNDLE_CLASS);
        if (bundle != null)
            return bundle.getStringArray(key);

        return null;
    }

    /**
     * Obtains a localized object from the <code>WebLMUIResourceBundle</code>.
     * 
     * @param key
     *            The key used to lookup the localized value.
     * 
     * @exception MissingResourceException If the key cannot be found.
     * 
     * @return The object matching the specified key, or null if no bundle is
     *         available.
     */
    Object getUiObject(HttpSession session, String key)
        throws MissingResourceException {

        ResourceBundle bundle = null;

        bundle = getCachedBundle(session, UI_RESOURCE_BUNDLE_NAME,
            RESOURCE_BUNDLE_CLASS);
        if (bundle != null)
            return bundle.getObject(key);

        return null;
    }

    /**
     * Formats a date and time in short style for the session's locale. The
     * pattern from <code>weblmlocale.simpledateformat</code> is applied when
     * available; on any failure the date's own text is returned.
     * 
     * @return The formatted text, or an empty string if the date is null.
     */
    String formatDateTime(HttpSession session, Date date) {
        if (date == null)
            return "";

        String dateTime = null;
        try {
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.SHORT, getLocale(session));
            // A pattern can only be applied to a SimpleDateFormat. Any other format keeps the
            // locale's short style.
            if (df instanceof SimpleDateFormat) {
                String pattern = getUiString(session,
                    "weblmlocale.simpledateformat");
                if (pattern != null)
                    ((SimpleDateFormat) df).applyPattern(pattern);
            }
            // Any failure falls back to date.toString(). Examples are a pattern key missing from
            // both bundles, where getUiString throws, or a pattern that applyPattern rejects.
            dateTime = df.format(date);
        } catch (Exception ex) {
            dateTime = date.toString();
        }
        return dateTime;
    }

    /**
     * Pages this page depends on.
     */
    private static Vector dependants;
    static {
        dependants = new Vector(1);
        dependants.add("/weblmlocale.jsp");
    }

        /**
         * Writes only the head fragment. The title comes from the session's bundles, so if the key
         * is missing from both bundles, getUiString throws and the page goes through the error
         * handling below.
         */
        public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {
        JspFactory jspFactory = null;
        PageContext pageContext = null;
        HttpSession session = null;
        JspWriter out = null;
        JspWriter pageOut = null;


  try {
    jspFactory = JspFactory.getDefaultFactory();
    response.setContentType("text/html");
    // Arguments: no error page, a session is required, an 8192-character buffer, and auto-flush.
    // Requiring the session means getSession returns one that the bundle cache can write to.
    pageContext = jspFactory.getPageContext(this, request, response,
      null, true, 8192, true);
    pageContext.getServletContext();
    pageContext.getServletConfig();
    session = pageContext.getSession();
    out = pageContext.getOut();
    pageOut = out;

      out.write('\r');
      out.write('\n');
      out.write('\r');
      out.write('\n');
      out.write('\r');
      out.write('\n');
      out.write('\r');
      out.write('\n');
      out.write('\r');
      out.write('\n');
      out.write("\r\n\r\n\r\n");
      out.write('\r');
      out.write('\n');
      out.write('\r');
      out.write('\n');
      out.write("\r\n<title>");
      out.print( getUiString(session, "weblmhead.page.title"));
      out.write("</title>\t\r\n<link rel=\"stylesheet\" href=\"css/avayanet.css\" type=\"text/css\"/>\r\n<link rel=\"stylesheet\" href=\"css/weblm.css\" type=\"text/css\"/>\r\n");
  } catch (Throwable t) {
    // SkipPageException means the page chose to stop, so it is neither cleared nor passed to
    // handlePageException.
    if (!(t instanceof SkipPageException)){
      out = pageOut;
      // Discards buffered output so the error page does not follow a half-written head. A buffer
      // of size zero holds nothing to clear.
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      if (pageContext != null) pageContext.handlePageException(t);
    }
  } finally {
    // Runs on success and on failure, so the page context always goes back to the factory.
    if (jspFactory != null) jspFactory.releasePageContext(pageContext);
  }
}
}
