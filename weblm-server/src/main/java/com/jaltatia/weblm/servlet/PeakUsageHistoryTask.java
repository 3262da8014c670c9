/*
 * Walks the installed products once per run and, for each one that WebLMUtils2.isStandardLicense
 * accepts, formats a timestamp for the previous day at 23:59:59, passes it to
 * product.saveUsageHistory, then builds a UsageHistoryData for that product name. The loop reads
 * the shared ProductList collection directly.
 */
package com.jaltatia.weblm.servlet;

import com.jaltatia.weblm.logging.AppLogger;
import com.jaltatia.weblm.product.Product;
import com.jaltatia.weblm.product.ProductList;
import com.jaltatia.weblm.service.FeatureUsageConstants;
import com.jaltatia.weblm.service.UsageHistoryData;
import com.jaltatia.weblm.util.WebLMUtils2;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TimerTask;

/**
 * Timer task that, for each standard product, saves the usage history
 * stamped with yesterday 23:59:59 and then constructs its UsageHistoryData.
 */
public final class PeakUsageHistoryTask extends TimerTask {

    private AppLogger log = AppLogger.getLogger("PeakUsageHistoryTask");

    public void run() {
        log.traceEntry();
        Collection productList  = ProductList.getInstance().getProducts();        

        // One try block wraps the whole loop, so an exception from any product ends this run and
        // skips the products after it; it is logged rather than rethrown, which keeps it from
        // escaping run() and cancelling the owning Timer.
        try {  
             for (Iterator iterator = productList.iterator(); iterator.hasNext();) {
                 boolean isStandardLicense = false;
                 
                 Product product = (Product) iterator.next();
                 
                 // for now just the standard products are being considered for maintaining usage history
                 isStandardLicense =	WebLMUtils2.isStandardLicense(product);
                 
                 if(isStandardLicense) {
                     String productName = product.getName();             
                     log.debug("About to save peak usage history for product: " + productName);

                     //The entry is stamped with yesterday 23:59:59
                     Date now = new Date();
                     GregorianCalendar gCal = new GregorianCalendar();
                     gCal.setTime(now);
                     // Example: run at 00:00:10 on 1 March, subtracting a day rolls back to the
                     // last day of February, then the time becomes 23:59:59; milliseconds keep the
                     // current value.
                     gCal.add(Calendar.DAY_OF_MONTH,-1);
                     gCal.set(Calendar.HOUR_OF_DAY,23);
                     gCal.set(Calendar.MINUTE,59);
                     gCal.set(Calendar.SECOND,59);
                     Date d = gCal.getTime();
                     log.debug("Yesterday is " + d);
                     String dateTime = FeatureUsageConstants.timeFormat.format(d);
                     product.saveUsageHistory(dateTime);
                     new UsageHistoryData(productName);
                 }
             }
        } catch (Exception e) {
            log.errorWithCause("Error in constructing UsageHistoryData.", e);
        }  
      
      log.traceExit();
    }
}
