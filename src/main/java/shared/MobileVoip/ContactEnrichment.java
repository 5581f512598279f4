package shared.MobileVoip;

/**
 * Background contact enrichment, held back while a VoIP-out call runs.
 */
public interface ContactEnrichment
{
    void Block();
    void Unblock();
}
