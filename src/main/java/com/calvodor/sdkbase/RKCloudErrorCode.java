package com.calvodor.sdkbase;

/**
 * 错误码: the codes the SDK hands to the app's callbacks; each module adds its own above these.
 */
public class RKCloudErrorCode {
}
