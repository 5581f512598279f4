/*
 * Callbacks that follow a peer-to-peer call or chat session through its stages: incoming,
 * alerting, accepted, ended, failed and server information, plus a statistics record. SessionType
 * tells a call from a chat in every event. The three enums turn the engine's integer codes into
 * constants through parse.
 */
package GarleLin.P2P;

import java.security.InvalidParameterException;

/**
 * Peer-to-peer session events from the engine (through CGarleLin).
 */
public interface IP2P
{
	public enum SessionType
	{
		sessionTypeCall(0), sessionTypeChat(1);

		private final int id;
		SessionType(int id) { this.id = id; }
		public int getId() { return id; }

		public static SessionType parse(int id)
		{
			for(SessionType e : values())
				if(e.id == id)
					return e;
			throw new InvalidParameterException();
		}
	}

	/**
	 * SessionResult is what these callbacks report, while CallResult is what P2P.EndSession sends
	 * to the engine through getId.
	 */
	public enum SessionResult
	{
		Accepted(0), AcceptedOtherDevice(1), Missed(2), Reject(3), Busy(4);

		private final int id;
		SessionResult(int id) { this.id = id; }
		public int getId() { return id; }

		public static SessionResult parse(int id)
		{
			for(SessionResult e : values())
				if(e.id == id)
					return e;
			throw new InvalidParameterException();
		}
	}

	public enum CallResult
	{
		callResultAnswered(0), callResultBusy(1), callResultMissed(2), callResultRejected(3);

		private final int id;
		CallResult(int id) { this.id = id; }
		public int getId() { return id; }

		public static CallResult parse(int id)
		{
			for(CallResult e : values())
				if(e.id == id)
					return e;
			throw new InvalidParameterException();
		}
	}

	/**
	 * sOtherPartyName appears only here and in IP2PCallStatistics; the other events give just
	 * sOtherParty.
	 */
	void IP2PIncommingSession(int iSystemReference, SessionType eSessionType, String sOtherParty, String sOtherPartyName, String sInformation);
	void IP2PEndSession(int iSystemReference, SessionType eSessionType, String sOtherParty, SessionResult eSessionResult, String sInformation);
	void IP2PSessionAlerting(int iSystemReference, SessionType eSessionType, String sOtherParty, String sInformation);
	void IP2PSessionAccepted(int iSystemReference, SessionType eSessionType, String sOtherParty, String sInformation);
	void IP2PSessionError(int iSystemReference, SessionType eSessionType, String sOtherParty, int iError, String sErrorString);
	void IP2PSessionServerInformation(int iSystemReference, SessionType eSessionType, String sOtherParty, String sServerInformation);
	/**
	 * Takes no iSystemReference, so it cannot be matched to a running session by reference.
	 */
	void IP2PCallStatistics(SessionType eSessionType, String sOtherParty, String sOtherPartyName, SessionResult eSessionResult);
}
