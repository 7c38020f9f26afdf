/*
 * Holds the header of one incoming document whose liik is SISSETULEK or TAGASTUS. copy duplicates
 * it field by field, and getVaikimisiAadress picks a default address from the settings in
 * Seaded.kasutaja according to liik.
 */
package ee.jalbenia.laomees.data;

import ee.jalbenia.laomees.Seaded;

public class Sissetulek
{
	public static final int SISSETULEK = 1, TAGASTUS = 2;
	public static final int OLEK_LÕPETATUD = 1;

	public String id = "", nimetus = "", tarnija = "", tarnijaNimetus = "", sisestaja = "",
			kpv = "", alusdokID = "", värv = "", lisainfo = "", lõpetamiseKommentaar = "",
			omanikladu = "";
	public int liik = SISSETULEK, olek = 0;
	public boolean kasTarnijaleTagastusVaikimisi = false;

	@Override public String toString()
	{
		return nimetus;
	}

	/**
	 * Strings are shared, which is harmless since they are immutable; lisainfo and
	 * kasTarnijaleTagastusVaikimisi are not assigned, so the copy keeps their defaults.
	 */
	public Sissetulek copy()
	{
		Sissetulek koopia = new Sissetulek();
		koopia.id = id;
		koopia.liik = liik;
		koopia.nimetus = nimetus;
		koopia.tarnija = tarnija;
		koopia.tarnijaNimetus = tarnijaNimetus;
		koopia.sisestaja = sisestaja;
		koopia.kpv = kpv;
		koopia.alusdokID = alusdokID;
		koopia.olek = olek;
		koopia.värv = värv;
		koopia.lõpetamiseKommentaar = lõpetamiseKommentaar;
		koopia.omanikladu = omanikladu;

		return koopia;
	}

	/**
	 * Returns "" unless kasKodupaber holds. A SISSETULEK with a count of 3 gets kleebistusAadress
	 * and with 0 gets sissetulekuAadress; a TAGASTUS gets tagastusAadress, and any other liik also
	 * gets "".
	 */
	public String getVaikimisiAadress(int vaikimisiKleebistusaadressiKogus)
	{
		if(!Seaded.kasutaja.kasKodupaber())
      return "";

		String vaikimisiAadress = "";
		if(liik == SISSETULEK)
			vaikimisiAadress = (vaikimisiKleebistusaadressiKogus > 0) ? Seaded.kasutaja.kleebistusAadress : Seaded.kasutaja.sissetulekuAadress;
		else if(liik == TAGASTUS)
			vaikimisiAadress = Seaded.kasutaja.tagastusAadress;

		return vaikimisiAadress;
	}
}
