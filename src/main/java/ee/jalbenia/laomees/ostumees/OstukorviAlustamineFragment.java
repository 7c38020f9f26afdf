/*
 * Starts an Ostukorv for the user. In onStart, when not offline, it sends three server requests:
 * open baskets, Liik entries and owner warehouses, and their results fill the view. When offline
 * it posts an OSTUKORV event carrying null. Each kind of request lives in its own LaomeesServer
 * field; a new request detaches the previous one's listener, and onStop detaches all of them and
 * unregisters from EventBus. The view calls back through OstukorviAlustamineListener to search
 * customers and to start a basket. A started basket, or one picked from the open-basket dialog, is
 * handed on as a BusEvent.OSTUKORV event.
 */
package ee.jalbenia.laomees.ostumees;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.common.BaseFragment;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.controls.OmaniklaoValik;
import ee.jalbenia.laomees.data.Klient;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.Ostukorv;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

//klass ostukorvi alustamiseks
public class OstukorviAlustamineFragment extends BaseFragment implements OstukorviAlustamineView.OstukorviAlustamineListener {

    //serveri päringute muutujad
    LaomeesServer ostukorvidServer;
    /**
     * Each request kind keeps a separate field, so replacing one request detaches only that kind's
     * old listener and leaves parallel requests of other kinds running.
     */
    LaomeesServer liigidServer;
    LaomeesServer kliendidServer;
    LaomeesServer alustamineServer;
    LaomeesServer omaniklaodServer;
    public static Fragment newInstance() {
        return new OstukorviAlustamineFragment();
    }
    /**
     * Set in onCreateView. onStart and every server callback dereference it, so onCreateView must
     * run first.
     */
    public OstukorviAlustamineView viewOstukorviAlustamine;

