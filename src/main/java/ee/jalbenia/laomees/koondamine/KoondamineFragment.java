/*
 * Manages one active LaoObjekt and its contents list, driven by EventBus scan events and by button
 * events from KoondamineView. The first scan that resolves to a type-4 object makes it active, and
 * each later scan merges the scanned object into it on the server. Each server request type has
 * its own LaomeesServer field, which is replaced on every call. A request's reply updates the view
 * or the active object, and usually triggers a contents reload. onStart rebinds and reloads the
 * current selection, while onStop detaches every listener, so replies arriving while stopped are
 * dropped.
 */
package ee.jalbenia.laomees.koondamine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ee.jalbenia.laomees.Olekud;
import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseFragment;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.controls.PrintDialog;
import ee.jalbenia.laomees.data.Alus;
import ee.jalbenia.laomees.data.Dokument;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.NoppeDokumendiRida;
import ee.jalbenia.laomees.data.PrintInfo;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class KoondamineFragment extends BaseFragment implements KoondamineView.KoondamineViewListener {

    /**
     * Created in onCreateView; the fragment reaches the layout only through it and gets its button
     * events back via KoondamineViewListener.
     */
    KoondamineView koondamineView;
    /**
     * The object currently being filled; null means nothing is selected, which decides how scans,
     * back presses, the menu item and the view buttons behave. It lives on the fragment, so it
     * survives a recreated view.
     */
    LaoObjekt aktiivnePakkeüksus;
    /**
     * One server object per request type; each call replaces it after detaching the old listener,
     * so only the latest reply of that type is handled.
     */
    LaomeesServer sisuServer;
    LaomeesServer liitmineServer;
    LaomeesServer uusPakkeüksusServer;
    LaomeesServer lõpetaServer;

    public static Fragment newInstance() {
        return new KoondamineFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        koondamineView = new KoondamineView(inflater, container);
        koondamineView.bindPakkeüksus(aktiivnePakkeüksus);
        return koondamineView.getRootView();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        koondamineView.setListener(this);

        // Re-applying the current value reloads its contents or empties the list, and refreshes
        // the menu, each time the screen starts.
        setAktiivnePakkeüksus(aktiivnePakkeüksus);
    }

    @Override
    public void onStop() {
        // Replies that arrive after this point are dropped instead of touching the view; onStart
        // reattaches the view listener and issues a fresh contents request.
        EventBus.getDefault().unregister(this);
        koondamineView.setListener(null);
        if (sisuServer != null) sisuServer.setListener(null);
        if (liitmineServer != null) liitmineServer.setListener(null);
        if (uusPakkeüksusServer != null) uusPakkeüksusServer.setListener(null);
        if (lõpetaServer != null) lõpetaServer.setListener(null);
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        MenuItem mi = menu.findItem(R.id.action_pakkeüksus);
        // Visible only when the setting flag is on and an object is active, which is why
        // setAktiivnePakkeüksus refreshes the menu.
        mi.setVisible(Seaded.admin.pakkeüksusteÜhendamiseTaara && aktiivnePakkeüksus != null);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_pakkeüksus)
        {
            if (aktiivnePakkeüksus == null) {
                return false;
            }
            // Wraps the active object as a Dokument of kind "PÜ" with its barcode as info, the
            // same shape seotudTaara builds from a list row, and posts it for another subscriber.
            Dokument pakkeüksus = new Dokument();
            pakkeüksus.id = aktiivnePakkeüksus.ID;
            pakkeüksus.liik = "PÜ";
            pakkeüksus.dokInfo = aktiivnePakkeüksus.joonkood;

            EventBus.getDefault().post(new BusEvent(BusEvent.SEOTUD_TAARA, pakkeüksus));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BusEvent event)
    {
        if (event.liik == BusEvent.SKÄNN) {
            onSkänn((Joonkood) event.data);
        }
        if (event.liik == BusEvent.UUENDA) {
            getSisuAsync();
        }
    }

    private void onSkänn(Joonkood joonkood) {
        // Barcodes that do not resolve to a type-4 object are ignored. For example, scanning X
        // then Y selects X and then sends koondaPakkeüksus(Y.ID, X.ID).
        LaoObjekt objekt = joonkood.getLaoObjekt(4);
        if (objekt == null) return;
        if (aktiivnePakkeüksus == null) {
            setAktiivnePakkeüksus(objekt);
        } else {
            liidaAsync(objekt.ID, aktiivnePakkeüksus.ID);
        }
    }

    /**
     * Central state change: updates the header, loads contents from the server or shows an empty
     * list when null, then refreshes the menu.
     */
    private void setAktiivnePakkeüksus(LaoObjekt objekt) {
        aktiivnePakkeüksus = objekt;
        koondamineView.bindPakkeüksus(objekt);
        if (aktiivnePakkeüksus != null) {
            getSisuAsync();
        } else {
            koondamineView.bindSisu(new ArrayList<>());
        }
        invalidateOptionsMenu();
    }

    /**
     * Returns true when the back press was used to drop the active object, so the caller should
     * not navigate away.
     */
    public boolean onBackPressed() {
        if (aktiivnePakkeüksus != null) {
            setAktiivnePakkeüksus(null);
            return true;
        } else {
            return false;
        }
    }

    private void getSisuAsync() {
        // The listener is set before the request is sent. With no active object, a server is still
        // created but no request goes out. The reply is cast to a list of NoppeDokumendiRida and
        // handed to the view, which filters it.
        if (sisuServer != null) sisuServer.setListener(null);
        sisuServer = getUusLaomeesServer();
        sisuServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object data) {
                koondamineView.bindSisu((ArrayList<NoppeDokumendiRida>) data);
            }

            @Override
            public void onError(Exception e) {
                KoondamineFragment.this.exception(e);
            }
        });
        if (aktiivnePakkeüksus != null) {
            sisuServer.getPakkeüksuseSisu(aktiivnePakkeüksus.ID);
        }
    }

    private void liidaAsync(String liidetavID, String suurpakiID) {
        // On success the contents are reloaded, so the list reflects the merge. The request is
        // sent only while an object is active.
        if (liitmineServer != null) liitmineServer.setListener(null);
        liitmineServer = getUusLaomeesServer();
        liitmineServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object data) {
                getSisuAsync();
            }

            @Override
            public void onError(Exception e) {
                KoondamineFragment.this.exception(e);
            }
        });
        if (aktiivnePakkeüksus != null) {
            liitmineServer.koondaPakkeüksus(liidetavID, suurpakiID);
        }
    }

    @Override
    public void uusPakkeüksus() {
        // The create request runs only after the user confirms.
        Util.küsiKinnitust(getString(R.string.uus) + " " + getString(R.string.pakkeüksus), getString(R.string.jah),
                this::uusPakkeüksusAsync);
    }

    @Override
    public void lõpetaPakkeüksus() {
        // Reached from the finish button, which the view shows only while an object is active, so
        // aktiivnePakkeüksus is expected to be non-null. Print details are prefilled with the
        // active ID and the last used printer, if one is found, before the dialog lets the user
        // confirm them.
        PrintInfo prInfo = new PrintInfo();
        prInfo.objektID = "pakkeüksus";
        prInfo.andmed = aktiivnePakkeüksus.ID;
        String printerID = Olekud.getViimatiKasutatudPrinter(prInfo, getContext(), true);
        if (printerID != null) prInfo.printerID = printerID;
        prInfo.nimetus = getString(R.string.pakkeüksus);
        PrintDialog printDialog = new PrintDialog(null, prInfo);
        printDialog.setListener(info -> lõpetaPakkeüksusAsync(info));
        printDialog.show(getChildFragmentManager(), "printdialog");
    }

    public void lõpetaPakkeüksusAsync(PrintInfo info) {
        // Saves the active object with the chosen print info behind a wait dialog, which is hidden
        // on both success and error. Success clears the selection, returning the screen to its
        // empty state.
        if (lõpetaServer != null) lõpetaServer.setListener(null);
        lõpetaServer = getUusLaomeesServer();
        lõpetaServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object data) {
                peidaOotamiseAken();
                setAktiivnePakkeüksus(null);
            }

            @Override
            public void onError(Exception e) {
                peidaOotamiseAken();
                exception(e);
            }
        });
        näitaOotamiseAkent();
        lõpetaServer.salvestaPakkeüksus(null, false, new Alus(aktiivnePakkeüksus.ID), info);
    }

    @Override
    public void kustuta(NoppeDokumendiRida joonkoduRida) {
        // The prompt is the row's barcode, a blank line, then the question. Confirming sends the
        // row ID with a null target through the same merge request, which then reloads the
        // contents.
        Util.küsiKinnitust(joonkoduRida.joonkood + "\r\n\r\n" + getString(R.string.kasKustutada), getString(R.string.jah),
                () -> liidaAsync(joonkoduRida.id, null));
    }

    @Override
    public void seotudTaara(NoppeDokumendiRida joonkoduRida) {
        Dokument taara = new Dokument();
        taara.id = joonkoduRida.id;
        taara.liik = "PÜ";
        taara.dokInfo = joonkoduRida.joonkood;
        EventBus.getDefault().post(new BusEvent(BusEvent.SEOTUD_TAARA, taara));
    }

    private void uusPakkeüksusAsync() {
        // The reply is the created object's ID as a String. A non-empty ID becomes the active
        // type-4 object and its contents load at once; an empty ID leaves the selection unchanged.
        if (uusPakkeüksusServer != null) uusPakkeüksusServer.setListener(null);
        uusPakkeüksusServer = getUusLaomeesServer();
        uusPakkeüksusServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object data) {
                peidaOotamiseAken();
                String newID = (String) data;
                if (newID.length() > 0) {
                    LaoObjekt uusPakkeüksus = new LaoObjekt(4, newID);
                    setAktiivnePakkeüksus(uusPakkeüksus);
                }
            }

            @Override
            public void onError(Exception e) {
                peidaOotamiseAken();
                KoondamineFragment.this.exception(e);
            }
        });
        näitaOotamiseAkent();
        uusPakkeüksusServer.salvestaPakkeüksus(null, true, null, null);
    }
}
