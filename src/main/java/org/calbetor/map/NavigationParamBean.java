/*
 * Holds the destination that a navigation call carries, reports whether it is complete, and gives
 * it in the coordinate system a map app needs. checkInfoFullfilled returns the first missing or
 * unsupported field. The two parse methods do no checks, so a NaN coordinate passes straight into
 * their result. parseToBaidu turns GCJ-02 into BD-09, and parseToCOORDTYPE_GCJ02 turns it back;
 * each returns the point unchanged when it is already in the target system.
 */
package org.calbetor.map;

import com.baidu.mapapi.model.LatLng;

/**
 * The parameters that JavaScript passes to goToMapNavigation, read by Gson.
 */
public class NavigationParamBean {

    // GCJ-02, what AMap and Tencent Map take.
    public static final String COORDTYPE_GCJ02 = "gcj02";
    // BD-09, what Baidu Map takes.
    public static final String COORDTYPE_BD09LL = "bd09ll";

    /**
     * Multiplies the coordinate inside the small sine and cosine corrections of both conversions,
     * so those corrections vary with position.
     */
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    // "" rather than null, so that a call without mapType shows the bottom sheet.
    private String mapType = "";
    /**
     * Null when JavaScript leaves it out; checkInfoFullfilled treats null and empty alike.
     */
    private String locationDescribe;
    // NaN while JavaScript has not passed the coordinate.
    private double latitude = Double.NaN;
    private double longitude = Double.NaN;
    /**
     * Null when left out, which checkInfoFullfilled reports as unsupported with "null" appended;
     * both parse methods treat it as GCJ-02.
     */
    private String coordType;

    public String getMapType() {
        return mapType;
    }

    public String getLocationDescribe() {
        return locationDescribe;
    }

    /** "true" when the destination is complete, else what is missing or wrong. */
    public String checkInfoFullfilled() {
        // The checks run in this order and only the first failure is returned, so a call missing
        // both coordinates and name reports only the coordinates.
        if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
            return "缺少目的地经纬度";
        }
        if (locationDescribe == null || locationDescribe.isEmpty()) {
            return "缺少目的地名称";
        }
        // Compared with equals, so case matters and "GCJ02" is refused; "wgs84" gives the message
        // ending in wgs84.
        if (!COORDTYPE_GCJ02.equals(coordType) && !COORDTYPE_BD09LL.equals(coordType)) {
            return "不支持的坐标类型：" + coordType;
        }
        return "true";
    }

    /** The destination in BD-09; any other coordType is taken as GCJ-02. */
    public LatLng parseToBaidu() {
        if (COORDTYPE_BD09LL.equals(coordType)) {
            return new LatLng(latitude, longitude);
        }
        // Works in polar form: the radius and angle get small position-dependent nudges, then a
        // fixed 0.006 is added to latitude and 0.0065 to longitude; 39.90923, 116.397428 comes out
        // near 39.9153, 116.4038.
        double z = Math.sqrt(longitude * longitude + latitude * latitude) + 0.00002 * Math.sin(latitude * X_PI);
        double theta = Math.atan2(latitude, longitude) + 0.000003 * Math.cos(longitude * X_PI);
        return new LatLng(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
    }

    /** The destination in GCJ-02; any coordType but BD-09 is taken as GCJ-02 already. */
    public LatLng parseToCOORDTYPE_GCJ02() {
        if (!COORDTYPE_BD09LL.equals(coordType)) {
            return new LatLng(latitude, longitude);
        }
        // Reverses parseToBaidu's steps: it removes the fixed shift first, then subtracts nudges
        // computed from the shifted point, which only approximates the inverse.
        double x = longitude - 0.0065;
        double y = latitude - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        return new LatLng(z * Math.sin(theta), z * Math.cos(theta));
    }
}
