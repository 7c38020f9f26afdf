/*
 * Runs a settings screen for the warehouse, screen orientation, Bluetooth scanner, camera scanner,
 * language, text size and date input mode. kuva loads stored values from Seaded into the views,
 * and salvesta writes them back through LocalData when the save menu item is chosen. After a
 * successful save, a bus event reports whether a restart is needed. onStart requests admin data to
 * enable the update button and fills the paired-device spinner, asking for Bluetooth permissions
 * first on newer Android; choosing a device connects it through BluetoothLugeja. The update button
 * downloads an installer through a second AdminServer and opens it, and onStop detaches both
 * servers' listeners.
 */
package ee.jalbenia.laomees;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import ee.jalbenia.laomees.common.BaseFragment;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.data.Admin;
import ee.jalbenia.laomees.data.LocalData;
import ee.jalbenia.laomees.data.Seadistus;
import ee.jalbenia.laomees.usecase.VigadeLogimine;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * Views are bound by findViews on each onCreateView; kuva fills them and salvesta reads them back.
 */
public class SeadedFragment extends BaseFragment {

    Spinner spinnerLadu;
    View viewLadu;
    RadioButton radioEkraanMuutuv;
    RadioButton radioEkraanVertikaal;
    RadioButton radioEkraanHorisontaal;
    Spinner spinnerSeadmed;
    CheckBox checkKaameraSkänner;
    Spinner spinnerKeeled;
    RadioButton radioTekstVäike;
    RadioButton radioTekstNorm;
    RadioButton radioTekstSuur;
    RadioButton radioKpvKalender;
    RadioButton radioKpvSisestus;
    TextView textVersioon;
    Button buttonVersiooniuuendus;

    /**
     * Holds the latest admin response, or null until one arrives; upgradeAsync reads its version.
     */
    Admin admin;

    /**
     * These hold the values kuva loaded; after saving they are compared with Seaded to decide on a
     * restart, and they stay empty strings until kuva sets them.
     */
    private String algneKeel = "";
    private String algneTekst = "";
    private String algneKaameraSkänner = "";

    /**
     * Each request gets a new server, and the previous one's listener is cleared first, so a late
     * result from a replaced request is dropped.
     */
    AdminServer adminServer;
    AdminServer upgradeServer;

