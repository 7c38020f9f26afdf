/*
 * Hosts the purchasing screens: after login it shows OstumeesFragment, and it swaps in
 * OstukorviKaupFragment when an OSTUKORVI_KAUP event arrives on the EventBus. It also turns
 * barcode scans into lookups. Two broadcast receivers are built in onCreate and registered only
 * between onResume and onPause. They pass the scanned text to onSkännAsync, which queries the
 * server and posts a SKÄNN event with the result. Every key event is also rebroadcast as a
 * KEY_EVENT so that subscribers can react to it.
 */
package ee.jalbenia.laomees.ostumees;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;

import com.android.barcodescandemo.ScannerInerface;

import ee.jalbenia.laomees.BaseActivity;
import ee.jalbenia.laomees.LoginDialog;
import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.LocalData;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OstumeesActivity extends BaseActivity implements LoginDialog.LoginListener {
    private final String TAG_LOGIN = "login ";
    private OstumeesFragment ostumeesFragment;
    BroadcastReceiver lasaSkännerReceiver = null;
    BroadcastReceiver iDataReceiver = null;
    ScannerInerface iDataScanner = new ScannerInerface(this);
    LaomeesServer joonkoodServer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, before the settings are loaded or any dialog is shown.
        Util.context = this;
        // A failure to read the settings is reported but does not stop the activity from starting.
        try {
            Seaded.seadistused = new LocalData(this).getSeadistused();
        } catch (Exception e) {
            exception(e);
        }
        setContentView(R.layout.activity_ostumees);
        if (!Seaded.kasSisseLogitud()) {
            // After recreation the login dialog may already be attached under TAG_LOGIN. Reusing
            // it avoids showing a second copy, and the listener is reattached in both cases.
            LoginDialog loginDialog = (LoginDialog) getSupportFragmentManager().findFragmentByTag(TAG_LOGIN);
            if (loginDialog == null) {
                loginDialog = new LoginDialog();
                loginDialog.show(getSupportFragmentManager(), TAG_LOGIN);
            }
            loginDialog.setListener(this);
        }
        // The receivers must exist before onResume registers them, so they are built here.
        initBroadcast();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each receiver is tied to one broadcast action. Pairing these calls with onPause keeps
        // them registered only while the activity is in the foreground.
        registerReceiver(lasaSkännerReceiver, new IntentFilter("com.barcode.sendBroadcast"));
        registerReceiver(iDataReceiver, new IntentFilter("android.intent.action.SCANRESULT"));
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(lasaSkännerReceiver);
        unregisterReceiver(iDataReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    /**
     * Delivered on the main thread. The item screen replaces the current fragment and goes onto
     * the back stack, so pressing back returns to the previous screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BusEvent event) {
        // kaup ostukorvi: kauba ekraan nagu MainActivitys
        if (event.liik == BusEvent.OSTUKORVI_KAUP)
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, OstukorviKaupFragment.newInstance((OstukorviKaupViewModel) event.data))
                    .addToBackStack(null)
                    .commit();
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        if (joonkoodServer != null)
            joonkoodServer.setListener(null);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Closes the scanner that initBroadcast opened.
        iDataScanner.close();
        super.onDestroy();
    }

    @Override
    public void onLogin() {
        // Added to the back stack as its first entry. Back on it offers the exit confirmation.
        ostumeesFragment = (OstumeesFragment) OstumeesFragment.newInstance(null);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, ostumeesFragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onVälja() {
        finish();
        // Handling onVälja ends the whole process, not just this activity.
        System.exit(0);
    }

    @Override
    public void onBackPressed() {
        // The exit confirmation appears when the back stack holds at most the main screen;
        // otherwise the top entry is popped.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            Util.küsiKinnitust(getString(R.string.kasVäljuda), getString(R.string.välja), () -> {
                finish();
                System.exit(0);
            });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event is posted before normal dispatch, and the method returns what normal
        // dispatch returns, so posting never consumes a key.
        EventBus.getDefault().post(new BusEvent(BusEvent.KEY_EVENT, event));
        return super.dispatchKeyEvent(event);
    }

    private void initBroadcast() {
        if (lasaSkännerReceiver == null) {
            lasaSkännerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Bundle b = intent.getExtras();
                    // This receiver reads the code from the BARCODE extra, while the other reads
                    // value. Both pass it to onSkännAsync.
                    String scanCode = b.getString("BARCODE");

                    onSkännAsync(scanCode);
                }

            };
        }
        iDataScanner.open();
        iDataScanner.setOutputMode(1);
        if (iDataReceiver == null) {
            iDataReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String value = intent.getStringExtra("value");

                    onSkännAsync(value);
                }
            };
        }
    }

    private void onSkännAsync(String joonkoodid) {
        // Each new scan detaches the previous lookup, so during rapid scanning only the last reply
        // is acted on.
        if (joonkoodServer != null)
            joonkoodServer.setListener(null);
        Joonkood joonkood = new Joonkood(joonkoodid);

        joonkoodServer = getUusLaomeesServer();
        joonkoodServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                peidaOotamiseAken();
                onSkänn((Joonkood)result);
            }

            @Override
            public void onError(Exception e) {
                peidaOotamiseAken();
                exception(e);
            }
        });

        näitaOotamiseAkent();

        joonkoodServer.otsiJoonkoodi(joonkood);
    }

    private void onSkänn(Joonkood joonkood) {
        // Only a non-null lookup result is posted as a SKÄNN event.
        if (joonkood != null) {
            EventBus.getDefault().post(new BusEvent(BusEvent.SKÄNN, joonkood));
        }
    }
}
