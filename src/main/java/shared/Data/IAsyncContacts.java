package shared.Data;

/**
 * Result of an asynchronous CAsyncContacts query, made on its thread while holding CLock.
 */
public interface IAsyncContacts
{
	void IAsyncContactsSucces(CAsyncContactsQueryResult cACQR);
}
