package shared.Connections;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CDnsTest {

    /** CDns asks the system resolver, so the names are ones every host resolves (or rejects) itself. */
    @Test
    public void resolvesLocalhostAndReportsABadName() throws Exception {
        Recorder r = new Recorder();
        CDns.Instance().DnsQuery(1, "localhost", r);
        assertEquals("dns 1 localhost 127.0.0.1", r.next());
        CDns.Instance().DnsQuery(2, "[::zz]", r);
        assertEquals("dnserror 2 [::zz]", r.next());
    }
}
