/*
 * Collects a user name and password and reports them to the target fragment as a new LinkIDUser,
 * or forwards a request to register instead. The login button, the register button and the done
 * action on the password field all pop the back stack and then call the callback. The two buttons
 * first hide the keyboard when an activity is attached. A recovery link opens a dialog that sends
 * a typed email address to LinkIDService. That dialog passes a responder which turns the service's
 * outcome into a message dialog.
 */
package net.prinono.redbutton.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.github.sgdesmet.androidutils.dialogs.DefaultDialogs;

import net.prinono.redbutton.R;
import net.prinono.redbutton.data.linkid.LinkIDUser;
import net.prinono.redbutton.data.linkid.auth.AuthenticationResult;
import net.prinono.redbutton.data.linkid.config.ApplicationConfigurationResult;
import net.prinono.redbutton.service.handlers.AbstractLinkIDResponder;
import net.prinono.redbutton.service.linkid.LinkIDService;

/**
 * Login view
 * 
 * The target fragment must implement the
 * {@link LoginFragment.LoginCallback} interface to handle interaction events.
 */
public class LoginFragment extends AbstractRedbuttonFragment {

	private static final String TAG = LoginFragment.class.getSimpleName();

	LoginCallback callback;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "Fragment created");
        // Throws ClassCastException if the target fragment does not implement LoginCallback.
        callback = (LoginCallback) getTargetFragment();
    }

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // Sets the action bar title from the activity once it has been created.
        getSherlockActivity().getSupportActionBar().setTitle(R.string.login_login);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView called");
		View loginView = inflater.inflate(R.layout.login, container, false);

		// The fields are final so the listeners below read their text at the moment the event
		// fires, not when the view is built.
		final EditText usernameText = (EditText) loginView.findViewById(R.id.login_username);
		final EditText passwordText = (EditText) loginView.findViewById(R.id.login_password);

		// log in when the done action is triggered on the password field
		passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
				// Only the done action logs in; any other editor action does nothing here.
				if (actionId == EditorInfo.IME_ACTION_DONE) {

					getFragmentManager().popBackStackImmediate();
					// storeUser is always true from here, and the fields are passed as typed, empty
					// strings included.
					callback.onLogin(new LinkIDUser(usernameText.getText().toString(), passwordText.getText().toString()), true);
				}
				// Returning false leaves the action unconsumed, so the editor's default handling
				// still runs.
				return false;
			}

		});

		Button login = (Button) loginView.findViewById(R.id.login_login);
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
                // Without an attached activity the keyboard is not hidden, but the back stack is
                // still popped and the callback still runs.
                if (getActivity() != null) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(usernameText.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);
                }

				// Pops this fragment before reporting, the same order as the done action on the
				// password field.
				getFragmentManager().popBackStackImmediate();
                callback.onLogin(new LinkIDUser(usernameText.getText().toString(),
                        passwordText.getText().toString()), true);
			}
		});

		Button register = (Button) loginView.findViewById(R.id.login_register);
		register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
                if (getActivity() != null) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(usernameText.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);
                }

				// Same order as login, but no user is built; the target only learns that
				// registration was asked for.
				getFragmentManager().popBackStackImmediate();
				callback.onRegister();
			}
		});

        TextView recovery = (TextView) loginView.findViewById(R.id.login_recovery);
        recovery.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Shown through the activity's support fragment manager under the tag "recovery",
                // not through this fragment's own manager.
                new RecoveryDialogFragment().show(getActivity().getSupportFragmentManager(), "recovery");
            }
        });

		return loginView;
	}

    /**
     * Both login paths in this class pass true for storeUser.
     */
    public interface LoginCallback {
        public void onLogin(LinkIDUser user, boolean storeUser);

        public void onRegister();

    }

    /**
     * Retained across configuration changes so the dialog and its typed email survive;
     * onDestroyView keeps it from closing then. Public and static, so the system can also create
     * it anew when it restores the screen.
     */
    public static class RecoveryDialogFragment extends SherlockDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Retention is turned on here each time the dialog is created, which onDestroyView
            // then checks.
            setRetainInstance(true);
            final EditText input = new EditText(getActivity());
            // Requests an email-style keyboard for the single input field.
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(true).setTitle(R.string.login_recovery_title).setMessage(R.string.login_recovery_email)
                    .setView(input).setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The dialog is dismissed before the recovery service is started, so
                            // the answer is shown through the activity's fragment manager.
                            final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            // The fragment manager is read before dismiss, so the responder keeps
                            // a reference to use for its dialogs.
                            dismiss();
                            // Starts a recovery request whose user has a null name and password
                            // and the typed text as its third constructor argument, with no check
                            // for empty input.
                            Intent mServiceIntent = new Intent(getActivity(), LinkIDService.class);
                            mServiceIntent.setAction(LinkIDService.ACTION_START_RECOVERY);
                            mServiceIntent.putExtra(LinkIDService.EXTRA_USER, new LinkIDUser(null, null, input.getText()
                                    .toString()));
                            mServiceIntent.putExtra(LinkIDService.EXTRA_CALLBACK,
                                    new AbstractLinkIDResponder(new Handler()) {

                                        // The authentication, identity, subscription,
                                        // registration, unsubscribe and configuration callbacks
                                        // are empty here; only onRecoveryStarted and the error
                                        // callbacks show anything.
                                        @Override
                                        public void onGUAReceived(AuthenticationResult authenticationResult,
                                                AuthenticationResult gua) {
                                        }

                                        @Override
                                        public void onAUAReceived(AuthenticationResult authenticationResult,
                                                AuthenticationResult aua) {
                                        }

                                        @Override
                                        public void onIdentityReceived(AuthenticationResult authenticationResult,
                                                AuthenticationResult identityResult) {
                                        }

                                        @Override
                                        protected void onGetSubscriptions(AuthenticationResult result) {
                                        }

                                        @Override
                                        protected void onRecoveryStarted() {
                                            // Success is shown through the same helper as the
                                            // errors, with the "recovery sent" message.
                                            DefaultDialogs.getInstance().showErrorDialog(R.string.login_recovery_sent, fragmentManager);
                                        }

                                        @Override
                                        public void onAuthenticate(AuthenticationResult result) {
                                        }

                                        @Override
                                        protected void onUnsubscribe(AuthenticationResult result) {
                                        }

                                        @Override
                                        public void onRegister(AuthenticationResult authenticationResult) {
                                        }

                                        @Override
                                        protected void onGetAppConfiguration(ApplicationConfigurationResult result) {
                                        }

                                        @Override
                                        public void onMissingCredentialsError(String message) {
                                            // A missing-credentials reply becomes the "email
                                            // needed" message.
                                            DefaultDialogs.getInstance().showErrorDialog(
                                                    R.string.general_error_email_needed, fragmentManager);
                                        }

                                        @Override
                                        public void onConnectionError(String message) {
                                            // Connection errors and server errors show the same
                                            // server error message.
                                            DefaultDialogs.getInstance().showErrorDialog(R.string.general_error_server,
                                                    fragmentManager);
                                        }

                                        @Override
                                        public void onServerError(String message) {
                                            DefaultDialogs.getInstance().showErrorDialog(R.string.general_error_server,
                                                    fragmentManager);
                                        }

                                        @Override
                                        public void onVersionError(String message) {
                                            // A version error gets its own message; any other
                                            // error falls back to the general error message.
                                            DefaultDialogs.getInstance().showErrorDialog(R.string.general_error_version,
                                                    fragmentManager);
                                        }

                                        @Override
                                        public void onOtherError(String message) {
                                            DefaultDialogs.getInstance().showErrorDialog(R.string.general_error, fragmentManager);
                                        }

                                    });
                            // The service runs the request, and its results arrive through the
                            // responder passed in EXTRA_CALLBACK.
                            getActivity().startService(mServiceIntent);
                        }
                    }).setCancelable(true);
            // Both the builder and the DialogFragment are made cancelable, so back or an outside
            // touch closes the dialog without sending anything.
            setCancelable(true);
            return builder.create();
        }

        @Override
        public void onDestroyView() {
            // The dismiss message is cleared only when a dialog exists and retention is on.
            if (getDialog() != null && getRetainInstance()) {
                getDialog().setDismissMessage(null);
            }
            super.onDestroyView();
        }
    }

}
