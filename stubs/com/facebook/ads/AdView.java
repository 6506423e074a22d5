// Stand-in for the ad service's client: a banner that never loads and shows nothing.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View implements Ad {
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        // No ad ever loads, so the banner takes no room.
        setVisibility(GONE);
    }

    /**
     * Empty, whereas the SDK's loadAd requests an ad.
     */
    public void loadAd() {
    }

    public void destroy() {
    }
}
