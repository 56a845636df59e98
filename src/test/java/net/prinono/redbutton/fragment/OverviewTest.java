/*
 * Checks the launcher's promotion overview: the splash giving way to a grid of the active
 * promotions with their images, the image cache, the refresh and exit menu items, and the dialogs
 * for scheduler errors. ask() skips the screens and runs a SchedulerService intent directly, with
 * the overview fragment's SchedulerResponder as its callback, so each case picks its own action,
 * channel and promotion.
 */
package net.prinono.redbutton.fragment;

import static net.prinono.redbutton.Screens.assertDialog;
import static net.prinono.redbutton.Screens.launch;
import static net.prinono.redbutton.Screens.select;
import static net.prinono.redbutton.Screens.showsImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.prinono.redbutton.R;
import net.prinono.redbutton.Screens;
import net.prinono.redbutton.activity.PromotionOverviewActivity;
import net.prinono.redbutton.config.RedButtonConfig;
import net.prinono.redbutton.data.scheduler.Promotion;
import net.prinono.redbutton.service.scheduler.SchedulerService;
import net.prinono.redbutton.service.scheduler.images.ImageLoaderFactory;
import net.prinono.redbutton.stubs.Host;
import net.prinono.redbutton.stubs.StandIns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OverviewTest {

    @Rule
    public StandIns servers = new StandIns();

    @Test
    public void overviewShowsTheActivePromotionsWithTheirImages() {
        // Built without Screens.launch, so the splash can be checked before any service runs.
        PromotionOverviewActivity activity = Robolectric.buildActivity(PromotionOverviewActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_logo).getVisibility());
        Host.runServices();

        assertEquals(View.GONE, activity.findViewById(R.id.splash_logo).getVisibility());
        GridView grid = (GridView) activity.findViewById(R.id.promotion_grid);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            names.add(((Promotion) grid.getAdapter().getItem(i)).getName());
        assertEquals(Arrays.asList("Travel Deals", "Quiz Night", "Cooking Club"), names);
        // All three tiles are laid out as children, so each one's image can be checked.
        assertEquals(3, grid.getChildCount());
        for (int i = 0; i < grid.getChildCount(); i++)
            assertTrue(showsImage((ImageView) grid.getChildAt(i)));

        // With the scheduler gone, a second load of the same image can only come from the cache.
        servers.scheduler.stop();
        // A new view starts without the image because loading waits for services. Once they run,
        // the image shows even though the scheduler is stopped.
        ImageView view = new ImageView(activity);
        ImageLoaderFactory.get(activity).loadImage("Quiz Night", view, R.drawable.placeholder);
        assertFalse(showsImage(view));
        Host.runServices();
        assertTrue(showsImage(view));
    }

    @Test
    public void refreshFetchesTheScheduleAgainAndExitFinishes() {
        PromotionOverviewActivity activity = launch();

        // Called directly, not through select(), so the service stays unrun and its intent's
        // action can be read.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, Screens.menu(activity).findItem(Screens.MENU_REFRESH));
        assertEquals(SchedulerService.ACTION_GET_SCHEDULE,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        select(activity, Screens.MENU_EXIT);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownChannelAndUnknownPromotionShowTheirMessages() {
        PromotionOverviewActivity activity = launch();
        PromotionOverviewFragment overview = (PromotionOverviewFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.overview_layout);

        // An unknown channel maps to the channel message. A known channel with an unknown
        // promotion maps to the promotion message.
        ask(overview, SchedulerService.ACTION_GET_SCHEDULE, "no-such-channel", null);
        assertDialog(activity, R.string.general_error_channel);

        ask(overview, SchedulerService.ACTION_GET_IMAGE, "een", "No Such Promotion");
        assertDialog(activity, R.string.general_error_promotion);
    }

    @Test
    public void schedulerThatIsDownOrFailsShowsItsMessage() throws Exception {
        // Stopped before launch, so the first schedule request fails and shows the server message.
        servers.scheduler.stop();
        PromotionOverviewActivity activity = launch();
        assertDialog(activity, R.string.general_error_server);

        // an HTTP error, and an answer with nothing in it, each give the one message for other errors
        PromotionOverviewFragment overview = (PromotionOverviewFragment) Screens.screen(activity);
        RedButtonConfig config = RedButtonConfig.getInstance();
        // Both answers have an empty body, and each server is stopped before the next one binds
        // the same port.
        for (int status : new int[] { 500, 200 }) {
            HttpServer answering = Screens.serve(config.getSchedulerHost(), config.getSchedulerPort(), config.getSchedulerPath(), status, "");
            ask(overview, SchedulerService.ACTION_GET_SCHEDULE, config.getChannel(), null);
            answering.stop(0);
            assertDialog(activity, R.string.general_error);
        }
    }

    private static void ask(PromotionOverviewFragment overview, String action, String channel, String promotion) {
        Intent intent = new Intent(action);
        intent.putExtra(SchedulerService.EXTRA_CHANNEL, channel);
        intent.putExtra(SchedulerService.EXTRA_PROMOTION, promotion);
        intent.putExtra(SchedulerService.EXTRA_CALLBACK, overview.new SchedulerResponder());
        // handleIntent runs the service's intent handling on the test thread. Host.runServices
        // then finishes any work it started before the dialog is checked.
        Robolectric.buildIntentService(SchedulerService.class, intent).create().handleIntent();
        Host.runServices();
    }
}
