package com.zalderel.pl.rglog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs processing controller
 */
public class MILogsController extends MIModelController {

	private static MILogsController miLogsController;

	public static MILogsController sharedManager() {
		if (miLogsController == null) {
			miLogsController = new MILogsController();
		}
		return miLogsController;
	}

	/**
	 * Create and send log to server
	 * 
	 * @param parameters
	 *            log parameters
	 * @param resultHandler
	 *            result handler
	 * @param safeSend
	 *            safe send flag
	 * @return always true
	 * @throws IOException
	 *             if the request can't be executed
	 */
	public boolean create(Map parameters, ResultHandler resultHandler,
			boolean safeSend) throws IOException {

		JSONObject jsonParams = null;
		try {
			jsonParams = (JSONObject) JsonHelper.toJSON(parameters);
		} catch (JSONException e) {
			MIStorage.logger.warning("Json: " + e.toString());
		}

		String url = fullURL("/events.json");
		MIStorage.logger.info("will send to: " + url);
		MIHTTPRequestManager httpManager = MIHTTPRequestManager.sharedManager();
		MIHttpResponseHandler responseHandler = new MIHttpResponseHandler(
				resultHandler, null);
		// The request map lets the response handler resend the same url and body. "retry" 2 allows
		// two resends after this first attempt.
		responseHandler.request = new HashMap();
		responseHandler.request.put("url", url);
		responseHandler.request.put("body", jsonParams.toString());
		responseHandler.request.put("retry", 2);

		// Sends asynchronously. Returning true only means the request was handed to the client,
		// not that the server accepted it.
		httpManager.preparePost(url)
				.setHeader("Dt", "json").setHeader("Accept", "application/json")
				.setHeader("Content-Type", "application/json; charset=utf-8")
				.setBody(jsonParams.toString()).execute(responseHandler);

		return true;
	}

}
