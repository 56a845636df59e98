/*
 * Shows the user-visible attributes of an application's configuration as a list of check rows,
 * lets the user confirm or reject each one, and hands the application back to the target fragment.
 * onCreate builds new user and application objects from the arguments and makes sure the confirmed
 * and rejected sets exist. It then collects the visible attributes from every group and installs
 * an adapter whose rows write each checkbox state into those sets through updateAttributes.
 * onCreateView wires the update button, which pops the back stack and passes the result to the
 * callback. Row listeners and the button share identityChanged and updateButton.
 */
package net.prinono.redbutton.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.prinono.redbutton.R;
import net.prinono.redbutton.data.linkid.LinkIDApplication;
import net.prinono.redbutton.data.linkid.LinkIDUser;
import net.prinono.safeonline.sdk.api.ws.config.ApplicationAttributeGroup;
import net.prinono.safeonline.sdk.api.ws.config.PublicApplicationAttribute;

/**
 * An identity view that displays the user visible attributes of an application
 * and lets the user confirm or reject them.
 *
 * The target fragment must implement the
 * {@link IdentityFragment.IdentityCallback} interface to handle interaction
 * events.
 */
public class IdentityFragment extends AbstractRedbuttonListFragment {

	private static final String TAG = IdentityFragment.class.getSimpleName();

	/**
	 * Argument keys are built from the class's simple name; callers put Serializable values under
	 * them, as PrivacyListFragment does.
	 */
	public static final String ARGUMENT_APPLICATION = TAG + ".LinkIDApplication";
	public static final String ARGUMENT_USER = TAG + ".LinkIDUser";

    /**
     * Working application whose confirmed and rejected sets are changed as rows are built and
     * toggled.
     */
    LinkIDApplication application;
	LinkIDUser user;
	/**
	 * Flattened list of visible attributes; adapter positions index directly into it.
	 */
	List<PublicApplicationAttribute> visibleAttributes;
	/**
	 * Becomes true on the first checkbox toggle, even if the row is toggled back, and decides
	 * which application the update button returns.
	 */
	boolean identityChanged = false;
	/**
	 * Stays null until onCreateView runs, which is why the row listener checks it.
	 */
	Button updateButton = null;

