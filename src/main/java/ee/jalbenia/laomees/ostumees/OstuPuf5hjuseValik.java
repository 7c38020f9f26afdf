package ee.jalbenia.laomees.ostumees;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import ee.jalbenia.laomees.data.OstuPuf5hjus;

import java.util.ArrayList;

//klass ostu põhjuse valimiseks
public class OstuPuf5hjuseValik {

    //ostu põhjuste nimekiri
    public static ArrayList<OstuPuf5hjus> ostuPõhjused = new ArrayList<OstuPuf5hjus>();

    Context context;
    /**
     * The listener may be null; the choices are still shown but nobody is told.
     */
    OstuPuf5hjuseValikListener listener;

    //klassi käivitamine
    public OstuPuf5hjuseValik(Context context) {
        this.context = context;
    }

    //valimise alustamine
    public void näitaPõhjusteValikut() {
        kuvaValik();
    }

    //kuulaja määramine
    public void setListener(OstuPuf5hjuseValikListener listener) {
        this.listener = listener;
    }

    //ostu põhjuste kuvamine ekraanil - nimekirjana
    private void kuvaValik() {
        //kui kirjeid ei ole nimekirjas
        if (ostuPõhjused.size() == 0) {
            //parameetriks on null - kuna pole midagi valida
            if (listener != null)
                listener.valitud(null);
            return;
        }

        //ostu põhjuste kirjeldustest nimekirja loomine
        ArrayList<String> valikud = new ArrayList<String>();
        // Labels keep the order of the static list, so the click index maps straight back to
        // ostuPõhjused, and the list must not change while the dialog is open.
        for (OstuPuf5hjus valik : ostuPõhjused)
            valikud.add(valik.kirjeldus);
        //dialoogi loomine
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        //valiku elemendid
        builder.setItems(valikud.toArray(new String[valikud.size()]), (dialog, which) -> {
            //parameetriks on valitud ostu põhjus
            if (listener != null)
                listener.valitud(ostuPõhjused.get(which));
        });
        builder.create().show();
    }

    //kuulaja liides
    public interface OstuPuf5hjuseValikListener {
        //ostu põhjuse valimine
        void valitud(OstuPuf5hjus põhjus);
    }
}
