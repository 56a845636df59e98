/*
 * Base fragment for the app's screens. It turns on the action bar up arrow and pops the back stack
 * when home is pressed. It also supplies two responder inner classes that convert asynchronous
 * scheduler and linkID results into overridable success hooks, error dialogs and silent ACRA
 * reports. Both responders create a Handler in their constructor, so they must be built on a
 * thread with a Looper. Dialogs are shown only while a fragment manager or a valid activity
 * exists, because callbacks can arrive after the fragment has detached.
 */
package net.prinono.redbutton.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.github.sgdesmet.androidutils.dialogs.DefaultDialogs;
import com.github.sgdesmet.androidutils.util.AndroidUtils;

import java.util.List;
import java.util.Map;

import net.prinono.redbutton.R;
import net.prinono.redbutton.data.linkid.auth.AuthenticationResult;
import net.prinono.redbutton.data.linkid.config.ApplicationConfigurationResult;
import net.prinono.redbutton.data.scheduler.Schedule;
import net.prinono.redbutton.service.handlers.AbstractLinkIDResponder;
import net.prinono.redbutton.service.handlers.AbstractSchedulerResponder;
import net.prinono.safeonline.sdk.api.ws.auth.AuthenticationStep;
import net.prinono.safeonline.sdk.api.ws.config.PublicApplicationConfiguration;

import org.acra.ACRA;

public abstract class AbstractRedbuttonFragment extends SherlockFragment {

    SherlockDialogFragment alertDialogFragment;
    SherlockDialogFragment progressDialogFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shows the up arrow on the host's action bar. Its clicks arrive as android.R.id.home in
        // onOptionsItemSelected below.
        getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Needed so this fragment takes part in the options menu and receives
        // onOptionsItemSelected, including the home item.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        case android.R.id.home:
            // getFragmentManager returns null when the fragment is not attached, so the pop is
            // skipped then.
            if (getFragmentManager() != null) {
                getFragmentManager().popBackStackImmediate();

            }
            // Returns true even when nothing was popped, so the home item is always consumed here
            // and never passed on.
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Default scheduler callbacks. The two result callbacks do nothing, and each error callback
     * logs, may report to ACRA and shows a dialog chosen by the error kind. Subclasses override
     * the result callbacks they need.
     */
    protected class SchedulerResponder extends AbstractSchedulerResponder {
        private final String TAG = SchedulerResponder.class.getName();

        public SchedulerResponder() {
            // new Handler() binds to the Looper of the thread running this constructor. Build the
            // responder on a thread that has one, normally the UI thread, or the constructor
            // throws.
            super(new Handler());
        }

        @Override
        public void onScheduleResult(Schedule schedule) {
            // do nothing
        }

        @Override
        public void onImageResult(String promotion, Bitmap imageData) {
            // do nothing
        }

        @Override
        public void onServerError(String error) {
            Log.e(TAG, "Server error from Scheduler (" + error + ")");

            // Server errors are reported to ACRA only while an activity exists and the device has
            // a connection.
            if (getActivity() != null && AndroidUtils.hasConnection(getActivity().getApplicationContext())) {
                ACRA.getErrorReporter().handleSilentException(new Exception(error));
            }

            // Scheduler dialogs are guarded by a non-null fragment manager, whereas the linkID
            // responder checks AndroidUtils.isActivityValid instead.
            if (getFragmentManager() != null) {
                DefaultDialogs.getInstance().showErrorDialog(R.string.general_error_server, getFragmentManager());
            }
        }

        @Override
        public void onConnectionError(String error) {
            // Connection errors are never sent to ACRA; they are only logged and shown with the
            // generic server message.
            Log.e(TAG, "Connection error from Scheduler (" + error + ")");

            if (getFragmentManager() != null) {
                DefaultDialogs.getInstance().showErrorDialog(R.string.general_error_server, getFragmentManager());
            }
        }

        @Override
        public void onVersionError(String error) {
            Log.e(TAG, "Version error from Scheduler (" + error + ")");

            if (getFragmentManager() != null) {
                DefaultDialogs.getInstance().showErrorDialog(R.string.general_error_version, getFragmentManager());
            }
        }

        @Override
        public void onReservationError(String error) {
            Log.e(TAG, "Reservation error from Scheduler (" + error + ")");

            // Reservation and channel errors are reported to ACRA unconditionally, with no
            // activity or connection check, before the dialog guard.
            ACRA.getErrorReporter().handleSilentException(new Exception(error));
            if (getFragmentManager() != null) {

                DefaultDialogs.getInstance().showErrorDialog(R.string.general_error_promotion, getFragmentManager());
            }

        }

