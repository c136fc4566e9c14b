/*
 * Holds one lazily created, shared AsyncHttpClient that pools connections, times out requests
 * after 70000 ms and does no built-in retries, so any resending is left to the response handler's
 * own retry count.
 */
package com.zalderel.pl.rglog;

import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.AsyncHttpClientConfig;

/**
 * Singleton wrapper of {@link com.ning.http.client.AsyncHttpClient}
 */
class MIHTTPRequestManager extends AsyncHttpClient {

	private static MIHTTPRequestManager miHTTPRequestManager;
	
    public MIHTTPRequestManager(AsyncHttpClientConfig config) {
        super(config);
    }

    public MIHTTPRequestManager() {
        super(new AsyncHttpClientConfig.Builder().setRequestTimeoutInMs(70000).setAllowPoolingConnection(true).setMaxRequestRetry(0).build());
    }

    /**
     * Created on the first call and reused after that; clients built with the public constructors
     * are separate instances.
     */
    public static MIHTTPRequestManager sharedManager() {
        if (miHTTPRequestManager == null) {
			AsyncHttpClientConfig config = new AsyncHttpClientConfig.Builder()
					.setAllowPoolingConnection(true)
					.setRequestTimeoutInMs(70000)
					.setMaxRequestRetry(0)
					.build();
			miHTTPRequestManager = new MIHTTPRequestManager(config);
        }
        return miHTTPRequestManager;
    }
}
