/*
 * Keeps the state of one inventory session: the chosen document, its rows, a list of LaoObjekt
 * filters and a search text. setDokID and setFilter seed the filter list with a kind-1012 filter.
 * getUusRida reads the filters to pre-fill a new row, and reset clears everything except the
 * visibility flags.
 */
package ee.jalbenia.laomees.inventeerimine;

import ee.jalbenia.laomees.common.LaoObjektiFiltriAbi;
import ee.jalbenia.laomees.data.InventuuriDokumendiRida;
import ee.jalbenia.laomees.data.InventuuriDokument;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.LaoObjekt;

import java.util.ArrayList;

public class InventuurModel
{
	public InventuuriDokument dokument;
	String dokID;
	public Joonkood joonkood;
	public ArrayList<InventuuriDokumendiRida> read = null;
	public ArrayList<LaoObjekt> filtrid = new ArrayList<>();
	public String otsing = "";
	public boolean kiirInventuurNähtav = false, kiirInventuurSees = false;

	/**
	 * The 1012 filter is added only when the list is empty, so setting a new document keeps any
	 * filters already chosen.
	 */
	public void setDokID(String uusDokID)
	{
		dokID = uusDokID;
		if(filtrid.isEmpty())
			LaoObjektiFiltriAbi.lisa(new LaoObjekt(1012), filtrid);
	}

	public void reset()
	{
		dokument = null;
		read = null;
		filtrid.clear();
		otsing = "";
	}

	public void setDokument(InventuuriDokument uusDokument)
	{
		// The rows are cleared so that rows belonging to the previous document do not stay
		// attached to the new one.
		read = null;
		dokument = uusDokument;
	}

	/**
	 * A kind-1 filter sets kaubaID, a kind-1012 filter with a date sets parimEnneDate, and a
	 * kind-8 filter sets partiiInfo from its joonkood. A later filter of the same kind overwrites
	 * an earlier one.
	 */
	public InventuuriDokumendiRida getUusRida()
	{
		InventuuriDokumendiRida rida = new InventuuriDokumendiRida();

		for(LaoObjekt filter : filtrid)
		{
			if(filter.liik == 1)
				rida.kaubaID = filter.ID;
			if(filter.liik == 1012 && filter.kpv != null)
				rida.parimEnneDate = filter.kpv;
			if(filter.liik == 8)
				rida.partiiInfo = filter.joonkood;
		}

		return rida;
	}

	/**
	 * Replaces all filters with a fresh 1012 filter plus the given one; a null filter leaves only
	 * the 1012 filter.
	 */
	public void setFilter(LaoObjekt filter)
	{
			filtrid.clear();
			LaoObjektiFiltriAbi.lisa(new LaoObjekt(1012), filtrid);

			if(filter != null)
				LaoObjektiFiltriAbi.lisa(filter, filtrid);
	}
}
