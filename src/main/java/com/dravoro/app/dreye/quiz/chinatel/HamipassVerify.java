/*
 * Starts the check that fits the active network: a Hamipass task on a mobile connection, a
 * HamiImsi task on Wi-Fi, and nothing when no network is available or the type is neither.
 */
package com.dravoro.app.dreye.quiz.chinatel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.dravoro.app.dreye.quiz.TestAPP;

import javax.net.ssl.HttpsURLConnection;

public class HamipassVerify {

	static {
	    // Runs once when the class loads, so every HTTPS connection opened afterwards uses
	    // NoSSLv3Factory by default.
	    HttpsURLConnection.setDefaultSSLSocketFactory(new NoSSLv3Factory());
	}

	public static void Verify(Context context, Hamipass.HamipassTaskListener listener,Handler handler,String day,boolean isCache,boolean isHamiCount){

		ConnectivityManager connec = (ConnectivityManager) TestAPP.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = connec.getActiveNetworkInfo();

		if (activeNetwork != null&&activeNetwork.isAvailable()){

			String type = activeNetwork.getTypeName().toLowerCase();
			if (type.contains("mobile")){

				// The type is 0 for a fresh check and 2 for a cached one, so neither path reaches
				// showMessage's type 1 case.
				Hamipass task = new Hamipass(context, !isCache?0:2,listener,handler,day,isCache,isHamiCount);
				task.execute();

			}else if (type.contains("wifi")){

				HamiImsi task = new HamiImsi(context, !isCache?0:2,listener,handler,day,isCache,isHamiCount);

				task.execute();

			}
		}

	}
}
