/*
 * Shows a dialog for testing a vibration pattern. Four number fields are filled from the stored
 * period and compare values. The test button validates them, saves them back to AppPreferences and
 * sends them as a 20-byte packet through the BluetoothController. showDialog must run before the
 * button can be used, because it sets the preferences field and the dialog that the click handler
 * reads.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.tools;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.pritatra.sleepsmart.sleepsmartcoach.R;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.bluetooth.BluetoothController;

public class VibrationTestDialog {
    EditText period1Input;
    EditText period2Input;
    EditText compare1Input;
    EditText compare2Input;
    Button testButton;
    AppPreferences preferences;
    final byte[] bitMasks = {0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01};
    Dialog dialog = null;
    BluetoothController bluetooth;

    public VibrationTestDialog(BluetoothController bluetoothController) {
        bluetooth = bluetoothController;
    }

    private boolean isInvalid(EditText editText) {
        // Input is invalid when, after trimming, it is not a number of one to nine digits,
        // so a blank field or one that Integer.valueOf can't read stops the test before it is saved.
        String text = editText.getText().toString().trim();
        // Nine digits reach at most 999,999,999, below Integer.MAX_VALUE, so the later
        // Integer.valueOf calls cannot overflow; leading zeros such as 007 still pass.
        return !text.matches("[0-9]{1,9}");
    }

    /**
     * Does nothing when showDialog has not been called.
     */
    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void showDialog(Context context) {
        View messageView = LayoutInflater.from(context).inflate(R.layout.test_vibration, null, false);

        preferences = AppPreferences.getInstance(context);
        period1Input = (EditText) messageView.findViewById(R.id.test_period1);
        period1Input.setText(preferences.getPeriod(1));

        period2Input = (EditText) messageView.findViewById(R.id.test_period2);
        period2Input.setText(preferences.getPeriod(2));

        compare1Input = (EditText) messageView.findViewById(R.id.test_compare1);
        compare1Input.setText(preferences.getCompare(1));

        compare2Input = (EditText) messageView.findViewById(R.id.test_compare2);
        compare2Input.setText(preferences.getCompare(2));

        testButton = (Button) messageView.findViewById(R.id.test_button);
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An invalid field ends the click before the button, the saved values or Bluetooth
                // are touched.
                if (isInvalid(period1Input)) {
                    return;
                }
                if (isInvalid(period2Input)) {
                    return;
                }
                if (isInvalid(compare1Input)) {
                    return;
                }
                if (isInvalid(compare2Input)) {
                    return;
                }
                // The button is no longer clickable after this, so further taps send nothing more.
                testButton.setText("Requesting...");
                testButton.setClickable(false);
                preferences.savePeriods(period1Input.getText().toString().trim(),
                        compare1Input.getText().toString().trim(),
                        period2Input.getText().toString().trim(),
                        compare2Input.getText().toString().trim());
                // Values above 255 keep only the low byte, e.g. 300 becomes 44.
                byte period1 = (byte) (Integer.valueOf(period1Input.getText().toString().trim()) & 0xFF);
                byte compare1 = (byte) (Integer.valueOf(compare1Input.getText().toString().trim()) & 0xFF);

                // 200 becomes the Java byte -56, which is the same 0xC8 bit pattern in the packet.
                byte period2 = (byte) (Integer.valueOf(period2Input.getText().toString().trim()) & 0xFF);
                byte compare2 = (byte) (Integer.valueOf(compare2Input.getText().toString().trim()) & 0xFF);

                // The four-byte group period1, compare1, period2, compare2 is repeated five times;
                // inputs 100, 1, 100, 1 give that group twenty bytes long.
                byte[] data = new byte[]{period1, compare1, period2, compare2,
                        period1, compare1, period2, compare2,
                        period1, compare1, period2, compare2,
                        period1, compare1, period2, compare2,
                        period1, compare1, period2, compare2};
                bluetooth.writeAlarmPatternPacket(data);
                // From here on, back and taps outside no longer close the dialog; dismissDialog
                // still does.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
            }
        });

        // Created after the listener is attached; the handler reads the field only on a click,
        // which needs the shown dialog, so the field is set by then.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(messageView);
        dialog.show();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
