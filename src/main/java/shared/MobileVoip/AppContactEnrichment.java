package shared.MobileVoip;

/**
 * No enrichment job exists yet; this keeps whether one may run.
 */
public class AppContactEnrichment implements ContactEnrichment
{
    private volatile boolean mBlocked = false;

    @Override
    public void Block() {
        mBlocked = true;
        Debug.Trace(this, "Block - blocked=%s", mBlocked);
    }

    @Override
    public void Unblock() {
        mBlocked = false;
        Debug.Trace(this, "Unblock - blocked=%s", mBlocked);
    }
}
