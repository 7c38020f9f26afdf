package ee.jalbenia.laomees;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import ee.jalbenia.laomees.otsing.OtsingFragment;

/**
 * Shared steps of the main window's job tests. The activity is stopped after each test, and every
 * subscriber leaves the EventBus, which outlives the test.
 */
public abstract class PõhiaknaTest extends BaseTest {

    @After
    public void sulge() {
        try {
            if (controller != null) controller.pause().stop().destroy();
        } catch (RuntimeException e) {
            // an activity that recreated itself is already stopped
        }
        // whatever is still registered (an activity that recreated itself outside the controller) leaves too
        try {
            Field tüübid = EventBus.class.getDeclaredField("typesBySubscriber");
            tüübid.setAccessible(true);
            for (Object tellija : new ArrayList<>(((Map<?, ?>) tüübid.get(EventBus.getDefault())).keySet()))
                EventBus.getDefault().unregister(tellija);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Taps a button of the newest AlertDialog. */
    protected static void vajutaNuppu(int nupp) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(nupp).performClick();
    }

    /** Lets frame callbacks and short delays (layout, a view's own 200 ms checks) run. */
    protected static void joonista() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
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
