/*
 * A compound view for picking a Klient: the user types into an auto-complete field, and the picked
 * Klient's nimetus is shown in a label. Every edit is trimmed and passed to the listener's otsi.
 * setKliendid then replaces the drop-down contents with a new adapter. Choosing a row stores it
 * through setValitudKlient and reports it to klientValitud. It then empties the field and closes
 * the drop-down. alustaOotamist and lõpetaOotamine show and hide a progress bar while work is
 * pending.
 */
package ee.jalbenia.laomees.controls;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.common.LaomeesTheme;
import ee.jalbenia.laomees.data.Klient;

import java.util.ArrayList;

public class KliendiValik extends FrameLayout {
    View viewOtsing;
    TextView textNimetus;
    AutoCompleteTextView autoCompleteTarnija;
    private Klient valitudKlient;
    private KliendiValikListener listener;
    ProgressBar progressBar;

    public KliendiValik(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.view_kliendivalik, this);

        viewOtsing = view.findViewById(R.id.viewKliendiOtsing);
        textNimetus = view.findViewById(R.id.textNimetus);
        progressBar = view.findViewById(R.id.progressBar);
        // The progress bar starts hidden and appears only after alustaOotamist.
        progressBar.setVisibility(INVISIBLE);

        autoCompleteTarnija = view.findViewById(R.id.autoTarnija);
        // Reads the chosen row from whatever adapter setKliendid last installed, indexed by
        // position i.
        autoCompleteTarnija.setOnItemClickListener((adapterView, view1, i, l) -> {
            Klient klient = (Klient) autoCompleteTarnija.getAdapter().getItem(i);
            // Runs even for a null item, which clears the label, while the listener hears only
            // about non-null picks.
            setValitudKlient(klient);
            if (listener != null && klient != null) {
                listener.klientValitud(klient);
            }
            // Setting the text to "" fires the TextWatcher below, so every pick is followed by an
            // otsi("") call.
            autoCompleteTarnija.setText("");
            autoCompleteTarnija.dismissDropDown();
        });
        // A tap opens the drop-down with the current adapter contents, even before anything is
        // typed.
        autoCompleteTarnija.setOnClickListener(view1 -> autoCompleteTarnija.showDropDown());
        autoCompleteTarnija.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Fires on every change, including programmatic ones; input such as "  abc " is
                // searched as "abc".
                if (listener != null) {
                    listener.otsi(editable.toString().trim());
                }
            }
        });
    }

    public void setListener(KliendiValikListener listener) {
        this.listener = listener;
    }

    /**
     * Builds a fresh adapter on each call instead of clearing the old one; a null list gives an
     * empty drop-down.
     */
    public void setKliendid(ArrayList<Klient> kliendid) {
        KlientAdapter adapter = new KlientAdapter(getContext());
        if (kliendid != null) {
            adapter.addAll(kliendid);
        }
        autoCompleteTarnija.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    public Klient getValitudKlient() {
        return valitudKlient;
    }

    /**
     * Keeps the stored Klient and the label in step; null shows an empty label.
     */
    public void setValitudKlient(Klient valitudKlient) {
        this.valitudKlient = valitudKlient;
        kuvaValitudKlient();
    }
    private void kuvaValitudKlient() {
        textNimetus.setText(valitudKlient != null ? valitudKlient.nimetus : "");
    }

    public void alustaOotamist() {
        progressBar.setVisibility(VISIBLE);
    }

    public void lõpetaOotamine() {
        progressBar.setVisibility(INVISIBLE);
    }

    public interface KliendiValikListener {
        void klientValitud(Klient klient);
        void otsi(String otsitav);
    }

    /**
     * Renders every row, both in the field and in the drop-down, from item_klient.
     */
    public class KlientAdapter extends ArrayAdapter<Klient> {

        public KlientAdapter(Context ctx) {
            super(ctx, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent, false);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent, true);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent, boolean dropDown) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_klient, null);
            }

            Klient klient = getItem(position);

            if (klient != null) {
                TextView textNimetus = convertView.findViewById(R.id.textNimetus);
                if (textNimetus != null) {
                    textNimetus.setText(klient.nimetus);
                    // Entries whose id is an empty string are shown in italics; all others get the
                    // theme's standard text styling.
                    if (klient.id.isEmpty()) {
                        textNimetus.setTypeface(null, Typeface.ITALIC);
                    } else {
                        LaomeesTheme.setText1(textNimetus);
                    }
                }
            }

            // Hide the soft keyboard when a list item is touched
            convertView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Acts only on the initial press. Returning false leaves the touch unconsumed,
                    // so the row's normal click handling still selects it.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
                    }
                    return false;
                }
            });

            return convertView;
        }

    }

}
