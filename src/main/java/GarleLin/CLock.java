package GarleLin;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The one lock shared by the engine and the platform code: re-entrant for its owner, blocking other threads.
 */
public class CLock
{
	private static final CLock				m_cInstance		=	new CLock();

	private final ReentrantLock				m_cLock			=	new ReentrantLock();

	private CLock()
	{
	}

	public static CLock getInstance()
	{
		return m_cInstance;
	}

	public void myLock()
	{
		m_cLock.lock();
	}

	public void myUnlock()
	{
		m_cLock.unlock();
	}
}
