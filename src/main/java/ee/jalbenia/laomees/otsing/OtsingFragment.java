/*
 * Runs a search screen: typed searches and scanned barcodes fill an OtsingView, and actions picked
 * on listed objects become EventBus posts, dialogs or LaomeesServer calls. Each kind of server
 * call has its own field; starting a new call detaches the previous call's listener in that field,
 * and onStop detaches all four. onStart needs the view from onCreateView, because it sets the view
 * listener, registers on the EventBus and requests the dashboard HTML. After a print that returns
 * kood 1, uuenda repeats the last scan or search so the list is refreshed.
 */
package ee.jalbenia.laomees.otsing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseFragment;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.controls.PrintDialog;
import ee.jalbenia.laomees.data.Alus;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.Pue4ringuVue4ue4rtused;
import ee.jalbenia.laomees.data.ServeriVastus;
import ee.jalbenia.laomees.komplekteerimine.NoppeAlusDialog;
import ee.jalbenia.laomees.komplekteerimine.NoppeAluseSisuDialog;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OtsingFragment extends BaseFragment implements OtsingView.OtsingViewListener
{
    Joonkood                joonkood;
    OtsingView              otsingView;
    LaomeesServer           otsingServer;
    LaomeesServer           tegevusServer;
    LaomeesServer           töölaudServer;
    LaomeesServer           printServer;

    public static Fragment newInstance()
    {
        return new OtsingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view is built on the first call and then reused, so the adapter contents and the
        // typed text survive when the fragment's view is recreated.
        if (otsingView==null)
            otsingView = new OtsingView(inflater, container);
        return otsingView.getRootView();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        otsingView.setListener(this);
        EventBus.getDefault().register(this);
        // The dashboard is requested again on every start, not only on the first one.
        getTöölaudAsync();
    }

    @Override
    public void onStop()
    {
        // Each server listener is set to null so that a response arriving after stop is not
        // delivered to this fragment's view.
        EventBus.getDefault().unregister(this);
        if (otsingServer!=null)
            otsingServer.setListener(null);
        if (tegevusServer!=null)
            tegevusServer.setListener(null);
        if (töölaudServer!=null)
            töölaudServer.setListener(null);
        if (printServer!=null)
            printServer.setListener(null);
        super.onStop();
    }

    /**
     * EventBus delivers this on the main thread. Only SKÄNN events are handled and every other
     * kind is ignored.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BusEvent event)
    {
        // skännitud joonkood
        if (event.liik==BusEvent.SKÄNN)
            onSkänn((Joonkood) event.data);
    }

    private void näitaKoondalust()
    {
        // The tag "noppealus" is the one that onPreSkänn and onSkänn look up to send scans to this
        // dialog.
        NoppeAlusDialog dialog = new NoppeAlusDialog(null, getString(R.string.trükiKoondleht));
        dialog.show(getChildFragmentManager(), "noppealus");
    }

    private void näitaAluseSisu(LaoObjekt alus)
    {
        // Only ID and info are copied into the new Alus.
        Alus a = new Alus();
        a.ID    = alus.ID;
        a.info  = alus.info;
        NoppeAluseSisuDialog dialog = new NoppeAluseSisuDialog(a);
        dialog.show(getChildFragmentManager(), "noppealusesisu");
    }

    /**
     * Gives the dialog's märgistaAlus result when a "noppealus" dialog is visible, and false
     * otherwise.
     */
    public boolean onPreSkänn(Joonkood joonkood)
    {
        NoppeAlusDialog fragment = (NoppeAlusDialog) Util.findVisibleFragment(getChildFragmentManager(), "noppealus");
        if (fragment!=null)
            return fragment.märgistaAlus(joonkood);
        else
            return false;
    }

    public void onSkänn(Joonkood joonkood)
    {
        // The barcode is kept so that uuenda can post it again after printing. otsi sets it back
        // to null.
        this.joonkood = joonkood;
        NoppeAlusDialog fragment = (NoppeAlusDialog) Util.findVisibleFragment(getChildFragmentManager(), "noppealus");

        // While the dialog is visible, the scan goes only to the dialog and the search list stays
        // as it is.
        if (fragment!=null)
            fragment.märgistaAlus(joonkood);            // koondtrükis alusel
        else
            otsingView.kuvaJoonkood(joonkood);
    }

    // Pressed Back
    public boolean onBackPressed()
    {
        return otsingView.onBackPressed();
    }

    // otsinguListener
    @Override
    public void laoObjektiTegevus(LaoObjekt objekt, int tegevus)
    {
        // Code 11 opens the content dialog for liik 4 and posts LAOOBJEKT_PAIGUTUS for any other
        // liik. Code 12 prints, and codes 13–15 each post their own event. Codes not listed here
        // do nothing.
        if (tegevus==11)
        {
            if (objekt.liik == 4)
                näitaAluseSisu(objekt);
            else
                EventBus.getDefault().post(new BusEvent(BusEvent.LAOOBJEKT_PAIGUTUS, objekt));
        }
        else
        if (tegevus==12)
        {
            trükiDokumendidAsync(objekt);
        }
        else
        if (tegevus==13)
            EventBus.getDefault().post(new BusEvent(BusEvent.LAOOBJEKT_AVA, objekt));
        else
        if (tegevus==14)
            EventBus.getDefault().post(new BusEvent(BusEvent.LAOOBJEKT_LAOSEIS, objekt));
        else
        if (tegevus==15)
            EventBus.getDefault().post(new BusEvent(BusEvent.LAOOBJEKT_EDIT, objekt));
        else
        if (tegevus==17)
        {
            PrintDialog dialog = new PrintDialog(null, objekt.ID);
            dialog.show(getChildFragmentManager(), "printdialog");
        }
        else
        if (tegevus==16)
        {
            // Code 16 has an effect only for liik 4.
            if (objekt.liik==4)
                näitaKoondalust();
        }
        else
        if (tegevus==1)
        {
            // Codes 1–3 reach the server only when liik matches: 1 needs 101, 2 needs 102 and 3
            // needs 103. A mismatch is silently ignored.
            if (objekt.liik==101) dokumendiTegevusAsync(objekt,1);
        }
        else
        if (tegevus==2)
        {
            if (objekt.liik==102) dokumendiTegevusAsync(objekt,2);
        }
        else
        if (tegevus==3)
        {
            if (objekt.liik==103)
            {
                // Code 3 runs the server action only after the user confirms.
                Util.küsiKinnitust(getString(R.string.telliJuurde), getString(R.string.jah), () -> dokumendiTegevusAsync(objekt,3));
            }
        }
    }

    // otsinguListener
    @Override
    public void otsi(String tekst)
    {
        // The stored barcode is cleared so that uuenda repeats this text search instead of a scan.
        // Null text or text under 3 characters makes no request, which matches the button rule in
        // OtsingView.
        joonkood = null;
        if (tekst==null || tekst.length()<3)
            return;
        if (otsingServer !=null)
            otsingServer.setListener(null);
        // Detaching the old listener before creating a new server keeps a slower earlier search
        // from replacing this search's results.
        otsingServer = getUusLaomeesServer();
        otsingServer.setListener(new LaomeesServer.LaomeesServerListener()
        {
            @Override
            public void onResult(Object result)
            {
                peidaOotamiseAken();
                otsingView.kuvaObjektid((ArrayList<LaoObjekt>)result);
            }

            @Override
            public void onError(Exception e)
            {
                peidaOotamiseAken();
                exception(e);
            }
        });
        // The wait window is shown before the request, and both callbacks hide it.
        näitaOotamiseAkent();
        otsingServer.otsiTeksti(tekst);
    }

    // Lao objekti tegevus serveris
    private void dokumendiTegevusAsync(LaoObjekt objekt, int tegevus)
    {
        if (tegevusServer!=null)
            tegevusServer.setListener(null);
        tegevusServer = getUusLaomeesServer();
        tegevusServer.setListener(new LaomeesServer.LaomeesServerListener()
        {
            @Override
            public void onResult(Object result)
            {
                peidaOotamiseAken();
                ServeriVastus v = (ServeriVastus) result;
                // Non-empty server text is shown as a message and the list is kept. Empty text
                // clears the barcode panel and the cards through kuvaJoonkood(null).
                if (v.tekst.length()>0)
                    teade(v.tekst);
                else
                    otsingView.kuvaJoonkood(null);
            }

            @Override
            public void onError(Exception e)
            {
                peidaOotamiseAken();
                exception(e);
            }
        });
        näitaOotamiseAkent();
        tegevusServer.laoObjektiTegevus(objekt, tegevus);
    }

    private void getTöölaudAsync()
    {
        if (töölaudServer!=null)
            töölaudServer.setListener(null);
        töölaudServer = getUusLaomeesServer();
        töölaudServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                // This call shows no wait window. On error the view gets "", and bindTöölaud never
                // reveals the web view for empty HTML.
                Pue4ringuVue4ue4rtused r = (Pue4ringuVue4ue4rtused) result;
                otsingView.bindTöölaud(r.info);
            }

            @Override
            public void onError(Exception e) {
                otsingView.bindTöölaud("");
            }
        });
        töölaudServer.getTöölaud();
    }

    private void trükiDokumendidAsync(LaoObjekt objekt)
    {
        if (printServer!=null)
            printServer.setListener(null);
        printServer = getUusLaomeesServer();
        printServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                peidaOotamiseAken();
                ServeriVastus r = (ServeriVastus) result;
                // Only kood 1 starts a refresh. Any other code passes r.tekst to viga.
                if (r.kood==1)
                    uuenda();
                else
                    viga(r.tekst);
            }

            @Override
            public void onError(Exception e) {
                peidaOotamiseAken();
                exception(e);
            }
        });
        näitaOotamiseAkent();
        printServer.trükiDokumendid(objekt.ID);
    }

    private void uuenda()
    {
        // uuendame pärast trükki
        if (joonkood!=null)
            EventBus.getDefault().post(new BusEvent(BusEvent.SKÄNN_TEKST, joonkood.tekst));
        else
            otsi(otsingView.getOtsing());
    }
}
