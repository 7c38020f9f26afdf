/*
 * Shows a dialog for a placement order with a grab button, a cancel button and a popup menu
 * holding a single pallet-code cancel entry. The grab button and the menu entry close the dialog
 * and report through the listener, and cancel only closes it.
 */
package ee.jalbenia.laomees.paigutamine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.common.BaseDialogFragment;

public class PaigutuskorraldusDialog extends BaseDialogFragment {

    PaigutuskorraldusDialogListener listener;
    ImageButton buttonMenüü;
    Button buttonHaara, buttonKatkesta;


    /**
     * A dialog made this way has no listener, so its buttons and menu only close it.
     */
    public PaigutuskorraldusDialog() {
    }


    public PaigutuskorraldusDialog(PaigutuskorraldusDialogListener listener) {
        this.listener = listener;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_paigutuskorraldus, container);

        getDialog().setTitle(getString(R.string.haaramine));

        findViews(view);

        buttonMenüü.setOnClickListener(v -> kuvaMenüü());
        buttonKatkesta.setOnClickListener(v -> dismiss());
        buttonHaara.setOnClickListener(v -> haara());

        return view;
    }


    private void findViews(View view) {
        buttonMenüü = view.findViewById(R.id.buttonMenüü);
        buttonKatkesta = view.findViewById(R.id.buttonKatkesta);
        // The grab action is wired to the layout's buttonJah.
        buttonHaara = view.findViewById(R.id.buttonJah);
    }


    /**
     * The popup is anchored to the menu button. Its one item reports to the listener, closes the
     * dialog and returns true to mark the click as handled.
     */
    private void kuvaMenüü() {
        androidx.appcompat.widget.PopupMenu popupMenu = new androidx.appcompat.widget.PopupMenu(getContext(), buttonMenüü);
        popupMenu.getMenu().add(getString(R.string.alusekoodiTühistamine))
            .setOnMenuItemClickListener(menuItem -> {
                if (listener != null)
                    listener.alusekoodiTühistamine();
                dismiss();
                return true;
            });

        popupMenu.show();
    }


    private void haara() {
        // The dismissal is requested before the listener runs.
        dismiss();
        if (listener != null)
            listener.jah();
    }


    public interface PaigutuskorraldusDialogListener {
        void jah();
        void alusekoodiTühistamine();
    }
}
