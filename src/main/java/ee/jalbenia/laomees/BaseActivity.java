/*
 * Base activity that applies a language to each subclass's resources and offers shared helpers: a
 * blocking progress dialog, toasts, error display, and LaomeesServer objects wired to the
 * application's thread posters. The language comes from the "keel" setting, or the system language
 * when that setting is empty. On API 24 and up it goes into a new configuration context at attach
 * time; below that the existing resources are updated in place, and again on each configuration
 * change.
 */
package ee.jalbenia.laomees;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.normetec.threadposter.BackgroundThreadPoster;
import com.normetec.threadposter.UiThreadPoster;

import ee.jalbenia.laomees.common.BusinessException;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.usecase.VigadeLogimine;

import java.util.Locale;

public class BaseActivity extends AppCompatActivity {
    public ProgressDialog ootamiseDialog= null;



    /**
     * Runs before onCreate, so resources loaded later already use the chosen locale.
     */
    protected void attachBaseContext(Context base) {
        Context newContext = updateBaseContextLocale(base);
        super.attachBaseContext(newContext);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // From API 24 the context created in attachBaseContext already holds the locale, so only
        // older versions reapply it here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return;

        Locale locale = uusLocale();
        if (locale == null)
            return;
        Locale.setDefault(locale);
        updateResourcesLocaleLegacy(getBaseContext(), locale);
    }

    private Context updateBaseContextLocale(Context context) {
        Locale locale = uusLocale();
        if (locale == null)
            return context;

        Locale.setDefault(locale);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return updateResourcesLocale(context, locale);
        }

        return updateResourcesLocaleLegacy(context, locale);
    }

    /**
     * Builds the Locale from a bare language code with no country.
     */
    private Locale uusLocale() {
        String lang = Resources.getSystem().getConfiguration().locale.getLanguage();
        if (Seaded.getSeadistus("keel") != null && Seaded.getSeadistus("keel").length() > 0)
            lang = Seaded.getSeadistus("keel");
        Locale locale = new Locale(lang);
        return locale;
    }

    /**
     * Leaves the given context unchanged and returns a new one; it takes effect only because
     * attachBaseContext passes it to super.
     */
    private Context updateResourcesLocale(Context context, Locale locale) {
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    @SuppressWarnings("deprecation")
    private Context updateResourcesLocaleLegacy(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    /**
     * Each call creates a new LaomeesServer that uses the application-wide posters.
     */
    public LaomeesServer getUusLaomeesServer() {
        return new LaomeesServer(getBackgroundThreadPoster(), getUITreadPoster());
    }

    protected UiThreadPoster getUITreadPoster() {
        return ((LaomeesApplication)getApplication()).getUITreadPoster();
    }

    protected BackgroundThreadPoster getBackgroundThreadPoster() {
        return ((LaomeesApplication)getApplication()).getBackgroundThreadPoster();
    }

    /**
     * Dismisses any earlier dialog first so only one is shown. The user cannot cancel it, so it
     * stays until peidaOotamiseAken is called.
     */
    public void näitaOotamiseAkent() {
        peidaOotamiseAken();
        ootamiseDialog = new ProgressDialog(this);
        ootamiseDialog.setMessage(getString(R.string.oota));
        ootamiseDialog.setIndeterminate(true);
        ootamiseDialog.setCancelable(false);
        ootamiseDialog.show();
    }

    public void peidaOotamiseAken() {
        if (ootamiseDialog != null) {
            ootamiseDialog.dismiss();
        }
    }

    protected void toast(String teade) {
        Toast.makeText(this, teade, Toast.LENGTH_LONG).show();
    }



    /**
     * A BusinessException shows only its message and is not logged; any other exception shows the
     * full error and is also sent to the remote error log in the background.
     */
    public void exception(Exception e) {
        if (e instanceof BusinessException) {
            Viga.Viga(this, e.getMessage());
        } else {
            Viga.Näita(this, e);
            VigadeLogimine.veaLogAsync(e);
        }
    }
}
