/*
 * Hosts every warehouse screen of the app as fragments in one container and routes barcode scans,
 * camera photos and navigation requests to them. Scans arrive from a Bluetooth reader handler,
 * scanner broadcast intents, the zxing camera scanner or EventBus events. Each scan is offered
 * first to the login dialog and to visible fragments through onPreSkänn, and only if none handles
 * it is it looked up on the server and re-posted as a SKÄNN event. Screens open through
 * kuvaFragment, driven by drawer menu ids and EventBus events. Session state lives in the static
 * Seaded and Olekud holders, so login, logout and settings changes restart the screen by
 * recreating this activity.
 */
package ee.jalbenia.laomees;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.barcodescandemo.ScannerInerface;
import com.google.android.material.navigation.NavigationView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.common.TaaraFragment;
import ee.jalbenia.laomees.common.dokumendilisad.DokLisadFragment;
import ee.jalbenia.laomees.common.dokumendilisad.DokLisadModel;
import ee.jalbenia.laomees.controls.Skue4nnButtonService;
import ee.jalbenia.laomees.controls.Skue4nnPrintDialog;
import ee.jalbenia.laomees.data.Alus;
import ee.jalbenia.laomees.data.Dokument;
import ee.jalbenia.laomees.data.Foto;
import ee.jalbenia.laomees.data.InventuuriDokument;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.LocalData;
import ee.jalbenia.laomees.data.NoppeDokument;
import ee.jalbenia.laomees.data.Ostukorv;
import ee.jalbenia.laomees.data.Paigutus;
import ee.jalbenia.laomees.data.Profiil;
import ee.jalbenia.laomees.data.Sissetulek;
import ee.jalbenia.laomees.data.TootmisDokument;
import ee.jalbenia.laomees.data.TootmisRida;
import ee.jalbenia.laomees.inventeerimine.InventuuriDokumendidFragment;
import ee.jalbenia.laomees.inventeerimine.InventuuriDokumentFragment;
import ee.jalbenia.laomees.inventeerimine.InventuuriKaupFragment;
import ee.jalbenia.laomees.inventeerimine.InventuuriKaupModel;
import ee.jalbenia.laomees.inventeerimine.inv2.InventuuriLugemisedFragement;
import ee.jalbenia.laomees.inventeerimine.inv2.InventuuriLugemisedModel;
import ee.jalbenia.laomees.komplekteerimine.KomplekteerimineFragment;
import ee.jalbenia.laomees.komplekteerimine.NoppeDokumendidFragment;
import ee.jalbenia.laomees.komplekteerimine.NoppeDokumentFragment;
import ee.jalbenia.laomees.komplekteerimine.NoppeKaupFragment;
import ee.jalbenia.laomees.komplekteerimine.NoppeKaupViewModel;
import ee.jalbenia.laomees.kontroll.KontrollDokumentFragment;
import ee.jalbenia.laomees.kontroll.KontrollFragment;
import ee.jalbenia.laomees.kontroll.KontrollViewModel;
import ee.jalbenia.laomees.koondamine.KoondamineFragment;
import ee.jalbenia.laomees.laoseis.LaoseisFragment;
import ee.jalbenia.laomees.laoseis.LaoseisuSisestusFragment;
import ee.jalbenia.laomees.log.LogidActivity;
import ee.jalbenia.laomees.ostumees.OstukorviAlustamineFragment;
import ee.jalbenia.laomees.ostumees.OstukorviKaupFragment;
import ee.jalbenia.laomees.ostumees.OstukorviKaupViewModel;
import ee.jalbenia.laomees.ostumees.OstumeesFragment;
import ee.jalbenia.laomees.otsing.LaoObjektEditFragment;
import ee.jalbenia.laomees.otsing.OtsingFragment;
import ee.jalbenia.laomees.paigutamine.AlustePaigutamineFragment;
import ee.jalbenia.laomees.paigutamine.EtikettimineFragment;
import ee.jalbenia.laomees.paigutamine.PaigutamineFragment;
import ee.jalbenia.laomees.paigutamine.PaigutusFragment;
import ee.jalbenia.laomees.paigutamine.PaigutusKontrollFragment;
import ee.jalbenia.laomees.paigutamine.PaigutusViewModel;
import ee.jalbenia.laomees.tootmine.TootmineFragment;
import ee.jalbenia.laomees.tootmine.TootmisdokumentFragment;
import ee.jalbenia.laomees.tuf6uf6aeg.Tuf6uf6aegFragment;
import ee.jalbenia.laomees.usecase.ServeriKontrollimine;
import ee.jalbenia.laomees.vastuvuf5tmine.SissetulekFragment;
import ee.jalbenia.laomees.vastuvuf5tmine.SissetulekViewModel;
import ee.jalbenia.laomees.vastuvuf5tmine.SissetulekuAlustamineFragment;
import ee.jalbenia.laomees.vastuvuf5tmine.SissetulekuKaupEditFragment;
import ee.jalbenia.laomees.vastuvuf5tmine.SissetulekuKaupFragment;
import ee.jalbenia.laomees.vastuvuf5tmine.SissetulekuKaupViewModel;
import ee.jalbenia.laomees.veoringid.VeoringFragment;
import ee.jalbenia.laomees.veoringid.VeoringidFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Single host activity: it listens to back stack changes to refresh the options menu, and to the
 * login dialog to exit or recreate after login.
 */
public class MainActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener, LoginDialog.LoginListener {

    /**
     * Each tag is both the fragment's tag and its back stack entry name. kuvaFragment pops by it,
     * and onPreSkänn, onBackPressed and kasMenuUuenda look fragments up by it, so every screen
     * type needs its own distinct value. TAG_NOPPEDOKUMENDID is the one exception: it is shared by
     * two fragment classes, which is why onBackPressed checks its type.
     */
    private final String TAG_SEADED = "seaded";
    private final String TAG_PAIGUTAMINE = "paigutamine";
    private final String TAG_PAIGUTAMINE_ALUSED = "paigutaminealused";
    private final String TAG_SISSETULEKUD = "sissetulekud";
    private final String TAG_SISSETULEK = "sissetulek";
    private final String TAG_NOPPEDOKUMENDID = "nopepdokumendid";
    private final String TAG_NOPPEDOKUMENT = "noppedokument";
    private final String TAG_INVENTEERIMINE = "inventuur";
    private final String TAG_LAOSEIS = "laoseis";
    private final String TAG_TOOTMINE = "tootmine";
    private final String TAG_OSTUKORVI_ALUSTAMINE = "ostumees";
    private final String TAG_VEORINGID = "veoringid";
    private final String TAG_LAOOBJEKT = "laoobjekt";
    private final String TAG_OTSING = "otsing";
    private final String TAG_ETIKETTIMINE = "etikettimine";
    private final String TAG_NOPPEKAUP = "noppekaup";
    private final String TAG_PAIGUTUSKONTROLL= "paigutuskontroll";
    private final String TAG_KOONDAMINE = "koondamine";
    private final String TAG_VEORING = "veoring";
    private final String TAG_TAARA = "taara";
    private final String TAG_LOGIN = "login ";
    private final String TAG_KONTROLL = "kontroll";
    private final String TAG_KONTROLL_DOKUMENT = "kontrolldokument";
    private final String TAG_DOK_LISAD = "doklisad";
    private final String TAG_INVENTUURI_DOKUMENT = "inventuuridokument";
    private final String TAG_INVENTUURI_DOKUMENT_2 = "inventuuridokument2";
    private final String TAG_INVENTUURIKAUP = "inventuurikaup";
    private final String TAG_INVENTUURIKAUP_2 = "inventuurikaup2";
    private final String TAG_SISSETULEKURIDA = "sissetulekurida";
    private final String TAG_TOOTMISDOKUMENT = "tootmisdokument";
    private final String TAG_LAOSEISU_SISESTUS = "laoseisusisestus";
    private final String TAG_TOOTMIS_NOPPE_RIDA = "tootmisnopperida";
    private final String TAG_TOOTMIS_SISSETULEKU_RIDA = "tootmississetulekurida";
    private final String TAG_SISSETULEKURIDA_EDIT = "sissetulekuridaedit";
    private final String TAG_PAIGUTUS = "paigutus";
    private final String TAG_TÖÖAEG = "tööaeg";
    private final String TAG_OSTUKORV = "ostukorv";
    private final String TAG_OSTUKORVI_KAUP = "ostukorvikaup";
    private final String TAG_INVENTUURI_LUGEMISED = "inventuurilugemised";

