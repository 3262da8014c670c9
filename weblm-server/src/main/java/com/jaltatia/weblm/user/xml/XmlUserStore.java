package com.jaltatia.weblm.user.xml;

import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.user.User;
import com.jaltatia.weblm.user.UserException;
import com.jaltatia.weblm.util.WebLMServerConfigMgr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XmlUserStore keeps the WebLM user database in the file users.xml of the WebLM home
 * directory: one User element per user, under the Users element.
 */
public class XmlUserStore 
{
	private static AppLogger logger = AppLogger.getLogger("XmlUserStore");

	private static XmlUserStore instance = null;

	private File file;

	private Document document;

	/**
	 * The file is read only once. All later reads and writes use this in-memory document, so
	 * changes made to the file afterwards are not seen and are overwritten by the next save.
	 */
	private XmlUserStore() throws UserException
	{
		file = new File(WebLMServerConfigMgr.getWebLMServerConfig().getHomeDirectory() + "users.xml");
		try
		{
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		}
		catch (Exception e)
		{
			logger.errorWithCause("Cannot read the user file " + file, e);
			throw new UserException("UNABLE_TO_READ_FILE", 0);
		}
		//drop the layout text, the file is indented again when written
		Element root = document.getDocumentElement();
		NodeList children = root.getChildNodes();
		// Runs backwards because removing a node shifts the indexes of the live child list. Only
		// whitespace-only text directly under the root is dropped; save indents again, so without
		// this the blank lines would grow on every write.
		for (int i = children.getLength() - 1; i >= 0; i--)
		{
			Node child = children.item(i);
			if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().length() == 0)
				root.removeChild(child);
		}
	}

	/**
	 * Returns the user store, reading the user file on first use.
	 * @return the XmlUserStore instance
	 */
	public static synchronized XmlUserStore getInstance() throws UserException
	{
		if (instance == null)
			instance = new XmlUserStore();
		return instance;
	}

	/**
	 * Finds the user whose attribute has the given value.
	 * @param attrName - attribute name, e.g. Username
	 * @param value - attribute value
	 * @return the user, or null when there is none
	 */
	public synchronized User getUser(String attrName, String value)
	{
		Element element = findElement(attrName, value);
		if (element == null)
			return null;
		return toUser(element);
	}

	/**
	 * Returns all the users.
	 * @return ArrayList of User
	 */
	public synchronized ArrayList getAllUsers()
	{
		ArrayList users = new ArrayList();
		// getElementsByTagName searches the whole tree, so a User element at any depth counts, not
		// only those directly under Users.
		NodeList nodes = document.getElementsByTagName("User");
		for (int i = 0; i < nodes.getLength(); i++)
			users.add(toUser((Element)nodes.item(i)));
		return users;
	}

	/**
	 * Saves the password and reset password flag of a user.
	 * @param user - the user
	 */
	public synchronized void updateUser(User user) throws UserException
	{
		Element element = findElement("Username", user.getUsername());
		if (element == null)
			throw new UserException("USER_DOES_NOT_EXIST");
		// Only Password and ResetPassword are written; the Username and Admin attributes are never
		// changed here.
		element.setAttribute("Password", user.getPassword());
		element.setAttribute("ResetPassword", String.valueOf(user.isResetPassword()));
		// If the save fails, the in-memory change stays, so later reads see it even though the
		// file does not have it.
		save();
	}

	/**
	 * Deletes a user.
	 * @param username - the user name
	 */
	public synchronized void deleteUser(String username) throws UserException
	{
		Element element = findElement("Username", username);
		// An unknown name is ignored with no error and no write.
		if (element != null)
		{
			element.getParentNode().removeChild(element);
			save();
		}
	}

	private Element findElement(String attrName, String value)
	{
		NodeList nodes = document.getElementsByTagName("User");
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Element element = (Element)nodes.item(i);
			// The first match in document order wins, so a later User with the same value is never
			// returned.
			if (element.getAttribute(attrName).equals(value))
				return element;
		}
		return null;
	}

	private User toUser(Element element)
	{
		// Admin and ResetPassword are true only for the exact lowercase text "true". A missing
		// attribute or any other value gives false.
		return new User(element.getAttribute("Username"),
						element.getAttribute("Password"),
						"true".equals(element.getAttribute("Admin")),
						"true".equals(element.getAttribute("ResetPassword")));
	}

	private void save() throws UserException
	{
		OutputStream out = null;
		try
		{
			Transformer xformer = TransformerFactory.newInstance().newTransformer();
			// Indentation is needed here because the constructor stripped the layout text from the
			// document.
			xformer.setOutputProperty(OutputKeys.INDENT, "yes");
			xformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			// The file is opened only after the transformer is set up, so a setup failure leaves
			// the file untouched.
			out = new FileOutputStream(file);
			xformer.transform(new DOMSource(document), new StreamResult(out));
		}
		catch (Exception e)
		{
			logger.errorWithCause("Cannot write the user file " + file, e);
			// Code 0 tells callers that the file itself could not be written.
			throw new UserException("UNABLE_TO_WRITE_FILE", 0);
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
					// A failure to close is only logged, so the outcome of the write or the
					// exception already thrown still stands.
					logger.error("Cannot close the user file " + file + ": " + e.toString());
				}
			}
		}
	}
}
