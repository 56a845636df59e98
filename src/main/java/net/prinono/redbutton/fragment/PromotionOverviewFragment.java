/*
 * Shows the active promotions of a fetched schedule as a grid of image tiles, and runs the login,
 * registration, profile, privacy and identity screens, which report back through the callback
 * methods at the end. Each network step is an Intent to a background service that carries a
 * responder, and the responder's callback starts the next step, so flows such as login are chains
 * of nested anonymous responders. Config, assertions with their expiry, and confirmed attributes
 * are cached per application name in linkIDApplications, so several do* methods call their
 * responder at once instead of starting the service. The user, the two login flags, the schedule
 * and selectedPromotion are shared by all flows; a tapped promotion stays in selectedPromotion
 * through login, registration or profile editing and is resumed when that finishes. The instance
 * is retained across activity recreation, so these fields outlive the views, and the view
 * references are dropped in onDestroyView.
 */
package net.prinono.redbutton.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.github.sgdesmet.androidutils.dialogs.DefaultDialogs;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.prinono.redbutton.R;
import net.prinono.redbutton.activity.PromotionDetailsActivity;
import net.prinono.redbutton.config.RedButtonConfig;
import net.prinono.redbutton.data.linkid.LinkIDApplication;
import net.prinono.redbutton.data.linkid.LinkIDUser;
import net.prinono.redbutton.data.scheduler.Promotion;
import net.prinono.redbutton.data.scheduler.Reservation;
import net.prinono.redbutton.data.scheduler.Schedule;
import net.prinono.redbutton.service.handlers.AbstractSchedulerResponder;
import net.prinono.redbutton.service.linkid.LinkIDService;
import net.prinono.redbutton.service.scheduler.SchedulerService;
import net.prinono.redbutton.service.scheduler.images.ImageLoaderFactory;
import net.prinono.redbutton.util.ImageCache;
import net.prinono.redbutton.util.ObscuredSharedPreferences;
import net.prinono.redbutton.util.RoundedImageView;
import net.prinono.safeonline.sdk.api.ws.config.ApplicationAttributeGroup;
import net.prinono.safeonline.sdk.api.ws.config.PublicApplicationAttribute;
import net.prinono.safeonline.sdk.api.ws.config.PublicApplicationConfiguration;

/**
 * Child fragments get this fragment as their target fragment and report results through the five
 * callback interfaces it implements: login and registration requests, profile edits, new accounts,
 * privacy screen lookups and identity edits.
 */
