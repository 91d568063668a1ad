/*
 * Checks DeviceUtils.getSSWidthHeightXY on screens of several shapes, each given with an mdpi
 * qualifier so that one dp equals one pixel.
 */
package plugin.library;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Map;

import plugin.LuaApp;

/** The content region x 8..104, y 16..208 of the 320x480 content area, in device pixels. */
public class DeviceUtilsTest extends LuaApp {
    private String region() {
        // The four numbers are the region's left, right, top and bottom edges in content units,
        // and the result is formatted as x,y then width x height, rounded to whole pixels.
        Map<String, Double> r = DeviceUtils.getSSWidthHeightXY(activity, 8, 104, 16, 208);
        return String.format("%.0f,%.0f %.0fx%.0f", r.get("screenShotXPosition"), r.get("screenShotYPosition"),
                r.get("screenShotWidth"), r.get("screenShotHeight"));
    }

    @Test
    @Config(qualifiers = "w1080dp-h2400dp-normal-port-mdpi")
    public void phonePortraitFitsTheWidth() {
        // The scale is 1080/320 = 3.375, so the width is 96 x 3.375 = 324, the height is 192 x
        // 3.375 = 648, x = 8 x 3.375 = 27, and y = (2400 - 480 x 3.375)/2 + 16 x 3.375 = 390 + 54
        // = 444.
        assertEquals("27,444 324x648", region());
    }

    @Test
    @Config(qualifiers = "w2400dp-h1080dp-normal-land-mdpi")
    public void phoneLandscapeFitsTheHeight() {
        // The 320 side lies along the 1080 height at the same scale of 3.375, so x = (2400 -
        // 1620)/2 + 27 = 417 and y = 54.
        assertEquals("417,54 324x648", region());
    }

    @Test
    @Config(qualifiers = "w2048dp-h1536dp-xlarge-land-mdpi")
    public void tabletLandscapeFitsTheWidth() {
        assertEquals("34,154 410x819", region());
    }

    @Test
    @Config(qualifiers = "w2560dp-h1600dp-xlarge-land-mdpi")
    public void wideTabletLandscapeFitsTheHeight() {
        assertEquals("120,80 480x960", region());
    }

    @Test
    @Config(qualifiers = "w1536dp-h2048dp-xlarge-port-mdpi")
    public void tabletPortraitFitsTheHeight() {
        assertEquals("119,68 410x819", region());
    }

    @Test
    @Config(qualifiers = "w1600dp-h2560dp-xlarge-port-mdpi")
    public void tallTabletPortraitFitsTheWidth() {
        assertEquals("40,160 480x960", region());
    }
}
