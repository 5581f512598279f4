/*
 * Callbacks through which the platform hears about chat traffic. Delivery progress for a message
 * is matched by its 64-bit unique reference. Answers to list, delete and unread-count queries are
 * matched by iUserReference.
 */
package GarleLin.Chat;

import GarleLin.UtcDate;

/**
 * Chat events from the engine (through CGarleLin).
 */
public interface IChat
{
	void IChatMessageDeliveryFailed(long i64UniqueReference, int eError, String sError);
	void IChatMessageDelivering(long i64UniqueReference, UtcDate cTime);
	void IChatMessageDelivered(long i64UniqueReference, UtcDate cTime);
	/**
	 * One read receipt can cover several messages, so the references arrive as an array that
	 * shares one timestamp.
	 */
	void IChatMessageRead(long[] arrI64UniqueReference, UtcDate cTime);
	void IChatMessage(MessageInfo mesInfo, MessageData mesData, boolean bQueued, boolean bQueuedFirst);
	void IChatAllConversations(int iUserReference, Conversation[] arrConversations);
	void IChatMessagesResult(int iUserReference, MessageInfo[] arrMessageInfo, MessageData[] arrMessages);
	void IChatDeleteConverationResult(int iUserReference, boolean bSuccess);
	void IChatDeleteMessageResult(int iUserReference, boolean bSuccess);
	void IChatGetUnreadMessageCountResult(int iUserReference, boolean bSuccess, int iCount);
}
