/*
 * Callbacks that make the platform the engine's store for chat messages and conversations: reads,
 * inserts, status updates and deletes. Each call is tagged with an iSystemReference, and all calls
 * except IStorageCancel also name the user in sUserName.
 */
package GarleLin.Chat;

import GarleLin.UtcDate;

/**
 * Chat message storage the engine asks for (through CGarleLin); iSystemReference comes first here.
 */
public interface IStorage
{
	void IStorageGetAllConversations(int iSystemReference, String sUserName);
	void IStorageDeleteConversation(int iSystemReference, String sUserName, String sOtherParty);
	void IStorageGetMessage(int iSystemReference, String sUserName, long i64MessageReference);
	void IStorageGetMessages(int iSystemReference, String sUserName, String sOtherParty);
	void IStorageInsertMessage(int iSystemReference, String sUserName, MessageInfo mesInfo, MessageData mesData);
	/**
	 * One status change can apply to several stored messages at once; iError and sErrorDescription
	 * travel with the new status and time.
	 */
	void IStorageUpdateMessageStatus(int iSystemReference, String sUserName, long[] arrI64MessageReference, int eStatus, UtcDate cTime, int iError, String sErrorDescription);
	void IStorageDeleteMessage(int iSystemReference, String sUserName, long i64MessageReference);
	void IStorageGetUnreadMessageCount(int iSystemReference, String sUserName);
	void IStorageCancel(int iSystemReference);
}
