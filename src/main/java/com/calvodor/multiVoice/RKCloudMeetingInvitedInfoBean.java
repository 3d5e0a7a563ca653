/*
 * Carries one meeting invitation: the inviting account, the meeting id, an extension string and a
 * timestamp in unix seconds. Instances are built only inside the package, by parseJson or by the
 * Parcel CREATOR, and the fields are package-private and read through getters. toJson and
 * parseJson share the keys meetingid, srcname, extension and time. writeToParcel and
 * createFromParcel must keep the same field order.
 */
package com.calvodor.multiVoice;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 多人会议被邀请实体类
 */
public class RKCloudMeetingInvitedInfoBean implements Parcelable {
	
	/** 邀请人的账号 */
	String srcAccount;
	
	/** 会议ID */
	String meetingId;
	
	/** 附带的自定义参数，会原样返回调用放 */
	String extension;
	
	/** 邀请加入时间, unix time */
	long time;

	RKCloudMeetingInvitedInfoBean() {
	}

	/**
	 * 返回多人会议的会议ID(会议号)
	 * 
	 * @return multi-MeetingId
	 */
	public String getMeetingId() {
		return this.meetingId;
	}

	/**
	 * 返回多人会议的邀请方的账号
	 */
	public String getInvitorAccount() {
		return this.srcAccount;
	}

	/**
	 * 返回多人会议的邀请方携带的扩展信息
	 */
	public String getExtension() {
		return this.extension;
	}

	/**
	 * 返回多人会议邀请时的时间戳(unix time)
	 */
	public long getTime() {
		return this.time;
	}

	/**
	 * 转换为json字符串
	 *
	 * @return json字符串，出错时返回空字符串
	 */
	public String toJson() {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("meetingid", meetingId);
			jsonObj.put("srcname", srcAccount);
			jsonObj.put("srcname", srcAccount);
			jsonObj.put("extension", extension);
			jsonObj.put("time", time);
			return jsonObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only when a put throws JSONException, so callers get an empty string rather than
		// null.
		return "";
	}

	/**
	 * 解析RKCloudMeetingInvitedInfoBean实例的json字符串
	 * 
	 * @param json
	 *            - json字符串
	 * @return RKCloudMeetingInvitedInfoBean - 解析后的RKCloudMeetingInvitedInfoBean实例
	 */
	public static RKCloudMeetingInvitedInfoBean parseJson(String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			RKCloudMeetingInvitedInfoBean obj = new RKCloudMeetingInvitedInfoBean();
			obj.meetingId = jsonObj.getString("meetingid");
			obj.srcAccount = jsonObj.getString("srcname");
			obj.extension = jsonObj.getString("extension");
			// A missing time key falls back to the current time, currentTimeMillis divided by
			// 1000, so 5999 ms gives 5 seconds.
			obj.time = jsonObj.has("time") ? jsonObj.getLong("time") : (System.currentTimeMillis() / 1000);
			return obj;
		} catch (Exception e) {
			// Nothing to do
		}

		// Any parse failure ends here with null, including malformed input or a missing meetingid,
		// srcname or extension key.
		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match createFromParcel: meetingId, srcAccount, extension, then time.
		dest.writeString(this.meetingId);
		dest.writeString(this.srcAccount);
		dest.writeString(this.extension);
		dest.writeLong(this.time);
	}

	public static final Parcelable.Creator<RKCloudMeetingInvitedInfoBean> CREATOR = new Parcelable.Creator<RKCloudMeetingInvitedInfoBean>() {

		@Override
		public RKCloudMeetingInvitedInfoBean[] newArray(int size) {
			return new RKCloudMeetingInvitedInfoBean[size];
		}

		@Override
		public RKCloudMeetingInvitedInfoBean createFromParcel(Parcel source) {
			RKCloudMeetingInvitedInfoBean obj = new RKCloudMeetingInvitedInfoBean();
			obj.meetingId = source.readString();
			obj.srcAccount = source.readString();
			obj.extension = source.readString();
			obj.time = source.readLong();
			return obj;
		}
	};
}
