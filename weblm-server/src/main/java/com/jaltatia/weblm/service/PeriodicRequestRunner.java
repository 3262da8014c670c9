/*
 * Runs one scheduled allocation or usage-query operation on its own daemon thread, retries on
 * failure, and emails the failure contacts once every attempt has failed. The constructor starts
 * the thread. Its run method builds a request for either a system target (a local allocation or
 * usage request) or a product target (an enterprise request guarded by a per-system flag), sends
 * it through the WebLM manager and reads the response code. After each attempt, reportStatus
 * appends a dated entry to the matching schedule record and releases the flag, and run's finally
 * block releases it again so that early returns also free it. sendFailureEmail looks up the same
 * record to quote the last successful update.
 */
package com.jaltatia.weblm.service;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import com.jaltatia.weblm.product.LicenseInfo;
import com.jaltatia.weblm.request.AbstractWebLMRequest;
import com.jaltatia.weblm.request.EnterpriseAllocationRequest;
import com.jaltatia.weblm.request.EnterpriseRequest;
import com.jaltatia.weblm.request.ResponseDocument;
import com.jaltatia.weblm.request.UsageQueryRequest;

/**
 * The periodic request runner is created for each periodic operation to be performed, it will try to
 * run its request and email if it fails.
 */
class PeriodicRequestRunner implements Runnable {
	/**
	 * Thread that executes run; it is marked daemon, so a pending retry sleep does not keep the
	 * JVM alive.
	 */
	private Thread thread;
	private NotificationSchedule schedule;
	
	/**
	 * Constructor for request runner.  Starts thread to run periodic operation.
	 * 
	 * @param schedule		The periodic operation schedule.
	 */
	PeriodicRequestRunner(NotificationSchedule schedule) {
		// The schedule is assigned before the thread starts because run reads it at once on the
		// new thread, possibly before the constructor returns.
		this.schedule = schedule;
		this.thread = new Thread(this);
		this.thread.setDaemon(true);
		this.thread.start();
	}
	
