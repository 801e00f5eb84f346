/*
 * Runs a background thread, started by the constructor, that prints a timestamp every ten seconds
 * while a shared flag stays set, and shutdownDataFetchThread clears that flag.
 */
package com.welsarix.iotmgmt.service.impl;

import com.welsarix.iotmgmt.service.DataFetch;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataFetchImpl implements DataFetch, Runnable {
 
    private static Logger logger = LoggerFactory.getLogger(DataFetchImpl.class);

    private Thread thread;
    /**
     * Volatile so that the flag cleared from another thread, such as a shutdown hook, reaches the
     * loop.
     */
    private volatile boolean running;
    
    public DataFetchImpl() {
        running = false;
        thread = new Thread(this);
        running = true;
        thread.start();
    }
    
    @Override
    public void shutdownDataFetchThread() {
        running = false;
    }
    
    @Override
    public void run() {
        logger.info("DataFetchThread started...");
        
        long delaySeconds = 10;         // 10 seconds
        
        // runs until shutdownDataFetchThread() clears the flag
        while(running){
            
            System.out.println("loop:" + System.currentTimeMillis());
            
            try {
                // The flag is checked only between sleeps, so stopping can take up to ten seconds,
                // and an interrupt is logged while the loop carries on.
                TimeUnit.SECONDS.sleep(delaySeconds);
            } catch (InterruptedException e) {
                logger.error("DataFetchThread.InterruptedException: {}", e.toString());
            }
        }
        
        running = false;
        logger.info("DataFetchThread ended.");        
    }

}