    //fragmendi loomine
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The kaubagrupid list is static on KaubagrupidDialog, so without this clear its entries
        // would survive into each newly created fragment.
        KaubagrupidDialog.kaubagrupid.clear();
    }

    //vaate ehitamine
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewOstukorviAlustamine = new OstukorviAlustamineView(inflater, container);

        return viewOstukorviAlustamine.getRootView();
    }

    //fragmendi käivitamine
    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so bus events reach this fragment only while it is
        // started.
        EventBus.getDefault().register(this);
        viewOstukorviAlustamine.setListener(this);

        //kas töötatakse offline režiimis
        if (kasOffline()) {
            //kuvatakse ostukorv (pärast käimasolevat fragmenditehingut)
            viewOstukorviAlustamine.getRootView().post(() -> kuvaOstukorv(null));
        } else {
            //laaditakse ostukorvid, liigid ja omaniklaod
            getOstukorvidAsync();
            getLiigidAsync();
            getOmaniklaodAsync();
        }
    }

    //fragmendi peatamine
    @Override
    public void onStop() {
        // The listeners are cleared before super.onStop so that a server result arriving later
        // cannot touch the view of a stopped fragment.
        EventBus.getDefault().unregister(this);
        viewOstukorviAlustamine.setListener(null);
        if (ostukorvidServer != null)
            ostukorvidServer.setListener(null);
        if (liigidServer != null)
            liigidServer.setListener(null);
        if (kliendidServer != null)
            kliendidServer.setListener(null);
        if (alustamineServer != null)
            alustamineServer.setListener(null);
        if (omaniklaodServer != null)
            omaniklaodServer.setListener(null);
        super.onStop();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BusEvent busEvent) {
        // The base class sees every event first; only UUENDA adds the reload below.
        super.onMessageEvent(busEvent);

        //kui sündmuse liik on 1
        if (busEvent.liik == BusEvent.UUENDA)
            uuenda();
    }

    //uuendamine
    private void uuenda() {
        // Only the Liik list is reloaded. Baskets and warehouses keep what was loaded in onStart,
        // and offline nothing is reloaded.
        if (!kasOffline())
            getLiigidAsync();
    }

    //ostukorvide laadimine asünkroonselt
    private void getOstukorvidAsync() {
        //kui eelmine päring on olemas
        if (ostukorvidServer != null)
            //eemaldatakse eelmise päringu kuulaja
            ostukorvidServer.setListener(null);

        //uue päringu loomine
        ostukorvidServer = getUusLaomeesServer();
        // Both branches stop the root-view indicator started just below, so it never stays running
        // after the request ends.
        ostukorvidServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                //lõpetatakse laadimise animatsioon
                viewOstukorviAlustamine.lõpetaOotamine();

                //kuvatakse saadud ostukorvid
                kuvaOstukorvid((ArrayList<Ostukorv>) result);
            }

            @Override
            public void onError(Exception e) {
                //lõpetatakse laadimise animatsioon
                viewOstukorviAlustamine.lõpetaOotamine();

                //kuvatakse viga
                exception(e);
            }
        });

        //alustatakse ootamise animatsiooni
        viewOstukorviAlustamine.alustaOotamist();

        //otsitakse ostukorve
        ostukorvidServer.getOstukorvid();
    }

    /**
     * Follows the same pattern as getOstukorvidAsync, but the waiting indicator belongs to the
     * liigiValik control. The result is handed to it unchecked as a raw list.
     */
    private void getLiigidAsync() {
        if (liigidServer != null)
            liigidServer.setListener(null);

        liigidServer = getUusLaomeesServer();
        liigidServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                viewOstukorviAlustamine.liigiValik.lõpetaOotamine();
                viewOstukorviAlustamine.liigiValik.kuvaLiigid((ArrayList) result);
            }

            @Override
            public void onError(Exception e) {
                viewOstukorviAlustamine.liigiValik.lõpetaOotamine();
                exception(e);
            }
        });

        viewOstukorviAlustamine.liigiValik.alustaOotamist();
        liigidServer.getOstukorviLiigid();
    }

    /**
     * Sends the Ostukorv built by the view's start button. The server's returned Ostukorv, not the
     * one sent, is what gets posted on the bus.
     */
    private void ostukorviAlustamineAsync(Ostukorv ostukorv) {
        if (alustamineServer != null)
            alustamineServer.setListener(null);

        alustamineServer = getUusLaomeesServer();
        alustamineServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                viewOstukorviAlustamine.lõpetaOotamine();
                Ostukorv ostukorv = (Ostukorv) result;
                // A null result posts no event and instead reports the R.string.puudub text
                // through viga.
                if (ostukorv != null)
                    kuvaOstukorv(ostukorv);
                else
                    viga(getString(R.string.puudub));
            }

            @Override
            public void onError(Exception e) {
                viewOstukorviAlustamine.lõpetaOotamine();
                exception(e);
            }
        });

        viewOstukorviAlustamine.alustaOotamist();
        alustamineServer.ostukorviAlustamine(ostukorv);
    }

    private void getKliendidAsync(String otsing) {
        // Unlike the other loaders, the indicator starts before the old request is detached. A
        // detached request never stops it, but the new request's callback does.
        viewOstukorviAlustamine.kliendiValik.alustaOotamist();

        if (kliendidServer != null)
            kliendidServer.setListener(null);

        kliendidServer = getUusLaomeesServer();
        kliendidServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                viewOstukorviAlustamine.kliendiValik.lõpetaOotamine();
                ArrayList<Klient> kliendid = (ArrayList<Klient>) result;
                viewOstukorviAlustamine.kliendiValik.setKliendid(kliendid);
            }

            @Override
            public void onError(Exception e) {
                viewOstukorviAlustamine.kliendiValik.lõpetaOotamine();
                exception(e);
            }
        });

        // The search text is passed through as received from the view.
        kliendidServer.getKliendid(3, otsing);
    }

    private void getOmaniklaodAsync() {
        if (omaniklaodServer != null)
            omaniklaodServer.setListener(null);

        omaniklaodServer = getUusLaomeesServer();
        omaniklaodServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                ArrayList<Klient> kliendid = (ArrayList<Klient>) result;
                // With a null result the OmaniklaoValik list and display are left as they were.
                if (kliendid == null)
                    return;
                // An extra Klient built from an empty string and the R.string.puudub text in
                // italic tags is inserted at index 0, so it is always the first entry. The list is
                // then stored statically in OmaniklaoValik before the control is redrawn.
                kliendid.add(0, new Klient("", "<i>" + getString(R.string.puudub) + "</i>"));
                OmaniklaoValik.setOmaniklaod(kliendid);
                viewOstukorviAlustamine.omaniklaoValik.kuva();
            }

            @Override
            public void onError(Exception e) {
                exception(e);
            }
        });
        omaniklaodServer.getKliendid(4, null);
    }

    //ostukorvide kuvamine
    private void kuvaOstukorvid(ArrayList<Ostukorv> kogu) {
        // Null is treated as an empty list. With no entries no dialog appears, and the user stays
        // on the start form.
        if (kogu == null)
            kogu = new ArrayList<Ostukorv>();
        //kui järjendis on kirjeid
        if (kogu.size() > 0)
            kuvaOstukorvideValik(kogu);
    }

    //ostukorvide valimise kuvamine
    private void kuvaOstukorvideValik(ArrayList<Ostukorv> kogu) {
        // Labels are added in kogu's order, so the tapped row index maps straight back. For
        // example, tapping the second row gives which = 1 and passes kogu.get(1) on.
        ArrayList<String> jrk = new ArrayList<String>();
        for (Ostukorv k:kogu)
            jrk.add(k.kirjeldus);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setItems(jrk.toArray(new String[kogu.size()]), (dialog, which) -> kuvaOstukorv(kogu.get(which)));
        builder.setTitle(R.string.avatudOstukorvid);
        builder.create().show();
    }

    //ostukorvi kuvamine
    private void kuvaOstukorv(Ostukorv ostukorv) {
        // The fragment does not show the basket itself; the BusEvent subscriber does.
        EventBus.getDefault().post(new BusEvent(BusEvent.OSTUKORV, ostukorv));
    }

    //kas töötatakse offline režiimis
    private boolean kasOffline() {
        // Returns true only when a user is set and its ostumees field equals 2. With no user, the
        // fragment works online.
        if (Seaded.kasutaja != null && Seaded.kasutaja.ostumees == 2)
            return true;
        return false;
    }

    /**
     * Called from the view's start button.
     */
    @Override
    public void ostukorviAlustamine(Ostukorv ostukorv) {
        ostukorviAlustamineAsync(ostukorv);
    }

    /**
     * Called from the view each time the customer picker asks for a search.
     */
    @Override
    public void kliendiOtsing(String otsing) {
        getKliendidAsync(otsing);
    }
}
