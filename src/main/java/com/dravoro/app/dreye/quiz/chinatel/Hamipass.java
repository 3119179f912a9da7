/*
 * Runs one background authentication request as an AsyncTask and reports the outcome to the UI.
 * onPreExecute uses a static counter to allow only one check at a time and cancels the run unless
 * the active network is mobile. HamipassCheck then POSTs fixed form parameters, parses the XML
 * reply into an Auth and, on a success with no '*' in the subscriber number, saves that number.
 * onPostExecute maps the code to a message, stores it per day unless cached, notifies the handler,
 * shows a dialog for user-started checks and calls the listener. Each run ends in onPostExecute or
 * onCancelled, and each of these lowers the counter once.
 */
package com.dravoro.app.dreye.quiz.chinatel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.webkit.WebView;

import com.dravoro.app.dreye.quiz.ConstValue;
import com.dravoro.app.dreye.quiz.R;
import com.dravoro.app.dreye.quiz.TestAPP;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.MalformedInputException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Hamipass extends AsyncTask<Object, Object, Auth>
{
	/**
	 * Called when a check ends; onPostExecute calls it for every type, onCancelled only for type
	 * 0.
	 */
	public interface HamipassTaskListener {
		public void onCompletedListener();
	}

	Context mContext;

	private Hamipass(){}
	public static final String urlStr = "http://hamifans.emome.net/HamiPass/AuthCS";
	public static final String serviceId = "YOUR_SERVICE_ID";
	public static final String appId = "YOUR_APP_ID";
	HamipassTaskListener listener = null;
	private static Hamipass instance;
	
	private int type; //0:背景check   1:使用者要查詢內容
	
    /**
     * Counts checks that have started but not finished; it is shared by all instances and changed
     * only under the Hamipass.class lock. onPreExecute raises it, and onCancelled or onPostExecute
     * lowers it.
     */
    private static int iConnecting;
    
    /**
     * When true, onPostExecute does not store the result for day.
     */
    private boolean isCache;
    /**
     * The date label the result is stored and reported under; a dialog appears only when it equals
     * today's date as formatted by DateUtils.
     */
    private String day;
    private boolean isHamiCount=false;
    /**
     * Receives the final result code as msg.what, with day in its bundle; it may be null.
     */
    private Handler handler;
	public Hamipass(Context context, int type, HamipassTaskListener listener, Handler handler, String day, boolean isCache, boolean isHamiCount)
	{
		this.type = type;
		this.mContext = context;
		this.listener = listener;
		this.handler = handler;
		this.day = day;
		this.isCache = isCache;
		this.isHamiCount = isHamiCount;
	}
	
	@Override
	protected Auth doInBackground(Object... ctx)
	{
		// The arguments are ignored; all input comes from constructor fields and constants.
		return HamipassCheck();
	}

	@Override
    protected void onPostExecute(Auth result) {
    	super.onPostExecute(result);
    	String message = null;
		if(result != null){
			// A code with no case, such as the -100 no-reply value, leaves message null, so no
			// dialog follows.
			switch(result.result){
			case 15:
				message = new StringBuilder(TestAPP.getContext().getText(R.string.hamipass_appiderr)).toString();
				break;
			case 51:
				message = new StringBuilder(TestAPP.getContext().getText(R.string.hamipass_ldapproerr)).toString();
				break;
			case 50:
				message = new StringBuilder(TestAPP.getContext().getText(R.string.hamipass_ldaperr)).toString();
				break;
			case 2:
				message = new StringBuilder(TestAPP.getContext().getText(R.string.hamipass_icperr)).toString();
				break;
			case 14:
				message = new StringBuilder(TestAPP.getContext().getText(R.string.hamipass_passerr)).toString();
				break;
			case 1:
				message = new StringBuilder(TestAPP.getContext().getText(R.string.hamipass_autherr)).toString();
				break;
			case 0:
				// A success whose subNo has '*' after its first character is rewritten to 16
				// before it is stored and sent. Unlike HamiImsi, this path does no checksum check.
				if (result.subNo.lastIndexOf('*') > 0) {
					result.result = 16;
					message = new StringBuilder(TestAPP.getContext().getText(R.string.hamipass_norenterr)).toString();
                }
                break;
			case -1:
				message = new StringBuilder(TestAPP.getContext().getText(R.string.net_error)).toString();
				break;
			case 11:
				message = new StringBuilder(TestAPP.getContext().getText(R.string.hamipass_msidnerr)).toString();
				break;
			case 12:
				message = new StringBuilder(TestAPP.getContext().getText(R.string.hamipass_subno)).toString();
				break;
			case 13:
				message = new StringBuilder(TestAPP.getContext().getText(R.string.hamipass_no4gnerr)).toString();
				break;
			case 16:
				message = new StringBuilder(TestAPP.getContext().getText(R.string.hamipass_norenterr)).toString();
                break;
			case 99:
				message = new StringBuilder(TestAPP.getContext().getText(R.string.hamipass_error)).toString();
    			break;
			default:
				break;
			}
	    	if(!isCache)
	    		ConstValue.setHamiPassChecked(result.result, day);
	    	
	    	//通知主程式 有返回來的結果
	    	if(handler!=null){
	    		// Sent before any dialog, so the handler gets the code whether or not a message is
	    		// shown.
	    		Message msg = Message.obtain();
	    		msg.what =  result.result;
	    		Bundle b=new Bundle();
	    		b.putString("day", day);
	    		msg.setData(b);
	    		if(handler!=null)
	    			handler.sendMessage(msg);
	    	}

	    	//error的訊息
			WebView wb = (WebView) LayoutInflater.from(mContext).inflate(R.layout.contentbuyinfo, null, false).findViewById(R.id.webViewBuy);
			String sDateTime = DateUtils.formatDateTime(TestAPP.getContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
			if(message!=null && type==1 && day.equals(sDateTime)){  // 要讓背景的check在判斷不成功時 不要show出錯誤訊息  而使用者查詢在失敗時需要顯示錯誤訊息
				try {wb.loadData(message, "text/html;charset=UTF-8", null);} catch (Exception e) {}
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setMessage(message).setNegativeButton("OK",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int arg1) {
							}
						});
				builder.create().show();
			}
		}
		synchronized (Hamipass.class) {
			iConnecting--;
		}
		
		if (listener != null)
    		listener.onCompletedListener();
	}

	Auth HamipassCheck(){
		Auth out = new Auth();
		// -100 remains when no reply code is parsed, for example on a non-200 status or a
		// non-socket exception; socket errors set -1 instead.
		out.result = -100;
        InputStream is = null;
        try{
			URL url = new URL(urlStr);
			String build_version="";
			build_version=" "+android.os.Build.VERSION.RELEASE;
			String device = android.os.Build.BRAND+" "+android.os.Build.MODEL;
			// Same form body as HamiImsi but with no IMSI header; os is "android" plus the encoded
			// release, such as "android+9".
			String parameters = "serviceId="+URLEncoder.encode(serviceId, "utf-8")+
					"&appId="+URLEncoder.encode(appId, "utf-8")+
					"&os="+"android"+URLEncoder.encode(build_version,"utf-8")+
					"&device="+URLEncoder.encode(device, "utf-8");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			conn.connect();
			OutputStream os = conn.getOutputStream();
			OutputStreamWriter osw = new OutputStreamWriter(os);
			osw.write(parameters);
			osw.flush();

			if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				is = conn.getInputStream();
				XmlPullParser parser = Xml.newPullParser();
				try { 
					parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
					parser.setInput(is, null);
					parser.nextTag();
					parser.require(XmlPullParser.START_TAG, null, "AuthResult");
					parser.nextTag();

					int upFlag = 0;

					// Each branch leaves the parser on the child's end tag so nextTag reaches the
					// next sibling, and the loop ends on the closing AuthResult tag. A message
					// code read after result overwrites the 0 that a success set.
					do 
					{
						String name = parser.getName();
						if (name.equals("result")) 
						{
							parser.require(XmlPullParser.START_TAG, null, name);
							String result = Auth.readText(parser);
							if (result.compareToIgnoreCase("success") == 0) 
							{
								out.result = 0;
							}
							parser.require(XmlPullParser.END_TAG, null, name);
						}
						else if (name.equals("message")) 
						{
							parser.require(XmlPullParser.START_TAG, null, name);
							// A non-numeric code throws NumberFormatException, which ends parsing
							// through the outer Exception catch.
							out.result = Integer.parseInt(Auth.readText(parser));
							parser.require(XmlPullParser.END_TAG, null, name);
						}
						else if (name.equals("userData")) 
						{
							Auth.readUserData(parser, out);
						}

						upFlag = parser.nextTag();
					}
					while (upFlag != XmlPullParser.END_TAG);
				}
				catch (XmlPullParserException e) 
				{
					Log.d("Hami", "er1 "+e.getMessage());
				} 
				is.close();
			}
			osw.close();
			conn.disconnect();
			// A success with no '*' saves the subscriber number and records the open before
			// returning. A success with a '*' returns 0 without saving, and onPostExecute turns it
			// into 16.
			if(out.result==0 && !out.subNo.contains("*") ){
                ConstValue.setHamiPassSubNo(out.subNo);
				HamiCount.hamipassOpenCount(out);
                return out;
			}
		}catch(SocketException e){
        	Log.d("Hami", "er2 "+e.getMessage());
        	out.result = -1;
        }catch (MalformedInputException e) {
        	Log.d("Hami", "er3 "+e.getMessage());
			e.printStackTrace();
		}catch (IOException e) {
			Log.d("Hami", "er4 "+e.getMessage());
			e.printStackTrace();
		}catch (Exception e) {
			Log.d("Hami", "er5 "+e.getMessage());
		}
		return out;
	}
	private Auth parse(InputStream in){
		return null;
	}
    @Override
    protected void onCancelled(Auth result) {
    	super.onCancelled(result);
    	// Balances the increment made in onPreExecute, including for runs that onPreExecute
    	// cancelled itself.
    	synchronized (Hamipass.class) {
			iConnecting--;
		}
    	
    	// A cancelled type 1 run does not call the listener.
    	if (listener != null && type==0) {
    		listener.onCompletedListener();
    	}    	
    }

    @Override
    protected void onPreExecute() {
    	super.onPreExecute();
    	int connecting;
		// The increment and the read happen together under the class lock. With one check running,
		// a second sees 2 and cancels, and its onCancelled brings the count back to 1.
		synchronized (Hamipass.class) {
			connecting = ++iConnecting;
		}
		if (connecting > 1) {
			cancel(true);
			// Returning here means a duplicate run shows no network dialog.
			return;
		}
    	
    	ConnectivityManager manager = (ConnectivityManager) TestAPP.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo info = manager.getActiveNetworkInfo();
    	if (info != null && info.isAvailable()) {
    		String name = info.getTypeName();
    		// Any active network whose type name lacks "mobile", such as "WIFI", cancels the
    		// check; only type 1 shows a dialog.
    		if (name.toLowerCase().contains("mobile") == false) {
    	        cancel(true);
    	        if(type==1){
    	        	new AlertDialog.Builder(mContext).setMessage(TestAPP.getContext().getText(R.string.hamipass1)).setNegativeButton("OK",
    				new android.content.DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog, int arg1) {
    					}
    				}).create().show();
    	        }
    		}
    	}
    	else {
            // With no active or available network the check is also cancelled, and again only type
            // 1 shows a warning.
            Log.i("Hami", "no net ");
    		cancel(true);
	        if(type==1){
    				new AlertDialog.Builder(mContext).setMessage(TestAPP.getContext().getText(R.string.hamipass1)).setNegativeButton("OK",
    				new android.content.DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog, int arg1) {
    					}
    				}).create().show();
	        }
    	}
    }

}
