/*
 * Holds one row of an incoming document, created empty or seeded from a DokumendiRida. Its helpers
 * turn row state into values: the names of sent photos as a comma list, a few fields as JSON text,
 * and the total tare weight summed from kaaluTaarad.
 */
package ee.jalbenia.laomees.data;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SissetulekuRida
{
	public String id = "", dokID = "", kaubaID = "", nimetus = "", partiiInfo = "", parimEnne = "",
			lisainfo = "", aadress = "", joonkood = "", alusekood = "", värv = "",
			tagastusPartiiID = "", taara = "", probleemID = "", skänn = "", htmlInfo = "",
			seeriaNr = "";

	public Date parimEnneDate = null;
  public String dokReaID = "";

	public double kogus = 0, kastiKordaja = 0, praak = 0, maha = 0;
	public boolean kasTagastus = false, vajabKleebistamist = false, parimEnneDateHoiatus = false, praakKogus;
	public int mõõt = 0, partiiArvestus = 0, kleebistatav = 0;

	public ArrayList<Taara> kaaluTaarad = null;
	public ArrayList<Foto> fotod = null;
	public Double taaraKaal;
	public Sissetulek sissetulek;

	public SissetulekuRida(){}

	/**
	 * Only kaubaID, nimetus, kleebistatav, partiiArvestus and htmlInfo are taken over; id, dokID
	 * and all quantities stay at their defaults.
	 */
	public SissetulekuRida(DokumendiRida rida)
	{
		this.kaubaID = rida.kaubaID;
		this.nimetus = rida.nimetus;
		this.kleebistatav = rida.kleebistatav;
		this.partiiArvestus = rida.partiiArvestus;
		htmlInfo = rida.htmlInfo;
	}

	/**
	 * Skips photos whose saadetud is false, so with a.jpg sent, b.jpg not sent and c.jpg sent the
	 * result is "a.jpg,c.jpg"; a null list gives "".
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
	 * The put calls are wrapped because JSONException is checked; if one of them fails, the keys
	 * added before it are still returned.
	 */
	public String getLisainfoJson()
	{
		JSONObject lisainfoJson = new JSONObject();
		try
		{
			lisainfoJson.put("lisainfo", lisainfo);
			lisainfoJson.put("vajabkleebistamist", vajabKleebistamist);
			lisainfoJson.put("partiinr", partiiInfo);
		} catch(JSONException e)
		{}

		return lisainfoJson.toString();
	}

	/**
	 * Sums kogus times kaal over kaaluTaarad, e.g. 2 × 0.5 plus 1 × 1.2 gives 2.2; a null list
	 * gives 0. The taaraKaal field is not read here.
	 */
	public double getTaaraKaal()
	{
		double sum = 0;
		if(kaaluTaarad != null)
			for(Taara taara : kaaluTaarad)
				sum += taara.kogus * taara.kaal;
		return sum;
	}
}
