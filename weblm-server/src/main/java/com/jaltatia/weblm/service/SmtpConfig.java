/*
 * Reads and writes SMTP settings stored as attributes of the first SMTP element inside the first
 * Notification element under the EnterpriseConfig's element. Each getter looks that element up
 * afresh and returns "" when it is absent. The password is stored Base64-encoded and decoded on
 * read. saveSmtp builds a new SMTP element, puts it in place of the old one or appends it, and
 * then asks the config to save.
 */
package com.jaltatia.weblm.service;

import java.util.Base64;

import com.jaltatia.weblm.config.XMLParser;
import com.jaltatia.weblm.logging.AppLogger;

import java.io.UnsupportedEncodingException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SmtpConfig implements ResponseWriter
{
   private AppLogger log = AppLogger.getLogger("SMTPServer");

   private EnterpriseConfig config = null;

   /**
    * Construct Configuration object of specified configuration file and element.
    * 
    * @param conf
    *           : Configuration file which contains SMTP configuration
    */
   public SmtpConfig(EnterpriseConfig conf)
   {
      this.config = conf;
   }

   /**
    * Returns "" only when the SMTP element is missing; otherwise it returns whatever
    * XMLParser.getAttribute gives for "host".
    */
   public String getHost()
   {
      String hostAddress = "";
      Element element = getSmtpElement();
      if (element == null)
      {
         return hostAddress;
      }
      hostAddress = XMLParser.getAttribute(element, "host");
      return hostAddress;
   }

   /**
    * Same lookup as getHost, for the "login" attribute.
    */
   public String getLogin()
   {
      String loginId = "";
      Element element = getSmtpElement();
      if (element == null)
      {
         return loginId;
      }
      loginId = XMLParser.getAttribute(element, "login");
      return loginId;
   }

   /**
    * Returns the SMTP password, decoded from the Base64 form kept in the configuration.
    * 
    * @return the decoded password, or an empty string if no SMTP element exists
    */
   public String getPassword()
   {
      String password = "";
      Element element = getSmtpElement();
      if (element == null)
      {
         return password;
      }
      // The stored value is trimmed before decoding; a value that is not valid Base64 makes the
      // decoder throw IllegalArgumentException.
      String st = XMLParser.getAttributeValue(element.getAttributes(), "password");
      if (st != null)
      {
         password = st.trim();
      }
      String string = new String(Base64.getDecoder().decode(password));
      return string;
   }

   /**
    * Replaces the whole SMTP element, creating Notification under the config element if none
    * exists. The password is stored as Base64 of its UTF-8 bytes, matching the decoding in
    * getPassword. A DOMException is only logged, and the save still runs.
    */
   public void saveSmtp(final String host, final String login, final String password) throws ConfigException
   {
      Document parent = config.getDocument();
      Element server = config.getElement();
      Element notifyElement = null;
      NodeList nl = server.getElementsByTagName("Notification");
      notifyElement = (Element) nl.item(0);

      try
      {
         Element newElement = parent.createElement("SMTP");
         newElement.setAttribute("host", host);
         newElement.setAttribute("login", login);
         try
         {
            newElement.setAttribute("password", Base64.getEncoder().encodeToString(password.getBytes("UTF8")));
         }
         catch (UnsupportedEncodingException e)
         {
            log.error("UnsupportedEncodingException. e=" + e);
         }
         if (notifyElement == null)
         {
            Element notificationElement = parent.createElement("Notification");
            notificationElement.appendChild(newElement);
            server.appendChild(notificationElement);
         }
         else
         {
            // Finds the first SMTP descendant of the Notification element, looked up by the new
            // element's own name.
            Element currNode = (Element) notifyElement.getElementsByTagName(newElement.getNodeName().trim()).item(0);
            // if value already exists, replace it with new value
            if (currNode != null)
            {
               notifyElement.replaceChild(newElement, currNode);
            }
            else
            {
               notifyElement.appendChild(newElement);
            }
         }
      }
      catch (DOMException e)
      {
         log.error("DOM Error. e=" + e);
      }

      // Runs even after a logged DOM error; a ConfigException from the save reaches the caller.
      config.save();
   }

   /**
    * Returns null when the config element, its Notification or the SMTP element is missing.
    * getElementsByTagName searches all descendants, and item(0) gives the first in document order,
    * or null on an empty list.
    */
   private Element getSmtpElement()
   {
      Element currNode = null;
      currNode = config.getElement();
      if (currNode == null)
      {
         return null;
      }
      NodeList nl = currNode.getElementsByTagName("Notification");
      currNode = (Element) nl.item(0);
      if (currNode == null)
      {
         return null;
      }
      nl = currNode.getElementsByTagName("SMTP");
      currNode = (Element) nl.item(0);
      return currNode;
   }
}
