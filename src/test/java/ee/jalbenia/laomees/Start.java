package ee.jalbenia.laomees;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

/**
 * The start as it runs here (README): the stand-in, MainActivity under Robolectric, sign-in by typing into the
 * LoginDialog, then what the window shows. Not part of the default test run: mvn test -Dtest=Start
 */
public class Start extends BaseTest {

    @Test
    public void start() {
        logiSisse();
        oota();

        StringBuilder välja = new StringBuilder("\n== " + activity().getSupportActionBar().getTitle() + " ==\nDrawer:");
        NavigationView navigationView = activity().findViewById(R.id.navigationView);
        for (int i = 0; i < navigationView.getMenu().size(); i++) {
            MenuItem item = navigationView.getMenu().getItem(i);
            if (item.isVisible()) välja.append("\n  ").append(item.getTitle());
        }
        välja.append("\nScreen:");
        tekstid(activity().findViewById(R.id.fragment_container), välja);
        System.out.println(välja);
    }

    private static void tekstid(View view, StringBuilder välja) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            välja.append("\n  ").append(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) tekstid(((ViewGroup) view).getChildAt(i), välja);
    }
}
