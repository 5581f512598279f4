package GarleLin.Chat;

/**
 * The content of a chat message.
 */
public class MessageData
{
	public String		sText;

	public String ToString()
	{
		return String.format("MessageData{%s}", sText);
	}
}
