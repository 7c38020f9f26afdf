/*
 * Checks the request log of support user "kma". After a failed login the login dialog shows a log
 * button that starts LogidActivity with FLAG_ACTIVITY_NEW_TASK; after a good login the drawer's
 * log item starts it again. The second intent is used to build the activity, whose list must hold
 * at least three entries. Clicking the first entry shows a LogFragment with the same name and a
 * non-empty payload, and recreating the activity returns to LogidFragment. The static
 * LogidViewModel.logid is cleared first so entries from earlier tests are not counted.
 */
package ee.jalbenia.laomees.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ee.jalbenia.laomees.LoginDialog;
import ee.jalbenia.laomees.PõhiaknaTest;
import ee.jalbenia.laomees.R;

/**
 * Tugikasutaja "kma" päringute logi - sisselogimisakna logi nupp pärast ebaõnnestunud
 * sisselogimist ja sahtli logi valik avavad LogidActivity; loend ja ühe päringu detail.
 */
public class LogidTest extends PõhiaknaTest {

    /** The next started activity that is the log viewer (others, like the overlay settings, are skipped). */
    Intent logiAken() {
        Intent intent;
        // Takes started activities off the shadow's queue one at a time; an intent for another
        // component is consumed and skipped, and null is returned when none matches.
        while ((intent = shadowOf(activity()).getNextStartedActivity()) != null)
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(LogidActivity.class.getName())) return intent;
        return null;
    }

    @Test
    public void päringuteLogi() {
        LogidViewModel.logid.clear();
        käivita();
        sisesta(OMANIK, "kma", "vale");
        // The dialog is found by the tag "login ", matched exactly, trailing space included.
        View login = ((LoginDialog) activity().getSupportFragmentManager().findFragmentByTag("login ")).getView();
        oota(() -> login.findViewById(R.id.buttonLog).getVisibility() == View.VISIBLE);
        login.findViewById(R.id.buttonLog).performClick();
        Intent intent = logiAken();
        // The log opened from the login dialog must start in a new task.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The same dialog is used again with the right password, so the log now holds both logins.
        sisesta(OMANIK, "kma", "tugi");
        oota(() -> ee.jalbenia.laomees.Seaded.kasSisseLogitud() && praeguneFragment() != null);
        avaMenüüst(R.id.menuLog);
        intent = logiAken();

        // Robolectric does not launch started activities itself, so LogidActivity is built from
        // the captured intent and brought through setup by hand.
        org.robolectric.android.controller.ActivityController<LogidActivity> logiAknad = Robolectric.buildActivity(LogidActivity.class, intent).setup();
        LogidActivity logid = logiAknad.get();
        oota();
        RecyclerView list = logid.findViewById(R.id.listLog);
        joonista();
        assertTrue(list.getAdapter().getItemCount() >= 3);   // kaks sisselogimist (op 8) ja avalehe päringud
        // The name of entry 0 is kept to check that the detail shows that same request.
        String nimetus = ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textNimetus)).getText().toString();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        oota();
        Fragment detail = logid.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(detail instanceof LogFragment);
        assertEquals(nimetus, ((TextView) detail.getView().findViewById(R.id.textNimetus)).getText().toString());
        assertTrue(((TextView) detail.getView().findViewById(R.id.textSaadetis)).getText().length() > 0);

        // pööramisel uuesti loodud detailvaade naaseb nimekirja
        logiAknad.recreate();
        oota();
        // After recreation the container holds the list fragment again, not the detail.
        assertTrue(logiAknad.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LogidFragment);
    }
}
