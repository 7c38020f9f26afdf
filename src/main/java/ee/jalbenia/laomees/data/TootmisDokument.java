/*
 * Holds a production document header; toString returns nimetus and copy makes a field-by-field
 * duplicate.
 */
package ee.jalbenia.laomees.data;

public class TootmisDokument
{
	public static final int OLEK_LÕPETATUD = 1;

	public String id = "", nimetus = "", klient = "", kliendiNimetus = "", sisestaja = "", kpv = "", värv = "";
	public int liik = 0, olek = 0;

	@Override public String toString()
	{
		return nimetus;
	}

	/**
	 * Every field is copied; the strings are shared, which is harmless since they are immutable.
	 */
	public TootmisDokument copy()
	{
		TootmisDokument koopia = new TootmisDokument();
		koopia.id = id;
		koopia.liik = liik;
		koopia.nimetus = nimetus;
		koopia.klient = klient;
		koopia.kliendiNimetus = kliendiNimetus;
		koopia.sisestaja = sisestaja;
		koopia.kpv = kpv;
		koopia.värv = värv;
		koopia.olek = olek;

		return koopia;
	}
}
