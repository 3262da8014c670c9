package com.jaltatia.weblm.logging;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Keeps its own observer list instead of Observable's. deleteObserver, countObservers and
 * setChanged do not affect who gets notified here.
 */
public class LogFileChecker extends Observable
{
    /**
     * Path to the log file.
     */
    private String filePath;

    /**
     * The maximum size of the log file, in bytes.
     */
    private long maxSizeBytes;

    /**
     * Notification flag.
     */
    private boolean notified;

    /**
     * List of objects that asked to be notified.
     */
    private ArrayList observers = new ArrayList();

    /**
     * Logger.
     */
    private static AppLogger log = AppLogger.getLogger("LogFile");

    /**
     * 
     * @param p The path and name of the log file to check.
     * 
     * @param max The maximum size for the log file, in megabytes (MB).
     */
    public LogFileChecker(String p, int max)
    {
        long bytesInMegabyte = 1024 * 1024;
        this.filePath = p;
        // max is widened to long because bytesInMegabyte is long. So 4096 MB gives 4294967296
        // bytes without int overflow.
        this.maxSizeBytes = max * bytesInMegabyte;
        this.notified = false;
    }

    /**
     * Adds the specified object to observer list.
     * 
     * @param o The object to add.
     */
    @Override
    public void addObserver(Observer o)
    {
        // Duplicates are kept, and an observer added twice is notified twice.
        observers.add(o);
    }

    /**
     * Notifies all registered observers.
     */
    @Override
    public void notifyObservers()
    {
        for (int i = 0; i < observers.size(); i++)
        {
            Observer o = (Observer) observers.get(i);
            o.update(this, "LogFileChecker notification.");
        }
    }

    /**
     * Notifies the observers if the log file is too large.
     */
    public void checkAndNotify()
    {
        // Notifies on every call for which the file is over the limit.
        if (isFileTooLarge())
            notifyObservers();
    }

    /**
     * Resets the notification status.
     */
    public void reset()
    {
        this.notified = false;
    }

    /**
     * Checks if the file exceeds allowed size. You may use this method to poll the log status.
     * 
     * @return True if file size is too large.
     */
    public boolean isFileTooLarge()
    {
        boolean isTooBig = false;
        try
        {
            // A missing or unreadable file is logged and counted as not too large.
            RandomAccessFile raf = new RandomAccessFile(filePath, "r");
            long fileSize = raf.length();

            // Strictly greater: a file exactly at the limit is not too large.
            if (fileSize > this.maxSizeBytes)
                isTooBig = true;
            raf.close();
        }
        catch (Exception e)
        {
            log.error("Exception caught checking file size. error=" + e);
            isTooBig = false;
        }

        return isTooBig;
    }

    /**
     * This method sleeps n minutes.
     * 
     * 
     * @param min Minutes to sleep.
     */
    private void sleepMinutes(int min)
    {
        try
        {
            // int arithmetic, so more than 35791 minutes overflows.
            Thread.sleep(min * 60000);
        }
        catch (InterruptedException e)
        {
            // Ignored
        }
    }
}
