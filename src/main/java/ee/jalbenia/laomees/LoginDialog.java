/*
 * A non-cancelable login dialog that binds the current login profile and the saved profiles to
 * LoginView, and calls the admin and login servers asynchronously. Each attempt first asks
 * AdminServer for the Admin record of Seaded.loginProfiil.omanik and copies its server into the
 * profile. If a login was requested, it then asks LaomeesServer for the user by name and password,
 * or by a scanned barcode. A successful login saves the profile, closes the dialog, and either
 * offers a warehouse choice or calls LoginListener.onLogin directly. State is kept in the static
 * Seaded fields loginProfiil, admin and kasutaja.
 */
package ee.jalbenia.laomees;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import ee.jalbenia.laomees.common.BaseDialogFragment;
import ee.jalbenia.laomees.data.Admin;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.Kasutaja;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.LocalData;
import ee.jalbenia.laomees.data.Profiil;
import ee.jalbenia.laomees.data.Seadistus;
import ee.jalbenia.laomees.usecase.VigadeLogimine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LoginDialog extends BaseDialogFragment implements LoginView.LoginViewListener {

    LoginView loginView;
    LoginListener listener;
    LaomeesServer loginServer;
    Admin admin;
    AdminServer adminServer;
    AdminServer upgradeServer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        loginView = new LoginView(inflater, container);
        setCancelable(false);
        getDialog().requestWindowFeature(STYLE_NO_TITLE);
        return loginView.getRootView();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (Seaded.loginProfiil == null)
            Seaded.loginProfiil = new Profiil();

        loginView.bindProfiil(Seaded.loginProfiil);

        ArrayList<Profiil> profiilid = new LocalData(getContext()).getProfiilid();
        // A new empty Profiil at index 0 gives the list a blank choice ahead of the stored
        // profiles.
        profiilid.add(0, new Profiil());
        loginView.bindProfiilid(profiilid);

        loginView.setListener(this);

        // Fetches admin data without logging in, so the server is filled in before the user
        // submits.
        getAdminAsync(null, null, false);
    }

    @Override
    public void onStop() {
        // All listeners are detached here so that replies arriving after the dialog stops do not
        // touch the view or dismiss the dialog.
        loginView.setListener(null);

        if (loginServer != null)
            loginServer.setListener(null);

        if (adminServer != null)
            adminServer.setListener(null);

        if (upgradeServer != null)
            upgradeServer.setListener(null);

        super.onStop();
    }

    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    /**
     * Päritakse sisestuste põhjal kasutaja.
     */
    @Override
    public void login(String server, String kasutaja, String parool) {
        // The entered server value goes into omanik; the profile's server field is filled later
        // from the Admin reply.
        Seaded.loginProfiil.omanik = server;
        Seaded.loginProfiil.kasutaja = kasutaja;

        salvestaSeadistus();

        getAdminAsync(parool, null, true);
    }

    private void getAdminAsync(String parool, String joonkood, boolean kasLogin) {

        // Clears the listener of any earlier request before starting a new one, so that request's
        // reply is not delivered to this dialog.
        if (adminServer != null)
            adminServer.setListener(null);

        adminServer = new AdminServer(getBackgroundThreadPoster(), getUITreadPoster());

        adminServer.setListener(new AdminServer.AdminServerListener() {

            @Override
            public void onResult(Object result) {
                loginView.lõpetaOotamine();

                admin = (Admin) result;

                Seaded.admin = admin;

                loginView.bindAdmin(admin);

                if (admin != null) {
                    Seaded.loginProfiil.server = admin.server;

                    salvestaSeadistus();

                    // When an upgrade is required, the message is shown and the login step is
                    // skipped, even if kasLogin is true.
                    if (admin.kasUuendusVajalik()) {
                        teade(getString(R.string.teade_uuendusVajalik));
                        return;
                    }
                }

                if (kasLogin)
                    loginAsync(parool, joonkood);
            }

            @Override
            public void onError(Exception e) {
                loginView.lõpetaOotamine();

                // A failed admin lookup does not block login; it goes ahead with the server
                // already stored in the profile.
                if (kasLogin)
                    loginAsync(parool, joonkood);
            }
        });

        loginView.alustaOotamist();
        adminServer.getAdminAsync(Seaded.loginProfiil.omanik);
    }

    private void loginAsync(String parool, String joonkood) {

        if (loginServer != null)
            loginServer.setListener(null);

        // A login needs a server and either a user name or a barcode; otherwise nothing is sent
        // and no waiting indicator is started.
        if (Seaded.loginProfiil.server.length() == 0)
            return;

        if (Seaded.loginProfiil.kasutaja.length() == 0 && joonkood == null)
            return;

        loginServer = getUusLaomeesServer();

        loginServer.setListener(new LaomeesServer.LaomeesServerListener() {

            @Override
            public void onResult(Object result) {
                loginView.lõpetaOotamine();

                // A result that is not a Kasutaja leaves Seaded.kasutaja unchanged, and
                // Seaded.kasSisseLogitud then decides success.
                if (result instanceof Kasutaja)
                    Seaded.kasutaja = (Kasutaja) result;

                if (Seaded.kasSisseLogitud()) {
                    Util.peidaKlaviatuur(loginView.editKasutaja.getWindowToken(), getContext());

                    salvestaSeadistus();

                    // The dialog is dismissed before the warehouse choice; when the user has
                    // warehouses, onLogin is called only after one is picked.
                    dismiss();

                    if (Seaded.kasutaja.laod.size() > 0)
                        kuvaLadudeValik();
                    else
                        listener.onLogin();
                } else {
                    teade(getContext().getString(R.string.teade_tundmatuKasutaja));
                    kuvaLogNupp();
                }
            }

            @Override
            public void onError(Exception e) {
                loginView.lõpetaOotamine();
                loginView.kuvaServerView();
                loginView.fookus();

                // The error is shown as an exception only when a network is connected or
                // connecting; otherwise the no-internet message is shown.
                if (kasInternet())
                    exception(e);
                else
                    teade(getContext().getString(R.string.teade_internetPuudub));

                kuvaLogNupp();
            }
        });

        loginView.alustaOotamist();
        loginServer.getKasutaja(Seaded.loginProfiil.kasutaja, parool, joonkood);
    }

    private void kuvaLogNupp() {

        // The log button is shown only when the entered user name equals "kma", ignoring case; a
        // missing profile or name hides it.
        if (Seaded.loginProfiil == null || Seaded.loginProfiil.kasutaja == null
                || !Seaded.loginProfiil.kasutaja.equalsIgnoreCase("kma"))

            loginView.buttonLog.setVisibility(View.GONE);
        else
            loginView.buttonLog.setVisibility(View.VISIBLE);
    }

    private boolean kasInternet() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    private void upgradeAsync() {

        if (upgradeServer != null)
            upgradeServer.setListener(null);

        upgradeServer = new AdminServer(getBackgroundThreadPoster(), getUITreadPoster());

        upgradeServer.setListener(new AdminServer.AdminServerListener() {

            @Override
            public void onResult(Object result) {
                peidaOotamiseAken();
                upgrade((File) result);
            }

            @Override
            public void onError(Exception e) {
                peidaOotamiseAken();

                VigadeLogimine.veaLogAsync(e);

                teade(getContext().getString(R.string.teade_uuendamineEbaõnnestus));
            }
        });

        näitaOotamiseAkent();

        // Without an admin record, the installer is requested with an empty version string.
        upgradeServer.getInstallikasAsync(getContext(), admin != null ? admin.versioon : "");
    }

    @Override
    public void välja() {
        dismiss();
        listener.onVälja();
    }

    @Override
    public void uuenda() {
        upgradeAsync();
    }

    @Override
    public void profiilValitud(Profiil profiil) {
        Seaded.loginProfiil = profiil;

        loginView.bindProfiil(profiil);

        // Switching profiles refreshes admin data for the new profile without logging in.
        getAdminAsync(null, null, false);
    }

    @Override
    public void kuvaLog() {
        MainActivity mainActivity = getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;

        if (mainActivity != null)
            mainActivity.kuvaLog();
    }

    private void salvestaSeadistus() {

        try {
            new LocalData(getContext()).salvestaProfiil(Seaded.loginProfiil);

            ArrayList<Seadistus> seadistused = new ArrayList<>();
            // Besides the profile itself, its id is saved as the "profiil" setting.
            seadistused.add(new Seadistus("profiil", Seaded.loginProfiil.id + ""));

            new LocalData(getContext()).salvestaSeadistused(seadistused);
        } catch (Exception e) {
            exception(e);
        }
    }

    /**
     * Skännitud joonkoodiga sisselogimine.
     * Tagastab true, kui joonkood oli olemas ja sisselogimine alustati, muidu false.
     */
    public boolean onPreSkänn(Joonkood joonkood) {

        if (joonkood != null) {
            salvestaSeadistus();

            // The admin lookup and login are posted to the UI thread, so this returns true before
            // they start; the barcode text is sent with a null password.
            getUITreadPoster().post(() -> getAdminAsync(null, joonkood.tekst, true));

            return true;
        }

        return false;
    }

    private void kuvaLadudeValik() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The choice cannot be skipped; the picked warehouse is stored in Seaded.kasutaja.ladu
        // before onLogin is called.
        builder.setCancelable(false);
        builder.setTitle(R.string.ladu)
                .setItems(Seaded.kasutaja.laod.toArray(new CharSequence[Seaded.kasutaja.laod.size()])
                        , new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Seaded.kasutaja.ladu = Seaded.kasutaja.laod.get(which);
                                listener.onLogin();
                            }
                        });
        builder.create().show();
    }

    private void upgrade(File installikas) {

        // A missing file, or one shorter than 10000 bytes, is reported as a failed upgrade and is
        // not installed.
        if (installikas != null && installikas.length() >= 10000) {
            try {
                getContext().startActivity(Util.getInstallikaIntent(getActivity(), installikas));
            } catch (Exception e) {
                exception(e);
            }
        } else
            teade(getContext().getString(R.string.teade_uuendamineEbaõnnestus));
    }

    /**
     * Implemented by the host to learn whether the user logged in or chose to leave.
     */
    public interface LoginListener {

        void onLogin();

        void onVälja();
    }
}
