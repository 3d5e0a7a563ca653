package com.calvodor.android.lps;

/** The push service's binder: LPS binds it, RKPushService serves it. */
interface LPSServiceAIDL {
	void connect(String type, String ip, String port, String id, String password);

	void disconnect(String type);

	void setDebug(boolean debug);

	int getConnectState(String type);
}
