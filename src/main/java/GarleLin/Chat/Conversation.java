package GarleLin.Chat;

/**
 * One chat conversation, as the engine lists it.
 */
public class Conversation
{
	public String		sOtherParty;
	public int			iUnreadCount;

	public String ToString()
	{
		return String.format("Conversation{%s, unread=%d}", sOtherParty, iUnreadCount);
	}
}
