/*
 * Checks that a connected call hands its audio to a Bluetooth headset and takes it back. The
 * shadow adapter is set up before sign-in with the headset profile disconnected. The test then
 * calls a number, idles until the stub engine has connected it, and drives the flow with system
 * broadcasts for headset connection and SCO audio state. After each step it reads AudioManager and
 * the enabled state of the call screen's Bluetooth and speaker buttons.
 */
package net.lantetia.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;

import enginestub.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 15: a Bluetooth headset connecting during a call takes the audio (SCO); the button switches it back. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest
{
	@Test
	public void headsetConnectingDuringCallTakesAudioAndButtonSwitchesBack()
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Adapter state is set before the app starts, so the call screen finds Bluetooth on with
		// no headset and shows the Bluetooth button area.
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_DISCONNECTED);
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);

		MainTabActivity main = Ui.signedIn();
		Ui.call(main, "0201234567");
		// Idling for the stub engine's CONNECTED_MS lets the call reach the connected state before
		// the call screen is read.
		Ui.idleFor(Engine.CONNECTED_MS);
		Activity call = Ui.top(main, "Call");
		assertTrue(Ui.shown(call, R.id.linearLayoutBluetooth));

		// no headset yet: the button asks for one in the Bluetooth settings and waits
		Ui.click(call, R.id.imagebuttonbluetooth);
		// With no headset the button starts the system Bluetooth settings and disables itself
		// until a headset connects.
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(main.getApplication()).getNextStartedActivity().getAction());
		assertFalse(call.findViewById(R.id.imagebuttonbluetooth).isEnabled());

		// The shadow profile state is changed before the broadcast, so anything that checks the
		// adapter also sees the headset as connected.
		shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
		main.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
		Ui.idle();
		// SCO on means the call's audio goes to the headset; the speaker button is disabled for as
		// long as it does.
		assertTrue(audio.isBluetoothScoOn());
		assertTrue(call.findViewById(R.id.imagebuttonbluetooth).isEnabled());
		assertFalse(call.findViewById(R.id.imagebuttonspeaker).isEnabled());

		// the headset's audio link drops and comes back: the audio follows it
		main.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
		Ui.idle();
		// When the SCO link drops, the audio leaves the headset and the speaker button is enabled
		// again.
		assertFalse(audio.isBluetoothScoOn());
		assertTrue(call.findViewById(R.id.imagebuttonspeaker).isEnabled());
		main.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
		Ui.idle();
		assertTrue(audio.isBluetoothScoOn());

		// With a headset connected, a press turns SCO off instead of opening the settings.
		Ui.click(call, R.id.imagebuttonbluetooth);
		Ui.idle();
		assertFalse(audio.isBluetoothScoOn());
		assertTrue(call.findViewById(R.id.imagebuttonspeaker).isEnabled());
	}
}
