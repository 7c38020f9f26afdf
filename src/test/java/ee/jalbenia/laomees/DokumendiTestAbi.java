package ee.jalbenia.laomees;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

/**
 * Abi vastuvõtmise, tootmise, fotode ja printimise testidele: sisselogimine teise omaniku kasutajana,
 * nimekirja rea, dialoogi ja spinneri valik nii, nagu kasutaja neid puudutab.
 */
public abstract class DokumendiTestAbi extends BaseTest {

    /**
     * Suleb testi tegevuse: muidu jääksid selle fragmendid EventBusi vaikeinstantsi registreerituks ja
     * võtaksid järgmise testi skännid (prioriteediga tellijad tühistavad edastuse).
     */
    @Before
    public void uusSiin() throws Exception {
        // BaseTest ei sulge oma testide tegevusi: eelmise testiklassi MainActivity ja fragmendid jäävad
        // EventBusi vaikeinstantsi. Uus vaikeinstants alustab tühjalt.
        java.lang.reflect.Field vaikimisi = EventBus.class.getDeclaredField("defaultInstance");
        vaikimisi.setAccessible(true);
        vaikimisi.set(null, null);
    }

    @After
    public void suleTegevus() {
        if (controller == null) return;
        try {
            controller.pause().stop().destroy();
        } catch (RuntimeException e) {
            // tegevus võis olla juba suletud
        }
    }

    /** Logib sisse seemne omaniku kasutajana (parool 1234) ja ootab esimest ekraani. */
    protected MainActivity logiSisseKui(String omanik, String kasutaja) {
        käivita();
        sisesta(omanik, kasutaja, PAROOL);
        oota(() -> Seaded.kasSisseLogitud() && praeguneFragment() != null);
        return activity();
    }

    /** Ootab, kuni nimekirjas on rida, ja puudutab seda. */
    protected void puuduta(RecyclerView list, int rida) {
        oota(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > rida
                && list.findViewHolderForAdapterPosition(rida) != null);
        list.findViewHolderForAdapterPosition(rida).itemView.performClick();
        oota();
    }

    protected void puuduta(View view, int id) {
        View nupp = view.findViewById(id);
        oota(() -> nupp.isShown() && nupp.isEnabled());
        nupp.performClick();
        oota();
    }

    /** Valib spinneris rea nagu kasutaja (valikukuulaja võib olla alles postitatud). */
    protected void vali(Spinner spinner, int rida) {
        oota(() -> spinner.getCount() > rida);
        oota();
        spinner.setSelection(rida);
        oota();
    }

    /** Nähtav dialoogifragment sildiga, otsitakse ka fragmentide alamhalduritest. */
    protected DialogFragment dialoog(String tag) {
        return leia(activity().getSupportFragmentManager(), tag);
    }

    /** Ootab dialoogi; selle aken saab ekraani laiuse, nagu seadmel (Robolectric jätaks selle kitsaks). */
    protected DialogFragment ootaDialoogi(String tag) {
        oota(() -> dialoog(tag) != null && dialoog(tag).getView() != null);
        DialogFragment d = dialoog(tag);
        if (d.getDialog() != null) d.getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        oota();
        return d;
    }

    private DialogFragment leia(FragmentManager fm, String tag) {
        Fragment f = fm.findFragmentByTag(tag);
        if (f instanceof DialogFragment && f.isAdded() && !f.isRemoving()) return (DialogFragment) f;
        for (Fragment laps : fm.getFragments()) {
            if (!laps.isAdded()) continue;
            DialogFragment d = leia(laps.getChildFragmentManager(), tag);
            if (d != null) return d;
        }
        return null;
    }

    /** Vajutab viimase AlertDialogi nuppu (BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL). */
    protected void vastaDialoogile(int nupp) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(nupp).performClick();
        oota();
    }

    /** Sulgeb viimase teate (nagu tagasinupp). */
    protected void suleTeade() {
        ShadowDialog.getLatestDialog().dismiss();
        oota();
    }

    protected void kinnita() {
        vastaDialoogile(DialogInterface.BUTTON_POSITIVE);
    }
}
