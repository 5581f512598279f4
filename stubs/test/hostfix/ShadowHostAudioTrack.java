package hostfix;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Host correction: Robolectric's AudioTrack answers 0 to a 16-bit write; a device's output takes all the
 * samples it is given.
 */
@Implements(AudioTrack.class)
public class ShadowHostAudioTrack extends ShadowAudioTrack
{
	@Implementation
	protected int native_write_short(short[] asAudioData, int iOffsetInShorts, int iSizeInShorts, int iFormat, boolean bIsBlocking)
	{
		return iSizeInShorts;
	}
}
