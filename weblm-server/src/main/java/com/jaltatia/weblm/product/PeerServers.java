package com.jaltatia.weblm.product;

import com.jaltatia.weblm.license.LicenseException;
import com.jaltatia.weblm.logging.ServerLogger;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;

class PeerServers implements Serializable
{
    ArrayList servers = new ArrayList();


    /*
     * Validates the peer servers list before assigning to the Product object.
     * A peer list is rejected if any of the following conditions are met:
     *     1. any of the servers is malformed as a URL.
     *     2. any of the servers cannot be resolved to a valid IP address or resolves to 127.0.0.1.
     *     3. there are duplicate servers (same host or IP address and TCP port) in the list.
     */
    void setPeerServers(Product product, String serversStr) throws Exception
    {
      // Clearing first means empty or null input leaves no peers, and a failed parse never keeps
      // old entries.
      clearServers();
      if (serversStr == null || serversStr.length() == 0)
        {
          return;
        }
      int end = 0;
      int start = 0;
      while (start < serversStr.length())
        {
          try
            {
              end = serversStr.indexOf(";", start);
              if (end == -1)
                {
                  end = serversStr.length();
                }

              // Empty segments are skipped, so "alpha:8080;;beta" yields two peers.
              if (start == end)
                {
                  start = end + 1;
                  continue;
                }
              //   add a protocol
              URL peerURL = new URL("http://" + serversStr.substring(start, end));
              validateHost(peerURL);
              servers.add(peerURL);
              start = end + 1;
            }
          catch (MalformedURLException e)
            {
              reportAndThrow("Host " + serversStr.substring(start, end) + " is malformed.");
            }
        }
    }

    /**
     * Check if there is already a server in the list with the same host and port as the given peer.
     * @param peer   a peer server
     */
    private void validateHost(URL peer) throws Exception
    {
      // Rejects an entry that resolves exactly to 127.0.0.1. It is also a duplicate when a listed
      // server has the same port (default 80) and either the same name, a name that is a dotted
      // prefix of the other (e.g. "alpha" and "alpha.corp"), or the same resolved address. Each
      // listed server is resolved again on every check.
      String peerHost = peer.getHost().toLowerCase();
      try
        {
          InetAddress peerHostAddress = InetAddress.getByName(peerHost);
          if (peerHostAddress.getHostAddress().equals("127.0.0.1"))
            {
              reportAndThrow("Host assignment failed. Host  can not resolve to IP address " + "127.0.0.1.");
            }
          int peerPort = (peer.getPort() == -1) ? 80 : peer.getPort();
          Iterator iter = servers.iterator();
          while (iter.hasNext())
            {
              URL server = (URL) iter.next();
              String host = server.getHost().toLowerCase();
              InetAddress hostAddress = InetAddress.getByName(host);
              if (host.equals(peerHost)
                  || (host.startsWith(peerHost + ".") || peerHost.startsWith(host + "."))
                  || hostAddress.getHostAddress().equals(peerHostAddress.getHostAddress()))
                {
                  int port = (server.getPort() == -1) ? 80 : server.getPort();
                  if (port == peerPort)
                    {
                      reportAndThrow("Host assignment failed. Duplicate host and port" + peerHost);
                    }
                }
            }
        }
      catch (UnknownHostException e)
      {
        reportAndThrow("Host assignment failed. Unable to resolve host " + peerHost);
      }
    }

    /**
     * Validate that the remote WebLM server is good for this meta license.
     *
     * @throws Exception If the peer server is not authorized, the product is not installed
     * or not segmented there, or the server cannot be contacted
     */
    private void validateServer(Product product, URL peerURL) throws Exception
    {
      try
        {
          ServerState license = product.getLicenseServer();
          // A false result from loadFrom means the peer answered but is not authorized. Every
          // LicenseException below also ends in an exception, so this method returns only for a
          // valid peer.
          if (!license.loadFrom(peerURL))
            {
              reportAndThrow("Server "
                             + describeServer(peerURL)
                             + " is not "
                             + "authorized to use this license.");
            }
        }
      catch (LicenseException e)
        {
          if (e.getErrorCode() == 1)
            {
              reportAndThrow("Product " + product.getVersion()
                             + " is not installed on peer server " + describeServer(peerURL) + ".");
            }
          else
            if (e.getErrorCode() == 20)
              {
                reportAndThrow("Product " + product.getVersion() + " on peer server "
                               + describeServer(peerURL)
                               + " is not segmented.");
              }
            else
              if (e.getErrorCode() == 3)
                {
                  reportAndThrow("Unable to contact server "
                                 + describeServer(peerURL)
                                 + " due to network problems. Please make "
                                 + "sure the server name, port and file specification are correct and "
                                 + "try again.");
                }
              else
                {
                  reportAndThrow("An error occurred while validating server "
                                 + describeServer(peerURL)
                                 + ": " + e.getMessage());
                }
        }
    }

    private void clearServers()
    {
      servers.clear();
    }

    public String toString()
    {
      Iterator iter = servers.iterator();
      StringBuffer sb = new StringBuffer(128);
      while (iter.hasNext())
        {
          URL server = (URL) iter.next();
          if (sb.length() > 0)
            {
              sb.append(";");
            }
          sb.append(describeServer(server));
        }
      return sb.toString();
    }

    /**
     * Returns a user-friendly description of this server.
     */
    static String describeServer(URL url)
    {
      StringBuffer sb = new StringBuffer(128);
      sb.append(url.getHost());
      if (url.getPort() != -1)
        {
          sb.append(":" + url.getPort());
        }
      if (url.getFile() != null)
        {
          sb.append(url.getFile());
        }
      return sb.toString();
    }

    Iterator iterator()
    {
      return servers.iterator();
    }

    int size()
    {
      return servers.size();
    }

    private void reportAndThrow(String msg) throws Exception
    {
      // Every failure path comes here, so a rejected update always leaves the list empty before
      // the error is logged and thrown.
      clearServers();
      ServerLogger.getInstance().log("Error updating peer servers. " + msg);
      throw new Exception(msg);
    }

}
