/*
 * Public fields for one chat message's reference, peer, direction, status and time.
 */
package GarleLin.Chat;

import GarleLin.UtcDate;

/**
 * The envelope of a chat message.
 */
public class MessageInfo
{
	public long			i64UniqueReference;
	public String		sOtherParty;
	public boolean		bIncoming;
	public int			eStatus;
	public UtcDate		cTime;

	public String ToString()
	{
		// bIncoming picks "from" or "to" before sOtherParty.
		return String.format("MessageInfo{ref=%d, %s %s, status=%d}", i64UniqueReference, bIncoming ? "from" : "to", sOtherParty, eStatus);
	}
}