        @Override
        public void onChannelError(String error) {
            Log.e(TAG, "Channel error from Scheduler (" + error + ")");

            ACRA.getErrorReporter().handleSilentException(new Exception(error));
            if (getFragmentManager() != null) {

                DefaultDialogs.getInstance().showErrorDialog(R.string.general_error_channel, getFragmentManager());
            }
        }

        @Override
        public void onOtherError(String error) {

            Log.e(TAG, "Unknown error from Scheduler (" + error + ")");

            // Unknown errors follow the same rule as server errors: they are reported only when
            // online, and the dialog uses the generic R.string.general_error.
            if (getActivity() != null && AndroidUtils.hasConnection(getActivity().getApplicationContext())) {
                ACRA.getErrorReporter().handleSilentException(new Exception(error));
            }

            if (getFragmentManager() != null) {
                DefaultDialogs.getInstance().showErrorDialog(R.string.general_error, getFragmentManager());
            }
        }

    }

    /**
     * Dispatches linkID responses by status to hooks. Success hooks are empty for subclasses to
     * override, while failure paths log and show a dialog, and unexpected statuses are also
     * reported to ACRA. Only the first entry of a result's next-step list is ever examined.
     */
    public class OverviewLinkIDResponder extends AbstractLinkIDResponder {

        private final String TAG = OverviewLinkIDResponder.class.getName();

        public OverviewLinkIDResponder() {
            super(new Handler());
        }

        /**
         * Registration dispatch: SUCCESS with a non-null assertion goes to
         * onSuccesfullRegistration. Otherwise the first next step decides; for example, steps
         * [IDENTITY_CONFIRMATION_EXPLICIT] call onIdentityConfirmationExplicit. Unlike
         * onAuthenticate, IDENTITY_CONFIRMATION_IMPLICIT here goes to onAuthNotFinalized.
         */
        @Override
        public void onRegister(AuthenticationResult authResult) {
            switch (authResult.getStatus()) {
            case SUBJECT_ALREADY_EXISTS:
                onAlreadyExistingUser();
                break;

            case INVALID_CREDENTIALS:
                onInvalidEmail();
                break;

            case SUCCESS: {
                if (authResult.getB64Assertion() != null) {
                    Log.d(TAG, "Registration success");
                    onSuccesfullRegistration(authResult.getUserId(), authResult.getB64Assertion());
                } else {
                    Log.d(TAG, "Registration needs more steps");
                    // The return after onMissingAssertion skips the get(0) below, which would
                    // throw on an empty list.
                    if (authResult.getNextSteps().size() == 0) {
                        onMissingAssertion(authResult);
                        return;
                    }
                    AuthenticationStep nextStep = authResult.getNextSteps().get(0);
                    if (nextStep == AuthenticationStep.IDENTITY_CONFIRMATION_EXPLICIT) {
                        onIdentityConfirmationExplicit();
                    } else {
                        onAuthNotFinalized(nextStep);
                    }
                }
                break;
            }

            // Every status not named above, including any failure code, is treated as unexpected,
            // so it is reported to ACRA and gets a response-error dialog.
            default: {
                onUnexpectedStatusCode(authResult);
                break;
            }
            }
        }

        /**
         * Same success logic as onRegister, but IDENTITY_CONFIRMATION_IMPLICIT has its own hook.
         * It also handles SUBJECT_NOT_FOUND and AUTHENTICATION_FAILED itself rather than treating
         * them as unexpected.
         */
        @Override
        public void onAuthenticate(AuthenticationResult authResult) {

            switch (authResult.getStatus()) {

            case SUCCESS: {
                if (authResult.getB64Assertion() != null) {
                    Log.d(TAG, "Authentication success");
                    onSuccesfullAuthentication(authResult.getUserId(), authResult.getB64Assertion());
                } else {
                    Log.d(TAG, "Authentication needs more steps: " + authResult.getNextSteps());
                    if (authResult.getNextSteps().size() == 0) {
                        onMissingAssertion(authResult);
                        return;
                    }
                    AuthenticationStep nextStep = authResult.getNextSteps().get(0);
                    if (nextStep == AuthenticationStep.IDENTITY_CONFIRMATION_EXPLICIT) {
                        onIdentityConfirmationExplicit();
                    } else if (nextStep == AuthenticationStep.IDENTITY_CONFIRMATION_IMPLICIT) {
                        onIdentityConfirmationImplicit();
                    } else {
                        onAuthNotFinalized(nextStep);
                    }
                }
                break;

            }
            // SUBJECT_NOT_FOUND shows a user-not-found dialog directly and is not reported to
            // ACRA.
            case SUBJECT_NOT_FOUND:
                if (AndroidUtils.isActivityValid(getActivity())) {
                    DefaultDialogs.getInstance().showErrorDialog(R.string.general_error_user_not_found, getFragmentManager());
                }
                break;
            case AUTHENTICATION_FAILED:
                onAuthenticationFailed();
                break;

            default: {
                onUnexpectedStatusCode(authResult);
                break;
            }
            }

        }

