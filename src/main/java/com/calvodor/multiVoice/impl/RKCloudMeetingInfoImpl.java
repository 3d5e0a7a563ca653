package com.calvodor.multiVoice.impl;

import com.calvodor.multiVoice.RKCloudMeetingInfo;

/** The manager's meeting info. */
class RKCloudMeetingInfoImpl extends RKCloudMeetingInfo {
}
