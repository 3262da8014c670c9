package com.jaltatia.weblm;

import com.jaltatia.weblm.service.WebLMManager;
import com.jaltatia.weblm.service.ConfigManager;
import com.jaltatia.weblm.service.SystemConfig;
import com.jaltatia.weblm.service.RequestContext;
import com.jaltatia.weblm.service.ScheduleRecord;
import com.jaltatia.weblm.product.MasterProduct;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.product.WebLMSystem;
import com.jaltatia.weblm.product.Module;
import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.request.ConnectivityRequest;
import com.jaltatia.weblm.request.ResponseDocument;

import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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

/*******************************************************************************
 * Master Module System Configuration JSP.  This script provides a list of
 * systems associated with the current master-module product.  Hyperlinks
 * are provided to navigate to either the master module or a specific sub-
 * system.
 *
 ******************************************************************************/
public final class weblmconfigmastersys_jsp extends HttpJspBase {

    static final String CURRENT_PRODUCT_ATTR = "weblm-current-product";
    static final String CLIENT_ID_ATTR = "weblm-client-id";
    static final String ERROR_PAGE = "error.jsp";
    static final String ERROR_PAGE_ATTR = "error.jsp";
    static final String EMPTY_STRING = "";
    /**
     * A single logger is shared by every instance of this page.
     */
    private static AppLogger logger = AppLogger.getLogger("WebLMUI");
    static final String LOCALE_ATTR = "weblm-locale";
    static final String UI_BUNDLE_KEY = "WebLMUI";
    static final String ERROR_BUNDLE_KEY = "WebLMError";
    static final String UI_RESOURCE_BUNDLE_KEY = "WebLMUIResourceBundle";
    private static final String UI_BUNDLE_NAME = "WebLMUI";
    private static final String ERROR_BUNDLE_NAME = "WebLMError";
    private static final String UI_RESOURCE_BUNDLE_NAME = "com.jaltatia.weblm.WebLMUIResourceBundle";
    private static final String SYS_PAGE = "weblmconfigmastersys.jsp";
    private static final String MODULE_PAGE = "weblmconfigmastermodule.jsp";
    private static final String ARROW_UP_IMAGE = "images/arrow_blue_up.gif";
    private static final String ARROW_DOWN_IMAGE = "images/arrow_blue_dn.gif";

    /*******************************************************************************
     * Static block to initialize the dependencies list used by JASPER to
     * control recompilation at runtime.
     ******************************************************************************/
    private static Vector dependants = new Vector(2);
    static {

        // add any dependent jsp pages that need to be included by this page here
        dependants.add("/weblmcommon.jsp");
        dependants.add("/weblmlocale.jsp");
    }