	/**
	 * Sends the failure notice only when notification is enabled in the product's enterprise
	 * config. The message is built once and sent separately to each failure contact over one SMTP
	 * connection. Any exception outside the per-contact loop is logged and the email is abandoned.
	 */
	private void sendFailureEmail(NotificationSchedule schedule, String errorMessage) {
		try {
			ConfigManager manager = WebLMManager.getInstance();
			String productName = schedule.getProductName();
			
			EnterpriseConfig enterpriseContactConfiguration = manager.getNetworkInfo(productName);
			
			// Check if email notification is enabled and perform corresponding actions.
			if (!enterpriseContactConfiguration.isNotificationEnabled()) {
				return;
			}
			SmtpConfig emailConfiguration = enterpriseContactConfiguration.getEmailSettings();
		
			// Something to hold the mail properties in.
			Properties props = new Properties();
		
			// Set the host name of the mail server.
			props.put("mail.smtp.host", emailConfiguration.getHost());
			// Authentication is requested, which is why connect below passes the configured login
			// and password.
			props.put("mail.smtp.auth", new Boolean(true));
		
			// getDefaultInstance returns the JVM-wide default JavaMail session, which keeps the
			// properties from whichever call first created it.
			Session session = Session.getDefaultInstance(props, null);
			MimeMessage message = new MimeMessage(session);
		
			// Add from.
			message.addFrom(new Address[] {new InternetAddress("DoNotReply")});

			// Set the message subject.
			StringBuffer buff = new StringBuffer();
			buff.append("WebLM periodic ");
			buff.append(schedule.typeName());
			buff.append(" request failed for product, ");
			buff.append(schedule.getSystemName());
			String subject = buff.toString();
			message.setSubject(subject);
		
			// Construct Message body
			buff = new StringBuffer();
			buff.append(subject);
			buff.append(".\r\n");
			buff.append("\r\n");
			buff.append("Error Message: " + errorMessage);
			buff.append("\r\n");
			buff.append("\r\n");
			buff.append("Enterprise ID: ");
			buff.append(schedule.getSelectedName());
			buff.append("\r\n");
			buff.append("System ID: ");
			buff.append(schedule.getSystemLabel());
			buff.append("\r\n");
			// System targets add a module ID line and product targets add an IP address line.
			if (schedule.isSystemTarget()) {
				buff.append("Module ID: ");
				buff.append(schedule.getModuleLabel());
				buff.append("\r\n");		
			}
			if (schedule.isProductTarget()) {
				buff.append("IP Address: ");
				buff.append(schedule.getScheduleLabel());
				buff.append("\r\n");
			}
			ScheduleRecord rec = null;
			PeriodicOperation localOperation = null;
			EntPeriodicOperation entOperation = null;
			// Type 1 is an allocation schedule, type 2 a usage query schedule.
			if (schedule.isSystemTarget()) {
				localOperation = schedule.getProductTarget().getPeriodicOperation();
				if (schedule.getType() == NotificationSchedule.ALLOCATION) {
					rec = localOperation.openLicenseAllocation(schedule.getSystemLabel(), schedule.getModuleLabel());
				} else if (schedule.getType() == NotificationSchedule.QUERY) {
					rec = localOperation.openUsageQuery(schedule.getSystemLabel(), schedule.getModuleLabel());
				} else {
					return;
				}
			} else if (schedule.isProductTarget()) {
				entOperation = schedule.getProductHandle().getEntPeriodicOperation();
				if (schedule.getType() == NotificationSchedule.ALLOCATION) {
					rec = entOperation.licenseAllocation(schedule.getSystemLabel());
				} else if (schedule.getType() == NotificationSchedule.QUERY) {
					rec = entOperation.usageQuery(schedule.getSystemLabel());
				} else {
					return;
				}
			}
			buff.append("Last successful update: ");
			buff.append(rec.getEndDate());
			buff.append("\r\n");
		
			message.setText(buff.toString());
			// One-element array reused for each contact, so each send goes to a single address and
			// recipients never see one another.
			Address [] addresses = {null};
		
			// Get a Transport object to send e-mail
			Transport transport = session.getTransport("smtp");
			transport.connect(emailConfiguration.getHost(), emailConfiguration.getLogin(), emailConfiguration.getPassword());
		
			// Send the message to the failure contacts
			int count = enterpriseContactConfiguration.getFailureContactCount();
			// A bad address or a send failure for one contact is logged and the loop moves on, so
			// one failure does not stop the remaining contacts.
			for (int i = 0; i < count; i++) {
				try {
					String contactAddress = enterpriseContactConfiguration.getFailureContact(i).getKey();
					addresses[0] = new InternetAddress(contactAddress);
					PeriodicManager.log.info("Sending email notification to : " + contactAddress);
					message.setRecipients(Message.RecipientType.TO, addresses);
					transport.sendMessage(message, addresses);
				} catch (Exception e) {
					PeriodicManager.log.error("Mail Address exception", e);
				}
			}
			transport.close();
	
		} catch (Exception e) {
			PeriodicManager.log.error("Unexpected exception sending email on periodic request failure, " + schedule.describeProduct(), e);
		}
	}
	
	/**
	 * Prepare details specific to local weblm overall usage query in a request 
	 * 
	 * @return
	 * 			AbstractWebLMRequest
	 * @throws Exception           
	 */
	private AbstractWebLMRequest buildLocalUsageRequest() throws Exception {
		// Builds the local usage query in a fixed order: product and system IDs, prepare, one host
		// query per license file name of the target, then complete with an empty string.
		UsageQueryRequest request = new UsageQueryRequest(WebLMManager.getInstance(), PeriodicManager.getName());
		request.queryBySystem(schedule.getProductName(), schedule.getTargetName());
		request.queryWithSystemIds(schedule.getSelectedName(), schedule.getSystemLabel(), schedule.getModuleLabel());
		request.prepare();
        Collection licenseFiles = schedule.getProductTarget().getLicenseFiles();
        
        for (Iterator iter = licenseFiles.iterator(); iter.hasNext();) {
        	LicenseInfo licenseFile = (LicenseInfo) iter.next();
        	request.queryHost(licenseFile.getName());
		}
        request.complete("");
		return request;
	}

