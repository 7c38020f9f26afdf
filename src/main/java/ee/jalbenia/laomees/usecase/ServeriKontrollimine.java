/*
 * Checks the servers on start, but only when a user is logged in and the user object says a check
 * is due, and shows the returned report as a long snackbar. Its action opens the full HTML report
 * in a dialog. The activity's start and stop are expected to call onStart and onStop, so that a
 * reply arriving after stop finds no listener.
 */
package ee.jalbenia.laomees.usecase;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.controls.ViewDialog;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.ServeriKontroll;

// Serveri kontrollimine
public class ServeriKontrollimine {
    Activity activity;
    public View barView;
    LaomeesServer laomeesServer;

    public ServeriKontrollimine(Activity activity, View barView) {

        this.activity = activity;
        this.barView = barView;
    }

    /**
     * The server object is supplied by the caller each time; nothing happens when there is no
     * current user.
     */
    public void onStart(LaomeesServer laomeesServer) {
        // Api request
        if (Seaded.kasutaja != null && Seaded.kasutaja.kasTehaServeriKontroll())
            getServeriKontrollAsync(laomeesServer); // Kontrolli servereid
    }

    /**
     * Only detaches the listener, so a reply that comes later is dropped instead of touching the
     * stopped activity.
     */
    public void onStop() {
        if (laomeesServer != null)
            laomeesServer.setListener(null);
    }

    /**
     * The done flag is set before the request is sent, so it is already set even if the request
     * later fails. Any earlier server object loses its listener first, so only the latest request
     * can show a report.
     */
    private void getServeriKontrollAsync(LaomeesServer laomeesServer) {
        // Märgi serveri kontroll tehtuks
        Seaded.kasutaja.serveriKontrollTehtud = true;
        if (this.laomeesServer != null)
            this.laomeesServer.setListener(null);
        this.laomeesServer = laomeesServer;

        laomeesServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override public void onResult(Object data) {
                kuvaServeriKontroll((ServeriKontroll)data);
            }

            // Errors are ignored: no snackbar appears and the done flag stays set.
            @Override public void onError(Exception error) {
            }
        });
        this.laomeesServer.getServeriKontroll();
    }

    private void kuvaServeriKontroll(ServeriKontroll serveriKontroll) {
        final ServeriKontroll.Aruanne aruanne = serveriKontroll.getAruanne();

        View kuva = activity.getLayoutInflater().inflate(R.layout.view_serverikontrolli_aruanne, null);
        TextView textAruanne = kuva.findViewById(R.id.textAruanne);

        textAruanne.setText(Html.fromHtml(aruanne.html));

        // For example, 3 problems gives "Serveri kontroll (3)"; with none the count is left out.
        String tekst = aruanne.probleemideArv > 0 ? "Serveri kontroll (" + aruanne.probleemideArv + ")" : "Serveri kontroll";

        Snackbar snackbar = Snackbar.make(barView, tekst, Snackbar.LENGTH_LONG);
        View view = snackbar.getView();
        view.setBackgroundColor(activity.getResources().getColor(R.color.mitteaktiivne));

        // The snackbar's own text view is looked up by the material library id and only recoloured
        // when found.
        if (aruanne.probleemideArv > 0) {
            TextView textView = view.findViewById(com.google.android.material.R.id.snackbar_text);
            if (textView != null)
                textView.setTextColor(activity.getResources().getColor(R.color.viga));
        }
        // The report view is inflated once, before the snackbar is shown, and the same view is
        // reused whenever the action is tapped.
        snackbar.setAction("Vaata", view1 -> {
            ViewDialog alert = new ViewDialog();
            alert.Näita(activity, kuva, "Serveri kontroll (" + Seaded.kasutaja.omanik + ")");
        });

        snackbar.show();
    }
}
