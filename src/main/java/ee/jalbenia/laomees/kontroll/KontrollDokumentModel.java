/*
 * Holds the state of one inspection document: the document itself, its rows, the known problems
 * and an optional goods filter. The row and problem lists are fixed instances whose contents are
 * replaced. getRead writes each row's problem description before applying the filter.
 */
package ee.jalbenia.laomees.kontroll;

import ee.jalbenia.laomees.data.Dokument;
import ee.jalbenia.laomees.data.KontrollRida;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.Probleem;

import java.util.ArrayList;

public class KontrollDokumentModel {
    public Dokument dokument;
    /**
     * Only setRead changes the contents. getRead returns this same list when there is no filter.
     */
    private ArrayList<KontrollRida> read = new ArrayList<>();
    public ArrayList<Probleem> probleemid = new ArrayList<>();
    public LaoObjekt filter = null;

    public void setRead(ArrayList<KontrollRida> read) {
        // A null argument leaves the list empty.
        this.read.clear();
        if (read != null) {
            this.read.addAll(read);
        }
    }

    public void setProbleemid(ArrayList<Probleem> probleemid) {
        this.probleemid.clear();
        if (probleemid != null) {
            this.probleemid.addAll(probleemid);
        }
    }

    // probleemi ID teisendamine kirjelduseks
    public String getProbleemiKirjeldus(KontrollRida rida) {
        // Starts from the raw problem id, and a matching problem with a non-empty description
        // replaces it. For example, row problem "P2" and problem {P2, "Damaged"} give "Damaged";
        // if the description is empty, "P2" is returned.
        if (rida == null) return "";

        String wProbleemiKirjeldus = rida.probleem;
        for (Probleem probleem : probleemid) {
            if (probleem.id.equals(rida.probleem)) {
                if (probleem.kirjeldus.length() > 0) {
                    wProbleemiKirjeldus = probleem.kirjeldus;
                }
            }
        }
        return wProbleemiKirjeldus;
    }

    // probleemide kirjelduste lisamine ja ridade filtreerimine kauba järgi
    public ArrayList<KontrollRida> getRead() {
        if (read != null) {
            // Writes into the row objects themselves, so every list holding these rows sees the
            // description.
            for (KontrollRida rida : read) {
                rida.probleemiKirjeldus = getProbleemiKirjeldus(rida);
            }
        }

        if (filter == null) {
            return read;
        } else {
            // The filtered result is a new list, so changing it does not change the model's rows.
            ArrayList<KontrollRida> väljundRead = new ArrayList<>();
            for (KontrollRida rida : read) {
                if (rida.kaubaID.equals(filter.ID)) {
                    väljundRead.add(rida);
                }
            }
            return väljundRead;
        }
    }

    /**
     * The chip shows the filter's barcode.
     */
    public String getFilterTekst() {
        if (filter != null) {
            return filter.joonkood;
        } else {
            return "";
        }
    }
}