	/**
	 * Prepare details specific to local weblm overall allocation request
	 * 
	 * @return
	 * @throws Exception           
	 */
	private AbstractWebLMRequest buildLocalAllocationRequest() throws Exception {
        LicenseServer enterpriseAllocation = null;
   	 	ConfigManager manager  = WebLMManager.getInstance();
		// Walks product name, enterprise selection, system label and module label to the license
		// server entry whose systems become the request's stores; any exception here propagates to
		// run, which counts the attempt as failed.
		enterpriseAllocation = manager.getLicenseInfo(schedule.getProductName()).getProduct(schedule.getSelectedName())
				.getSystem(schedule.getSystemLabel()).getProductInfo(schedule.getModuleLabel());
		
        AllocationRequest request = new AllocationRequest(WebLMManager.getInstance(), schedule.getProductTarget(), PeriodicManager.getName());
        Collection stores = enterpriseAllocation.getAllSystems();
        // Product, system IDs and prepare are set again for each store before that store is added,
        // and complete is called once after the loop.
        for (Iterator iter = stores.iterator(); iter.hasNext();) {
			LicenseStore store = (LicenseStore) iter.next();
			request.setProduct(schedule.getProductName(), schedule.getTargetName());
			request.setSystemIds(schedule.getSelectedName(), schedule.getSystemLabel(), schedule.getModuleLabel());
			request.prepare();
            request.addLicenseStore(store);
		}
        request.complete("");
		return request;
	}
	
    /**
     * Record the status and message in the schedule record, then release the periodic flags.
     * 
     * @param status
     * @param schedule
     * @param message
     */
    private void reportStatus(String status, NotificationSchedule schedule, String message) {
        // Finds the schedule record for the target kind and type, then appends an entry stamped
        // with the current day and time. Exceptions are only logged, so reporting never breaks the
        // retry loop in run.
        try {
            ScheduleRecord rec = null;
            PeriodicOperation localOperation = null;
            EntPeriodicOperation entOperation = null;
            if (schedule.isSystemTarget() ) {
                localOperation = schedule.getProductTarget().getPeriodicOperation();
                if (schedule.getType() == NotificationSchedule.ALLOCATION )
                    rec = localOperation.openLicenseAllocation(schedule.getSystemLabel(), schedule.getModuleLabel());
                else if (schedule.getType() == NotificationSchedule.QUERY )
                    rec = localOperation.openUsageQuery(schedule.getSystemLabel(), schedule.getModuleLabel());
                else
                    return;
            } else if (schedule.isProductTarget() ) {
                entOperation = schedule.getProductHandle().getEntPeriodicOperation();
                if (schedule.getType() == NotificationSchedule.ALLOCATION )
                    rec = entOperation.licenseAllocation(schedule.getSystemLabel());
                else if (schedule.getType() == NotificationSchedule.QUERY )
                    rec = entOperation.usageQuery(schedule.getSystemLabel());
                else
                    return;
            }

            // hh is the 12-hour field and a adds AM or PM, so 15:05:09 is written as 03:05:09 PM
            // followed by the time zone.
            SimpleDateFormat sdfDay = new SimpleDateFormat("yyyy/MM/dd");
            SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm:ss a z");
            Date currentTime = new Date();
            
            rec.addEntry(status, message, sdfDay.format(currentTime), sdfTime.format(currentTime));

        } catch (Exception e) {
            PeriodicManager.log.error("Unexpected exception reporting periodic operation "
                    + "status for operation: " + schedule.typeName(), e);
        } finally {
            // Runs after the early returns above too, releasing the schedule target's flag for the
            // schedule's type whether or not a record was found.
            EntSystem entSystem = schedule.getScheduleTarget();
            if (null != entSystem) {
                if (schedule.getType() == NotificationSchedule.ALLOCATION) {
                    entSystem.releaseAllocationFlag("PERIODIC_FLAG_USER");
                } else if (schedule.getType() == NotificationSchedule.QUERY) {
                    entSystem.releaseUsageFlag("PERIODIC_FLAG_USER");
                }
            }
        }
        return;
    }
    