    /**
     * These three actions are both registered in registerSkännerBroadcast and matched in
     * parseSkännIntent, so adding a scanner action means changing both places.
     */
    private final String ACTION_LAOMEES_SCAN = "datawedge.laomees";
    private final String ACTION_IDATA_SCAN = "android.intent.action.SCANRESULT";
    private final String ACTION_LECOM_SCAN = "scan.rcv.message";

    /**
     * Set in onCreate to the most recently created instance and read by requestCamera and
     * getActivity(); after a recreate it points at the new instance.
     */
    public static Activity activity;
    /**
     * Request codes for onActivityResult. The zxing IntentIntegrator result is parsed separately
     * before these codes are checked.
     */
    public static final int KAAMERA = 1;
    public static final int KAAMERA_MITU_PILTI = 2;
    public static final int KAAMERA_PILTIDE_VALIK = 3;
    /**
     * Bundle key under which the pending camera file path survives activity recreation, so the
     * KAAMERA result can still find the file.
     */
    private static final String PARAM_FOTOFAIL = "fotofail";

    DrawerLayout navigationDrawer;
    NavigationView navigationView;
    View skännProgress;
    /**
     * Each server object serves one request and is replaced on the next one. The old one's
     * listener is set to null first so a late answer from a superseded request is dropped, and
     * onStop clears all three the same way.
     */
    LaomeesServer joonkoodServer;
    AdminServer fotoServer;
    LaomeesServer logoutServer;
    /**
     * Created once in initSkänner, registered in onStart and unregistered in onStop; while it is
     * null no scanner broadcasts are received.
     */
    BroadcastReceiver scanReceiver = null;
    /**
     * Built with this activity as it is constructed. It is opened in initSkänner and closed in
     * skänneriteSulgemine.
     */
    ScannerInerface iDataScanner = new ScannerInerface(this);
    BroadcastReceiver ekraaniReceiver = null;
    /**
     * Per-instance guard so initSkänner runs once per activity object; a recreated activity starts
     * with false again and initialises the scanners anew.
     */
    boolean skännerInit = false;
    Intent skännButtonService;
    MainController mainController;
    Dialog puhkeDialog;
    /**
     * File the camera app writes to. requestCamera sets it, onSaveInstanceState and onCreate carry
     * it across recreation, and the KAAMERA result reads it and then resets it to null.
     */
    File fotoFail;
    ServeriKontrollimine serveriKontrollimine;

    /**
     * Created on the main thread while the activity is constructed, so BluetoothLugeja messages
     * are handled on the UI thread. JOONKOOD carries a scanned code string into the normal scan
     * path and TEADE carries text shown as a toast; any other message code is ignored.
     */
    private final Handler skännerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BluetoothLugeja.JOONKOOD: //Skännitud kood
                    onSkännAsync((String)msg.obj);
                    break;

                case BluetoothLugeja.TEADE: //Teade kasutajale
                    toast((String)msg.obj);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme and Util.context are set before anything reads settings or inflates views.
        super.onCreate(savedInstanceState);
        Util.setTheme(this);
        Util.context = this;

        Util.getSeadmeID(this);
        // A failure here is only reported; onCreate carries on with whatever Seaded.seadistused
        // already holds.
        try {
            Seaded.seadistused = new LocalData(this).getSeadistused();
        } catch (Exception e) {
            exception(e);
        }

        // Restores the login profile from local storage when the "profiil" setting names one. It
        // is kept if already set, because the static value outlives recreate().
        if (Seaded.loginProfiil == null) {
            String profiilID = Seaded.getSeadistus("profiil");
            if (profiilID != null) {
                Profiil profiil = new LocalData(this).getProfiil(profiilID);
                if (profiil != null) Seaded.loginProfiil = profiil;
            }
        }

        // Orientation is requested before the layout is set; the settings flow calls
        // setOrientation again after a change.
        setOrientation();
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The server check object gets the toolbar layout view; its onStart and onStop are tied to
        // this activity's onStart and onStop.
        serveriKontrollimine = new ServeriKontrollimine(MainActivity.this, findViewById(R.id.toolbarLayout));

        MainActivity.activity = MainActivity.this;

        // Every back stack change calls onBackStackChanged, which rebuilds the options menu whose
        // item visibility depends on which fragments exist.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        navigationDrawer = findViewById(R.id.navigationDrawer);
        navigationView = findViewById(R.id.navigationView);

        // Drawer items are shown or hidden here from the current user's rights. A login change
        // recreates the activity, so this runs again with the new user.
        koostaNavigatsiooniMenüü();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The toggle draws the drawer icon in the toolbar; 0 is passed for both accessibility
        // description resources.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, navigationDrawer, toolbar, 0, 0);
        navigationDrawer.addDrawerListener(toggle);
        navigationDrawer.addDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                // Drawer open and close post MAINMENU with the new state for subscribers, and
                // invalidate the options menu because onCreateOptionsMenu shows different items
                // when the drawer is open.
                EventBus.getDefault().post(new BusEvent(BusEvent.MAINMENU, true));
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                EventBus.getDefault().post(new BusEvent(BusEvent.MAINMENU, false));
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        toggle.syncState();

        // Marks the tapped item checked by hand, opens its screen and closes the drawer. It
        // returns false, so the view does not mark the item as selected itself and the explicit
        // checking above controls it.
        navigationView.setNavigationItemSelectedListener(menuItem -> {
            navigationView.setCheckedItem(menuItem);
            if (!menuItem.isChecked()) menuItem.setChecked(true);
            navigeeri(menuItem.getItemId());
            navigationDrawer.close();

            return false;
        });

        skännProgress = findViewById(R.id.skännProgress);

        // After a recreate the fragment manager restores an already shown LoginDialog, so it is
        // looked up by tag before a new one is shown. The listener is set on every create so the
        // dialog calls back into this activity instance.
        if (!Seaded.kasSisseLogitud()) {
            LoginDialog loginDialog = (LoginDialog) getSupportFragmentManager().findFragmentByTag(TAG_LOGIN);
            if (loginDialog == null) {
                loginDialog = new LoginDialog();
                loginDialog.show(getSupportFragmentManager(), TAG_LOGIN);
            }

            loginDialog.setListener(this);

            // A code stored by onSkänn when a user-switch barcode was confirmed before logout. It
            // is cleared at once so it is consumed only once, and it is posted to the UI thread so
            // the dialog exists before it receives the scan.
            if (Olekud.uueKasutajaJoonkood != null) {
                Joonkood otsitav = new Joonkood(Olekud.uueKasutajaJoonkood);
                Olekud.uueKasutajaJoonkood = null;
                LoginDialog finalLoginDialog = loginDialog;
                getUITreadPoster().post(() -> finalLoginDialog.onPreSkänn(otsitav));
            }
        }

        // The saved photo path is restored only for a logged-in user and only if the field is
        // still empty.
        if (Seaded.kasSisseLogitud() && savedInstanceState != null) {
            if (savedInstanceState.containsKey(PARAM_FOTOFAIL) && fotoFail == null)
                fotoFail = new File(savedInstanceState.getString(PARAM_FOTOFAIL));
        }

