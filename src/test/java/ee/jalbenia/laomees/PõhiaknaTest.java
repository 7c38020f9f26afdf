package ee.jalbenia.laomees;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import org.robolectric.shadows.ShadowDialog;

import ee.jalbenia.laomees.otsing.OtsingFragment;

/**
 * Shared steps of the main window's job tests.
 */
public abstract class PõhiaknaTest extends BaseTest {

    /** Taps a button of the newest AlertDialog. */
    protected static void vajutaNuppu(int nupp) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(nupp).performClick();
    }

    /** Opens the home screen through the options item that the open drawer shows. */
    protected OtsingFragment avaOtsing() {
        DrawerLayout sahtel = activity().findViewById(R.id.navigationDrawer);
        sahtel.open();
        joonista();
        assertTrue(shadowOf(activity()).clickMenuItem(R.id.action_otsing));
        oota(() -> praeguneFragment() instanceof OtsingFragment && praeguneFragment().getView() != null);
        return (OtsingFragment) praeguneFragment();
    }

}
