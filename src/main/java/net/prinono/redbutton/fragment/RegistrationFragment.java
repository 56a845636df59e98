/*
 * Empty fragment that adds nothing to the SherlockFragment it extends.
 */
package net.prinono.redbutton.fragment;

import com.actionbarsherlock.app.SherlockFragment;

public class RegistrationFragment extends SherlockFragment {
}
