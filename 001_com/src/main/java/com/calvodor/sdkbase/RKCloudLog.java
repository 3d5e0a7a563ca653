package com.calvodor.sdkbase;

/**
 * The SDK's log under the base layer's name; all of it is com.calvodor.foundation.common.util.RKCloudLog.
 */
public class RKCloudLog extends com.calvodor.foundation.common.util.RKCloudLog {
}
