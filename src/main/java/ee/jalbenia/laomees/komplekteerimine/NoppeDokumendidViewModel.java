/*
 * Holds the picking documents shown in a list, kept in ascending jrk order, and feeds their
 * filtreering strings to a FiltriHaldur each time the list is replaced. Searches combine a text
 * match on three document fields with the filter manager's current choice. A scanned barcode is
 * resolved to a document by matching its object ID against the document ids. Marked documents go
 * into a static list, so every instance of this class shares it.
 */
package ee.jalbenia.laomees.komplekteerimine;

import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.FiltriHaldur;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.NoppeDokument;

import java.util.ArrayList;
import java.util.Collections;

public class NoppeDokumendidViewModel {
	public int filterOlek = 0;
	public String filterLadu = "";

	FiltriHaldur filtriHaldur;

	// kõik noppedokumendid
	public ArrayList<NoppeDokument> dokumendid = new ArrayList<>();

	// märgistatud dokumendid
	public static ArrayList<NoppeDokument> märgistatudDokumendid = new ArrayList<>();

	/**
	 * Creates the filter manager once; setDokumendid later fills it with filter strings.
	 */
	public NoppeDokumendidViewModel() {
		filtriHaldur = new FiltriHaldur();
	}

	// kõik dokumendid, mis vastavad sisestatud otsing-tekstile
	public ArrayList<NoppeDokument> getFiltreeritudDokumendid(String otsing) {
		// A document is kept if the search text matches its klient, lisainfo or dokumendiInfo and
		// its filtreering passes the filter manager, so the result keeps the sorted order.
		ArrayList<NoppeDokument> tulemus = new ArrayList<>();
		for (NoppeDokument dok : dokumendid)
			if (Util.otsi(dok.klient, otsing) ||
					Util.otsi(dok.lisainfo, otsing) ||
					Util.otsi(dok.dokumendiInfo, otsing))
				if (filtriHaldur.kasSobibFiltriga(dok.filtreering))
					tulemus.add(dok);
		return tulemus;
	}

	public void setDokumendid(ArrayList<NoppeDokument> dokumendid) {
		// The old contents are cleared first, so a null argument leaves the list empty, and the
		// filters are still rebuilt.
		this.dokumendid.clear();
		if (dokumendid != null) {
			// sorteerime
			Collections.sort(dokumendid, NoppeDokumendidViewModel::compare);
			// Collections.sort reorders the caller's list in place before it is copied here.
			this.dokumendid.addAll(dokumendid);
		}
		// Must run after the list changes, so the filter manager only offers filters for documents
		// now present.
		koostaFiltrid();
	}

	private void koostaFiltrid() {
		ArrayList<String> filtreeringud = new ArrayList<>();
		// One entry per document, in list order; duplicate strings are passed on as they are.
		for (NoppeDokument dok : dokumendid)
			filtreeringud.add(dok.filtreering);
		filtriHaldur.setFiltreeringud(filtreeringud);
	}

	// leiab skännitud joonkoodile vastava dokumendi
	public NoppeDokument getSkännitudDok(Joonkood skännitudJoonkood) {
		if (skännitudJoonkood == null)
			return null;

		// joonkoodi laoobjekt tüübiga 6
		LaoObjekt noppenumber = skännitudJoonkood.getLaoObjekt(6);
		// A barcode without that object type cannot match any document.
		if (noppenumber==null) return null;

		// otsime selle ID-ga dokumenti
		for (NoppeDokument dok : dokumendid)
			if (dok.id.equals(noppenumber.ID))
				return dok;
		return null;
	}

	// sorteerimine jrk järgi
	private static int compare(NoppeDokument dok1, NoppeDokument dok2) {
		int result = 0;
		// Orders by ascending jrk; for example jrk 3 against 5 gives -1, and equal values give 0,
		// so the stable sort keeps their incoming order.
		if (dok1.jrk > dok2.jrk) result = 1;
		else if (dok1.jrk < dok2.jrk) result = -1;
		return result;
	}

	public void setFilterOlek(int olek) { this.filterOlek = olek; }

	// märgistatavad dokumendid
	public void märgistaDokument(NoppeDokument valitudDok) {
		// Ids are compared ignoring case, so "ab" and "AB" count as one document and the second is
		// not added.
		for (NoppeDokument dok : märgistatudDokumendid) {
			if (dok.id.equalsIgnoreCase(valitudDok.id)) {
				return;
			}
		}
		// lisan dokumendi märgistatud dokumentide nimekirja
		märgistatudDokumendid.add(valitudDok);
	}
}
