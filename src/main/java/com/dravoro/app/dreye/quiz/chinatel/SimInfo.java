/*
 * Holds a chip name plus an IMSI and IMEI for each of two SIM slots, all starting empty;
 * GetImsiInfo obtains a filled one through ImsiUtil.
 */
package com.dravoro.app.dreye.quiz.chinatel;

import android.content.Context;

public class SimInfo {

	public String chipName="";

	public String imsi_1="";
	public String imei_1="";

	public String imsi_2="";
	public String imei_2="";

	public static SimInfo GetImsiInfo(Context context){
		ImsiUtil instance = new ImsiUtil(context);
		SimInfo info = instance.getIMSInfo();

		return info;
	}

}
