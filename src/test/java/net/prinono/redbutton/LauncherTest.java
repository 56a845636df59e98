package net.prinono.redbutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import net.prinono.redbutton.activity.PromotionOverviewActivity;
import net.prinono.redbutton.fragment.PromotionOverviewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherShowsTheOverviewWithSplashLogoAndLogIn() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof RedButtonApplication);
        ActivityController<PromotionOverviewActivity> controller = Robolectric.buildActivity(PromotionOverviewActivity.class).setup();
        PromotionOverviewActivity activity = controller.get();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.overview_layout) instanceof PromotionOverviewFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_logo).getVisibility());
        assertEquals(activity.getString(R.string.overview_noauth), activity.getSupportActionBar().getTitle());
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem login = menu.findItem(13001);
        assertEquals(activity.getString(R.string.login_login), login.getTitle());
        assertTrue(login.isVisible());
    }
}