	IdentityCallback callback;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "Fragment created");
        // Throws ClassCastException if the target fragment does not implement IdentityCallback.
        callback = (IdentityCallback) getTargetFragment();

        // Arguments are read only on first creation. Because the instance is retained, the fields
        // keep their values across configuration changes; a fragment restored after its process
        // ended starts from the arguments again.
        if (application == null) {
            user = new LinkIDUser((LinkIDUser) getArguments().get(ARGUMENT_USER));
            application = new LinkIDApplication((LinkIDApplication) getArguments().get(IdentityFragment.ARGUMENT_APPLICATION));

            // Both sets are created when absent so that getView and updateAttributes can call
            // contains, add and remove on them without null checks.
            if (application.getUserConfirmedAttributes() == null) {
                application.setUserConfirmedAttributes(new HashSet<String>());
            }
            if (application.getUserRejectedAttributes() == null) {
                application.setUserRejectedAttributes(new HashSet<String>());
            }

        }

        setRetainInstance(true);
        if (application != null) {
            getSherlockActivity().getSupportActionBar().setTitle(application.getConfiguration().getFriendlyName());
        } else {
            getSherlockActivity().getSupportActionBar().setTitle(R.string.identity_identity);
        }

		identityChanged = false;

		visibleAttributes = new ArrayList<PublicApplicationAttribute>();
		// Keeps only attributes whose type is user visible, in group order and then in attribute
		// order within each group.
		for (ApplicationAttributeGroup attributeGroup : application.getConfiguration().getGroups()) {
			for (PublicApplicationAttribute publicApplicationAttribute : attributeGroup.getAttributes()) {
				if (publicApplicationAttribute.getAttributeType().isUserVisible()) {
					visibleAttributes.add(publicApplicationAttribute);
				}
			}
		}

		BaseAdapter baseAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return visibleAttributes.size();
			}

			@Override
			public Object getItem(int position) {
				return visibleAttributes.get(position);
			}

			@Override
			public long getItemId(int position) {
				// The position doubles as the item id.
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				PublicApplicationAttribute publicApplicationAttribute = visibleAttributes.get(position);
				final String attribteName = publicApplicationAttribute.getFriendly();
                final boolean isRequired = publicApplicationAttribute.getAttributeType().isRequired();
                final boolean isRejected= publicApplicationAttribute.isRejected();
				final String key = publicApplicationAttribute.getName();
				// A new row is inflated on every call; convertView is not reused.
				LayoutInflater layoutInflater = getActivity().getLayoutInflater();
                View row;
                // Both layouts must contain identity_row_text and a CompoundButton with the id
                // identity_row_button.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				    row = layoutInflater.inflate(R.layout.identity_row, parent, false);
                } else {
                    row = layoutInflater.inflate(R.layout.identity_row_ics, parent, false);
                }
				TextView attributeNameView = (TextView) row.findViewById(R.id.identity_row_text);
                attributeNameView.setText(attribteName);
				CompoundButton button = (CompoundButton) row.findViewById(R.id.identity_row_button);
				// Required attributes are always checked and locked. Example: required and
				// rejected gives a checked, disabled row, and the name goes into the confirmed
				// set. Other rows start from the configuration, unless the sets hold the opposite
				// choice, so a row built again keeps what the user chose.
				button.setChecked(isRequired || (isRejected ? application.getUserConfirmedAttributes().contains(key)
						: !application.getUserRejectedAttributes().contains(key)));
				button.setEnabled(!isRequired);
                // Records the starting state of every row that is built, so its key ends up in
                // exactly one of the two sets even if the user never touches it.
                updateAttributes(key, button.isChecked());
				// The listener is attached after setChecked and the initial recording, so building
				// a row does not mark the identity as changed.
				button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        identityChanged = true;
                        if (updateButton != null) {
						updateButton.setEnabled(true);
						}
                        updateAttributes(key, isChecked);
					}
				});
				return row;
			}
		};

		setListAdapter(baseAdapter);
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView called");
		View identityView = inflater.inflate(R.layout.identity, container, false);
		updateButton = (Button) identityView.findViewById(R.id.identity_details_update);
		// Reflects any toggles made before the view was created again.
		updateButton.setEnabled(identityChanged);

		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
                if (getActivity() != null) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getActivity().getCurrentFocus() != null) {
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }
                }

				// The back stack is popped before the callback runs, so this fragment is already
				// gone when the target handles the result.
				getFragmentManager().popBackStackImmediate();
				// When nothing was toggled, the unchanged argument object is returned instead of
				// the working copy, whose sets may have been filled while rows were built.
				if (identityChanged) {
                    callback.onIdentityUpdate(application);
				} else {
					callback.onIdentityUpdate((LinkIDApplication) getArguments().get(ARGUMENT_APPLICATION));
				}
			}
		});

		return identityView;
	}

    /**
     * Puts the name in one set and removes it from the other, keeping the sets disjoint for that
     * name. For example, ("email", false) removes "email" from the confirmed set and adds it to
     * the rejected set.
     */
    private void updateAttributes(String attributeName, boolean confirmed) {
        if (confirmed) {
            application.getUserConfirmedAttributes().add(attributeName);
            application.getUserRejectedAttributes().remove(attributeName);
        } else {
            application.getUserConfirmedAttributes().remove(attributeName);
            application.getUserRejectedAttributes().add(attributeName);
        }
    }

    /**
     * Implemented by the target fragment; PrivacyListFragment implements it.
     */
    public interface IdentityCallback {
        public void onIdentityUpdate(LinkIDApplication application);
    }
}