        @Override
        protected void onRecoveryStarted() {
        }

        @Override
        protected void onGetAppConfiguration(ApplicationConfigurationResult result) {
            // Only SUCCESS reaches onSuccesfullConfigRequest. Any other status goes to the
            // ApplicationConfigurationResult overload of onUnexpectedStatusCode.
            switch (result.getStatus()) {

            case SUCCESS: {
                onSuccesfullConfigRequest(result.getPublicApplicationConfiguration());
                break;
            }

            default: {
                onUnexpectedStatusCode(result);
                break;
            }

            }

        }

        @Override
        protected void onGetSubscriptions(AuthenticationResult result) {
            switch (result.getStatus()) {

            case SUCCESS: {
                // Success here is judged by a non-null subscription list, not by an assertion. A
                // null list falls back to the same next-step handling as registration.
                if (result.getSubscriptions() != null) {
                    Log.d(TAG, "get subscriptions success");
                    onSuccesfullSubscriptions(result.getSubscriptions());
                } else {
                    Log.d(TAG, "Authentication needs more steps: " + result.getNextSteps());
                    if (result.getNextSteps().size() == 0) {
                        onMissingAssertion(result);
                        return;
                    }
                    AuthenticationStep nextStep = result.getNextSteps().get(0);
                    if (nextStep == AuthenticationStep.IDENTITY_CONFIRMATION_EXPLICIT) {
                        onIdentityConfirmationExplicit();
                    } else {
                        onAuthNotFinalized(nextStep);
                    }
                }
                break;

            }
            case SUBJECT_NOT_FOUND:
                if (AndroidUtils.isActivityValid(getActivity())) {
                    DefaultDialogs.getInstance().showErrorDialog(R.string.general_error_user_not_found, getFragmentManager());
                }
                break;

            default: {
                onUnexpectedStatusCode(result);
                break;
            }
            }

        }

        @Override
        protected void onUnsubscribe(AuthenticationResult authResult) {
        }

        @Override
        public void onIdentityReceived(AuthenticationResult authenticationResult, AuthenticationResult identityResult) {
            // The outer status is checked first, and the identity result is examined only when
            // authentication succeeded.
            switch (authenticationResult.getStatus()) {
            case SUCCESS:
                // Both inner branches return, which is what stops the outer SUCCESS case from
                // falling through into SUBJECT_NOT_FOUND; a break here would not leave the outer
                // switch.
                switch (identityResult.getStatus()) {
                case SUCCESS: {
                    Log.d(TAG, "IDentity result success");
                    // The identity hook runs before the authentication hook, so a subclass already
                    // has the attributes when onSuccesfullAuthentication fires.
                    onSuccesfullIdentityRequest(identityResult.getIdentity());
                    onSuccesfullAuthentication(authenticationResult.getUserId(), authenticationResult.getB64Assertion());
                    return;
                }
                default:
                    onIdentityFailed(identityResult);
                    return;
                }
            case SUBJECT_NOT_FOUND:
                if (AndroidUtils.isActivityValid(getActivity())) {
                    DefaultDialogs.getInstance().showErrorDialog(R.string.general_error_user_not_found, getFragmentManager());
                }
                break;
            default: {
                onUnexpectedStatusCode(authenticationResult);
                break;
            }
            }
        }

        @Override
        public void onGUAReceived(AuthenticationResult authenticationResult, AuthenticationResult gua) {
            // Same two-level dispatch as onIdentityReceived: the authentication status first, then
            // the usage-agreement result, with returns preventing fall-through.
            switch (authenticationResult.getStatus()) {
            case SUCCESS:
                switch (gua.getStatus()) {
                case SUCCESS: {
                    Log.d(TAG, "gua request success");
                    onSuccesfullGUA(gua.getGlobalUsageAgreement());
                    onSuccesfullAuthentication(authenticationResult.getUserId(), authenticationResult.getB64Assertion());
                    return;
                }
                default:
                    onGUAFailed(gua);
                    return;
                }
            case SUBJECT_NOT_FOUND:
                if (AndroidUtils.isActivityValid(getActivity())) {
                    DefaultDialogs.getInstance().showErrorDialog(R.string.general_error_user_not_found, getFragmentManager());
                }
                break;
            default: {
                onUnexpectedStatusCode(authenticationResult);
                break;
            }
            }
        }

