/*
 * Runs PluginRequest commands on a group of daemon worker threads fed from one MessageQueue. The
 * constructor starts minSize workers. execute queues each command and, when the queue is longer
 * than the current worker count, adds a batch of increment workers within the limits checked in
 * addWorkers. Workers beyond minSize leave once the queue falls below minSize, and shutdown closes
 * the queue and waits briefly for the workers. threadCount records how many workers the pool
 * counts as running: it rises as workers start and falls when a worker leaves through the idle
 * check.
 */
package com.jaltatia.weblm.request;

import com.jaltatia.weblm.logging.AppLogger;

public class ThreadPool
{
    private static AppLogger log   = AppLogger.getLogger("ThreadPool");
    
    /**
     * addWorkers refuses to grow any pool whose maxSize is above 200.
     */
    private static final int MAX_WORKERS = 200;
    private static int groupCount = 0; 
    
    /**
     * Static, so worker names keep counting up across all pools.
     */
    private static int workerCount = 1;
    //worker thread count - increment and decrement the count 
    /**
     * increment - when worker thread is spawned
     * decrement - when worker threads exits 
     */
    private int threadCount = 0;
    
    public class ClosedPoolException extends RuntimeException
    {
    	ClosedPoolException()
    	{
    		super("Tried to execute operation on a closed thread pool");
    	}
    }

    private class Worker extends Thread
    {
        public Worker()
        {
            // Uses threadGroup, so the constructor must set it before creating the first worker;
            // shutdown finds the workers through that group.
            super(threadGroup, "WebLMWorker " + workerCount++);
        }
        
        public void run()
        {
            try 
            {
                while(true) 
                {
                    // closed is checked only before waiting for the next command; a worker already
                    // blocked in take() leaves through the exceptions caught at the end of run.
                    if(closed == true)
                        break;
                    Object command = queue.take();
                    // Only PluginRequest commands are run, and anything else is logged and
                    // dropped. A RuntimeException from the request is logged so the worker keeps
                    // going, and the finally block restores the thread name.
                    if(command instanceof PluginRequest)
                    {
                        String threadName = Thread.currentThread().getName();
                        PluginRequest pluginRequest = (PluginRequest)command;
                        Thread.currentThread().setName("WebLMWorker - "+
                            pluginRequest.toString());
                        try
                        {
                            pluginRequest.run();
                        }
                        catch(RuntimeException e)
                        {
                            log.info("request failed: " + e);
                        }
                        finally
                        {
                            Thread.currentThread().setName(threadName);
                        }
                    }
                    else
                    {
                        log.info("command object in the queue is unknown.");
                    }
                    
                   /**
                    * Check the WebLMRequest queue even after if the thread 
                    * reaches minSize.
                    * 
                    * If the queue size is greater than the minSize, let us 
                    * continue the thread to process the next items in the queue
                    * 
                    */
                    synchronized(ThreadPool.this)
                    {
                        // A worker leaves only when more than minSize workers exist and fewer than
                        // minSize commands are queued. With minSize 5, eight workers and two
                        // queued commands, each worker that finishes a command leaves until five
                        // remain.
                        if(getThreadCount() > minSize 
                                && queue.size() < minSize)
                        {
                        	// Decremented under the pool lock, the same lock execute holds when it
                        	// reads the count to decide on growth.
                        	--threadCount;
                            break;
                        }
                    }
                }
            }
            catch(InterruptedException e)
            {
                // Ignore this
            }
            catch(MessageQueue.ClosedQueueException e)
            {
                // The queue was closed
            }
        }
    }

    private int minSize              = 5;
    private int maxSize              = 5;
    private int increment            = 0;
    private boolean closed           = false;
    private MessageQueue queue       = new MessageQueue();
    
    protected ThreadGroup threadGroup = null;

    
    public ThreadPool(int minimumSize, int maximumSize, int incrementby) 
    {
       minSize   = minimumSize;
       maxSize   = maximumSize;
       increment = incrementby;
       // Created before the loop below because each Worker joins this group in its constructor;
       // the static groupCount gives each pool's group its own name.
       threadGroup = 
           new ThreadGroup("WebLMWorkerThreadGroup" + groupCount++);
        
       log.info("Min Pool Size: " + minSize);
       log.info("Max Pool Size: " + maxSize);
       log.info("Thread pool increment: " + increment);
       
       Worker worker = null;
       
       for(int ii = 0; ii < minSize; ii++)
       {
           worker = new Worker();
           // Daemon threads do not keep the JVM alive
           worker.setDaemon(true);
           worker.start();
           
           ++threadCount;
       }
    }
    
    public synchronized void execute(Runnable command) 
    throws ClosedPoolException
    {
        if(closed == true)
        {
            throw new ClosedPoolException();
        }
        
        // Growth is decided before the command is queued: workers are added only when the queue
        // already holds more commands than there are workers.
        if(queue.size() > getThreadCount()) 
        {
            addWorkers();
        }

        queue.put(command);
    }
    
    private int getThreadCount()
    {
        return threadCount;
    }
    
    public synchronized void shutdown()
    {
        closed = true;
        queue.close();

        // wait for the workers to end
        Thread[] workers = new Thread[threadGroup.activeCount()];
        // activeCount is only an estimate, so the array may have null slots, and each join waits
        // at most one second, so shutdown can return while workers are still running.
        threadGroup.enumerate(workers);
        for(int ii = 0; ii < workers.length; ii++)
        {
            try
            {
                if(workers[ii] != null)
                    workers[ii].join(1000);
            }
            catch(InterruptedException e)
            {
                // Ignore this
            }
        }
    }
    
    /**
     * Adds a whole batch of increment workers or none. It declines when maxSize exceeds
     * MAX_WORKERS, when the count already reaches maxSize, or when minSize + increment reaches
     * maxSize. With minSize 5 and maxSize 5 the pool never grows, while minSize 5, increment 5 and
     * maxSize 20 grows five workers at a time.
     */
    private void addWorkers()
    {
        if(maxSize > MAX_WORKERS)
        {
           return;
        }
        
        if(getThreadCount() >= maxSize || minSize + increment >= maxSize)
        {
            return;
        }

        log.debug("Queue size: " + queue.size());
        log.debug("Thread Pool size: " + getThreadCount());
        log.info("Adding " + increment + " new worker threads.");

        Worker worker = null;
        for(int ii = 0; ii < increment; ii++)
        {
            worker = new Worker();
            worker.setDaemon(true);
            worker.start();
            ++threadCount;
        }
    }
}
