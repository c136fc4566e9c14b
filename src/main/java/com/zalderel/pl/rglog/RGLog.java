/*
 * Public static entry point. Initialization stores the app key in MIStorage. customEvent resolves
 * the key, cleans the payload and wraps it in an envelope, which createEvent merges over defaults
 * and posts through MILogsController. Sending is asynchronous, and results only reach the log.
 */
package com.zalderel.pl.rglog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RGLog {

    /**
     * Does nothing when the AppKey property is missing or empty.
     */
    public static void initWithConfigFile() {
        String appKey = MIStorage.sharedManager().settings.getProperty("AppKey");
        if (appKey != null && appKey.length() >= 1) {
            RGLog.initWithAppKey(appKey);
            return;
        }
    }

    public static void initWithAppKey(String appKey, String env) {
        // Stores the key under "AppKey", while customEvent reads "appKey"; the one-argument
        // overload called below sets "appKey".
        MIStorage.sharedManager().storage.put("AppKey", appKey);
        
        Integer environ = 0;
        // Any env other than "Staging" or "Intranet" selects production (0). Caching this code
        // makes fullURL skip the properties file.
        if(env.equals("Staging")) {
        	environ = 1;
        } else if(env.equals("Intranet")) { 
        	environ = 2;
        }
        
        MIStorage.sharedManager().storage.put("Environment", environ);
        initWithAppKey(appKey);
    }
    
    public static void initWithAppKey(String appKey) {

        // A null key falls back to the AppKey property; an empty result leaves storage unchanged.
        if (appKey == null) {
            appKey = MIStorage.sharedManager().settings.getProperty("AppKey");
        }

        if (appKey == null || appKey.length() < 1) {
            return;
        }

        MIStorage.sharedManager().storage.put("appKey", appKey);
    }

    public RGLog() {
        MIStorage.logger.info("Please use static method of this class.");
    }

    public static void customEvent(String eventName, Map evt) {
        if (evt == null) {
            evt = new HashMap();
        }

        String appKey = (String) MIStorage.sharedManager().storage.get("appKey");

        // A non-empty "gi" in the payload overrides the stored key for this event only. Otherwise
        // the stored key is used, loaded from the config file on first need, and written into
        // "gi". If no key is found, "gi" becomes "" in the loop below.
        if (evt.get("gi") != null && ((String) evt.get("gi")).length() > 0) {
            appKey = (String) evt.get("gi");
        } else {
            if (appKey == null || appKey.length() < 1) {
                initWithConfigFile();
                appKey = (String) MIStorage.sharedManager().storage.get("appKey");
            }

            evt.put("gi", appKey);
        }

        // Replace null values with empty strings
        Iterator iter = evt.entrySet().iterator();
        // Only values of existing keys are overwritten, which is not a structural change, so for a
        // HashMap this loop does not throw ConcurrentModificationException.
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            Object value = entry.getValue();
            if(value == null) {
                String key = (String)entry.getKey();
                evt.put(key, "");
            }
        }

        HashMap event = new HashMap();
        event.put("ak", appKey);
        // For example, eventName "buy" gives eid "server-buy" and en "buy".
        event.put("eid", "server-" + eventName);
        event.put("en", eventName);
        event.put("tp", 0);
        event.put("d", evt);

        try {
            createEvent(event, true);
        } catch (IOException e) {
            MIStorage.logger.info("Error: " + e.toString());
        }
    }

    private static void createEvent(Map evt, Boolean safeSend) throws IOException {

        // Keys from evt overwrite the defaults. guid, code, st and bg keep their generated values,
        // because customEvent never sets them.
        HashMap event = eventFormat();
        event.putAll(evt);

        MILogsController logsController = MILogsController.sharedManager();
        ResultHandler resultHandler = new ResultHandler() {
            @Override
            public void onSuccess(HashMap result, Throwable e) {
                MIStorage.logger.info("createEvent onSuccess: " + ((result == null) ? "" : result.toString()));
            }

            @Override
            public void onFailure(Object result, Throwable e) {
                MIStorage.logger.warning("createEvent onFailure: " + ((result == null) ? "" : result.toString()));
            }
        };

        logsController.create(event, resultHandler, safeSend);
        // Logged once the request is queued, before the server answers.
        MIStorage.logger.info("RGLog sent event: " + event.toString());
    }

    private static HashMap eventFormat() {
        HashMap event = new HashMap() {

            {
                put("guid", MIUtils.guid());
                put("ak", "Failed to get appKey?");
                put("code", 0);
                put("eid", "");
                put("en", "");
                put("st", 0);
                put("tp", 0);
                put("bg", MIUtils.stringFromDate(null));
                put("d", new HashMap());
            }
        };

        return event;
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws Exception {
    }
}
