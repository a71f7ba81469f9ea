/*
 * Shows the SD card capacity and free space for the first controller of the parent
 * DeviceControlFragment, and runs a format of that card with a progress ring. On activity creation
 * it shows a wait message and asks the controller for card info. setSdCardInfo and
 * updateFormatPercent take the replies and decide the next step. Each re-read is posted one second
 * later on a shared Handler, and onDestroy drops any that are still pending. The user confirms a
 * format, a format command is written, and a later status 3 calls formatBegin, which polls the
 * percentage until it ends or fails too often.
 */
package com.melmelio.smart.control.camera.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.melmelio.core.DeviceController;
import com.melmelio.core.impl.FenrofenController;
import com.melmelio.core.util.Triplet;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.widget.RoundProgressBar;

import java.util.ArrayList;

public class CameraSDDialogFragment extends DialogFragment implements View.OnClickListener
{
    private static final String TAG = CameraSDDialogFragment.class.getSimpleName();

    // General: ==============================

    public static int LAYOUT_ID = R.layout.dialog_fragment_sd_card;
    private DeviceController mController;
    private Toolbar mToolbar;
    private TextView mCapacityTextView, mFreeSpaceTextView, mErrTitle, mErrDesc;
    private TextView mFormatBtn;
    public RoundProgressBar mRoundProgressBar;
    /**
     * Counts -2 replies to the percentage read during one format; formatBegin resets it to 0.
     */
    private int mFailedCount = 0;

    /**
     * Every delayed re-read goes through this one Handler, so a single
     * removeCallbacksAndMessages(null) cancels all of them.
     */
    private final Handler mHandler = new Handler();

    // Static: ===============================

    public static CameraSDDialogFragment instantiate()
    {
        return new CameraSDDialogFragment();
    }

