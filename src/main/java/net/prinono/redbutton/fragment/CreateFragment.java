/*
 * Shows a registration form, pre-filled when a user is passed in the arguments, and validates it
 * when the Next button is pressed or the email field's Next action fires. Both paths hide the
 * keyboard and run validateInput. They then either show an error dialog with the returned message,
 * or pop this fragment and pass a LinkIDUser built from the typed text to the target fragment's
 * callback.
 */
package net.prinono.redbutton.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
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

import com.github.sgdesmet.androidutils.dialogs.DefaultDialogs;

import net.prinono.redbutton.R;
import net.prinono.redbutton.data.linkid.LinkIDUser;

/**
 * Collects username, password, repeated password and email. When valid, it hands a new LinkIDUser
 * to the target's CreateCallback, to be stored.
 */
public class CreateFragment extends AbstractRedbuttonFragment {

    private static final String TAG = CreateFragment.class.getSimpleName();

    /**
     * Optional argument key; when it is absent the form starts empty.
     */
    public static final String ARGUMENT_USER    = TAG + ".LinkIDUser";

    LinkIDUser        user;
    CreateCallback    callback;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.d(TAG, "Fragment created");

        // Copies the passed user so the fields can be pre-filled; with no argument the user stays
        // null and nothing is pre-filled.
        if (getArguments().get(ARGUMENT_USER) != null)
            user = new LinkIDUser( (LinkIDUser) getArguments().get(ARGUMENT_USER) );
        else
            user = null;

        // The target fragment must implement CreateCallback; a target of another type fails this
        // cast.
        callback = (CreateCallback) getTargetFragment();
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        getSherlockActivity().getSupportActionBar().setTitle(R.string.register_create);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView called");

        final View createView = inflater.inflate(R.layout.create, container, false);

        // Find fields
        final EditText usernameText = (EditText) createView.findViewById(R.id.register_username);
        final EditText passwordText = (EditText) createView.findViewById(R.id.register_password);
        final EditText passwordRepeatText = (EditText) createView.findViewById(R.id.register_repeat);
        final EditText emailText = (EditText) createView.findViewById(R.id.register_email);

        // Both password fields get the stored password, so an unchanged pre-filled form passes the
        // match check.
        if (user != null) {
            usernameText.setText(user.getUserName());
            passwordText.setText(user.getPassword());
            passwordRepeatText.setText(user.getPassword());
            emailText.setText(user.getEmail());
        }

        // Only IME_ACTION_NEXT is handled here. Returning false does not consume the action, so
        // the system's default handling still runs.
        emailText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    // Hide ime
                    if (getActivity() != null) {
                        final InputMethodManager imm = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (getActivity().getCurrentFocus() != null)
                            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                    }

                    // validate input
                    int errorResId = validateInput(usernameText.getText().toString(), passwordText.getText().toString(),
                            passwordRepeatText.getText().toString(), emailText.getText().toString());
                    if (errorResId == 0) {
                        // all is OK, continue to profile
                        getFragmentManager().popBackStackImmediate();
                        // The new user is built from the fields' current text, not from the
                        // argument copy; the repeated password is only checked and is not passed
                        // on.
                        callback.onCreateUser(new LinkIDUser(usernameText.getText().toString(), passwordText.getText()
                                .toString(), emailText.getText().toString()), true);
                    } else
                        DefaultDialogs.getInstance().showErrorDialog(errorResId, getFragmentManager());
                }
                return false;
            }
        });

        final Button next = (Button) createView.findViewById(R.id.register_next);
        // Same path as the email field's Next action: hide the keyboard, validate, then report the
        // error or hand over the new user.
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide ime
                if (getActivity() != null) {
                    final InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (getActivity().getCurrentFocus() != null)
                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }

                // validate input
                int errorResId = validateInput(usernameText.getText().toString(), passwordText.getText().toString(),
                        passwordRepeatText.getText().toString(), emailText.getText().toString());
                if (errorResId == 0) {
                    // all is OK, continue to profile
                    getFragmentManager().popBackStackImmediate();
                    callback.onCreateUser(new LinkIDUser(usernameText.getText().toString(), passwordText.getText()
                            .toString(), emailText.getText().toString()), true);
                } else
                   DefaultDialogs.getInstance().showErrorDialog(errorResId, getFragmentManager());
            }
        });
        return createView;
    }

    /**
     * @return 0 if the input is valid, otherwise the string resource id of the error message
     */
    private int validateInput(String username, String password, String passwordRepeat, String email) {

        // Null checks run before any length() call. Any empty field returns the empty-fields
        // message before the passwords are compared; "ann", "pw", "pX", "a@b" passes that check
        // and then fails the match check.
        if (username == null || password == null || passwordRepeat == null || email == null || username.length() == 0
                || password.length() == 0 || passwordRepeat.length() == 0 || email.length() == 0) {
            return R.string.register_empty_fields;
        } else if (!passwordRepeat.equals(password)) {
            return R.string.register_password_confirmation;
        }
        return 0;
    }

    // Callback
    public interface CreateCallback {

        /**
         * This fragment always passes storeUser as true.
         */
        void onCreateUser(LinkIDUser user, boolean storeUser);
    }

}
