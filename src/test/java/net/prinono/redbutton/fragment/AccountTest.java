/*
 * Covers the account flows reached from the launcher's menu: logging in, creating an account and
 * completing its profile, password recovery and logging out. Each is driven through the Screens
 * helpers against the servers of the StandIns rule. assertLoggedIn treats menu visibility as the
 * sign of a login. fillCreate fills and submits the registration form, and recover and
 * sendRecovery fill the recovery dialog. label, after and field find a profile input by the label
 * text placed just before it in the same parent.
 */
package net.prinono.redbutton.fragment;

import static net.prinono.redbutton.Screens.MENU_LOGIN;
import static net.prinono.redbutton.Screens.MENU_LOGOUT;
import static net.prinono.redbutton.Screens.MENU_PROFILE;
import static net.prinono.redbutton.Screens.MENU_REFRESH;
import static net.prinono.redbutton.Screens.MENU_SETTINGS;
import static net.prinono.redbutton.Screens.assertDialog;
import static net.prinono.redbutton.Screens.click;
import static net.prinono.redbutton.Screens.launch;
import static net.prinono.redbutton.Screens.logIn;
import static net.prinono.redbutton.Screens.restore;
import static net.prinono.redbutton.Screens.menu;
import static net.prinono.redbutton.Screens.screen;
import static net.prinono.redbutton.Screens.select;
import static net.prinono.redbutton.Screens.serve;
import static net.prinono.redbutton.Screens.start;
import static net.prinono.redbutton.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.Base64;

