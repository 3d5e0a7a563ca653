package com.calvodor.android.lps.util;

/**
 * The SDK's log under the push layer's name; all of it is com.calvodor.foundation.common.util.RKCloudLog.
 */
public class RKCloudLog extends com.calvodor.foundation.common.util.RKCloudLog {
}
