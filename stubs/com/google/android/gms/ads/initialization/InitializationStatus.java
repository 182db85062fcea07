// Stand-in for the Google Mobile Ads SDK's initialization status: the stand-in has no adapters to report.
package com.google.android.gms.ads.initialization;

/**
 * No getAdapterStatusMap, unlike the SDK.
 */
public interface InitializationStatus {
}