public class PromotionOverviewFragment extends AbstractRedbuttonFragment implements
        LoginFragment.LoginCallback, AttributeFragment.ProfileCallback, CreateFragment.CreateCallback,
        PrivacyListFragment.SubscriptionsCallback, IdentityFragment.IdentityCallback {

    private static final String TAG = PromotionOverviewFragment.class.getSimpleName();

    private static final int TILE_BACKGROUND_COLOR = 0;

    /**
     * Item ids handed to menu.add and matched again in onOptionsItemSelected; each must stay
     * distinct or two items would run the same case.
     */
    private static final int MENU_LOGIN = 13001, MENU_SETTINGS = 13002, MENU_PROFILE = 13003, MENU_LOGOUT = 13004, MENU_EXIT = 13005, MENU_REFRESH = 13006;

    // preferences
    private static final String PREFS_FILE_NAME = "config";
    /**
     * Keys read and written through ObscuredSharedPreferences in the "config" file; getCredentials
     * builds a user only when both keys are present.
     */
    private static final String USERNAME_KEY = "user";
    private static final String PASSWORD_KEY = "password";

    // default downsample constant
    private static final int DEFAULT_IMAGE_DOWNSAMPLE = 2;

    // corner radius for rounded images
    private static final int CORNER_RADIUS = 8;

    /**
     * Null means no known user; a non-null user may still be mid-login, which is why
     * isUserLoggedIn is tracked separately.
     */
    protected LinkIDUser      user;
    /**
     * isUserLoggingIn is true while an authentication for the main application is in flight or
     * waits on profile completion; updatePromotions reads both flags to decide whether to log in
     * before fetching the schedule.
     */
    protected boolean         isUserLoggingIn   = false, isUserLoggedIn = false;
    protected boolean         dirtySubscriptions = true;
    /**
     * True until the first schedule is shown; decides whether onCreateView shows the logo or the
     * grid, and is also passed as the force flag to the first updatePromotions.
     */
    protected boolean         isShowingSplashScreen = true;

    /**
     * Null means no schedule has been fetched yet, and updatePromotions then fetches one; the grid
     * adapter reads its active reservations on every call.
     */
    protected Schedule        schedule;
    /**
     * Cache keyed by application name; entries are created on demand by updateAssertion,
     * updateApplicationConfig and confirmAllAttributes, and the whole map is cleared on logout.
     */
    protected Map<String,LinkIDApplication> linkIDApplications;

    /**
     * The promotion waiting to be opened once login, registration or profile completion is done;
     * set in onPromotionSelected and cleared after its details are shown.
     */
    protected Promotion       selectedPromotion;

    protected HashSet<String> imageFetching;

    /**
     * View references belong to the current view hierarchy only; they are set in onCreateView and
     * nulled in onDestroyView, so code that may run while no view exists checks them for null.
     */
    private GridView gridView;
    private ImageView logo;

    /**
     * Set in onCreate: 2 by default, 1 on extra-large screens.
     */
    private int imageDownsample;
    private Context applicationContext;

    /**
     * Kept so updateMenuVisibility can toggle them later; all are null until onCreateOptionsMenu
     * runs, hence the null checks there.
     */
    private MenuItem login, profile, settings, logout;

    /**
     * Sets up the caches, the downsample factor and the action bar; because setRetainInstance is
     * set here, a retained instance keeps its fields when the activity is recreated, and the null
     * checks keep existing maps rather than replacing them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Fragment created");

        setRetainInstance(true);

        if (imageFetching == null)
            imageFetching = new HashSet<String>();

        if (linkIDApplications == null)
            linkIDApplications = new HashMap<String, LinkIDApplication>();

        applicationContext = getActivity().getApplicationContext();

        // set default image downsample depending on screen size
        imageDownsample = DEFAULT_IMAGE_DOWNSAMPLE;
        // The screen-size bits of screenLayout are masked out and compared; an extra-large layout
        // gets 1, any other size keeps 2.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
            imageDownsample = 1;

        // set up the menu and action bar
        isShowingSplashScreen = true;
        setHasOptionsMenu(true);
        setMenuVisibility(true);
        getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    /**
     * Connectivity is only reported here, not enforced; the code goes on to build the grid and
     * request the schedule either way.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getSherlockActivity().getSupportActionBar().setTitle(R.string.overview_noauth);

        testConnectivity();

        // Stored credentials are read only on a fresh start with no user yet, so a user held by
        // the retained instance is not replaced.
        if (user == null && savedInstanceState == null)
            user = getCredentials();

        // A saved state means the activity was recreated, so the splash logo is skipped and the
        // next updatePromotions does not force a refetch.
        if (savedInstanceState != null)
            isShowingSplashScreen = false;

        // The adapter is installed only once per grid view; a new view hierarchy gets a new
        // GridView with no adapter, so the adapter is set again after recreation.
        if (gridView != null && gridView.getAdapter() == null)
            gridView.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    // Counts are read live from the schedule field, so notifyDataSetChanged is
                    // enough after a new schedule arrives; with no schedule or no active list the
                    // grid is empty.
                    return schedule != null && schedule.getActive() != null ? schedule.getActive()
                            .size() : 0;
                }

                @Override
                public Object getItem(int position) {
                    // Maps a grid position to the promotion of the active reservation at that
                    // index.
                    return schedule != null && schedule.getActive() != null ? schedule.getActive()
                            .get(position).getPromotion() : null;
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Uses the ViewHolder kept in the tile's tag so recycled tiles skip view
                    // creation; only a new tile builds a RoundedImageView.
                    ViewHolder holder;
                    if (convertView == null) {
                        // initialize image
                        int cornerRadiusPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CORNER_RADIUS, getResources().getDisplayMetrics());
                        ImageView imageView = new RoundedImageView(getActivity(), cornerRadiusPx);
                        imageView.setScaleType(ImageView.ScaleType.CENTER);
                        imageView.setBackgroundColor(TILE_BACKGROUND_COLOR);
                        imageView.setAdjustViewBounds(true);
                        imageView.setClickable(true);

                        // store data
                        holder = new ViewHolder();
                        holder.imageView = imageView;
                        // The holder is stored as the view's tag so a recycled convertView can be
                        // cast back to it in the else branch.
                        imageView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    final Promotion current = (Promotion) getItem(position);
                    // holder.content remembers the promotion name last loaded into this tile, so
                    // an image is requested only when the tile is new (content null) or recycled
                    // for a different promotion.
                    if (!current.getName().equals(holder.content)) {
                        ImageLoaderFactory.get(getActivity().getApplicationContext()).loadImage(current.getName(), holder.imageView,
                                                                                    R.drawable.placeholder);
                        holder.content = current.getName();
                    }

                    // handle click on image for this promotion
                    holder.imageView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    ((ImageView) view).setColorFilter(0x80A0A0FF, PorterDuff.Mode.MULTIPLY);
                                    break;
                                // Selection fires on ACTION_UP after the tint is reset;
                                // ACTION_CANCEL only resets the tint and selects nothing.
                                case MotionEvent.ACTION_UP:
                                    ((ImageView) view).setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);
                                    // HERE IS THE ONCLICK CODE:
                                    onPromotionSelected(current);
                                    break;
                                case MotionEvent.ACTION_CANCEL:
                                    ((ImageView) view).setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);
                                    break;
                            }
                            return true;
                        }
                    });

                    return holder.imageView;
                }
            });

        // create the schedule and create the overview of promotions
        updatePromotions(isShowingSplashScreen);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Inflates the grid layout and shows either the grid or the splash logo according to
     * isShowingSplashScreen; updatePromotions flips the two once the first schedule is shown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_promotions, container, false);
        gridView = (GridView) v.findViewById(R.id.promotion_grid);
        // initial onclick of a grid cell
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (schedule != null && schedule.getActive() != null)
                    onPromotionSelected(schedule.getActive().get(position).getPromotion());
            }
        });
        logo = (ImageView) v.findViewById(R.id.splash_logo);
        if (isShowingSplashScreen) {
            gridView.setVisibility(View.GONE);
            logo.setVisibility(View.VISIBLE);
        } else {
            gridView.setVisibility(View.VISIBLE);
            logo.setVisibility(View.GONE);
        }
        return v;
    }

    /**
     * Because the instance is retained, the old views must not be kept past their hierarchy; later
     * code treats null gridView and logo as "no view yet".
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        gridView = null;
        logo = null;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        // The menu items are re-synced on resume because login state may have changed while
        // another screen was on top.
        super.onResume();
        updateMenuVisibility();
        getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Closes the shared image cache when this fragment is destroyed; an IOException from closing
     * is only logged.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            ImageCache.getInstance().close();
        } catch (IOException e) {
            Log.e(TAG, "Error closing cache: " + e.toString());
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        updateMenuVisibility();
    }

    /**
     * Refresh and exit stay visible; login, profile, settings and logout are toggled by
     * updateMenuVisibility from the login state.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        login = menu.add(0, MENU_LOGIN, 0, R.string.login_login);
        login.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        profile = menu.add(0, MENU_PROFILE, 0, R.string.profile_profile);
        profile.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        settings = menu.add(0, MENU_SETTINGS, 0, R.string.general_settings);
        settings.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        logout = menu.add(0, MENU_LOGOUT, 0, R.string.login_logout);
        logout.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // add refresh button
        MenuItem refresh = menu.add(0, MENU_REFRESH, 0, R.string.general_refresh);
        refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        refresh.setIcon(R.drawable.ic_action_refresh);

        MenuItem exit = menu.add(0, MENU_EXIT, 0, R.string.general_exit);
        exit.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        updateMenuVisibility();
    }

    /**
     * Login shows only with no user; the other three need both a user and a completed login, so
     * while stored credentials are still authenticating none of the four is visible.
     */
    protected void updateMenuVisibility() {
        if (login != null)
            login.setVisible(user == null);
        if (profile != null)
            profile.setVisible(user != null && isUserLoggedIn);
        if (settings != null)
            settings.setVisible(user != null && isUserLoggedIn);
        if (logout != null)
            logout.setVisible(user != null && isUserLoggedIn);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_LOGIN:
                showLoginFragment();
                return true;
            case MENU_PROFILE: {
                // The main application's entry exists here because every path that sets
                // isUserLoggedIn first calls updateAssertion, which creates it, and this item is
                // only visible while logged in.
                LinkIDApplication redButtonApplication = linkIDApplications.get(RedButtonConfig.getInstance()
                        .getRedButtonLinkIDName());
                // A cached config opens the profile at once; otherwise a progress dialog is shown
                // and the profile opens from the config callback after the config is cached.
                if (redButtonApplication.getConfiguration() != null) {
                    showProfileFragment(redButtonApplication, user, false);
                } else {
                    DefaultDialogs.getInstance().showProgressDialog(R.string.general_loading, getFragmentManager());
                    doRequestAppConfig(RedButtonConfig.getInstance().getRedButtonLinkIDName(), false,
                            new OverviewLinkIDResponder() {
                                @Override
                                public void onSuccesfullConfigRequest(PublicApplicationConfiguration configuration) {
                                    DefaultDialogs.getInstance().dismiss();
                                    updateApplicationConfig(RedButtonConfig.getInstance().getRedButtonLinkIDName(), configuration);
                                    showProfileFragment(linkIDApplications.get(RedButtonConfig.getInstance().getRedButtonLinkIDName()),
                                                        user, false);
                                }
                            });
                }
                return true;
            }
            case MENU_SETTINGS: {
                // With no schedule, or nothing active in it, there is nothing to ask for: the
                // privacy screen opens at once, empty.
                if (schedule == null || schedule.getActive() == null || schedule.getActive().isEmpty()) {
                    showPrivacyFragment(user, new ArrayList<LinkIDApplication>());
                    return true;
                }
                DefaultDialogs.getInstance().showProgressDialog(R.string.general_loading, getFragmentManager());
                // One config request is sent per active reservation, and each responder appends
                // its application to this list, which is wrapped synchronized because several
                // responders write to it.
                final List<LinkIDApplication> applicationsToShow = Collections.synchronizedList(new ArrayList<LinkIDApplication>(schedule.getActive().size()));
                for (Reservation reservation : schedule.getActive()) {
                    Promotion promotion = reservation.getPromotion();
                    doRequestAppConfig(promotion.getLinkIDApplication(), false, new OverviewLinkIDResponder() {
                        @Override
                        public void onSuccesfullConfigRequest(PublicApplicationConfiguration configuration) {
                            // store the config
                            updateApplicationConfig(configuration.getName(), configuration);
                            applicationsToShow.add(linkIDApplications.get(configuration.getName()));
                            // The privacy screen opens when the last expected config arrives; with
                            // three active reservations the third successful callback dismisses
                            // the dialog and shows all three applications.
                            if (applicationsToShow.size() == schedule.getActive().size()) {
                                DefaultDialogs.getInstance().dismiss();
                                showPrivacyFragment(user, applicationsToShow);
                            }
                        }
                    });
                }
                return true;
            }
            case MENU_LOGOUT:
                onLogout();
                return true;
            case MENU_EXIT:
                getActivity().finish();
                return true;
            case MENU_REFRESH:
                // Passing true forces a new schedule even when one is loaded.
                updatePromotions(true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns null when detached from an activity or when either the user name or the password key
     * is missing.
     */
    protected LinkIDUser getCredentials() {
        if (getActivity() != null) {
            SharedPreferences prefs = new ObscuredSharedPreferences(getActivity(), getActivity().getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE));

            if (prefs.contains(USERNAME_KEY) && prefs.contains(PASSWORD_KEY)) {
                return new LinkIDUser(prefs.getString(USERNAME_KEY, ""), prefs.getString(PASSWORD_KEY, ""));
            }
        }
        return null;
    }

    /**
     * Clears the whole preferences file, not only the two credential keys.
     */
    protected void clearCredentials() {
        if (getActivity() != null) {
            SharedPreferences prefs = new ObscuredSharedPreferences(getActivity(), getActivity().getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE));
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            // apply was added in Gingerbread (API 9), so older devices fall back to the
            // synchronous commit.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
                editor.commit();
            else
                editor.apply();
        }
    }

    /**
     * A null user writes nothing and leaves any stored credentials in place.
     */
    protected void storeCredentials(LinkIDUser user) {
        if (getActivity() != null) {
            SharedPreferences prefs = new ObscuredSharedPreferences(getActivity(), getActivity().getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE));
            if (user != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(USERNAME_KEY, user.getUserName());
                editor.putString(PASSWORD_KEY, user.getPassword());
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
                    editor.commit();
                else
                    editor.apply();
            }
        }
    }

    /**
     * Asks for confirmation in a dialog fragment; a "yes" resets all login, schedule and cache
     * state, deletes stored credentials and restarts the activity with its own launching intent.
     */
    public void onLogout() {
        new SherlockDialogFragment() {
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                setRetainInstance(true);
                setCancelable(true);
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setCancelable(true).setTitle(R.string.login_logout).setMessage(R.string.logout_areyousure).setNegativeButton(R.string.general_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                }).setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Every shared field is reset before the restart, so nothing from the old
                        // session, such as a cached assertion or a pending promotion, is reused.
                        user = null;
                        linkIDApplications.clear();
                        schedule = null;
                        selectedPromotion = null;
                        imageFetching.clear();
                        isUserLoggedIn = false;
                        isUserLoggingIn = false;
                        dirtySubscriptions = true;
                        // The image cache is cleared and then closed; a failure to close is only
                        // logged and the logout goes on.
                        ImageCache.getInstance().clear();
                        try {
                            ImageCache.getInstance().close();
                        } catch (IOException e) {
                            Log.e(TAG, "Error closing cache: " + e.toString());
                        }
                        clearCredentials();

                        // restart activity for a full refresh
                        Intent intent = getActivity().getIntent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        getActivity().finish();
                        startActivity(intent);
                    }
                }).setCancelable(true);
                return dialog.create();
            }
        }.show(getActivity().getSupportFragmentManager(), "logout");
    }

    /**
     * Either fetches a schedule or shows the one held. A stored user who is not logged in is
     * logged in first; onLogin later calls back here with true, now logged in, so the fetch
     * carries an assertion. When the schedule arrives this method is called with false, which
     * takes the second branch, hides the splash and refreshes the grid.
     */
    protected void updatePromotions(boolean forceScheduleRefresh) {
        Log.d(TAG, "getPromotions()");

        FragmentActivity activity = getActivity();
        if (activity != null && (schedule == null || forceScheduleRefresh)) {
            // Skipped while a login is in progress, so a second login is not started on top of the
            // first.
            if (!isUserLoggedIn && !isUserLoggingIn && user != null) {
                // relogin to see if we're already logged in
                onLogin(user, false);
            } else {
                DefaultDialogs.getInstance().showProgressDialog(R.string.overview_loading, getFragmentManager());
                doGetSchedule(new SchedulerResponder() {
                    @Override
                    public void onScheduleResult(Schedule schedule) {
                        Log.d(TAG, "Received schedule in fragment");
                        PromotionOverviewFragment.this.schedule = schedule;
                        DefaultDialogs.getInstance().dismiss();
                        // Called with false so the new schedule is displayed rather than fetched
                        // again.
                        updatePromotions(false);
                    }
                });
            }
        } else if (activity != null) {
            // The splash is hidden only once; later calls just refresh the adapter.
            if (isShowingSplashScreen) {
                isShowingSplashScreen = false;
                if (gridView != null)
                    gridView.setVisibility(View.VISIBLE);
                if (logo != null)
                    logo.setVisibility(View.GONE);
            }
            // already got the schedule
            if (gridView != null && gridView.getAdapter() != null)
                ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Without a user the login screen is shown and the promotion stays in selectedPromotion for
     * onLogin to resume. With a user: get the promotion's config (cached or fetched), mark all its
     * attributes confirmed, authenticate against its application (a valid cached assertion skips
     * the service), then open the details.
     */
    protected void onPromotionSelected(Promotion promotion) {
        selectedPromotion = promotion;
        dirtySubscriptions = true;

        if (user != null) {
            DefaultDialogs.getInstance().showProgressDialog(R.string.general_signing_up, getFragmentManager());

            doRequestAppConfig(selectedPromotion.getLinkIDApplication(), false, new OverviewLinkIDResponder() {
                @Override
                public void onSuccesfullConfigRequest(PublicApplicationConfiguration configuration) {
                    updateApplicationConfig(selectedPromotion.getLinkIDApplication(), configuration);
                    // Attributes are confirmed before authenticating so the application object
                    // taken from the map and sent with the request already carries the confirmed
                    // set.
                    confirmAllAttributes(selectedPromotion.getLinkIDApplication(), configuration);
                    doAuthentication(linkIDApplications.get(selectedPromotion.getLinkIDApplication()), user, false, new OverviewLinkIDResponder() {
                        @Override
                        public void onSuccesfullAuthentication(String userId, String assertion) {
                            DefaultDialogs.getInstance().dismiss();
                            updateAssertion(selectedPromotion.getLinkIDApplication(), assertion);
                            showPromotionDetails(selectedPromotion);
                            // Cleared after opening so later login or profile callbacks do not
                            // reopen the same promotion.
                            selectedPromotion = null;
                        }

                        @Override
                        public void onIdentityConfirmationExplicit() {
                            doRequestIdentity(selectedPromotion.getLinkIDApplication(), user, false,
                                    new OverviewLinkIDResponder() {
                                        @Override
                                        public void onSuccesfullIdentityRequest(Map<String, List<Map<String, Object>>> attributes) {
                                            updateIdentity(user, attributes);
                                            DefaultDialogs.getInstance().dismiss();
                                            showProfileFragment(linkIDApplications.get(selectedPromotion.getLinkIDApplication()), user, true);
                                        }
                                    });
                        }
                    });
                }
            });
        } else
            showLoginFragment();
    }

    /**
     * Requests the schedule for the configured channel from the scheduler service, passing the assertion if logged in.
     */
    protected void doGetSchedule(final AbstractSchedulerResponder callback) {
        // The channel always comes from RedButtonConfig; the main application's entry exists
        // whenever isUserLoggedIn is true, since updateAssertion runs before that flag is set.
        Intent intent = new Intent(getActivity().getApplicationContext(), SchedulerService.class);
        intent.setAction(SchedulerService.ACTION_GET_SCHEDULE);
        intent.putExtra(SchedulerService.EXTRA_CHANNEL, RedButtonConfig.getInstance().getChannel());
        if (isUserLoggedIn)
            intent.putExtra(SchedulerService.EXTRA_SAML_ASSERTION, linkIDApplications.get(RedButtonConfig.getInstance()
                                                                                    .getRedButtonLinkIDName()).getAuthAssertion());
        intent.putExtra(SchedulerService.EXTRA_CALLBACK, callback);
        getActivity().startService(intent);
    }

    /**
     * Authenticates with the specified linkid application. Checks if forced, or if an assertion is already present
     * or not.
     */
    protected void doAuthentication(String applicationName, LinkIDUser user, boolean forceUpdate, final OverviewLinkIDResponder callback) {
        // Wraps the bare name in a new LinkIDApplication; the cache lookup in the other overload
        // is by name, so a cached assertion is still found.
        doAuthentication(new LinkIDApplication(applicationName), user, forceUpdate, callback);
    }

    protected void doAuthentication(LinkIDApplication application, LinkIDUser user, boolean forceUpdate, final OverviewLinkIDResponder callback) {
        // The cached assertion is reused when not forced, the entry and its assertion exist, and
        // the expiry is either unset or not yet past; with an expiry one minute ahead, the
        // callback gets the cached assertion with a null user id.
        if (!forceUpdate && linkIDApplications.get(application.getName()) != null && linkIDApplications.get(application.getName()).getAuthAssertion() != null &&
                (linkIDApplications.get(application.getName()).getAssertionExpirationTime() == null||
                !linkIDApplications.get(application.getName()).getAssertionExpirationTime().before(new Date())))
            callback.onSuccesfullAuthentication(null, linkIDApplications.get(application.getName()).getAuthAssertion());
        else {
            // Do an actual authentication request
            Intent intent = new Intent(getActivity(), LinkIDService.class);
            intent.setAction(LinkIDService.ACTION_AUTHENTICATE);
            intent.putExtra(LinkIDService.EXTRA_APPLICATION, application);
            intent.putExtra(LinkIDService.EXTRA_USER, user);
            intent.putExtra(LinkIDService.EXTRA_CALLBACK, callback);
            getActivity().startService(intent);
        }
    }

    protected void doRequestIdentity(String applicationName, LinkIDUser user, boolean forceUpdate, final OverviewLinkIDResponder callback) {
        // Reuses the identity cached on the user unless forced; user must be non-null since
        // getIdentity is called on it.
        if (!forceUpdate && user.getIdentity() != null)
            callback.onSuccesfullIdentityRequest(user.getIdentity());
        else {
            Intent intent = new Intent(getActivity(), LinkIDService.class);
            intent.setAction(LinkIDService.ACTION_REQUEST_IDENTITY);
            intent.putExtra(LinkIDService.EXTRA_APPLICATION, new LinkIDApplication(applicationName));
            intent.putExtra(LinkIDService.EXTRA_USER, user);
            intent.putExtra(LinkIDService.EXTRA_CALLBACK, callback);
            getActivity().startService(intent);
        }
    }

    protected void doRequestAppConfig(String applicationName, final boolean forceUpdate, final OverviewLinkIDResponder callback) {
        // A cached config for the name answers at once; otherwise a new LinkIDApplication carrying
        // only the name is sent to the service.
        if (!forceUpdate && linkIDApplications.get(applicationName) != null && linkIDApplications.get(applicationName).getConfiguration() != null)
            callback.onSuccesfullConfigRequest(linkIDApplications.get(applicationName).getConfiguration());
        else {
            Intent intent = new Intent(getActivity(), LinkIDService.class);
            intent.setAction(LinkIDService.ACTION_REQUEST_APP_CONFIGURATION);
            intent.putExtra(LinkIDService.EXTRA_APPLICATION, new LinkIDApplication(applicationName));
            intent.putExtra(LinkIDService.EXTRA_CALLBACK, callback);
            getActivity().startService(intent);
        }
    }

    /**
     * Registration always goes to the service and always targets the main application from
     * RedButtonConfig.
     */
    protected void doRegistration(LinkIDUser user, final OverviewLinkIDResponder callback) {
        Intent intent = new Intent(getActivity(), LinkIDService.class);
        intent.setAction(LinkIDService.ACTION_REGISTER);
        intent.putExtra(LinkIDService.EXTRA_APPLICATION, new LinkIDApplication(RedButtonConfig.getInstance().getRedButtonLinkIDName()));
        intent.putExtra(LinkIDService.EXTRA_USER, user);
        intent.putExtra(LinkIDService.EXTRA_CALLBACK, callback);
        getActivity().startService(intent);
    }

    protected void doGetSubscriptions(String applicationName, LinkIDUser user, boolean forceUpdate, final OverviewLinkIDResponder callback) {
        // An empty cached subscription list counts as missing and is fetched again, like a null
        // one.
        if (!forceUpdate && user.getSubscriptions() != null && user.getSubscriptions().size() != 0)
            callback.onSuccesfullSubscriptions(user.getSubscriptions());
        else {
            Intent intent = new Intent(getActivity(), LinkIDService.class);
            intent.setAction(LinkIDService.ACTION_GET_SUBSCRIPTIONS);
            intent.putExtra(LinkIDService.EXTRA_APPLICATION, new LinkIDApplication(applicationName));
            intent.putExtra(LinkIDService.EXTRA_USER, user);
            intent.putExtra(LinkIDService.EXTRA_CALLBACK, callback);
            getActivity().startService(intent);
        }
    }

    /**
     * Sent straight to the service with no cache check.
     */
    protected void doRequestAUA(String applicationName, LinkIDUser user, final OverviewLinkIDResponder callback) {
        Intent intent = new Intent(getActivity(), LinkIDService.class);
        intent.setAction(LinkIDService.ACTION_GET_AUA);
        intent.putExtra(LinkIDService.EXTRA_APPLICATION, new LinkIDApplication(applicationName));
        intent.putExtra(LinkIDService.EXTRA_USER, user);
        intent.putExtra(LinkIDService.EXTRA_CALLBACK, callback);
        getActivity().startService(intent);
    }

    /**
     * Sent straight to the service with no cache check.
     */
    protected void doRequestGUA(String applicationName, LinkIDUser user, final OverviewLinkIDResponder callback) {
        Intent intent = new Intent(getActivity(), LinkIDService.class);
        intent.setAction(LinkIDService.ACTION_GET_GUA);
        intent.putExtra(LinkIDService.EXTRA_APPLICATION, new LinkIDApplication(applicationName));
        intent.putExtra(LinkIDService.EXTRA_USER, user);
        intent.putExtra(LinkIDService.EXTRA_CALLBACK, callback);
        getActivity().startService(intent);
    }

    /** Fragment handling methods **/

    public void showLoginFragment() {
        Log.d(TAG, "show login");
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        LoginFragment loginFragment = new LoginFragment();
        loginFragment.setTargetFragment(this, 0);

        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.overview_layout, loginFragment);
        ft.addToBackStack("login");
        ft.commit();
    }

    public void showRegistrationFragment() {
        Log.d(TAG, "show registration");
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        RegistrationFragment registrationFragment = new RegistrationFragment();
        registrationFragment.setTargetFragment(this, 0);

        ft.replace(R.id.overview_layout, registrationFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack("registration");
        ft.commit();
    }

    /**
     * askToComplete tells the profile screen it was opened because the server wants more
     * attributes confirmed, rather than from the menu.
     */
    public void showProfileFragment(LinkIDApplication application, LinkIDUser user, boolean askToComplete) {
        Log.d(TAG, "show profile");
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        AttributeFragment fragment = new AttributeFragment();
        fragment.setTargetFragment(this, 0);
        Bundle arguments = new Bundle();
        arguments.putSerializable(AttributeFragment.ARGUMENT_APPLICATION, application);
        arguments.putSerializable(AttributeFragment.ARGUMENT_USER, user);
        arguments.putBoolean(AttributeFragment.ARGUMENT_ASK_TO_COMPLETE, askToComplete);

        fragment.setArguments(arguments);

        ft.replace(R.id.overview_layout, fragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack("profile");
        ft.commit();
    }

    /**
     * A null user is passed by onRegister for a blank account form; the back-stack entry is named
     * "profile", like the profile screen.
     */
    public void showCreateFragment(LinkIDUser user) {
        Log.d(TAG, "show create user fragment");
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        CreateFragment fragment = new CreateFragment();
        fragment.setTargetFragment(this, 0);
        Bundle arguments = new Bundle();
        arguments.putSerializable(CreateFragment.ARGUMENT_USER, user);

        fragment.setArguments(arguments);

        ft.replace(R.id.overview_layout, fragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack("profile");
        ft.commit();
    }

    /**
     * Requires a cached assertion for the promotion's application; without one an error dialog is
     * shown and nothing is opened.
     */
    public void showPromotionDetails(Promotion promotion) {
        Log.d(TAG, "show promotion details");
        LinkIDApplication application = linkIDApplications.get(promotion.getLinkIDApplication());
        if (application == null || application.getAuthAssertion() == null) {
            Log.e(TAG, "missing assertion");
            DefaultDialogs.getInstance().showErrorDialog(R.string.general_error, getFragmentManager());
        } else {
            URL url = promotion.getApplicationURL();

            // The promotion URL becomes the intent data, and the name and assertion go along as
            // extras for the details activity.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()),
                                       getActivity(), PromotionDetailsActivity.class);
            intent.putExtra("promotion.name", promotion.getName());
            intent.putExtra("promotion.assertion", application.getAuthAssertion());

            startActivity(intent);
        }
    }

    public void showPrivacyFragment(LinkIDUser user, List<LinkIDApplication> applications) {
        Log.d(TAG, "show create user fragment");
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        PrivacyListFragment fragment = new PrivacyListFragment();
        fragment.setTargetFragment(this, 0);
        Bundle arguments = new Bundle();
        arguments.putSerializable(PrivacyListFragment.ARGUMENT_USER, user);
        // The list is copied into a fresh ArrayList so the arguments hold a snapshot that does not
        // change with the caller's list.
        arguments.putSerializable(PrivacyListFragment.ARGUMENT_APPLICATIONS, new ArrayList<LinkIDApplication>(applications));

        fragment.setArguments(arguments);

        ft.replace(R.id.overview_layout, fragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack("subscriptions");
        ft.commit();
    }

    public void showIdentityFragment(LinkIDApplication application, LinkIDUser user) {
        Log.d(TAG, "show profile");
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        IdentityFragment fragment = new IdentityFragment();
        fragment.setTargetFragment(this, 0);
        Bundle arguments = new Bundle();
        arguments.putSerializable(IdentityFragment.ARGUMENT_APPLICATION, application);
        arguments.putSerializable(IdentityFragment.ARGUMENT_USER, user);

        fragment.setArguments(arguments);

        ft.replace(R.id.overview_layout, fragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack("identity");
        ft.commit();
    }

    /**
     * Uses the external cache directory when external storage is mounted or not removable, and the
     * internal cache otherwise, then appends uniqueName as a subpath.
     */
    public static File getCacheDir(Context context, String uniqueName) {
        final String cachePath = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()
                ? context.getExternalCacheDir().getPath() : context.getCacheDir().getPath();

        return new File(cachePath + File.separator + uniqueName);
    }

    /**
     * Callback methods for fragment communication implementation
     */

    protected void updateAssertion(String applicationName, String assertion) {
        if (linkIDApplications.get(applicationName) == null) {
            linkIDApplications.put(applicationName, new LinkIDApplication(applicationName));
        }
        if (assertion != null && !assertion.equals(linkIDApplications.get(applicationName).getAuthAssertion())) {
            linkIDApplications.get(applicationName).setAuthAssertion(assertion);
            // The expiry is now plus the configured lifetime in seconds, done in long arithmetic
            // through 1000L so large values cannot overflow int; a lifetime of 3600 expires the
            // assertion one hour from now.
            Date expirationDate = new Date(new Date().getTime() + RedButtonConfig.getInstance().getAuthenticationExpirationTime() * 1000L);
            linkIDApplications.get(applicationName).setAssertionExpirationTime(expirationDate);
        }
    }

    protected void updateIdentity(LinkIDUser user, Map<String, List<Map<String, Object>>> attributes) {
        // Stored on the user object itself, which is where doRequestIdentity looks for a cached
        // identity.
        user.setIdentity(attributes);
    }

    protected void updateSubscriptions(LinkIDUser user, List<PublicApplicationConfiguration> subscriptions) {
        // Stored on the user object, where doGetSubscriptions looks for a cached list.
        user.setSubscriptions(subscriptions);
    }

    /**
     * Creates the entry if needed and replaces any config already on it.
     */
    protected void updateApplicationConfig(String applicationName, PublicApplicationConfiguration configuration) {
        if (linkIDApplications.get(applicationName) == null)
            linkIDApplications.put(applicationName, new LinkIDApplication(applicationName));
        linkIDApplications.get(applicationName).setConfiguration(configuration);
    }

    /**
     * Adds the name of every attribute in every group of the config to the application's confirmed
     * set, creating the entry and the set if missing; names already present are kept only once.
     */
    protected void confirmAllAttributes(String applicationName, PublicApplicationConfiguration configuration) {
        if (linkIDApplications.get(applicationName) == null)
            linkIDApplications.put(applicationName, new LinkIDApplication(applicationName));
        LinkIDApplication application = linkIDApplications.get(applicationName);
        if (application.getUserConfirmedAttributes() == null)
            application.setUserConfirmedAttributes(new HashSet<String>());
        for (ApplicationAttributeGroup group : configuration.getGroups())
            for (PublicApplicationAttribute attribute : group.getAttributes())
                application.getUserConfirmedAttributes().add(attribute.getName());
    }

    /**
     * Only shows an error dialog when there is no active network or it is neither connected nor
     * connecting; it does not stop later requests.
     */
    protected void testConnectivity() {
        // check connection
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnectedOrConnecting())
            DefaultDialogs.getInstance().showErrorDialog(R.string.general_error_noconnection, getFragmentManager());
    }

    /**
     * Callback implementation
     */
    @Override
    public void onLogin(final LinkIDUser user, final boolean storeUser) {
        // Authentication is forced, so a cached assertion is ignored and credentials are always
        // checked against the server.
        Log.d(TAG, "received login callback with user: " + user.getUserName());
        this.user = user;

        isUserLoggingIn = true;

        DefaultDialogs.getInstance().showProgressDialog(R.string.general_logging_in, getFragmentManager());
        doAuthentication(RedButtonConfig.getInstance().getRedButtonLinkIDName(), user, true, new OverviewLinkIDResponder() {
            @Override
            public void onSuccesfullAuthentication(String userId, String assertion) {
                updateAssertion(RedButtonConfig.getInstance().getRedButtonLinkIDName(), assertion);

                isUserLoggingIn = false;
                isUserLoggedIn = true;
                if (storeUser)
                    storeCredentials(user);
                updateMenuVisibility();

                doRequestIdentity(RedButtonConfig.getInstance().getRedButtonLinkIDName(), user, true, new OverviewLinkIDResponder() {
                    @Override
                    public void onSuccesfullIdentityRequest(Map<String, List<Map<String, Object>>> attributes) {
                        updateIdentity(user, attributes);
                        if (selectedPromotion != null) {
                            DefaultDialogs.getInstance().dismiss();
                            onPromotionSelected(selectedPromotion);
                        } else
                            // already logged in, reset schedule
                            updatePromotions(true);
                    }
                });
            }

            @Override
            public void onIdentityConfirmationExplicit() {
                if (storeUser)
                    storeCredentials(user);
                updateMenuVisibility();

                doRequestIdentity(RedButtonConfig.getInstance().getRedButtonLinkIDName(), user, true, new OverviewLinkIDResponder() {
                    @Override
                    public void onSuccesfullIdentityRequest(Map<String, List<Map<String, Object>>> attributes) {
                        updateIdentity(user, attributes);
                        doRequestAppConfig(RedButtonConfig.getInstance().getRedButtonLinkIDName(), false, new OverviewLinkIDResponder() {
                            @Override
                            public void onSuccesfullConfigRequest(PublicApplicationConfiguration configuration) {
                                DefaultDialogs.getInstance().dismiss();
                                updateApplicationConfig(RedButtonConfig.getInstance().getRedButtonLinkIDName(), configuration);
                                showProfileFragment(linkIDApplications.get(RedButtonConfig.getInstance().getRedButtonLinkIDName()), user, true);
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public void onRegister() {
        Log.d(TAG, "received registration callback");
        // Opens a blank create-account form.
        showCreateFragment(null);
    }

    @Override
    public void onProfileUpdate(LinkIDUser updatedUser) {
        Log.d(TAG, "Profile editing done");
        // profile has been updated for this application, retry the selected promotion
        if (updatedUser != null && !updatedUser.equals(user)) {
            user = updatedUser;
            if (isUserLoggingIn)
                onLogin(updatedUser, true);
            else if (selectedPromotion != null)
                onPromotionSelected(selectedPromotion);
            else {
                // already logged in, refetch schedule
                isUserLoggingIn = true;
                DefaultDialogs.getInstance().showProgressDialog(R.string.profile_update, true, getFragmentManager());
                doAuthentication(RedButtonConfig.getInstance().getRedButtonLinkIDName(), updatedUser, true, new OverviewLinkIDResponder() {
                    @Override
                    public void onSuccesfullAuthentication(String userId, String assertion) {
                        updateAssertion(RedButtonConfig.getInstance().getRedButtonLinkIDName(), assertion);

                        isUserLoggingIn = false;
                        isUserLoggedIn = true;
                        DefaultDialogs.getInstance().dismiss();
                        updatePromotions(true);
                    }
                });
            }
        }
        else
            DefaultDialogs.getInstance().dismiss();
    }

    @Override
    public void onCreateUser(final LinkIDUser newUser, final boolean storeUser) {
        Log.d(TAG, "User credentials entered for a new account");

        // do 'magic' to create the user and set the new user to be the new active user
        DefaultDialogs.getInstance().showProgressDialog(R.string.general_creating_user, getFragmentManager());
        doRegistration(newUser, new OverviewLinkIDResponder() {
            @Override
            public void onSuccesfullRegistration(String userId, String assertion) {
                updateAssertion(RedButtonConfig.getInstance().getRedButtonLinkIDName(), assertion);

                isUserLoggedIn = true;
                isUserLoggingIn = false;
                user = newUser;
                if (storeUser)
                    storeCredentials(newUser);
                updateMenuVisibility();
                DefaultDialogs.getInstance().dismiss();

                // refresh the promotionlist having a different set of available promotions
                schedule = null;
                if (selectedPromotion != null)
                    onPromotionSelected(selectedPromotion);
                else
                    updatePromotions(true);
            }

            @Override
            public void onIdentityConfirmationExplicit() {
                // attributes were given but another AUA has to be accepted...
                isUserLoggedIn = false;
                isUserLoggingIn = true;
                doRequestAppConfig(RedButtonConfig.getInstance().getRedButtonLinkIDName(), false, new OverviewLinkIDResponder() {
                    @Override
                    public void onSuccesfullConfigRequest(PublicApplicationConfiguration configuration) {
                        updateApplicationConfig(RedButtonConfig.getInstance().getRedButtonLinkIDName(), configuration);
                        // The identity is not forced here, so an identity already cached on
                        // newUser is reused.
                        doRequestIdentity(RedButtonConfig.getInstance().getRedButtonLinkIDName(), newUser, false, new OverviewLinkIDResponder() {
                            @Override
                        public void onSuccesfullIdentityRequest(Map<String, List<Map<String, Object>>> attributes) {
                            updateIdentity(newUser, attributes);
                            DefaultDialogs.getInstance().dismiss();
                            showProfileFragment(linkIDApplications.get(RedButtonConfig.getInstance().getRedButtonLinkIDName()), newUser, true);
                        }
                    });
                }
            });
            }

            @Override
            public void onAlreadyExistingUser() {
                // show an error to the user, we can't create a user that already exists
                DefaultDialogs.getInstance().dismiss();
                DefaultDialogs.getInstance().showErrorDialog(R.string.general_error_user_exists, getFragmentManager());
            }
        });
    }

    @Override
    public void promotionIdentitySelected(String linkIDApplicationName) {
    }

    @Override
    public LinkIDApplication getLinkIDApplicationFor(String selectedPromotionIdentity) {
        return linkIDApplications.get(selectedPromotionIdentity);
    }

    @Override
    public void onIdentityUpdate(final LinkIDApplication application) {
        if (application != null && !application.equals(linkIDApplications.get(application.getName()))) {
            DefaultDialogs.getInstance().showProgressDialog(R.string.identity_update, getFragmentManager());

            // handle identity update
            doAuthentication(application, user, true, new OverviewLinkIDResponder() {
                @Override
                public void onSuccesfullAuthentication(String userId, String assertion) {
                    // on success, just update, no other action required
                    DefaultDialogs.getInstance().dismiss();
                    // The edited object replaces the cache entry before updateAssertion, so the
                    // assertion and expiry are written onto the new object.
                    linkIDApplications.put(application.getName(), application);
                    updateAssertion(application.getName(), assertion);
                }

                @Override
                public void onIdentityConfirmationExplicit() {
                    DefaultDialogs.getInstance().dismiss();
                    // (re)show the profile fragment
                    Log.e(TAG, "Trying to update identity confirmation, but got 'identity required' message back from server");
                    showProfileFragment(application, user, true);
                }
            });
        }
    }

    /**
     * Holds a tile's image view and, in content, the promotion name whose image it was last loaded
     * with.
     */
    private static class ViewHolder {
        public ImageView imageView;
        public Object    content;
    }
}
