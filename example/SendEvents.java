/*
 * Example: what a game's server does with RGLog. Settings come from
 * RGLog.properties in the working directory (Intranet: the stand-in in stubs/).
 *
 * Run from the project root: java -cp "target/classes:target/dependency/*" example/SendEvents.java
 */

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.zalderel.pl.rglog.RGEventLogger;
import com.zalderel.pl.rglog.RGLog;

public class SendEvents {

	public static void main(String[] args) throws InterruptedException {
		// Must come first: the events below take their app key and server address from the
		// settings it loads.
		RGLog.initWithConfigFile();

		Map signin = new HashMap();
		signin.put("uid", "player-42");
		RGEventLogger.gameSignin(signin);

		Map buy = new HashMap();
		buy.put("uid", "player-42");
		// The list is nested inside the event map and is sent as part of the event.
		buy.put("items", Arrays.asList("sword", "shield"));
		buy.put("price", 120);
		RGEventLogger.buy(buy);

		Map custom = new HashMap();
		custom.put("uid", "player-42");
		custom.put("level", 7);
		RGEventLogger.customEvent("level_up", custom);

		// the shared HTTP client keeps the JVM alive: wait for the answers, then end
		Thread.sleep(3000);
		System.exit(0);
	}
}
