/*
 * Builds an editable profile form from an application's attribute configuration and writes each
 * edit into a private copy of a LinkIDUser's identity map. onCreate takes the user, the
 * application and a flag from the arguments. onCreateView walks the configuration's groups and
 * their attributes, adding a header for each group and a label plus an input widget for each
 * visible attribute to a two-column GridLayout. Widget listeners call updateAttributeValue, which
 * keeps each value under the "value" entry of the first map stored for its key. Dates are chosen
 * in a nested dialog fragment that writes back through its target fragment, and the update button
 * hands the edited copy to the target's ProfileCallback.
 */
package net.prinono.redbutton.fragment;

import static com.gridlayout.GridLayout.BASELINE;
import static com.gridlayout.GridLayout.LEFT;
import static com.gridlayout.GridLayout.RIGHT;
import static com.gridlayout.GridLayout.UNDEFINED;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.github.sgdesmet.androidutils.dialogs.DefaultDialogs;
import com.gridlayout.GridLayout;
import com.gridlayout.GridLayout.Spec;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.prinono.redbutton.R;
import net.prinono.redbutton.data.linkid.LinkIDApplication;
import net.prinono.redbutton.data.linkid.LinkIDUser;
import net.prinono.safeonline.sdk.api.attribute.DataType;
import net.prinono.safeonline.sdk.api.ws.config.ApplicationAttributeGroup;
import net.prinono.safeonline.sdk.api.ws.config.PublicApplicationAttribute;

/**
 * Needs ARGUMENT_USER and ARGUMENT_APPLICATION in its arguments and a target fragment implementing
 * ProfileCallback; a target of another type fails the cast in onCreate.
 */
public class AttributeFragment extends AbstractRedbuttonFragment {

    private static final String TAG = AttributeFragment.class.getSimpleName();

    /**
     * Naming the attribute whose STRING value is shown as two radio buttons instead of a text
     * field; the two values below are what the buttons store, and one of them must already be
     * stored for a button to start checked.
     */
    private static final String PROFILE_GENDER_ATTRIBUTE        = "profile.gender";
    private static final String PROFILE_GENDER_ATTRIBUTE_MALE   = "MALE";
    private static final String PROFILE_GENDER_ATTRIBUTE_FEMALE = "FEMALE";

    /**
     * Argument keys are prefixed with the class's simple name; the user and application entries
     * must hold Parcelables, while the completion flag is optional and defaults to false.
     */
    public static final String ARGUMENT_APPLICATION    = TAG + ".LinkIDApplication";
    public static final String ARGUMENT_USER           = TAG + ".LinkIDUser";
    public static final String ARGUMENT_ASK_TO_COMPLETE           = TAG + ".Complete";

    /**
     * The user is this fragment's own copy, the object every widget edits and onProfileUpdate
     * receives; the application supplies the groups and attributes that decide the form's rows.
     */
    LinkIDApplication application;
    LinkIDUser        user;
    ProfileCallback   callback;

    /**
     * When true, onCreateView replaces the subtitle with the request to complete the profile.
     */
    boolean completeProfileMessage = false;

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.d(TAG, "Fragment created");
        
        // Read on every onCreate, so the callback follows the current target fragment rather than
        // one kept from an earlier instance.
        callback = (ProfileCallback) getTargetFragment();

        // Arguments are read only while the fields are unset. On re-creation the fields come
        // from the retained instance, so edits already made to the copy are not reset; a fragment
        // restored after its process ended starts from the arguments again.
        if (null == user) {
            // create a copy of the Parcelable LinkIDUser since we'll be updating it
            user = new LinkIDUser( (LinkIDUser) getArguments().get(ARGUMENT_USER) );
            application = (LinkIDApplication) getArguments().get(ARGUMENT_APPLICATION);
            completeProfileMessage = getArguments().getBoolean(ARGUMENT_ASK_TO_COMPLETE, false);
        }
        // Keeps this instance, and with it the edited copy, when the activity is re-created, so
        // the null check above finds the fields already set.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        getSherlockActivity().getSupportActionBar().setTitle(R.string.profile_profile);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView called");

        // Inflated without attaching to the container; the fragment manager adds the returned view
        // itself.
        final View profileView = inflater.inflate(R.layout.profile, container, false);

