/*
 * Builds request URLs by appending a path to one of three base addresses, chosen by an environment
 * code: 0 is production, 1 staging and 2 intranet.
 */
package com.zalderel.pl.rglog;

class MIModelController {
	static final String baseURL = "http://analytics.events.example";
	static final String baseURLStaging = "http://staging.analytics.events.example";
	static final String baseURLIntranet = "http://localhost:8080";
	
	public String fullURL(String path) {
		
		Integer environ = 0;
		// The code is resolved once and cached in storage under "Environment", which
		// initWithAppKey(appKey, env) may also set. Later calls skip the settings lookup and the
		// log line.
		if(MIStorage.sharedManager().storage.containsKey("Environment")){
			environ = (Integer) MIStorage.sharedManager().storage.get("Environment"); 
		} else {
			if(MIStorage.sharedManager().settings.getProperty("Environment")!=null) {
				String environment = MIStorage.sharedManager().settings.getProperty("Environment");
				if(environment.equals("Staging")) {
					environ = 1;
				} else if(environment.equals("Intranet")) {
					environ = 2;
				}
			}
			MIStorage.sharedManager().storage.put("Environment", environ);
			switch (environ) {
			case 1:
				MIStorage.logger.info("RGLog will use environment: "+baseURLStaging);
				break;
			case 2:
				MIStorage.logger.info("RGLog will use environment: "+baseURLIntranet);
				break;

			default:
				MIStorage.logger.info("RGLog will use environment: "+baseURL);
				break;
			}
		}
		
		
		String url = "";
		
		// For example, code 1 with path "/events.json" gives baseURLStaging followed by
		// "/events.json". Any other code falls back to baseURL.
		switch (environ) {
		case 1:
			url = baseURLStaging + path;
			break;
		case 2:
			url = baseURLIntranet + path;
			break;

		default:
			url = baseURL + path;
			break;
		}

		return url;
	}
}
