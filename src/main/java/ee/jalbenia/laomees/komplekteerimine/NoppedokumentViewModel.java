/*
 * Keeps the state of the picking screen: the document id, either one document or a list of
 * documents, their rows, the filtered subset, the chosen packing unit (noppeAlus) and the filter
 * settings. setDokumendid should run before setRead, because setRead copies a document name only
 * onto rows whose document is already in the list. filtreeriRead then picks the rows to show by
 * marked document, warehouse, search text, FiltriHaldur and status filter. With an empty
 * dokumendid list the model works on the single document given through setDokument. With several
 * documents, getDokument() returns one only when exactly one is marked. Other methods decide
 * whether a document can be finished, find rows for a scanned code and prepare packing unit
 * printing.
 */
package ee.jalbenia.laomees.komplekteerimine;

import android.content.Context;

import androidx.annotation.Nullable;

import ee.jalbenia.laomees.Olekud;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.FiltriHaldur;
import ee.jalbenia.laomees.data.Aadress;
import ee.jalbenia.laomees.data.Alus;
import ee.jalbenia.laomees.data.DokLisaVue4li;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.NoppeDokumendiRida;
import ee.jalbenia.laomees.data.NoppeDokument;
import ee.jalbenia.laomees.data.PrintInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NoppedokumentViewModel {
    /**
     * Values for filter; 0 means every row that is not tare.
     */
    public static final int FILTER_VAJANOPPIDA = 1;
    public static final int FILTER_TAARA = 2;

    public int filter = FILTER_VAJANOPPIDA;  // Ridade filter: 0 kõik read, FILTER_VAJANOPPIDA või FILTER_TAARA
    /**
     * An empty string turns warehouse filtering off; otherwise the value must appear as a
     * substring of rida.ladu.
     */
    public String filterLadu = "";
    public boolean kasAlustatud = false;  // Kas kasutaja on juba alustanud tööd
    public String dokID = "";
    public ArrayList<NoppeDokumendiRida> read = new ArrayList<>();
    public ArrayList<NoppeDokumendiRida> filtreeritudRead = new ArrayList<>();
    public ArrayList<NoppeDokument> dokumendid = new ArrayList<>();
    public Alus noppeAlus = null;  // Noppe tegemiseks pakkeüksuseks võetud alus
    private boolean noppeAlusKüsida = true;  // Kui true, võib alustamisel noppe aluse valikut kuvada. Pannakse falseks, kui seda on juba küsitud
    public ArrayList<DokLisaVue4li> dokLisad;
    private NoppeDokument dokument;  // Üksik dokument, kui dokumentide loend on tühi
    private List<String> dokVärvid = Arrays.asList("#F7630C","#107C10", "#D02090", "#1E90FF"); // oranž, roheline, lilla, sinine


    /**
     * Receives every row's filtreering in koostaKaubaFiltrid and is asked about each row in
     * filtreeriRead.
     */
    FiltriHaldur filtriHaldur = new FiltriHaldur();

    public NoppedokumentViewModel() {
    }

    public void setDokID(String dokID) {
        // A full reset happens only when the id changes or is null. The asking flag and
        // kasAlustatud reset on every call, so reopening the same document can ask for the packing
        // unit again.
        if (dokID == null || !dokID.equals(this.dokID)) {
            this.reset();
        }
        noppeAlusKüsida = true;
        kasAlustatud = false;
        this.dokID = dokID;
    }

    /**
     * Rebuilds and returns the same filtreeritudRead instance on each call. otsing must not be
     * null.
     */
    public ArrayList<NoppeDokumendiRida> filtreeriRead(String otsing) {
        filtreeritudRead.clear();
        for (NoppeDokumendiRida rida: read) {
            NoppeDokument dok = getDokument(rida.dokID);
            boolean kasLisada = true;
            if (kasMituDokumenti()) { // kui on rohkem kui üks dokument, filtreerime selle järgi
                if ((dok == null || !dok.märgistatud)) {   // lisada ainult selliste dokumentide read, mis on märgistatud
                    kasLisada = false;
                }
            }
            // Filtreerime ladude alusel
            if (this.filterLadu.length() > 0 && !rida.ladu.contains(this.filterLadu) && ! rida.taara) {
                kasLisada = false;
            }
            // Filtreerime otsingu järgi;
            if (otsing.length() > 0 && !Util.otsi(rida.nimetus, otsing) && !Util.otsi(rida.aadress, otsing) &&
                    !Util.otsi(rida.partiiInfo, otsing) && !Util.otsi(rida.joonkood, otsing) &&
                    !Util.otsi(rida.kaubaID, otsing))
            {
                kasLisada = false;
            }
            if (!filtriHaldur.kasSobibFiltriga(rida.filtreering)) {
                kasLisada = false;
            }
            // Filtreerime komplekteerimisstaatuse ja taara alusel
            if (kasLisada) {
                if (filter == FILTER_TAARA && rida.taara) {
                    filtreeritudRead.add(rida);
                }
                else if (filter == FILTER_VAJANOPPIDA && !rida.taara && !rida.piisavaltKomplekteeritud()) {
                    filtreeritudRead.add(rida);
                }
                else if (filter == 0 && !rida.taara) {
                    filtreeritudRead.add(rida);
                }
            }
        }
        return filtreeritudRead;
    }

    /**
     * Compares ids ignoring case. It returns null when no document matches, which is every call in
     * single-document mode.
     */
    public NoppeDokument getDokument(String dokID) {
        for(NoppeDokument d: dokumendid) {
            if (d.id.equalsIgnoreCase(dokID)) {
                return d;
            }
        }

        return null;
    }

    public void setDokument(NoppeDokument dokument) {
        this.dokument = dokument;
    }

    @Nullable
    public NoppeDokument getDokument() {
        if (dokumendid.size() == 0)
            return dokument;
        ArrayList<NoppeDokument> m = this.getMärgistatudDokumendid();
        if (m.size() == 1) {
            return m.get(0);
        }

        return null;
    }

    /** Tagastab true, kui antud dokumendil pole komplekteerimata ridu */

    public boolean kasSaabDokumentiLõpetada(NoppeDokument dok) {
        // A null document can never be finished.
        return dok != null && getKomplekteerimataRead(dok.id).size() == 0;
    }

    /** Tagastab antud dokumendi komplekteerimata ridade loendi (taara, probleemiga ja nullkogusega read välja arvatud) */

    public ArrayList<NoppeDokumendiRida> getKomplekteerimataRead(String dokId) {
        ArrayList<NoppeDokumendiRida> rv = new ArrayList<>();
        for (NoppeDokumendiRida rida: read) {
            // Document ids are compared ignoring case. A row counts only if none of the skip rules
            // below applies and it is not yet picked enough.
            if (rida.dokID.equalsIgnoreCase(dokId)) {
                if (rida.taara) {
                    continue;
                }
                if (rida.kogusMin == 0 && rida.kogusMax == 0) {
                    continue;  // nulli min-max, tuleb ignoreerida
                }
                if (rida.probleem != null && rida.probleem.length() > 0) {
                    continue;
                }
                if (rida.kogusVaja == 0) {
                    continue;  // midagi pole vaja komplekteerida
                }
                if (!rida.piisavaltKomplekteeritud()) {
                    rv.add(rida);
                }
            }
        }
        return rv;
    }

    public void setNoppeAlus(Alus noppeAlus) {
        this.noppeAlus = noppeAlus;
    }

    /** Otsib etteantud koodile vastavad read antud ridade hulgast.
     *
     * @param joonkood Otsitav kood.
     * @param alamRead Ridade hulk, millest otsida.
     * @param koondotsing Kas võrrelda kaupa koondkauba ID järgi
     */

    public ArrayList<NoppeDokumendiRida> otsiRida(Joonkood joonkood, ArrayList<NoppeDokumendiRida> alamRead, boolean koondotsing) {
        ArrayList<NoppeDokumendiRida> leitud = new ArrayList<>();

        // Leiame kauba või aadressi järgi sobivad read
        for(NoppeDokumendiRida rida: alamRead) {
            // A row matches if any kind 1 object equals its kaubaID, or its non-empty koondKaubaID
            // when koondotsing is set, or if any kind 2 object equals its address through
            // Aadress.equals.
            boolean nähtud = false;
            for(LaoObjekt o: joonkood.getLaoObjektid(1)) {
                if (!koondotsing) {
                    if (rida.kaubaID.equalsIgnoreCase(o.ID))
                        nähtud = true;
                }
                else {
                    String kaup = rida.koondKaubaID;
                    if (kaup.length() > 0 && kaup.equals(o.ID))
                        nähtud = true;
                }
            }
            for(LaoObjekt o: joonkood.getLaoObjektid(2)) {
                if (Aadress.equals(rida.aadress, o.ID))
                    nähtud = true;
            }
            if (nähtud)
                leitud.add(rida);
        }

        // Kui leitud ridade seas on ka partii järgi sobivaid, eelistame neid

        ArrayList<NoppeDokumendiRida> utID = new ArrayList<>();
        for(NoppeDokumendiRida rida: leitud) {
            boolean nähtud = false;
            for(LaoObjekt o: joonkood.getLaoObjektid(8)) {
                if (rida.partiiID.length() > 0 && rida.partiiID.equalsIgnoreCase(o.ID))
                    nähtud = true;
            }
            if (nähtud)
                utID.add(rida);
        }
        return utID.size() > 0 ? utID : leitud;
    }

    /** Otsib etteantud koodile vastavad read Alusega  */

    public ArrayList<NoppeDokumendiRida> otsiAlusegaRida(Joonkood joonkood, ArrayList<NoppeDokumendiRida> alamRead) {
        ArrayList<NoppeDokumendiRida> rv = new ArrayList<>();

        for(NoppeDokumendiRida rida: alamRead) {
            // The length check uses the untrimmed text, which must be at least 6 characters. The
            // comparison is on trimmed text against the trimmed rida.alus.
            if (joonkood.tekst.length() >= 6 && joonkood.tekst.trim().equals(rida.alus.trim())) {
                rv.add(rida);
            }
        }
        return rv;
    }

    public PrintInfo getPakkeüksusePrintInfo(String kirjeldus, Context context) {
        // Returns null without a current document. noppeAlus must already be set, since its ID is
        // read below.
        if (getDokument() == null)
            return null;
        PrintInfo info = new PrintInfo();
        info.nimetus = kirjeldus;
        info.dokID = getDokument().id;
        info.objektID = "pakke\u00fcksus";
        info.andmed = noppeAlus.ID;
        // The last used printer is kept only when one is found; otherwise printerID stays as
        // PrintInfo sets it.
        String printerID = Olekud.getViimatiKasutatudPrinter(info, context, true);
        if (printerID != null)
            info.printerID = printerID;
        return info;
    }

    public void setNoppeAlus(String pakkeüksuse_id) {
        // A null or empty id clears the packing unit.
        if (pakkeüksuse_id != null && pakkeüksuse_id.length() > 0) {
            noppeAlus = new Alus(pakkeüksuse_id);
        }
        else {
            noppeAlus = null;
        }
    }

    /** Kas tuleks pakkeüksuse sisestamise dialog kuvada */

    public boolean kasAlustamiselKuvadaNoppeAluseValik() {
        // This checks the dokument field rather than getDokument(). When it returns true it clears
        // noppeAlusKüsida, so later calls return false until setDokID resets the flag.
        boolean rv = kasSaabNoppeAlustKasutada() && noppeAlus == null && Seaded.kasutaja.kasBambona() &&
                noppeAlusKüsida && dokument != null && kasDokumentPooleli();
        if (rv) {
            noppeAlusKüsida = false;  // järgmine kord ei küsi enam
        }
        return rv;
    }

    /** Kas mõni dokumendi rida on juba osaliselt komplekteeritud */

    private boolean kasDokumentPooleli() {
        if (read == null) {
            return false;
        }

        // Any row with a non-zero picked amount, including a tare row, counts as started.
        for(NoppeDokumendiRida rida: read) {
            if (rida.kogusKomplekteeritud != 0)
                return true;
        }
        return false;
   }

    /** Määrab noppedokumentide loendi */

    public void setDokumendid(ArrayList<NoppeDokument> dokumendid) {
        // The given list is copied into the model's own list. Every document starts as marked.
        this.dokumendid.clear();
        if (dokumendid != null) {
            this.dokumendid.addAll(dokumendid);
        }
        for (NoppeDokument nd: this.dokumendid) {
            nd.märgistatud = true;
            // panen klientide nimele värvi
            int indexkr = this.dokumendid.indexOf(nd);
            if (indexkr < dokVärvid.size())
                nd.dokNimetusHtml = "<font color='" + dokVärvid.get(this.dokumendid.indexOf(nd)) + "'>" + nd.klient + "</font>";
            else nd.dokNimetusHtml = nd.klient;
        }
    }

    public boolean kasSaabNoppeAlustKasutada() {
        // Pakkeüksust saab kasutada ainult ühe dokumendi korral, kui kasutajal see lubatud on
        return Seaded.kasutaja.noppePakkeüksus && dokumendid.size() == 0;
    }

    public boolean kasSaabDokumentiPrintida() {
        return getDokument() != null;
    }

    public boolean kasSaabVäljumisDialogiNäidata() {
        return getDokument() != null;
    }

    public boolean kasMituDokumenti() {
        return dokumendid.size() > 0;
    }

    /**
     * Leaves kasAlustatud, noppeAlusKüsida and dokLisad untouched; setDokID sets the first two
     * itself.
     */
    public void reset() {
        dokumendid.clear();
        dokID = "";
        filter = FILTER_VAJANOPPIDA;
        filterLadu = "";
        dokument = null;
        read.clear();
        filtreeritudRead.clear();
        noppeAlus = null;
    }

    public ArrayList<NoppeDokument> getMärgistatudDokumendid() {
        ArrayList<NoppeDokument> rv = new ArrayList<>();
        for(NoppeDokument dok: this.dokumendid) {
            if (dok.märgistatud) {
                rv.add(dok);
            }
        }
        return rv;
    }


    /** Määrab dokumendiridade loendi. Vanu ridu ei säilitata, read sorteeritakse järjekorranumbri järgi */

    public void setRead(ArrayList<NoppeDokumendiRida> read) {
        this.read.clear();
        if (read == null)
            return;

        // sorteerime järjekorranumbri järgi
        Collections.sort(read, (k1, k2)->(k1.jrk > k2.jrk) ? 1 : ((k1.jrk < k2.jrk) ? -1 : 0));
        if (kasMituDokumenti()) {
            // mitme dokumendi korral lisame ridadele dokumendi nimetuse
            for (NoppeDokumendiRida rida : read) {
                NoppeDokument dok = this.getDokument(rida.dokID);
                if (dok != null){
                    rida.dokNimetus = Util.fromHtml(dok.dokNimetusHtml);
                }
                this.read.add(rida);
            }
        }
        else {
            this.read.addAll(read);
        }
        // Runs after read is filled, so the filter manager sees the new rows in sorted order.
        koostaKaubaFiltrid();
    }

    /** Annab ridade filtreeringud filtrihaldurile */

    private void koostaKaubaFiltrid() {
        // One entry per row in row order, duplicates included.
        ArrayList<String> filtriseq = new ArrayList<>();
        for (NoppeDokumendiRida rida: read) {
            filtriseq.add(rida.filtreering);
        }
        filtriHaldur.setFiltreeringud(filtriseq);
    }

    public boolean kasSaabDokLisasidKasutada() {
        // Extra document data can be used only in single-document mode, and only when that list is
        // non-empty.
        return dokumendid.size() == 0 && dokLisad != null && dokLisad.size() > 0;
    }
}
