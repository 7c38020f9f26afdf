/*
 * Builds the login screen from R.layout.login and forwards user actions to a LoginViewListener,
 * which the owner sets and which may be null, so each callback checks it first. The owner field,
 * user field, Enter key, profile popup and admin update state all feed one rule in uuendaNuppe
 * that enables or disables sign-in. bindProfiil fills the fields from a chosen profile,
 * bindProfiilid refills the popup list and bindAdmin records update status. alustaOotamist and
 * lõpetaOotamine hide and restore the form around a pending request.
 */
package ee.jalbenia.laomees;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;

import ee.jalbenia.laomees.common.BaseViewMVC;
import ee.jalbenia.laomees.data.Admin;
import ee.jalbenia.laomees.data.Profiil;

import java.util.ArrayList;

public class LoginView extends BaseViewMVC {
    /**
     * Callbacks the owning screen implements; each one fires only when a listener has been set.
     */
    public interface LoginViewListener {
        void login(String omanik, String kasutaja, String parool);

        void profiilValitud(Profiil profiil);

        void kuvaLog();

        void uuenda();

        void välja();
    }

    LoginViewListener listener;
    ListPopupWindow listPopupWindow;
    View viewLogin, viewServer, viewInfo;
    ImageButton buttonInfo, buttonLog, buttonProfiil;
    Button buttonVersiooniuuendus, buttonSisse, buttonVälja, buttonServer;
    TextView textVersioon, textUuendusSaadaval;
    EditText editOmanik, editKasutaja, editParool;

    /**
     * Latest update status from bindAdmin. Null means no status is known, which leaves sign-in
     * allowed and the update button disabled.
     */
    Admin admin;
    Context context;
    ProfiilAdapter profiilAdapter;

    /**
     * Setup order matters: views must be found before the Enter handlers, watchers and click
     * listeners are attached. bindAdmin(null) runs last so the buttons start from a known state
     * with no update offered.
     */
    public LoginView(LayoutInflater inflater, ViewGroup parent) {
        this.context = inflater.getContext();
        rootView = inflater.inflate(R.layout.login, parent, false);
        findViews(rootView);
        enterLogibSisse(editKasutaja);
        enterLogibSisse(editParool);

        // login menüü listpopupwindow objektina
        listPopupWindow = new ListPopupWindow(context);
        profiilAdapter = new ProfiilAdapter(context);
        listPopupWindow.setAdapter(profiilAdapter);
        listPopupWindow.setAnchorView(buttonProfiil);
        listPopupWindow.setModal(false);
        // Picking a profile hands the item at that position to the listener. The popup closes
        // whether or not a listener is set.
        listPopupWindow.setOnItemClickListener((adapterView, view, position, id) -> {
            if (listener != null)
                listener.profiilValitud(profiilAdapter.getItem(position));

            listPopupWindow.dismiss();
        });

        textVersioon.setText("565");
        // Server settings and the info panel start hidden; kuvaServerView and kuvaInfo reveal them
        // later.
        viewServer.setVisibility(View.GONE);
        viewInfo.setVisibility(View.GONE);

        // All three fields share one watcher, so any edit re-evaluates the sign-in button.
        editOmanik.addTextChangedListener(textWatcher);
        editKasutaja.addTextChangedListener(textWatcher);
        editParool.addTextChangedListener(textWatcher);

        // All three values are trimmed before sending, the password included, so surrounding
        // spaces never reach the listener.
        buttonSisse.setOnClickListener(view -> {
            if (listener != null)
                listener.login(editOmanik.getText().toString().trim(), editKasutaja.getText().toString().trim(), editParool.getText().toString().trim());
        });

        buttonVälja.setOnClickListener(view -> {
            if (listener != null)
                listener.välja();
        });

        // Revealing the server block also hides this button, and this class never shows it again.
        buttonServer.setOnClickListener(view -> kuvaServerView());

        buttonProfiil.setOnClickListener(view -> {
            // The popup takes the width of the profile button's parent at tap time, so it matches
            // the row it drops from even after layout changes.
            listPopupWindow.setWidth(((View) buttonProfiil.getParent()).getWidth());
            //Show list popup
            listPopupWindow.show();
        });

        // Acts as a toggle: a visible panel becomes gone, and a gone or invisible one becomes
        // visible.
        buttonInfo.setOnClickListener(view -> kuvaInfo(viewInfo.getVisibility() != View.VISIBLE));

        buttonLog.setOnClickListener(view -> {
            if (listener != null)
                listener.kuvaLog();
        });

        buttonLog.setVisibility(View.GONE);
        buttonVersiooniuuendus.setOnClickListener(view -> {
            // The update request reaches the listener only after the user confirms the dialog from
            // Util.küsiKinnitust.
            Util.küsiKinnitust(context.getString(R.string.teade_versiooniuuendus), context.getString(R.string.uuenda), () -> {
                if (listener != null)
                    listener.uuenda();
            });
        });

        bindAdmin(null);
    }

