// Stand-in for the ad service's client: no ad is ever served here.
package com.facebook.ads;

public enum AdSize {
    BANNER_HEIGHT_50
}
