/*
 * Stand-in for the ad service's banner view (Google Mobile Ads): ads are not rebuilt here, and the
 * app only declares one.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }
}
