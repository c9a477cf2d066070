/*
 * Runs a Netspeed module from module.json's class name with getnetSpeed, pumping the main looper
 * while this machine's byte counts from /proc/net/dev feed the shadow traffic stats, then stops it
 * by onClean or destroy and pumps three seconds more.
 */
package com.dorrobex.netspeed;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowTrafficStats.*;

import android.os.Looper;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Does the engine's part: loads the module that module.json names, runs getnetSpeed, then stops it. */
@RunWith(RobolectricTestRunner.class)
public class NetspeedExample {
	/**
	 * Sums taken before the module starts, so pump reports only bytes moved since then.
	 */
	long[] start;

	@Test
	public void run() throws Exception {
		start = bytes();
		// The named class must be a Netspeed with a constructor taking a UZWebView.
		String name = new JSONObject(new String(Files.readAllBytes(Paths.get("module.json")))).getString("class");
		Netspeed module = (Netspeed) Class.forName(name).getConstructor(UZWebView.class).newInstance(new UZWebView());
		module.jsmethod_getnetSpeed(new UZModuleContext(new JSONObject(System.getProperty("params", "{}"))));
		// The seconds property defaults to 10, giving 10000 ms.
		pump(1000 * Long.getLong("seconds", 10));
		boolean close = "close".equals(System.getProperty("stop"));
		System.out.println(close ? "close" : "destroy");
		if (close) module.onClean();
		else module.jsmethod_destroy(new UZModuleContext(new JSONObject()));
		pump(3000);
	}

	static long[] bytes() throws Exception {
		long[] sum = new long[2];
		List<String> lines = Files.readAllLines(Paths.get("/proc/net/dev"));
		// The first two lines of /proc/net/dev are headers; after each interface's colon, field 0
		// holds received bytes and field 8 transmitted bytes.
		for (String line : lines.subList(2, lines.size())) {
			String[] f = line.split(":")[1].trim().split("\\s+");
			sum[0] += Long.parseLong(f[0]);
			sum[1] += Long.parseLong(f[8]);
		}
		return sum;
	}

	/** Every ~100 ms, gives the phone this machine's bytes since the start (an int) and runs the main looper. */
	void pump(long millis) throws Exception {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(100)) {
			long[] now = bytes();
			// The +1 keeps the value at least 1 even when no bytes have moved.
			setTotalRxBytes((int) (now[0] - start[0] + 1));
			setTotalTxBytes((int) (now[1] - start[1] + 1));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
