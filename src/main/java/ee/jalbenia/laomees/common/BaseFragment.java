/*
 * Base for the app's screens: on every resume it records which section and document the screen
 * belongs to in the static Olekud fields and sets the action-bar title from the fragment's
 * concrete class. It also supplies the application's thread posters and a new LaomeesServer built
 * from them, a single modal wait spinner whose reference it manages, and helpers for toasts, HTML
 * messages, errors and in-view waiting. Toasts go out as EventBus events rather than being shown
 * directly, and MAINMENU events toggle this fragment's options menu. The poster getters and
 * setTitle need the fragment attached to its activity.
 */
package ee.jalbenia.laomees.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.normetec.threadposter.BackgroundThreadPoster;
import com.normetec.threadposter.UiThreadPoster;

import ee.jalbenia.laomees.LaomeesApplication;
import ee.jalbenia.laomees.Olekud;
import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.SeadedFragment;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.Viga;
import ee.jalbenia.laomees.common.dokumendilisad.DokLisadFragment;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.inventeerimine.InventuuriDokumendidFragment;
import ee.jalbenia.laomees.inventeerimine.InventuuriDokumentFragment;
import ee.jalbenia.laomees.inventeerimine.InventuuriKaupFragment;
import ee.jalbenia.laomees.inventeerimine.inv2.InventuuriLugemisedFragement;
import ee.jalbenia.laomees.komplekteerimine.KomplekteerimineFragment;
import ee.jalbenia.laomees.komplekteerimine.NoppeDokumendidFragment;
import ee.jalbenia.laomees.komplekteerimine.NoppeDokumentFragment;
import ee.jalbenia.laomees.komplekteerimine.NoppeKaupFragment;
import ee.jalbenia.laomees.kontroll.KontrollDokumentFragment;
import ee.jalbenia.laomees.kontroll.KontrollFragment;
import ee.jalbenia.laomees.koondamine.KoondamineFragment;
import ee.jalbenia.laomees.laoseis.LaoseisFragment;
import ee.jalbenia.laomees.laoseis.LaoseisuSisestusFragment;
import ee.jalbenia.laomees.ostumees.KataloogFragment;
import ee.jalbenia.laomees.ostumees.OstukorviAlustamineFragment;
import ee.jalbenia.laomees.ostumees.OstukorviKaupFragment;
import ee.jalbenia.laomees.ostumees.OstukorviSisuFragment;
import ee.jalbenia.laomees.ostumees.OstumeesFragment;
import ee.jalbenia.laomees.otsing.OtsingFragment;
import ee.jalbenia.laomees.paigutamine.AlustePaigutamineFragment;
import ee.jalbenia.laomees.paigutamine.EtikettimineFragment;
import ee.jalbenia.laomees.paigutamine.PaigutamineFragment;
import ee.jalbenia.laomees.paigutamine.PaigutusFragment;
import ee.jalbenia.laomees.tootmine.TootmineFragment;
import ee.jalbenia.laomees.tootmine.TootmisdokumentFragment;
import ee.jalbenia.laomees.tuf6uf6aeg.Tuf6uf6aegFragment;
import ee.jalbenia.laomees.usecase.VigadeLogimine;
import ee.jalbenia.laomees.vastuvuf5tmine.SissetulekFragment;
import ee.jalbenia.laomees.vastuvuf5tmine.SissetulekuAlustamineFragment;
import ee.jalbenia.laomees.vastuvuf5tmine.SissetulekuKaupEditFragment;
import ee.jalbenia.laomees.vastuvuf5tmine.SissetulekuKaupFragment;
import ee.jalbenia.laomees.veoringid.VeoringFragment;
import ee.jalbenia.laomees.veoringid.VeoringidFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseFragment extends Fragment {

    public ProgressDialog ootamiseDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Section and document state are written before the title, and both are redone on each
        // resume, so a screen reached with Back restores its own section and title.
        setSektsioonJaDokID();
        setTitle();
    }

    /**
     * Works in two passes: the first sets the section for start and list screens and clears dokID,
     * the second copies the "dokid" argument into dokID for document screens. Classes matched by
     * neither pass leave both fields as the previous screen set them. Within each else-if chain
     * the first matching instanceof wins.
     */
    private void setSektsioonJaDokID() {
        if (this instanceof SissetulekuAlustamineFragment) {
            Olekud.sektsioon = Olekud.SEKTSIOON_VASTUVÕTMINE;
            Olekud.dokID = null;
        } else if (this instanceof NoppeDokumendidFragment || this instanceof KomplekteerimineFragment) {
            Olekud.sektsioon = Olekud.SEKTSIOON_KOMPLEKTEERIMINE;
            Olekud.dokID = null;
        } else if (this instanceof PaigutamineFragment) {
            Olekud.sektsioon = Olekud.SEKTSIOON_PAIGUTAMINE;
            Olekud.dokID = null;
        } else if (this instanceof AlustePaigutamineFragment) {
            Olekud.sektsioon = Olekud.SEKTSIOON_PAIGUTAMINE_ALUSED;
            Olekud.dokID = null;
        } else if (this instanceof InventuuriDokumendidFragment) {
            Olekud.sektsioon = Olekud.SEKTSIOON_INVENTEERIMINE;
            Olekud.dokID = null;
        } else if (this instanceof LaoseisFragment) {
            Olekud.sektsioon = Olekud.SEKTSIOON_LAOSEIS;
            Olekud.dokID = null;
        } else if (this instanceof EtikettimineFragment) {
            Olekud.sektsioon = Olekud.SEKTSIOON_ETIKETTIMINE;
            Olekud.dokID = null;
        } else if (this instanceof KoondamineFragment) {
            Olekud.sektsioon = Olekud.SEKTSIOON_KOONDAMINE;
            Olekud.dokID = null;
        } else if (this instanceof OstumeesFragment) {
            Olekud.sektsioon = Olekud.SEKTSIOON_OSTUMEES;
            Olekud.dokID = null;
        } else if (this instanceof TootmineFragment) {
            Olekud.sektsioon = Olekud.SEKTSIOON_TOOTMINE;
            Olekud.dokID = null;
        } else if (this instanceof VeoringidFragment) {
            Olekud.sektsioon = Olekud.SEKTSIOON_VEORINGID;
            Olekud.dokID = null;
        } else if (this instanceof SeadedFragment) {
            Olekud.sektsioon = Olekud.SEKTSIOON_SEADED;
            Olekud.dokID = null;
        } else if (this instanceof OtsingFragment) {
            // Search has no section of its own, so the section is reset to 0 instead of kept from
            // the previous screen.
            Olekud.sektsioon = 0;
            Olekud.dokID = null;
        } else if (this instanceof KontrollFragment) {
            Olekud.sektsioon = Olekud.SEKTSIOON_KONTROLL;
            Olekud.dokID = null;
        }
        Bundle arguments = getArguments();
        // Bundle.getString returns null for a missing key, so a document screen opened without
        // arguments or without "dokid" sets dokID to null.
        String sissetulekUuedDokID = arguments != null ? arguments.getString("dokid") : null;
        if (this instanceof SissetulekFragment) {
            Olekud.dokID = sissetulekUuedDokID;
        } else if (this instanceof NoppeDokumentFragment) {
            Olekud.dokID = sissetulekUuedDokID;
        } else if (this instanceof NoppeKaupFragment) {
            Olekud.dokID = sissetulekUuedDokID;
        } else if (this instanceof InventuuriDokumentFragment || this instanceof ee.jalbenia.laomees.inventeerimine.inv2.InventuuriDokumentFragment) {
            Olekud.dokID = sissetulekUuedDokID;
        } else if (this instanceof KontrollDokumentFragment) {
            Olekud.dokID = sissetulekUuedDokID;
        }
    }

    private void setTitle() {
        // The cast requires an AppCompatActivity host and getActivity() must be non-null, so this
        // runs only while attached, as it is from onResume.
        final AppCompatActivity mainActivity = (AppCompatActivity) getActivity();
        ActionBar actionBar = mainActivity.getSupportActionBar();
        if (actionBar == null) return;
        if (this instanceof SeadedFragment) {
            actionBar.setTitle(getString(R.string.seaded));
        } else if (this instanceof PaigutamineFragment || this instanceof PaigutusFragment) {
            actionBar.setTitle(getString(R.string.paigutamine));
        } else if (this instanceof AlustePaigutamineFragment) {
            actionBar.setTitle(getString(R.string.paigutamine_alused));
        } else if (this instanceof NoppeDokumendidFragment || this instanceof NoppeDokumentFragment || this instanceof KomplekteerimineFragment || this instanceof NoppeKaupFragment) {
            actionBar.setTitle(getString(R.string.komplekteerimine));
        } else if (this instanceof SissetulekuAlustamineFragment || this instanceof SissetulekFragment || this instanceof SissetulekuKaupFragment || this instanceof SissetulekuKaupEditFragment) {
            actionBar.setTitle(getString(R.string.vastuvõtmine));
        } else if (this instanceof InventuuriDokumendidFragment || this instanceof InventuuriDokumentFragment | this instanceof ee.jalbenia.laomees.inventeerimine.inv2.InventuuriDokumentFragment | this instanceof InventuuriKaupFragment | this instanceof ee.jalbenia.laomees.inventeerimine.inv2.InventuuriKaupFragment | this instanceof InventuuriLugemisedFragement) {
            actionBar.setTitle(getString(R.string.inventuur));
        } else if (this instanceof LaoseisFragment || this instanceof LaoseisuSisestusFragment) {
            actionBar.setTitle(getString(R.string.laoseisuFikseering));
        } else if (this instanceof TootmineFragment || this instanceof TootmisdokumentFragment || this instanceof ee.jalbenia.laomees.tootmine.NoppeKaupFragment || this instanceof ee.jalbenia.laomees.tootmine.SissetulekuKaupFragment) {
            actionBar.setTitle(getString(R.string.tootmine));
        } else if (this instanceof OstumeesFragment || this instanceof OstukorviAlustamineFragment || this instanceof OstukorviSisuFragment || this instanceof KataloogFragment || this instanceof OstukorviKaupFragment) {
            actionBar.setTitle(getString(R.string.ostukorv));
        } else if (this instanceof VeoringidFragment || this instanceof VeoringFragment) {
            actionBar.setTitle(getString(R.string.veoringid));
        } else if (this instanceof EtikettimineFragment) {
            // The labelling screen supplies its own title rather than a fixed string resource.
            actionBar.setTitle(((EtikettimineFragment) this).getPealkiri());
        } else if (this instanceof KoondamineFragment) {
            actionBar.setTitle(getString(R.string.koondamine));
        } else if (this instanceof TaaraFragment) {
            actionBar.setTitle(getString(R.string.ringlustaara));
        } else if (this instanceof KontrollFragment || this instanceof KontrollDokumentFragment) {
            actionBar.setTitle(getString(R.string.kontroll));
        } else if (this instanceof Tuf6uf6aegFragment) {
            actionBar.setTitle(getString(R.string.tööaeg));
        } else if (this instanceof DokLisadFragment) {
            actionBar.setTitle(getString(R.string.lisainfo));
        } else {
            // Fallback for every other screen: the app name, plus two spaces and the user id when
            // someone is logged in; with Seaded.kasutaja null only the app name shows. For a user
            // with id 7 the suffix is "  7".
            actionBar.setTitle(getString(R.string.app_name) + (Seaded.kasutaja != null ? "  " + Seaded.kasutaja.id : ""));
        }
    }


    /**
     * Runs on the main thread when delivered. For MAINMENU, data must be a Boolean: true turns
     * this fragment's options menu off, false turns it on; any other kind is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BusEvent event) {
        if (event.liik == BusEvent.MAINMENU) {
            setHasOptionsMenu(!(boolean) event.data);
        }
    }


     /**
      * A new server object is built on every call; nothing is cached.
      */
     public LaomeesServer getUusLaomeesServer() {
        return new LaomeesServer(getBackgroundThreadPoster(), getUITreadPoster());
    }

    /**
     * Both poster getters need an attached fragment, since getActivity() is dereferenced.
     */
    protected UiThreadPoster getUITreadPoster() {
        return ((LaomeesApplication) getActivity().getApplication()).getUITreadPoster();
    }

    protected BackgroundThreadPoster getBackgroundThreadPoster() {
        return ((LaomeesApplication) getActivity().getApplication()).getBackgroundThreadPoster();
    }

    /**
     * With no listener the spinner is always recreated, replacing any one on screen.
     */
    public void näitaOotamiseAkent() {
        näitaOotamiseAkent(null);
    }



    /**
     * A new spinner is created when none exists or when no listener is given, after dismissing the
     * old one. If a spinner already exists and a listener is passed, the call does nothing, so
     * that listener is neither attached nor called; a second call with a listener while the first
     * spinner is up leaves the first one in place.
     */
    public void näitaOotamiseAkent(DialogInterface.OnShowListener showListener) {
        if (ootamiseDialog == null || showListener == null) {
            if (ootamiseDialog != null) peidaOotamiseAken();
            ootamiseDialog = new ProgressDialog(getContext());
            ootamiseDialog.setMessage(getContext().getString(R.string.oota));
            ootamiseDialog.setIndeterminate(true);
            ootamiseDialog.setCancelable(false);
            ootamiseDialog.setOnShowListener(showListener);
            ootamiseDialog.show();
        }
    }



    public void peidaOotamiseAken() {
        if (ootamiseDialog != null) {
            // The listener is detached before dismissal, and the field is nulled afterwards so the
            // next call with a listener builds a fresh spinner instead of being skipped.
            ootamiseDialog.setOnShowListener(null);
            ootamiseDialog.dismiss();
            ootamiseDialog = null;
        }
    }



    /**
     * Does nothing when detached, since getActivity() is then null.
     */
    public void invalidateOptionsMenu(){
        Activity activity = getActivity();
        if(activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * The text travels as data of a TOAST event; it appears only if some subscriber to TOAST
     * displays it.
     */
    public void toast(String tekst) {
        EventBus.getDefault().post(new BusEvent(BusEvent.TOAST, tekst));
    }

    protected void teade(String tekst) {
        AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
        alertDialog.setMessage(Util.fromHtml(tekst));
        alertDialog.show();
    }

    public void exception(Exception e) {
        // A BusinessException's message is shown as a plain error; any other exception goes whole
        // to Viga.Näita and is also passed to VigadeLogimine.veaLogAsync.
        if (e instanceof BusinessException) {
            Viga.Viga(getContext(), e.getMessage());
        } else {
            Viga.Näita(getContext(), e);
            VigadeLogimine.veaLogAsync(e);
        }
    }

    protected void viga(String tekst) {
        Viga.Viga(getContext(), tekst);
    }

    /**
     * Alustab ootamist antud vaate juures.
     *
     * @param toodaVaade   vaade, mille juures oodatakse
     * @param taustSelgeks kui true, peidetakse vaade ootamise ajaks
     */
    protected void alustaOotamist(View toodaVaade, boolean taustSelgeks) {
        // Hiding is optional, but lõpetaOotamine always makes the view visible, so a view hidden
        // here is shown again by that call.
        if (taustSelgeks) {
            toodaVaade.setVisibility(View.INVISIBLE);
        }
        Util.alustaOotamist(toodaVaade);
    }

    /**
     * Keeps the view visible while waiting, unlike the one-argument form in BaseViewMVC, which
     * hides it.
     */
    protected void alustaOotamist(View toodaVaade) {
        alustaOotamist(toodaVaade, false);
    }

    /**
     * Lõpetab ootamise ja teeb vaate uuesti nähtavaks.
     *
     * @param toodaVaade vaade, mille juures oodati
     */
    protected void lõpetaOotamine(View toodaVaade) {
        // Visibility is set to VISIBLE whether or not alustaOotamist hid it, so a view that was
        // hidden for other reasons becomes visible too.
        toodaVaade.setVisibility(View.VISIBLE);
        Util.lõpetaOotamine(toodaVaade);
    }
}
