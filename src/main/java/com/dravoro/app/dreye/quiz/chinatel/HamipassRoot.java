/*
 * Base for background checks that produce an Auth: subclasses supply HamipassCheck, which
 * doInBackground runs off the main thread. A class-wide counter, guarded by the Hamipass class
 * lock, lets only one check proceed at a time. onPreExecute raises the counter and cancels the
 * task if another check is already counted. onCancelled lowers it again and may notify the
 * listener. showMessage shows an HTML body in a dialog for type 1 tasks whose stored day matches
 * today.
 */
package com.dravoro.app.dreye.quiz.chinatel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.dravoro.app.dreye.quiz.R;
import com.dravoro.app.dreye.quiz.TestAPP;

import java.lang.reflect.Method;

public abstract class HamipassRoot extends AsyncTask<Object, Object, Auth>{

	public static final String appId = "YOUR_APP_ID";

	public final static String urlStr  = "http://hamifans.emome.net/HamiPass/AuthCS";

	static String hami_open_url = "http://www.vendor.example/ews/soap/hami_open.php";

	public static final String serviceId = "Z014";
	Context mContext = null;
	Hamipass.HamipassTaskListener listener = null;

	/**
	 * Mode set by the caller: HamipassVerify passes 0 for a non-cached run and 2 for a cached one;
	 * onCancelled notifies only for 0 and showMessage acts only for 1.
	 */
	protected int type = 0;
	protected Handler handler = null;
	protected String day;
	protected boolean isCache = false;
	protected boolean isHamiCount = false;

	// number of checks currently running
	static int iConnecting;
	protected static Hamipass instance;
	protected static Handler mHandler = null;


	private HamipassRoot() {
		mHandler = null;
	}

	public HamipassRoot(Context mContext, int type, Hamipass.HamipassTaskListener listener,Handler handler,String day,boolean isCache,boolean isHamiCount) {
		super();
		// mHandler is static, so each new task replaces the handler shared by all tasks with a
		// fresh MyHandler.
		this.mHandler = new MyHandler();
		this.type = type;
		this.mContext = mContext;
		this.listener = listener;
		this.handler = handler;
		this.day = day;
		this.isCache = isCache;
		this.isHamiCount = isHamiCount;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		int now = 0;
		synchronized (Hamipass.class) {
			iConnecting++;
			now = iConnecting;
		}
		// another check is already running
		if (now>1){
			// Example: the first task raises the count to 1 and proceeds; a second one started
			// before it ends sees 2, cancels itself, and its onCancelled brings the count back to
			// 1.
			this.cancel(true);
		}
	}

	private static class MyHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			throw new RuntimeException();
		}
	}

	@Override
	protected void onCancelled(Auth result)
	{
		super.onCancelled(result);

		synchronized (Hamipass.class) {
			iConnecting--;
		}
		// A cancelled check reaches the listener only when it is type 0 and not a cached run.
		if (listener!=null&&type ==0&&!isCache){
			listener.onCompletedListener();
		}
	}

	@Override
	protected Auth doInBackground(Object... arg0) {
		return HamipassCheck();
	}

	abstract Auth HamipassCheck();

	public static void printTelephonyManagerMethodNamesForThisDevice(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager)
				context.getSystemService(Context.TELEPHONY_SERVICE);
		Class<?> telephonyManagerClass;
		try {
			telephonyManagerClass = Class.forName(telephonyManager.getClass().getName());
			Method[] methods = telephonyManagerClass.getMethods();
			for (int idx = 0; idx < methods.length; idx++) {
				System.out.println("\n" + methods[idx] + " declared by " + methods[idx].getDeclaringClass());
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	void showMessage(String bodyStr){

		LayoutInflater inflater = LayoutInflater.from(mContext);
		View deleteOrderView = inflater.inflate(R.layout.contentbuyinfo, null,false);
		WebView webView = ((WebView)deleteOrderView.findViewById(R.id.webViewBuy));
		// Formatted with date, year and abbreviated month, so day only matches if it was stored in
		// this same form; day must be non-null whenever bodyStr is non-null and type is 1.
		String today = DateUtils.formatDateTime(TestAPP.getContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_YEAR|DateUtils.FORMAT_ABBREV_MONTH);

		// only shown when the stored day is today
		if (bodyStr!=null&&type==1&&day.equals(today)){
			try {
				webView.loadData(bodyStr,"text/html;charset=UTF-8", null);
			} catch (Exception e) {
			}

			new AlertDialog.Builder(mContext)

			.setView(deleteOrderView)
			.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.create()
			.show();

		}
	}
}