    // DialogFragment: =======================

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the view
        return inflater.inflate(LAYOUT_ID, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Get views associated
        mToolbar = view.findViewById(R.id.toolbar);
        mCapacityTextView = view.findViewById(R.id.capacity_value);
        mFreeSpaceTextView = view.findViewById(R.id.free_space_value);
        mRoundProgressBar = view.findViewById(R.id.update_progress);
        mErrTitle = view.findViewById(R.id.err_title);
        mErrDesc = view.findViewById(R.id.err_desc);
        mFormatBtn = view.findViewById(R.id.format);
        mFormatBtn.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        final TypedValue value = new TypedValue();

        // Get the first controller
        ArrayList<DeviceController> controllers = ((DeviceControlFragment)getParentFragment()).getControllers();
        // Only the first controller is used. A null or empty list leaves mController null, and the
        // info request below is then skipped.
        mController = (controllers == null || controllers.size() <= 0) ? null : controllers.get(0);

        // Configure Toolbar
        getActivity().getTheme().resolveAttribute(R.attr.colorAccent, value, true);
        mToolbar.setTitle(R.string.cam_sd_format);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        // Request SD card info
        if (mController != null)
        {
            ((DeviceControlActivity) getActivity()).notify(getContext(), "PROGRESS_MESSAGE", getString(R.string.please_wait));
            // The wait message shown just before this read is replaced by SUCCEED_MESSAGE when
            // setSdCardInfo handles status 1, 2, 4 or 6, or when formatBegin runs.
            mController.read("fenrofen_camera_get_sd_card_info");
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Stops pending one-second re-reads, so none fires after the fragment is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    // OnClickListener: ======================

    @Override
    public void onClick(View v)
    {
        // The if covers the whole builder chain, so only the format button opens the confirmation
        // dialog.
        if (v.getId() == R.id.format)
        new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.warning))
                .setMessage(getString(R.string.cam_sd_format_alert))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    // Only the command is written here and the screen does not change yet; the
                    // format view starts when status 3 reaches setSdCardInfo.
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Format SD card
                        mController.write("fenrofen_camera_params", FenrofenController.PARAMS_DEVICE_FORMAT_SD);
                    }
                })
                .setCancelable(false)
                .show();
    }

    // Public: ===============================

    public void setSdCardInfo(Triplet<Integer, String, String> sdcardinfo)
    {
        // Status codes are handled as follows. 1 shows the returned texts. 5 re-reads info after
        // one second. 3 starts the format view. 2, 4 and 6 show the no-card text, with the error
        // texts shown only for 4 and 6. Any other code changes nothing.
        if (sdcardinfo.getFirst() == 1)
        {
            ((DeviceControlActivity) getActivity()).notify(getContext(), "SUCCEED_MESSAGE");
            mCapacityTextView.setText(sdcardinfo.getSecond());
            mFreeSpaceTextView.setText(sdcardinfo.getThird());
            // An empty capacity string still sets both texts, but the free-space view, the button
            // and the ring keep their earlier visibility.
            if (!TextUtils.isEmpty(sdcardinfo.getSecond()))
            {
                mFreeSpaceTextView.setVisibility(View.VISIBLE);
                mFormatBtn.setVisibility(View.VISIBLE);
                mFormatBtn.setEnabled(true);
                mRoundProgressBar.setVisibility(View.GONE);
            }
        }
        else if (sdcardinfo.getFirst() == 5)
        {
            // Status 5 has no retry limit: info is read once a second for as long as 5 keeps
            // coming back.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    mController.read("fenrofen_camera_get_sd_card_info");
                }
            }, 1000);
        }
        else if (sdcardinfo.getFirst() == 3)
        {
            formatBegin();
        }
        else if (sdcardinfo.getFirst() == 2
                || sdcardinfo.getFirst() == 4
                || sdcardinfo.getFirst() == 6)
        {
            ((DeviceControlActivity) getActivity()).notify(getContext(), "SUCCEED_MESSAGE");
            mCapacityTextView.setText(getString(R.string.cam_sdcard_none));
            mFreeSpaceTextView.setText(getString(R.string.cam_sdcard_none));
            if (sdcardinfo.getFirst() == 4 || sdcardinfo.getFirst() == 6)
            {
                mErrTitle.setVisibility(View.VISIBLE);
                mErrDesc.setVisibility(View.VISIBLE);
            }
            else
            {
                mErrTitle.setVisibility(View.GONE);
                mErrDesc.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The button is disabled and hidden so a second format can't be requested while this one runs.
     * The ring and failure count start from 0 before the first percentage read.
     */
    public void formatBegin()
    {
        Log.e(TAG, "formatBegin");

        ((DeviceControlActivity) getActivity()).notify(getContext(), "SUCCEED_MESSAGE");
        mFormatBtn.setEnabled(false);
        mFormatBtn.setVisibility(View.GONE);
        mCapacityTextView.setText(getString(R.string.sd_card_formatting));
        mFreeSpaceTextView.setText(getString(R.string.sd_card_formatting));

        mRoundProgressBar.setProgress(0);
        mRoundProgressBar.setVisibility(View.VISIBLE);
        mFailedCount = 0;

        mController.read("fenrofen_camera_get_formating_percentage");
    }

    public void updateFormatPercent(int progress, String msg)
    {
        Log.e(TAG, "updateFormatPercent progress:" + progress + "; msg:" + msg);
        // -2 means a failed read and is retried. -1 and 100 end the format. Any other value is
        // progress.
        if (progress == -2)
        {
            // The count starts at 0, and each -2 while the count is 0 to 3 increments it and
            // retries. That gives four retries; the fifth -2, seen with a count of 4, restores the
            // button and shows the failure toast without re-reading card info.
            if(mFailedCount > 3)
            {
                mRoundProgressBar.setProgress(0);
                mRoundProgressBar.setVisibility(View.GONE);
                mFormatBtn.setEnabled(true);
                mFormatBtn.setVisibility(View.VISIBLE);
                final Toast failedToast = Toast.makeText(getContext(), R.string.camera_format_sd_card_failed, Toast.LENGTH_SHORT);
                failedToast.show();
            }
            else
            {
                // Retry reading the format percentage
                mFailedCount++;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        mController.read("fenrofen_camera_get_formating_percentage");
                    }
                }, 1000);
            }
        }
        else if (progress != 100 && progress != -1)
        {
            // For example, a reply of 40 sets the ring to 40 and reads the percentage again one
            // second later.
            mRoundProgressBar.setProgress(progress);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    mController.read("fenrofen_camera_get_formating_percentage");
                }
            }, 1000);
        }
        else
        {
            // The success toast and "formatted" text appear only if the ring had moved above 0. A
            // -1 or 100 arriving while the ring is still at 0 goes straight to re-reading card
            // info.
            if (mRoundProgressBar.getProgress() > 0)
            {
                final Toast successToast = Toast.makeText(getContext(), R.string.camera_format_sd_card_success, Toast.LENGTH_SHORT);
                successToast.show();
                mRoundProgressBar.setProgress(100);
                mRoundProgressBar.setContent(getString(R.string.sdcard_formated));
                ((DeviceControlActivity) getActivity()).notify(getContext(), "PROGRESS_MESSAGE", getString(R.string.please_wait));
            }
            // The fresh info read brings the capacity and free space back, and status 1 then hides
            // the ring.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    mController.read("fenrofen_camera_get_sd_card_info");
                }
            }, 1000);
        }
    }
}