    public void kuvaInfo(boolean kuvada) {
        viewInfo.setVisibility(kuvada ? View.VISIBLE : View.GONE);
    }

    private void findViews(View rootView) {
        viewLogin = rootView.findViewById(R.id.viewLogin);
        viewServer = rootView.findViewById(R.id.viewServer);
        viewInfo = rootView.findViewById(R.id.viewInfo);
        editOmanik = rootView.findViewById(R.id.editOmanik);
        editKasutaja = rootView.findViewById(R.id.editKasutaja);
        editParool = rootView.findViewById(R.id.editParool);
        buttonSisse = rootView.findViewById(R.id.buttonSisse);
        buttonVälja = rootView.findViewById(R.id.buttonVälja);
        buttonServer = rootView.findViewById(R.id.buttonServer);
        buttonInfo = rootView.findViewById(R.id.buttonInfo);
        buttonLog = rootView.findViewById(R.id.buttonLog);
        buttonProfiil = rootView.findViewById(R.id.buttonProfiil);
        textVersioon = rootView.findViewById(R.id.textVersioon);
        textUuendusSaadaval = rootView.findViewById(R.id.textUuendusSaadaval);
        buttonVersiooniuuendus = rootView.findViewById(R.id.buttonVersiooniuuendus);
    }

    public void setListener(LoginViewListener listener) {
        this.listener = listener;
    }

    /**
     * This is one-way: it hides the server button and shows the server block, and nothing in this
     * class reverses it.
     */
    public void kuvaServerView() {
        buttonServer.setVisibility(View.GONE);
        viewServer.setVisibility(View.VISIBLE);
    }

    /**
     * Fills owner and user from the profile, or blanks them when it is null, and always clears the
     * password. An empty or all-space owner forces the server block open. Update status is then
     * reset with bindAdmin(null) before focus and button state are recomputed, so an earlier
     * required-update flag no longer disables sign-in.
     */
    public void bindProfiil(Profiil profiil) {
        editOmanik.setText(profiil != null ? profiil.omanik : "");
        editKasutaja.setText(profiil != null ? profiil.kasutaja : "");
        editParool.setText("");

        if (editOmanik.getText().toString().trim().length() < 1) {
            kuvaServerView();
        }

        bindAdmin(null);
        fookus();
        uuendaNuppe();
    }

    /**
     * Focus goes to the password when a user name is present, and to the user field otherwise.
     * Untrimmed length is used here, so a lone space counts as present.
     */
    public void fookus() {

        if (editKasutaja.getText().length() > 0) {
            editParool.requestFocus();
        } else {
            editKasutaja.requestFocus();
        }
    }