    /*******************************************************************************
     * _jspService is the main entry point for any JSP script.  This method is
     * called by the JSP container for each request.  The request and response
     * arguments form the HTTP protocol for a client request.  Each service
     * should handle a request and format a response back to the client.
     ******************************************************************************/
    public void _jspService(HttpServletRequest request, HttpServletResponse response)
            throws java.io.IOException, ServletException {

        JspFactory _jspxFactory = null;
        PageContext pageContext = null;
        HttpSession session = null;
        JspWriter out = null;
        Object page = this;
        JspWriter _jspx_out = null;

        try {
            _jspxFactory = JspFactory.getDefaultFactory();
            response.setContentType("text/html");
            // The arguments are: no error page, a session is required, an 8192-byte buffer, and
            // auto-flush on.
            pageContext = _jspxFactory.getPageContext(this, request, response,
                    null, true, 8192, true);
            pageContext.getServletContext();
            pageContext.getServletConfig();
            session	= pageContext.getSession();
            out		= pageContext.getOut();
            _jspx_out = out;
            // These writes only fill the 8192-byte page buffer and nothing is flushed yet, so the
            // redirects below can still be sent.
            out.write("\r\n\r\n\r\n");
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
            out.write("\r\n\r\n");
            out.write("\r\n\r\n\r\n");
            out.write('\r');
            out.write('\n');
// Check session for valid state.
            Product product = getCurrentProduct(session);
            // Without a product in the session, the page cannot render, so the client is sent to
            // the error page.
            if (product == null) {
                response.sendRedirect(ERROR_PAGE);
                return;
            }
// Check session for valid product association.
            if (!(product instanceof MasterProduct)) {
                response.sendRedirect(ERROR_PAGE);
                return;
            }
// Find page title.
            String title = getUiString(session, "weblmconfigmastersys.page.title");
            // The version is put into the location text as argument {0}.
            Object[] args = new Object[1];
            args[0] = product.getVersion();
            String location = getUiString(session, "weblmconfigmastersys.page.location");
            location = MessageFormat.format(location, args);

            MasterProduct master = (MasterProduct)product;
            String errormessage = null;
            boolean error = true;

            // Determine whether this is a response to the Validate Connectivity request
            // Form on this page.
            String validateConnectivity = request.getParameter("doValidate");
            if (validateConnectivity != null) {
                // generate a list of requests to be sent to the appropriate WebLM systems
                SystemConfig config = getConfigManager().getSystemConfig(master.getProductName());
                String[] sids = request.getParameterValues("validatesid");
                String[] sidmids = request.getParameterValues("validatesidmid");
                // Construct the list of request objects to process. There are two
                // different parameterized checkboxes and they map to different
                // request types
                // At the end of this, the list of request objects to be processed
                // should be complete.
                Map map = new HashMap();
                // A ticked system stands for all of its modules. Each enabled module gets its own
                // request, and disabled modules are passed over without a message.
                if (sids != null) {
                    for (int j=0; j < sids.length; j++) {
                        // An unknown sid ends the loop, so later sids are not expanded. Requests
                        // already built for earlier sids are still submitted below.
                        WebLMSystem system = master.getSystem(sids[j]);
                        if (system == null) {
                            error = true;
                            String err = getUiString(session, "weblmconfigmastersys.err.cannotresolvesid");
                            Object[] array = new Object[] {sids[j]};
                            err = MessageFormat.format(err, array);
                            break;
                        } else {
                            ArrayList modules = system.getModules();
                            for (int k=0; k < modules.size(); k++) {
                                Module m = (Module)modules.get(k);
                                RequestContext context = config.openModule(m.getSid(), m.getMid());
                                // Only enabled modules are contacted. This test runs on the server
                                // even though disabled checkboxes are rendered as disabled.
                                if (context.isEnabled()) {
                                    ConnectivityRequest tmp = new ConnectivityRequest(getConfigManager(),master,getClientId(session));
                                    tmp.setParameter(master.getProductName(),master.getReleaseNumber());
                                    tmp.configureSystem(master.getEnterpriseId(), m.getSid(), m.getMid());
                                    tmp.addStandardElements();
                                    // The signature is added empty at this point.
                                    tmp.addSignature("");// no signature value yet
                                    // The key is "sid:mid", for example "7:3", which is the same
                                    // form as the module checkbox values, so the module pass below
                                    // can skip modules already covered here.
                                    map.put(m.getSid() + ":" + m.getMid(), tmp);
                                }
                            }
                        }
                    }
                }
                if (sidmids != null) {
                    for (int i=0; i < sidmids.length; i++) {
                        // Keys use the same "sid:mid" form as the map filled from whole systems,
                        // so a module ticked both directly and through its system gets only one
                        // request.
                        if (!map.containsKey(sidmids[i])) {
                            // Each validatesidmid value must have the form "sid:mid" built when
                            // the row is rendered, and it is split at the first colon, so "7:3"
                            // gives sid "7" and mid "3", and "7:3:1" gives sid "7" and mid "3:1".
                            // A value with no colon makes indexOf return -1, and substring(0, -1)
                            // then throws.
                            int index = sidmids[i].indexOf(':');
                            String sid = sidmids[i].substring(0, index);
                            String mid = sidmids[i].substring(index+1);
                            RequestContext c = config.openModule(sid, mid);
                            // Enablement is checked again here because the sid and mid come from
                            // the posted form, not from the rendered state.
                            if (c.isEnabled()) {
                                ConnectivityRequest tmp = new ConnectivityRequest(getConfigManager(), master, getClientId(session));
                                tmp.setParameter(master.getProductName(), master.getReleaseNumber());
                                tmp.configureSystem(master.getEnterpriseId(), sid, mid);
                                tmp.addStandardElements();
                                tmp.addSignature("");
                                map.put(sidmids[i], tmp);
                            }
                        }
                    }
                }

                // Submit the list of requests to the WebLM server.
                String validconnectstatus = getUiString(session, "weblmconfigmastersys.text.validconnectstatus");
                // The map is a HashMap, so requests are submitted in no defined order. A null
                // result means the client has already been redirected to the wait page, and
                // nothing more may be written.
                String responseXML = submitAndWait(session, response, validconnectstatus, new ArrayList(map.values()), SYS_PAGE);
                if (responseXML == null) {
                    // Returning at once keeps the page from rendering into a response that has
                    // already been redirected.
                    return;
                } else {
                    // A null message counts as success, and then there is nothing to display.
                    errormessage = ResponseDocument.parseMessage(responseXML);
                    if (errormessage != null) {
                        error = true;
                    } else {
                        error = false;
                    }
                }
            }
            // Test for requests complete.
            String complete = request.getParameter("requestsComplete");
            // The wait page returns here with requestsComplete=true, the value set by
            // submitAndWait. Results are collected by this session's client id, which is the same
            // id given to each ConnectivityRequest above.
            if (complete != null) {
                Collection c = getConfigManager().getPendingResults(getClientId(session));
                errormessage = formatResponseMessages(c);
                if (errormessage != null) {
                    error = true;
                } else {
                    error = false;
                }
            }
            // The script reaches the form as document.systemlist and the header checkbox as
            // toggleAll, so renaming the form at its opening tag or that checkbox breaks Check
            // All, Clear All and the parent/child toggling.
            out.write("\r\n\r\n<script type=\"text/javascript\">\r\n    function CheckAll()\r\n    {\r\n\t\tvar ml = document.systemlist;\r\n\t\tvar len = ml.elements.length;\r\n\t\tfor (var i = 0; i < len; i++) {\r\n\t\t    var e = ml.elements[i];\r\n\t\t    if (e.name == \"validatesid\") {\r\n\t\t\t    e.checked = true;\r\n\t\t    }\r\n\t\t    if (e.name == \"validatesidmid\") {\r\n\t\t\t    e.checked = true;\r\n\t\t    }\r\n\t\t}\r\n\t\tml.toggleAll.checked = true;\r\n    }\r\n\r\n    function ClearAll()\r\n    {\r\n\t\tvar ml = document.systemlist;\r\n\t\tvar len = ml.elements.length;\r\n\t\tfor (var i = 0; i < len; i++) {\r\n\t\t    var e = ml.elements[i];\r\n\t\t    if (e.name == \"validatesid\") {\r\n\t\t\t    e.checked = false;\r\n\t\t    }\r\n\t\t    if (e.name == \"validatesidmid\") {\r\n\t\t\t    e.checked = false;\r\n\t\t    }\r\n\t\t}\r\n\t\tml.toggleAll.checked = false;\r\n    }\r\n    \r\n    function ToggleAll(e)\r\n    {\r\n\t\tif (e.checked) {\r\n\t\t    CheckAll();\r\n\t\t}\r\n\t\telse {\r\n\t\t    ClearAll();\r\n\t\t}\r\n    }\r\n    \r\n\tfunction Toggle(e)\r\n    {\r\n    \tToggleChildren(e);\r\n    \tToggleParent(e);\r\n\t\tif (e.checked) {\r\n\t\t    document.systemlist.toggleAll.checked = AllChecked();\r\n");
            out.write("\t\t}\r\n\t\telse {\r\n\t\t    document.systemlist.toggleAll.checked = false;\r\n\t\t}\r\n\t}\r\n\t\r\n\tfunction ToggleParent(echild) {\r\n\t\t// only toggle parent item if it is a \"validatesidmid\" item\r\n\t\tif(echild.name != \"validatesidmid\") {\r\n\t\t\treturn;\r\n\t\t}\r\n\t\r\n\t\tvar iparent = -1;\r\n\t\tvar ilastChild = -1;\r\n\t\tvar ichild = -1;\r\n\t\t\r\n\t\tvar ml = document.systemlist;\r\n\t\tvar len = ml.elements.length;\r\n\t\tfor(var i = 0; i < len; i++) {\r\n\t\t\tif(ml.elements[i] == echild) {\r\n\t\t\t\tichild = i;\r\n\t\t\t\tiparent = i;\r\n\t\t\t\tilastChild = i;\r\n\r\n\t\t\t\t// find the parent index\r\n\t\t\t\twhile(iparent > 0) {\r\n\t\t\t\t\tiparent--;\r\n\t\t\t\t\tif(ml.elements[iparent].name == \"validatesid\") {\r\n\t\t\t\t\t\tbreak;\r\n\t\t\t\t\t}\r\n\t\t\t\t}\r\n\r\n\t\t\t\t// find the last child\r\n\t\t\t\twhile(ilastChild < len) {\r\n\t\t\t\t\tif(ml.elements[ilastChild].name != \"validatesidmid\") {\r\n\t\t\t\t\t\tbreak;\r\n\t\t\t\t\t}\r\n\t\t\t\t\tilastChild++;\r\n\t\t\t\t}\r\n\t\t\t\t\r\n\t\t\t\t//alert(\"ichild=\" + ichild + \" iparent=\" + iparent + \" ilastchild=\" + ilastChild);\r\n\t\t\t\t// set the parent check mark\r\n\t\t\t\tml.elements[iparent].checked = AllChildrenChecked(iparent+1, ilastChild);\r\n");
            out.write("\t\t\t\tbreak;\r\n\t\t\t}\r\n\t\t}\r\n\t}\r\n\t\r\n\tfunction ToggleChildren(eparent) {\r\n\t\tif(eparent.name != \"validatesid\") {\r\n\t\t\treturn;\r\n\t\t}\r\n\t\tvar ml = document.systemlist;\r\n\t\tvar len = ml.elements.length;\r\n\t\tvar iparent = -1;\r\n\t\tvar iend = -1;\r\n\t\tfor (var i = 0; i < len; i++) {\r\n\t\t    var e = ml.elements[i];\r\n\t\t    if(e == eparent) {\r\n\t\t    \tiparent = i;\r\n\t\t    \tcontinue;\r\n\t\t    }\r\n\t\t    if(iparent != -1  &&  e.name != \"validatesidmid\") {\r\n\t\t    \tiend = i;\r\n\t\t    \tbreak;\r\n\t\t    }\r\n\t\t}\r\n\t\tif(iparent != -1  &&  iend != -1) {\r\n\t\t\tfor(var c = iparent+1; c < iend; c++) {\r\n\t\t\t\tml.elements[c].checked = eparent.checked;\r\n\t\t\t}\r\n\t\t}\r\n\t}\r\n\r\n\tfunction AllChildrenChecked(ichild, ilastChild) {\r\n\t\tvar ml = document.systemlist;\r\n\t\tfor(var i = ichild ; i < ilastChild; i++) {\r\n\t\t    if (ml.elements[i].name == \"validatesidmid\"  && !ml.elements[i].checked) {\r\n\t\t\t\treturn false;\r\n\t\t    }\r\n\t\t}\r\n\t\treturn true;\r\n\t}\r\n    \r\n    function AllChecked()\r\n    {\r\n\t\tml = document.systemlist;\r\n\t\tlen = ml.elements.length;\r\n\t\tfor(var i = 0 ; i < len ; i++) {\r\n\t\t    if (ml.elements[i].name == \"validatesid\"  ||  ml.elements[i].name == \"validatesidmid\") {\r\n");
            out.write("\t\t    \tif(!ml.elements[i].checked) {\r\n\t\t\t\t\treturn false;\r\n\t\t\t\t}\r\n\t\t    }\r\n\t\t}\r\n\t\treturn true;\r\n    }\r\n    \r\n</script>\r\n\r\n\r\n");
            // The page literal holds no '?', so parameters are always joined with '?'. Title and
            // location are URL-encoded with the request's character encoding before being passed
            // to the header page.
            org.apache.jasper.runtime.JspRuntimeLibrary
                    .include(request, response, "weblmpagetop.jsp"+
                            (("weblmpagetop.jsp".indexOf('?')>0)? '&' : '?')+
                            org.apache.jasper.runtime.JspRuntimeLibrary.URLEncode( "body-title-text", request.getCharacterEncoding())+"="+
                            org.apache.jasper.runtime.JspRuntimeLibrary.URLEncode(String.valueOf(title),request.getCharacterEncoding())+"&"+
                            org.apache.jasper.runtime.JspRuntimeLibrary.URLEncode( "body-location-text", request.getCharacterEncoding())+"="+
                            org.apache.jasper.runtime.JspRuntimeLibrary.URLEncode(String.valueOf(location),request.getCharacterEncoding()),
                            out, false);
            out.write("\r\n\r\n<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"549\">\r\n\t<tr> \r\n\t\t<td width=\"500\" height=\"50\" class=\"blacktext\">\r\n\t\t\t");
// Display any error message stored.
            if (errormessage != null) {
                // A message is shown in red only when it reports a failure. Otherwise it is
                // written exactly as stored.
                if (error) {
                    out.write("\r\n\t\t\t\t\t<font color=\"red\">");
                    out.print(errormessage);
                    out.write("</font>\r\n\t\t\t\t\t");
                } else {
                    out.write(errormessage);
                }
            }
            out.write("\r\n\t\t</td>\r\n\t</tr>\r\n</table>\r\n\r\n");
            out.write("\r\n<form name=\"systemlist\" method=\"post\">\r\n\r\n\t<!-- background table (outlines and cell borders) -->\r\n\t<table width=\"549\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" border=\"0\">\r\n\t\t<tr>\r\n\t\t\t<td bgcolor=\"#325784\">\r\n\t\t\t\r\n\t\t\t\t<!-- main table -->\r\n\t\t\t\t<table width=\"560\" border=\"0\" cellspacing=\"1\" cellpadding=\"3\">\r\n\r\n\t\t\t\t\t<!-- table header -->\r\n\t\t\t\t\t<tr bgcolor=\"#4899B7\">\r\n\t\t\t\t\t\t<td valign=\"top\" class=\"boldwhite\"></td>\r\n\t\t\t\t\t\t<td valign=\"top\" class=\"boldwhite\">");
            out.print( getUiString(session, "weblmconfigmastersys.colhead.name"));
            out.write("</td>\r\n\t\t\t\t\t\t<td valign=\"top\" class=\"boldwhite\">");
            out.print( getUiString(session, "weblmconfigmastersys.colhead.systemid"));
            out.write("</td>\r\n\t\t\t\t\t\t<td valign=\"top\" class=\"boldwhite\">");
            out.print(getUiString(session,"weblmconfigmastersys.colhead.module"));
            out.write("</td>\r\n\t\t\t\t\t\t<td valign=\"top\" class=\"boldwhite\">");
            out.print(getUiString(session,"weblmconfigmastersys.colhead.moduleid"));
            out.write("</td>\r\n\t\t\t\t\t\t<td valign=\"top\" class=\"boldwhite\">");
            out.print(getUiString(session,"weblmconfigmastersys.colhead.lastcontacted"));
            out.write("</td>\r\n\t\t\t\t\t\t<td valign=\"top\" class=\"boldwhite\">");
            out.print(getUiString(session,"weblmconfigmastersys.colhead.status"));
            out.write("</td>\r\n\t\t\t\t\t\t<td valign=\"center\"><input type=\"checkbox\" name=\"toggleAll\" onclick=\"ToggleAll(this);\"></td>\r\n\t\t\t\t\t</tr>\r\n\t\t\t\t\t\r\n\t\t\t\t\t<!-- data begins here -->\r\n\t\t\t\t\t");
// Iterate over list of systems.
            List l = master.getSystems();
            // The configuration is looked up by product name, and every row's status comes from
            // it.
            SystemConfig sysconfig = getConfigManager().getSystemConfig(master.getProductName());
            for (Iterator s = l.iterator(); s.hasNext();) {
                WebLMSystem wlmsys = (WebLMSystem)s.next();
                Module system = wlmsys.getPrimaryModule();
                RequestContext context = sysconfig.openModule(system.getSid(),system.getMid());
                // The schedule record supplies the last-contact dates and status text shown in the
                // row.
                ScheduleRecord config = context.getConfig();
                boolean haserror;

                // A module counts as failed only if its description is not "success" (in any
                // letter case) and an end date exists. For example, a description of "timeout"
                // with an end date set shows that end date in italics under the start date,
                // followed by the lastcontactsuccess text.
                if (config.getDescription().equalsIgnoreCase("success") || config.getEndDate() == null) {
                    haserror = false;
                } else {
                    haserror = true;
                }

                boolean selected;
                // Only the system whose key equals the sid parameter is expanded, so at most one
                // system shows its modules at a time.
                if ((request.getParameter("sid") != null)  &&  context.getKey().equals(request.getParameter("sid"))) {
                    // found corresponding system
                    selected = true;
                } else {
                    selected = false;
                }

                // Construct the href link for the current list item.  A selected
                // system links back to this page without a sid, which collapses it.
                String hrefsys = SYS_PAGE;
// Create href for the selection of this system.
                if (!selected) {
                    // Clicking an unselected system reloads the page with its key, for example
                    // "weblmconfigmastersys.jsp?sid=12".
                    hrefsys = hrefsys + "?sid=" + context.getKey();
                }
// Determine whether this system is disabled.
                String disabled = "";
                // The system checkbox is disabled unless at least one of its modules is enabled. A
                // system with no modules is therefore always disabled.
                boolean isDisabled = true;
                ArrayList subsystems = wlmsys.getModules();
                for (int k = 0; k < subsystems.size(); k++) {
                    Module subsystem = (Module)subsystems.get(k);
                    if (sysconfig.openModule(subsystem.getSid(), subsystem.getMid()).isEnabled()) {
                        isDisabled = false;
                        break;
                    }
                }
                if (isDisabled) {
                    disabled="disabled";
                }
                out.write("\r\n\t\t\t\t\t\t<tr bgcolor=\"#E7E7E7\">\r\n\t\t\t\t\t\t\t<td align=\"center\">\r\n\t\t\t\t\t\t\t\t<a href=\"");
                out.print( hrefsys );
                out.write("\"><img border=\"0\" onMouseOver=\"style.color='#00aaff'\" \r\n\t\t\t\t\t\t\t\t\ttitle=\"");
                out.print(selected?getUiString(session,"weblmconfigmastersys.link.popuptext.hide"):getUiString(session,"weblmconfigmastersys.link.popuptext.show"));
                out.write("\" src=\"");
                out.print(selected?weblmconfigmastersys_jsp.ARROW_DOWN_IMAGE:weblmconfigmastersys_jsp.ARROW_UP_IMAGE);
                out.write("\">\r\n\t\t\t\t\t\t\t\t</a>\r\n\t\t\t\t\t\t\t</td>\r\n\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">");
                // The owner must not be null. When it is empty, the name column shows the system
                // key instead.
                out.print(context.getOwner().length() == 0?context.getKey():context.getOwner());
                out.write("</td>    \r\n\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">");
                out.print(context.getKey());
                out.write("</td>\r\n\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\"></td>\r\n\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\"></td>\r\n\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">\r\n\t\t\t\t\t\t\t\t");
                // formatDate gives an empty string for a null date, so a module never contacted
                // shows a blank cell.
                out.write(formatDate(session, config.getStartDate()));
                if (haserror) {
                    out.write("<br><i>");
                    out.write(formatDate(session, config.getEndDate()));
                    out.write("</i>");
                }
                out.write("\r\n\t\t\t\t\t\t\t</td>\r\n\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">\r\n\t\t\t\t\t\t\t\t");
                out.write(config.getDescription());
                if (haserror) {
                    out.write("<br><i>");
                    out.write(getUiString(session, "weblmconfigmastersys.text.lastcontactsuccess"));
                    out.write("</i>");
                }
                out.write("\r\n\t\t\t\t\t\t\t</td>         \r\n\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\"><input ");
                out.print(disabled);
                out.write(" type=\"checkbox\" name=\"validatesid\" onclick=\"Toggle(this)\" value=\"");
                out.print(context.getKey());
                out.write("\"></td>\r\n\t\t\t\t\t\t</tr>    \r\n\t\t\t\t\t\t");
// If this is the currently selected system then show the connected modules.
                if (selected) {

                    // List connected modules.  Each module name links to its
                    // module page.
                    ArrayList m = wlmsys.getModules();

                    for (int i = 0; i < m.size(); i++) {

                        // dump the current module attributes
                        Module t = (Module)m.get(i);

                        RequestContext ctx = sysconfig.openModule(t.getSid(), t.getMid());
                        ScheduleRecord cfg = ctx.getConfig();
                        boolean haserror1;

                        if (cfg.getDescription().equalsIgnoreCase("success") || cfg.getEndDate() == null) {
                            haserror1 = false;
                        } else {
                            haserror1 = true;
                        }
                        out.write("\r\n\t\t\t\t\t\t\t\t<tr bgcolor=\"#FFFFFF\">\r\n\t\t\t\t\t\t\t\t\t<td></td>\r\n\t\t\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\"></td>    \r\n\t\t\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\"></td>\r\n\t\t\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">\r\n\t\t\t\t\t\t\t\t\t\t<a href=\"");
                        // The link carries the same key and title as the checkbox value, for
                        // example "weblmconfigmastermodule.jsp?sid=7&mid=3".
                        out.print( buildModuleUrl(ctx) );
                        out.write("\">\r\n\t\t\t\t\t\t\t\t\t\t\t");
                        // An empty owner falls back to the unnamedmodule text, so every link has
                        // visible text.
                        out.print(ctx.getOwner().length() == 0?getUiString(session,"weblmconfigmastersys.link.unnamedmodule"):ctx.getOwner());
                        out.write("\r\n\t\t\t\t\t\t\t\t\t\t</a>\r\n\t\t\t\t\t\t\t\t\t</td>\r\n\t\t\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">");
                        out.print(ctx.getTitle());
                        out.write("</td>\r\n\t\t\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">\r\n\t\t\t\t\t\t\t\t\t\t");
                        out.write(formatDate(session, cfg.getStartDate()));
                        if (haserror1) {
                            out.write("<br><i>");
                            out.write(formatDate(session, cfg.getEndDate()));
                            out.write("</i>");
                        }
                        out.write("\r\n\t\t\t\t\t\t\t\t\t</td>\t\t\t\t\t\t\t\t\t\r\n\t\t\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\">\r\n\t\t\t\t\t\t\t\t\t\t");
                        out.write(cfg.getDescription());
                        if (haserror1) {
                            out.write("<br><i>");
                            out.write(getUiString(session, "weblmconfigmastersys.text.lastcontactsuccess"));
                            out.write("</i>");
                        }
                        out.write("\r\n\t\t\t\t\t\t\t\t\t</td>\r\n\t\t\t\t\t\t\t\t\t<td valign=\"top\" class=\"blacktext\"><input ");
                        // A disabled module gets a disabled checkbox, so the browser leaves it out
                        // of the post.
                        out.print(ctx.isEnabled()?"":"disabled");
                        out.write(" type=\"checkbox\" name=\"validatesidmid\" onclick=\"Toggle(this)\" value=\"");
                        // This value is split again at the first colon when posted, so a key of
                        // "7" and a title of "3" post back as "7:3". The title serves as the
                        // module id here and in buildModuleUrl.
                        out.print(ctx.getKey()+":"+ctx.getTitle());
                        out.write("\"></td>\r\n\t\t\t\t\t\t\t\t</tr>    \r\n\t\t\t\t\t\t\t\t");
                    }
                }
            }
            out.write("\r\n\t\t\t\t</table>\r\n\t\t\t\t<!-- end main table -->\r\n\t\t\t\r\n\t\t\t</td>\r\n\t\t</tr>\r\n\t</table>\r\n\t<!-- end background table -->\r\n\t\r\n\t<!-- check all/clear all table -->\r\n\t<table>\r\n\t\t<tr>\r\n\t\t\t<td width=\"400\">&nbsp;</td>\t\r\n\t\t\t<td align=\"right\" class=\"linkcl\">\r\n\t\t\t\t<a href=\"javascript:CheckAll();\">");
            out.print( getUiString(session, "weblmconfigmastersys.link.checkall"));
            out.write("</a> &nbsp; <a href=\"javascript:ClearAll();\">");
            out.print(getUiString(session,"weblmconfigmastersys.link.clearall"));
            out.write("</a>\r\n\t\t\t</td>\r\n\t\t</tr>\t\r\n\t</table>\r\n\t\r\n\t<!-- Table for validate connectivity action -->\r\n\t<table>\r\n\t\t<tr> \r\n\t\t\t<td width=\"400\">&nbsp;</td>\t\r\n\t\t\t<td>\r\n\t\t\t\t<input type=\"submit\" name=\"doValidate\" value=\"");
            out.print(getUiString(session,"weblmconfigmastersys.button.validateconnect"));
            out.write("\">\r\n\t\t\t</td>\r\n\t\t</tr>\r\n\t</table>\t\r\n</form>\r\n<!-- end form -->\r\n\r\n");
            org.apache.jasper.runtime.JspRuntimeLibrary
                    .include(request, response, "weblmpagebottom.jsp", out, false);
            out.write("\r\n\r\n\r\n");
        } catch (Throwable t) {
            // SkipPageException means processing was stopped on purpose, so it is not sent to the
            // error page. For real errors, buffered partial HTML is cleared first so it does not
            // mix with the error output.
            if (!(t instanceof SkipPageException)) {
                out = _jspx_out;
                if (out != null && out.getBufferSize() != 0)
                    out.clearBuffer();
                if (pageContext != null) pageContext.handlePageException(t);
            }
        } finally {
            // The page context is always released, whether or not an error occurred.
            if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
        }
    }

    /*******************************************************************************
     * Accessor method for retrieving the WebLM ConfigManager used to support the web
     * application.
     *
     * @return the shared ConfigManager
     ******************************************************************************/
    ConfigManager getConfigManager() {
        // Every call returns the manager instance from WebLMManager.getInstance().
        return WebLMManager.getInstance();
    }

    /*******************************************************************************
     * Method for recovering the current product in the session context.
     *
     * @param session user session
     *
     * @return current product or null
     ******************************************************************************/
    Product getCurrentProduct(HttpSession session) {
        return (Product)session.getAttribute(CURRENT_PRODUCT_ATTR);
    }

    /*******************************************************************************
     * Method sets the product in the session context.  A null value will
     * cause the attribute to be removed. 
     *
     * @param session user session
     * @param product product application object (might be null)
     ******************************************************************************/
    void setCurrentProduct(HttpSession session, Product product) {
        // A null product removes the attribute, so later getCurrentProduct calls return null.
        if (product != null) {
            session.setAttribute(CURRENT_PRODUCT_ATTR,product);
        } else {
            session.removeAttribute(CURRENT_PRODUCT_ATTR);
        }
    }

    /*******************************************************************************
     * Method for loading or refreshing the product in the user session with the latest
     * view from the WebLMManager.
     *
     * @param session user session
     * @param productname name of the product to load
     *
     * @return loaded product or null
     ******************************************************************************/
    Product loadProduct(HttpSession session, String productname) {
        // The session product is replaced by the manager's current view. If the name is not found,
        // the session product is cleared.
        Product p = getConfigManager().findProduct(productname);
        this.setCurrentProduct(session,p);
        return p;
    }

    /*******************************************************************************
     * Method for recovering the current product in the session context if its
     * name matches the given product name.
     *
     * @param session user session
     * @param productname name of the product to match
     *
     * @return matching product or null
     ******************************************************************************/
    Product getMatchingProduct(HttpSession session, String productname) {
        Product p = null;

        // A null name always gives null. A session product with a different name is not returned.
        if (productname != null) {
            p = getCurrentProduct(session);
            if (p != null && !p.getProductName().equals(productname)) {
                p = null;
            }
        }
        return p;
    }

    /*******************************************************************************
     * Method sets the error message in the session context.  A null value will
     * cause the attribute to be removed. 
     *
     * @param session user session
     * @param message error message (might be null)
     ******************************************************************************/
    void setErrorMessage(HttpSession session, String message) {
        // The message is stored under the session key "error.jsp".
        session.setAttribute(ERROR_PAGE_ATTR,message);
    }

    /*******************************************************************************
     * Method for recoving the error message in the session context.
     *
     * @return error message or null
     ******************************************************************************/
    String getErrorMessage(HttpSession session) {
        return (String)session.getAttribute(ERROR_PAGE_ATTR);
    }

    /*******************************************************************************
     * Method for recovering the requesting user from the session.  This
     * API might return null.
     *
     * @return user
     ******************************************************************************/
    String getUser(HttpSession session) {
        return (String)session.getAttribute("weblm-user");
    }

    /*******************************************************************************
     * Method for generating a descriptor for the source of an HTTP request,
     * used as a prefix for log messages.
     *
     * @return descriptor string, or an empty string if there is no request
     ******************************************************************************/
    String describeRequest(HttpServletRequest request) {
        // The output looks like "Remote user: null[h1(a1)] - ". Missing request values print as
        // "null", and a null request gives no prefix at all.
        if (request != null) {
            StringBuffer buff = new StringBuffer();
            buff.append("Remote user: ");
            buff.append(request.getRemoteUser());
            buff.append("[");
            buff.append(request.getRemoteHost());
            buff.append("(");
            buff.append(request.getRemoteAddr());
            buff.append(")] - ");
            return buff.toString();
        } else {
            return EMPTY_STRING;
        }
    }

    /*******************************************************************************
     * Method for logging TRACE level messages for the WebLM web application
     * request handling process.
     ******************************************************************************/
    void logTrace(HttpServletRequest request, Object msg) {
        StringBuffer buff = new StringBuffer();
        buff.append(describeRequest(request));
        // Every log line begins with the request description, so messages can be traced back to
        // their client.
        buff.append(msg);
        logger.trace(buff.toString());
    }

    /*******************************************************************************
     * Method for logging INFO level messages for the WebLM web application
     * request handling process.
     ******************************************************************************/
    void logInfo(HttpServletRequest request, Object msg) {
        StringBuffer buff = new StringBuffer();
        buff.append(describeRequest(request));
        buff.append(msg);
        logger.info(buff.toString());
    }

    /*******************************************************************************
     * Method for logging WARN level messages for the WebLM web application
     * request handling process.
     ******************************************************************************/
    void logWarn(HttpServletRequest request, Object msg) {
        StringBuffer buff = new StringBuffer();
        buff.append(describeRequest(request));
        buff.append(msg);
        logger.warn(buff.toString());
    }

    /*******************************************************************************
     * Method for logging WARN level messages, together with a cause, for the
     * WebLM web application request handling process.
     ******************************************************************************/
    void logWarnWithCause(HttpServletRequest request, Object msg, Throwable t) {
        StringBuffer buff = new StringBuffer();
        buff.append(describeRequest(request));
        buff.append(msg);
        logger.warnWithCause(buff.toString(), t);
    }

    /*******************************************************************************
     * Method for logging ERROR level messages for the WebLM web application
     * request handling process.
     ******************************************************************************/
    void logError(HttpServletRequest request, Object msg) {
        StringBuffer buff = new StringBuffer();
        buff.append(describeRequest(request));
        buff.append(msg);
        logger.error(buff.toString());
    }

    /*******************************************************************************
     * Method for logging ERROR level messages, together with a cause, for the
     * WebLM web application request handling process.
     ******************************************************************************/
    void logErrorWithCause(HttpServletRequest request, Object msg, Throwable t) {
        StringBuffer buff = new StringBuffer();
        buff.append(describeRequest(request));
        buff.append(msg);
        logger.errorWithCause(buff.toString(), t);
    }

    /*******************************************************************************
     * Utility method for formatting a series of response documents as HTML
     * to be displayed in JSP pages.  Responses with code "0" are skipped; the
     * remaining messages are returned as <br> delimited entries.
     *
     * @return HTML-formatted report, or null if there is nothing to report
     ******************************************************************************/
    String formatResponseMessages(Collection responses) {
        StringBuffer reports = null;
        ArrayList combos = null;

        // Escape in the event that no response collection is provided.
        if (responses == null) {
            return null;
        }

        // Build a list of responses that have been reported by the
        // WebLMManager.
        combos = new ArrayList();
        // The loop runs over a copy of the given collection.
        Collection r = new ArrayList(responses);

        Iterator iter = r.iterator();
        while (iter.hasNext()) {
            String response = (String)iter.next();

            // Only add each message or enterprise/code combination once.
            String code = ResponseDocument.parseCode(response);
            // Responses with code "0" produce nothing. If every response has that code, the method
            // returns null, not an empty string.
            if (code != null && code.equals("0")) {
                continue;
            }

            if (reports == null) {
                reports = new StringBuffer();
            }
            
            String key = ResponseDocument.extractEnterpriseId(response);
            String msg = ResponseDocument.parseMessage(response);

            // A message with no enterprise id is added only if its text is not already in the
            // report. This check is a substring match on the report built so far.
            if (key == null) {
                if (reports.indexOf(msg) == -1) {
                    reports.append("<br>" + msg);
                }
            }

            // A message with an enterprise id is reported once per enterprise and code pair. For
            // example, two responses keyed "E1:12" give one line, and "E1:12" plus "E1:13" give
            // two.
            if (key != null) {
                if (!(combos.contains(key+":"+code))) {
                    combos.add(key+":"+code);
                    reports.append("<br>" + msg);
                }
            }
        }
        // Each entry is prefixed with "<br>", so a non-null result always begins with "<br>".
        if (reports != null) {
            return reports.toString();
        } else {
            return null;
        }
    }

    /*******************************************************************************
     * Method for submitting a request list to the WebLMManager.  If the submission
     * returns code "0" the client is redirected to the wait page.
     *
     * @return null if the client was redirected, otherwise the response document
     ******************************************************************************/
    String submitAndWait(HttpSession session, HttpServletResponse response,
            String servletDescription, List requests, String returnServlet) throws IOException {

        // Submit the request and create the HTTP response.
        String responseXML = getConfigManager().submitRequests(requests);
        String code = ResponseDocument.parseCode(responseXML);
        // Code "0" means the requests were accepted. The client then waits on weblmrequestwait.jsp
        // and is sent back to returnServlet with requestsComplete=true. Any other code, or no
        // code, returns the document for the caller to report.
        if (code != null && code.equals("0")) {
            // These transient attributes tell the wait page where to go next and what to display.
            // They are set before the redirect so that they exist when the wait page loads.
            session.setAttribute("transient-nextServlet", returnServlet + "?requestsComplete=true");
            session.setAttribute("transient-requestDesc", servletDescription);
            response.sendRedirect("weblmrequestwait.jsp");
            return null;
        } else {
            return responseXML;
        }
    }

    /*******************************************************************************
     * Method for fetching the clientId attribute for the current session.  If none
     * exists an id will be created and assigned automatically.
     *
     * @param session user session object
     *
     * @return client id
     ******************************************************************************/
    String getClientId(HttpSession session) {
        String id = (String)session.getAttribute(CLIENT_ID_ATTR);
        // The id is created on the first call and then reused for the whole session. Pending
        // results are looked up by this id, so it must not change between submitting requests and
        // reading their results.
        if (id == null) {
            id = WebLMManager.getInstance().getRequestStatus("WebLM JSP GUI");
            session.setAttribute(CLIENT_ID_ATTR,id);
        }
        return id;
    }

    /*******************************************************************************
     * Method for loading up localization specific data for the current user session.
     *
     ******************************************************************************/
    void setLocale(HttpSession session, Locale locale) {
        ResourceBundle uibundle = null;
        ResourceBundle errbundle = null;
        ResourceBundle guibundle = null;

        // fetch content based on locale
        session.setAttribute(LOCALE_ATTR, locale);
        uibundle = ResourceBundle.getBundle(UI_BUNDLE_NAME, locale);
        errbundle = ResourceBundle.getBundle(ERROR_BUNDLE_NAME, locale);
        guibundle = ResourceBundle.getBundle(UI_RESOURCE_BUNDLE_NAME, locale);

        // decorate user session with relevant content
        session.setAttribute(UI_BUNDLE_KEY, uibundle);
        session.setAttribute(UI_RESOURCE_BUNDLE_KEY, guibundle);
    }

    /*******************************************************************************
     * Method for recovering the locale stored in the user session.
     *
     ******************************************************************************/
    Locale getLocale(HttpSession session) {
        return (Locale)session.getAttribute(LOCALE_ATTR);
    }

    /*******************************************************************************
     * Method for loading up a resource bundle into the session and returning it
     * for future calls.
     *
     ******************************************************************************/
    ResourceBundle getSessionBundle(HttpSession session, String appuitype, String bundlename) {
        // A bundle is loaded once per session and cached under the given attribute name. The
        // session locale is used, or the JVM default if none is set yet.
        ResourceBundle result = (ResourceBundle)session.getAttribute(appuitype);
        if (result == null) {
            Locale locale = getLocale(session);
            if (locale == null) {
                locale = Locale.getDefault();
            }
            result = ResourceBundle.getBundle(bundlename, locale);
            if (result != null){
                session.setAttribute(appuitype, result);
            } else {
                throw new IllegalStateException("Unable to resolve" +
                        " resource bundle named: " + bundlename);
            }
        }
        return result;
    }

    /*******************************************************************************
     * Method for retrieving a localized user interface string.  The key is
     * looked up in the WebLMUI bundle first and then in the
     * WebLMUIResourceBundle.
     *
     * @return localized string
     ******************************************************************************/
    String getUiString(HttpSession session, String key) throws MissingResourceException {
        ResourceBundle bundle = null;
        String result = null;
        bundle = getSessionBundle(session, UI_BUNDLE_KEY, UI_BUNDLE_NAME);
        // A key missing from WebLMUI is not an error by itself; the lookup moves on to
        // WebLMUIResourceBundle.
        try {
            if (bundle != null) {
                if ((result = bundle.getString(key)) != null) {
                    return result;
                }
            }
        } catch (MissingResourceException mr) {
            result = null;
        }
        bundle = getSessionBundle(session, UI_RESOURCE_BUNDLE_KEY, UI_RESOURCE_BUNDLE_NAME);
        if (bundle != null) {
            // A key missing from both bundles makes getString throw MissingResourceException to
            // the caller. Page strings therefore have to exist in one of the two bundles.
            if ((result = bundle.getString(key)) != null) {
                return result;
            }
        }
        return null;
    }

    /*******************************************************************************
     * Method for retrieving a localized error string.  The key is looked up in
     * the WebLMError bundle first and then in the WebLMUIResourceBundle.
     *
     * @return localized string
     ******************************************************************************/
    String getErrorString(HttpSession session, String key) throws MissingResourceException {
        ResourceBundle bundle = null;
        String result = null;
        bundle = getSessionBundle(session, ERROR_BUNDLE_KEY, ERROR_BUNDLE_NAME);
        // Same two-step lookup as getUiString, starting from the WebLMError bundle.
        try {
            if (bundle != null) {
                if ((result = bundle.getString(key)) != null) {
                    return result;
                }
            }
        } catch (MissingResourceException mr) {
            result = null;
        }
        bundle = getSessionBundle(session, UI_RESOURCE_BUNDLE_KEY, UI_RESOURCE_BUNDLE_NAME);
        if (bundle != null) {
            if ((result = bundle.getString(key)) != null) {
                return result;
            }
        }
        return null;
    }

    /*******************************************************************************
     * Method for retrieving a localized string array from the
     * WebLMUIResourceBundle.
     *
     * @return localized string array
     ******************************************************************************/
    String[] getUiStringArray(HttpSession session, String key) throws MissingResourceException {
        ResourceBundle bundle = null;
        String[] result = null;

        bundle = getSessionBundle(session, UI_RESOURCE_BUNDLE_KEY, UI_RESOURCE_BUNDLE_NAME);
        if (bundle != null) {
            // Only WebLMUIResourceBundle is searched. A missing key throws
            // MissingResourceException.
            if ((result = bundle.getStringArray(key)) != null) {
                return result;
            }
        }
        return null;
    }

    /*******************************************************************************
     * Method for retrieving a localized object from the WebLMUIResourceBundle.
     *
     * @return localized object
     ******************************************************************************/
    Object getUiObject(HttpSession session, String key) throws MissingResourceException {
        ResourceBundle bundle = null;
        Object result = null;

        bundle = getSessionBundle(session, UI_RESOURCE_BUNDLE_KEY, UI_RESOURCE_BUNDLE_NAME);
        if (bundle != null) {
            // Only WebLMUIResourceBundle is searched. A missing key throws
            // MissingResourceException.
            if ((result = bundle.getObject(key)) != null) {
                return result;
            }
        }
        return null;
    }

    /*******************************************************************************
     * Method for formatting a string date-time using the user's current localization
     * settings.
     *
     * @return String representation of the date
     ******************************************************************************/
    String formatDate(HttpSession session, Date date) {
        DateFormat dateFormate = null;
        String result = null;

        // A null date always gives an empty string, never "null".
        if (date == null) {
            return EMPTY_STRING;
        } else {
            try {
                dateFormate = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, getLocale(session));
                if (dateFormate instanceof SimpleDateFormat) {
                    // The weblmlocale.simpledateformat key, when present, replaces the locale's
                    // short pattern. This applies only when the platform returns a
                    // SimpleDateFormat.
                    String pattern = getUiString(session, "weblmlocale.simpledateformat");
                    if (pattern != null) {
                        ((SimpleDateFormat)dateFormate).applyPattern(pattern);
                    }
                }
                result = dateFormate.format(date);
            } catch (Exception ex) {
                result = date.toString();
            }
        }
        return result;
    }

    /*******************************************************************************
     * Builds the module reference url for a module subsystem contained by a
     * WebLM system.
     *
     * @return constructed href string
     ******************************************************************************/
    String buildModuleUrl(RequestContext config) {
        StringBuffer result = new StringBuffer(MODULE_PAGE);
        result.append("?sid=");
        result.append(config.getKey());
        result.append("&mid=");
        result.append(config.getTitle());
        return result.toString();
    }

    /*******************************************************************************
     * Method for recovering a list of dependent JSP pages that govern Jasper
     * recompilation decisions.
     *
     * @return list of dependent pages
     ******************************************************************************/
    public List getDependants() {
        // The same list is returned for every call.
        return dependants;
    }
}
