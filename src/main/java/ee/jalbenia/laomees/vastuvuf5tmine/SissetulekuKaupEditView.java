/*
 * Form for one goods-receipt line: it shows the name and best-before date, holds editable
 * quantity, batch and pallet code fields, and has cancel and save buttons. Button taps and taps on
 * the date go to a listener. bindModel fills the form from the model, but the form never writes
 * back; the fragment reads the edit fields directly. The save button follows the quantity field:
 * it is enabled only while Util.parseKogus accepts the text.
 */
package ee.jalbenia.laomees.vastuvuf5tmine;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseViewMVC;

public class SissetulekuKaupEditView extends BaseViewMVC {

    public interface SissetulekuKaupEditViewListener {
        void salvesta();
        void katkesta();
        void näitaKpvValikut();
    }

    /**
     * Replaced by bindModel; kuvaParimEnne reads whichever model is current.
     */
    SissetulekuKaupViewModel model = new SissetulekuKaupViewModel();
    Context context;
    SissetulekuKaupEditViewListener listener;

    /**
     * Package-private so the fragment can read and fill these fields directly.
     */
    EditText editPartii, editKogus, editAlusekood;
    TextView textNimetus, textParimEnne;
    Button buttonKatkesta, buttonSalvesta;

    public SissetulekuKaupEditView(LayoutInflater inflater, ViewGroup container) {
        context = inflater.getContext();
        rootView = inflater.inflate(R.layout.view_sissetulekukaup_edit, container, false );

        findViews(rootView);

        // Salvestamine on lubatud ainult korrektse koguse korral
        editKogus.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    Util.parseKogus(editKogus.getText().toString());
                    buttonSalvesta.setEnabled(true);
                }
                catch (Exception ex) {
                    buttonSalvesta.setEnabled(false);
                }
            }
        });

        textParimEnne.setOnClickListener((view) -> {
            if (listener != null)
                listener.näitaKpvValikut();
        } );

        buttonKatkesta.setOnClickListener( (view) -> {
            if (listener != null) {
                listener.katkesta();
            }
            // The keyboard is hidden even when no listener is set.
            Util.peidaKlaviatuur(editPartii.getWindowToken(), context);
        });

        buttonSalvesta.setOnClickListener( (view) -> {
            if (listener != null)
                listener.salvesta();
        } );
    }

    private void findViews(View view ) {
        textNimetus = view.findViewById(R.id.textNimetus );
        editKogus = view.findViewById(R.id.editKogus );
        editPartii = view.findViewById(R.id.editPartii );
        textParimEnne = view.findViewById(R.id.textParimEnne );
        editAlusekood = view.findViewById(R.id.editAlusekood );

        buttonKatkesta = view.findViewById(R.id.buttonKatkesta );
        buttonSalvesta = view.findViewById(R.id.buttonSalvesta );
    }

    public void bindModel(SissetulekuKaupViewModel model ){
        this.model = model;

        textNimetus.setText(model.sissetulekuRida.nimetus);
        // setText fires the text watcher, so the save button state matches the bound quantity
        // straight away.
        editKogus.setText(Util.numberKogusFormat.format(model.sissetulekuRida.kogus));
        editPartii.setText(model.sissetulekuRida.partiiInfo);
        kuvaParimEnne();

        kuvaAlusekood(model.sissetulekuRida.alusekood);
    }

    public void setListener(SissetulekuKaupEditViewListener listener) {
        this.listener = listener;
    }

    public void kuvaParimEnne() {
        // A missing date shows the puudub text in upper case.
        textParimEnne.setText((this.model.getParimEnne() != null) ?
                DateFormat.format("dd.MM.yyyy", this.model.getParimEnne()).toString() :
                context.getString(R.string.puudub).toUpperCase());

        // Red-type viga colour when kasParimEnneMöödas is true, otherwise accent1; this runs again
        // after every date change.
        textParimEnne.setTextColor((model.kasParimEnneMöödas()) ?
                context.getResources().getColor(R.color.viga) :
                context.getResources().getColor(R.color.accent1));
    }

    public void kuvaAlusekood(String alusekood) {
        // Only sets the text; the fragment uses it for scanned or temporary pallet codes.
        editAlusekood.setText(alusekood);
    }
}
