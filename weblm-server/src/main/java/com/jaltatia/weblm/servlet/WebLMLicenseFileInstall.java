package com.jaltatia.weblm.servlet;

import com.jaltatia.weblm.MessageBundle;
import com.jaltatia.weblm.service.WebLMException;
import com.jaltatia.weblm.util.RemoteInvoker;
import com.jaltatia.weblm.util.WebLMServerConfigMgr;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

/**
 * Installs a license file: the file uploaded from the install page, the file
 * kept in the over-installation folder once the warning is confirmed, or the
 * ALF a LocalWebLMServer sends with request_type=installALF.
 */
public class WebLMLicenseFileInstall extends WebLMServlet {

	private static final String resultMessageKey = "transient-installResultMessage";
	private static final String resultCodeKey = "transient-installResultCode";

	protected void doPost(HttpServletRequest req,HttpServletResponse res)
											throws ServletException,IOException
	{
		// ALF requests get a serialized reply, not a page, so they are handled before any page
		// logic.
		if ("installALF".equals(req.getParameter("request_type")))
		{
			installALF(req, res);
			return;
		}

		// 0 is the success code. A WebLMException replaces it with its own code.
		int code = 0;
		String msg = null;
		try
		{
			msg = new LicenseFileInstaller(req, res).installLicenseFile(getLicenseFile(req));
			// null: the over-installation warning page has been shown
			if (msg == null)
				return;
		}
		catch (WebLMException e)
		{
			code = e.getErrorCode();
			msg = e.getMessage();
		}

		HttpSession session = req.getSession();
		session.setAttribute(resultCodeKey, new Integer(code));
		session.setAttribute(resultMessageKey, msg);
		req.getRequestDispatcher("weblminstalllicense.jsp").forward(req, res);
	}

	/**
	 * Saves the uploaded file in the temp folder, or returns the file kept
	 * in the over-installation folder when the warning is confirmed.
	 */
	private File getLicenseFile(HttpServletRequest req)
						throws WebLMException,ServletException,IOException
	{
		HttpSession session = req.getSession();
		String tmpName = (String)session.getAttribute("tmpLicenseFileName");
		// The kept file is used only when the confirmation parameter and the session name are both
		// present. Otherwise an upload is expected.
		if (req.getParameter("deleteOnOverinstallation") != null && tmpName != null)
		{
			// The name is removed so a confirmation installs the kept file only once.
			session.removeAttribute("tmpLicenseFileName");
			return new File(WebLMServerConfigMgr.getWebLMServerConfig()
				.getOverInstallTempDirectory() + tmpName);
		}

		Part part = req.getPart("licenseFile");
		String name = (part == null) ? null : part.getSubmittedFileName();
		if (name == null || "".equals(name))
		{
			throw new WebLMException(LicenseFileInstaller.INSTALL_FAILED_CODE,
				MessageBundle.getInstance().getString("LICENSE_FILE_NOT_SELECTED"));
		}
		// The folder and name are joined without a separator, so the folder path must end with
		// one. getName() drops any directory the client sent, e.g. dir/lic.xml becomes lic.xml.
		File file = new File(getALFTempDirectory() + new File(name).getName());
		part.write(file.getPath());
		return file;
	}

	/**
	 * Installs the ALF named by the parameters RemoteInvoker sends (ALF name,
	 * ALF file) and answers with the status code and the message.
	 */
	private void installALF(HttpServletRequest req, HttpServletResponse res)
											throws ServletException,IOException
	{
		int code = 0;
		String msg = null;
		try
		{
			// The stream holds one Object[]. Only index 1, the ALF file, is used here.
			Object[] params = (Object[])RemoteInvoker.openObjectStream(req.getInputStream(),
				new Class[] { Object[].class, File.class }).readObject();
			msg = new LicenseFileInstaller(req, res).installLicenseFile((File)params[1]);
		}
		catch (WebLMException e)
		{
			code = e.getErrorCode();
			msg = e.getMessage();
		}
		catch (ClassNotFoundException e)
		{
			// Wrapped in ServletException, so no reply is written for this case.
			throw new ServletException(e);
		}

		// The client must read the int code first and then the message object.
		ObjectOutputStream out = new ObjectOutputStream(res.getOutputStream());
		out.writeInt(code);
		out.writeObject(msg);
		out.close();
	}
}