    /**
     * The launcher is registered as a field initializer because AndroidX requires registration
     * before the fragment is created. Whatever the user grants, the callback refills the device
     * list, which holds only the "none" entry if permission is still missing.
     */
    private ActivityResultLauncher<String[]> bluetoothPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    permissions -> kuvaBluetoothSeadmed());


    public static Fragment newInstance() {
        return new SeadedFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The options menu is enabled so the save action can be shown, and the retained instance
        // keeps fields such as admin across configuration changes.
        setHasOptionsMenu(true);
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_seaded, container, false);
        findViews(view);

        // kuva selects languages by these labels and salvesta maps them back to the codes et, en
        // and ru, so the three must stay in step.
        ArrayAdapter<String> adapterKeeled = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item);
        spinnerKeeled.setAdapter(adapterKeeled);
        adapterKeeled.add(getString(R.string.eesti));
        adapterKeeled.add(getString(R.string.inglise));
        adapterKeeled.add(getString(R.string.vene));

        buttonVersiooniuuendus.setOnClickListener(v -> {
            Util.küsiKinnitust(getString(R.string.teade_versiooniuuendus), getString(R.string.uuenda), () -> upgradeAsync());
        });

        // The update button starts disabled until an admin response says an update is available.
        kuvaAdmin(null);

        return view;
    }

    private void findViews(View view) {
        spinnerLadu = view.findViewById(R.id.spinnerLadu);
        viewLadu = view.findViewById(R.id.viewLadu);
        radioEkraanMuutuv = view.findViewById(R.id.radioEkraanMuutuv);
        radioEkraanVertikaal = view.findViewById(R.id.radioEkraanVertikaal);
        radioEkraanHorisontaal = view.findViewById(R.id.radioEkraanHorisontaal);
        spinnerSeadmed = view.findViewById(R.id.spinnerSeadmed);
        checkKaameraSkänner = view.findViewById(R.id.checkKaameraSkänner);
        spinnerKeeled = view.findViewById(R.id.spinnerKeeled);
        radioTekstVäike = view.findViewById(R.id.radioTekstVäike);
        radioTekstNorm = view.findViewById(R.id.radioTekstNorm);
        radioTekstSuur = view.findViewById(R.id.radioTekstSuur);
        radioKpvKalender = view.findViewById(R.id.radioKpvKalender);
        radioKpvSisestus = view.findViewById(R.id.radioKpvSisestus);
        textVersioon = view.findViewById(R.id.textVersioon);
        buttonVersiooniuuendus = view.findViewById(R.id.buttonVersiooniuuendus);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The device list is filled here only when permissions are already held; otherwise the
        // permission callback fills it.
        getAdminAsync();
        kuva();
        if (bluetoothÕiguseKontroll()) {
            kuvaBluetoothSeadmed();
        }
        // Registering here and unregistering in onStop limits bus delivery to the started state.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Clearing the listeners keeps results that arrive after stopping from touching this
        // fragment's views.
        if (adminServer != null) adminServer.setListener(null);
        if (upgradeServer != null) upgradeServer.setListener(null);
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The save item already exists in the menu and is only made visible here.
        menu.findItem(R.id.action_salvesta).setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_salvesta) {
            if (salvesta()) {
                // A restart is requested when language, text size or the camera-scanner flag read
                // back from Seaded differs from what kuva loaded. Example: kuva loaded tekst "1",
                // the user picks large, and salvesta writes "2"; "1" differs from "2", so the
                // event carries true.
                boolean kasUuestiKäivitada =
                        (Seaded.getSeadistus("keel") != null && !algneKeel.equals(Seaded.getSeadistus("keel"))) ||
                                (Seaded.getSeadistus("tekst") != null && !algneTekst.equals(Seaded.getSeadistus("tekst"))) ||
                                (!Seaded.getSeadistus("kaamerask\u00e4nner").equals(algneKaameraSkänner));
                // The event is posted only when salvesta returned true.
                EventBus.getDefault().post(new BusEvent(BusEvent.SEADED_SALVESTATUD, kasUuestiKäivitada));

            }
        }
        return super.onOptionsItemSelected(item);
    }

    public void kuva() {
        // The warehouse list comes from the logged-in user, and the current warehouse is selected
        // by exact string match.
        ArrayAdapter<String> adapterLaod = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, Seaded.kasutaja.laod);
        spinnerLadu.setAdapter(adapterLaod);
        for (int i = 0; i < adapterLaod.getCount(); i++) {
            if (adapterLaod.getItem(i).equals(Seaded.kasutaja.ladu)) {
                spinnerLadu.setSelection(i, false);
                break;
            }
        }
        // With no warehouses, the whole warehouse row is hidden.
        if (Seaded.kasutaja.laod.size() > 0) viewLadu.setVisibility(View.VISIBLE);
        else viewLadu.setVisibility(View.GONE);
        // An ekraan value of "1" selects vertical, "2" selects horizontal, and any other value
        // selects changeable; salvesta writes "0" for changeable.
        if ("1".compareTo(Seaded.getSeadistus("ekraan")) == 0) radioEkraanVertikaal.setChecked(true);
        else if ("2".compareTo(Seaded.getSeadistus("ekraan")) == 0)
            radioEkraanHorisontaal.setChecked(true);
        else radioEkraanMuutuv.setChecked(true);
        // A stored language overrides the system language. Only et, en and ru map to a label, so
        // for any other code the spinner keeps its current position.
        String keel = Resources.getSystem().getConfiguration().locale.getLanguage();
        if (Seaded.getSeadistus("keel") != null) keel = Seaded.getSeadistus("keel");
        String valitudKeel = "";
        if (keel.equals("et")) valitudKeel = getString(R.string.eesti);
        else if (keel.equals("en")) valitudKeel = getString(R.string.inglise);
        else if (keel.equals("ru")) valitudKeel = getString(R.string.vene);
        if (valitudKeel.length() > 0) {
            ArrayAdapter<String> adapterKeeled = (ArrayAdapter) spinnerKeeled.getAdapter();
            spinnerKeeled.setSelection(adapterKeeled.getPosition(valitudKeel), false);
        }
        // The effective code is recorded even when it came from the system. Example: on a device
        // whose system language is "de" with no stored language, the spinner stays on its first
        // entry, Estonian. Saving writes "et", which differs from "de", so a restart is requested.
        algneKeel = keel;
        checkKaameraSkänner.setChecked(Seaded.getSeadistus("kaamerask\u00e4nner").equals("1"));
        algneKaameraSkänner = Seaded.getSeadistus("kaamerask\u00e4nner");
        // A tekst value of "0" means small, "2" means large, and anything else means normal.
        // algneTekst changes only when a value is stored, so with none stored it stays "" and the
        // first save of "1" counts as a change.
        if ("0".equals(Seaded.getSeadistus("tekst"))) radioTekstVäike.setChecked(true);
        else if ("2".equals(Seaded.getSeadistus("tekst"))) radioTekstSuur.setChecked(true);
        else radioTekstNorm.setChecked(true);
        if (Seaded.getSeadistus("tekst") != null) algneTekst = Seaded.getSeadistus("tekst");
        // Only "kpvsisestus" selects manual date entry; salvesta writes an empty string for the
        // calendar.
        if ("kpvsisestus".equals(Seaded.getSeadistus("kpvvalik"))) radioKpvSisestus.setChecked(true);
        else radioKpvKalender.setChecked(true);
        textVersioon.setText("565");
    }

    private boolean salvesta() {
        // The warehouse is set only on the in-memory user object and is not part of the settings
        // list written below.
        if (spinnerLadu.getSelectedItem() != null) {
            Seaded.kasutaja.ladu = (String) spinnerLadu.getSelectedItem();
        }

        ArrayList<Seadistus> seadistused = new ArrayList<>();
        // These codes mirror the ones kuva reads, with "0" standing for changeable orientation.
        String ekraan = "0";
        if (radioEkraanVertikaal.isChecked()) ekraan = "1";
        else if (radioEkraanHorisontaal.isChecked()) ekraan = "2";
        seadistused.add(new Seadistus("ekraan", ekraan));
        String skänner = "";
        // Position 0 is the "none" entry and stores an empty name. Any other position stores the
        // full label of name, CRLF and address, which kuvaBluetoothSeadmed matches on the next
        // load.
        if (spinnerSeadmed.getSelectedItemPosition() > 0 && spinnerSeadmed.getSelectedItem() != null) {
            skänner = (String) spinnerSeadmed.getSelectedItem();
        }
        seadistused.add(new Seadistus("skänner", skänner));
        String kaameraSkänner = ((checkKaameraSkänner.isChecked()) ? "1" : "0");
        seadistused.add(new Seadistus("kaamerask\u00e4nner", kaameraSkänner));
        // A label matching none of the three strings adds no keel entry at all.
        String valitudKeel = (String) spinnerKeeled.getSelectedItem();
        if (valitudKeel != null) {
            if (valitudKeel.equals(getString(R.string.eesti))) seadistused.add(new Seadistus("keel", "et"));
            else if (valitudKeel.equals(getString(R.string.inglise)))
                seadistused.add(new Seadistus("keel", "en"));
            else if (valitudKeel.equals(getString(R.string.vene))) seadistused.add(new Seadistus("keel", "ru"));
        }
        String tekst = "1";
        if (radioTekstVäike.isChecked()) tekst = "0";
        else if (radioTekstSuur.isChecked()) tekst = "2";
        seadistused.add(new Seadistus("tekst", tekst));
        String kpvvalik = "";
        if (radioKpvSisestus.isChecked()) kpvvalik = "kpvsisestus";
        seadistused.add(new Seadistus("kpvvalik", kpvvalik));
        // The toast and true come only after every setting is written. Any exception is passed to
        // exception(), and the false result makes the caller skip the bus event.
        try {
            Context context = getActivity();
            LocalData localData = new LocalData(context);
            localData.salvestaSeadistused(seadistused);
            toast(getString(R.string.salvestatud));
            return true;
        } catch (Exception e) {
            exception(e);
        }
        return false;
    }

    private boolean bluetoothÕiguseKontroll() {
        // From Android 12 (API S), BLUETOOTH_CONNECT and BLUETOOTH_SCAN are runtime permissions.
        // When they are missing, the request is launched, and false leaves filling the list to the
        // launcher callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !Util.kasBluetoothÕigused(getContext())) {
            bluetoothPermissionLauncher.launch(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN});
            return false;
        }
        return true;
    }

    private void kuvaBluetoothSeadmed() {

        // The selection listener is removed while the adapter and selection are replaced, so
        // restoring the saved scanner does not start a connection.
        setSpinnerListener(false);

        ArrayList<String> seadmed = new ArrayList<>();
        seadmed.add(getString(R.string.puudub));
        // Without permission on API S and later, the adapter is skipped, leaving only "none";
        // getDefaultAdapter returns null on devices without Bluetooth.
        BluetoothAdapter bluetoothAdapter = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !Util.kasBluetoothÕigused(getContext())) ? null : BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            // Each label is built from the name and address joined by CRLF, and salvesta and
            // skännerValiti rely on that exact format.
            for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices())
                seadmed.add(bt.getName() + "\r\n" + bt.getAddress());
        }
        ArrayAdapter<String> adapterSkännerid = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, seadmed);
        spinnerSeadmed.setAdapter(adapterSkännerid);
        String skänner = Seaded.getSeadistus("skänner");
        if (skänner != null && skänner.length() > 0) {
            // The search starts at 1 to skip "none". If the saved device is no longer paired, no
            // selection is made.
            for (int i = 1; i < adapterSkännerid.getCount(); i++) {
                if (adapterSkännerid.getItem(i).equals(skänner)) {
                    spinnerSeadmed.setSelection(i, false);
                    break;
                }
            }
        }

        setSpinnerListener(true);
    }

    private void setSpinnerListener(boolean lisa) {
        if (!lisa) {
            spinnerSeadmed.setOnItemSelectedListener(null);
        } else {
            // The listener is attached in a posted Runnable, which defers it until the spinner's
            // queue reaches it, after the adapter and selection set above.
            spinnerSeadmed.post((Runnable) () ->
                spinnerSeadmed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        skännerValiti();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                }));
        }
    }

    private void skännerValiti() {
        // Position 0 ("none") or no selection (-1) disconnects the reader instead of connecting.
        if (spinnerSeadmed.getSelectedItemPosition() <= 0) {
            BluetoothLugeja.disconnectSocket();
            return;
        }
        String valitudNimetus = (String) spinnerSeadmed.getSelectedItem();
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        if (valitudNimetus != null && valitudNimetus.length() > 0) {
            // The selected label is compared with a label rebuilt from each bonded device, so a
            // device unpaired since the list was filled finds no match and nothing is connected.
            for (BluetoothDevice bt : pairedDevices) {
                if (valitudNimetus.equals(bt.getName() + "\r\n" + bt.getAddress())) {
                    BluetoothLugeja.connectDeviceAsync(bt);
                }
            }
        }
    }

    // *** ***     *** uuenduste tegemine

    private void upgrade(File upgradeFail) {
        // A missing file, or one shorter than 10000 bytes, is reported as a failed update instead
        // of being passed to the installer.
        if (upgradeFail == null || upgradeFail.length() < 10000) {
            teade(getString(R.string.teade_uuendamineEbaõnnestus));
        } else {
            try {
                // Building the install intent and starting it share one try, so a failure in
                // either is reported through exception().
                Intent intent = Util.getInstallikaIntent(getActivity(), upgradeFail);
                startActivity(intent);
            } catch (Exception e) {
                exception(e);
            }
        }
    }


    // *** ***     *** asünkroonsed päringud serverisse


    private void getAdminAsync() {
        if (adminServer != null)
            adminServer.setListener(null);
        adminServer = new AdminServer(getBackgroundThreadPoster(), getUITreadPoster());
        adminServer.setListener(new AdminServer.AdminServerListener() {
            @Override
            public void onResult(Object result) {
                // The result is cast to Admin and may be null, which leaves the update button
                // disabled. When an update is required, a notice is shown as well.
                admin = (Admin) result;
                kuvaAdmin(admin);
                if (admin != null && admin.kasUuendusVajalik()) {
                    Util.Teade(getContext(), getString(R.string.teade_uuendusVajalik));
                }
            }

            @Override
            public void onError(Exception e) {
            }
        });
        // The request is made for the owner of the current login profile.
        adminServer.getAdminAsync(Seaded.loginProfiil.omanik);
    }

    private void kuvaAdmin(Admin admin) {
        // The button is enabled only when an admin response exists and reports an update as
        // available.
        buttonVersiooniuuendus.setEnabled(admin != null && admin.kasUuendusSaadaval());
    }

    private void upgradeAsync() {
        if (upgradeServer != null)
            upgradeServer.setListener(null);
        upgradeServer = new AdminServer(getBackgroundThreadPoster(), this.getUITreadPoster());
        upgradeServer.setListener(new AdminServer.AdminServerListener() {
            @Override
            public void onResult(Object result) {
                // The wait dialog opened before the request is closed on both the result and the
                // error path.
                peidaOotamiseAken();
                File upgradeFail = (File) result;
                upgrade(upgradeFail);
            }

            @Override
            public void onError(Exception e) {
                peidaOotamiseAken();
                VigadeLogimine.veaLogAsync(e);
                teade(getContext().getString(R.string.teade_uuendamineEbaõnnestus));
            }
        });
        näitaOotamiseAkent();
        // The version comes from the last admin response, and an empty string is sent if none has
        // arrived.
        upgradeServer.getInstallikasAsync(getContext(), admin != null ? admin.versioon : "");

    }
}
