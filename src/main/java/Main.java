/*
 * Starts the program by loading configuration and logging through Config, starting the background
 * fetch loop, and registering a shutdown hook that stops that loop when the JVM is terminated.
 */
import com.ixsato.utils.Config;
import com.welsarix.iotmgmt.service.DataFetch;
import com.welsarix.iotmgmt.service.impl.DataFetchImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

    private static final Logger logger = LoggerFactory.getLogger(Main.class);
    private static final String releaseDate = "2020-02-07";

    public static void main(String[] args) {

        // Called first so the log4j properties are applied before any of the log lines below are
        // written.
        Config.getInstance();
        logger.info("... WebSunRadiationFetch Starting ........................");
        logger.info("... Jar Release Date : " + releaseDate + " ........................");
        
        // The constructor starts a non-daemon thread, so the process keeps running after main
        // returns until it is stopped from outside.
        DataFetch df = new DataFetchImpl();
        
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    logger.info("Shutting down ...");
                    df.shutdownDataFetchThread();
                    Thread.sleep(5000);
                    logger.info("Shut down successfully");
                } catch (InterruptedException e) {
                    logger.error("ShutdownHook: ", e);
                } finally{
                    logger.info("... WebSunRadiationFetch Stopped .........................");
                }
            }
        });
        
    }

}
