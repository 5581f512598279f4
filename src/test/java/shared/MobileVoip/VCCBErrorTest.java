/*
 * Checks that VCCBError.getUserString gives each error the string resource named after it, or the
 * default when there is none, and that parse inverts getId.
 */
package shared.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;

import net.lantetia.dialer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VCCBErrorTest {

    @Test
    public void eachErrorShowsItsOwnStringAndOthersTheDefault() {
        Context context = RuntimeEnvironment.getApplication();
        Resources res = context.getResources();
        String weak = res.getString(R.string.VCCBError_userAccountRegistrationFailedPasswordTooWeak);
        for (VCCBError e : VCCBError.values()) {
            // getIdentifier returns 0 when no such resource exists; a constant without a
            // "VCCBError_" + name string then expects VCCBError_default.
            int id = res.getIdentifier("VCCBError_" + e.name(), "string", context.getPackageName());
            String expected = id != 0 ? res.getString(id) : res.getString(R.string.VCCBError_default);
            // These two expect the shared too-weak-password text rather than a string of their
            // own.
            if (e == VCCBError.userAccountRegistrationInvalidPasswordAllTheSameCharacters
                    || e == VCCBError.userAccountRegistrationInvalidPasswordIncreasingOrDecreasing) {
                expected = weak;
            }
            assertEquals(e.name(), expected, VCCBError.getUserString(e, context));
            assertEquals(e, VCCBError.parse(e.getId()));
        }
        // If the default and the specific strings were equal, the loop could pass without telling
        // them apart.
        assertNotEquals(res.getString(R.string.VCCBError_default), res.getString(R.string.VCCBError_sessionUserOffline));
        assertEquals(VCCBError.sessionUserOffline, VCCBError.parse(5007));
        // An unknown id must not throw here and must render as the default text.
        assertEquals(res.getString(R.string.VCCBError_default), VCCBError.getUserString(VCCBError.parse(424242), context));
    }
}
