/*
 * Contract for stopping the background data fetch loop.
 */
package com.welsarix.iotmgmt.service;

public interface DataFetch {

    public void shutdownDataFetchThread();
}
