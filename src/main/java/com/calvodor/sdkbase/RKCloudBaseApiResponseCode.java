package com.calvodor.sdkbase;

/**
 * errcode values of the API server's replies shared by every module; the chat module's
 * ResponseCode adds its own.
 */
public interface RKCloudBaseApiResponseCode {
}
