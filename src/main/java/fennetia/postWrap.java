/*
 * Sends packets through kFoneGLB.gen_nio and keeps the reply and error code in shared static
 * fields. non_select_hook holds kFoneGLB's semaphore for the whole exchange: it picks the
 * endpoint, loads a stored auth token, sends, and on a JSON reply saves endPoint, major and minor
 * to preferences. get_generic_hook sends without the lock or that processing.
 */
package fennetia;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class postWrap
{
	/**
	 * Null unless assigned; passed to gen_nio and to every preference call.
	 */
	public static Context ctx = null;
	public static String rcv_buff = "";
	public static int error_code = 0;
	public static JSONObject jsonObject = null;
	
	
	public static void  get_generic_ex(String tlvStr2)
	{
	}
	
	public static void  get_generic_hook(String tlvStr2,int tlvNo)
	{
		rcv_buff = kFoneGLB.gen_nio(tlvStr2,tlvNo,ctx);
		error_code = kFoneGLB.error_code;
		// rcv_buff is overwritten here with kFoneGLB.rcv_buff, so what remains is that field
		// rather than gen_nio's return value.
		rcv_buff = kFoneGLB.rcv_buff;
	}
	
	public static String non_select_hook(String login_pkt,int pkt_type)
	{
		
		boolean locked = kFoneGLB.take_sem_lock();
		// If the lock is not taken, nothing is sent: the method returns ErrorCode#100 with
		// error_code 101, and there is no lock to release.
		if (false == locked)
		{
			error_code = 101;
			rcv_buff = "ErrorCode#100";
			return rcv_buff;
		}
		String endPoint_ex = kFoneGLB.endPoint;
		if (null != endPoint_ex && !endPoint_ex.isEmpty()) {
			kFoneGLB.endPoint = endPoint_ex.trim();
		}
		if (null != kFoneGLB.routerKey && !kFoneGLB.routerKey.isEmpty()) {
			String []str= kFoneGLB.routerKey.split("#");
			if(str!=null && str.length>=2) {
				kFoneGLB.endPoint = str[1];
			}
		}
		if (kFoneGLB.devMode == 1) {
			kFoneGLB.endPoint = kFoneGLB.debugEndPoint;
		}
		// Only an exact, case-insensitive match on this one address has its scheme changed from
		// https to http.
		if (kFoneGLB.endPoint.equalsIgnoreCase("https://203.0.113.10:5011/")) {
			kFoneGLB.endPoint = kFoneGLB.endPoint.replace("https","http");
		}
		System.out.println("endPoint::["+kFoneGLB.endPoint+"]");
		String token= SharedPreferenceUtils.get_val("authToken", ctx);
		// An empty or NA token leaves kFoneGLB.authToken as it was.
		if (null != token && !token.isEmpty() && !token.equalsIgnoreCase("NA")) {
			kFoneGLB.authToken = token;
		}

		 System.out.println("NIO pkt_type ="+pkt_type+" PKT="+login_pkt+" usrid==>"+kFoneGLB.usrid);
		
		String RetStr = kFoneGLB.gen_nio(login_pkt,pkt_type,ctx);
		error_code = kFoneGLB.error_code;
		rcv_buff = RetStr;
	
		// A nonzero error_code or an exact ErrorCode#101 reply skips parsing, and a reply
		// containing ErrorCode is returned unparsed. Each return after the lock is taken releases
		// it first.
		if (error_code==0 && !RetStr.equalsIgnoreCase("ErrorCode#101")) {
			if (RetStr.contains("ErrorCode")) {
				kFoneGLB.release_sem_lock();
				return RetStr;
			}
			String endPoint;
			try {
				String major;
				String minor;
				jsonObject = new JSONObject(RetStr);

				// getString throws when a key is absent, so a reply without major saves endPoint
				// only; the exception is printed and the reply is still returned.
				endPoint = jsonObject.getString("endPoint");

				if (null != endPoint && !endPoint.isEmpty()) {
					SharedPreferenceUtils.save_val("endPoint",endPoint,ctx);
				}
				major = jsonObject.getString("major");

				if (null != major && !major.isEmpty()) {
					SharedPreferenceUtils.save_val("major",major,ctx);
				}
				minor = jsonObject.getString("minor");
				if (null != minor && !minor.isEmpty()) {
					SharedPreferenceUtils.save_val("minor",minor,ctx);
				}

			} catch (JSONException ex) {
				ex.printStackTrace();
			}
			kFoneGLB.release_sem_lock();
			return RetStr;
		}else {
			System.out.println("ErrorCode Returned =="+error_code+" pkt_type="+pkt_type+" login_pkt="+login_pkt);
			kFoneGLB.release_sem_lock();
			return RetStr;
		}
	}
}