        // On API 23 and later, opens the overlay permission screen when drawing over other apps is
        // not allowed. onStart starts the floating scan button service only once this is granted.
        // Failure to open the screen is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                try {
                    startActivity(myIntent);
                } catch (Exception e) {
                }
            }
        }

        // Scanners are set up once per instance here, while broadcast registration happens in
        // onStart each time the activity becomes visible.
        if (!skännerInit) {
            skännerInit = true;
            initSkänner();
        }

        initEkraaniReceiver();

        // Chooses the first screen. With no user the back stack is emptied, users with work-time
        // rights start on the work-time screen, and all others start on search.
        if (Seaded.kasutaja == null) eemaldaFragmendiSektsioonid();
        else if (Seaded.kasutaja.tööaeg) kuvaTööaeg();
        else kuvaOtsing();

        // The controller reports two outcomes back here: a placement check result opens the check
        // screen on top of history, and a found incoming document opens its screen.
        mainController = new MainController(this);
        mainController.setListener(new MainController.MainControllerListener() {
            @Override
            public void paigutuseKontroll(Paigutus paigutus, ArrayList<Alus> alused, double leitudPakiArv) {
                kuvaFragment(PaigutusKontrollFragment.newInstance(paigutus, alused, leitudPakiArv), TAG_PAIGUTUSKONTROLL,true);
            }

            @Override
            public void sissetulek(Sissetulek sissetulek) {
                kuvaSissetulek(sissetulek);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the pending camera file path so the KAAMERA result can find it after the activity
        // is recreated while the camera app runs.
        if (fotoFail != null) outState.putString(PARAM_FOTOFAIL, fotoFail.getAbsolutePath());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Broadcast scanner intents and EventBus events are received only between onStart and
        // onStop; onStop undoes both.
        registerSkännerBroadcast();
        EventBus.getDefault().register(this);

        // The floating scan button service starts only when overlays are allowed, or on versions
        // before API 23, and only when the "kaameraskänner" setting is "1". A failure to start it
        // is ignored.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)) || !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) { //Kaamera skänni gadjeti jaoks
            if (Seaded.getSeadistus("kaameraskänner").equals("1")) {
                try {
                    skännButtonService = new Intent(getApplicationContext(), Skue4nnButtonService.class);
                    startService(skännButtonService);
                } catch (Exception e) {
                }
            }
        }

        // Both objects are started last so they see a registered EventBus and a fully built
        // screen.
        serveriKontrollimine.onStart(getUusLaomeesServer());
        mainController.start();
    }

    @Override
    protected void onStop() {
        // Mirrors onStart. Server listeners are detached so answers arriving while stopped do not
        // touch the UI, and the button service stopped here is started again in the next onStart.
        unregisterSkännerBroadcast();
        EventBus.getDefault().unregister(this);

        if (joonkoodServer != null) joonkoodServer.setListener(null);
        if (fotoServer != null) fotoServer.setListener(null);
        if (logoutServer != null) logoutServer.setListener(null);
        if (mainController !=null) mainController.onStop();
        if (skännButtonService != null) stopService(skännButtonService);
        serveriKontrollimine.onStop();

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The screen receiver is registered in onCreate and removed only here, so screen-off times
        // are recorded even while the activity is stopped.
        if (ekraaniReceiver != null) unregisterReceiver(ekraaniReceiver);
        skänneriteSulgemine();
        super.onDestroy();
    }

    /**
     * Central EventBus dispatcher, run on the main thread. Each event kind casts data and data2 to
     * the type its screen expects. Events meant to keep history use kuvaFragment with history, and
     * LAOOBJEKT_EDIT gets the same through the two-argument overload. A PAIGUTUSKONTROLL event is
     * acted on only when Seaded.admin.paigutuseKoguseKontroll is set; otherwise no branch matches
     * and it is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BusEvent event) {
        if (event.liik == BusEvent.SISSETULEKU_AVAMINE) kuvaSissetulek((Sissetulek) event.data);
        else if (event.liik == BusEvent.SKÄNN_TEKST) onSkännAsync((String)event.data);
        else if (event.liik == BusEvent.SKÄNN) onSkänn((Joonkood)event.data);
        else if (event.liik == BusEvent.KAAMERA) {
            // Without camera permission, as reported by Util.kaameraÕigus, nothing is started. The
            // two user checks that follow choose the multi-picture flow instead of the single-shot
            // capture.
            if (!Util.kaameraÕigus(this)) return;
            if (Seaded.kasutaja.kasBambona() || Seaded.kasutaja.kasFruit()) requestCameraMituPilti();
            else requestCamera();
        }
        else if (event.liik == BusEvent.SAADA_FOTO) saadaFoto((Foto) event.data);
        else if (event.liik == BusEvent.NOPPEDOKUMENDI_AVAMINE) kuvaNoppeDokument((String) event.data);
        else if (event.liik == BusEvent.SEADED_SALVESTATUD) {
            // The back step closes the settings screen first. A true payload then recreates the
            // activity through sulgemine(true); otherwise only the possibly changed orientation
            // setting is re-applied.
            onBackPressed();

            if (event.data != null && (boolean)event.data) sulgemine(true);
            else setOrientation();
        } else if (event.liik == BusEvent.TAGASI) onBackPressed();
        else if (event.liik == BusEvent.LAOOBJEKT_EDIT) kuvaFragment(LaoObjektEditFragment.newInstance((LaoObjekt) event.data), TAG_LAOOBJEKT);
        else if (event.liik == BusEvent.LAOOBJEKT_PAIGUTUS) kuvaFragment(PaigutamineFragment.newInstance((LaoObjekt) event.data), TAG_PAIGUTAMINE);
        else if (event.liik == BusEvent.LAOOBJEKT_AVA) avaLaoObjekt((LaoObjekt) event.data);
        else if (event.liik == BusEvent.LAOOBJEKT_LAOSEIS) kuvaFragment(LaoseisFragment.newInstance((LaoObjekt) event.data), TAG_LAOSEIS);
        else if (event.liik == BusEvent.NOPPEKAUP) kuvaFragment(NoppeKaupFragment.newInstance((NoppeKaupViewModel) event.data), TAG_NOPPEKAUP, true);
        else if (event.liik == BusEvent.PAIGUTUSKONTROLL && Seaded.admin.paigutuseKoguseKontroll) mainController.paigutuseKontrollAsync((Paigutus)event.data);
        else if (event.liik == BusEvent.SORTEERIMISELE) mainController.sorteerimiseleSaatmineAsync((Paigutus) event.data);
        else if (event.liik == BusEvent.VEORING) kuvaFragment(VeoringFragment.newInstance((String)event.data), TAG_VEORING, true);
        else if (event.liik == BusEvent.SEOTUD_TAARA) kuvaFragment(TaaraFragment.newInstance((Dokument)event.data), TAG_TAARA, true);
        else if (event.liik == BusEvent.KAAMERA_SKÄNN) {
            // Starts the zxing camera scanner; the result comes back through onActivityResult,
            // where it is parsed before this class's own request codes.
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.initiateScan();
        }
        else if (event.liik == BusEvent.KONTROLL_DOKUMENT) kuvaFragment(KontrollDokumentFragment.newInstance((Dokument)event.data), TAG_KONTROLL_DOKUMENT, true);
        else if (event.liik == BusEvent.DOK_LISAD) kuvaFragment(DokLisadFragment.newInstance((DokLisadModel) event.data), TAG_DOK_LISAD, true);
        else if (event.liik == BusEvent.INVENTUURI_DOKUMENT) kuvaFragment(InventuuriDokumentFragment.newInstance((InventuuriDokument)event.data), TAG_INVENTUURI_DOKUMENT, true);
        else if (event.liik == BusEvent.INVENTUURI_DOKUMENT_2) kuvaFragment(ee.jalbenia.laomees.inventeerimine.inv2.InventuuriDokumentFragment.newInstance((InventuuriDokument)event.data), TAG_INVENTUURI_DOKUMENT_2, true);
        else if (event.liik == BusEvent.INVENTUURI_DOKUMENDI_RIDA) kuvaFragment(InventuuriKaupFragment.newInstance((InventuuriKaupModel) event.data), TAG_INVENTUURIKAUP, true);
        else if (event.liik == BusEvent.INVENTUURI_DOKUMENDI_RIDA_2) kuvaFragment(ee.jalbenia.laomees.inventeerimine.inv2.InventuuriKaupFragment.newInstance((ee.jalbenia.laomees.inventeerimine.inv2.InventuuriKaupModel) event.data), TAG_INVENTUURIKAUP_2, true);
        else if (event.liik == BusEvent.SISSETULEKU_RIDA) kuvaFragment(SissetulekuKaupFragment.newInstance((SissetulekViewModel)event.data, (SissetulekuKaupViewModel)event.data2), TAG_SISSETULEKURIDA, true);
        else if (event.liik == BusEvent.TOOTMIS_DOKUMENT) kuvaFragment(TootmisdokumentFragment.newInstance((TootmisDokument) event.data), TAG_TOOTMISDOKUMENT, true);
        else if (event.liik == BusEvent.LAOSEISU_SISESTUS) kuvaFragment(LaoseisuSisestusFragment.newInstance((Paigutus) event.data, (double)event.data2), TAG_LAOSEISU_SISESTUS, true);
        else if (event.liik == BusEvent.TOOTMIS_RIDA) {
            // data2 is an already read barcode handed on to the opened row screen. The row kind
            // selects the screen: 1 opens the production picking row and 2 the production
            // receiving row, and any other value opens nothing.
            TootmisRida tootmisRida = (TootmisRida) event.data;
            Joonkood eelLoetudJoonkood = (Joonkood) event.data2;

            if (tootmisRida.liik == 1) kuvaFragment(ee.jalbenia.laomees.tootmine.NoppeKaupFragment.newInstance(tootmisRida, eelLoetudJoonkood), TAG_TOOTMIS_NOPPE_RIDA, true);
            else if (tootmisRida.liik == 2) kuvaFragment(ee.jalbenia.laomees.tootmine.SissetulekuKaupFragment.newInstance(tootmisRida, eelLoetudJoonkood), TAG_TOOTMIS_SISSETULEKU_RIDA, true);
        }
        else if (event.liik == BusEvent.SISSETULEKU_RIDA_EDIT) kuvaFragment(SissetulekuKaupEditFragment.newInstance((SissetulekuKaupViewModel) event.data), TAG_SISSETULEKURIDA_EDIT, true);
        else if (event.liik == BusEvent.NOPPEDOKUMENTIDE_AVAMINE) kuvaNoppeDokumendid((ArrayList<NoppeDokument>)event.data);
        else if (event.liik == BusEvent.PAIGUTUS) kuvaFragment(PaigutusFragment.newInstance((PaigutusViewModel) event.data), TAG_PAIGUTUS, true);
        else if (event.liik == BusEvent.OSTUKORV) kuvaFragment(OstumeesFragment.newInstance((Ostukorv) event.data), TAG_OSTUKORV, true);
        else if (event.liik == BusEvent.OSTUKORVI_KAUP) kuvaFragment(OstukorviKaupFragment.newInstance((OstukorviKaupViewModel) event.data), TAG_OSTUKORVI_KAUP, true);
        else if (event.liik == BusEvent.INVENTUURI_DOKUMENDI_LUGEMISED) kuvaFragment(InventuuriLugemisedFragement.newInstance((InventuuriLugemisedModel)event.data), TAG_INVENTUURI_LUGEMISED, true);
        else if (event.liik == BusEvent.TOAST) toast((String) event.data);
        else if (event.liik == BusEvent.KONTROLL) kuvaFragment(KontrollFragment.newInstance((KontrollViewModel)event.data), TAG_KONTROLL, true);
    }

    /**
     * The previous photo request's listener is detached before a new AdminServer is made. A
     * waiting dialog covers the upload, and on success or error it is hidden before the toast or
     * the error is shown.
     */
    private void saadaFoto(Foto foto) {
        if (fotoServer != null) fotoServer.setListener(null);
        fotoServer = new AdminServer(getBackgroundThreadPoster(), getUITreadPoster());
        fotoServer.setListener(new AdminServer.AdminServerListener() {
            @Override
            public void onResult(Object data) {
                peidaOotamiseAken();
                toast(getString(R.string.salvestatud));
            }

            @Override
            public void onError(Exception ex) {
                peidaOotamiseAken();
                exception(ex);
            }
        });

        näitaOotamiseAkent();
        fotoServer.saadaFotoAsync(foto);
    }

    /**
     * Screen off stores the time in the static Olekud.ekraanVäljaAeg. Screen on asks whether to
     * continue only for a logged-in user, when no such dialog is already showing, and when the
     * allowed idle time has passed. With a 300000 ms idle time, turning on 240000 ms after
     * screen-off asks nothing, while 360000 ms after it shows the dialog.
     */
    private void initEkraaniReceiver() {
        IntentFilter ekraaniFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        ekraaniFilter.addAction(Intent.ACTION_SCREEN_OFF);

        ekraaniReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    if (Seaded.kasutaja != null && (puhkeDialog == null || !puhkeDialog.isShowing())) {
                        if (System.currentTimeMillis() > Olekud.ekraanVäljaAeg + Seaded.kasutaja.getPuhkeaegMillis())
                            küsiJätkamiseKinnitust();
                    }
                }

                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    Olekud.ekraanVäljaAeg = System.currentTimeMillis();
                }
            }
        };

        registerReceiver(ekraaniReceiver, ekraaniFilter);
    }

    /**
     * The dialog shows the user's name, or the user id when the name is empty. Choosing to stay
     * does nothing, and choosing to leave logs out through the server.
     */
    private void küsiJätkamiseKinnitust() {
        String nimi = getString(R.string.kasutaja) + "\r\n\r\n";
        nimi += Seaded.kasutaja.nimi.length() > 0 ? Seaded.kasutaja.nimi : Seaded.kasutaja.id;

        puhkeDialog = Util.jahEiKüsimus(nimi, getString(R.string.sisse), getString(R.string.välja), new Util.JahEiDialogListener() {
            @Override
            public void jah() {

            }

            @Override
            public void ei() {
                logoutAsync();
            }
        });
    }

    /**
     * Closes both the Bluetooth socket and the built-in scanner. Exceptions are swallowed so that
     * shutdown, recreate or exit still proceeds.
     */
    private void skänneriteSulgemine() {
        try {
            BluetoothLugeja.disconnectSocket();
            if (iDataScanner != null) iDataScanner.close();
        } catch (Exception e) {
        }
    }

    /**
     * The "ekraan" setting "1" locks portrait, "2" locks landscape, and any other value follows
     * the device sensor.
     */
    public void setOrientation() {
        if ("1".compareTo(Seaded.getSeadistus("ekraan")) == 0)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if ("2".compareTo(Seaded.getSeadistus("ekraan")) == 0)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * The configured Bluetooth reader is looked up only when a user is known, but the handler is
     * always installed so reader messages reach this instance. The built-in scanner is opened with
     * output mode 1, and the broadcast receiver is only created here and registered in onStart.
     */
    private void initSkänner() {
        BluetoothDevice skänner = null;
        if (Seaded.kasutaja != null) skänner = BluetoothLugeja.getSeadistatudDevice(this, Seaded.getSeadistus("skänner"));

        BluetoothLugeja.setHandler(skännerHandler);
        if (skänner != null) {
            BluetoothLugeja.connectDeviceAsync(skänner);
        }

        iDataScanner.open();
        iDataScanner.setOutputMode(1);

        if (scanReceiver == null) {
            scanReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    parseSkännIntent(intent);
                }
            };
        }
    }

    /**
     * Each matching action overwrites strScan from its own extras. For ACTION_LAOMEES_SCAN the
     * text falls back to a second key when the first is null or empty, then to "data" only while
     * still null; the label type has a similar fallback, and a codeId of "I" sets it to "128".
     * Only a non-empty result is forwarded with the type found.
     */
    private void parseSkännIntent(Intent intent) {
        String strScan = null;
        String triibikoodi = null;

        if (intent.getAction().equals(ACTION_IDATA_SCAN)) {
            strScan = intent.getStringExtra("value");
        }

        if (intent.getAction().equals(ACTION_LAOMEES_SCAN)) {
            strScan = intent.getStringExtra("com.symbol.datawedge.data_string");
            if (strScan == null || strScan.length() == 0) strScan = intent.getStringExtra("com.motorolasolutions.emdk.datawedge.data_string");

            triibikoodi = intent.getStringExtra("com.symbol.datawedge.label_type");
            if (triibikoodi == null || triibikoodi.length() == 0) triibikoodi = intent.getStringExtra("com.motorolasolutions.emdk.datawedge.label_type");

            if (strScan == null) strScan = intent.getStringExtra("data");

            if (triibikoodi == null) {
                String codeID = intent.getStringExtra("codeId");
                if (codeID != null && codeID.equals("I")) triibikoodi = "128";
            }
        }

        if (intent.getAction().equals(ACTION_LECOM_SCAN)) {
            try {
                // The bytes are decoded with the platform default charset. A missing extra makes
                // the String constructor throw, which is reported rather than crashing.
                strScan = new String(intent.getByteArrayExtra("barocode"));
            } catch(Exception ex) {
                exception(ex);
            }
        }

        if (strScan != null && strScan.length() > 0) onSkännAsync(strScan, triibikoodi);
    }

    /**
     * Registers all three scanner actions on one receiver, and only when initSkänner has created
     * it.
     */
    private void registerSkännerBroadcast() {
        if (scanReceiver != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_IDATA_SCAN);
            filter.addAction(ACTION_LAOMEES_SCAN);
            filter.addAction(ACTION_LECOM_SCAN);

            registerReceiver(scanReceiver, filter);
        }
    }

    private void unregisterSkännerBroadcast() {
        if (scanReceiver != null) unregisterReceiver(scanReceiver);
    }

    /**
     * Drawer entries open with no history, so the whole back stack is cleared and the chosen
     * screen becomes the only entry. For picking, user setting komplekteerimine equal to 2 chooses
     * KomplekteerimineFragment, and any other value chooses NoppeDokumendidFragment under the same
     * tag.
     */
    private void navigeeri(int menüüID) {
        if (menüüID == R.id.menuVastuvõtmine) kuvaFragment(SissetulekuAlustamineFragment.newInstance(), TAG_SISSETULEKUD, false);
        else if (menüüID == R.id.menuKomplekteerimine) {
            if (Seaded.kasutaja.komplekteerimine == 2)
                kuvaFragment(new KomplekteerimineFragment(), TAG_NOPPEDOKUMENDID, false);
            else
                kuvaFragment(new NoppeDokumendidFragment(), TAG_NOPPEDOKUMENDID, false);
        }
        else if (menüüID == R.id.menuPaigutamine) kuvaFragment(PaigutamineFragment.newInstance(null), TAG_PAIGUTAMINE, false);
        else if (menüüID == R.id.menuPaigutamineAlused) kuvaFragment(AlustePaigutamineFragment.newInstance(), TAG_PAIGUTAMINE_ALUSED, false);
        else if (menüüID == R.id.menuInventuur) kuvaFragment(InventuuriDokumendidFragment.newInstance(), TAG_INVENTEERIMINE, false);
        else if (menüüID == R.id.menuLaoseis) kuvaFragment(LaoseisFragment.newInstance(null), TAG_LAOSEIS, false);
        else if (menüüID == R.id.menuOstukorv) kuvaFragment(OstukorviAlustamineFragment.newInstance(), TAG_OSTUKORVI_ALUSTAMINE, false);
        else if (menüüID == R.id.menuVeoringid) kuvaFragment(VeoringidFragment.newInstance(), TAG_VEORINGID, false);
        else if (menüüID == R.id.menuTootmine) kuvaFragment(TootmineFragment.newInstance(), TAG_TOOTMINE, false);
        else if (menüüID == R.id.menuEtikettimine) kuvaFragment(EtikettimineFragment.newInstance(), TAG_ETIKETTIMINE, false);
        else if (menüüID == R.id.menuKoondamine) kuvaFragment(KoondamineFragment.newInstance(), TAG_KOONDAMINE, false);
        else if (menüüID == R.id.menuKontroll) kuvaFragment(KontrollFragment.newInstance(null), TAG_KONTROLL, false);
        else if (menüüID == R.id.menuTööaeg) kuvaTööaeg();
        else if (menüüID == R.id.menuSeaded) kuvaFragment(SeadedFragment.newInstance(), TAG_SEADED, false);
        else if (menüüID == R.id.menuLog) kuvaLog();
    }

    /**
     * Items are shown from user and admin rights only when logged in and admin data is loaded;
     * otherwise every item is hidden. The labelling item's title is taken from the user whenever
     * one exists, even if the item is hidden.
     */
    private void koostaNavigatsiooniMenüü() {
        Menu menüü = navigationView.getMenu();
        if (menüü == null) return;

        if (Seaded.kasSisseLogitud() && Seaded.admin != null) {
            menüü.findItem(R.id.menuVastuvõtmine).setVisible(Seaded.kasutaja.vastuvõtmine);
            menüü.findItem(R.id.menuKomplekteerimine).setVisible(Seaded.kasutaja.komplekteerimine > 0);
            menüü.findItem(R.id.menuPaigutamine).setVisible(Seaded.kasutaja.paigutamine);
            menüü.findItem(R.id.menuPaigutamineAlused).setVisible(Seaded.admin.paigutamineAlused);
            menüü.findItem(R.id.menuInventuur).setVisible(Seaded.kasutaja.inventuur);
            menüü.findItem(R.id.menuLaoseis).setVisible(Seaded.kasutaja.laoseis);
            menüü.findItem(R.id.menuOstukorv).setVisible(Seaded.kasOstukorv());
            menüü.findItem(R.id.menuVeoringid).setVisible(Seaded.kasutaja.veoringid);
            menüü.findItem(R.id.menuTootmine).setVisible(Seaded.kasutaja.tootmine);
            menüü.findItem(R.id.menuEtikettimine).setVisible(Seaded.kasutaja.kasEtikettimine());
            menüü.findItem(R.id.menuKoondamine).setVisible(Seaded.admin.pakkeüksusteÜhendamine);
            menüü.findItem(R.id.menuKontroll).setVisible(Seaded.kasutaja.kontroll);
            menüü.findItem(R.id.menuTööaeg).setVisible(Seaded.kasutaja.tööaeg);
            menüü.findItem(R.id.menuLog).setVisible(Seaded.kasutaja.kasSaabLogiVaadata());
        } else {
            for (int i = 0; i < menüü.size(); i++) menüü.getItem(i).setVisible(false);
        }

        if (Seaded.kasutaja != null) menüü.findItem(R.id.menuEtikettimine).setTitle(Seaded.kasutaja.getEtikettimiseMenüüNimetus(this));
    }

    /**
     * The log viewer runs as its own activity in a new task, with the adjacent-launch flag so it
     * can open beside this one in split screen. Failures are shown to the user.
     */
    public void kuvaLog() {
        try {
            Intent myIntentRead = new Intent();
            myIntentRead.setClass(this, LogidActivity.class);
            myIntentRead.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
            this.startActivity(myIntentRead);
        } catch (Exception ex) {
            Viga.Näita(this, ex);
        }
    }

    /**
     * Both document opener variants below use TAG_NOPPEDOKUMENT, so opening one replaces any
     * screen of the other variant.
     */
    private void kuvaSissetulek(Sissetulek sissetulek) { kuvaFragment(SissetulekFragment.newInstance(sissetulek), TAG_SISSETULEK, true); }
    private void kuvaNoppeDokument(String ID) { kuvaFragment(NoppeDokumentFragment.newInstance(ID), TAG_NOPPEDOKUMENT, true); }
    private void kuvaNoppeDokumendid(ArrayList<NoppeDokument> dokumendid) { kuvaFragment(NoppeDokumentFragment.newInstance(dokumendid), TAG_NOPPEDOKUMENT, true); }
    /**
     * Search becomes the only screen. Drawer checks are cleared because no menu item matches it,
     * and the drawer is closed when it was open.
     */
    private void kuvaOtsing() {
        kuvaFragment(OtsingFragment.newInstance(), TAG_OTSING, false);
        tühistaMenüüValik();
        if (navigationDrawer.isOpen()) navigationDrawer.close();
    }
    private void kuvaTööaeg() { kuvaFragment(Tuf6uf6aegFragment.newInstance(), TAG_TÖÖAEG, false); }

    private void tühistaMenüüValik() {
        for (int i = 0; i < navigationView.getMenu().size();i++) navigationView.getMenu().getItem(i).setChecked(false);
    }

    /**
     * Pops entries one at a time, synchronously, until the stack is empty, so no screen is left
     * after logout or without a user.
     */
    private void eemaldaFragmendiSektsioonid() {
        while (getSupportFragmentManager().getBackStackEntryCount() > 0) getSupportFragmentManager().popBackStackImmediate();
    }

    private void kuvaFragment(Fragment fragment, String tag) { kuvaFragment(fragment, tag, true); }
    /**
     * The full pop without history is only queued, but popBackStackImmediate runs pending
     * operations first, so it completes before the tag pop. Popping by tag removes an existing
     * screen of the same kind and everything above it. Example: stack [otsing, sissetulek,
     * sissetulekurida] and a new "sissetulek" with history gives [otsing, sissetulek]. Root
     * screens are also added to the back stack, so one root screen means a count of 1.
     */
    private void kuvaFragment(Fragment fragment, String tag, boolean ajalugu) {
        FragmentManager fm = getSupportFragmentManager();

        if (!ajalugu) fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE); //Eemaldame varem avatud fragmendid
        fm.popBackStackImmediate(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE); //Eemaldame selle fragmendi, et uuesti lisada

        fm.beginTransaction()
                .replace(R.id.fragment_container, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    /**
     * The menu is rebuilt on drawer changes and back stack changes. Search shows only with the
     * drawer open, while scan and refresh show only with it closed, and all three require a login;
     * scan also needs the "kaameraskänner" setting set to "1".
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.global, menu);
        menu.findItem(R.id.action_otsing).setVisible(navigationDrawer.isOpen() && Seaded.kasSisseLogitud());
        menu.findItem(R.id.action_skänn).setVisible(!navigationDrawer.isOpen() && Seaded.getSeadistus("kaameraskänner").equals("1") && Seaded.kasSisseLogitud());
        menu.findItem(R.id.action_uuenda).setVisible(!navigationDrawer.isOpen() && kasMenuUuenda());

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Refresh is hidden when any listed screen exists. findFragmentByTag also finds fragments kept
     * on the back stack, so a search root under another screen hides refresh too.
     */
    private boolean kasMenuUuenda() {
        boolean uuendusLeht = (findFragment(TAG_OTSING) == null && findFragment(TAG_SEADED) == null &&
                findFragment(TAG_INVENTUURIKAUP) == null  && findFragment(TAG_INVENTUURIKAUP_2) == null && findFragment(TAG_SISSETULEKURIDA) == null &&
                findFragment(TAG_TOOTMIS_NOPPE_RIDA) == null && findFragment(TAG_SISSETULEKURIDA_EDIT) == null &&
                findFragment(TAG_PAIGUTUS) == null && findFragment(TAG_TÖÖAEG) == null && findFragment(TAG_OSTUKORV) == null);

        return uuendusLeht && Seaded.kasSisseLogitud();
    }

    /**
     * The scan item starts zxing, refresh posts UUENDA for the visible screen to reload, and
     * search resets to the search screen; anything else goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_skänn) {
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.initiateScan();
            return true;
        } else if (id == R.id.action_uuenda) {
            EventBus.getDefault().post(new BusEvent(BusEvent.UUENDA));
            return true;
        } else if (id == R.id.action_otsing) {
            kuvaOtsing();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private Fragment findFragment(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Scanners are closed first in both cases. True recreates the activity, which re-runs onCreate
     * and shows login if nobody is logged in, while false finishes the activity and ends the
     * process.
     */
    private void sulgemine(boolean isVäljaLogimine) {
        skänneriteSulgemine();

        if (isVäljaLogimine) recreate();
        else {
            this.finish();
            System.exit(0);
        }
    }

    /**
     * Only a stock object of kind 6 has an action, opening its document by ID; other kinds do
     * nothing.
     */
    private void avaLaoObjekt(LaoObjekt laoObjekt) {
        if (laoObjekt.liik == 6) kuvaNoppeDokument(laoObjekt.ID);
    }

    /**
     * The file name is the user id plus a yyyyMMdd_HHmmss timestamp, placed in the external cache
     * that logout empties. The provider authority must match the FileProvider declared for the
     * app. On API 21 and older the URI is also attached as ClipData with grant flags, because on
     * those versions EXTRA_OUTPUT alone does not pass URI permissions to the camera app.
     */
    public void requestCamera() {
        String failiNimi = Seaded.kasutaja.id + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
        fotoFail = new File(getExternalCacheDir(), failiNimi);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        try {
            Uri failiURL = FileProvider.getUriForFile(MainActivity.activity, "ee.jalbenia.laomees.provider", fotoFail);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, failiURL);

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                intent.setClipData(ClipData.newRawUri("", failiURL));
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            startActivityForResult(intent, KAAMERA);
        } catch (Exception ex) {
            exception(ex);
        }
    }

    /**
     * Opens the still camera without an output file. When it returns, onActivityResult opens a
     * gallery picker so the taken pictures can be chosen from there.
     */
    public void requestCameraMituPilti() {
        Intent cameraIntent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        startActivityForResult(cameraIntent, KAAMERA_MITU_PILTI);
    }

    /**
     * The zxing parse runs for every result and returns null for request codes that are not its
     * own, so a scan and the photo branches never collide.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null && result.getContents() != null && result.getContents().length() > 0)
            onSkännAsync(result.getContents(), result.getFormatName());

        // A successful capture builds a 400-size preview bitmap and, when the user's fotoSuurus is
        // above 0, resizes the file. The photo is posted as a one-item UUED_FOTOD list only if the
        // file exists. fotoFail is cleared whether or not the capture succeeded.
        if (requestCode == KAAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    Foto foto = new Foto();
                    foto.väikeBitmap = Util.getBitmap(fotoFail, 400);
                    foto.fail = fotoFail;

                    if (Seaded.kasutaja.fotoSuurus > 0) Util.muudaPildiSuurust(fotoFail, Seaded.kasutaja.fotoSuurus); //Fotot tihendama/suurendama

                    if (foto.fail != null && foto.fail.exists()) {
                        ArrayList<Foto> fotod = new ArrayList<>();
                        fotod.add(foto);

                        getUITreadPoster().post(() -> EventBus.getDefault().post(new BusEvent(BusEvent.UUED_FOTOD, fotod)));
                    }
                } catch (Exception e) {
                    exception(e);
                }
            }

            fotoFail = null;
        } else if (requestCode == KAAMERA_MITU_PILTI) {
            kuvaPiltideValik();
        } else if (requestCode == KAAMERA_PILTIDE_VALIK) {
            // A single pick arrives in getData and several picks in ClipData. The controller turns
            // the URIs into photos, and the event is posted only when at least one photo results.
            if (intent != null) {
                ArrayList<Uri> failid = new ArrayList<>();

                if (intent.getData() != null) failid.add(intent.getData());
                else if (intent.getClipData() != null) {
                    ClipData fotod = intent.getClipData();
                    for (int i = 0; i < fotod.getItemCount(); i++) {
                        ClipData.Item f = fotod.getItemAt(i);
                        failid.add(f.getUri());
                    }
                }

                ArrayList<Foto> fotod = mainController.getFotod(failid);
                if (fotod.size() > 0) getUITreadPoster().post(() -> EventBus.getDefault().post(new BusEvent(BusEvent.UUED_FOTOD, fotod)));
            }
        }
    }

    /**
     * Lets the user pick one or more images of any format; the result arrives as
     * KAAMERA_PILTIDE_VALIK.
     */
    private void kuvaPiltideValik() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, KAAMERA_PILTIDE_VALIK);
    }

    /**
     * Returns true when a scan was handled locally, which skips the server lookup. If the login
     * dialog exists and handles the code, no fragment is asked. Otherwise each visible fragment
     * with a known tag is asked and the answers are OR-ed, so several screens may act on one scan
     * and any single true is enough.
     */
    private boolean onPreSkänn(Joonkood joonkood) {
        boolean tegevus = false;

        LoginDialog loginDialog = (LoginDialog) getSupportFragmentManager().findFragmentByTag(TAG_LOGIN);
        if (loginDialog != null) {
            tegevus = loginDialog.onPreSkänn(joonkood);
            if (tegevus) return true;
        }

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(TAG_NOPPEDOKUMENT);
        if (fragment != null && fragment.isVisible()) tegevus |= ((NoppeDokumentFragment)fragment).onPreSkänn(joonkood);

        fragment = fm.findFragmentByTag(TAG_NOPPEKAUP);
        if (fragment != null && fragment.isVisible()) tegevus |= ((NoppeKaupFragment)fragment).onPreSkänn(joonkood);

        fragment = fm.findFragmentByTag(TAG_SISSETULEKUD);
        if (fragment != null && fragment.isVisible()) tegevus |= ((SissetulekuAlustamineFragment)fragment).onPreSkänn(joonkood);

        fragment = fm.findFragmentByTag(TAG_SISSETULEKURIDA);
        if (fragment != null && fragment.isVisible()) tegevus |= ((SissetulekuKaupFragment)fragment).onPreSkänn(joonkood);

        fragment = fm.findFragmentByTag(TAG_PAIGUTUS);
        if (fragment != null && fragment.isVisible()) tegevus |= ((PaigutusFragment)fragment).onPreSkänn(joonkood);

        fragment = fm.findFragmentByTag(TAG_INVENTUURI_DOKUMENT);
        if (fragment != null && fragment.isVisible()) tegevus |= ((InventuuriDokumentFragment) fragment).onPreSkänn(joonkood);

        fragment = fm.findFragmentByTag(TAG_INVENTUURIKAUP);
        if (fragment != null && fragment.isVisible()) tegevus |= ((InventuuriKaupFragment) fragment).onPreSkänn(joonkood);

        fragment = fm.findFragmentByTag(TAG_INVENTUURI_DOKUMENT_2);
        if (fragment != null && fragment.isVisible()) tegevus |= ((ee.jalbenia.laomees.inventeerimine.inv2.InventuuriDokumentFragment) fragment).onPreSkänn(joonkood);
        fragment = fm.findFragmentByTag(TAG_INVENTUURIKAUP_2);
        if (fragment != null && fragment.isVisible()) tegevus |= ((ee.jalbenia.laomees.inventeerimine.inv2.InventuuriKaupFragment) fragment).onPreSkänn(joonkood);

        fragment = fm.findFragmentByTag(TAG_VEORING);
        if (fragment != null && fragment.isVisible()) tegevus |= ((VeoringFragment) fragment).onPreSkänn(joonkood);

        fragment = fm.findFragmentByTag(TAG_OTSING);
        if (fragment != null && fragment.isVisible()) tegevus |= ((OtsingFragment) fragment).onPreSkänn(joonkood);

        fragment = fm.findFragmentByTag(TAG_KONTROLL);
        if (fragment != null && fragment.isVisible()) tegevus |= ((KontrollFragment) fragment).onPreSkänn(joonkood);

        fragment = fm.findFragmentByTag(TAG_KONTROLL_DOKUMENT);
        if (fragment != null && fragment.isVisible()) tegevus |= ((KontrollDokumentFragment) fragment).onPreSkänn(joonkood);

        fragment = fm.findFragmentByTag(TAG_TOOTMIS_NOPPE_RIDA);
        if (fragment != null && fragment.isVisible()) tegevus |= ((ee.jalbenia.laomees.tootmine.NoppeKaupFragment) fragment).onPreSkänn(joonkood);

        fragment = fm.findFragmentByTag(TAG_TOOTMIS_SISSETULEKU_RIDA);
        if (fragment != null && fragment.isVisible()) tegevus |= ((ee.jalbenia.laomees.tootmine.SissetulekuKaupFragment) fragment).onPreSkänn(joonkood);

        fragment = fm.findFragmentByTag(TAG_LAOOBJEKT);
        if (fragment != null && fragment.isVisible()) tegevus |= ((LaoObjektEditFragment) fragment).onPreSkänn(joonkood);

        fragment = fm.findFragmentByTag(TAG_SISSETULEKURIDA_EDIT);
        if (fragment != null && fragment.isVisible()) tegevus |= ((SissetulekuKaupEditFragment) fragment).onPreSkänn(joonkood);

        fragment = fm.findFragmentByTag(TAG_TÖÖAEG);
        if (fragment != null && fragment.isVisible()) tegevus |= ((Tuf6uf6aegFragment) fragment).onPreSkänn(joonkood);

        return tegevus;
    }

    /**
     * Detaching the previous lookup's listener drops its late answer, so only the newest scan's
     * lookup result is acted on. The progress indicator stays shown until the result or the error
     * arrives.
     */
    private void onSkännAsync(String kood) { onSkännAsync(kood, null); }
    private void onSkännAsync(String kood, String triibikoodTyyp) {
        if (joonkoodServer != null) joonkoodServer.setListener(null);

        Joonkood joonkood = new Joonkood(kood);
        if (triibikoodTyyp != null) joonkood.tüüp = triibikoodTyyp;
        if (onPreSkänn(joonkood)) return; //Skänn on juba kohapeal käsitletud

        joonkoodServer = getUusLaomeesServer();
        joonkoodServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object data) {
                skännProgress(false);
                if (data != null && data instanceof Joonkood) postSkänn(((Joonkood)data));
            }

            @Override
            public void onError(Exception ex) {
                skännProgress(false);
                exception(ex);
            }
        });

        skännProgress(true);
        joonkoodServer.otsiJoonkoodi(joonkood);
    }

    /**
     * A kind 15 stock object, when a user is logged in, opens the print dialog. Anything else is
     * posted as SKÄNN, which open fragments may receive and which this activity also handles in
     * onSkänn.
     */
    private void postSkänn(Joonkood joonkood) {
        LaoObjekt laoObjekt = joonkood.getLaoObjekt(15);
        if (laoObjekt != null && Seaded.kasutaja != null) {
            Skue4nnPrintDialog printDialog = new Skue4nnPrintDialog(laoObjekt);
            printDialog.show(getSupportFragmentManager(), "skännprintdialog");
        } else EventBus.getDefault().post(new BusEvent(BusEvent.SKÄNN, joonkood));
    }

    /**
     * INVISIBLE rather than GONE keeps the indicator's layout space, so the toolbar does not shift
     * when it appears.
     */
    private void skännProgress(boolean nahtav) {
        if (skännProgress != null) skännProgress.setVisibility(nahtav ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * A kind 9 object with non-empty text asks to confirm a user switch; the code is stored in
     * Olekud before logout so the recreated activity passes it to the login dialog. Kind 12 opens
     * an incoming document by ID through the controller, and kind 13 posts a VEORING event that
     * opens the route screen; other codes do nothing here.
     */
    private void onSkänn(Joonkood joonkood) {
        LaoObjekt laoObjekt = joonkood.getLaoObjekt(9);
        if (laoObjekt != null && joonkood.tekst.length() > 0) {
            Util.küsiKinnitust(getString(R.string.teade_kasutajaVahetus) + "\r\n\r\n" + laoObjekt.info, getString(R.string.jah), () -> {
                Olekud.uueKasutajaJoonkood = joonkood.tekst;
                logoutAsync();
            });

            return;
        } else if (joonkood.getLaoObjekt(12) != null) {
            mainController.kuvaSissetulekAsync(joonkood.getLaoObjekt(12).ID);
        } else if (joonkood.getLaoObjekt(13) != null) {
            EventBus.getDefault().post(new BusEvent(BusEvent.VEORING, joonkood.getLaoObjekt(13).ID));
        }
    }

    /**
     * Both success and error call logout, so the local session is cleared and the activity
     * restarts even when the server call fails.
     */
    private void logoutAsync() {
        if (this.logoutServer != null) logoutServer.setListener(null);
        logoutServer = getUusLaomeesServer();
        logoutServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object data) {
                peidaOotamiseAken();
                logout();
            }

            @Override
            public void onError(Exception ex) {
                peidaOotamiseAken();
                logout();
            }
        });

        näitaOotamiseAkent();
        logoutServer.logout();
    }

    /**
     * Any push or pop can change which fragments exist, and kasMenuUuenda depends on that.
     */
    @Override
    public void onBackStackChanged() {
        supportInvalidateOptionsMenu();
    }

    /**
     * Static access to the last created instance, for code without its own Context.
     */
    public static Context getActivity() {
        return activity;
    }

    /**
     * An open drawer only closes. Otherwise the screens below are asked in fixed order and the
     * first that returns true stops the chain. Some are asked only when visible, while others are
     * asked whenever they exist, even from the back stack.
     */
    @Override
    public void onBackPressed() {
        if (navigationDrawer.isOpen()) {
            navigationDrawer.close();
            return;
        } else {
            boolean tegevus = false;

            Fragment fragment = findFragment(TAG_PAIGUTAMINE);
            if (fragment != null) {
                PaigutamineFragment paigutamineFragment = (PaigutamineFragment) fragment;
                tegevus = paigutamineFragment.onBackPressed();
            }

            fragment = findFragment(TAG_NOPPEDOKUMENDID);
            if (!tegevus && fragment != null && fragment instanceof NoppeDokumendidFragment) {
                NoppeDokumendidFragment noppeDokumendidFragment = (NoppeDokumendidFragment) fragment;
                tegevus = noppeDokumendidFragment.onBackPressed();
            }

            fragment = findFragment(TAG_NOPPEDOKUMENT);
            if (!tegevus && fragment != null) {
                NoppeDokumentFragment noppeDokumentFragment = (NoppeDokumentFragment) fragment;
                tegevus = noppeDokumentFragment.onBackPressed();
            }

            fragment = findFragment(TAG_LAOSEIS);
            if (!tegevus && fragment != null && fragment instanceof LaoseisFragment) {
                LaoseisFragment laoseisFragment = (LaoseisFragment) fragment;
                tegevus = laoseisFragment.onBackPressed();
            }

            fragment = findFragment(TAG_SISSETULEK);
            if (!tegevus && fragment != null && fragment instanceof SissetulekFragment) {
                SissetulekFragment sissetulekFragment = (SissetulekFragment) fragment;
                tegevus = sissetulekFragment.onBackPressed();
            }

            fragment = findFragment(TAG_INVENTUURI_DOKUMENT);
            if (!tegevus && fragment != null && fragment instanceof InventuuriDokumentFragment) {
                InventuuriDokumentFragment inventuuriDokumentFragment = (InventuuriDokumentFragment) fragment;
                tegevus = inventuuriDokumentFragment.onBackPressed();
            }

            fragment = findFragment(TAG_INVENTUURI_DOKUMENT_2);
            if (!tegevus && fragment != null && fragment instanceof ee.jalbenia.laomees.inventeerimine.inv2.InventuuriDokumentFragment) {
                ee.jalbenia.laomees.inventeerimine.inv2.InventuuriDokumentFragment inventuuriDokumentFragment = (ee.jalbenia.laomees.inventeerimine.inv2.InventuuriDokumentFragment) fragment;
                tegevus = inventuuriDokumentFragment.onBackPressed();
            }

            fragment = findFragment(TAG_TOOTMISDOKUMENT);
            if (!tegevus && fragment != null && fragment instanceof TootmisdokumentFragment) {
                TootmisdokumentFragment tootmisdokumentFragment = (TootmisdokumentFragment)fragment;
                tegevus = tootmisdokumentFragment.onBackPressed();
            }

            fragment = findFragment(TAG_KOONDAMINE);
            if (!tegevus && fragment != null && fragment instanceof KoondamineFragment && fragment.isVisible()) {
                KoondamineFragment koondamineFragment = (KoondamineFragment)fragment;
                tegevus = koondamineFragment.onBackPressed();
            }

            fragment = findFragment(TAG_OTSING);
            if (!tegevus && fragment != null && fragment instanceof OtsingFragment && fragment.isVisible()) {
                OtsingFragment otsingFragment = (OtsingFragment)fragment;
                tegevus = otsingFragment.onBackPressed();
            }

            fragment = findFragment(TAG_KONTROLL_DOKUMENT);
            if (!tegevus && fragment != null && fragment instanceof KontrollDokumentFragment && fragment.isVisible()) {
                KontrollDokumentFragment kontrollDokumentFragment = (KontrollDokumentFragment)fragment;
                tegevus = kontrollDokumentFragment.onBackPressed();
            }

            // With nothing handled, a search or work-time screen as the only back stack entry asks
            // to confirm logout instead of going back. For example, stack [tööaeg] with count 1
            // asks, while [otsing, sissetulek] does a normal back.
            if (!tegevus) {
                // Vaatame, kas tegu on otsingu või tööaja fragmendiga
                Fragment otsing = findFragment(TAG_OTSING);
                Fragment tööaeg = findFragment(TAG_TÖÖAEG);
                if ((otsing != null || tööaeg != null) && getSupportFragmentManager().getBackStackEntryCount() == 1) {
                    Util.küsiKinnitust(getString(R.string.kasVäljuda), getString(R.string.välja), () -> logoutAsync());
                } else super.onBackPressed(); //Tavaline tegevus
            }

        }

        // If the back step left the stack empty, for example by popping a root screen opened from
        // the drawer, the user's default screen is shown again so the container is never left
        // blank.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            tühistaMenüüValik();

            if (Seaded.kasutaja != null) {
                if (Seaded.kasutaja.tööaeg) kuvaTööaeg();
                else kuvaOtsing();
            }
        }
    }

    /**
     * Clears the static session, deletes every file in the external cache, including photos, and
     * deletes internal cache files older than the expiry. Errors are ignored, then the activity is
     * recreated to show login.
     */
    private void logout() {
        Seaded.kasutaja = null;
        Seaded.seadistused = null;
        Seaded.admin = null;

        File dir = getExternalCacheDir();
        if (dir != null) {
            String[] failid = dir.list();
            if (failid != null) {
                for (String fail : failid) {
                    File downloadFail = new File(dir, fail);
                    downloadFail.delete();
                }
            }
        }

        try {
            // 1000L keeps the product in long arithmetic: 1000·60·60·24·30 = 2,592,000,000 ms,
            // which is above Integer.MAX_VALUE (2,147,483,647) and would overflow as int.
            long expirationTime = 1000L * 60 * 60 * 24 * 30; //30 päeva
            for (File file : getBaseContext().getCacheDir().listFiles()) {
                try {
                    if (file.isFile() && file.lastModified() < System.currentTimeMillis() - expirationTime) file.delete();
                } catch (Exception ex) {}
            }
        } catch (Exception ex) {}

        sulgemine(true);
    }

    /**
     * Called from the login dialog to leave the app: scanners are closed and the process ends.
     */
    @Override
    public void onVälja() {
        sulgemine(false);
    }

    @Override
    public void onLogin() {
        sulgemine(true);
    }
}
