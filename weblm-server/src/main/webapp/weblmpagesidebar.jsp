<%@ page import="java.net.URLEncoder, java.util.Iterator, java.util.ResourceBundle, com.jaltatia.weblm.product.Product, com.jaltatia.weblm.product.ProductList" %>
<%!
	String getUiString(String key) {
		return ResourceBundle.getBundle("WebLMUI").getString(key);
	}

	String link(String page, String text) {
		return "<a href=\"" + page + "\"><font color=\"#FFFFFF\">" + text + "</font></a><br>\r\n";
	}
%>
<!-- side bar -->
<table border="0" cellspacing="0" cellpadding="8" width="200">
	<tr>
		<td class="boldwhite">
<%
	// each installed product links to its licence pages; the pages of the product
	// in use (weblm-current-product, set by its licence page) are listed below it
	Product current = (Product) session.getAttribute("weblm-current-product");
	out.print("<b>" + getUiString("weblmpagesidebar.text.products") + "</b><br>\r\n");
	for (Iterator i = ProductList.getInstance().iterator(); i.hasNext();) {
		Product product = (Product) i.next();
		String type = product.getType();
		String param = "?product=" + URLEncoder.encode(product.getName(), "UTF-8");
		boolean inUse = current != null && current.getName().equals(product.getName());
		if (type.equals("master")) {
			out.print(link("weblmviewmasterlic.jsp" + param, product.getName()));
			if (inUse) {
				out.print(link("weblmallocview.jsp", getUiString("weblmpagesidebar.link.allocations")));
				out.print(link("weblmgetusagesummary.jsp", getUiString("weblmgetusagesummary.page.title")));
				out.print(link("weblmconfigmastersys.jsp", getUiString("weblmconfigmastersys.page.title")));
			}
		}
		else if (type.equals("enterprise")) {
			out.print(link("weblmviewenterpriselic.jsp" + param, product.getName()));
			if (inUse) {
				out.print(link("weblmentallocview.jsp", getUiString("weblmpagesidebar.link.allocations")));
				out.print(link("weblmgetenterpriseusagesummary.jsp", getUiString("weblmgetentusagesummary.page.title")));
				out.print(link("weblmconfigenterprisesiteview.jsp", getUiString("weblmconfigenterprisesiteview.page.title")));
				out.print(link("weblmconfigenterprisesitemodify.jsp", getUiString("weblmconfigenterprisesitemodify.page.title")));
				out.print(link("weblmconfigenterprisesitedelete.jsp", getUiString("weblmconfigenterprisesitedelete.page.title")));
			}
		}
		else if (type.equals("allocation")) {
			out.print(link("weblmviewallocationlic.jsp" + param, product.getName()));
			out.print(link("weblmviewallocpeakusage.jsp" + param, getUiString("weblmpagesidebar.link.peakusage")));
		}
		else {
			out.print(link("weblmviewstandardlic.jsp" + param, product.getName()));
		}
	}
	out.print(link("weblminstalllicense.jsp", getUiString("weblmpagesidebar.link.installlicense")));

	if (session.getAttribute("user-admin") != null) {
		out.print("<br><b>" + getUiString("weblmpagesidebar.text.users") + "</b><br>\r\n");
		out.print(link("weblmmanageusers.jsp", getUiString("weblmmanageusers.page.title.name")));
		out.print(link("weblmmodifyuser.jsp", getUiString("weblmmodifyuser.page.title.name")));
		out.print(link("weblmdeleteuser.jsp", getUiString("weblmdeleteuser.page.title.name")));
	}
	out.print("<br>");
	out.print(link("weblmchangepassword.jsp", getUiString("weblmchangepassword.page.title")));
	out.print(link("weblmlogout.jsp", getUiString("weblmlogout.page.title")));
%>
		</td>
	</tr>
</table>
<!-- end side bar -->
