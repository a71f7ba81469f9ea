/*
 * Full-screen dialog that edits one rule's enabled state, its cancel-execution flag, and its delay
 * in minutes, which is shown as separate hour and minute pickers. The initial values arrive
 * through the argument bundle built by instantiate and are read into fields in onActivityCreated.
 * Each later edit updates those fields and sets mHasChangeToSave. The toolbar's save item sends
 * the delay and cancel flag, and then the enabled state, through the gateware manager. Each
 * successful reply updates the matching local Rule held by RuleManager. Back navigation asks for
 * confirmation when unsaved changes exist, then dismisses the dialog and asks the owner fragment
 * to reload its rules.
 */
package com.melmelio.smart.control.rules;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceScanner;
import com.melmelio.core.model.Rule;
import com.melmelio.gateware.GatewareManager;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.RuleGroupFragment;
import com.melmelio.smart.control.RulesFragment;
import com.melmelio.smart.control.common.Log;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class RuleDetailDialogFragment extends DialogFragment {

    /**
     * Public, static and not final, so any code can change which layout onCreateView inflates for
     * every later instance.
     */
    public static int LAYOUT_ID = R.layout.rule_details_dialog;
    private static String RULE_ID_KEY = "rule_id_key";
    private static String ACTIVE_KEY = "active_key";
    private static String CANCELABLE_KEY = "cancelable_key";
    private static String DELAY_KEY = "delay_key";
    private static String CANCEL_EDITABLE_KEY = "cancel_editable_key";
    private static String DELAY_EDITABLE_KEY = "delay_editable_key";

    /**
     * Fetched in onActivityCreated and possibly null; both send methods check it and only log when
     * it is missing.
     */
    GatewareManager gatewareManager;

    /**
     * These fields start as copies of the arguments, are overwritten by the listeners, and hold
     * the values sent when saving.
     */
    String mRuleId;
    boolean mIsActive;
    boolean mIsCancelable;
    int mDelay;
    boolean mIsCancelEditable;
    boolean mIsDelayEditable;

    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.rule_switch)
    SwitchCompat mEnable;
    @BindView(R.id.cancel_exec)
    SwitchCompat mCancelExec;
    @BindView(R.id.delay_exec_hour)
    NumberPicker mDelayTimeHourPicker;
    @BindView(R.id.delay_exec_min)
    NumberPicker mDelayTimeMinutePicker;
    @BindView(R.id.layout_delay)
    LinearLayout mLayoutDelay;
    @BindView(R.id.layout_cancel_exec)
    RelativeLayout mLayoutCancelExec;

    /**
     * Set only by instantiate and not stored in the arguments bundle, so a fragment that the
     * system recreates has it null, and the owner refresh after closing is skipped.
     */
    Fragment mOwnerFragment;
    /**
     * Set by any edit listener and cleared by saveRule. It decides whether the save item does
     * anything and whether the back button asks for confirmation.
     */
    boolean mHasChangeToSave;

    /**
     * All rule values travel in the arguments bundle, so they survive recreation; only the owner
     * reference is kept as a plain field.
     */
    public static RuleDetailDialogFragment instantiate(Fragment ownerFragment, String ruleId, boolean isActive, boolean isCancelable, int delay, boolean isCancelEditable, boolean isDelayEditable) {
        Bundle args = new Bundle();
        args.putString(RULE_ID_KEY, ruleId);
        args.putBoolean(ACTIVE_KEY, isActive);
        args.putBoolean(CANCELABLE_KEY, isCancelable);
        args.putInt(DELAY_KEY, delay);
        args.putBoolean(CANCEL_EDITABLE_KEY, isCancelEditable);
        args.putBoolean(DELAY_EDITABLE_KEY, isDelayEditable);
        RuleDetailDialogFragment dialogFragment = new RuleDetailDialogFragment();
        dialogFragment.mOwnerFragment = ownerFragment;
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title style together with the app theme, plus the match-parent window size set in
        // onStart, makes the dialog fill the screen.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LAYOUT_ID, container, false);
        // Fills the @BindView fields from the inflated view. The returned unbinder is not kept, so
        // the fields are never cleared here.
        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TypedValue attr = new TypedValue();
        this.getActivity().getTheme().resolveAttribute(R.attr.colorAccent, attr, true);

        Bundle args = getArguments();
        // With no arguments, the fields keep their defaults: a null rule ID, false flags and a
        // delay of 0.
        if (args != null) {
            mRuleId = args.getString(RULE_ID_KEY);
            mIsActive = args.getBoolean(ACTIVE_KEY);
            mIsCancelable = args.getBoolean(CANCELABLE_KEY);
            mDelay = args.getInt(DELAY_KEY);
            mIsCancelEditable = args.getBoolean(CANCEL_EDITABLE_KEY);
            mIsDelayEditable = args.getBoolean(DELAY_EDITABLE_KEY);
        }
        gatewareManager = DeviceScanner.getInstance().getGatewareScanner().getGatewareManager();

        mToolbar.setTitle(R.string.rules_params_title);
        mToolbar.inflateMenu(R.menu.dialog_fragment_schedule);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The click is consumed in both cases, so pressing save with no changes does
                // nothing and triggers no other handling.
                if (item.getItemId() == R.id.menu_save && mHasChangeToSave) {
                    saveRule();
                }
                return true;
            }
        });
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel in the confirmation keeps the dialog open with the edits intact; OK
                // throws the edits away without sending anything.
                if (mHasChangeToSave) {
                    new AlertDialog.Builder(getContext()).setMessage(getString(R.string.ignore_change)).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dismiss();
                            // The owner is refreshed only while it is visible and its activity is
                            // alive, so a closed or finishing owner is left alone.
                            if (mOwnerFragment != null && mOwnerFragment.isVisible() && mOwnerFragment.getActivity() != null && !mOwnerFragment.getActivity().isFinishing()) {
                                if (mOwnerFragment instanceof RulesFragment) {
                                    ((RulesFragment) mOwnerFragment).loadAndDisplayRules();
                                } else if (mOwnerFragment instanceof RuleGroupFragment) {
                                    ((RuleGroupFragment) mOwnerFragment).reLoadRules();
                                }
                            }
                        }
                    }).show();
                } else {
                    dismiss();
                    if (mOwnerFragment != null && mOwnerFragment.isVisible() && mOwnerFragment.getActivity() != null && !mOwnerFragment.getActivity().isFinishing()) {
                        if (mOwnerFragment instanceof RulesFragment) {
                            ((RulesFragment) mOwnerFragment).loadAndDisplayRules();
                        } else if (mOwnerFragment instanceof RuleGroupFragment) {
                            ((RuleGroupFragment) mOwnerFragment).reLoadRules();
                        }
                    }
                }
            }
        });

        // Hiding a section only stops the user from editing it; its value is still sent on save.
        if (!mIsCancelEditable) {
            mLayoutCancelExec.setVisibility(View.GONE);
        }
        if (!mIsDelayEditable) {
            mLayoutDelay.setVisibility(View.GONE);
        }

        // The initial values are applied before any listener is attached, so filling the widgets
        // does not count as a change to save.
        mEnable.setChecked(mIsActive);
        mDelayTimeHourPicker.setMinValue(0);
        mDelayTimeHourPicker.setMaxValue(23);
        // The delay is in minutes. For example, 135 shows as 2 on the hour picker and, below, as
        // 135 − 120 = 15 on the minute picker.
        this.mDelayTimeHourPicker.setValue(mDelay / 60);

        mDelayTimeMinutePicker.setMinValue(0);
        mDelayTimeMinutePicker.setMaxValue(59);
        this.mDelayTimeMinutePicker.setValue(mDelay - (mDelay / 60) * 60);

        mCancelExec.setChecked(mIsCancelable);

        // Recolor the pickers' selection divider through reflection
        Field[] numberPickerFields = NumberPicker.class.getDeclaredFields();
        // The divider field is found by name. If it does not exist, the loop ends without changes;
        // if setting it fails, the exception is printed and the pickers keep their default
        // divider.
        for (Field field : numberPickerFields) {
            if (field.getName().equals("mSelectionDivider")) {
                field.setAccessible(true);
                try {
                    // One drawable is shared by both pickers.
                    ColorDrawable drawable = new ColorDrawable(-1);
                    field.set(mDelayTimeHourPicker, drawable);
                    field.set(mDelayTimeMinutePicker, drawable);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                // Only the first field with that name is handled.
                break;
            }
        }

        mEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mIsActive = isChecked;
                mHasChangeToSave = true;
            }
        });

        mCancelExec.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mIsCancelable = isChecked;
                mHasChangeToSave = true;
            }
        });

        mDelayTimeHourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                int hour = picker.getValue();
                // Keeps the current minutes and replaces the hours. For example, 135 with the hour
                // set to 4 gives 135 + 240 − 120 = 255, which is 4h15.
                mDelay = mDelay + 60 * hour - (mDelay / 60) * 60;
                mHasChangeToSave = true;
            }
        });

        mDelayTimeMinutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                int minute = picker.getValue();
                // Keeps the current hours and replaces the minutes. For example, 255 with the
                // minute set to 5 gives 240 + 5 = 245.
                mDelay = (mDelay / 60) * 60 + minute;
                mHasChangeToSave = true;
            }
        });

    }


    /**
     * Sends the delay and cancel flag for one rule. A non-editable rule returns here without
     * sending anything, but saveRule still goes on to send the enabled state. Nothing is sent when
     * the manager is missing or the cloud is not connected, and both cases are only logged.
     */
    private void setRuleInfo(String ruleId, int delay, boolean cancelAllowed) {
        Rule rule = RuleManager.getInstance().getRule(ruleId);
        if (!rule.isEditable()) {
            return;
        }
        if (gatewareManager == null) {
            Log.e(getClass().getName(), "setRuleInfo() gatewareManager is null ");
        } else if (gatewareManager.isL4HCloudConnected()) {
            gatewareManager.setRuleInfo(ruleId, delay, cancelAllowed, new GWListener() {
                @Override
                public void onSuccess(JSONObject body) {
                    // Without an attached activity, the local rule is still updated but no toast
                    // is shown; with one, the toast and the update both run on the UI thread.
                    final Activity activity = getActivity();
                    if (activity == null) {
                        Rule rule = RuleManager.getInstance().getRule(mRuleId);
                        rule.setDelay(delay);
                        rule.setCancelable(cancelAllowed);
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, R.string.setting_saved, Toast.LENGTH_LONG).show();
                            Rule rule = RuleManager.getInstance().getRule(mRuleId);
                            rule.setDelay(delay);
                            rule.setCancelable(cancelAllowed);
                        }
                    });
                }

                @Override
                public void onError(int code, String message) {
                    // On failure, the local rule keeps its old values; a toast is shown only if an
                    // activity is still attached.
                    final Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, R.string.setting_failed, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
        } else {
            Log.e(getClass().getName(), "setRuleInfo() User not connected to L4HCloud");
        }
    }

    /**
     * Sends the enabled state, reading mIsActive when the call is made. The success handler reads
     * the field again when the reply arrives, so it stores whatever value the field holds at that
     * moment.
     */
    private void setEnableRule() {
        if (gatewareManager == null) {
            Log.e(getClass().getName(), "setEnableRule() gatewareManager is null ");
        } else if (gatewareManager.isL4HCloudConnected()) {
            gatewareManager.setEnableRule(mRuleId, mIsActive, new GWListener() {
                @Override
                public void onSuccess(JSONObject body) {
                    Rule rule = RuleManager.getInstance().getRule(mRuleId);
                    rule.setActive(mIsActive);
                }

                @Override
                public void onError(int code, String message) {
                    Log.e(getClass().getName(), "setEnableRule () error : " + message);
                }
            });
        } else {
            Log.e(getClass().getName(), "setEnableRule() User not connected to L4HCloud");
        }
    }

    /**
     * The flag is cleared right away, before either reply arrives, so a failed save does not mark
     * the dialog as having unsaved changes again.
     */
    private void saveRule() {
        setRuleInfo(mRuleId, mDelay, mIsCancelable);
        setEnableRule();
        mHasChangeToSave = false;
    }


    @Override
    public void onStart() {
        super.onStart();

        // safety check
        Dialog dialog = getDialog();
        // The dialog or its window can be missing, for example when the fragment is used as an
        // embedded view, so the size and animation are applied only when both exist.
        if (dialog != null && dialog.getWindow() != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);

            dialog.getWindow().setWindowAnimations(android.R.style.Animation_Dialog);
        }
    }

    @Override
    public void onDestroy() {
        // Only defers to the superclass; no bindings or listeners are released here.
        super.onDestroy();
    }

}