        @Override
        public void onAUAReceived(AuthenticationResult authenticationResult, AuthenticationResult aua) {
            // Same two-level dispatch as onGUAReceived, with the application usage agreement
            // passed to onSuccesfullAUA before the authentication hook.
            switch (authenticationResult.getStatus()) {
            case SUCCESS:
                switch (aua.getStatus()) {
                case SUCCESS: {
                    Log.d(TAG, "aua request success");
                    onSuccesfullAUA(aua.getApplicationUsageAgreement());
                    onSuccesfullAuthentication(authenticationResult.getUserId(), authenticationResult.getB64Assertion());
                    return;
                }
                default:
                    onAUAFailed(aua);
                    return;
                }
            case SUBJECT_NOT_FOUND:
                if (AndroidUtils.isActivityValid(getActivity())) {
                    DefaultDialogs.getInstance().showErrorDialog(R.string.general_error_user_not_found, getFragmentManager());
                }
                break;
            default: {
                onUnexpectedStatusCode(authenticationResult);
                break;
            }
            }
        }

        /**
         * Unexpected statuses are always reported to ACRA, even offline. Only the dialog depends
         * on a valid activity.
         */
        private void onUnexpectedStatusCode(AuthenticationResult authResult) {
            Log.e(TAG, "Unexpected status code received from server: " + authResult.getStatus());

            ACRA.getErrorReporter().handleSilentException(new Exception("Unexpected status code received from server: " + authResult.getStatus()));

            if (AndroidUtils.isActivityValid(getActivity())) {
                DefaultDialogs.getInstance().showErrorDialog(R.string.general_error_response, getFragmentManager());
            }
        }

        /**
         * Overload for configuration results, picked at compile time by argument type. The log,
         * the report and the dialog are identical to the AuthenticationResult version.
         */
        private void onUnexpectedStatusCode(ApplicationConfigurationResult result) {
            Log.e(TAG, "Unexpected status code received from server: " + result.getStatus());

            ACRA.getErrorReporter().handleSilentException(new Exception("Unexpected status code received from server: " + result.getStatus()));

            if (AndroidUtils.isActivityValid(getActivity())) {
                DefaultDialogs.getInstance().showErrorDialog(R.string.general_error_response, getFragmentManager());
            }
        }

        /**
         * Reached from onRegister, onAuthenticate and onGetSubscriptions whenever the first next
         * step has no dedicated hook.
         */
        private void onAuthNotFinalized(AuthenticationStep nextStep) {
            Log.e(TAG, "Registration did not finalize, missing step:" + nextStep);
            if (AndroidUtils.isActivityValid(getActivity())) {
                DefaultDialogs.getInstance().showErrorDialog(R.string.general_error_finalize, getFragmentManager());
            }
        }

        private void onMissingAssertion(AuthenticationResult result) {
            // Logs the whole result through its toString, because there is neither an assertion
            // nor a step to name.
            Log.e(TAG, "Assertion missing, and no Authentication steps received:" + result);
            if (AndroidUtils.isActivityValid(getActivity())) {
                DefaultDialogs.getInstance().showErrorDialog(R.string.general_error_response, getFragmentManager());
            }
        }

        /**
         * Failures of the secondary identity, GUA and AUA requests are only logged with status and
         * message and shown as a response error. None is reported to ACRA.
         */
        private void onIdentityFailed(AuthenticationResult identityResult) {
            Log.e(TAG, "Identity result failed: " + identityResult.getStatus() + " with message: " + identityResult.getErrorMessage());
            if (AndroidUtils.isActivityValid(getActivity())) {
                DefaultDialogs.getInstance().showErrorDialog(R.string.general_error_response, getFragmentManager());
            }

        }

        private void onGUAFailed(AuthenticationResult gua) {
            Log.e(TAG, "gua request failed: " + gua.getStatus() + " with message: " + gua.getErrorMessage());
            if (AndroidUtils.isActivityValid(getActivity())) {
                DefaultDialogs.getInstance().showErrorDialog(R.string.general_error_response, getFragmentManager());
            }

        }

