/*
 * Checks that during a connected call the proximity sensor hides and shows the main root view. A
 * shadow proximity sensor with a maximum range of 5 is added to the sensor manager before sign-in.
 * Readings of 0 and 5 are then sent to its listeners: 0 must make the root invisible, and 5, equal
 * to the maximum range, must make it visible again.
 */
package net.lantetia.dialer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import enginestub.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Job 15: during a call the proximity sensor hides the screen and shows it again. */
@RunWith(RobolectricTestRunner.class)
public class ProximityTest
{
	@Test
	public void nearHidesAndFarShowsTheScreen()
	{
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		// The 5f maximum range equals the far reading sent later, while 0 is the near one.
		shadowOf(proximity).setMaximumRange(5f);
		SensorManager sensors = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(proximity);

		MainTabActivity main = Ui.signedIn();
		Ui.call(main, "0201234567");
		// Readings are sent only after the call has been idled to its connected point.
		Ui.idleFor(Engine.CONNECTED_MS);

		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 0f }).build());
		Ui.idle();
		assertEquals(View.INVISIBLE, main.findViewById(R.id.MainRoot).getVisibility());

		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 5f }).build());
		Ui.idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.MainRoot).getVisibility());
	}
}
