package ee.jalbenia.laomees.paigutamine;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import ee.jalbenia.laomees.BaseTest;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.stub.LaoStandIn;

/** Steps of a user that the job tests share: tapping list rows, popup items and confirmations. */
public abstract class TööTest extends BaseTest {


    /** The stand-in's stock of an item at an address. */
    public static double laoseis(String kaup, String aadress) {
        double kogus = 0;
        for (JSONObject r : LaoStandIn.records("laoseis"))
            if (kaup.equals(r.optString("kaupid")) && aadress.equals(r.optString("aadress"))) kogus += r.optDouble("kogus", 0);
        return kogus;
    }

    /** Taps the confirm button of the newest question. */
    protected void kinnita() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        oota();
    }

    /** Taps row i of the first RecyclerView under the view. */
    public void puuduta(View juur, int i) {
        RecyclerView list = leiaList(juur);
        oota(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > i && list.findViewHolderForAdapterPosition(i) != null);
        list.findViewHolderForAdapterPosition(i).itemView.performClick();
        oota();
    }

    public static RecyclerView leiaList(View v) {
        return leia(v, RecyclerView.class);
    }

    /** Signs in a user of another owner of the seed through the LoginDialog. */
    protected void logiSisse(String omanik, String kasutaja) {
        käivita();
        sisesta(omanik, kasutaja, PAROOL);
        oota(() -> Seaded.kasSisseLogitud() && praeguneFragment() != null);
    }

    /** Taps item i of the popup menu on screen. */
    public void valiHüpikmenüüst(int i) {
        oota();
        ListView menüü = null;
        for (View juur : (List<View>) ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews"))
            if (juur.isShown() && leia(juur, ListView.class) != null) menüü = leia(juur, ListView.class);
        ListView valikud = menüü;
        oota(() -> valikud.getChildCount() > i);
        valikud.performItemClick(valikud.getChildAt(i), i, i);
        oota();
    }

    public static <T extends View> T leia(View v, Class<T> klass) {
        if (klass.isInstance(v)) return klass.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T r = leia(g.getChildAt(i), klass);
                if (r != null) return r;
            }
        }
        return null;
    }
}
