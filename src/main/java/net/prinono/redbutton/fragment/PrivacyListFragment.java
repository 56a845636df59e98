/*
 * Lists the friendly names of the applications passed in the arguments. When one is picked, it
 * notifies the target and opens an IdentityFragment for that application. The identity result
 * comes back here through onIdentityUpdate, which pops the back stack and passes the result on to
 * the target. The target must implement SubscriptionsCallback and also IdentityCallback.
 */
package net.prinono.redbutton.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import net.prinono.redbutton.R;
import net.prinono.redbutton.data.linkid.LinkIDApplication;
import net.prinono.redbutton.data.linkid.LinkIDUser;

/**
 * Shows the applications of the user. Selecting one opens its identity view.
 *
 * The target fragment must implement the
 * {@link SubscriptionsCallback} interface to handle interaction events.
 */
public class PrivacyListFragment extends AbstractRedbuttonListFragment implements IdentityFragment.IdentityCallback {

    private static final String TAG = PrivacyListFragment.class.getSimpleName();

    public static final String ARGUMENT_USER = TAG + ".LinkIDUser";
    public static final String ARGUMENT_APPLICATIONS = TAG + ".Applications";

    LinkIDUser user;
    ArrayList<LinkIDApplication> applications;

    private SubscriptionsCallback callback;

    @SuppressWarnings("unchecked")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Fragment created");
        // Throws ClassCastException if the target fragment does not implement
        // SubscriptionsCallback.
        callback = (SubscriptionsCallback) getTargetFragment();
        user = (LinkIDUser) getArguments().get(ARGUMENT_USER);
        applications = (ArrayList<LinkIDApplication>) getArguments().get(ARGUMENT_APPLICATIONS);
        // If either argument is missing, no adapter is set and only an error is logged, so the
        // list stays empty.
        if (user != null && applications != null ) {
	        // Names are added in the same order as the applications, so a list position at
	        // onListItemClick indexes straight into applications.
	        ArrayList<String> applicationNames = new ArrayList<String>(applications.size());
	        for (LinkIDApplication app : applications) {
	        	applicationNames.add(app.getConfiguration().getFriendlyName());
	        }
	        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, applicationNames));
        } else {
            Log.e(TAG, "Error: provide user and applications to show");
        }

    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getSherlockActivity().getSupportActionBar().setTitle(R.string.identity_identity);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView called");
        View subscriptionsView = inflater.inflate(R.layout.subscriptions, container, false);
        return subscriptionsView;
    }

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The target is told the application's name before the identity view opens.
		callback.promotionIdentitySelected(applications.get(position).getName());
		showIdentityFragment(applications.get(position), user);
	}

	@Override
	public void onIdentityUpdate(final LinkIDApplication application) {
		// Pops the back stack, then casts the callback to IdentityCallback, so the target must
		// implement that interface as well.
		getFragmentManager().popBackStackImmediate();
	    ((IdentityFragment.IdentityCallback) callback).onIdentityUpdate(application);
	}

	public void showIdentityFragment(LinkIDApplication application, LinkIDUser user) {
		Log.d(TAG, "show profile");

		// Replaces the content of overview_layout and adds the step to the back stack as
		// "identity", so going back returns to this list.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		IdentityFragment fragment = new IdentityFragment();
        // Makes this fragment the IdentityFragment's target, so its result comes back to
        // onIdentityUpdate here.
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
	
    public interface SubscriptionsCallback {
        public void promotionIdentitySelected(String name);

        public LinkIDApplication getLinkIDApplicationFor(String name);
    }

}