        //**********************************************************************
        // Use a ScrollView as container
        //**********************************************************************
        final ScrollView scrollView = (ScrollView) profileView.findViewById(R.id.profile_placeholder);
        // insert elements in a GridLayout	    	    
        final GridLayout gridLayout = new GridLayout(scrollView.getContext());
        // Two columns: the label sits in the first cell and its input in the second, while group
        // headers span both. ALIGN_BOUNDS lines up cells by the widgets' bounds instead of their
        // margins.
        gridLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        gridLayout.setOrientation(GridLayout.HORIZONTAL);
        gridLayout.setColumnCount(2);
        gridLayout.setAlignmentMode(GridLayout.ALIGN_BOUNDS);


        //**********************************************************************
        // Helpers
        //**********************************************************************
        final Spec span2col = GridLayout.spec(UNDEFINED, 2);
        // An UNDEFINED start lets GridLayout put each child in the next free cell; with HORIZONTAL
        // orientation and two columns, a label followed by its input fills one row.
        final Spec span1col_right = GridLayout.spec(UNDEFINED, 1, RIGHT);
        final Spec span1col_left = GridLayout.spec(UNDEFINED, 1, LEFT);

        //**********************************************************************
        // Find last row attribute
        //**********************************************************************
        String lastAttributeName = null;
        // Scans groups and their attributes from the end and stops at the first STRING, INTEGER or
        // DOUBLE attribute; that attribute's text field gets a Done action and every other field
        // gets Next. The break leaves the inner loop and the non-null name ends the outer one.
        // Example: groups [A: name(STRING)] and [B: birth(DATE), flag(BOOLEAN)] give name, since B
        // holds no text-typed attribute. When no such attribute exists the name stays null and
        // every field gets Next.
        for (int i = application.getConfiguration().getGroups().size() - 1; i >= 0 && lastAttributeName == null; i--) {
            ApplicationAttributeGroup attributeGroup = application.getConfiguration().getGroups().get(i);
            for (int j = attributeGroup.getAttributes().size() - 1; j >= 0 && lastAttributeName == null; j--) {
                PublicApplicationAttribute publicApplicationAttribute = attributeGroup.getAttributes().get(j);
                DataType type = publicApplicationAttribute.getAttributeType().getType();
                if (type == DataType.STRING
                        || type == DataType.INTEGER
                        || type == DataType.DOUBLE) {
                    lastAttributeName = publicApplicationAttribute.getName();
                    break;
                }
            }
        }

