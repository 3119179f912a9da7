/*
 * Collects SIM identifiers into a SimInfo: IMSI and IMEI for the default SIM, and for a second one
 * when more than one subscription is active. A SecurityException stops at the first call that
 * lacks permission, so fields already read keep their values and the rest keep SimInfo's defaults.
 */
package com.dravoro.app.dreye.quiz.chinatel;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.List;

// 讀取 SIM 卡的 IMSI 與 IMEI；沒有權限時保持空字串
public class ImsiUtil {
	private Context mContext;

	public ImsiUtil(Context context) {
		mContext = context;
	}

	public SimInfo getIMSInfo() {
		SimInfo info = new SimInfo();
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			info.imsi_1 = tm.getSubscriberId();
			info.imei_1 = tm.getDeviceId();
			// 第二張卡
			List<SubscriptionInfo> subs = SubscriptionManager.from(mContext).getActiveSubscriptionInfoList();
			// subs.get(1) is the second active subscription; with one or none, the second fields
			// are left as they were.
			if (subs != null && subs.size() > 1) {
				info.imsi_2 = tm.createForSubscriptionId(subs.get(1).getSubscriptionId()).getSubscriberId();
				info.imei_2 = tm.getDeviceId(subs.get(1).getSimSlotIndex());
			}
		} catch (SecurityException e) {
			Log.d("Hami", "imsi " + e.getMessage());
		}
		return info;
	}
}
