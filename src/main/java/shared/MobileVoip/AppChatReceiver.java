/*
 * Implements every chat delivery, query-result and storage callback as a single Debug.Trace line.
 * Each line carries references, flags, counts, status codes or error text, but never message
 * bodies, user names or other parties. No method keeps state, changes an argument or calls back.
 * An instance can therefore be handed to the engine as both IChat and IStorage without anything
 * being stored.
 */
package shared.MobileVoip;

import GarleLin.UtcDate;
import GarleLin.Chat.Conversation;
import GarleLin.Chat.IChat;
import GarleLin.Chat.IStorage;
import GarleLin.Chat.MessageData;
import GarleLin.Chat.MessageInfo;

/**
 * Receives the engine's chat and chat-storage callbacks. No screen of this dialer uses chat, so
 * they are only traced.
 */
public class AppChatReceiver implements IChat, IStorage
{
	@Override
	public void IChatMessageDeliveryFailed(long i64UniqueReference, int eError, String sError)
	{
		// Traces the numeric error and its text together.
		Debug.Trace(this, "IChatMessageDeliveryFailed - ref=%d error=%d %s", i64UniqueReference, eError, sError);
	}

	@Override
	public void IChatMessageDelivering(long i64UniqueReference, UtcDate cTime)
	{
		Debug.Trace(this, "IChatMessageDelivering - ref=%d", i64UniqueReference);
	}

	@Override
	public void IChatMessageDelivered(long i64UniqueReference, UtcDate cTime)
	{
		Debug.Trace(this, "IChatMessageDelivered - ref=%d", i64UniqueReference);
	}

	@Override
	public void IChatMessageRead(long[] arrI64UniqueReference, UtcDate cTime)
	{
		// A null array is traced as a count of zero rather than throwing.
		Debug.Trace(this, "IChatMessageRead - count=%d", arrI64UniqueReference == null ? 0 : arrI64UniqueReference.length);
	}

	@Override
	public void IChatMessage(MessageInfo mesInfo, MessageData mesData, boolean bQueued, boolean bQueuedFirst)
	{
		// Only the event is traced; neither the message info nor its data is read.
		Debug.Trace(this, "IChatMessage");
	}

	@Override
	public void IChatAllConversations(int iUserReference, Conversation[] arrConversations)
	{
		// The conversation array is neither read nor counted.
		Debug.Trace(this, "IChatAllConversations - ref=%d", iUserReference);
	}

	@Override
	public void IChatMessagesResult(int iUserReference, MessageInfo[] arrMessageInfo, MessageData[] arrMessages)
	{
		// Neither array is read.
		Debug.Trace(this, "IChatMessagesResult - ref=%d", iUserReference);
	}

	@Override
	public void IChatDeleteConverationResult(int iUserReference, boolean bSuccess)
	{
		Debug.Trace(this, "IChatDeleteConverationResult - ref=%d success=%s", iUserReference, bSuccess);
	}

	@Override
	public void IChatDeleteMessageResult(int iUserReference, boolean bSuccess)
	{
		Debug.Trace(this, "IChatDeleteMessageResult - ref=%d success=%s", iUserReference, bSuccess);
	}

	@Override
	public void IChatGetUnreadMessageCountResult(int iUserReference, boolean bSuccess, int iCount)
	{
		// The count is traced even when bSuccess is false.
		Debug.Trace(this, "IChatGetUnreadMessageCountResult - ref=%d success=%s count=%d", iUserReference, bSuccess, iCount);
	}

	@Override
	public void IStorageGetAllConversations(int iSystemReference, String sUserName)
	{
		// Only traced; no conversation list is loaded or passed back.
		Debug.Trace(this, "IStorageGetAllConversations - ref=%d", iSystemReference);
	}

	@Override
	public void IStorageDeleteConversation(int iSystemReference, String sUserName, String sOtherParty)
	{
		Debug.Trace(this, "IStorageDeleteConversation - ref=%d", iSystemReference);
	}

	@Override
	public void IStorageGetMessage(int iSystemReference, String sUserName, long i64MessageReference)
	{
		Debug.Trace(this, "IStorageGetMessage - ref=%d", iSystemReference);
	}

	@Override
	public void IStorageGetMessages(int iSystemReference, String sUserName, String sOtherParty)
	{
		Debug.Trace(this, "IStorageGetMessages - ref=%d", iSystemReference);
	}

	@Override
	public void IStorageInsertMessage(int iSystemReference, String sUserName, MessageInfo mesInfo, MessageData mesData)
	{
		// Only traced; the message is not kept anywhere.
		Debug.Trace(this, "IStorageInsertMessage - ref=%d", iSystemReference);
	}

	@Override
	public void IStorageUpdateMessageStatus(int iSystemReference, String sUserName, long[] arrI64MessageReference, int eStatus, UtcDate cTime, int iError, String sErrorDescription)
	{
		// Only the status code is traced, not the references, time or error.
		Debug.Trace(this, "IStorageUpdateMessageStatus - ref=%d status=%d", iSystemReference, eStatus);
	}

	@Override
	public void IStorageDeleteMessage(int iSystemReference, String sUserName, long i64MessageReference)
	{
		Debug.Trace(this, "IStorageDeleteMessage - ref=%d", iSystemReference);
	}

	@Override
	public void IStorageGetUnreadMessageCount(int iSystemReference, String sUserName)
	{
		Debug.Trace(this, "IStorageGetUnreadMessageCount - ref=%d", iSystemReference);
	}

	@Override
	public void IStorageCancel(int iSystemReference)
	{
		// Only traced; there is no pending work to stop.
		Debug.Trace(this, "IStorageCancel - ref=%d", iSystemReference);
	}
}
