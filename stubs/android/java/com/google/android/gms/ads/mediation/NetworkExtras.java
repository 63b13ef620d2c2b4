// Stand-in for Google Mobile Ads (com.google.android.gms.ads.mediation.NetworkExtras): marks extras
// sent with an ad request.
package com.google.android.gms.ads.mediation;

public interface NetworkExtras {
}
