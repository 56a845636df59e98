/*
 * Calls PromotionOverviewFragment's doRequestGUA, doRequestAUA and doGetSubscriptions, and starts
 * an unsubscribe intent directly, then runs services and checks what an OverviewLinkIDResponder
 * recorded. recorder() makes a new responder for each call that appends one short line per
 * callback to the shared calls list. Each test then compares that sequence with an expected list.
 * The error callbacks also call super, so the fragment's own error handling still runs.
 */
package net.prinono.redbutton.fragment;

import static net.prinono.redbutton.Screens.launch;
import static net.prinono.redbutton.Screens.screen;
import static net.prinono.redbutton.Screens.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.prinono.redbutton.config.RedButtonConfig;
import net.prinono.redbutton.data.linkid.LinkIDApplication;
import net.prinono.redbutton.data.linkid.LinkIDUser;
import net.prinono.redbutton.data.linkid.auth.AuthenticationResult;
import net.prinono.redbutton.service.linkid.LinkIDService;
import net.prinono.redbutton.stubs.Host;
import net.prinono.redbutton.stubs.StandIns;
import net.prinono.safeonline.sdk.api.ws.config.PublicApplicationConfiguration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The LinkIDService actions no screen starts, started as PromotionOverviewFragment's wrappers
 * start them, answered through its OverviewLinkIDResponder.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkIDActionsTest {

    @Rule
    public StandIns servers = new StandIns();

    /**
     * One viewer with a password, shared by every request that needs valid credentials.
     */
    private final LinkIDUser viewer = new LinkIDUser("viewer", "secret");
    /**
     * Lines in arrival order. JUnit makes a new instance for each test, so each test starts empty;
     * clear() is used within a test to drop setup callbacks.
     */
    private final List<String> calls = new ArrayList<String>();
    private PromotionOverviewFragment overview;

    @Before
    public void launchTheOverview() {
        // Launched before each test, so every test has the fragment whose wrappers it calls.
        overview = (PromotionOverviewFragment) screen(launch());
    }

    @Test
    public void generalUsageAgreementArrivesInTheAppLanguage() {
        overview.doRequestGUA("redbutton", viewer, recorder());
        Host.runServices();
        // A usage-agreement request gives two callbacks in order: the agreement text, then an
        // authentication that carries an assertion.
        assertEquals(Arrays.asList("GUA RedButton general usage agreement: promotions may show you offers on the channel you watch.",
                "authenticated"), calls);
    }

    @Test
    public void applicationUsageAgreementArrivesForThePromotionsApplication() {
        overview.doRequestAUA("quiz", viewer, recorder());
        Host.runServices();
        assertEquals(Arrays.asList("AUA Quiz Night uses your given name on the leaderboard.", "authenticated"), calls);

        // an unknown viewer's answer that comes after the screen has finished shows nothing
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // The activity is finished before services run, so the unknown viewer's answer arrives
        // after the screen is done. The latest dialog must stay the very same object.
        overview.doRequestAUA("quiz", new LinkIDUser("nobody", "secret"), recorder());
        overview.getActivity().finish();
        Host.runServices();
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void subscriptionsListTheApplicationsSignedInTo() {
        signInTo("quiz", "travel");
        overview.doGetSubscriptions("redbutton", viewer, true, recorder());
        Host.runServices();
        assertEquals(Arrays.asList("subscriptions [quiz, travel]"), calls);
    }

    @Test
    public void unsubscribedApplicationIsNoLongerListed() {
        signInTo("quiz", "travel");
        // No wrapper exists for unsubscribing, so the intent carries by hand the application, the
        // user and the callback.
        Intent intent = new Intent(overview.getActivity(), LinkIDService.class);
        intent.setAction(LinkIDService.ACTION_UNSUBSCRIBE);
        intent.putExtra(LinkIDService.EXTRA_APPLICATION, new LinkIDApplication("quiz"));
        intent.putExtra(LinkIDService.EXTRA_USER, viewer);
        intent.putExtra(LinkIDService.EXTRA_CALLBACK, recorder());
        overview.getActivity().startService(intent);
        Host.runServices();

        overview.doGetSubscriptions("redbutton", viewer, true, recorder());
        Host.runServices();
        // The unsubscribe reports SUCCESS, and the list that follows no longer has quiz.
        assertEquals(Arrays.asList("unsubscribed SUCCESS", "subscriptions [travel]"), calls);
    }

    @Test
    public void errorsReachTheirCallbacks() throws Exception {
        // A null password gives the missing-credentials callback and an unknown application gives
        // the other-error one, in the order requested.
        overview.doGetSubscriptions("redbutton", new LinkIDUser("viewer", null), true, recorder());
        overview.doRequestAUA("no-such-application", viewer, recorder());
        Host.runServices();
        assertEquals(Arrays.asList("missing credentials", "other error"), calls);

        // a linkID that answers with no results at all, with an HTTP error, or with nothing:
        // each gives one answer
        servers.linkID.stop();
        RedButtonConfig config = RedButtonConfig.getInstance();
        calls.clear();
        // The pairs trace to the expected list: an empty result with 200 gives server error, an
        // empty body with 500 gives other error, and an empty body with 200 gives other error. The
        // final GUA, with no server at all, gives connection error.
        String[] bodies = { "{\"code\":0,\"result\":[]}", "", "" };
        int[] statuses = { 200, 500, 200 };
        for (int i = 0; i < bodies.length; i++) {
            HttpServer answering = serve(config.getLinkIdHost(), config.getLinkidPort(), config.getLinkidAuthPath(), statuses[i], bodies[i]);
            overview.doGetSubscriptions("redbutton", viewer, true, recorder());
            Host.runServices();
            // stop(0) frees the port at once, so the next server in the loop can bind it.
            answering.stop(0);
        }

        overview.doRequestGUA("redbutton", viewer, recorder());
        Host.runServices();
        assertEquals(Arrays.asList("server error", "other error", "other error", "connection error"), calls);
    }

    @Test
    public void cookiesLastFromOneRequestToTheNext() {
        overview.doRequestGUA("redbutton", viewer, recorder());
        Host.runServices();
        // The cookie is added to the default CookieManager between two requests. It must still be
        // in the store after the second, so a request may neither replace the default handler nor
        // clear its store.
        HttpCookie session = new HttpCookie("session", "1");
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().add(URI.create("http://localhost/"), session);

        overview.doRequestAUA("quiz", viewer, recorder());
        Host.runServices();
        assertTrue(((CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies().contains(session));
    }

    private void signInTo(String... applications) {
        // Requesting each application's usage agreement signs the viewer in to it. The callbacks
        // of this setup are then dropped, so only the test's own calls are compared.
        for (String application : applications)
            overview.doRequestAUA(application, viewer, recorder());
        Host.runServices();
        calls.clear();
    }

    private AbstractRedbuttonFragment.OverviewLinkIDResponder recorder() {
        return overview.new OverviewLinkIDResponder() {
            @Override
            public void onSuccesfullGUA(String globalUsageAgreement) {
                calls.add("GUA " + globalUsageAgreement);
            }

            @Override
            public void onSuccesfullAUA(String applicationUsageAgreement) {
                calls.add("AUA " + applicationUsageAgreement);
            }

            @Override
            public void onSuccesfullAuthentication(String userId, String assertion) {
                // Only a call that carries an assertion is recorded.
                if (assertion != null)
                    calls.add("authenticated");
            }

            @Override
            public void onSuccesfullSubscriptions(List<PublicApplicationConfiguration> subscriptions) {
                // Only the names are kept, in the order the server lists them, which the expected
                // lists rely on.
                List<String> names = new ArrayList<String>();
                for (PublicApplicationConfiguration application : subscriptions)
                    names.add(application.getName());
                calls.add("subscriptions " + names);
            }

            @Override
            protected void onUnsubscribe(AuthenticationResult result) {
                calls.add("unsubscribed " + result.getStatus());
            }

            @Override
            public void onMissingCredentialsError(String error) {
                calls.add("missing credentials");
                super.onMissingCredentialsError(error);
            }

            @Override
            public void onOtherError(String error) {
                calls.add("other error");
                super.onOtherError(error);
            }

            @Override
            public void onServerError(String error) {
                calls.add("server error");
                super.onServerError(error);
            }

            @Override
            public void onConnectionError(String error) {
                calls.add("connection error");
                super.onConnectionError(error);
            }
        };
    }
}