    /**
     * Only afterTextChanged does work; the interface requires the other two callbacks, which are
     * left empty.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            uuendaNuppe();
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }
    };

    /**
     * Sign-in is enabled only when the trimmed owner and user are both non-empty and no required
     * update is pending; with admin null the update test passes. Example: owner "A" and user " "
     * give an empty user after trim, so the button is disabled. The password is not checked.
     */
    private void uuendaNuppe() {
        String kasutaja = editKasutaja.getText().toString().trim();
        String omanik = editOmanik.getText().toString().trim();

        buttonSisse.setEnabled(omanik.length() > 0 && kasutaja.length() > 0 && (admin != null ? !admin.kasUuendusVajalik() : true));
    }

    /**
     * Releasing Enter clicks sign-in only if it is enabled. The release is consumed whether or not
     * the click happens, while every other event, including Enter key-down, returns false and
     * passes on.
     */
    private void enterLogibSisse(EditText edit) {
        edit.setOnKeyListener((v, keyCode, event) -> {
            if ((event.getAction() == KeyEvent.ACTION_UP) && keyCode == KeyEvent.KEYCODE_ENTER) {
                if (buttonSisse.isEnabled())
                    buttonSisse.performClick();

                return true;
            }
            return false;
        });
    }

    /**
     * Replaces the popup contents; a null list leaves it empty.
     */
    public void bindProfiilid(ArrayList<Profiil> profiilid) {
        profiilAdapter.clear();

        if (profiilid != null)
            profiilAdapter.addAll(profiilid);

        profiilAdapter.notifyDataSetChanged();
    }

    /**
     * Uses INVISIBLE rather than GONE, so the form keeps its space. Sign-in is disabled so a
     * second request cannot start while waiting.
     */
    public void alustaOotamist() {
        viewLogin.setVisibility(View.INVISIBLE);
        super.alustaOotamist(viewLogin);
        buttonSisse.setEnabled(false);
    }

    /**
     * Recomputes the button from the current fields and admin state instead of simply enabling it.
     */
    public void lõpetaOotamine() {
        viewLogin.setVisibility(View.VISIBLE);
        super.lõpetaOotamine(viewLogin);
        uuendaNuppe();
    }

    /**
     * The adapter is built with resource 0 because getView inflates item_profiil itself.
     */
    public class ProfiilAdapter extends ArrayAdapter<Profiil> {
        public ProfiilAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given; otherwise inflates a new one without
            // attaching it to the parent.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_profiil, null);
            }

            Profiil profiil = getItem(position);

            if (profiil != null) {
                TextView text = convertView.findViewById(R.id.textNimetus);

                if (text != null) {

                    // A profile with id 0 shows the localized "new" label. Others show owner,
                    // server and user on three lines through Html.fromHtml.
                    if (profiil.id == 0)
                        text.setText(context.getString(R.string.uus));
                    else {
                        String profile = "<html>" + profiil.omanik + "<br>" + profiil.server + "<br>" + profiil.kasutaja + "</html>";
                        text.setText(Html.fromHtml(profile));
                    }

                }
            }

            return convertView;
        }
    }

    /**
     * Stores the status and derives the widgets from it. The update button and its notice follow
     * kasUuendusSaadaval. The info panel opens when an update is available or required, but is
     * never closed here. The method ends with uuendaNuppe so that a required update disables
     * sign-in.
     */
    public void bindAdmin(Admin admin) {
        this.admin = admin;
        buttonVersiooniuuendus.setEnabled(admin != null ? admin.kasUuendusSaadaval() : false);
        // A null admin and a false kasUuendusSaadaval both lead to INVISIBLE.
        textUuendusSaadaval.setVisibility(admin != null ? admin.kasUuendusSaadaval() ? View.VISIBLE : View.INVISIBLE : View.INVISIBLE);

        if ((admin != null ? admin.kasUuendusSaadaval() || admin.kasUuendusVajalik() : false))
            viewInfo.setVisibility(View.VISIBLE);

        uuendaNuppe();
    }
}
