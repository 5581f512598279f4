package GarleLin.UserAlert;

/**
 * Alert and status texts from the engine (through CGarleLin).
 */
public interface IUserAlert
{
	void IUserAlertAlert(String sAlertMessage);
	void IUserAlertStatus(String sAlertMessage);
}