        //**********************************************************************
        // Group by attribute groups, header row as baseline-aligned textview
        //**********************************************************************
        for (ApplicationAttributeGroup attributeGroup : application.getConfiguration().getGroups()) {
            // Insert header rows
            String groupName = attributeGroup.getFriendly();
            // A missing or empty friendly name falls back to a resource string, so every group
            // still gets a readable header.
            if (groupName == null || groupName.length() == 0)
                groupName = getString(R.string.profile_missingfriendly);

            final TextView groupHeader = new TextView(gridLayout.getContext());
            groupHeader.setText(groupName);
            groupHeader.setTextAppearance(getActivity(), android.R.style.TextAppearance_DeviceDefault_Medium);
            // Converts 6dp horizontal and 4dp vertical padding to pixels for the screen's density;
            // at density 2.0, 6dp becomes 12 px and 4dp becomes 8 px. The int cast truncates any
            // fraction.
            groupHeader.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources()
                    .getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                    getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                    getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                    getResources().getDisplayMetrics()));
            // The row spec has an UNDEFINED start and the column spec spans both columns, so the
            // header takes a full row of its own below the previous group's rows.
            final GridLayout.LayoutParams lp = new GridLayout.LayoutParams(GridLayout.spec(UNDEFINED, 1, BASELINE), span2col);
            lp.setGravity(Gravity.LEFT);
            groupHeader.setLayoutParams(lp);
            gridLayout.addView(groupHeader);

            // One row spec is shared by a label and its input; BASELINE alignment lines up their
            // text baselines.
            final Spec attributeRow = GridLayout.spec(UNDEFINED, 1, BASELINE);
            // add all rows
            for (final PublicApplicationAttribute publicApplicationAttribute : attributeGroup.getAttributes()) {
                // A hidden attribute gets neither a label nor a widget, which keeps the label and
                // input cells paired in the grid.
                if (!publicApplicationAttribute.getAttributeType().isUserVisible())
                    continue;

                final DataType dataType = publicApplicationAttribute.getAttributeType().getType();
                // Compounded attributes are skipped before a label is added, so no label is left
                // without an input beside it.
                if (dataType == DataType.COMPOUNDED) {
                    continue;
                } else {
                    final String attributeName = publicApplicationAttribute.getFriendly();
                    final String key = publicApplicationAttribute.getName();
                    final boolean isRequired = publicApplicationAttribute.isRequired();

                    final TextView attributeNameView = new TextView(gridLayout.getContext());
                    attributeNameView.setText(attributeName);
                    // A required attribute with no stored value, or an empty one, gets a red
                    // label. The colour is set only while the form is built, so it does not change
                    // as the user types.
                    if (isRequired
                        && (getAttributeValueString(key) == null || getAttributeValueString(key).length() == 0))
                        attributeNameView.setTextColor(Color.RED);
                    attributeNameView.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                            getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            4, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            6, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            4, getResources().getDisplayMetrics()));
                    // Right gravity pushes the label against the input column.
                    GridLayout.LayoutParams lp2 = new GridLayout.LayoutParams(attributeRow, span1col_right);
                    lp2.setGravity(Gravity.RIGHT);
                    attributeNameView.setLayoutParams(lp2);
                    gridLayout.addView(attributeNameView);

                    // Every edit replaces the stored value with the field's full text; emptying a
                    // field stores an empty string rather than removing the entry.
                    TextWatcher textWatcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            // NOP
                        }
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // NOP
                        }
                        @Override
                        public void afterTextChanged(Editable s) {
                            updateAttributeValue(key, s.toString());
                        }
                    };

                    switch (dataType) {
                    case STRING:
                        if (! PROFILE_GENDER_ATTRIBUTE.equals(key) ) {
                            final EditText value = new EditText(gridLayout.getContext());
                            // A null result for an unset value leaves the field empty.
                            value.setText(getAttributeValueString(key));
                            GridLayout.LayoutParams lp3 = new GridLayout.LayoutParams(attributeRow, span1col_left);
                            lp3.setGravity(Gravity.FILL_HORIZONTAL);
                            value.setLayoutParams(lp3);
                            value.setInputType(InputType.TYPE_CLASS_TEXT);
                            // The watcher is added after setText, so loading the stored value does
                            // not write it back; only later edits reach updateAttributeValue.
                            value.addTextChangedListener(textWatcher);
                            // if this is the last row attribute, add a done action
                            if (!key.equals(lastAttributeName))
                                value.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                            else
                                value.setImeOptions(EditorInfo.IME_ACTION_DONE);
                            if (isRequired) {
                                value.setHint(R.string.profile_required);
                            }
                            gridLayout.addView(value);
                            break;
                        } else {
                            // Both buttons are children of one RadioGroup, so checking one
                            // unchecks the other.
                            final RadioGroup value = new RadioGroup(gridLayout.getContext());
                            value.setOrientation(RadioGroup.HORIZONTAL);
                            GridLayout.LayoutParams lp3 = new GridLayout.LayoutParams(attributeRow, span1col_left);
                            lp3.setGravity(Gravity.FILL_HORIZONTAL);
                            value.setLayoutParams(lp3);
                            gridLayout.addView(value);

                            final RadioButton male = new RadioButton(value.getContext());
                            male.setText(R.string.profile_male);
                            final RadioButton female = new RadioButton(value.getContext());
                            female.setText(R.string.profile_female);
                            value.addView(male);
                            value.addView(female);

                            // The checked state is set before the listeners are attached, so
                            // restoring it writes nothing. A stored value that is neither MALE nor
                            // FEMALE leaves both unchecked and stays as it is until a button is
                            // chosen.
                            male.setChecked(PROFILE_GENDER_ATTRIBUTE_MALE.equals(getAttributeValueString(key)));
                            female.setChecked(PROFILE_GENDER_ATTRIBUTE_FEMALE.equals(getAttributeValueString(key)));

                            male.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    // Only the newly checked button writes; the other button's
                                    // change to unchecked arrives with false and is ignored.
                                    if (isChecked) {
                                        updateAttributeValue(key, PROFILE_GENDER_ATTRIBUTE_MALE);
                                    }
                                }

                            });

                            female.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (isChecked) {
                                        updateAttributeValue(key, PROFILE_GENDER_ATTRIBUTE_FEMALE);
                                    }
                                }

                            });
                        }
                        break;
                    case INTEGER:
                        final EditText valueInteger = new EditText(gridLayout.getContext());
                        valueInteger.setText(getAttributeValueString(key));
                        GridLayout.LayoutParams lp3Integer = new GridLayout.LayoutParams(attributeRow, span1col_left);
                        lp3Integer.setGravity(Gravity.FILL_HORIZONTAL);
                        valueInteger.setLayoutParams(lp3Integer);
                        // TYPE_CLASS_NUMBER gives a digits keyboard, but the shared watcher still
                        // stores the text as a String.
                        valueInteger.setInputType(InputType.TYPE_CLASS_NUMBER);
                        valueInteger.addTextChangedListener(textWatcher);
                        // if this is the last row attribute, add a done action
                        if (!key.equals(lastAttributeName))
                            valueInteger.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                        else
                            valueInteger.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        if (isRequired)
                            valueInteger.setHint(R.string.profile_required);
                        gridLayout.addView(valueInteger);
                        break;
                    case DOUBLE:
                        final EditText valueDouble = new EditText(gridLayout.getContext());
                        valueDouble.setText(getAttributeValueString(key));
                        GridLayout.LayoutParams lp3Double = new GridLayout.LayoutParams(attributeRow, span1col_left);
                        lp3Double.setGravity(Gravity.FILL_HORIZONTAL);
                        valueDouble.setLayoutParams(lp3Double);
                        // The decimal flag allows a separator to be typed; the value is stored as
                        // text like the other fields.
                        valueDouble.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        valueDouble.addTextChangedListener(textWatcher);
                        // if this is the last row attribute, add a done action
                        if (!key.equals(lastAttributeName))
                            valueDouble.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                        else
                            valueDouble.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        if (isRequired)
                            valueDouble.setHint(R.string.profile_required);
                        gridLayout.addView(valueDouble);
                        break;
                    case BOOLEAN:
                        final CheckBox value_ch = new CheckBox(gridLayout.getContext());

                        // An unset boolean is stored as "false" at once, so the profile carries an
                        // explicit value even if the box is never touched. Any stored text other
                        // than "true", ignoring case, reads as unchecked.
                        if (getAttributeValueBoolean(key) != null) {
                            value_ch.setChecked(getAttributeValueBoolean(key));
                        } else {
                            value_ch.setChecked(false);
                            updateAttributeValue(key, Boolean.FALSE.toString());
                        }

                        GridLayout.LayoutParams lp3_ch = new GridLayout.LayoutParams(attributeRow, span1col_left);
                        lp3_ch.setGravity(Gravity.FILL_HORIZONTAL);
                        value_ch.setLayoutParams(lp3_ch);
                        // The listener is attached after setChecked, so the initial state is not
                        // written a second time.
                        value_ch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                updateAttributeValue(key, Boolean.toString(isChecked));
                            }

                        });
                        gridLayout.addView(value_ch);
                        break;
                    case DATE:
                        // The label starts from the stored value; the picker opens on the value
                        // stored when it is tapped. The key tags the label, so a picker the
                        // system created anew finds it.
                        final Date date = getAttributeValueDate(key);
                        final TextView dateView = new TextView(gridLayout.getContext());
                        dateView.setText(getDateString(date));
                        dateView.setTag(key);
                        dateView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The label is handed over directly so onDateSet can refresh it
                                // without a lookup; the target link lets onDateSet call back into
                                // this fragment's updateAttributeValue.
                                DatePickerFragment newFragment = new DatePickerFragment(getAttributeValueDate(key), key, dateView);
                                newFragment.setTargetFragment(AttributeFragment.this, 0);
                                newFragment.show(getActivity().getSupportFragmentManager(),
                                        "datePicker");
                            }
                        });

                        final GridLayout.LayoutParams lpDate = new GridLayout.LayoutParams(attributeRow, span1col_left);
                        lpDate.setGravity(Gravity.FILL_HORIZONTAL);
                        dateView.setLayoutParams(lpDate);
                        gridLayout.addView(dateView);
                        break;
                    case COMPOUNDED:
                        // NOP
                        break;
                    default:
                        // A data type without a widget is logged and reported with the generic
                        // error dialog, and building goes on with the next attribute.
                        Log.d(TAG, "Weird: encountered an unknown data type: " + dataType);
                        DefaultDialogs.getInstance().showErrorDialog(R.string.general_error, getFragmentManager());
                        break;
                    }
                }

            }
        }

        // The grid is added only once, after all rows are built, as the ScrollView's single child.
        scrollView.addView(gridLayout);

        //**********************************************************************
        // Message
        //**********************************************************************
        final TextView textView = (TextView) profileView.findViewById(R.id.profile_subtitle);
        // Without the flag, the subtitle keeps the text the layout defines.
        if (completeProfileMessage)
            textView.setText(R.string.profile_please_complete);

        //**********************************************************************
        // Update button
        //**********************************************************************
        final Button button = (Button) profileView.findViewById(R.id.profile_update);
        // Hides the keyboard, pops this fragment, then passes the edited copy to the callback;
        // popBackStackImmediate finishes the pop before the callback runs.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide ime
                if (getActivity() != null) {
                    final InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    // getCurrentFocus is null when no view holds focus; in that case there is no
                    // window token to use and no keyboard is hidden.
                    if (getActivity().getCurrentFocus() != null)
                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }
                getFragmentManager().popBackStackImmediate();
                callback.onProfileUpdate(user);
            }
        });

        return profileView;
    }

    /**
     * @return     The attribute value as a String. Null if the value was not set.
     */
    private String getAttributeValueString(String key) {

        // The identity maps each key to a list whose first map holds the value under "value". An
        // absent key, a null first map or a null value gives null. Any other value is converted
        // with toString, so a stored Long 0 gives "0".
        return (user.getIdentity().get(key) != null && user.getIdentity().get(key).get(0) != null && user.getIdentity()
                .get(key).get(0).get("value") != null ? (user.getIdentity().get(key).get(0)).get("value").toString() : null);
    }

    /**
     * Create a new value for the given key if no value already exists.
     * Update the value for the given key.
     */
    private void updateAttributeValue(String key, String value) {

        // A missing key gets a one-element list holding a map with the key as "name" and a null
        // "id". Writes always go to the first map, so any further maps in an existing list are
        // left as they are.
        if (user.getIdentity().get(key) == null) {
            // new attribute value
            ArrayList<Map<String, Object>> newValues = new ArrayList<Map<String, Object>>();
            HashMap<String, Object> newValue = new HashMap<String, Object>();
            newValue.put("name", key);
            newValue.put("id", null);
            newValues.add(newValue);
            user.getIdentity().put(key, newValues);
        }

        (user.getIdentity().get(key).get(0)).put("value", value);
    }

    /**
     * Create a new value for the given key if no value already exists.
     * Update the value for the given key.
     */
    private void updateAttributeValue(String key, Number value) {

        // Works like the String overload but stores the Number itself, so a date kept as a Long of
        // milliseconds takes the Number branch in getAttributeValueDate.
        if (user.getIdentity().get(key) == null) {
            // new attribute value
            ArrayList<Map<String, Object>> newValues = new ArrayList<Map<String, Object>>();
            HashMap<String, Object> newValue = new HashMap<String, Object>();
            newValue.put("name", key);
            newValue.put("id", null);
            newValues.add(newValue);
            user.getIdentity().put(key, newValues);
        }

        (user.getIdentity().get(key).get(0)).put("value", value);
    }

    /**
     * @return     The attribute value as a Integer. Null if the value was not set.
     */
    private Integer getAttributeValueInteger(String key) {

        // Parses the text of the first map's value, so "42" gives 42; text that is not an integer
        // makes parseInt throw NumberFormatException.
        return (user.getIdentity().get(key) != null ? Integer.parseInt((user.getIdentity().get(key).get(0)).get("value")
                .toString()) : null);
    }

    /**
     * @return     The attribute value as a Double. Null if the value was not set.
     */
    private Double getAttributeValueDouble(String key) {

        // Parses the stored text, so "1.5" gives 1.5; text that is not a number makes parseDouble
        // throw NumberFormatException.
        return (user.getIdentity().get(key) != null ? Double.parseDouble((user.getIdentity().get(key).get(0)).get("value")
                .toString()) : null);
    }

    /**
     * @return     The attribute value as a Boolean. Null if the value was not set.
     */
    private Boolean getAttributeValueBoolean(String key) {

        // parseBoolean returns true only for "true", ignoring case; any other text, such as "yes",
        // gives false.
        return (user.getIdentity().get(key) != null ? Boolean.parseBoolean((user.getIdentity().get(key).get(0)).get("value")
                .toString()) : null);
    }

    /**
     * Returns the corresponding Date for the requested attribute key. Returns null if the user's identity doesn't
     * contain the requested key or its value is neither a String nor a Number.
     */
    @SuppressWarnings("unchecked")
    private Date getAttributeValueDate(String key) {

        Date date = null;
        if (user.getIdentity().get(key) != null) {
            Object value = (user.getIdentity().get(key).get(0)).get("value");
            long millis;
            // A String is read as milliseconds since the epoch, so "86400000" gives a Date
            // 86,400,000 ms after it; non-numeric text makes parseLong throw
            // NumberFormatException.
            if (value instanceof String) {
                millis = Long.parseLong((String) value);
            } else if (value instanceof Number) {
                millis = ((Number) value).longValue();
            } else {
                return null;
            }
            date = new Date(millis);
        }

        return date;
    }

    /**
     * Compound attributes are not supported; always throws {@link UnsupportedOperationException}.
     */
    private Date getAttributeValueCompound(String key) {

        // compound attributes NOT yet supported!
        throw new UnsupportedOperationException("Compund attributes not yet supported, sorry");
    }

    private String getDateString(Date d) {

        // An unset date shows a placeholder string; a set date uses the default locale's
        // default-style date format followed by a change hint in parentheses.
        String dateString = getString(R.string.profile_unsetdate);
        if (d != null) {
            final java.text.DateFormat dfbest = SimpleDateFormat.getDateInstance();
            dateString = dfbest.format(d) + " (" + getString(R.string.profile_changedate) + ")";
        }
        return dateString;
    }

    //**********************************************************************
    // Date chooser
    //**********************************************************************

    /**
     * Public and static, so the system can create it anew when it restores the screen: the key is
     * then read back from the saved state, the picker restores its own date, and the target
     * AttributeFragment holds the value and the label.
     */
    public static class DatePickerFragment extends SherlockDialogFragment implements DatePickerDialog.OnDateSetListener {

        /**
         * Only the key survives in saved state. The label reference and the starting date are not
         * saved, so they are null after the fragment is re-created.
         */
        private static final String STATE_KEY = TAG + ".AttributeKey";

        /**
         * Starting date for the picker and the label to refresh; both are set only by the private
         * constructor.
         */
        private Date      attributeDate;
        private TextView  fieldToUpdate;
        private String    attributeKey;

        /**
         * No-argument constructor for re-creation by the system; the fields then start null, and
         * onCreate restores the key.
         */
        public DatePickerFragment() {
        }

        private DatePickerFragment(Date attributeDate, String attributeKey, TextView fieldToUpdate) {

            this.attributeDate = attributeDate;
            this.attributeKey = attributeKey;
            this.fieldToUpdate = fieldToUpdate;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null)
                attributeKey = savedInstanceState.getString(STATE_KEY);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString(STATE_KEY, attributeKey);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Use the attribute's date, or the current date if unset, as the default date in the picker
            Calendar c = Calendar.getInstance();
            if (attributeDate != null) {
                c.setTime(attributeDate);
            }
            // Calendar.MONTH is zero-based, the same as DatePickerDialog expects, so it is passed
            // unchanged.
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {

            // Starts from the current time and sets only year, month and day, so the stored
            // milliseconds keep the current time of day; picking day 5 at 14:30 stores day 5 at
            // 14:30 local time.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            Date newDate = calendar.getTime();

            // update value
            AttributeFragment attributeFragment = (AttributeFragment) getTargetFragment();
            // Stored as a Long through the Number overload, replacing any earlier String value
            // under the key.
            attributeFragment.updateAttributeValue(attributeKey, new Long(newDate.getTime()));
            // update click-field's string
            if (fieldToUpdate == null)
                fieldToUpdate = (TextView) attributeFragment.getView().findViewWithTag(attributeKey);
            fieldToUpdate.setText(attributeFragment.getDateString(newDate));
            // close dialog
            this.dismiss();
        }
    }

    //**********************************************************************
    // Callback
    //**********************************************************************

    public interface ProfileCallback {

        void onProfileUpdate(LinkIDUser user);
    }

}
