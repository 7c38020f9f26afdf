/*
 * Bridges screens to the Veebiserver calls. Each request method posts a task on the background
 * poster. The task calls one or more server methods, checks the code in each ServeriVastus, and
 * hands either a payload or an exception back through the single listener on the UI thread. Failed
 * responses go through viga, and any exception raised inside a task, including an address check or
 * a cast, is caught and sent to onError. Some methods chain several server calls, stamp returned
 * rows with identifiers, fill view models or static lists in place, or record a load time in
 * Olekud before posting. The listener field is read only when the UI task runs, and every request
 * shares it.
 */
package ee.jalbenia.laomees.data;

import android.content.Context;

import com.normetec.threadposter.BackgroundThreadPoster;
import com.normetec.threadposter.UiThreadPoster;

import ee.jalbenia.laomees.Olekud;
import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.Veebiserver;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.common.BusinessException;
import ee.jalbenia.laomees.common.dokumendilisad.DokLisadModel;
import ee.jalbenia.laomees.inventeerimine.inv2.InventuuriKaupModel;
import ee.jalbenia.laomees.komplekteerimine.NoppeKaupViewModel;
import ee.jalbenia.laomees.vastuvuf5tmine.SissetulekViewModel;
import ee.jalbenia.laomees.vastuvuf5tmine.SissetulekuKaupViewModel;

import java.util.ArrayList;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

/**
 * Requests are not tagged with any identifier. A listener that has several requests in flight
 * receives only the bare payload objects and must tell them apart by their type or content.
 */
public class LaomeesServer {
    /**
     * One Veebiserver, constructed with a null argument, serves all requests. Its methods are
     * invoked only inside tasks posted to bgPoster, or inside the private helpers those tasks
     * call, never on the caller's thread.
     */
    private Veebiserver server = new Veebiserver(null);

    /**
     * The callback pair used by every request. What Object onResult carries depends on the method:
     * the andmed list, a single value, the whole ServeriVastus, the caller's own object after it
     * was filled, or null as a bare success signal.
     */
    public interface LaomeesServerListener {

        void onError(Exception error);
        void onResult(Object tulemus);
    }

    /**
     * The single receiver for all requests. It may be null, in which case results and errors are
     * discarded without notice.
     */
    private LaomeesServerListener listener;

    /**
     * Runs request tasks. All server traffic happens in lambdas posted here.
     */
    BackgroundThreadPoster bgPoster;
    /**
     * Carries results, errors and the packing-unit event from komplekteeri onto the UI thread.
     */
    UiThreadPoster uiPoster;

    /**
     * Both posters must be non-null. Every request method dereferences bgPoster, and onResult and
     * onError dereference uiPoster.
     */
    public LaomeesServer(BackgroundThreadPoster bgPoster, UiThreadPoster uiPoster) {
        this.bgPoster = bgPoster;
        this.uiPoster = uiPoster;
    }

