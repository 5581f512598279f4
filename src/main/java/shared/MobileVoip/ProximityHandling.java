package shared.MobileVoip;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

public class ProximityHandling
{
	public enum EHideMe
	{
		Hide,
		Show,
		NoChange
	}

	/**
	 * Near (a distance below the sensor's maximum range) hides the screen, far shows it. Events
	 * of other sensors change nothing.
	 */
	public static EHideMe HideMe(SensorEvent cSensorEvent)
	{
		if (cSensorEvent == null || cSensorEvent.sensor == null || cSensorEvent.sensor.getType() != Sensor.TYPE_PROXIMITY
				|| cSensorEvent.values == null || cSensorEvent.values.length == 0)
		{
			return EHideMe.NoChange;
		}
		return cSensorEvent.values[0] < cSensorEvent.sensor.getMaximumRange() ? EHideMe.Hide : EHideMe.Show;
	}
}
