/*
 * Handles the Cordova action "goToMapNavigation" by reading a destination from the first JSON
 * argument and starting driving navigation in an external map app. The app is chosen by the bean's
 * mapType, and any other value shows a bottom popup where the user picks one. Each launcher builds
 * an app-specific URI from the destination coordinates and the URI-encoded location description,
 * then starts it and reports success. If the app is missing, the launcher opens the store page for
 * that package and reports an error. All results go through the static cbCtx, which each execute
 * call replaces.
 */
package org.calbetor.map;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;
import com.garnedor.mp.sdk.core.utils.IntentUtil;
import com.garnedor.plugin_map.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapNavigator extends CordovaPlugin{

    /**
     * Action name the JavaScript side must pass; execute treats any other name as unhandled.
     */
    public static final String ACTION_GOTONAVIGATION = "goToMapNavigation";

    /**
     * Static and overwritten by every execute call, so success and error from any launcher,
     * including later taps in the popup, reach the most recent caller's callback.
     */
    public static CallbackContext cbCtx = null;
    private String action = "";

    /**
     * Returns false only for unknown actions, which Cordova reports as an invalid action; the
     * navigation outcome arrives later through cbCtx.
     */
    @Override
    public boolean execute(final String action, JSONArray args,
            CallbackContext callbackContext) throws JSONException {
        cbCtx = callbackContext;
        this.action = action;

        boolean ret = false;

        if (action.equals(ACTION_GOTONAVIGATION)) {
            final NavigationParamBean navigationBean = parseParamFromJasonArray(args);
            // A null bean means parsing failed and parseParamFromJasonArray has already sent the
            // error, so the call still counts as handled.
            if (navigationBean == null) {
                return true;
            }

            // checkInfoFullfilled signals completeness with the string "true"; any other value is
            // sent as the error message.
            String checkResult = navigationBean.checkInfoFullfilled();
            if (!"true".equals(checkResult)) {
                error(checkResult);
            }

            // String switch: an unlisted value such as "Google" or "" falls through to the chooser
            // popup.
            switch (navigationBean.getMapType()) {
                case "AMap":
                    toGaoDeNavigation(navigationBean);
                    break;

                case "QQ":
                    toTengXunNavigation(navigationBean);
                    break;

                case "Baidu":
                    toBaiDuNavigation(navigationBean);
                    break;

                default:
                    // Cordova calls execute off the UI thread.
                    this.cordova.getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            showNavigationSheet(navigationBean);
                        }
                    });
                    break;

            }

            ret = true;
        }
        return ret;
    }

    /**
     * Each row dismisses the popup before launching, and all three rows share the same bean.
     */
    void showNavigationSheet(final NavigationParamBean bean){
        final PopupWindow mBottomSheetPop = new PopupWindow(this.cordova.getActivity());
        View mapSheetView = LayoutInflater.from(this.cordova.getActivity()).inflate(R.layout.cordova_popwindow_navigation_sheet,null);
        mapSheetView.findViewById(R.id.v_baidu).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mBottomSheetPop.dismiss();
                toBaiDuNavigation(bean);
            }
        });

        mapSheetView.findViewById(R.id.v_gaode).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mBottomSheetPop.dismiss();
                toGaoDeNavigation(bean);
            }
        });

        mapSheetView.findViewById(R.id.v_tengxun).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mBottomSheetPop.dismiss();
                toTengXunNavigation(bean);
            }
        });

        // Full screen width and content height, anchored to the bottom of the activity's decor
        // view.
        mBottomSheetPop.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        mBottomSheetPop.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        mBottomSheetPop.setContentView(mapSheetView);
        // A non-null background lets a tap outside close the popup, and focusable lets it take key
        // events such as back.
        mBottomSheetPop.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mBottomSheetPop.setOutsideTouchable(true);
        mBottomSheetPop.setFocusable(true);
        mBottomSheetPop.showAtLocation(this.cordova.getActivity().getWindow().getDecorView(),Gravity.BOTTOM, 0, 0);
    }

    void toBaiDuNavigation(NavigationParamBean bean) {
        // Unlike the other two launchers, Baidu takes coordinates from parseToBaidu rather than
        // parseToCOORDTYPE_GCJ02.
        LatLng desLatLng = bean.parseToBaidu();

        if(isAvilible(this.cordova.getActivity(), "com.baidu.BaiduMap")){//传入指定应用包名

            try {
                // Parses an intent: URI pinned to the Baidu package; for example, latitude 39.9
                // and longitude 116.4 give "destination=latlng:39.9,116.4|name:..." followed by
                // the encoded description.
                Intent intent = Intent.getIntent("intent://map/direction?destination=latlng:"
                        + desLatLng.latitude + "," + desLatLng.longitude +"|name:"+ Uri.encode(bean.getLocationDescribe()) +        //终点
                        "&mode=driving&&src=appname" +
                        "#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
                this.cordova.getActivity().startActivity(intent); //启动调用
                // Registers this plugin as the receiver of activity results from the launched app.
                this.cordova.setActivityResultCallback(this);
                cbCtx.success();

            } catch (Exception e) {
                e.printStackTrace();
                error(e.getMessage());
            }

        }else{//未安装

            // The store page opens first, then the error with a fixed message is sent.
            IntentUtil.goToMarket(this.cordova.getActivity(), "com.baidu.BaiduMap");
            error("您尚未安装百度地图");
        }
    }

    /**
     * Keeps the callback open, so later results on the same context can still reach JavaScript
     * after this error.
     */
    void error(String errorMsg){
        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, errorMsg);
        pluginResult.setKeepCallback(true);
        cbCtx.sendPluginResult(pluginResult);
    }

    void toGaoDeNavigation(NavigationParamBean bean) {
        LatLng desLatLng = bean.parseToCOORDTYPE_GCJ02();
        if(isAvilible(this.cordova.getActivity(), "com.autonavi.minimap")){//传入指定应用包名

            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                // The app's label becomes sourceApplication; if the label is not a resource
                // (labelRes 0) or the lookup fails, the exception is swallowed and the parameter
                // is sent empty.
                String appName = "";
                try {
                    PackageManager packageManager = this.cordova.getActivity().getPackageManager();
                    PackageInfo packageInfo = packageManager.getPackageInfo(this.cordova.getActivity().getPackageName(), 0);
                    int labelRes = packageInfo.applicationInfo.labelRes;
                    appName = this.cordova.getActivity().getResources().getString(labelRes);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Coordinates are appended with Java's default double formatting; dev=1 and
                // style=2 are passed through as fixed values.
                Uri uri = Uri.parse("androidamap://navi?sourceApplication="+ appName +"&poiname=" + Uri.encode(bean.getLocationDescribe()) +
                        "&lat="+desLatLng.latitude+"&lon="+desLatLng.longitude+"&dev=1&style=2");
                //将功能Scheme以URL的方式传入data
                intent.setData(uri);

                this.cordova.getActivity().startActivity(intent); //启动调用
                cbCtx.success();
            } catch (Exception e) {
                e.printStackTrace();
                error(e.getMessage());
            }

        }else{//未安装

            IntentUtil.goToMarket(this.cordova.getActivity(), "com.autonavi.minimap");
            error("您尚未安装高德地图");
        }

    }

    /**
     * No installed-package check here: resolveActivity asks whether any app handles the qqmap URI,
     * and a null result means none does.
     */
    void toTengXunNavigation(NavigationParamBean bean) {
        LatLng desLatLng = bean.parseToCOORDTYPE_GCJ02();

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // tocoord is "lat,lng", for example 31.2,121.5 gives tocoord=31.2,121.5.
        Uri uri = Uri.parse("qqmap://map/routeplan?type=drive&to="+ Uri.encode(bean.getLocationDescribe()) +
                "&tocoord="+desLatLng.latitude+","+desLatLng.longitude);
        //将功能Scheme以URL的方式传入data
        intent.setData(uri);

        if (intent.resolveActivity(this.cordova.getActivity().getPackageManager()) != null) {
            this.cordova.getActivity().startActivity(intent);//启动调用
            cbCtx.success();
        } else {//未安装
            IntentUtil.goToMarket(this.cordova.getActivity(), "com.tencent.map");
            error("您尚未安装腾讯地图");
        }
    }

    /**
     * Only the first array element is read, and Gson maps its fields onto the bean by name. An
     * empty array or a non-object element throws, which sends the error and returns null.
     */
    public NavigationParamBean parseParamFromJasonArray(JSONArray jsonArray){
        NavigationParamBean navigationBean = null;

        try {
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            navigationBean = new Gson().fromJson(jsonObject.toString(),NavigationParamBean.class);
        } catch (Exception e) {
            e.printStackTrace();
            error(e.getMessage());
        }

        return navigationBean;
    }

    /**
     * Collects the names of the installed packages that PackageManager returns, then tests
     * exact-name membership.
     */
    private boolean isAvilible(Context context, String packageName){

        final PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);

        List<String> pName = new ArrayList<String>();
        // A null list leaves pName empty, so the check returns false.
        if(pinfo != null){
            for(int i = 0; i < pinfo.size(); i++){
                String pn = pinfo.get(i).packageName;
                pName.add(pn);
            }
        }
        return pName.contains(packageName);
    }

}
