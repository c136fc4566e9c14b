/*
 * Handles the asynchronous result of a log POST. Server errors and transport failures resend the
 * stored request while its retry count lasts; other responses are parsed as JSON and passed to the
 * ResultHandler. The caller fills the request map (url, body, retry) after construction, and it
 * must be set before a resend can happen. Each resend passes this same handler again, so the count
 * carries over.
 */
package com.zalderel.pl.rglog;

import com.ning.http.client.AsyncCompletionHandler;
import com.ning.http.client.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class MIHttpResponseHandler extends AsyncCompletionHandler {
	private String cacheKey = null;
	public ResultHandler resultHandler = null;
	public Map request = null;

	@Override
	protected void finalize() throws Throwable {
		MIStorage.logger.info("Will be finalized");
		resultHandler = null;
		request.clear();
		request = null;
		cacheKey = null;
		super.finalize();
	}

	/**
	 * Constructor
	 * 
	 * @param resultHandler
	 *            custom result handler (or null)
	 * @param cacheKey
	 *            cache key (or null)
	 */
	public MIHttpResponseHandler(ResultHandler resultHandler, String cacheKey) {
		this.cacheKey = cacheKey;
		this.resultHandler = resultHandler;
	}

	/**
	 * Decrements retry and then posts the same body to the same url with the same headers. With
	 * the initial count of 2 set by MILogsController, at most two resends follow the first
	 * attempt.
	 */
	public void doRetry() {

		if (request != null) {
			String url = (String) request.get("url");
			String body = (String) request.get("body");
			Integer retry = ((Integer) request.get("retry"));

			if (retry > 0) {
				retry--;
				request.put("retry", retry);

				MIStorage.logger.info("will retry send to: " + url);
				MIHTTPRequestManager httpManager = MIHTTPRequestManager
						.sharedManager();

				try {
					httpManager
							.preparePost(url)
							.setHeader("Dt", "json")
							.setHeader("Accept", "application/json")
							.setHeader("Content-Type",
									"application/json; charset=utf-8")
							.setBody(body).execute(this);
				} catch (IOException e) {
					MIStorage.logger.warning("IOException in doRetry: "
							+ e.toString());
				}
			}
		}
	}

	@Override
	public Response onCompleted(Response response) throws Exception {

		// Any status of 500 or above takes this path and returns without calling resultHandler.
		// SRFR defaults to "0" when the header is absent, and only "1" or "2" resend.
		if (response.hasResponseStatus() && response.getStatusCode() >= 500) {

			String SRFR = "0";

			if (response.hasResponseHeaders()
					&& (response.getHeader("SRFR") != null)) {
				SRFR = response.getHeader("SRFR");
			}

			MIStorage.logger
					.warning("MIHttpResponseHandler onCompleted: response code "
							+ response.getStatusCode());

			if (SRFR.equalsIgnoreCase("2")) {
				doRetry();
			} else if (SRFR.equalsIgnoreCase("1")) {
				doRetry();
			} else if (SRFR.equalsIgnoreCase("0")
					|| SRFR.equalsIgnoreCase("-1")
					|| SRFR.equalsIgnoreCase("-2")) {
			}

			return response;
		}

		if (resultHandler != null) {
			try {
				// A null body is parsed as "{}", so onSuccess gets an empty map.
				String responseString = ((response.getResponseBody() == null) ? "{}"
						: response.getResponseBody());
				JSONObject json = new JSONObject(responseString);
				Map res = JsonHelper.toMap(json);
				// onSuccess gets a copy of the converted map and a null Throwable.
				resultHandler.onSuccess(new HashMap(res), null);
			} catch (JSONException e) {
				resultHandler.onFailure(response.getResponseBody(), e);
			} catch (UnsupportedEncodingException e) {
				resultHandler.onFailure(response.getResponseBody(), e);
			} catch (Exception e) {
				resultHandler.onFailure(response.getResponseBody(), e);
			}
		}
		return response;
	}

	@Override
	public void onThrowable(Throwable t) {

		MIStorage.logger.warning("MIHttpResponseHandler onThrowable: "
				+ t.toString());

		// Transport failures such as timeouts resend whatever the headers would have said, limited
		// only by the retry count.
		doRetry();
	}
}
