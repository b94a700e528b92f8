/*
 * Checks the automatic statuses the app sends for a low battery and for an idle phone, reading
 * them back from the stub server. setUp fetches the user's own status, "At the gym" for two hours,
 * so each test can see it restored afterwards. state() joins two preferences, the current mode and
 * whether it has reached the server. For example, "low pending" means the mode changed while
 * offline and a later background pass must send it. The idle test needs an added accelerometer and
 * the dashboard launched. It moves the AccelerometerReceiver's static last-check time back by
 * reflection to stand for an hour passing.
 */
package com.elteren.npd.phone;

import static com.elteren.npd.phone.PhoneRun.OWN;
import static com.elteren.npd.phone.PhoneRun.app;
import static com.elteren.npd.phone.PhoneRun.broadcast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.PowerManager;

import com.elteren.npd.AppRun;
import com.elteren.npd.broadcasters.AccelerometerReceiver;
import com.elteren.npd.broadcasters.AccelerometerScheduleReceiverNew;
import com.elteren.npd.operations.GeneralOperationsNew;
import com.elteren.npd.operations.OwnUpdateFromServerOperation;
import com.elteren.npd.service.AccelerometerServiceNew;
import com.elteren.npd.service.BGProcessServiceNew;

import java.lang.reflect.Field;

import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import stubs.server.AppServer;

/** J15: "battery low" and "phone idle" statuses for 12 hours, then the user's own status again. */
@RunWith(RobolectricTestRunner.class)
public class BatteryAndIdleTest {

	/**
	 * One hour in milliseconds, the unit of every status duration checked here.
	 */
	private static final long HOUR = 60 * 60 * 1000L;

	private GeneralOperationsNew general = new GeneralOperationsNew();

	@Before
	public void setUp() throws Exception {
		AppServer server = PhoneRun.registeredUser();
		server.setStatus(OWN, "At the gym", 2 * HOUR);
		// Fetches the own status once, so the app knows the text and duration to restore after low
		// battery or idle ends.
		new OwnUpdateFromServerOperation().getUpdateFromServer(app(), false, general.getUserRegistrationDetailPreferenceValue(app()), (byte) 0);
		assertStatus("At the gym", 2 * HOUR);
	}

	@Test
	public void batteryLowSetsLowStatusForTwelveHoursAndOkayRestoresOwnStatus() throws Exception {
		broadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		assertStatus("Mobile battery is low", 12 * HOUR);
		// The second word, "committed", shows that the low status has reached the server.
		assertEquals("low committed", state());

		broadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
		assertStatus("At the gym", 2 * HOUR);
		assertEquals("normal committed", state());
	}

	@Test
	public void lowBatteryWithoutNetworkIsSentByNextBackgroundPassAndChargingRestoresStatus() throws Exception {
		// With Wi-Fi off the battery broadcast only records the mode as pending, and the server
		// still shows the gym status.
		PhoneRun.wifi(false);
		broadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		assertEquals("low pending", state());
		assertStatus("At the gym", 2 * HOUR);

		PhoneRun.wifi(true);
		// Starting the background service once Wi-Fi is back is what sends the pending low status.
		app().startService(new Intent(app(), BGProcessServiceNew.class));
		PhoneRun.started(BGProcessServiceNew.class);
		assertStatus("Mobile battery is low", 12 * HOUR);
		assertEquals("low committed", state());

		// the service listens to the battery level: charged to 80 %
		broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
		// Level 80 over scale 100 is 80 %, and the test expects that charge to bring back the own
		// status and its two hours.
		assertStatus("At the gym", 2 * HOUR);
		assertEquals("normal committed", state());
	}

	@Test
	public void phoneStillForAnHourWithScreenOffIsIdleAndMovingRestoresOwnStatus() throws Exception {
		SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		// Adding an accelerometer lets the service register the listeners that sample() then
		// reaches.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		AppRun.launch();
		PhoneRun.started(AccelerometerServiceNew.class);
		sample(sensors, 0.1f, 0.2f, 9.8f);
		// The accelerometer check repeats every two minutes, 120000 ms.
		assertEquals(2 * 60 * 1000L, PhoneRun.alarm(AccelerometerScheduleReceiverNew.class).interval);

		// an hour passes with the phone on the table, screen off
		Field lastCheck = AccelerometerReceiver.class.getDeclaredField("lastTimeOfAccelerationCheck");
		lastCheck.setAccessible(true);
		// Moving the static last-check time back one hour makes the next check see an hour gone by
		// without waiting. The screen is also set off, as the test's name requires.
		lastCheck.setLong(null, lastCheck.getLong(null) - HOUR);
		shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		// nudged: the reading changes by a tenth, so the phone was not still and the hour starts again
		PhoneRun.fire(AccelerometerScheduleReceiverNew.class);
		PhoneRun.started(AccelerometerServiceNew.class);
		// z changes from 9.8 to 9.9, a tenth, and the test expects that to count as movement, so
		// the state must not start with "idle".
		sample(sensors, 0.1f, 0.2f, 9.9f);
		assertFalse(state(), state().startsWith("idle"));
		// Another hour back with the same 9.9 reading is now a full still hour, so the idle status
		// for 12 hours must follow.
		lastCheck.setLong(null, lastCheck.getLong(null) - HOUR);
		PhoneRun.fire(AccelerometerScheduleReceiverNew.class);
		PhoneRun.started(AccelerometerServiceNew.class);
		sample(sensors, 0.1f, 0.2f, 9.9f);
		assertStatus("Phone is in idle mode", 12 * HOUR);
		assertEquals("idle committed", state());

		// picked up: the reading changes
		PhoneRun.fire(AccelerometerScheduleReceiverNew.class);
		PhoneRun.started(AccelerometerServiceNew.class);
		// All three axes change by more than one, so the phone counts as picked up and the own
		// status returns.
		sample(sensors, 1.5f, 3.2f, 12.4f);
		assertStatus("At the gym", 2 * HOUR);
		assertEquals("normal committed", state());
	}

	/** One reading of the accelerometer reaching the listeners the app registered. */
	private static void sample(SensorManager sensors, float x, float y, float z) {
		// A listener must already be registered, otherwise the event below would reach nobody and
		// the following assertions would not test the app's handling.
		assertTrue(shadowOf(sensors).getListeners().size() > 0);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { x, y, z }).build());
		AppRun.settle();
	}

	/**
	 * The user's status on the server: this text, with (a minute within) this much time left. The app
	 * sends it from a background task, so the server is asked again for up to 5 s.
	 */
	private static void assertStatus(String text, long left) throws Exception {
		JSONObject status = PhoneRun.statusOnServer(OWN);
		// 50 polls of 100 ms give the 5 s named above, and the loop ends early once the text
		// matches.
		for (int i = 0; i < 50 && !text.equals(status.get("statusMsg")); i++) {
			Thread.sleep(100);
			status = PhoneRun.statusOnServer(OWN);
		}
		assertEquals(text, status.get("statusMsg"));
		long durationLeft = (Long) status.get("durationLeft");
		// The time left must fall within the last minute below the expected span; for 12 hours
		// that is above 43140000 and at most 43200000 ms.
		assertTrue(durationLeft + " ms left", durationLeft <= left && durationLeft > left - 60000);
	}

	private String state() {
		// The mode preference and its committed flag joined by a space, for example "low pending".
		return general.getStringSharedPreferenceValue(app(), "pref_phonebatteryLowOrIdleOrNormal") + " "
				+ general.getStringSharedPreferenceValue(app(), "pref_phonebatteryLowOrIdleOrNormal_commited2Server");
	}
}
