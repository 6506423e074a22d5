// Stand-in for the ad service's client: no ad is ever served here.
package com.facebook.ads;

public interface Ad {
}
