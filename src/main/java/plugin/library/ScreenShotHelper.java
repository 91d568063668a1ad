package plugin.library;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScreenShotHelper {
    public static void saveScreenshotToInternalStorage(CoronaActivity activity, Bitmap screenshot, File file) {
        FileOutputStream fos = null;
        try {
            if(file.exists()){
                Log.d("Corona","Screen Shot name file already exists. Deleting it...");
                // The deletion result is ignored. FileOutputStream truncates an existing file
                // anyway.
                file.delete();
            }

            // Save the screenshot to the file
            fos = new FileOutputStream(file);
            // PNG is lossless, so the quality argument 100 has no effect.
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, fos);
            Log.i("Corona", "Screenshot saved to internal storage");
        } catch (IOException e) {
            e.printStackTrace();
            Log.i("Corona", "Failed to save screenshot");
        } finally {
            // Close the OutputStream
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Arguments are device pixels, e.g. from getSSWidthHeightXY. Casts truncate, so 390.7 becomes
     * 390. createBitmap throws when width or height truncates to 0 or less.
     */
    public static Bitmap captureWebViewRegion(double x, double y, double width, double height) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        // Create a bitmap of the desired size
        // Ensure width and height are integers
        Bitmap screenshot = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screenshot);

        // Draw the region of interest onto the canvas
        View view = activity.getWindow().getDecorView().getRootView();
        // Shifts the region's top-left to canvas (0,0). Anything outside the bitmap bounds is
        // clipped.
        canvas.translate((int) -x, (int) -y); // Ensure x and y are integers
        view.draw(canvas);

        return screenshot;
    }
}
