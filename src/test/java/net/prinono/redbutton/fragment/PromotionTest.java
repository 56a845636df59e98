package net.prinono.redbutton.fragment;

import static net.prinono.redbutton.Screens.MENU_PROFILE;
import static net.prinono.redbutton.Screens.MENU_SETTINGS;
import static net.prinono.redbutton.Screens.click;
import static net.prinono.redbutton.Screens.launch;
import static net.prinono.redbutton.Screens.logIn;
import static net.prinono.redbutton.Screens.restore;
import static net.prinono.redbutton.Screens.screen;
import static net.prinono.redbutton.Screens.select;
import static net.prinono.redbutton.Screens.start;
import static net.prinono.redbutton.Screens.tap;
import static net.prinono.redbutton.Screens.type;
import static net.prinono.redbutton.fragment.AccountTest.field;
import static net.prinono.redbutton.fragment.AccountTest.after;
import static net.prinono.redbutton.fragment.AccountTest.label;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.text.InputType;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import net.prinono.redbutton.R;
import net.prinono.redbutton.activity.PromotionDetailsActivity;
import net.prinono.redbutton.activity.PromotionOverviewActivity;
import net.prinono.redbutton.stubs.Host;
import net.prinono.redbutton.stubs.LinkIDStandIn;
import net.prinono.redbutton.stubs.StandIns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PromotionTest {

    @Rule
    public StandIns servers = new StandIns();

    @Test
    public void tapWhileSignedOutLogsInThenOpensThePromotionAndASecondTapReusesTheAssertion() throws Exception {
        PromotionOverviewActivity activity = launch();
        tap(activity, "Quiz Night");
        assertTrue(screen(activity) instanceof LoginFragment);
        type(activity, R.id.login_username, "viewer");
        type(activity, R.id.login_password, "secret");
        click(activity, R.id.login_login);

        // After the login button, the next started activity is expected to be the details page,
        // with the promotion URL as data and the assertion as an extra.
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(PromotionDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("http://localhost:18081/promotions/quiz", details.getDataString());
        String assertion = details.getStringExtra("promotion.assertion");
        // ShadowActivity only records started intents and launches nothing, so the intent is
        // replayed here into a real PromotionDetailsActivity.
        PromotionDetailsActivity page = Robolectric.buildActivity(PromotionDetailsActivity.class, details).setup().get();
        assertEquals("Quiz Night", page.getSupportActionBar().getTitle());
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // The assertion travels on the URL through URLEncoder, so characters such as '+', '/' or
        // '=' that a Base64 string can hold must arrive as %2B, %2F and %3D.
        assertEquals("http://localhost:18081/promotions/quiz?SAMLAssertion=" + URLEncoder.encode(assertion, "UTF-8"),
                shadowOf(web).getLastLoadedUrl());

        // inside the assertion's lifetime no new authentication is asked for
        servers.linkID.stop();
        tap(activity, "Quiz Night");
        assertEquals(assertion, shadowOf(activity).getNextStartedActivity().getStringExtra("promotion.assertion"));
    }

    @Test
    public void requiredAttributeWithoutValueOpensTheProfileThenThePromotion() {
        PromotionOverviewActivity activity = launch();
        logIn(activity, "viewer", "secret");
        tap(activity, "Cooking Club");

        assertTrue(screen(activity) instanceof AttributeFragment);
        assertEquals(activity.getString(R.string.profile_please_complete),
                ((TextView) activity.findViewById(R.id.profile_subtitle)).getText().toString());
        // Only the required attribute still without a value is expected in red, not other labels
        // such as Given name.
        assertEquals(Color.RED, label(activity, "Favourite dish").getCurrentTextColor());
        assertFalse(Color.RED == label(activity, "Given name").getCurrentTextColor());
        field(activity, "Favourite dish").setText("Stoofvlees");
        click(activity, R.id.profile_update);

        // Once the dish is stored, hasValue() finds it, finish() issues an assertion, and the
        // promotion opens.
        assertEquals("http://localhost:18081/promotions/cooking", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("Stoofvlees", value(servers.linkID.account("viewer"), "profile.favouriteDish"));
    }

    @Test
    public void profileShowsAnInputPerTypeAndWritesEachEditBack() {
        PromotionOverviewActivity activity = launch();
        logIn(activity, "viewer", "secret");

        // every value is set: Update with nothing edited sends nothing
        select(activity, MENU_PROFILE);
        assertTrue(screen(activity) instanceof AttributeFragment);
        activity.findViewById(R.id.profile_update).performClick();
        // peekNextStartedService only looks and leaves the queue as it is, so it sees any service
        // the click started without running it.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        select(activity, MENU_PROFILE);
        for (String header : Arrays.asList("Personal", "Details", activity.getString(R.string.profile_missingfriendly)))
            assertTrue(header, label(activity, header) != null);
        assertNull(label(activity, "Viewer id"));
        assertNull(label(activity, "Address"));

        field(activity, "Given name").setText("Veerle");
        RadioGroup gender = (RadioGroup) after(activity, "Gender");
        assertTrue(((RadioButton) gender.getChildAt(1)).isChecked());
        ((RadioButton) gender.getChildAt(0)).performClick();
        EditText postalCode = field(activity, "Postal code");
        assertEquals(InputType.TYPE_CLASS_NUMBER, postalCode.getInputType());
        postalCode.setText("1000");
        EditText height = field(activity, "Height (m)");
        // Height is cleared and then typed as key events rather than set: a TextView hands key
        // events to its KeyListener, which setText skips, so "1.80" with its decimal point has to
        // pass the field's key handling.
        height.setText("");
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("1.80".toCharArray()))
            height.dispatchKeyEvent(key);
        CheckBox newsletter = (CheckBox) after(activity, "Newsletter");
        // The newsletter starts checked, and one click clears it; value() reads whatever is stored
        // as text, so the expected value is the string "false".
        assertTrue(newsletter.isChecked());
        newsletter.performClick();
        click(after(activity, "Date of birth"));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // 29 February 2000 exists, since 2000 is divisible by 400, and months are zero-based, so
        // Calendar.FEBRUARY is 1 and the expected list is [2000, 1, 29].
        picker.updateDate(2000, Calendar.FEBRUARY, 29);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        click(activity, R.id.profile_update);

        LinkIDStandIn.Account viewer = servers.linkID.account("viewer");
        assertEquals("Veerle", value(viewer, "profile.givenName"));
        assertEquals("MALE", value(viewer, "profile.gender"));
        assertEquals("1000", value(viewer, "profile.postalCode"));
        assertEquals("1.80", value(viewer, "profile.height"));
        assertEquals("false", value(viewer, "profile.newsletter"));
        assertEquals(Arrays.asList(2000, Calendar.FEBRUARY, 29), dateOfBirth(viewer));
    }

    @Test
    public void datePickerOpenWhenTheAppIsRestoredStillSetsTheDate() {
        ActivityController<PromotionOverviewActivity> controller = start();
        logIn(controller.get(), "viewer", "secret");
        select(controller.get(), MENU_PROFILE);
        click(after(controller.get(), "Date of birth"));

        // The picker opened before restore() is the one confirmed here, and its date is expected
        // on the Date of birth view of the activity that restore() returned.
        PromotionOverviewActivity activity = restore(controller);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1999, Calendar.MARCH, 1);
        click(picker.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(((TextView) after(activity, "Date of birth")).getText().toString().contains("1999"));
        click(activity, R.id.profile_update);
        assertEquals(Arrays.asList(1999, Calendar.MARCH, 1), dateOfBirth(servers.linkID.account("viewer")));
    }

    @Test
    public void privacySettingsRecordTheConfirmedAndRejectedAttributes() {
        PromotionOverviewActivity activity = launch();
        logIn(activity, "viewer", "secret");
        select(activity, MENU_SETTINGS);

        assertEquals(3, ((PrivacyListFragment) screen(activity)).getListView().getAdapter().getCount());
        openIdentity(activity, "Quiz Night");

        IdentityFragment identity = (IdentityFragment) screen(activity);
        View update = activity.findViewById(R.id.identity_details_update);
        assertFalse(update.isEnabled());
        CompoundButton givenName = row(identity, 0), newsletter = row(identity, 1);
        assertTrue(givenName.isChecked() && !givenName.isEnabled());
        assertTrue(newsletter.isChecked() && newsletter.isEnabled());
        newsletter.performClick();
        assertTrue(update.isEnabled());
        // a row the list builds again, as when it scrolls back into view, keeps the choice
        assertFalse(((CompoundButton) identity.getListAdapter().getView(1, null, identity.getListView())
                .findViewById(R.id.identity_row_button)).isChecked());
        click(update);

        LinkIDStandIn.Account viewer = servers.linkID.account("viewer");
        assertEquals(Collections.singleton("profile.newsletter"), viewer.rejected.get("quiz"));
        assertEquals(Collections.singleton("profile.givenName"), viewer.confirmed.get("quiz"));
    }

    @Test
    public void privacySettingsWithoutAScheduleOpenEmpty() {
        servers.scheduler.stop();
        PromotionOverviewActivity activity = launch();
        logIn(activity, "viewer", "secret");
        select(activity, MENU_SETTINGS);
        assertEquals(0, ((PrivacyListFragment) screen(activity)).getListView().getCount());
    }

    @Test
    public void identityScreenComesBackAfterARestart() {
        ActivityController<PromotionOverviewActivity> controller = start();
        logIn(controller.get(), "viewer", "secret");
        select(controller.get(), MENU_SETTINGS);
        openIdentity(controller.get(), "Quiz Night");

        PromotionOverviewActivity activity = restore(controller);
        assertEquals("Quiz Night", activity.getSupportActionBar().getTitle());
        assertEquals(2, ((IdentityFragment) screen(activity)).getListAdapter().getCount());
    }

    private static void openIdentity(PromotionOverviewActivity activity, String application) {
        ListView applications = ((PrivacyListFragment) screen(activity)).getListView();
        // This is a linear search in which String.equals matches only a String item with the same
        // text, so the adapter's items must be the names; a name absent from the list drives
        // position past the last item.
        int position = 0;
        while (!application.equals(applications.getAdapter().getItem(position)))
            position++;
        // performItemClick gets no view and uses the position as the id.
        applications.performItemClick(null, position, position);
        Host.runServices();
    }

    private static List<Integer> dateOfBirth(LinkIDStandIn.Account account) {
        // Calendar.getInstance() uses the JVM's default time zone, so the stored millis give the
        // picked day only if they were made in that zone too.
        Calendar dob = Calendar.getInstance();
        dob.setTimeInMillis(Long.parseLong(value(account, "profile.dob")));
        return Arrays.asList(dob.get(Calendar.YEAR), dob.get(Calendar.MONTH), dob.get(Calendar.DAY_OF_MONTH));
    }

    private static CompoundButton row(IdentityFragment identity, int position) {
        ListView list = identity.getListView();
        // getChildAt counts the rows currently laid out, so it matches the adapter position only
        // while the list shows its first rows.
        return (CompoundButton) list.getChildAt(position).findViewById(R.id.identity_row_button);
    }

    private static String value(LinkIDStandIn.Account account, String attribute) {
        return ((JsonObject) account.getIdentity().getAsJsonArray(attribute).get(0)).get("value").getAsString();
    }
}