	public void run() {
		PeriodicManager.log.debug((Object) ("Periodic request starting, " + schedule.describeProduct()));
	    
		// tries comes from getRetryInterval, and the total wait, from getRetryCount in minutes, is
		// split evenly across the attempts. For example, an interval of 3 and a count of 6 give
		// delay = 6 * MILLIS_PER_MINUTE / 3, two minutes' worth. With tries at 0 the division is
		// skipped and delay stays 0.
		int tries = schedule.getRetryInterval();
		long delay = 0;
		if (tries > 0) {
			delay = schedule.getRetryCount() * PeriodicManager.MILLIS_PER_MINUTE / tries;
		}
		String message = null;
		
		// Run it once and retry some number of times if there is a failure.
		for (int i=tries; i>-1; ) {
			try {
				AbstractWebLMRequest request = null;
	            String status = null;
	            // Cleared on each attempt so that a message from an earlier attempt is not carried
	            // into a later one.
	            message = null;

				if (schedule.getType() == NotificationSchedule.ALLOCATION) {
				    // A disabled feature ends the runner without recording a status or sending
				    // email.
				    if ( !ServerProperties.isLicAllocationEnabled() ) {
				        PeriodicManager.log.info("Periodic Allocation schedule is disabled.");
                        return;
				    }
				    
				    if (schedule.isSystemTarget()) {
                        request = buildLocalAllocationRequest();
				    } else if (schedule.isProductTarget()) {
                        EntSystem entSystem = schedule.getScheduleTarget();
                        if (null != entSystem) {
                            // If the flag cannot be taken, a failure is recorded and the runner
                            // stops without retrying or emailing.
                            if (!entSystem.grabAllocationFlag("PERIODIC_FLAG_USER")) {
                                reportStatus("Failed", schedule, "ERROR: Delete Operation in progress.");
                                return;
                            }
                            request = buildEntAllocationRequest();
                        } else {
                            PeriodicManager.log.warn("EntSystem not found.");
                        }
                    }
				} else if (schedule.getType() == NotificationSchedule.QUERY) {
				    if ( !ServerProperties.isUsageQueryEnabled() ) {
                        PeriodicManager.log.info("Periodic usage query schedule is disabled.");
                        return;
                    }
                    if (schedule.isSystemTarget()) {
                        request = buildLocalUsageRequest();
                    } else if (schedule.isProductTarget()) {
                        EntSystem entSystem = schedule.getScheduleTarget();
                        if (null != entSystem) {
                            if (!entSystem.grabUsageFlag("PERIODIC_FLAG_USER")) {
                                reportStatus("Failed", schedule, "ERROR: Delete Operation in progress.");
                                return;
                            }
                            // A SID of "0" sends no request. Instead the session table is reset
                            // and the stored usage status of session "0" supplies the message, and
                            // status becomes "0" only when that status reads "Success".
                            if ("0".equals(entSystem.getSid()) ) {
                                SessionTable sessionTable = WebLMManager.getInstance()
                                            .getSystemInfo(schedule.getProductName())
                                            .getSessionTable(schedule.getSelectedName());
                                sessionTable.reset();    

                                ConfigAccess masterSrl = sessionTable.getSession("0");
                                SystemRequestList localSrl = masterSrl.getUsageStatus();
                                if (null == localSrl) {
                                    message = "Status object not found. Failed to get and save Usage Query Request for Master WebLM Server.";
                                } else {
                                    if ("Success".equals(localSrl.getStatus())) {
                                        status = "0";
                                    }
                                    message = localSrl.getMessage();
                                }
                            } else {
                                request = buildEntUsageRequest();
                            }
                        } else {
                            PeriodicManager.log.warn("EntSystem not found.");
                        }
                    }
				} else {
				    PeriodicManager.log.warn("Invalid Entry type");
					return;
				}

                // Enterprise allocation goes ahead only when isEntAllocationEnabled finds a dirty
                // session for the system. Otherwise the runner returns after a debug log and
                // records nothing, and the finally block below still releases the flag taken
                // above.
                if ( (schedule.getType() == NotificationSchedule.ALLOCATION) 
                        && schedule.isProductTarget() 
                        && !isEntAllocationEnabled() ) {
                    PeriodicManager.log.debug((Object) ("Periodic allocation cannot be executed for enterprise product: " 
                            + schedule.getProductName() + " for Local WebLM with:\n"
                            + "Name: " + schedule.getScheduleTarget().getName() + "\n"
                            + "IP Address: " + schedule.getScheduleTarget().getIpAddress() + "\n"
                            + "SID: " + schedule.getScheduleTarget().getSid() ));
					return;
                }

                // Targets whose SID is "0" already have their status and message from the stored
                // session. Only other targets send the request and parse the code and message from
                // the XML response.
                if ( false == "0".equals(schedule.getScheduleTarget().getSid()) ) {
                    String xmlResponse = WebLMManager.getInstance().sendRequest(request);
                    status = ResponseDocument.parseCode(xmlResponse);
                    message = ResponseDocument.parseMessage(xmlResponse);
                }
                
                // A response code of "0" counts as success; any other code, or a null status, is a
                // failed attempt.
                if (status != null && status.equals("0")) {
	                PeriodicManager.log.info("Periodic request success, " + schedule.describeProduct());
	                reportStatus("Success", schedule, message);
	                return;
				}
				PeriodicManager.log.info("Error Executing periodic request, " + schedule.describeProduct() + ":" + message + ", retrying request ");
                reportStatus("Failed", schedule, message);
                i--;
				// The wait follows every failure, including the last, before the loop exits to
				// send the email.
				Thread.sleep(delay);
			} catch (Exception ex) {
				PeriodicManager.log.error("Unexpected Exception handling request, " + schedule.describeProduct(), ex);
				// An exception counts as a failed attempt, like an error code, and is recorded
				// with the exception text.
				reportStatus("Failed", schedule, ex.toString());
				i--;
				try {
					Thread.sleep(delay);
				} catch (Exception dummy) {
				}
			} finally {
			    // Runs after every attempt and on every return inside the try, so a product
			    // target's flag is released before a retry or exit. The warning is logged each
			    // time, not only after an exception.
			    if ( (null != schedule) && schedule.isProductTarget() ) {
			        EntSystem entSystem = schedule.getScheduleTarget();
			        if ( null != entSystem ) {
			            PeriodicManager.log.warn("Releasing (possibly)grabbed flags as exception occured.");
			            if (schedule.getType() == NotificationSchedule.ALLOCATION ) {
			                entSystem.releaseAllocationFlag("PERIODIC_FLAG_USER");
			            } else if (schedule.getType() == NotificationSchedule.QUERY ) {
			                entSystem.releaseUsageFlag("PERIODIC_FLAG_USER");
			            }
			        }
			    }
			}
		}
		// If we have failed send the notice to the users via email.
		PeriodicManager.log.warn("Periodic request failed " + schedule.describeProduct());
		// Reached only after every attempt has failed; message holds whatever the last attempt set
		// and may be null.
		sendFailureEmail(schedule, message);
		return;
	}
	