        private void onAUAFailed(AuthenticationResult aua) {
            Log.e(TAG, "aua request failed: " + aua.getStatus() + " with message: " + aua.getErrorMessage());
            if (AndroidUtils.isActivityValid(getActivity())) {
                DefaultDialogs.getInstance().showErrorDialog(R.string.general_error_response, getFragmentManager());
            }

        }

        @Override
        public void onMissingCredentialsError(String error) {
            Log.e(TAG, "Linkid missing credentials error: " + error);
            // Not reported to ACRA; it only logs and shows the credentials-needed dialog.
            DefaultDialogs.getInstance().showErrorDialog(R.string.general_error_credentials_needed, getFragmentManager());
        }

        @Override
        public void onServerError(String error) {
            Log.e(TAG, "Linkid server error: " + error);
            // Server and other errors are reported only when an activity exists and a connection
            // is available, then a dialog follows if the activity is valid.
            if (getActivity() != null && AndroidUtils.hasConnection(getActivity().getApplicationContext())) {
                ACRA.getErrorReporter().handleSilentException(new Exception("Linkid server error: " + error));
            }
            if (AndroidUtils.isActivityValid(getActivity())) {
                DefaultDialogs.getInstance().showErrorDialog(R.string.general_error_server, getFragmentManager());
            }
        }

        @Override
        public void onConnectionError(String error) {
            // Connection and version errors are never reported; they only log and show a dialog.
            Log.e(TAG, "Linkid connection error: " + error);
            if (AndroidUtils.isActivityValid(getActivity())) {
                DefaultDialogs.getInstance().showErrorDialog(R.string.general_error_server, getFragmentManager());
            }
        }

        @Override
        public void onVersionError(String error) {
            Log.e(TAG, "Linkid version error: " + error);
            if (AndroidUtils.isActivityValid(getActivity())) {
                DefaultDialogs.getInstance().showErrorDialog(R.string.general_error_version, getFragmentManager());
            }
        }

        @Override
        public void onOtherError(String error) {
            Log.e(TAG, "Linkid other error: " + error);
            if (getActivity() != null && AndroidUtils.hasConnection(getActivity().getApplicationContext())) {
                ACRA.getErrorReporter().handleSilentException(new Exception("Linkid other error: " + error));
            }
            if (AndroidUtils.isActivityValid(getActivity())) {
                DefaultDialogs.getInstance().showErrorDialog(R.string.general_error, getFragmentManager());
            }
        }

        /**
         * The empty success hooks below are reached only through the dispatch methods above.
         * Subclasses override the ones their screen needs, and anything not overridden is silently
         * ignored.
         */
        public void onSuccesfullRegistration(String userId, String assertion) {
        }

        public void onSuccesfullAuthentication(String userId, String assertion) {
        }

        /**
         * Receives identityResult.getIdentity() unchanged, after identity and authentication both
         * returned SUCCESS.
         */
        public void onSuccesfullIdentityRequest(Map<String, List<Map<String, Object>>> attributes) {
        }

        public void onSuccesfullConfigRequest(PublicApplicationConfiguration configuration) {
        }

        /**
         * Called when the first next step is explicit identity confirmation, from registration,
         * authentication or subscriptions.
         */
        public void onIdentityConfirmationExplicit() {
        }

        /**
         * Reached only from onAuthenticate, which is the one dispatcher that separates implicit
         * confirmation.
         */
        public void onIdentityConfirmationImplicit() {
        }

        /**
         * Called when registration returns SUBJECT_ALREADY_EXISTS.
         */
        public void onAlreadyExistingUser() {
        }

        public void onSuccesfullSubscriptions(List<PublicApplicationConfiguration> subscriptions) {
        }

        public void onSuccesfullGUA(String globalUsageAgreement) {

        }

        public void onSuccesfullAUA(String applicationUsageAgreement) {
        }

        /**
         * Called when registration returns INVALID_CREDENTIALS. By default it shows the email
         * error dialog, and subclasses may override it.
         */
        protected void onInvalidEmail() {
            if (AndroidUtils.isActivityValid(getActivity())) {
                DefaultDialogs.getInstance().showErrorDialog(R.string.general_error_email, getFragmentManager());
            }
        }

        /**
         * Called only for AUTHENTICATION_FAILED in onAuthenticate. By default it shows the
         * incorrect-password dialog when the activity is valid.
         */
        public void onAuthenticationFailed() {
            if (AndroidUtils.isActivityValid(getActivity())) {
                DefaultDialogs.getInstance().showErrorDialog(R.string.general_error_incorrect_password, getFragmentManager());
            }
        }

    }

}
