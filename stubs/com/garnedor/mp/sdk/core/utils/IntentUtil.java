package com.garnedor.mp.sdk.core.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for IntentUtil of the maker's own SDK, which can't be had: only the member that this
 * plugin calls.
 */
public class IntentUtil {

    /** Opens the app store's page for the given package. */
    public static void goToMarket(Context context, String packageName) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }
}
