package com.jaltatia.weblm.request;

import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * Message queue.
 */
public final class MessageQueue {

    /**
     * Get the size of this queue.
     * @return queue size.
     */
    public final synchronized int size() {
        return items.size();
    }
    
    /**
     * Add an item to this queue.
     * @throws ClosedQueueException if this queue is closed.
     */
    public final synchronized void put(Object item) throws ClosedQueueException {
        if (closed)
            throw new ClosedQueueException();
            
        items.addLast(item);            
        notify();
    }
            
    /**
     * If there is at least one item in this queue, return the first one. If
     * there is no item, wait until one is available.
     * @return first item in this queue.
     * @throws ClosedQueueException if this queue is closed.
     * @throws InterruptedException if this thread is interrupted.
     */
    public final synchronized Object take() throws InterruptedException, ClosedQueueException {
        try {    
            while(items.size() <= 0) {
                if (closed)
                    throw new ClosedQueueException();
                wait();
            }
            return items.removeFirst();
            
        } catch (NoSuchElementException e) { // should not happen
            throw new Error("Internal queue error");
        }
    }
    
    /**
     * Test if queue has items.
     * @return true if queue size is greater than zero. 
     */
    public final synchronized boolean hasItems() {
        return items.size() > 0;
    }
    
    /**
     * Close the queue.
     */
    public final synchronized void close() {
        closed = true;
        notifyAll();
    }
    
    /**
     * Closed queue exception.
     */
    public class ClosedQueueException extends RuntimeException {
    
        /**
         * Constructor.
         */
        private ClosedQueueException() {
            super("Tried to access closed queue");
        }
    }
    
    /**
     * Items in a list.
     */
    private LinkedList items = new LinkedList();
    
    /**
     * Queue closed.
     */
    private boolean closed = false;
    
}
