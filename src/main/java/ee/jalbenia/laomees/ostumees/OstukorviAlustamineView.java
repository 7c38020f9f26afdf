/*
 * Inflates the basket-start form and wires its LiigiValik, KliendiValik and OmaniklaoValik
 * controls. Choosing a Liik shows or hides the customer and warehouse sections according to that
 * Liik's kliendiValik and laoValik flags, and re-checks whether the start button is enabled.
 * Choosing a customer re-checks it too. Search text and the finished Ostukorv leave through
 * OstukorviAlustamineListener, which may be null.
 */
package ee.jalbenia.laomees.ostumees;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.common.BaseViewMVC;
import ee.jalbenia.laomees.controls.KliendiValik;
import ee.jalbenia.laomees.controls.LiigiValik;
import ee.jalbenia.laomees.controls.OmaniklaoValik;
import ee.jalbenia.laomees.data.Klient;
import ee.jalbenia.laomees.data.Liik;
import ee.jalbenia.laomees.data.Ostukorv;

//klass ostukorvi alustamise vaate defineerimiseks (Model View Controller)
public class OstukorviAlustamineView extends BaseViewMVC {

    //muutujad sisendvälja ekraanil kuvamiseks
    LiigiValik liigiValik;
    KliendiValik kliendiValik;
    OmaniklaoValik omaniklaoValik;
    View viewKlient;
    View viewOmaniklaod;
    Button buttonAlusta;

    private OstukorviAlustamineListener listener;

    //klassi käivitamine
    public OstukorviAlustamineView(LayoutInflater inflater, ViewGroup container) {
        // The layout is inflated without attaching it to the container; the fragment returns
        // rootView from onCreateView for Android to attach. findViews must run before the
        // listeners below, because they dereference the found controls.
        rootView = inflater.inflate(R.layout.view_ostukorvi_alustamine, container, false);
        findViews(rootView);

        //olemite loomise järel seadistame listenerid
        liigiValik.setListener(liik -> {
            viewKlient.setVisibility(liik.kliendiValik ? View.VISIBLE : View.GONE);
            // A customer chosen under an earlier Liik is cleared so the button check no longer
            // counts it.
            if (!liik.kliendiValik)
                kliendiValik.setValitudKlient(null);
            // The button state is recomputed from the new Liik before the warehouse section is
            // shown or hidden.
            uuendaAlustamiseNuppu();
            kuvaLaoValik();
        });

        kliendiValik.setListener(new KliendiValik.KliendiValikListener() {
            @Override
            public void otsi(String otsing) {
                // With no listener set, the search request is dropped silently.
                if (listener != null)
                    listener.kliendiOtsing(otsing);
            }

            @Override
            public void klientValitud(Klient klient) {
                uuendaAlustamiseNuppu();
            }
        });

        buttonAlusta.setOnClickListener(v -> {
            //määrame ostukorvi liigi
            Ostukorv ostukorv = new Ostukorv();
            // The Liik and customer are read at click time, not captured when they were chosen.
            ostukorv.liik = liigiValik.getValitudLiik();

            //kui liigis on vaja klienti
            if (ostukorv.liik.kliendiValik)
                //määrame kliendi
                ostukorv.klient = kliendiValik.getValitudKlient();

            // omanikladu is filled only when the Liik allows a warehouse and one is chosen.
            // Otherwise the field keeps the value a new Ostukorv gives it.
            if (ostukorv.liik.laoValik) {
                Klient valitud = omaniklaoValik.getValitudOmanikLadu();
                if (valitud != null)
                    ostukorv.omanikladu = valitud.id;
            }

            //kui kuulaja on määratud
            if(listener != null)
                //alustatakse ostukorv
                listener.ostukorviAlustamine(ostukorv);
        });
    }

    private void kuvaLaoValik() {
        Liik liik = liigiValik.getValitudLiik();
        // With no Liik selected, the warehouse section stays hidden.
        viewOmaniklaod.setVisibility((liik != null && liik.laoValik) ? View.VISIBLE : View.GONE);
    }

    //vaate elementide leidmine
    private void findViews(View rootView) {
        liigiValik = rootView.findViewById(R.id.liigiValik);
        viewKlient = rootView.findViewById(R.id.viewKlient);
        kliendiValik = rootView.findViewById(R.id.kliendiValik);
        viewOmaniklaod = rootView.findViewById(R.id.viewOmaniklaod);
        omaniklaoValik = rootView.findViewById(R.id.omaniklaoValik);
        buttonAlusta = rootView.findViewById(R.id.buttonAlusta);
    }

    //kuulaja määramine
    public void setListener(OstukorviAlustamineListener listener) {
        this.listener = listener;
    }

    //alustamise nupu lubamise uuendamine
    private void uuendaAlustamiseNuppu() {
        //valitud ostukorvi liik
        Liik liik = liigiValik.getValitudLiik();
        //nupp on lubatud, kui liik on valitud ja vajadusel ka klient
        buttonAlusta.setEnabled(liik != null && (kliendiValik.getValitudKlient() != null || !liik.kliendiValik));
    }

    //laadimise animatsiooni alustamine
    public void alustaOotamist() {
        //parameetriks on juurvaade
        alustaOotamist(rootView.findViewById(R.id.viewRoot));
    }

    //laadimise animatsiooni lõpetamine
    public void lõpetaOotamine() {
        //parameetriks on juurvaade
        lõpetaOotamine(rootView.findViewById(R.id.viewRoot));
    }

    //kuulaja liides
    public interface OstukorviAlustamineListener {
        //kliendi otsing
        void kliendiOtsing(String nimi);
        //ostukorvi alustamine
        void ostukorviAlustamine(Ostukorv ostukorv);
    }
}
