/*
 * Runs the MapNavigator plugin inside a Cordova activity under Robolectric and checks how
 * goToMapNavigation picks and launches a map app. It does this through the results the web view
 * would send to JavaScript and the intents the activity starts. HostActivity registers the plugin
 * as config.xml would and records every PluginResult instead of sending it, and exec feeds in
 * actions and raw JSON arguments as cordova.exec does. Each test first sets installed packages or
 * intent filters on the shadow package manager, because the plugin decides what to launch from
 * them. It then reads the URI of the next started activity.
 */
package org.calbetor.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garnedor.plugin_map.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MapNavigatorTest {

    /** The app that a Cordova project generates: config.xml's feature, and what reaches JavaScript. */
    public static class HostActivity extends CordovaActivity {
        /**
         * Filled in the order the results arrive; tests index into it, and its size counts how
         * many results a call produced.
         */
        final List<PluginResult> results = new ArrayList<>();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // init creates appView through makeWebView and hands it the plugin entries; without
            // it, appView stays null and exec fails.
            init();
        }

        @Override
        protected void loadConfig() {
            super.loadConfig();
            // With onload false, the plugin is only created on its first exec, not at startup.
            pluginEntries.add(new PluginEntry("MapNavigator", "org.calbetor.map.MapNavigator", false));
        }

        @Override
        protected CordovaWebView makeWebView() {
            return new CordovaWebViewImpl(makeWebViewEngine()) {
                @Override
                public void sendPluginResult(PluginResult cr, String callbackId) {
                    // The callback id is dropped because every call uses the same one; results are
                    // told apart only by their position in the list.
                    results.add(cr);
                }
            };
        }

        // As cordova.exec(ok, fail, "MapNavigator", action, args) reaches Android.
        void exec(String action, String rawArgs) {
            // rawArgs must be a JSON array string whose first element is the parameter object, as
            // the empty-array test shows.
            appView.getPluginManager().exec("MapNavigator", action, "MapNavigator1", rawArgs);
        }
    }

    /**
     * A fragment of an object literal that navigate wraps in braces; the coordinates serve as
     * GCJ-02 in the AMap and conversion tests.
     */
    private static final String TIANANMEN = "latitude:39.90923,longitude:116.397428";

    private HostActivity activity;
    private ShadowPackageManager packages;

    @Before
    public void startHost() {
        // setup runs onCreate, so the plugin entry and the web view exist before any test calls
        // exec.
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        packages = shadowOf(activity.getPackageManager());
    }

    private void navigate(String params) {
        // Wraps the fields in one object inside a one-element array, the shape of JavaScript
        // passing a single object.
        activity.exec("goToMapNavigation", "[{" + params + "}]");
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        packages.installPackage(info);
    }

    private Uri startedUri() {
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // launch, or null when there is none.
        return shadowOf(activity).getNextStartedActivity().getData();
    }

    private void assertError(int index, String message) {
        PluginResult result = activity.results.get(index);
        // getStatus returns an int, so the enum is compared by its ordinal.
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals(message, result.getStrMessage());
        // Errors keep the callback alive, so one call can deliver more than one result; the
        // incomplete-parameter test expects two.
        assertTrue(result.getKeepCallback());
    }

    private void assertStoreOpenedAndError(String packageName, String message) {
        assertEquals("market://details?id=" + packageName, startedUri().toString());
        // The store error is taken as the last result, whatever came before it.
        assertError(activity.results.size() - 1, message);
    }

    @Test
    public void aMapStartsWithGcj02AndTheAppLabel() {
        install("com.autonavi.minimap");
        // Gives the host app a label so that sourceApplication has a known value, OK.
        packages.getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.labelRes = android.R.string.ok;
        navigate("mapType:'AMap',locationDescribe:'天安门 & 广场',coordType:'gcj02'," + TIANANMEN);

        // The space becomes %20 and the ampersand %26, so the place name can't split the query.
        assertEquals("androidamap://navi?sourceApplication=OK&poiname=%E5%A4%A9%E5%AE%89%E9%97%A8%20%26%20%E5%B9%BF%E5%9C%BA"
                + "&lat=39.90923&lon=116.397428&dev=1&style=2", startedUri().toString());
        assertEquals(PluginResult.Status.OK.ordinal(), activity.results.get(0).getStatus());
    }

    @Test
    public void tencentMapStartsWhenAnAppResolvesItsScheme() throws Exception {
        ComponentName tencentMap = new ComponentName("com.tencent.map", "com.tencent.map.MainActivity");
        // No package is installed here; Tencent Map counts as present only because an activity
        // answers VIEW intents for the qqmap scheme.
        packages.addActivityIfNotPresent(tencentMap);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("qqmap");
        packages.addIntentFilterForActivity(tencentMap, filter);
        navigate("mapType:'QQ',locationDescribe:'天安门',coordType:'gcj02'," + TIANANMEN);

        // tocoord carries latitude,longitude unconverted, since the input is already GCJ-02.
        assertEquals("qqmap://map/routeplan?type=drive&to=%E5%A4%A9%E5%AE%89%E9%97%A8&tocoord=39.90923,116.397428",
                startedUri().toString());
    }

    @Test
    public void baiduMapStartsWithBd09() {
        install("com.baidu.BaiduMap");
        navigate("mapType:'Baidu',locationDescribe:'天安门',coordType:'bd09ll',latitude:39.915,longitude:116.404");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The intent is pinned to the Baidu package instead of going to whatever app resolves
        // bdapp.
        assertEquals("com.baidu.BaiduMap", intent.getPackage());
        assertEquals("bdapp://map/direction?destination=latlng:39.915,116.404|name:%E5%A4%A9%E5%AE%89%E9%97%A8"
                + "&mode=driving&&src=appname", intent.getData().toString());
    }

    @Test
    public void coordinatesConvertBetweenGcj02AndBd09() {
        install("com.baidu.BaiduMap");
        install("com.autonavi.minimap");
        navigate("mapType:'Baidu',locationDescribe:'天安门',coordType:'gcj02'," + TIANANMEN);
        // Takes the text between "latlng:" and "|" and splits it at the comma into latitude and
        // longitude.
        String[] bd09 = startedUri().toString().replaceAll(".*latlng:([^|]*)\\|.*", "$1").split(",");
        assertEquals(39.9153, Double.parseDouble(bd09[0]), 0.001);
        assertEquals(116.4038, Double.parseDouble(bd09[1]), 0.001);

        // Sends the BD-09 result back as bd09ll to AMap, which takes GCJ-02, so the plugin
        // converts it back and the round trip must land on the starting point.
        navigate("mapType:'AMap',locationDescribe:'天安门',coordType:'bd09ll',latitude:" + bd09[0] + ",longitude:" + bd09[1]);
        Uri gcj02 = startedUri();
        // 0.00001 degrees is about a metre.
        assertEquals(39.90923, Double.parseDouble(gcj02.getQueryParameter("lat")), 0.00001);
        assertEquals(116.397428, Double.parseDouble(gcj02.getQueryParameter("lon")), 0.00001);
    }

    @Test
    public void otherMapTypeShowsTheSheetWhoseRowsOpenEachAppOrItsStorePage() throws Exception {
        // Runs on another thread, as calls from the JavaScript bridge do; the sheet only shows
        // after the main looper is idled, so the plugin posts it there.
        Thread bridge = new Thread(() -> navigate("locationDescribe:'天安门',coordType:'gcj02'," + TIANANMEN));
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow sheet = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(sheet.isShowing());
        // Rows in the order Baidu, AMap, Tencent; with no map app installed, each click opens that
        // app's store page and reports its not-installed error.
        int[] rows = {R.id.v_baidu, R.id.v_gaode, R.id.v_tengxun};
        String[][] apps = {{"百度地图", "com.baidu.BaiduMap", "您尚未安装百度地图"},
                {"高德地图", "com.autonavi.minimap", "您尚未安装高德地图"}, {"腾讯地图", "com.tencent.map", "您尚未安装腾讯地图"}};
        for (int i = 0; i < rows.length; i++) {
            TextView row = sheet.getContentView().findViewById(rows[i]);
            assertEquals(apps[i][0], row.getText().toString());
            row.performClick();
            assertStoreOpenedAndError(apps[i][1], apps[i][2]);
        }
    }

    @Test
    public void incompleteParametersReportTheCheckAndGoOn() {
        // Each case fails one check in checkInfoFullfilled's order; the plugin still goes on to
        // AMap, finds it missing and opens its store, so each case yields exactly two results.
        String[][] cases = {
                {"mapType:'AMap',locationDescribe:'天安门',coordType:'gcj02'", "缺少目的地经纬度"},
                {"mapType:'AMap',locationDescribe:'',coordType:'gcj02'," + TIANANMEN, "缺少目的地名称"},
                {"mapType:'AMap',locationDescribe:'天安门',coordType:'wgs84'," + TIANANMEN, "不支持的坐标类型：wgs84"},
        };
        for (String[] c : cases) {
            activity.results.clear();
            navigate(c[0]);
            assertError(0, c[1]);
            assertStoreOpenedAndError("com.autonavi.minimap", "您尚未安装高德地图");
            assertEquals(2, activity.results.size());
        }
    }

    @Test
    public void argumentsWithoutAnObjectReportTheParseError() {
        // An empty array has no object to read, and the index error's own message reaches
        // JavaScript as the error text.
        activity.exec("goToMapNavigation", "[]");
        assertError(0, "Index 0 out of range [0..0)");
        assertEquals(1, activity.results.size());
    }

    @Test
    public void unknownActionIsInvalid() {
        // An unknown action yields INVALID_ACTION and starts no activity.
        activity.exec("goToSomewhere", "[{}]");
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), activity.results.get(0).getStatus());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
