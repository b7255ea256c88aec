/*
 * Fills the pillow database with one hour of per-minute readings, has a TransferResultDialog draw
 * its pressure and motion charts over that hour, and then checks both the chart data and the
 * rendered pixels. The rows go into PILLOW_MINUTE_DATA through SmartPillowDatabaseHelper. The
 * entry counts the test asserts show that the dialog reads those rows back for the range passed to
 * drawPressureChart and drawMotionChart. Both draw calls come before show, and the main looper is
 * idled before any view is looked up. The decor view is then drawn into a bitmap, saved as a PNG
 * and scanned for two theme colours.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.tools.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.pritatra.sleepsmart.sleepsmartcoach.R;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.SmartPillowDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransferResultDialogTest {

    @Test
    public void theNightsMinutesAreDrawnAsPressureLineAndMotionBars() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SQLiteDatabase db = SmartPillowDatabaseHelper.getInstance(activity).getWritableDatabase();
        // Rounds 1_700_000_000_000 down to a whole epoch hour and adds ten minutes. The remainder
        // is 800_000, so start is 1_699_999_200_000 + 600_000 = 1_699_999_800_000, and the first
        // pressure entry is expected at x = 10.
        long start = 1_700_000_000_000L - (1_700_000_000_000L % 3_600_000L) + 10 * 60_000L;
        for (int i = 0; i < 60; i++) {
            ContentValues row = new ContentValues();
            row.put("START_DATE", start);
            row.put("TIME_STAMP", start + i * 60_000L);
            // Pressure swings 40,000 either side of 8,000,000 on a sine whose period is about 37.7
            // minutes.
            row.put("AIR_AVG", 8_000_000 + (int) (40_000 * Math.sin(i / 6.0)));
            // Movement is 8,192 for the first half hour and five times that, 40,960, for the
            // second half.
            row.put("AIR_MAXSUBMIN", i < 30 ? 8_192 : 40_960);
            db.insert("PILLOW_MINUTE_DATA", null, row);
        }
        // end is the TIME_STAMP of the last row, so the 60-entry assertion needs the range to
        // include both ends.
        long end = start + 59 * 60_000L;

        TransferResultDialog resultDialog = new TransferResultDialog(activity);
        resultDialog.drawPressureChart(start, end);
        resultDialog.drawMotionChart(start, end);
        resultDialog.show();
        // Runs the posted show work so the decor view gets laid out; with a zero width or height,
        // Bitmap.createBitmap would throw.
        ShadowLooper.idleMainLooper();

        Dialog dialog = ShadowDialog.getLatestDialog();
        LineChart pressure = (LineChart) dialog.findViewById(R.id.transferresult_pressurechart_lc);
        LineDataSet set = pressure.getData().getDataSetByIndex(0);
        assertEquals(60, set.getEntryCount());
        assertEquals(10f, set.getEntryForIndex(0).getX(), 0.001f);
        BarChart motion = (BarChart) dialog.findViewById(R.id.transferresult_motionchart_bc);
        assertEquals(6, motion.getData().getDataSetByIndex(0).getEntryCount());
        assertEquals(6, motion.getData().getDataSetByIndex(1).getEntryCount());

        // The native graphics mode on the class makes this draw real pixels; the target folder
        // must already exist for the file to open.
        View screen = dialog.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/transfer-result.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(countNear(picture, activity.getColor(R.color.orange_maintheme)) > 50);
        assertTrue(countNear(picture, activity.getColor(R.color.skyblue_chartbar)) > 50);
    }

    /**
     * Counts pixels whose red, green and blue each lie less than 12 from the colour, ignoring
     * alpha. Against (255, 140, 0), a pixel of (246, 150, 8) counts and one of (240, 140, 0) does
     * not.
     */
    private static int countNear(Bitmap picture, int color) {
        int count = 0;
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                int p = picture.getPixel(x, y);
                if (Math.abs(Color.red(p) - Color.red(color)) < 12 && Math.abs(Color.green(p) - Color.green(color)) < 12
                        && Math.abs(Color.blue(p) - Color.blue(color)) < 12) count++;
            }
        }
        return count;
    }
}
