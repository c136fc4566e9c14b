/*
 * Callbacks that MIHttpResponseHandler invokes with parsed JSON or a failure.
 */
package com.zalderel.pl.rglog;

import java.util.HashMap;

interface ResultHandler {
	void onSuccess(HashMap result, Throwable e);
	void onFailure(Object result, Throwable e);
}