	/**
	 * Build the enterprise allocation request. 
	 * 
	 * @return
     *          EnterpriseAllocationRequest
     * @throws Exception 
	 */
    private final EnterpriseAllocationRequest buildEntAllocationRequest() throws Exception {
        ConfigAccess session = null;
        EnterpriseAllocationRequest request = null;
        PeriodicManager.log.methodEntry();
        
        // Takes the session for this system label from the selected enterprise's session table and
        // passes it to the request. Header, system IDs and modules are then written before
        // prepare.
        ConfigManager manager = WebLMManager.getInstance();
        SessionTable table = manager.getSystemInfo(schedule.getProductName()).getSessionTable(schedule.getSelectedName());
        session = table.getSession(schedule.getSystemLabel());
        request = new EnterpriseAllocationRequest(manager, schedule.getProductHandle(), session, PeriodicManager.getName());
        request.writeHeader();
        request.setSystemIds(schedule.getSelectedName(), schedule.getSystemLabel());
        request.writeModules();
        request.prepare();
        PeriodicManager.log.methodExit();
        return request;
    }
    
    /**
     * Build the enterprise usage query request.
     * 
     * @return
     *          EnterpriseRequest
     * @throws WebLMException
     */
    private final EnterpriseRequest buildEntUsageRequest() throws WebLMException {
        PeriodicManager.log.methodEntry();
        EnterpriseRequest request = null;
        // Builds an EnterpriseRequest tagged "entusagequery", then sets the product and the
        // enterprise system before prepare.
        request = new EnterpriseRequest(WebLMManager.getInstance(), schedule.getProductHandle(), PeriodicManager.getName(), "entusagequery");
        request.setProduct(schedule.getProductName(), schedule.getTargetName());
        request.setEntSystem(schedule.getSelectedName(), schedule.getScheduleTarget());
        request.prepare();
        PeriodicManager.log.methodExit();
        return request;
    }
    
    /**
     * Check in shared data, if allocation for the entSystem can be performed or not.
     * 
     * @return
     *          boolean
     * @throws Exception
     */
    private boolean isEntAllocationEnabled() throws Exception {
        // Returns true only when the session table exists, holds a session for the system label,
        // and that session is dirty. A missing table or session gives false.
        ConfigManager manager = WebLMManager.getInstance();
        SessionTable table = manager.getSystemInfo(schedule.getProductName()).getSessionTable(schedule.getSelectedName());
        if ( null == table ) {
            return false;
        }
        ConfigAccess allocation = table.getSession(schedule.getSystemLabel());
        if ( null != allocation ) {
            if ( true == allocation.isDirty() ) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
