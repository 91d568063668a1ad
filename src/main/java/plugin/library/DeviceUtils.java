/*
 * Maps a rectangle given in a 320x480 content space onto real screen pixels for screenshots,
 * choosing the scale and letterbox offset from the device's size class and orientation.
 * getSSWidthHeightXY reads the full display size from getDevicePixelsWidthHeight, computes a
 * phone-portrait default, then overrides it for phone landscape or for tablets. The other helpers
 * only read the current Configuration.
 */
package plugin.library;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;

import com.ansca.corona.CoronaActivity;

import java.util.HashMap;
import java.util.Map;

public class DeviceUtils {

    /**
     * Only the large and xlarge size classes count as tablets; small, normal and undefined layouts
     * all return true.
     */
    public static boolean isPhone (Context context){
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;

        switch(size) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return false;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return false;
            default:
                return true;
        }
    }

    public static boolean isLandscape(Context context) {
        return (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    public static boolean isPortrait(Context context) {
        return (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * getRealMetrics measures the whole display, including areas taken by system bars. The values
     * are returned as doubles under "deviceWidth" and "deviceHeight".
     */
    public static Map<String, Double> getDevicePixelsWidthHeight(CoronaActivity coronaActivity){
        Map<String, Double> rslt = new HashMap<>();

        double screenWidthFloat = 0;
        double screenHeightFloat = 0;

        DisplayMetrics metrics = new DisplayMetrics();
        coronaActivity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

        screenHeightFloat = metrics.heightPixels;
        screenWidthFloat = metrics.widthPixels;

        rslt.put("deviceWidth", screenWidthFloat);
        rslt.put("deviceHeight", screenHeightFloat);
        return rslt;
    }

    /**
     * The width and height arguments are used as the right and bottom edges, not as sizes, because
     * the results are computed from width - x and height - y.
     */
    public static Map<String, Double> getSSWidthHeightXY(CoronaActivity coronaActivity,
                                                         double x, double width, double y, double height){
        Map<String, Double> rslt = new HashMap<>();
        Map<String, Double> deviceDimensions = getDevicePixelsWidthHeight(coronaActivity);

        double deviceHeight = deviceDimensions.get("deviceHeight");
        double deviceWidth = deviceDimensions.get("deviceWidth");

        // Content is a 320x480 area scaled to fit the device and centred (letterboxed)
        double wrtScaleWidth = deviceWidth/320;
        double wrtScaleHeight = deviceHeight/480;
        double currentDeviceRatio = deviceHeight / deviceWidth;

        // Default (phone portrait): scale by width, centre vertically
        double rsltScreenShotWidth = wrtScaleWidth * (width - x);
        double rsltScreenShotHeight = wrtScaleWidth * (height - y);
        double rsltScreenShotXAxis = wrtScaleWidth * x;
        // For example, a 1080x1920 phone gives a scale of 3.375 and a ratio of about 1.778. The
        // vertical offset is (568.9 - 480) * 0.5 * 3.375, about 150. So x=10, y=20, width=110,
        // height=70 maps to a 337.5 x 168.75 region at (33.75, 217.5).
        double rsltScreenShotYAxis = (currentDeviceRatio*320 - 480) * 0.5f * wrtScaleWidth + wrtScaleWidth * y;

        if(isPhone(coronaActivity)){
            if(isLandscape(coronaActivity)){
                Log.d("Corona","Phone Landscape Mode");
                // In landscape the 320-unit side lies along the screen height, so the scale comes
                // from the height and the content is centred horizontally. A 1920x1080 phone gives
                // a scale of 3.375 and an x offset of about 150.
                double wrtScaleHeight_settings = deviceHeight/320;

                rsltScreenShotWidth = wrtScaleHeight_settings * (width - x);
                rsltScreenShotHeight = wrtScaleHeight_settings * (height - y);
                rsltScreenShotXAxis = ((deviceWidth/deviceHeight) * 320 - 480)*0.5f* wrtScaleHeight_settings +
                        wrtScaleHeight_settings*x;
                rsltScreenShotYAxis = wrtScaleHeight_settings*y;
            }
        }else{
            if(isLandscape(coronaActivity)){
                Log.d("Corona","Tablet Landscape Mode");
                double wrtScaleWidth_settings = deviceWidth/480;
                double wrtScaleHeight_settings = deviceHeight/320;
                double ratioScale = deviceWidth/deviceHeight;

                // This offset goes negative when the screen is wider than 3:2. On 2560x1600 the
                // ratio is 1.6, so 480/1.6 - 320 = -20. The height-based branch then uses a scale
                // of 5 and an x offset of (512 - 480) * 0.5 * 5 = 80.
                double specialYAxis = ((480/ratioScale) - 320) * 0.5f * wrtScaleWidth_settings;
                rsltScreenShotWidth = wrtScaleWidth_settings * (width - x);
                rsltScreenShotHeight = wrtScaleWidth_settings * (height - y);
                rsltScreenShotXAxis = wrtScaleWidth_settings * x;
                rsltScreenShotYAxis = (wrtScaleWidth_settings*y) + specialYAxis;
                if(specialYAxis < 0 ){
                    Log.d("Corona", "Handling special case in tablet for landscape mode: ");
                    rsltScreenShotXAxis = (ratioScale*320 - 480)*0.5f*wrtScaleHeight_settings + (wrtScaleHeight_settings*x);
                    rsltScreenShotWidth = (width - x) * wrtScaleHeight_settings;
                    rsltScreenShotHeight = (height - y) * wrtScaleHeight_settings;
                    rsltScreenShotYAxis = wrtScaleHeight_settings*y;
                }
            }else{
                Log.d("Corona","Tablet Portrait Mode");
                // This offset is non-negative when height/width is at most 1.5. On 1536x2048 the
                // ratio is 1.333 and the scale is about 4.267, giving (360 - 320) * 0.5 * 4.267,
                // about 85.3. Taller screens keep the width-based default.
                double specialXAxis = ((480 / currentDeviceRatio) - 320) * 0.5f * wrtScaleHeight;

                if(specialXAxis < 0 ){
                    // Keep the default width-based values
                    Log.d("Corona", "Handling special case in tablet for portrait mode: ");
                }else{
                    rsltScreenShotXAxis = (wrtScaleHeight * x) + specialXAxis;
                    rsltScreenShotWidth = (width - x) * wrtScaleHeight;
                    rsltScreenShotHeight = (height - y) * wrtScaleHeight;
                    rsltScreenShotYAxis = wrtScaleHeight*y;
                }
            }
        }

        // Callers read the results under these four keys.
        rslt.put("screenShotWidth", rsltScreenShotWidth);
        rslt.put("screenShotHeight", rsltScreenShotHeight);
        rslt.put("screenShotXPosition", rsltScreenShotXAxis);
        rslt.put("screenShotYPosition", rsltScreenShotYAxis);


        return rslt;
    }

}