import net.prinono.redbutton.R;
import net.prinono.redbutton.activity.PromotionOverviewActivity;
import net.prinono.redbutton.config.RedButtonConfig;
import net.prinono.redbutton.service.scheduler.SchedulerService;
import net.prinono.redbutton.stubs.Host;
import net.prinono.redbutton.stubs.StandIns;
import net.prinono.redbutton.util.ImageCache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Rule
    public StandIns servers = new StandIns();

    @Test
    public void logInStoresObscuredCredentialsAndALaterStartLogsInByItself() {
        PromotionOverviewActivity activity = launch();
        logIn(activity, "viewer", "secret");

        assertLoggedIn(activity);
        // The preference file name must match the one the app writes. The values must be present
        // but must not hold the typed user name or password, which shows they are changed before
        // storage.
        SharedPreferences stored = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
        assertTrue(stored.contains("user") && stored.contains("password"));
        assertFalse(stored.getString("user", "").contains("viewer"));
        assertFalse(stored.getString("password", "").contains("secret"));

        // the schedule is now asked for with the viewer's assertion
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(activity).findItem(MENU_REFRESH));
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The assertion extra is Base64 text; once decoded it must name the viewer as subject.
        String assertion = new String(Base64.getDecoder().decode(request.getStringExtra(SchedulerService.EXTRA_SAML_ASSERTION)));
        assertTrue(assertion, assertion.contains("subject=\"viewer\""));

        // A second launch, with no logIn, must reach the logged-in menu from the stored values
        // alone.
        assertLoggedIn(launch());
    }

    @Test
    public void logInErrorsShowTheirMessages() {
        PromotionOverviewActivity activity = launch();
        // Done on the password field logs in as the button does
        select(activity, MENU_LOGIN);
        type(activity, R.id.login_username, "viewer");
        type(activity, R.id.login_password, "wrong");
        ((EditText) activity.findViewById(R.id.login_password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.runServices();
        assertDialog(activity, R.string.general_error_incorrect_password);

        // a failed login keeps its user, so the Log in item stays hidden until a new start
        activity = launch();
        logIn(activity, "nobody", "secret");
        assertDialog(activity, R.string.general_error_user_not_found);
        // A user the server does not know must never be written to the preferences.
        assertFalse(activity.getSharedPreferences("config", Context.MODE_PRIVATE).contains("user"));
    }

    @Test
    public void newAccountCompletesItsProfileAndIsSignedIn() {
        PromotionOverviewActivity activity = launch();
        select(activity, MENU_LOGIN);
        click(activity, R.id.login_register);
        // The register button puts CreateFragment into overview_layout in place of the login
        // screen.
        assertTrue(screen(activity) instanceof CreateFragment);
        fillCreate(activity, "newbie", "pw", "pw", "newbie@example.org");

        // After a successful create, the profile screen follows with the subtitle that asks for
        // the profile to be completed.
        assertTrue(screen(activity) instanceof AttributeFragment);
        assertEquals(activity.getString(R.string.profile_please_complete),
                ((TextView) activity.findViewById(R.id.profile_subtitle)).getText().toString());
        field(activity, "Given name").setText("Nina");
        field(activity, "Family name").setText("Nieuw");
        click(activity, R.id.profile_update);

        assertLoggedIn(activity);
        // The server's copy of the account holds the given name as the first value under
        // profile.givenName, which shows that the profile update reached the server.
        assertEquals("Nina", servers.linkID.account("newbie").getIdentity().getAsJsonArray("profile.givenName")
                .get(0).getAsJsonObject().get("value").getAsString());
        // Once signed in, the grid lists the three promotions.
        assertEquals(3, ((android.widget.GridView) activity.findViewById(R.id.promotion_grid)).getAdapter().getCount());
    }

    @Test
    public void createAccountErrorsShowTheirMessages() {
        PromotionOverviewActivity activity = launch();
        select(activity, MENU_LOGIN);
        click(activity, R.id.login_register);

        // An empty user name and a repeat that differs from the password are refused on the
        // device. peekNextStartedService looks without consuming and shows that no service was
        // started for either.
        fillCreate(activity, "", "pw", "pw", "a@example.org");
        assertDialog(activity, R.string.register_empty_fields);
        fillCreate(activity, "newbie", "pw", "other", "a@example.org");
        assertDialog(activity, R.string.register_password_confirmation);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        // The server already has a "viewer" account, and its answer maps to the user-exists
        // message.
        fillCreate(activity, "viewer", "pw", "pw", "b@example.org");
        assertDialog(activity, R.string.general_error_user_exists);

        select(activity, MENU_LOGIN);
        click(activity, R.id.login_register);
        fillCreate(activity, "newbie", "pw", "pw", "not-an-address");
        assertDialog(activity, R.string.general_error_email);
    }

    @Test
    public void passwordRecoveryAnswersForKnownEmptyAndUnknownAddresses() throws Exception {
        PromotionOverviewActivity activity = launch();
        select(activity, MENU_LOGIN);

        // A known address gives the sent message, an empty one asks for an address, and an unknown
        // one gives the general server error.
        recover(activity, "viewer@example.org");
        assertDialog(activity, R.string.login_recovery_sent);
        recover(activity, "");
        assertDialog(activity, R.string.general_error_email_needed);
        recover(activity, "stranger@example.org");
        assertDialog(activity, R.string.general_error_server);

        // a refusal with no body at all
        servers.linkID.stop();
        RedButtonConfig config = RedButtonConfig.getInstance();
        // Stopping the linkID server first frees its port. The replacement answers 404 with no
        // body on the recovery path and is stopped only after recover has run its services.
        HttpServer refusing = serve(config.getLinkIdHost(), config.getLinkidPort(), config.getLinkidRecoveryPath(), 404, "");
        recover(activity, "viewer@example.org");
        refusing.stop(0);
        assertDialog(activity, R.string.general_error_server);
    }

    @Test
    public void logOutAsksThenClearsEverythingAndRestarts() {
        PromotionOverviewActivity activity = launch();
        logIn(activity, "viewer", "secret");

        select(activity, MENU_LOGOUT);
        // The negative button must leave the login and the activity as they were.
        assertDialog(activity, R.string.logout_areyousure);
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertLoggedIn(activity);
        assertFalse(activity.isFinishing());

        select(activity, MENU_LOGOUT);
        // The positive button finishes the activity, starts a new launcher, removes the stored
        // user and closes the image cache.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(activity.isFinishing());
        assertEquals(PromotionOverviewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(activity.getSharedPreferences("config", Context.MODE_PRIVATE).contains("user"));
        assertTrue(ImageCache.getInstance().isClosed());

        // A fresh launch after logging out shows Log in again and hides Log out.
        Menu menu = menu(launch());
        assertTrue(menu.findItem(MENU_LOGIN).isVisible());
        assertFalse(menu.findItem(MENU_LOGOUT).isVisible());
    }

    /**
     * Logged in means Log in is hidden while Profile, Settings and Log out all show.
     */
    private static void assertLoggedIn(PromotionOverviewActivity activity) {
        Menu menu = menu(activity);
        assertFalse(menu.findItem(MENU_LOGIN).isVisible());
        for (int item : new int[] { MENU_PROFILE, MENU_SETTINGS, MENU_LOGOUT })
            assertTrue(menu.findItem(item).isVisible());
    }

    private static void fillCreate(PromotionOverviewActivity activity, String user, String password, String repeat, String email) {
        type(activity, R.id.register_username, user);
        type(activity, R.id.register_password, password);
        type(activity, R.id.register_repeat, repeat);
        type(activity, R.id.register_email, email);
        // click runs services, so on return the error dialog or the next screen is already in
        // place.
        click(activity, R.id.register_next);
    }

    @Test
    public void recoveryDialogOpenOverARotationOrARestartStillSends() {
        ActivityController<PromotionOverviewActivity> controller = start();
        select(controller.get(), MENU_LOGIN);
        click(controller.get(), R.id.login_recovery);
        // recreate rebuilds the activity from saved state as a rotation does. The open recovery
        // dialog must come back, because sendRecovery works on whatever dialog is latest.
        controller.recreate();
        sendRecovery("viewer@example.org");
        assertDialog(controller.get(), R.string.login_recovery_sent);

        click(controller.get(), R.id.login_recovery);
        // The second round reopens the dialog and ends the activity as the system would, then
        // sends from the restored one.
        PromotionOverviewActivity restored = restore(controller);
        sendRecovery("viewer@example.org");
        assertDialog(restored, R.string.login_recovery_sent);
    }

    private static void recover(PromotionOverviewActivity activity, String email) {
        click(activity, R.id.login_recovery);
        sendRecovery(email);
    }

    private static void sendRecovery(String email) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(email);
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /**
     * @return the label with the text in the profile's grid, or null
     */
    static TextView label(PromotionOverviewActivity activity, String text) {
        return findLabel((ViewGroup) activity.findViewById(R.id.profile_placeholder), text);
    }

    /**
     * Depth-first search through nested groups. EditText extends TextView and is skipped so that a
     * typed value equal to the label is never taken for it. A nested group that holds the label is
     * searched twice: once to test, once to return.
     */
    private static TextView findLabel(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && !(child instanceof EditText) && text.equals(((TextView) child).getText().toString()))
                return (TextView) child;
            if (child instanceof ViewGroup && findLabel((ViewGroup) child, text) != null)
                return findLabel((ViewGroup) child, text);
        }
        return null;
    }

    /**
     * @return the input that follows the label in the profile's grid
     */
    static View after(PromotionOverviewActivity activity, String text) {
        TextView label = label(activity, text);
        assertNotNull(text, label);
        // The input is the label's next sibling in the same parent; a label that is last in its
        // parent gives null.
        ViewGroup grid = (ViewGroup) label.getParent();
        return grid.getChildAt(grid.indexOfChild(label) + 1);
    }

    static EditText field(PromotionOverviewActivity activity, String text) {
        return (EditText) after(activity, text);
    }
}