    /**
     * May be replaced or cleared at any time. A result that is already posted but has not yet run
     * goes to whichever listener is set when it runs, because the field is read inside the UI
     * task.
     */
    public void setListener(LaomeesServerListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the field into a local inside the UI task. This way the null check and the call see
     * the same listener even if setListener runs in between. A null listener drops the result.
     */
    private void onResult(Object tulemus) {
        uiPoster.post(() -> {
            LaomeesServerListener listener = this.listener;
            if (listener != null)
                listener.onResult(tulemus);
        });
    }

    /**
     * Uses the same delivery rule as onResult. Exceptions from viga, BusinessException from the
     * address checks, and any runtime exception such as a failed cast all arrive here.
     */
    private void onError(Exception e) {
        uiPoster.post(() -> {
            LaomeesServerListener listener = this.listener;
            if (listener != null)
                listener.onError(e);
        });
    }

    /**
     * Always throws, so code after a viga call on the same path never runs and the task's catch
     * reports the exception. veaNr 50000 selects BusinessException; any other number gives a plain
     * Exception; both carry tekst. The methods below use two tests: checking kood == 2 treats
     * every other code as success, while checking kood == 1 treats every other code as failure.
     */
    private void viga(ServeriVastus result) throws Exception {
        if (result.veaNr == 50000)
            throw new BusinessException(result.tekst);
        else
            throw new Exception(result.tekst);
    }

    /**
     * Uses the kood == 2 test and passes andmed on unchanged, null included.
     */
    public void getNoppePartiid(String dokreaID, boolean paigutuseAadressita, String tarnija) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getNoppePartiid(dokreaID, paigutuseAadressita, tarnija);

                if (result.kood == 2)
                    viga(result);
                else
                    onResult(result.andmed);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Overload with no document or row; it forwards null for both.
     */
    public void getKaubaÜhikud(String kaubaID) {
        getKaubaÜhikud(kaubaID, null, null);
    }

    /**
     * Unlike most lookups, a null andmed is turned into an empty ArrayList, so a successful call
     * always delivers a list.
     */
    public void getKaubaÜhikud(String kaubaID, String dokID, String reaID) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getKaubaÜhikud(kaubaID, dokID, reaID);

                if (result.kood == 2)
                    viga(result);
                else
                    onResult(result.andmed != null ? result.andmed : new ArrayList<>());
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Calls getSissetulekud with a null ID and delivers the whole andmed. getSissetulek uses the
     * same server call with an ID and then filters the list itself.
     */
    public void getSissetulekud() {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getSissetulekud(null);

                if (result.kood == 2)
                    viga(result);
                else
                    onResult(result.andmed);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Forwards kood and liik unchanged and delivers andmed under the kood == 2 test.
     */
    public void getAlusdokumendid(String kood, int liik) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getAlusdokumendid(kood, liik);

                if (result.kood == 2)
                    viga(result);
                else
                    onResult(result.andmed);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Saves the incoming document and reports an id, not the saved object. That id is the matching
     * entry's id when the server returns a list, or väärtused.dokID when it returns none.
     */
    public void salvestaSissetulek(final Sissetulek d) {

        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.salvestaSissetulek(d);

                if (result.kood == 2)
                    viga(result);
                else {
                    // An unchecked cast. If andmed holds something other than a list of
                    // Sissetulek, a ClassCastException surfaces in the loop and goes to onError.
                    ArrayList<Sissetulek> sissetulekud = (ArrayList<Sissetulek>) result.andmed;

                    if (sissetulekud != null) {
                        // An empty d.id makes the condition true for the first element, so a new
                        // document takes the first returned id. For example, with d.id "" and a
                        // returned list [A, B], the result is A's id. With d.id equal to B's id,
                        // the result is B's id.
                        for (Sissetulek sissetulek : sissetulekud)
                            if (Util.equals(sissetulek.id, d.id) || d.id.length() == 0) {
                                onResult(sissetulek.id);
                                return;
                            }

                        // A returned list with no match yields null, not an error.
                        onResult(null);
                    } else {
                        // With no list in the response, the id comes from väärtused.dokID.
                        onResult(result.väärtused.dokID);
                    }
                }
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Forwards the item id and quantity and delivers andmed under the kood == 2 test.
     */
    public void getMõõdud(String kaubaID, double kogus) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getMõõdud(kaubaID, kogus);

                if (result.kood == 2)
                    viga(result);
                else
                    onResult(result.andmed);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Searches by barcode and fills the passed Joonkood in place, then delivers that same object.
     * It first searches with getOtsinguKood(); if nothing is found it retries with the raw tekst.
     */
    public void otsiJoonkoodi(Joonkood joonkood) {
        bgPoster.post(() -> {
            try {
                // Clears earlier results first, so a failed search leaves the object empty rather
                // than holding stale objects. The list is changed on the background thread, before
                // the listener sees it.
                joonkood.objektid.clear();
                String otsinguKood = joonkood.getOtsinguKood();
                ArrayList<LaoObjekt> objektid = null;
                ServeriVastus result = server.otsiJoonkoodi(otsinguKood);

                // Here only kood 1 counts as success; any other code throws before the fallback is
                // tried.
                if (result.kood == 1) {
                    objektid = (ArrayList<LaoObjekt>) result.andmed;
                } else {
                    viga(result);
                }

                if (objektid == null || objektid.size() == 0) {
                    // The retry happens only when the first search gave null or an empty list and
                    // tekst differs from the search code. For example, search code "123" with
                    // tekst "0123" tries "0123" next. If both are equal, no second call is made.
                    if (!joonkood.tekst.equals(otsinguKood)) {
                        otsinguKood = joonkood.tekst;
                        result = server.otsiJoonkoodi(otsinguKood);

                        if (result.kood == 1) {
                            objektid = (ArrayList<LaoObjekt>) result.andmed;
                        } else {
                            viga(result);
                        }
                    }
                }

                if (objektid != null) {
                    for (LaoObjekt objekt2 : objektid) {
                        // Each object records the code that actually found it, which is the raw
                        // tekst when the retry produced the hits.
                        objekt2.joonkood = otsinguKood;
                        joonkood.objektid.add(objekt2);
                    }
                }

                // Takes väärtused from whichever search ran last, so after a retry it belongs to
                // the second response.
                joonkood.päringuVäärtused = result.väärtused;

                onResult(joonkood);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Forwards all six filters in order and delivers andmed under the kood == 2 test.
     */
    public void getPaigutused(String kaubaID, String partiiID, String aadress, String dokKood, String kuupäev, String tarnija) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getPaigutused(kaubaID, partiiID, aadress, dokKood, kuupäev, tarnija);

                if (result.kood == 2)
                    viga(result);
                else
                    onResult(result.andmed);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers only väärtused.info from the response, not its list payload.
     */
    public void getPaigutusTeavitus(String partiiID, String aadress) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getTeavitus(partiiID, aadress);

                if (result.kood == 2)
                    viga(result);
                else
                    onResult(result.väärtused.info);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Uses the strict kood == 1 test, so any other code throws; on success andmed is delivered.
     */
    public void getKasutaja(String versioon, String kasutajaID, String lisaväärtused) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getKasutaja(versioon, kasutajaID, lisaväärtused);

                if (result.kood == 1)
                    onResult(result.andmed);
                else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Saves a receipt row, then asks for getNoppekäsud for the same row. It delivers the save
     * response, with its andmed replaced by the second call's data when that data is available.
     */
    public void salvestaSissetulekuRida(SissetulekuRida rida, int käsk) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.salvestaSissetulekuRida(rida, käsk);

                if (result.kood == 2)
                    viga(result);
                else {
                    try {
                        // Runs only after the save passed the kood == 2 test. Its own failure is
                        // absorbed by the inner catch, so the listener still gets the save result.
                        ServeriVastus res = server.getNoppekäsud(rida);

                        // Replaces andmed only when the second call is not kood 2 and returned
                        // data; otherwise the save response keeps its own andmed.
                        if (res.kood != 2 && res.andmed != null) {
                            result.andmed = res.andmed;
                        }
                    } catch (Exception ee) {
                        // noppekäskude laadimise viga ei takista rea salvestamise tulemust
                    }

                    // Delivers the whole ServeriVastus, so the listener can read both the save
                    // fields and the substituted andmed.
                    onResult(result);
                }
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers andmed under the kood == 2 test. ostukorviAlustamine calls the same server method
     * to find a newly started basket.
     */
    public void getOstukorvid() {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getOstukorvid();

                if (result.kood == 2)
                    viga(result);
                else
                    onResult(result.andmed);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers andmed under the kood == 2 test, with no arguments.
     */
    public void getInventuuriDokumendid() {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getInventuuriDokumendid();

                if (result.kood == 2)
                    viga(result);
                else
                    onResult(result.andmed);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Records the time in Olekud on the caller's thread before the task is even posted. The
     * timestamp therefore marks when the request was issued, and it is set even if the request
     * fails.
     */
    public void getNoppeDokumendid(int probleemid, String kood, String tarnija) {
        Olekud.noppeDokumendidLaetudAeg = System.currentTimeMillis();

        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getNoppeDokumendid(probleemid, kood, tarnija);

                if (result.kood == 2)
                    viga(result);
                else
                    onResult(result.andmed);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Completes a picking batch. When kasUusPakk is true it first obtains a new packing unit from
     * the server and uses its code in place of pakkID.
     */
    public void komplekteeri(String käsutuskood, NoppePartii partii, String uusAadress, String pakkID, String partnerPakkID, boolean kasUusPakk, String taara) {
        bgPoster.post(() -> {
            try {
                // Without a new unit, the caller's pakkID is sent unchanged.
                String varuKood = pakkID;

                if (kasUusPakk) {
                    ServeriVastus result = server.pakkeüksus(käsutuskood, true, null);

                    // Requires kood 1 and a non-empty String väärtus. Any other outcome, including
                    // kood 1 with a null or empty value, goes to viga and stops before
                    // komplekteeri is called.
                    if (result.kood == 1 && result.väärtus != null && ((String) result.väärtus).length() > 0) {
                        varuKood = ((String) result.väärtus).trim();
                        // A copy is needed because the lambda below may capture only effectively
                        // final locals, and varuKood is reassigned.
                        String finalVaruKood = varuKood;
                        // The event is posted before komplekteeri runs. Subscribers therefore
                        // learn the new unit code even if the following call fails.
                        uiPoster.post(() -> {
                            EventBus.getDefault().post(new BusEvent(BusEvent.NOPPEPAKKEÜKSUS, finalVaruKood));
                        });
                    } else {
                        viga(result);
                    }
                }

                // Sends varuKood, which is the fresh unit code when one was created and pakkID
                // otherwise.
                ServeriVastus result = server.komplekteeri(partii, uusAadress, varuKood, partnerPakkID, taara);

                // Success delivers null; the new unit code reaches the UI only through the
                // EventBus post.
                if (result.kood == 2)
                    viga(result);
                else
                    onResult(null);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Saves a packing unit and optionally prints. A print is requested only when printInfo has a
     * non-empty printerID.
     */
    public void salvestaPakkeüksus(String käsutuskood, boolean kasUus, Alus alus, PrintInfo printInfo) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.pakkeüksus(käsutuskood, kasUus, alus);

                // The print is sent before the save result is checked, so it is sent whatever kood
                // the save returned. The print response is not inspected, but an exception it
                // throws goes to onError instead of the save result.
                if (printInfo != null && printInfo.printerID != null && printInfo.printerID.length() > 0) {
                    server.printDokument(printInfo);
                }

                // On kood 1 the server's väärtus is delivered as returned.
                if (result.kood == 1)
                    onResult(result.väärtus);
                else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers andmed under the kood == 2 test.
     */
    public void salvestaNoppeDokument(NoppeDokument doc) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.salvestaNoppeDokument(doc);

                if (result.kood == 2)
                    viga(result);
                else
                    onResult(result.andmed);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers the rows of one picking document. Null andmed becomes an empty list, and every row
     * is stamped with the requested id.
     */
    public void getNoppeDokumendiRead(String id) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getNoppeDokumendiRead(id);

                if (result.kood == 1) {
                    ArrayList<NoppeDokumendiRida> read = (ArrayList<NoppeDokumendiRida>) result.andmed;

                    if (read == null)
                        read = new ArrayList<>();

                    for (NoppeDokumendiRida rida : read) {
                        // Stamps each row with its parent id so later calls can use dokID without
                        // knowing which request produced the row.
                        rida.dokID = id;
                    }

                    onResult(read);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers the whole response on kood 1.
     */
    public void salvestaVeoring(Veoring veoring) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.salvestaVeoring(veoring);

                if (result.kood == 1)
                    onResult(result);
                else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Merges several routes with one server call that receives their ids as a single
     * comma-separated string.
     */
    public void veoringideÜhendamine(ArrayList<Veoring> veoringud) {
        bgPoster.post(() -> {
            try {
                String veoringudeID = "";

                // The separator is added only before the second and later ids. For example, ids A,
                // B, C give "A,B,C". An empty list sends "".
                for (Veoring veoring : veoringud) {
                    if (veoringudeID.length() > 0)
                        veoringudeID += ",";

                    veoringudeID += veoring.id;
                }

                ServeriVastus result = server.veoringideÜhendamine(veoringudeID);

                if (result.kood == 1)
                    onResult(result);
                else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Forwards the id and liik and delivers andmed under the kood == 2 test.
     */
    public void getLaoObjektiVäljad(final String ID, int liik) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getLaoObjektiVäljad(ID, liik);

                if (result.kood == 2)
                    viga(result);
                else
                    onResult(result.andmed);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Saves field rows, then looks the saved object up by the id the server returned, and delivers
     * that object. An empty list skips the server and delivers null.
     */
    public void salvestaLaoObjektiVäljad(final ArrayList<LaoObjektiVue4li> read) {
        bgPoster.post(() -> {
            try {
                if (read.size() > 0) {
                    ServeriVastus result = server.salvestaLaoObjektiVäljad(read);

                    if (result.kood == 1) {
                        // The id of the saved object arrives in väärtus. A null or empty id skips
                        // the lookup and ends with a null result.
                        String objektID = (String) result.väärtus;

                        if (objektID != null && objektID.length() > 0) {
                            // Reuses result for the text search, so the save response is no longer
                            // available after this line.
                            result = server.otsiTeksti(objektID);

                            if (result.kood == 1) {
                                ArrayList<LaoObjekt> objektid = (ArrayList<LaoObjekt>) result.andmed;

                                for (LaoObjekt objekt : objektid) {
                                    // Requires both the same ID and the liik of the first saved
                                    // row, so an object of another kind with the same ID is not
                                    // chosen.
                                    if (objekt.ID.equals(objektID) && objekt.liik == read.get(0).liik) {
                                        onResult(objekt);
                                        return;
                                    }
                                }
                            } else
                                viga(result);
                        }
                    } else
                        viga(result);
                }

                // Reached when nothing was saved, no id came back, or no object matched.
                onResult(null);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers andmed under the kood == 2 test.
     */
    public void otsiTeksti(String otsinguTekst) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.otsiTeksti(otsinguTekst);

                if (result.kood == 2)
                    viga(result);
                else
                    onResult(result.andmed);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers the whole response on kood 1, with the chosen action id forwarded.
     */
    public void laoObjektiTegevus(LaoObjekt laoObjekt, int tegevusID) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.laoObjektiTegevus(laoObjekt, tegevusID);

                if (result.kood == 1)
                    onResult(result);
                else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers the whole response on kood 1.
     */
    public void kustutaSissetulekuRida(String ID, int liik) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.kustutaSissetulekuRida(ID, liik);

                if (result.kood == 1)
                    onResult(result);
                else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers andmed on kood 1. getSissetulekuSisuRead calls the same server method three times
     * with different arguments.
     */
    public void getAlusdokumendiRead(String dokID, int liik, String tarnija, String sortering) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getAlusdokumendiRead(dokID, liik, tarnija, sortering);

                if (result.kood == 1)
                    onResult(result.andmed);
                else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Fetches through getSissetulekud with an ID and then picks the entry itself.
     */
    public void getSissetulek(String ID) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getSissetulekud(ID);

                if (result.kood == 1) {
                    ArrayList<Sissetulek> sissetulekud = (ArrayList<Sissetulek>) result.andmed;

                    if (sissetulekud != null) {
                        for (Sissetulek sissetulek : sissetulekud)
                            if (sissetulek.id.equals(ID)) {
                                onResult(sissetulek);
                                return;
                            }
                    }

                    onResult(null);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Like getNoppeDokumendid, stores the request time in Olekud before posting, whether or not
     * the load succeeds.
     */
    public void getPaigutuskorraldused() {
        Olekud.paigutusKorraldusedLaetudAeg = System.currentTimeMillis();

        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getPaigutuskorraldused();

                if (result.kood == 2)
                    viga(result);
                else
                    onResult(result.andmed);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Validates the target address with an extra server search before saving. An unknown address
     * fails with a localized BusinessException and nothing is saved.
     */
    public void salvestaPaigutus(Paigutus paigutus, final Context konteks) {
        bgPoster.post(() -> {
            try {
                if (!kasLaoAadress(paigutus.sihtAadress)) {
                    // The message is read from konteks resources inside the background task, so
                    // the Context passed in is held until the task runs.
                    throw new BusinessException(konteks.getString(R.string.teade_tundmatuAadress));
                }

                ServeriVastus result = server.salvestaPaigutus(paigutus);

                if (result.kood == 1)
                    onResult(result);
                else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Saves through the overload that also takes printInfo and skips the address check done in
     * salvestaPaigutus.
     */
    public void salvestaTöötlusPaigutus(Paigutus paigutus, PrintInfo printInfo) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.salvestaPaigutus(paigutus, printInfo);

                if (result.kood == 1)
                    onResult(result);
                else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Runs synchronously on the calling task's thread. It returns true only if the barcode search
     * for the address finds at least one object with liik 2. A failed search throws through viga.
     */
    private boolean kasLaoAadress(String aadress) throws Exception {
        ServeriVastus result = server.otsiJoonkoodi(aadress);

        if (result.kood == 1) {
            ArrayList<LaoObjekt> objektid = (ArrayList<LaoObjekt>) result.andmed;

            if (objektid != null) {
                for (LaoObjekt objekt : objektid) {
                    if (objekt.liik == 2) {
                        return true;
                    }
                }
            }

            // A successful search with null andmed, or with no object of liik 2, returns false.
            return false;
        } else
            viga(result);

        return false;
    }

    /**
     * Saves placements one by one and stops at the first failure. Placements saved before it stay
     * saved, and null is delivered only after all of them succeed.
     */
    public void salvestaPaigutused(final ArrayList<Paigutus> paigutused) {
        bgPoster.post(() -> {
            try {
                for (Paigutus paigutus : paigutused) {
                    ServeriVastus result = server.salvestaPaigutus(paigutus);

                    if (result.kood != 1)
                        viga(result);
                }

                onResult(null);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Selects a placement order. Unless force is set, it first checks whether someone else already
     * holds the order.
     */
    public void valiPaigutuKorraldus(Paigutuskorraldus korraldus, boolean force) {
        bgPoster.post(() -> {
            try {
                if (!force) {
                    // Fetches the full list of orders to read the current holder; this costs a
                    // second server round trip.
                    Paigutuskorraldus valitudKorraldus = getPaigutuskorraldus(korraldus.id);

                    if (valitudKorraldus != null && valitudKorraldus.laomees.length() > 0) {
                        // The order is held by someone else when laomees is non-empty and differs
                        // from the logged-in user's id. In that case the found order is delivered
                        // in place of null and no selection is sent. A later call with force set
                        // skips this check.
                        if (!Seaded.kasutaja.id.equals(valitudKorraldus.laomees)) {
                            onResult(valitudKorraldus);
                            return;
                        }
                    }
                }

                // A kood other than 1 throws through viga, so the null below means the selection
                // succeeded.
                ServeriVastus result = server.valiPaigutuKorraldus(korraldus);

                if (result.kood != 1)
                    viga(result);

                onResult(null);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Runs on the calling task's thread and does not check kood. It reads andmed directly and
     * returns null when there is no list or no entry with an equal id.
     */
    private Paigutuskorraldus getPaigutuskorraldus(String ID) throws Exception {
        ServeriVastus result = server.getPaigutuskorraldused();
        ArrayList<Paigutuskorraldus> korraldused = (ArrayList<Paigutuskorraldus>) result.andmed;

        if (korraldused != null) {
            for (Paigutuskorraldus korraldus : korraldused) {
                if (korraldus.id.equals(ID)) {
                    return korraldus;
                }
            }
        }

        return null;
    }

    /**
     * Saves with every argument forwarded. Because viga always throws, only a kood 1 response
     * reaches the delivery of väärtused.dokID.
     */
    public void salvestaKleepimine(String avianrID, double kogus, double hind, String alusID,
                                   String aadress, String märkused,
                                   ArrayList<Taara> taaraAndmed, boolean kasLõpetada, String taaraID) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.salvestaKleepimine(avianrID, kogus, hind, alusID, aadress, märkused,
                        taaraAndmed, kasLõpetada, taaraID);

                if (result.kood != 1) {
                    viga(result);
                }

                onResult(result.väärtused.dokID);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Checks the row's address through kasLaoAadress before saving, with the same localized error
     * as salvestaPaigutus.
     */
    public void salvestaInventeerimine(InventuuriDokumendiRida rida, final Context konteks) {
        bgPoster.post(() -> {
            try {
                if (!kasLaoAadress(rida.aadress)) {
                    throw new BusinessException(konteks.getString(R.string.teade_tundmatuAadress));
                }

                ServeriVastus result = server.salvestaInventeerimine(rida);

                if (result.kood == 1)
                    onResult(result);
                else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers the whole response under the kood == 2 test, so any code other than 2 counts as
     * done.
     */
    public void sissetulekuDokumentArvele(String dokID) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.sissetulekuDokumentArvele(dokID);

                if (result.kood == 2)
                    viga(result);
                else
                    onResult(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers andmed under the kood == 2 test; the barcode list is passed to the server as given.
     */
    public void getInventuuriDokumendiRead(String dokID, String sortering, final ArrayList<LaoObjekt> joonkoodid, String kaubaID) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getInventuuriDokumendiRead(dokID, sortering,
                        joonkoodid, kaubaID);

                if (result.kood == 2)
                    viga(result);
                else
                    onResult(result.andmed);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Same flow as getInventuuriDokumendiRead, but it calls getInventuuriDokumendiRead_2 on the
     * server.
     */
    public void getInventuuriDokumendiRead_2(String dokID, String sortering, final ArrayList<LaoObjekt> joonkoodid, String kaubaID) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getInventuuriDokumendiRead_2(dokID, sortering,
                        joonkoodid, kaubaID);

                if (result.kood == 2)
                    viga(result);
                else
                    onResult(result.andmed);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers the whole response on kood 1.
     */
    public void salvestaUusAlusekood(String alus, String kaubaID, double kogus, final String aadress) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.salvestaUusAlusekood(alus, kaubaID, kogus, aadress);

                if (result.kood == 1)
                    onResult(result);
                else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers the whole response on kood 1.
     */
    public void tühistaAlusekood(final String alusekood) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.tühistaAlusekood(alusekood);

                if (result.kood == 1)
                    onResult(result);
                else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers andmed on kood 1.
     */
    public void getKaaluTaara(String kaubaID, double kogus, String partiiID, String aadress) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getKaaluTaara(kaubaID, kogus, partiiID, aadress);

                if (result.kood == 1)
                    onResult(result.andmed);
                else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Stores the request time in Olekud before posting, then delivers väärtused instead of andmed.
     */
    public void getNoppeInfo() {
        Olekud.noppeInfoLaetudAeg = System.currentTimeMillis();

        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getNoppeInfo();

                if (result.kood == 1)
                    onResult(result.väärtused);
                else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers andmed on kood 1, with the basket passed to the server.
     */
    public void getKataloogiKaubad(String kaubaTabID, String joonkood, String filter, Ostukorv ostukorv) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getKataloogiKaubad(kaubaTabID, joonkood, filter, ostukorv);

                if (result.kood == 1)
                    onResult(result.andmed);
                else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers andmed on kood 1.
     */
    public void getAsendusKaubad(String kood) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getAsendusKaubad(kood);

                if (result.kood == 1)
                    onResult(result.andmed);
                else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers andmed on kood 1.
     */
    public void kustutaInventuuriLugemine(String ID) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.kustutaInventuuriLugemine(ID);

                if (result.kood == 1) {
                    onResult(result.andmed);
                } else {
                    viga(result);
                }
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Fills the given model in place and delivers null when done. It loads the row when needed,
     * then the item's units and its picking batches into the model.
     */
    public void getNoppeKaup(NoppeKaupViewModel model, boolean väljaOstmisega, String tarnija, boolean force) {
        bgPoster.post(() -> {
            try {
                // The row is fetched again only when the model has none yet or force is set.
                // Otherwise the row already in the model is reused.
                if (model.rida == null || force) {
                    ServeriVastus result = server.getNoppeDokumendiRead(model.dokID);

                    if (result.kood == 2)
                        viga(result);
                    else {
                        ArrayList<NoppeDokumendiRida> read = (ArrayList<NoppeDokumendiRida>) result.andmed;

                        if (read != null) {
                            for (NoppeDokumendiRida rida : read) {
                                // Picks the row whose id equals reaID. If none matches, model.rida
                                // keeps its earlier value, which on a forced reload may be the old
                                // row.
                                if (rida.id.equals(model.reaID)) {
                                    model.setRida(rida);
                                    break;
                                }
                            }
                        }
                    }
                }

                // Without a row, units and batches are not loaded, and the listener still gets
                // null as success.
                if (model.rida != null) {
                    ServeriVastus result = server.getKaubaÜhikud(model.rida.kaubaID, model.dokID, model.reaID);

                    if (result.kood == 2)
                        viga(result);
                    else
                        model.setKaubaÜhikud((ArrayList) result.andmed);

                    // Both model setters are called on the background thread before the listener
                    // is notified.
                    result = server.getNoppePartiid(model.reaID, väljaOstmisega, tarnija);

                    if (result.kood == 2)
                        viga(result);
                    else
                        model.setNoppePartiid((ArrayList) result.andmed);
                }

                onResult(null);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers the whole response on kood 1.
     */
    public void paigutuseKontroll(String partiiID, String aadress) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.paigutusKontroll(partiiID, aadress);

                if (result.kood == 1)
                    onResult(result);
                else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Saves the stock line, then runs paigutusKontroll for the placement's batch and address. It
     * delivers that second response, not the save response.
     */
    public void salvestaAluseLaoseis(Paigutus paigutus, String laoseisID, double hind, boolean kasKoguseMuutus) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.salvestaAluseLaoseis(laoseisID, hind, kasKoguseMuutus);

                if (result.kood == 1) {
                    // Reuses result, so a failure here is reported even though the save before it
                    // succeeded.
                    result = server.paigutusKontroll(paigutus.partiiID, paigutus.aadress);

                    if (result.kood == 1)
                        onResult(result);
                    else
                        viga(result);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers null on kood 1.
     */
    public void saadaSorteerimisele(Paigutus paigutus) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.saadaSorteerimisele(paigutus);

                if (result.kood == 1) {
                    onResult(null);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Calls the same server method as getNoppeDokumendiAluseSisu and delivers andmed on kood 1.
     */
    public void getPakkeüksuseSisu(String pakkID) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getNoppeDokumendiAluseSisu(pakkID);

                if (result.kood == 1) {
                    onResult(result.andmed);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers andmed on kood 1.
     */
    public void koondaPakkeüksus(String paki1, String paki2) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.koondaPakkeüksus(paki1, paki2);

                if (result.kood == 1) {
                    onResult(result.andmed);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers andmed on kood 1.
     */
    public void getVeoringid() {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getVeoringid();

                if (result.kood == 1) {
                    onResult(result.andmed);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers andmed on kood 1.
     */
    public void getSeotudTaara(String taaraID, String otsing) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getSeotudTaara(taaraID, otsing);

                if (result.kood == 1) {
                    onResult(result.andmed);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers andmed on kood 1.
     */
    public void salvestaSeotudTaara(Taara taara) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.salvestaSeotudTaara(taara);

                if (result.kood == 1) {
                    onResult(result.andmed);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Finds drivers. For some user kinds it asks the server with the search text; for all others
     * it fetches every user and keeps those marked kasAutojuht.
     */
    public void getAutojuhid(final String otsing) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result;

                if (Seaded.kasutaja.kasKaupmees() || Seaded.kasutaja.kasMobec() || Seaded.kasutaja.kasKMA() || Seaded.kasutaja.kasEstover()) {
                    result = server.getAutojuhid(otsing);
                } else {

                    // The search text is not sent in this branch, so every user flagged as a
                    // driver is returned.
                    result = server.getKasutajad();

                    if (result.andmed != null) {
                        ArrayList<Kasutaja> filtreeritud = new ArrayList<>();

                        for (Kasutaja kasutaja : (ArrayList<Kasutaja>) result.andmed) {
                            if (kasutaja.kasAutojuht)
                                filtreeritud.add(kasutaja);
                        }

                        result.andmed = filtreeritud;
                    }
                }

                // The filter above runs before this check. A kood other than 1 still throws
                // through viga, whatever was filtered.
                if (result.kood == 1) {
                    onResult(result.andmed);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers andmed on kood 1.
     */
    public void getVeoringiSaadetised(final String veoringID, final int liik) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getVeoringiSaadetised(veoringID, liik);

                if (result.kood == 1) {
                    onResult(result.andmed);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers null on kood 1.
     */
    public void veoringiPoolitamine(String veoringID) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.veoringiPoolitamine(veoringID);

                if (result.kood == 1) {
                    onResult(null);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Saves every shipment even when some fail. All failure texts are gathered and raised together
     * as one plain Exception, never a BusinessException.
     */
    public void salvestaVeoringiSaadetised(final ArrayList<Dokument> saadetised, final int liik) {
        bgPoster.post(() -> {
            try {
                String vead = "";

                for (Dokument saadetis : saadetised) {
                    ServeriVastus result = server.salvestaVeoringiSaadetis(saadetis, liik);

                    if (result.kood != 1) {
                        // Each failure adds its tekst and a CRLF. For example, two failures with
                        // texts a and b give "a\r\nb\r\n". Shipments that succeeded stay saved.
                        vead += result.tekst + "\r\n";
                    }
                }

                if (vead.length() > 0)
                    throw new Exception(vead);

                onResult(null);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * The server's response is not inspected; only an exception from logout turns into onError.
     */
    public void logout() {
        bgPoster.post(() -> {
            try {
                server.logout();
                onResult(null);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Saves a variant, then searches for it by the same key and delivers the hits, each with
     * joonkood set to the key. The list may be null.
     */
    public void salvestaVariantKaup(final String võti, String kood, final String info) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.salvestaVariantKaup(võti, kood, info);

                if (result.kood != 1)
                    viga(result);

                // Runs only after the save returned kood 1, since viga throws otherwise.
                result = server.otsiJoonkoodi(võti);

                if (result.kood == 1) {
                    ArrayList<LaoObjekt> objektid = (ArrayList<LaoObjekt>) result.andmed;
                    if (objektid != null) {
                        for (LaoObjekt objekt : objektid) {
                            objekt.joonkood = võti;
                        }
                    }

                    onResult(objektid);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers andmed on kood 1.
     */
    public void getKontrollDokumendid(int liik, String dokID) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getKontrollDokumendid(liik, dokID);

                if (result.kood == 1) {
                    onResult(result.andmed);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers andmed on kood 1.
     */
    public void getKontrollDokumendiRead(String dokID) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getKontrollDokumendiRead(dokID);

                if (result.kood == 1) {
                    onResult(result.andmed);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers andmed on kood 1. getInventuuriKaup reuses the same server call with a null
     * barcode.
     */
    public void getKaubad(String otsinguKood, String joonkood) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getKaubad(otsinguKood, joonkood);

                if (result.kood == 1) {
                    onResult(result.andmed);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Saves rows in order and stops at the first failure. Earlier rows stay saved, and null is
     * delivered only after all rows succeed.
     */
    public void salvestaKontrollDokumendiRead(final ArrayList<KontrollRida> read) {
        bgPoster.post(() -> {
            try {
                for (KontrollRida rida : read) {
                    ServeriVastus result = server.salvestaKontrollDokumendiRida(rida);

                    if (result.kood != 1) {
                        viga(result);
                    }
                }

                onResult(null);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers andmed on kood 1.
     */
    public void getKontrollProbleemid(String avianrID) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getKontrollProbleemid(avianrID);

                if (result.kood == 1) {
                    onResult(result.andmed);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers null on kood 1.
     */
    public void lõpetaKontrollDokument(String dokID) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.lõpetaKontrollDokument(dokID);

                if (result.kood != 1) {
                    viga(result);
                } else {
                    onResult(null);
                }
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers the new document's id from väärtused.dokID on kood 1.
     */
    public void teeKontrollDokument(final String süsteemID) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.teeKontrollDokument(süsteemID);

                if (result.kood != 1) {
                    viga(result);
                } else {
                    onResult(result.väärtused.dokID);
                }
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers null on kood 1.
     */
    public void etikettimiseLõpetamine(final String süsteemID) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.etikettimiseLõpetamine(süsteemID);

                if (result.kood != 1) {
                    viga(result);
                } else {
                    onResult(null);
                }
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Builds one SissetulekViewModel from three row loads and refreshes two static lists in
     * SissetulekuKaupViewModel. It then delivers the model.
     */
    public void getSissetulekuSisuRead(final Sissetulek sissetulek, String süsteemID, String sortering) {
        bgPoster.post(() -> {
            try {
                // A null document is allowed: ids become empty strings and liik becomes 0, and the
                // loads still run with those values.
                String dokID = sissetulek != null ? sissetulek.id : "";
                String aluseDokID = sissetulek != null ? sissetulek.alusdokID : "";
                String tarnijaID = sissetulek != null ? sissetulek.tarnija : "";
                int liik = sissetulek != null ? sissetulek.liik : 0;
                SissetulekViewModel model = new SissetulekViewModel();

                // Failures of the three row loads go through viga and abort the whole model. A
                // null andmed leaves that list as the model's default.
                ServeriVastus result = server.getSissetulekuRead(dokID, liik, sortering);

                if (result.kood == 2) {
                    viga(result);
                } else {
                    if (result.andmed != null) {
                        model.sissetulekuRead = (ArrayList<SissetulekuRida>) result.andmed;

                        // Each row gets a reference to its document, which may be null when no
                        // document was passed.
                        for (SissetulekuRida rida : model.sissetulekuRead)
                            rida.sissetulek = sissetulek;
                    }
                }

                // Loads the base document rows with an empty sort string; the caller's sort order
                // is applied only to the comparison rows below.
                result = server.getAlusdokumendiRead(aluseDokID, liik, tarnijaID, "");

                if (result.kood == 2) {
                    viga(result);
                } else {
                    if (result.andmed != null)
                        model.alusdokumendiRead = (ArrayList) result.andmed;
                }

                // The comparison rows use the system id with the caller's sort order.
                result = server.getAlusdokumendiRead(süsteemID, liik, tarnijaID, sortering);

                if (result.kood == 2) {
                    viga(result);
                } else {
                    if (result.andmed != null)
                        model.võrdlusRead = (ArrayList) result.andmed;
                }

                // The problem list is refreshed only when the admin setting is on. Its failure is
                // ignored, so the previous static list stays.
                if (Seaded.admin.sissetulekuKaubaProbleem) {
                    result = server.getVastuvõtuProbleemid();

                    if (result.kood == 1) {
                        SissetulekuKaupViewModel.setProbleemid((ArrayList) result.andmed);
                    }
                }

                // The fixed arguments select the list handed to setTaara. A failure here is also
                // ignored and leaves the previous static value.
                result = server.getAlusdokumendiRead("-1", 0, "", "");

                if (result.kood == 1) {
                    SissetulekuKaupViewModel.setTaara((ArrayList) result.andmed);
                }


                // The two static setters have already run, so other models see the refreshed lists
                // by the time the listener receives this one.
                onResult(model);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers väärtused on kood 1.
     */
    public void getTöölaud() {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getTöölaud();

                if (result.kood == 1)
                    onResult(result.väärtused);
                else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers null on kood 1.
     */
    public void salvestaNoppekäsud(ArrayList<NoppeDokumendiRida> read) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.salvestaNoppekäsud(read);

                if (result.kood == 1)
                    onResult(null);
                else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Finishes a basket by one of two server calls, chosen by the user's ostumees value.
     */
    public void lõpetaOstukorv(Ostukorv ostukorv) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result;
                // ostumees 2 selects saadaOstukorv; every other value selects lõpetaOstukorv. Both
                // are judged by the same kood 1 test.
                if (Seaded.kasutaja.ostumees == 2)
                    result = server.saadaOstukorv(ostukorv);
                else
                    result = server.lõpetaOstukorv(ostukorv);

                if (result.kood == 1)
                    onResult(null);
                else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers null on kood 1.
     */
    public void tühistaOstukorv(String ostukorvID) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.tühistaOstukorv(ostukorvID);

                if (result.kood == 1)
                    onResult(null);
                else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers the whole response on kood 1.
     */
    public void getOstukorviKaubad(String ostukorviID) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getOstukorviKaubad(ostukorviID);

                if (result.kood == 1)
                    onResult(result);
                else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers the whole response on kood 1.
     */
    public void kustutaOstukorivKaup(final OstukorviKaup kaup) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.kustutaOstukorivKaup(kaup);

                if (result.kood == 1)
                    onResult(result);
                else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers null on kood 1.
     */
    public void kustutaNoppimine(String dokID) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.kustutaNoppimine(dokID);

                if (result.kood == 1) {
                    onResult(null);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers andmed on kood 1.
     */
    public void getDokLisad(final String ID, final boolean dokument) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getDokLisad(ID, dokument);

                if (result.kood == 1) {
                    onResult(result.andmed);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers null on kood 1.
     */
    public void salvestaDokLisad(final DokLisadModel lisa) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.salvestaDokLisad(lisa);

                if (result.kood == 1) {
                    onResult(null);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Sends only rida.id and delivers andmed on kood 1.
     */
    public void getInventuuriLugemised(final InventuuriDokumendiRida rida) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getInventuuriLugemised(rida.id);

                if (result.kood == 1) {
                    onResult((ArrayList) result.andmed);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers the andmed list on kood 1; the cast does not check element types.
     */
    public void getPartiid(final String kaubaID, String dokKood, Date kuupäev) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getPartiid(kaubaID, dokKood, kuupäev);

                if (result.kood == 1) {
                    onResult((ArrayList<Partii>) result.andmed);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers andmed on kood 1. getInventuuriKaup calls the same server method with most filters
     * left null.
     */
    public void getPartiid2(String kaubaID, String aadress, Date kuupäev, String vanaPartiiID, String kasKoguarvega) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getPartiid2(kaubaID, aadress, kuupäev, vanaPartiiID, kasKoguarvega);

                if (result.kood == 1) {
                    onResult((ArrayList<Partii>) result.andmed);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers whatever the server method returns, with no kood check; errors appear only as
     * exceptions.
     */
    public void lisaUusInventuuriRida(String inventuuriID, InventuuriDokumendiRida rida, boolean contin) {
        bgPoster.post(() -> {
            try {
                onResult(server.lisaUusInventuuriRida(inventuuriID, rida, contin));
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers the server's return value directly, with no kood check.
     */
    public void trükiDokumendid(String dokID) {
        bgPoster.post(() -> {
            try {
                onResult(server.trükiDokumendid(dokID));
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers andmed on kood 1.
     */
    public void getTootmisdokumendid(String kuupäev) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getTootmisdokumendid(kuupäev);

                if (result.kood == 1) {
                    onResult(result.andmed);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers andmed on kood 1.
     */
    public void getTootmisRead(String dokID) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getTootmisRead(dokID);

                if (result.kood == 1) {
                    onResult(result.andmed);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers null on kood 1.
     */
    public void kustutaTootmisRida(String dokID, int reaNr) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.kustutaTootmisRida(dokID, reaNr);

                if (result.kood == 1) {
                    onResult(null);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers the whole response on kood 1.
     */
    public void salvestaTootmisDokument(TootmisDokument doc) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.salvestaTootmisDokument(doc);

                if (result.kood == 1) {
                    onResult(result);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers the whole response on kood 1.
     */
    public void salvestaTootmisRida(TootmisRida rida) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.salvestaTootmisRida(rida);

                if (result.kood == 1) {
                    onResult(result);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers andmed on kood 1.
     */
    public void getTootmisLiigid() {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getTootmisLiigid();

                if (result.kood == 1) {
                    onResult(result.andmed);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers andmed on kood 1.
     */
    public void getPrintimisObjektid(String printerID) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getPrintimisObjektid(printerID);

                if (result.kood == 1) {
                    onResult(result.andmed);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers the whole response on kood 1. Unlike the print inside salvestaPakkeüksus, here the
     * print result is checked.
     */
    public void printDokument(final PrintInfo printInfo) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.printDokument(printInfo);

                if (result.kood == 1) {
                    onResult(result);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers andmed on kood 1.
     */
    public void getNoppeProbleemid() {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getNoppeprobleemid();

                if (result.kood == 1) {
                    onResult(result.andmed);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers andmed on kood 1.
     */
    public void getNoppeDokumendiAlused(String ID) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getNoppeDokumendiAlused(ID);

                if (result.kood == 1) {
                    onResult(result.andmed);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers andmed on kood 1.
     */
    public void getPrinterid() {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getPrinterid();

                if (result.kood == 1) {
                    onResult(result.andmed);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers andmed on kood 1.
     */
    public void getKliendid(int liik, String joonkood) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getKliendid(liik, joonkood);

                if (result.kood == 1) {
                    onResult(result.andmed);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Starts a basket, sets the caller's basket id from the response, then reloads all baskets. It
     * delivers the entry with that id, or null when none is found.
     */
    public void ostukorviAlustamine(Ostukorv ostukorv) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.ostukorviAlustamine(ostukorv);

                if (result.kood == 1) {
                    // A non-null väärtused.dokID overwrites the id already held by the basket.
                    if (result.väärtused.dokID != null)
                        ostukorv.id = result.väärtused.dokID;

                    // When the id is still empty, a String väärtus is used instead. The instanceof
                    // check already excludes null, so the separate null test adds nothing.
                    if (ostukorv.id.length() == 0 && result.väärtus != null && result.väärtus instanceof String)
                        ostukorv.id = (String) result.väärtus;

                    // loeme ostukorvid uuesti, et leida alustatud ostukorv
                    result = server.getOstukorvid();

                    // A failed reload is not reported as an error; it falls through to a null
                    // result even though the basket was started.
                    if (result.kood == 1 && result.andmed != null) {
                        for (Ostukorv ost : (ArrayList<Ostukorv>) result.andmed) {
                            if (ost.id.equals(ostukorv.id)) {
                                onResult(ost);
                                return;
                            }
                        }
                    }

                    onResult(null);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers andmed on kood 1.
     */
    public void getOstukorviLiigid() {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getOstukorviLiigid();

                if (result.kood == 1) {
                    onResult(result.andmed);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers andmed on kood 1.
     */
    public void getNoppimised(String kliendiID) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getNoppimised(kliendiID);

                if (result.kood == 1) {
                    onResult(result.andmed);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers andmed on kood 1.
     */
    public void getVastuvõtuAadressid(String süsteemID, String aadress) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getVastuvõtuAadressid(süsteemID, aadress);

                if (result.kood == 1) {
                    onResult(result.andmed);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers null on kood 1.
     */
    public void salvestaLaoseis(Paigutus paigutus, String ID) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.salvestaLaoseis(paigutus, ID);

                if (result.kood == 1) {
                    onResult(null);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers andmed on kood 1.
     */
    public void getOstukorviPartiid(String ostukorviID, String kaupaID) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getOstukorviPartiid(ostukorviID, kaupaID);

                if (result.kood == 1) {
                    onResult(result.andmed);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers the server's return value directly, with no kood check.
     */
    public void getKaubaAadressid(String kaubaID) {
        bgPoster.post(() -> {
            try {
                // An empty item id short-circuits with an empty list and no server call.
                if (kaubaID.length() == 0) {
                    onResult(new ArrayList<>());
                    return;
                }

                onResult(server.getKaubaAadressid(kaubaID));
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers null on kood 1.
     */
    public void salvestaOstukorivKaup(OstukorviKaup kaup, Joonkood joonkood) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.salvestaOstukorivKaup(kaup, joonkood);

                if (result.kood == 1) {
                    onResult(null);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers andmed on kood 1.
     */
    public void getOstuPõhjused() {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getOstuPõhjused();

                if (result.kood == 1) {
                    onResult(result.andmed);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers andmed on kood 1.
     */
    public void getKaubagrupid(String liik) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getKaubagrupid(liik);

                if (result.kood == 1) {
                    onResult(result.andmed);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers andmed on kood 1.
     */
    public void getNoppeDokumendiAluseSisu(String pakkID) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getNoppeDokumendiAluseSisu(pakkID);

                if (result.kood == 1) {
                    onResult(result.andmed);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers andmed on kood 1.
     */
    public void getServeriKontroll() {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getServeriKontroll();

                if (result.kood == 1) {
                    onResult(result.andmed);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers väärtus on kood 1.
     */
    public void noppimiseAlustamine(String pakkID) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.noppimiseAlustamine(pakkID);

                if (result.kood == 1) {
                    onResult(result.väärtus);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers the whole response on kood 1.
     */
    public void muudaSissetulekuRida(SissetulekuRida rida) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.muudaSissetulekuRida(rida);

                if (result.kood == 1) {
                    onResult(result);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers the whole response on kood 1.
     */
    public void lõpetaInventuur(String süsteemID) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.lõpetaInventuur(süsteemID);

                if (result.kood == 1) {
                    onResult(result);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Loads the rows of several picking documents one after another and delivers them as one list
     * in document order. Any failure aborts the whole load.
     */
    public void getNoppeDokumentideRead(ArrayList<NoppeDokument> dokumendid) {
        bgPoster.post(() -> {
            try {
                ArrayList<NoppeDokumendiRida> read = new ArrayList<>();
                for (NoppeDokument dok : dokumendid) {
                    ServeriVastus result = server.getNoppeDokumendiRead(dok.id);

                    if (result.kood == 1) {
                        // A successful response whose andmed is not a list adds nothing for that
                        // document and does not stop the loop.
                        if (result.andmed instanceof ArrayList) {
                            ArrayList<NoppeDokumendiRida> saabunud = (ArrayList<NoppeDokumendiRida>) result.andmed;

                            for (NoppeDokumendiRida rida : saabunud) {
                                // Each row is stamped with its own document's id, so rows in the
                                // combined list can still be traced back.
                                rida.dokID = dok.id;
                            }

                            read.addAll(saabunud);
                        }
                    } else
                        viga(result);
                }

                onResult(read);
            } catch (Exception e) {
                onError(e);
            }
        });
    }


    /**
     * Delivers andmed on kood 1.
     */
    public void getAadressiAlusteValik(String aadress, String kaubaID, String partiiID ) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getAadressiAlusteValik(aadress, kaubaID, partiiID);

                if (result.kood == 1) {
                    onResult(result.andmed);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers väärtused on kood 1.
     */
    public void getTööaeg(String kasutajaID) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result = server.getTööaeg(kasutajaID);

                if (result.kood == 1) {
                    onResult(result.väärtused);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Fills model.kaup and model.partii in place from the item and batch ids held in the model,
     * then delivers null. Fields with no match keep their earlier values.
     */
    public void getInventuuriKaup(InventuuriKaupModel model) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result;

                // Only kood 2 throws, so any other code is read as data.
                result = server.getKaubad(model.paramKaubaID, null);

                if (result.kood == 2) {
                    viga(result);
                }

                ArrayList<Kaup> kaubad = (ArrayList<Kaup>) result.andmed;

                // Takes the first item returned; an empty or null list leaves model.kaup
                // untouched.
                if (kaubad != null && kaubad.size() > 0)
                    model.kaup = kaubad.get(0);

                // Asks for batches by item and batch id only, leaving the other filters null.
                result = server.getPartiid2(model.paramKaubaID, null, null, model.paramPartiiID, null);

                if (result.kood == 2) {
                    viga(result);
                }

                ArrayList<Partii> partiid = (ArrayList<Partii>) result.andmed;

                if (partiid != null) {
                    for (Partii partii : partiid) {
                        // Batch ids are compared case-insensitively here, unlike the exact id
                        // matches elsewhere in this class.
                        if (partii.id.equalsIgnoreCase(model.paramPartiiID)) {
                            model.partii = partii;
                            break;
                        }
                    }
                }

                onResult(null);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Checks the row's address through kasLaoAadress before saving, failing with the same
     * localized BusinessException.
     */
    public void salvestaInventuuriKaup(final InventuuriDokumendiRida rida, final Context konteks) {
        bgPoster.post(() -> {
            try {
                if (!kasLaoAadress(rida.aadress))
                    throw new BusinessException(konteks.getString(R.string.teade_tundmatuAadress));

                ServeriVastus result = server.salvestaInventuuriKaup(rida);

                if (result.kood == 1) {
                    onResult(result);
                } else
                    viga(result);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers the server's return value directly, with no kood check.
     */
    public void salvestaPartii(String kaubaID, String aadress, Date kuupäev) {
        bgPoster.post(() -> {
            try {
                onResult(server.salvestaPartii(kaubaID, aadress, kuupäev));
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Delivers andmed on kood 1.
     */
    public void getInventuuriDokumendiLugemised(String dokID, String reaID, String süsteemID) {
        bgPoster.post(() -> {
            try {
                ServeriVastus result;

                result = server.getInventuuriDokumendiLugemised(dokID, reaID, süsteemID);

                if (result.kood == 1) {
                    onResult(result.andmed);
                } else {
                    viga(result);
                }
            } catch(Exception e) {
                onError(e);
            }
        });
    }

}
