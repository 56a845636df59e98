/*
 * Drives the app's screens under Robolectric for the tests. start() builds and sets up the
 * launcher activity. Every helper that causes work (select, click, tap, restore) then calls
 * Host.runServices, so a test sees the outcome before it asserts. menu() rebuilds the options menu
 * through the activity's own panel callbacks, so item visibility follows the activity's current
 * state; select and assertDialog build on it and on the latest AlertDialog Robolectric tracks.
 * serve() opens a local HTTP server that answers one path on the configured host and port, for
 * tests that need a failing or empty answer.
 */
package net.prinono.redbutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import net.prinono.redbutton.activity.PromotionOverviewActivity;
import net.prinono.redbutton.data.scheduler.Promotion;
import net.prinono.redbutton.stubs.Host;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What the tests do on the app's screens as a viewer would: start the launcher, use the options
 * menu, read the dialog that shows.
 */
public class Screens {

    /**
     * Tests look menu items up by these ids with findItem, which gives null for an id the activity
     * never added, so they must match the ids the launcher's menu uses.
     */
    public static final int MENU_LOGIN = 13001, MENU_SETTINGS = 13002, MENU_PROFILE = 13003, MENU_LOGOUT = 13004,
            MENU_EXIT = 13005, MENU_REFRESH = 13006;

    /**
     * Starts the launcher and lets the services it starts answer.
     */
    public static PromotionOverviewActivity launch() {
        return start().get();
    }

    /**
     * Starts the launcher as launch() does, and gives its controller, which can rotate the screen.
     */
    public static ActivityController<PromotionOverviewActivity> start() {
        // setup() runs create, start, postCreate, resume and visible in that order, so whatever
        // onCreate and onResume start is already queued when runServices runs.
        ActivityController<PromotionOverviewActivity> controller = Robolectric.buildActivity(PromotionOverviewActivity.class).setup();
        Host.runServices();
        return controller;
    }

    /**
     * Starts the launcher anew from the state its activity saved, as when the system ended the
     * app's process in the background and the viewer comes back to it.
     */
    public static PromotionOverviewActivity restore(ActivityController<PromotionOverviewActivity> controller) {
        Bundle state = new Bundle();
        // State is saved between pause and stop, where the framework saves it. The old activity is
        // left stopped and is never destroyed or reused.
        controller.pause().saveInstanceState(state).stop();
        // A new controller is set up with the saved bundle, so the new activity's onCreate gets
        // non-null saved state, as after the process was ended.
        PromotionOverviewActivity activity = Robolectric.buildActivity(PromotionOverviewActivity.class).setup(state).get();
        Host.runServices();
        return activity;
    }

    /**
     * The options menu as the action bar would build it now.
     */
    public static RoboMenu menu(Activity activity) {
        RoboMenu menu = new RoboMenu(activity);
        // Both calls are needed: creating the panel adds the items, and preparing it lets the
        // activity change them for its current state. Without the prepare step, visibility would
        // stay as the items were first created.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /**
     * Picks the menu item, then lets the services it starts answer.
     */
    public static void select(Activity activity, int itemId) {
        RoboMenu menu = menu(activity);
        // A hidden item fails the test here rather than being selected anyway.
        assertTrue("menu item " + itemId + " shown", menu.findItem(itemId).isVisible());
        // The item comes from the same freshly built menu that was just checked, so the selection
        // sees the state the visibility check saw.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
        Host.runServices();
    }

    /**
     * @return the message of the dialog shown last, which must still show
     */
    public static String dialogMessage() {
        // The latest dialog is returned even after it was dismissed, hence the isShowing check
        // that follows.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("a dialog shows", dialog);
        assertTrue("the dialog still shows", dialog.isShowing());
        // String.valueOf turns a null message into the text "null" instead of throwing, so a
        // dialog without a message fails the caller's comparison rather than crashing.
        return String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getMessage());
    }

    public static void assertDialog(Activity activity, int messageResId) {
        // The resource is resolved through the activity, so the comparison uses the same locale
        // and strings the dialog was built with.
        assertEquals(activity.getString(messageResId), dialogMessage());
    }

    /**
     * Logs in from the launcher's menu, as a viewer types it on the login screen.
     */
    public static void logIn(PromotionOverviewActivity activity, String userName, String password) {
        // Each step needs the one before it to have run its services: the login screen's fields
        // exist only after the menu item took effect.
        select(activity, MENU_LOGIN);
        type(activity, R.id.login_username, userName);
        type(activity, R.id.login_password, password);
        click(activity, R.id.login_login);
    }

    public static void type(Activity activity, int fieldId, String text) {
        ((EditText) activity.findViewById(fieldId)).setText(text);
    }

    /**
     * Clicks the view, then lets the services that starts answer.
     */
    public static void click(Activity activity, int viewId) {
        click(activity.findViewById(viewId));
    }

    public static void click(View view) {
        // performClick returns false when the view has no click listener, so a button that does
        // nothing fails here.
        assertTrue(view.performClick());
        Host.runServices();
    }

    /**
     * Taps the promotion's tile in the overview grid, then lets the services that starts answer.
     */
    public static void tap(Activity activity, String promotionName) {
        GridView grid = (GridView) activity.findViewById(R.id.promotion_grid);
        // Only the tiles the grid has laid out are searched. Child i sits at adapter position
        // getFirstVisiblePosition() + i; for example, with the first visible position 2, child 0
        // holds item 2.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((Promotion) grid.getItemAtPosition(grid.getFirstVisiblePosition() + i)).getName().equals(promotionName)) {
                View tile = grid.getChildAt(i);
                // A down and an up at the same point, 50 ms apart, so the pair reads as a tap and
                // not as a drag.
                tile.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
                tile.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
                Host.runServices();
                return;
            }
        }
        throw new AssertionError("no tile for " + promotionName);
    }

    /**
     * @return the screen that shows in the launcher's overview_layout
     */
    public static Fragment screen(FragmentActivity activity) {
        // Null when no fragment is in that container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.overview_layout);
    }

    /**
     * @return true when the view shows a promotion's image rather than the placeholder
     */
    public static boolean showsImage(ImageView view) {
        // Drawables loaded from the same resource share one ConstantState, so a view still showing
        // the placeholder matches it. A view with no drawable at all also counts as showing no
        // image.
        return view.getDrawable() != null && view.getDrawable().getConstantState()
                != view.getResources().getDrawable(R.drawable.placeholder, null).getConstantState();
    }

    /**
     * Starts a server in a stand-in's place that answers every request to the path with the status
     * and the body, an empty body as none at all.
     */
    public static HttpServer serve(String host, int port, String path, int status, String body) throws IOException {
        // Backlog 0 leaves the queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext(path, exchange -> {
            byte[] answer = body.getBytes(StandardCharsets.UTF_8);
            // In this API a length of -1 means no body and 0 means a chunked body of unknown
            // length. An empty body therefore sends -1, and the zero-byte write that follows adds
            // nothing.
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            // Closing ends the exchange; without it the client would keep waiting for the rest of
            // the answer.
            exchange.close();
        });
        // The server keeps its port until stop is called, so callers stop it before another server
        // binds the same host and port.
        server.start();
        return server;
    }
}
