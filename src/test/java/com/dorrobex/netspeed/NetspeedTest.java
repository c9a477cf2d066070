/*
 * Drives Netspeed with the shadow traffic stats and the main looper, recording each callback in
 * Call. The tests check the readings over time, stopping by destroy or onClean, and the error when
 * no stats are set.
 */
package com.dorrobex.netspeed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowTrafficStats.*;

import android.os.Looper;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetspeedTest {
	/**
	 * JUnit makes a new test instance per method, so each test gets its own module.
	 */
	final Netspeed module = new Netspeed(new UZWebView());

	/**
	 * Records each callback as "speedup speeddown code;", where a missing field prints 0.
	 */
	static class Call extends UZModuleContext {
		String results = "";

		Call(String params) throws Exception {
			super(new JSONObject(params));
		}

		@Override
		public void error(JSONObject ret, JSONObject err, boolean delete) {
			results += ret.optLong("speedup") + " " + ret.optLong("speeddown") + " " + err.optInt("code") + ";";
		}
	}

	static void run(long millis) throws Exception {
		// Every 20 ms runs whatever is due on the main looper.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void reportsSpeedsEveryTwoSecondsWithoutFresh() throws Exception {
		setTotalRxBytes(1000);
		setTotalTxBytes(500);
		Call call = new Call("{}");
		module.jsmethod_getnetSpeed(call);
		run(2000);
		// The first report is all zeros, having no earlier reading.
		assertEquals("0 0 0;", call.results);
		setTotalRxBytes(5000);
		setTotalTxBytes(1500);
		run(2000);
		// Rx rose by 4000 and Tx by 1000 over two seconds, so speeddown is 2000 and speedup 500.
		assertEquals("0 0 0;500 2000 0;", call.results);
	}

	void stops(Runnable stop) throws Exception {
		setTotalRxBytes(1000);
		Call first = new Call("{\"fresh\":1}"), second = new Call("{}");
		module.jsmethod_getnetSpeed(first);
		module.jsmethod_getnetSpeed(second);
		// Only first is asserted here, having two reports within 2.5 s.
		run(2500);
		assertEquals("0 0 0;0 0 0;", first.results);
		Thread.sleep(1000); // the third reading is posted, not yet run
		stop.run();
		run(2000);
		assertEquals("0 0 0;0 0 0;", first.results);
		setTotalRxBytes(9000);
		// Second ends with one report in all, so its earlier call gave none; this one reports 0
		// despite Rx rising to 9000.
		module.jsmethod_getnetSpeed(second); // starts anew, from no earlier reading
		run(2000);
		assertEquals("0 0 0;", second.results);
	}

	@Test
	public void destroyStopsReadings() throws Exception {
		stops(() -> module.jsmethod_destroy(null));
	}

	@Test
	public void onCleanStopsReadings() throws Exception {
		stops(module::onClean);
	}

	@Test
	public void unsupportedStatsGiveOneErrorThenALaterCallStartsAnew() throws Exception {
		Call call = new Call("{\"fresh\":1}"), later = new Call("{}");
		// No stats are set in this test, so the report carries code -1.
		module.jsmethod_getnetSpeed(call);
		run(2500);
		assertEquals("0 0 -1;", call.results);
		setTotalRxBytes(1000);
		module.jsmethod_getnetSpeed(later);
		run(2000);
		assertEquals("0 0 0;", later.results);
	}
}
