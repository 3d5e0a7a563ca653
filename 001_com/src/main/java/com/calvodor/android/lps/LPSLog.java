package com.calvodor.android.lps;

/**
 * LPS's log; all of it is com.calvodor.foundation.common.util.RKCloudLog.
 */
class LPSLog extends com.calvodor.foundation.common.util.RKCloudLog {
}
