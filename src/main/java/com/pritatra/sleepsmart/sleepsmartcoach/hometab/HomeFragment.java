/*
 * Builds the home screen: one button switches the main activity to tab 1, another starts a data
 * transfer, and a wheel view is looked up for the alarm time. A transfer begins only when the
 * Bluetooth controller reports a connection and preferences report no transfer running. Then a
 * progress dialog is shown, transferReceiver is registered for five result actions and a
 * DataTransferThread is started. The receiver dismisses the progress dialog, shows the matching
 * result and unregisters itself, and transferReceiverRegistered lets onDestroyView unregister it
 * if no result came. A three-step tutorial is chained through dialog dismissals until a preference
 * marks it done.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.hometab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pritatra.sleepsmart.sleepsmartcoach.R;
import com.pritatra.sleepsmart.sleepsmartcoach.activity.ActivityMain;
import com.pritatra.sleepsmart.sleepsmartcoach.hometab.loopview.LoopView;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.AppPreferences;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.DisplayUtils;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.LogHelper;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.bluetooth.BluetoothController;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.datatransfer.DataTransferThread;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.dialog.AlertDialogHelper;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.dialog.ProgressDialogs;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.dialog.TransferResultDialog;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.dialog.TutorialDialog;

public class HomeFragment extends Fragment {

    private View rootView;

    /**
     * Shared controller singleton, read here only through isConnected.
     */
    private BluetoothController bluetoothManager;
    /**
     * Preferences singleton: read for the running-transfer flag and the home tutorial flag, and
     * written when the last tutorial dialog is dismissed.
     */
    private AppPreferences sessionManager;

    private Button startButton, dataTransferButton;
    private LoopView alarmTimeLoop;

    /**
     * Next tutorial step to show, 0 to 2; it becomes 3 after the last dialog, and showTutorial
     * then does nothing. It lives only as long as this instance, so a new fragment starts again at
     * step 0 until the preference is written.
     */
    private int tutorialStep = 0;
    /**
     * Set together with each registerReceiver and unregisterReceiver call, because unregistering a
     * receiver that is not registered throws IllegalArgumentException.
     */
    private boolean transferReceiverRegistered = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        bluetoothManager = BluetoothController.getInstance(getContext());
        sessionManager = AppPreferences.getInstance(getContext());

        rootView = inflater.inflate(R.layout.fragment_home, container, false);

        bindViews();
        showTutorial();
        return rootView;
    }

    public void bindViews() {
        startButton = (Button) rootView.findViewById(R.id.home_start_btn);
        // The cast requires the hosting activity to be ActivityMain.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityMain) getActivity()).selectTab(1);
            }
        });

        dataTransferButton = (Button) rootView.findViewById(R.id.home_datatransfer_btn);
        dataTransferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDataTransfer();
            }
        });

        // alarmTimeLoop is only looked up here; no listener or values are set on it in this code.
        alarmTimeLoop = (LoopView) rootView.findViewById(R.id.home_wheelview_lp);
    }

    /**
     * Checks run in order: without a connection the not-connected alert is shown; with a transfer
     * already running the background alert is shown; otherwise the transfer starts and the method
     * returns before any alert.
     */
    private void startDataTransfer() {
        AlertDialogHelper alert;
        if (bluetoothManager.isConnected()) {
            if (!sessionManager.isDataTransferring()) {
                ProgressDialogs.show(getContext(), "Please wait", "Transferring the data...");
                LogHelper.debug("FragmentHome", "REGISETER FORCE DATA TRANSFER RECEIVER");
                // The receiver is registered before the thread starts, so a result sent right away
                // can still reach it.
                getActivity().registerReceiver(transferReceiver, createTransferFilter());
                transferReceiverRegistered = true;
                new DataTransferThread(getContext()).start();
                return;
            } else {
                alert = new AlertDialogHelper(getActivity());
                alert.setTitle(getString(R.string.dialog_alert_datatransfer_failed));
                alert.setMessage(getString(R.string.dialog_alert_datatransfer_onbackground));
            }
        } else {
            alert = new AlertDialogHelper(getActivity());
            alert.setTitle(getString(R.string.dialog_alert_datatransfer_failed));
            alert.setMessage(getString(R.string.dialog_alert_datatransfer_nopillowconnected));
        }
        alert.show();
    }

    /**
     * Handles one result per registration: each of the five actions first dismisses the progress
     * dialog, and after any of them the receiver unregisters itself, so the next transfer
     * registers it again.
     */
    private final BroadcastReceiver transferReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AlertDialogHelper alert;

            if (intent.getAction().equals("THREAD_DATATRANSFER_PACKETLOSS")) {
                ProgressDialogs.dismiss();
                alert = new AlertDialogHelper(getActivity());
                alert.setTitle(getString(R.string.dialog_alert_datatransfer_failed));
                alert.setMessage(getString(R.string.dialog_alert_datatransfer_packetloss));
                alert.show();
            } else if (intent.getAction().equals("THREAD_DATATRANSFER_FAIL")) {
                ProgressDialogs.dismiss();

                alert = new AlertDialogHelper(getActivity());
                alert.setTitle(getString(R.string.dialog_alert_datatransfer_failed));
                alert.setMessage(getString(R.string.dialog_alert_datatransfer_signalweak));
                alert.show();
            } else if (intent.getAction().equals("THREAD_DATATRANSFER_SUCCESS")) {
                // Success shows no dialog; the activity switches to tab 5 instead.
                ProgressDialogs.dismiss();
                ((ActivityMain) getActivity()).selectTab(5);
            } else if (intent.getAction().equals("THREAD_DATATRANSFER_DATAISSHORT")) {
                ProgressDialogs.dismiss();
                alert = new AlertDialogHelper(getActivity());
                alert.setTitle(getString(R.string.dialog_alert_datatransfer_failed));
                alert.setMessage(getString(R.string.dialog_alert_datatransfer_datashort));
                alert.show();
            } else if (intent.getAction().equals("THREAD_DATATRANSFER_NOSLEEPDATA")) {
                ProgressDialogs.dismiss();
                TransferResultDialog resultDialog = new TransferResultDialog(getActivity());
                resultDialog.setTitle(getString(R.string.dialog_alert_datatransfer_succeedbut));
                resultDialog.setMessage(getString(R.string.dialog_alert_datatransfer_nosleep));
                // Both charts take the startTime and endTime extras, with 0 used when an extra is
                // missing.
                resultDialog.drawPressureChart(intent.getLongExtra("startTime", 0), intent.getLongExtra("endTime", 0));
                resultDialog.drawMotionChart(intent.getLongExtra("startTime", 0), intent.getLongExtra("endTime", 0));
                resultDialog.show();
            }
            // Runs after every branch, the success branch that switched tabs included.
            getActivity().unregisterReceiver(transferReceiver);
            transferReceiverRegistered = false;
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A result that comes after the screen is gone finds no receiver of this fragment left.
        if (transferReceiverRegistered) getActivity().unregisterReceiver(transferReceiver);
        transferReceiverRegistered = false;
    }

    /**
     * Lists the five actions that the receiver's branches test; an action added in one place must
     * be added in the other.
     */
    private IntentFilter createTransferFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("THREAD_DATATRANSFER_PACKETLOSS");
        filter.addAction("THREAD_DATATRANSFER_FAIL");
        filter.addAction("THREAD_DATATRANSFER_SUCCESS");
        filter.addAction("THREAD_DATATRANSFER_DATAISSHORT");
        filter.addAction("THREAD_DATATRANSFER_NOSLEEPDATA");
        return filter;
    }

    /**
     * Shows at most one tutorial dialog per call and advances tutorialStep before showing it, so
     * the dismiss listener's call back into showTutorial picks the next step: connection status,
     * then the sleep summary, then the alarm button. Nothing is shown while
     * TutorialDialog.getShown() is true or once step 3 is reached.
     */
    public void showTutorial() {
        // Once dismissHomeTutorial has run, later views skip the whole chain here.
        if (!sessionManager.shouldShowHomeTutorial()) return;

        TutorialDialog tutorial;
        FragmentManager manager;
        String tag;

        if (!TutorialDialog.getShown() && tutorialStep == 0) {
            tutorial = new TutorialDialog();
            tutorial.setTranslucentFog(false);
            tutorial.setContentGravity(Gravity.TOP);
            tutorial.setContentAboveExtra(DisplayUtils.dpToPx(getContext(), 50.0f));
            tutorial.setTriangleAboveGravity(Gravity.END);
            tutorial.setTriangleAboveRightWidth(DisplayUtils.dpToPx(getContext(), 70.0f));
            tutorial.setTriangleBottomVisibility(View.GONE);
            tutorial.setMessage("Current pillow connection status. Click here if you want to connect to your pillow.");
            tutorial.setButtonText("OK!");
            tutorial.setDismissListener(new TutorialDialog.DismissListener() {
                @Override
                public void onDismissed() {
                    showTutorial();
                }
            });
            tutorialStep = 1;
            manager = getFragmentManager();
            tag = "TUTORIAL1";
        } else if (!TutorialDialog.getShown() && tutorialStep == 1) {
            tutorial = new TutorialDialog();
            tutorial.setTranslucentFog(false);
            tutorial.setContentGravity(Gravity.TOP);
            // rootView.getHeight() is meaningful only after layout; this step is reached from the
            // first dialog's dismiss listener, not from onCreateView, where a freshly inflated
            // view still has height 0.
            tutorial.setContentAboveExtra(rootView.getHeight() - DisplayUtils.dpToPx(getContext(), 95.0f));
            tutorial.setTriangleAboveGravity(Gravity.CENTER);
            tutorial.setTriangleAboveLeftWidth(0);
            tutorial.setTriangleAboveRightWidth(0);
            tutorial.setTriangleBottomVisibility(View.GONE);
            tutorial.setMessage("This shows your latest sleep information along with a 5 day trend plot.");
            tutorial.setButtonText("OK!");
            tutorial.setDismissListener(new TutorialDialog.DismissListener() {
                @Override
                public void onDismissed() {
                    showTutorial();
                }
            });
            tutorialStep = 2;
            manager = getFragmentManager();
            tag = "TUTORIAL2";
        } else if (!TutorialDialog.getShown() && tutorialStep == 2) {
            tutorial = new TutorialDialog();
            tutorial.setTranslucentFog(false);
            tutorial.setContentGravity(Gravity.BOTTOM);
            tutorial.setContentBottomHeight(DisplayUtils.dpToPx(getContext(), 165.0f));
            tutorial.setTriangleAboveVisibility(View.GONE);
            tutorial.setTriangleBottomGravity(Gravity.START);
            tutorial.setTriangleBottomLeftWidth(DisplayUtils.dpToPx(getContext(), 83.5f));
            tutorial.setMessage("Click this button for turning the alarm on and tracking your sound. Pillow always tracks your sleep.");
            tutorial.setButtonText("OK!");
            tutorial.setDismissListener(new TutorialDialog.DismissListener() {
                @Override
                public void onDismissed() {
                    // Only the last dialog writes the preference, so leaving before it is
                    // dismissed shows the tutorial again next time.
                    sessionManager.dismissHomeTutorial();
                }
            });
            tutorialStep = 3;
            manager = getFragmentManager();
            tag = "TUTORIAL3";
        } else return;
        // Each of the three branches sets tutorial, manager and tag before this call, and the
        // final else returns, so none of them is used unassigned.
        tutorial.show(manager, tag);
    }
}
