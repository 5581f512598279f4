package GarleLin;

/**
 * A UTC date and time as the engine gives it.
 */
public class UtcDate
{
	public int		iYear;
	public int		iMonth;
	public int		iDay;
	public int		iHour;
	public int		iMinute;
	public int		iSecond;

	public UtcDate(int iYear, int iMonth, int iDay, int iHour, int iMinute, int iSecond)
	{
		this.iYear = iYear;
		this.iMonth = iMonth;
		this.iDay = iDay;
		this.iHour = iHour;
		this.iMinute = iMinute;
		this.iSecond = iSecond;
	}
}
