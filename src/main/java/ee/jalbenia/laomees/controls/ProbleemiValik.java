/*
 * A compound view with one button that opens a dialog listing problems to choose from, and tints
 * the button by whether a problem is currently set. The caller fills the list with setProbleemid
 * and may preset the choice with setProbleem. Both the preset and a pick in the dialog write
 * probleemID and re-tint through kuva. The dialog is built anew on each press but reuses one
 * adapter, so loaded items stay and the current probleemID is checked in the list before it is
 * shown; a pick is reported to the listener, if one is set.
 */
package ee.jalbenia.laomees.controls;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import ee.jalbenia.laomees.MainActivity;
import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.data.Probleem;

import java.util.ArrayList;

public class ProbleemiValik extends RelativeLayout {

    ImageButton buttonProbleem;
    Dialog dialog;
    ListView listView;
    /**
     * Empty means no problem is chosen; kuva reads its length, so it is expected to be non-null.
     */
    String probleemID = "";
    /**
     * Created once in init and shared by every dialog, so setProbleemid can be called before or
     * after a dialog is opened.
     */
    ArrayAdapter<Probleem> adapter;
    ProbleemiValikListener listener;

    public interface ProbleemiValikListener {
        void valitud(Probleem probleem);
    }

    public ProbleemiValik(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.view_probleemi_valik, this);

        buttonProbleem = view.findViewById(R.id.buttonProbleem);
        buttonProbleem.setOnClickListener(v -> näitaProbleemiValikut());

        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice);

        kuva();
    }

    /**
     * Uses the error colour while an id is set and the accent colour when it is empty; it does
     * nothing until the button exists and MainActivity returns an activity.
     */
    private void kuva() {
        if (buttonProbleem != null && MainActivity.getActivity() != null) {

            if (probleemID.length() > 0) {
                buttonProbleem.setColorFilter(getResources().getColor(R.color.viga));
            } else {
                buttonProbleem.setColorFilter(getResources().getColor(R.color.accent1));
            }
        }
    }

    public void setListener(ProbleemiValikListener listener) {
        this.listener = listener;
    }

    public void setProbleem(String probleemID) {
        this.probleemID = probleemID;

        kuva();
    }

    private void näitaProbleemiValikut() {
        if (getContext() == null)
            return;

        dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_probleem);
        dialog.setCancelable(true);

        listView = dialog.findViewById(R.id.listProbleemid);
        // The adapter holds Probleem objects, so the clicked row's item is cast back and handed
        // on.
        listView.setOnItemClickListener((parent, v, position, id) -> probleemValitud((Probleem) parent.getItemAtPosition(position)));
        listView.setAdapter(adapter);

        setSelectedProbleem();

        dialog.show();
    }

    /**
     * Checks the row whose id equals probleemID and scrolls to it, unchecking all others; with an
     * empty probleemID no row is checked unless an item's id is also empty.
     */
    private void setSelectedProbleem() {
        for (int i = 0; i < adapter.getCount(); i++) {
            listView.setItemChecked(i, adapter.getItem(i).id.equals(probleemID));
            if (adapter.getItem(i).id.equals(probleemID))
                listView.setSelection(i);
        }
    }

    private void probleemValitud(Probleem probleem) {
        dialog.dismiss();

        // A null item clears the choice to an empty id, and the listener is still told with null.
        probleemID = probleem != null ? probleem.id : "";
        kuva();

        if (listener != null)
            listener.valitud(probleem);

    }

    public String getProbleemID() {
        return probleemID;
    }

    /**
     * Replaces all list items; an open dialog shows the change because its list uses this same
     * adapter.
     */
    public void setProbleemid(ArrayList<Probleem> probleemid) {
        adapter.clear();
        adapter.addAll(probleemid);
        adapter.notifyDataSetChanged();
    }
}
