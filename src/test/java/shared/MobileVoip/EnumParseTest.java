/*
 * Checks by reflection that each listed id enum's static parse(int) maps every constant's getId()
 * back to that very constant, and throws InvalidParameterException for an id that none of them
 * uses.
 */
package shared.MobileVoip;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidParameterException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ids the controls broadcast and hand on: parse(getId()) gives the constant back, an unknown id throws. */
@RunWith(RobolectricTestRunner.class)
public class EnumParseTest
{
	@Test
	public void parseInvertsGetIdAndRefusesUnknownIds() throws Exception
	{
		Class<?>[] enums = { VCCBControl.EVCCBState.class, TestControl.ETestState.class, CommunicationControl.ECallState.class,
				CommunicationControl.ECallType.class, CommunicationControl.EP2PState.class, AppCommunicationControl.EP2PEvent.class,
				TabControl.ETab.class, TabControl.ETitleBarIcon.class, TabControl.BarElementState.class,
				UserControl.EProviderListState.class, UserControl.ECreationState.class };
		for (Class<?> type : enums)
		{
			// getMethod finds only public members; a missing parse(int) or getId() throws
			// NoSuchMethodException and fails the test.
			Method parse = type.getMethod("parse", int.class);
			Method getId = type.getMethod("getId");
			for (Object constant : type.getEnumConstants())
				assertSame(constant, parse.invoke(null, getId.invoke(constant)));
			try
			{
				parse.invoke(null, 4242);
				fail(type.getName() + ".parse(4242) did not throw");
			}
			catch (InvocationTargetException e)
			{
				// Reflection wraps whatever parse throws; any other cause is rethrown, and the
				// AssertionError from fail is not caught here at all.
				if (!(e.getCause() instanceof InvalidParameterException))
					throw e;
			}
		}
	}
}
