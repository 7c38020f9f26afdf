/*
 * Plain record of string fields and a märgitud flag, created empty or with an id and nimetus.
 */
package ee.jalbenia.laomees.data;

public class Veoring
{
	public static int FAAS_LAADIMINE = 1, FAAS_KONTOLL;

	public String id = "", nimetus = "", autojuht = "", väljus = "", saabus = "", värv = "", lisainfo = "", rada = "";
	public boolean märgitud = false;

	public Veoring(){}

	public Veoring(String ID, String nimi)
	{
		id = ID;
		nimetus = nimi;
	}
}
