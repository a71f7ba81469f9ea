/*
 * Full-screen dialog that hosts a CalendarFragment under a toolbar, whose add and edit items call
 * into that child. It is built through instantiate, which sets the child and owner fields that
 * onCreate and the delegate methods use. When the dialog is recreated, the child is looked up from
 * the child fragment manager rather than added again. Which menu the toolbar shows depends on
 * whether any controller of the host activity lists the "plug_add_schedule" property. On pause, an
 * owning SchedulePlugFragment has its adapter told that its data changed.
 */
package com.melmelio.smart.control.lights;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.melmelio.core.DeviceController;
import com.melmelio.core.model.schedules.Schedule;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.adapters.SchedulesPlugMeshAdapter;
import com.melmelio.smart.control.plugs.CalendarFragment;

import java.util.ArrayList;

public class CalendarDialogFragment extends DialogFragment {

    /**
     * The layout that onCreateView inflates for the dialog body.
     */
    public static int LAYOUT_ID = R.layout.dialog_fragment_calendar;

    CalendarFragment calendarFragment;

    Fragment parentFragment;

    private Toolbar mToolbar;



    public Fragment getOwnerFragment() {
        return parentFragment;
    }



    /**
     * The arguments Bundle is empty; the child and owner fragments are set as fields, so they live
     * only on this instance and are not in its saved arguments.
     */
    public static CalendarDialogFragment instantiate(Fragment parentFragment) {
        Bundle bundle = new Bundle();
        CalendarDialogFragment result = new CalendarDialogFragment();
        result.calendarFragment = CalendarFragment.instantiate();
        result.parentFragment = parentFragment;
        result.setArguments(bundle);

        return result;
    }


    public CalendarFragment getCalendarFragment() {
        return calendarFragment;
    }



    /**
     * This and the two methods below forward to calendarFragment, which must be set, either by
     * instantiate or by the lookup in onCreate.
     */
    public void setAdapter(SchedulesPlugMeshAdapter schedulesAdapter, int usedColor) {
        calendarFragment.setAdapter(schedulesAdapter, usedColor);
    }

    public void createNewEntry() {
        calendarFragment.createNewEntry();
    }

    /**
     * Each call flips the child's editing state, so the edit menu item works as a toggle.
     */
    public void editAdapter() {
        boolean isEditing = calendarFragment.isAdapterEditing();
        calendarFragment.editAdapter(!isEditing);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title style, together with the match-parent window size set in onStart, makes the
        // dialog cover the whole screen.
        setStyle(DialogFragment.STYLE_NO_TITLE,R.style.AppTheme);

        // On first creation the child is added into R.id.calendarFragmentHolder; after recreation
        // the fragment manager has already restored it, so it is only looked up to avoid a second
        // copy.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().add(R.id.calendarFragmentHolder, calendarFragment).commit();
        } else {
            calendarFragment = (CalendarFragment) getChildFragmentManager().findFragmentById(R.id.calendarFragmentHolder);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LAYOUT_ID, container, false);
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mToolbar.setTitle(R.string.calendar);
        // the "add" menu is offered as soon as one device supports adding schedules
        boolean needCombinedMenu = false;
        // The host activity must be a DeviceControlActivity, or this cast throws
        // ClassCastException.
        for (DeviceController device : ((DeviceControlActivity)getActivity()).getControllers()) {
            ArrayList<String> properties = device.getDevice().getProperties();
            // A device whose properties are null is treated as not supporting adding schedules.
            if (properties != null && properties.contains("plug_add_schedule")) {
                needCombinedMenu = true;
                break;
            }
        }
        if(needCombinedMenu) {
            mToolbar.inflateMenu(R.menu.dialog_fragment_calendar_add);
        }else{
            mToolbar.inflateMenu(R.menu.dialog_fragment_calendar);
        }
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CalendarDialogFragment.this.dismiss();
            }
        });

        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                // Both known items are delegated, and every click is reported as handled by
                // returning true.
                if (itemId == R.id.menu_add) {
                    CalendarDialogFragment.this.createNewEntry();
                } else if (itemId == R.id.menu_edit) {
                    CalendarDialogFragment.this.editAdapter();
                }
                return true;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog is null when the fragment is not shown as a dialog, so the window setup is
        // skipped then.
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setWindowAnimations(android.R.style.Animation_Dialog);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Only a SchedulePlugFragment owner is notified; any other owner, or none, is left alone.
        if (parentFragment instanceof SchedulePlugFragment) {
            ((SchedulePlugFragment)parentFragment).mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    interface OnScheduleChangeListener {
        void onScheduleChange(Schedule schedule);
    }
}
