/*
 * Authenticates the device's SIM cards against a remote HTTP service, trying each of up to two
 * IMSIs in turn. HamipassCheck reads both IMSIs, encrypts each with DES, sends it as an upper-case
 * hex request header with a form-encoded POST body, and reads the result code and user data from
 * the XML reply into one Auth object shared by both attempts. The first IMSI that returns a
 * success with no '*' in its subscriber number ends the loop; otherwise the Auth is returned as
 * the last attempt left it. onPostExecute then turns the code into a message, checks the reply's
 * checksum on success, records the outcome and notifies the handler and listener.
 */
package com.dravoro.app.dreye.quiz.chinatel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Base64;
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
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.MalformedInputException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HamiImsi extends HamipassRoot{

	/**
	 * Holds the hex form of the encrypted first and second IMSI, set by HamipassCheck and read by
	 * onPostExecute for the error text; it stays empty when that slot was skipped, failed before
	 * encryption finished or was never reached.
	 */
	private String imsi1="";
	private String imsi2="";
	
	public HamiImsi(Context context, int type, Hamipass.HamipassTaskListener listener,
			Handler handler, String day, boolean isCache,boolean isHamiCount) {
		super(context, type, listener, handler, day, isCache,isHamiCount);
	}
	
	/**
	 * Key material for the DES cipher; DESKeySpec takes only its first 8 bytes in the platform
	 * default charset.
	 */
	private static String imsikey="YOUR_KEY";
	
	/**
	 * Builds a DES SecretKey from the string's bytes; DESKeySpec reads the first 8 bytes and
	 * throws InvalidKeyException when there are fewer, which callers receive as a plain Exception.
	 */
	private static Key getRawKey(String key) throws Exception {
	    DESKeySpec dks  = new DESKeySpec(key.getBytes());
	    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
	    SecretKey s = keyFactory.generateSecret(dks);        
	    return s;   
	}

	/**
	 * Keys the cipher from imsikey whatever the key argument holds, uses the provider's default
	 * DES mode and padding, and returns the raw cipher bytes; any failure propagates to
	 * HamipassCheck's catch blocks.
	 */
	private byte[] encrypt(String clearText, String key) throws Exception {
	    Key k = getRawKey(imsikey);
	    Cipher c = Cipher.getInstance("DES");
	    c.init(Cipher.ENCRYPT_MODE, k);
	    byte[] encrypt = c.doFinal(clearText.getBytes());
	    return encrypt;
	}
	
	private String encryptIMSICBC(String cleartext) {
	    try {
	        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
	        IvParameterSpec iv = new IvParameterSpec("01020304".getBytes());
	        cipher.init(Cipher.ENCRYPT_MODE, getRawKey(imsikey),iv);
	        byte[] encryptedData = cipher.doFinal(cleartext.getBytes());
	        return Base64.encodeToString(encryptedData,Base64.DEFAULT);
	     } catch (Exception e) {
	     }
	     return null;
	}
	
	@Override
	public Auth HamipassCheck(){
		Auth out = new Auth();
		// -100 means no reply code was parsed; it remains when there is no SIM info, both IMSIs
		// are empty, or every attempt fails with a non-socket exception or a non-200 status.
		out.result = -100;
		SimInfo Info = SimInfo.GetImsiInfo(mContext);
     	if(Info==null) return out;
     	String Imsistr=null;
     	// Tries slot 0 and then slot 1; out is not reset between passes, so a code parsed for the
     	// first IMSI stays in place if the second attempt fails before its own reply is read.
     	for(int i=0;i<2;i++){
     		if(i==0)
     			Imsistr=Info.imsi_1;
     		if(i==1)
     			Imsistr=Info.imsi_2;
     		// An empty slot sends no request and leaves its hex field empty.
     		if(Imsistr==null || Imsistr.isEmpty()) continue;
     		InputStream is = null;
     		try{
     			String urlStr = "http://hamifans.emome.net/HamiPass/AuthCS";
     			URL url = new URL(urlStr);
     			String serviceId = "YOUR_SERVICE_ID";
     			String appId = "YOUR_APP_ID";
     			String build_version="";
     			build_version=" "+android.os.Build.VERSION.RELEASE;
     			String device = android.os.Build.BRAND+" "+android.os.Build.MODEL; 
     			// The same body is sent on each attempt; os is "android" followed by the
     			// URL-encoded release with its leading space, so release 9 gives "android+9".
     			String parameters = "serviceId="+URLEncoder.encode(serviceId, "utf-8")+
     					"&appId="+URLEncoder.encode(appId, "utf-8")+
     					"&os="+"android"+URLEncoder.encode(build_version,"utf-8")+
     					"&device="+URLEncoder.encode(device, "utf-8");
     			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
     			conn.setRequestMethod("POST");
     			conn.setDoOutput(true);
     			// If encryption throws, the Exception catch below handles it, and this slot's hex
     			// field and the result are left unchanged.
     			byte[] a = encrypt(Imsistr,"");
     			// upper-case hex of the encrypted IMSI
     			String ret="";
     			for(int j=0;j<a.length;j++){
     				// Masking with 0xff maps negative bytes to 0..255, and a single digit gets a
     				// leading zero: byte -10 gives "f6" and then "F6", and byte 10 gives "a", then
     				// "0a", then "0A".
     				String r = Integer.toHexString(a[j]&0xff);
     				if(r.length()==1)
     					r="0"+r;
     				ret=ret+r.toUpperCase();
     			}
     			conn.setRequestProperty("IMSI", ret);
     			if(i==0)
     				imsi1 = ret;
     			if(i==1)
     				imsi2 = ret;
     			
     			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
     			// Resolving the host first makes a lookup failure throw UnknownHostException,
     			// which is an IOException; it lands in the er4 branch and leaves the result
     			// unchanged rather than setting -1.
     			InetAddress.getByName(url.getHost());
     			conn.connect();
     			OutputStream os = conn.getOutputStream();
     			OutputStreamWriter osw = new OutputStreamWriter(os);
     			osw.write(parameters);
     			osw.flush();

     			// Only an HTTP 200 reply is parsed; any other status keeps the current code and
     			// moves on to the next IMSI.
     			if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)
     			{
     				is = conn.getInputStream();
     				XmlPullParser parser = Xml.newPullParser();
     				try { 
     					parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
     					parser.setInput(is, null);
     					// The first tag must be AuthResult, or require throws an
     					// XmlPullParserException that is caught below; the next call steps to its
     					// first child.
     					parser.nextTag();
     					parser.require(XmlPullParser.START_TAG, null, "AuthResult");
     					parser.nextTag();

     					int upFlag = 0;

     					// Walks the children of AuthResult. Each branch must leave the parser on
     					// that child's end tag so nextTag reaches the next sibling, and the loop
     					// stops when nextTag lands on the closing AuthResult tag. An unrecognised
     					// child with text content makes nextTag throw, which ends parsing through
     					// the catch.
     					do 
     					{
     						String name = parser.getName();
     						if (name.equals("result")) 
     						{
     							parser.require(XmlPullParser.START_TAG, null, name);
     							String result = Auth.readText(parser);
     							// A "success" result in any letter case sets 0. A message element
     							// read after it overwrites that with its numeric code, so
     							// <result>fail</result><message>14</message> leaves 14.
     							if (result.compareToIgnoreCase("success") == 0) 
     							{
     								out.result = 0;
     							}
     							parser.require(XmlPullParser.END_TAG, null, name);
     						}
     						else if (name.equals("message")) 
     						{
     							parser.require(XmlPullParser.START_TAG, null, name);
     							// A non-numeric message throws NumberFormatException, which skips
     							// the rest of the parse and is handled by the outer Exception
     							// catch.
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
     			// Success counts only when the subscriber number has no '*'. The number is then
     			// saved and counted, and the method returns at once, so the second IMSI is not
     			// tried; a masked number falls through with the result still 0.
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
     		
     	}
		return out;
	}
	
	@Override
    protected void onCancelled(Auth result) {
    	super.onCancelled(result);
    }
	
    @Override
    protected void onPreExecute() {
    	super.onPreExecute();    	
    }
	
    @Override
    protected void onPostExecute(Auth result) {
    	String message = "";
    	// Saves the server's code before case 0 can rewrite it to 99 or 16, so the code appended
    	// to the message is the one the server sent.
    	int err_ret=result.result;
		if(result != null){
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
                // A success with a wrong checksum becomes 99; a success with a valid checksum
                // whose subNo has '*' after its first character becomes 16.
                if (!checkMac(result)) {
                    result.result = 99;
                    message = new StringBuilder(TestAPP.getContext().getText(R.string.hamipass_error)).toString();
                } else if (result.subNo.lastIndexOf('*')>0) {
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
			// Any failure gets a fixed suffix with each recorded IMSI hex and the original code.
			// For example, code 14 with only the first slot tried ends in "IMSI1:<hex> " followed
			// by "，錯誤碼[14]".
			if (result.result != 0) {
				String extra = message + "目前WiFi網路連線環境,";
				if(imsi1.length()>0)
					extra+="IMSI1:"+imsi1+" ";
				if(imsi2.length()>0)
					extra+="IMSI2:"+imsi2;
				extra += "，錯誤碼[" + String.valueOf(err_ret) + "]";
				message = extra;
			}
			// A cached run does not overwrite the stored check result for day.
			if(!isCache)
				ConstValue.setHamiPassChecked(result.result, day);
			
			if(handler!=null){
	    		Message msg = Message.obtain();
	    		// The handler gets the final code, after any rewrite to 99 or 16, and the day in
	    		// the bundle.
	    		msg.what =  result.result;
	    		Bundle b=new Bundle();
	    		b.putString("day", day);
	    		msg.setData(b);
	    		if(handler!=null)
	    			handler.sendMessage(msg);
	    	}

			WebView wb = (WebView) LayoutInflater.from(mContext).inflate(R.layout.contentbuyinfo, null, false).findViewById(R.id.webViewBuy);
			String sDateTime = DateUtils.formatDateTime(TestAPP.getContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
			// A dialog is shown only for type 1, and only when day equals today's date in this
			// same format; a check for an earlier day shows nothing.
			if(message!=null && type==1 && day.equals(sDateTime)){
				try {wb.loadData(message, "text/html;charset=UTF-8", null);} catch (Exception e) {}
				final AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setMessage(message).setNegativeButton("OK",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int arg1) {
								Message msg = mHandler.obtainMessage();
								mHandler.sendMessage(msg);
							}
						});
				builder.setCancelable(false);
				builder.show();
				try {
					Looper.loop();
				} catch (Exception e) {
				}
			}
		}
		synchronized (Hamipass.class) {
			iConnecting--;
		}
		
		if (listener != null)
    		listener.onCompletedListener();
	}

	// recomputes the checksum from subNo and the part of transId after '-' and compares it with mac
	private boolean checkMac(Auth auth) {
		// If any field is null, verification is skipped and the reply counts as a match. The check
		// takes the 10 characters after the first '-' in transId, or from the start when there is
		// no dash, so "AB-0123456789" gives the slice "0123456789". Both subNo and that slice need
		// at least 10 characters, or substring or charAt throws.
		if (auth != null && auth.mac != null && auth.subNo != null && auth.transId != null) {
			int dash = auth.transId.indexOf('-');
			String trans = auth.transId.substring(dash + 1, dash + 11);
			// Works on character codes, not digit values ('0' is 48). For digit characters the
			// largest term, 57*8*57*4*57 = 5,926,176, stays well inside the int range.
			int sum = auth.subNo.charAt(0) * 3 + trans.charAt(0) * 4 * auth.subNo.charAt(1) + trans.charAt(1)
					+ auth.subNo.charAt(2) * 7 * trans.charAt(2) - auth.subNo.charAt(3) * 4 + trans.charAt(3)
					+ auth.subNo.charAt(4) * 7 * trans.charAt(4) + auth.subNo.charAt(5) * 5 + trans.charAt(5)
					+ auth.subNo.charAt(6) * 2 + trans.charAt(6) + auth.subNo.charAt(7) + trans.charAt(7)
					- auth.subNo.charAt(8) * 8 * trans.charAt(8) * 4 * auth.subNo.charAt(9) - trans.charAt(9);
			// A subNo with '*' after its first character must match sum + 1890 instead of sum.
			int expected = auth.subNo.lastIndexOf('*') > 0 ? sum + 1890 : sum;
			// Integer.decode accepts decimal, hex with a 0x or # prefix, and octal with a leading
			// zero, so "0x1F" is 31; a malformed mac throws NumberFormatException out of checkMac.
			if (Integer.decode(auth.mac).intValue() != expected) {
				return false;
			}
		}
		return true;
	}
}
