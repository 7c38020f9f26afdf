/*
 * Holds one production row and converts between it and other row types. It can be built from a
 * SissetulekuRida or a NoppePartii, and it can produce a NoppeDokumendiRida, a SissetulekuRida or
 * a fresh TootmisRida. loetudKogus and dokumendiKogus are the two quantities that map onto the
 * target types' quantity fields.
 */
package ee.jalbenia.laomees.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TootmisRida
{
	public static final int LIIK_KOMPLEKTEERIMINE = 1, LIIK_SISSETULEK = 2;

	public String id = "", dokID = "", kaubaID = "", nimetus = "", partiiID = "", partiiInfo = "", parimEnne = "", lisainfo = "",
	aadress = "", joonkood = "", värv = "", seeriaNr = "", alusekood = "";

	public Date parimEnneDate = null;

	public double loetudKogus = 0, dokumendiKogus = 0, praak = 0, maha = 0;

	public boolean asendatav = false, koguseHoiatus = false;
	public int liik = LIIK_SISSETULEK;

	public TootmisDokument dokument;
	public ArrayList<Foto> fotod = null;
	public ArrayList<Taara> kaaluTaarad = null;
	public Double taaraKaal;

	public TootmisRida(){}

	/**
	 * kogus becomes loetudKogus. kaaluTaarad is assigned by reference, so both rows share one list
	 * and a change made through either row shows in both.
	 */
	public TootmisRida(SissetulekuRida sRida)
	{
		this.id = sRida.id;
		this.nimetus = sRida.nimetus;
		this.kaubaID = sRida.kaubaID;
		this.loetudKogus = sRida.kogus;
		this.praak = sRida.praak;
		this.maha = sRida.maha;
		this.aadress = sRida.aadress;
		this.lisainfo = sRida.lisainfo;
		this.parimEnneDate = sRida.parimEnneDate;
		this.parimEnne = sRida.parimEnne;
		this.kaaluTaarad = sRida.kaaluTaarad;
		this.taaraKaal = sRida.taaraKaal;
		this.alusekood = sRida.alusekood;
		this.seeriaNr = sRida.seeriaNr;
	}

	/**
	 * Only the product, quantity, address, partiiID, parimEnne and seeriaNr are taken;
	 * parimEnneDate stays null even when parimEnne holds text.
	 */
	public TootmisRida(NoppePartii partii)
	{
		this.kaubaID = partii.kaubaID;
		this.loetudKogus = partii.kogus;
		this.aadress = partii.aadress;
		this.partiiID = partii.partiiID;
		this.parimEnne = partii.parimEnne;
		this.seeriaNr = partii.seeriaNr;
	}

	/**
	 * dokumendiKogus goes to kogusVaja and loetudKogus to kogusKomplekteeritud, so a row with 10
	 * on the document and 4 read becomes kogusVaja 10 and kogusKomplekteeritud 4.
	 */
	public NoppeDokumendiRida getNoppeDokumendiRida()
	{
		NoppeDokumendiRida rida = new NoppeDokumendiRida();
		rida.id = id;
		rida.nimetus = nimetus;
		rida.kaubaID = kaubaID;
		rida.aadress = aadress;
		rida.joonkood = joonkood;
		rida.kogusVaja = dokumendiKogus;
		rida.kogusKomplekteeritud = loetudKogus;
		rida.asendatav = asendatav;

		return rida;
	}

	/**
	 * Only id, nimetus and kaubaID are carried over; the quantities of the new row stay at 0.
	 */
	public SissetulekuRida getSissetulekuRida()
	{
		SissetulekuRida rida = new SissetulekuRida();
		rida.id = id;
		rida.nimetus = nimetus;
		rida.kaubaID = kaubaID;

		return rida;
	}

	/**
	 * Applies the same rule as the incoming row: only photos with saadetud set are joined,
	 * comma-separated, and a null list gives "".
	 */
	public String fotodStr()
	{
		String fotodStr = "";

		if(fotod != null)
			for(Foto foto : fotod)
			{
				if(!foto.saadetud)
					continue;
				if(fotodStr.length() > 0)
					fotodStr += ",";
				fotodStr += foto.fail.getName();
			}
		return fotodStr;
	}

	/**
	 * Copies identity, quantities, liik, asendatav and parimEnne, but not the address, batch,
	 * photos or tare. It then derives parimEnneDate by parsing parimEnne as day.month.four-digit
	 * year; text that fails to parse leaves parimEnneDate null because the exception is ignored.
	 */
	public TootmisRida getUusRida()
	{
		TootmisRida rida = new TootmisRida();
		rida.id = id;
		rida.kaubaID = kaubaID;
		rida.parimEnne = parimEnne;
		rida.nimetus = nimetus;
		rida.lisainfo = lisainfo;
		rida.liik = liik;
		rida.dokumendiKogus = dokumendiKogus;
		rida.loetudKogus = loetudKogus;
		rida.asendatav = asendatav;

		try
		{
			rida.parimEnneDate = new SimpleDateFormat("dd.MM.yyyy").parse(rida.parimEnne);
		} catch(Exception ignored)
		{}

		return rida;
	}
}
