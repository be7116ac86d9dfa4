/*
 * Wraps each client call of the library in one shared object that checks arguments, builds a JSON
 * body, sends it through NetManager and reports every outcome only through the caller's listener.
 * Local state lives in SharedValue (app_id, two encrypted client tokens, sec CT, once token, push
 * token) and in the RSACryptor key pair, both written by reqProcJoinEx and read by later calls.
 * The auth methods need a PushInfo, such as the one getPushData parses, for their keys. A
 * successful auth then leads to a TYPE_SIGN_VERIFY request. Several local failures are also posted
 * through insertSysLog.
 */
package com.selsaren.oneshotpadlib.manager;

import android.content.Context;
import android.text.TextUtils;

import com.selsaren.oneshotpadlib.crypto.MEncDec;
import com.selsaren.oneshotpadlib.crypto.RSACryptor;
import com.selsaren.oneshotpadlib.data.PushInfo;
import com.selsaren.oneshotpadlib.net.NetManager;
import com.selsaren.oneshotpadlib.net.OneShotPadListener;
import com.selsaren.oneshotpadlib.net.res.BaseResponse;
import com.selsaren.oneshotpadlib.net.res.DataResponse;
import com.selsaren.oneshotpadlib.net.res.ServerResponse;
import com.selsaren.oneshotpadlib.net.res.SimpleResponse;
import com.selsaren.oneshotpadlib.util.MLog;
import com.selsaren.oneshotpadlib.util.OneShotPadUtil;
import com.selsaren.oneshotpadlib.util.SharedValue;
import com.selsaren.oneshotpadlib.util.SignUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OneShotPad Manager Class
 *
 */

public class OneShotPadManager
{
	/**
	 * JSON field names for request bodies. Each string here is the exact key the server receives,
	 * so renaming a value changes the wire format for every method that uses it.
	 */
	private final String APP_TYPE      = "app_type";
	private final String AUTH_TOKEN    = "auth_token";
	private final String CERT_NO       = "cert_no";
	private final String PUSH_TOKEN    = "push_token";
	private final String CUS_NO        = "cus_no";
	private final String CUS_ID        = "cus_id";
	private final String ENC_PWD       = "enc_pwd";
	private final String ENC_CT_ID     = "enc_ct_id";
	private final String ENC_CT_ID_KEY = "enc_ct_id_key";
	private final String ENC_SUB_CT_ID     = "enc_sub_ct_id";
	private final String ENC_SUB_CT_ID_KEY = "enc_sub_ct_id_key";
	private final String PHONE_TYPE    = "phone_type";
	private final String APP_ID        = "app_id";
	private final String USED_TYPE     = "used_type";
	private final String CERT_NO_PARAM = "cert_no_param";
	private final String OLD_PUSH_TOKEN = "old_push_token";
	private final String NEW_PUSH_TOKEN = "new_push_token";
	private final String OS_VERSION = "os_version";
	private final String MODEL_NO   = "model_no";
	/**
	 * Keys of the record that insertSysLog builds. They are separate from the request keys above,
	 * so log fields never collide with request fields.
	 */
	private final String LOG_API_ID   = "log_api_id";
	private final String LOG_API_NAME = "log_api_name";
	private final String LOG_PARAM  = "log_param";
	private final String LOG_TRACE  = "log_trace";
	private final String LOG_CODE   = "log_code";
	private final String LOG_MSG    = "log_msg";
	private final String LOG_APP_TYPE = "log_app_type";
	private final String LOG_TYPE     = "log_type";
	private final String ADD_CUS_ID = "add_cus_id";
	private final String ONCE_TOKEN = "once_token";
	private final String NUTR = "nutr";
	private final String PUBLIC_KEY = "public_key";
	private final String PUBLIC_KEY_NO = "public_key_no";
	private final String SIGN = "sign";
	private final String SIGN_TEXT = "sign_text";
	private final String BIO_AUTH_RESULT = "bio_auth_result";
	/**
	 * Values sent as used_type. The auth methods branch on USED_TYPE_CLOSE, USED_TYPE_CHANGE_PWD,
	 * USED_TYPE_JOIN_BIO_AUTH and USED_TYPE_ADD_CUS_ID, and they read the type from PushInfo
	 * rather than from a separate argument.
	 */
	public  static final String USED_TYPE_JOIN = "1";								// 신규등록
	public  static final String USED_TYPE_LOGIN = "2"; 								// 로그인
	public  static final String USED_TYPE_CERT_LOGIN = "3"; 						// 공동인증 로그인
	public  static final String USED_TYPE_CHANGE_PWD = "4"; 						// 비밀번호 변경
	public  static final String USED_TYPE_CLOSE = "5";								// 해지
	public  static final String USED_TYPE_UPDATE_PUSH_TOKEN = "6";					// 푸시 토큰 변경
	public  static final String USED_TYPE_ADD_CUS_ID = "7"; 						// 추가 고객 ID
	public  static final String USED_TYPE_JOIN_BIO_AUTH = "8";					// 신규등록 + 생체
	public  static final String USED_TYPE_BIO_AUTH = "9"; 							// 생체 로그인
	public  static final String USED_TYPE_BIO_CLOSE = "10";							// 생체 해지

	/**
	 * Sent as phone_type by the join and push requests.
	 */
	private final String PHONE_TYPE_ANDROID = "1";

	/**
	 * Sent as log_type with every insertSysLog record.
	 */
	private final String LOG_TYPE_MOBILE = "3";
	/**
	 * Sent as app_type in most requests and as log_app_type in logs. It keeps this default until
	 * setAppType replaces it, so requests made before that carry the default.
	 */
	private String mAppType = "YOUR_APP_TYPE";
	private final	String LIB_VER = "2.1.0";
	private final	String LIB_SITE_NAME = "SampleSite";
	/**
	 * The single instance handed out by getInstance. All state kept by this class is per instance,
	 * so callers must share the one from getInstance.
	 */
	private static OneShotPadManager mInstance;

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static OneShotPadManager getInstance()
	{
		if (mInstance == null) {
			mInstance = new OneShotPadManager();
		}
		return mInstance;
	}

	/**
	 * OneShotPad 서버 주소를 설정한다. <br/>
	 * @param url : 서버주소
	 */
	public void setBaseUrl(String url)
	{
		// Only the address is forwarded to NetManager.URL. The log lines below just record the
		// library version and site name next to it.
		NetManager.URL.setBaseUrl(url);

		MLog.i("* * * * * * * * * * * * * * * * ");
		MLog.i("Library Version : " + LIB_VER);
		MLog.i("Library Site Name : " + LIB_SITE_NAME);
		MLog.i("* * * * * * * * * * * * * * * * ");
	}

	/**
	 * Replaces the app_type used by later requests and logs. Requests whose JSON is already built
	 * keep the value they read at build time.
	 */
	public void setAppType(String app_type) {
  		mAppType = app_type;
	}

	/**
	 * 기존에 등록되어 있는지 여부를 확인하는 메소드이다.<br/>
	 * @param ctx   : App_Context
	 * @param cus_id : 고객ID
	 * @param l : Response Listener
	 */
	public void reqCheckJoin(Context ctx, final String cus_id, final OneShotPadListener<SimpleResponse> l)
	{
		MLog.i("reqCheckJoin(" + ctx + ", " + cus_id + ", " + l + ")");
		// Every result, including argument errors, is delivered through l, so a null listener
		// leaves nowhere to report to and the call ends with only a log line.
		if(l == null){
			MLog.e("결과 값을 반환할 곳이 없습니다.");
			return;
		}

		// A null Context is the only argument that stops this request. Empty cus_id or app_id
		// below only log a warning, and the request is still sent.
		if(ctx == null)
		{
			SimpleResponse res = new SimpleResponse();
			res.code = BaseResponse.CD_LIB_PARAM;
			res.message = "전달 값 오류 [Context]";
			MLog.e(res.message);
			l.onResult(res);
			return;
		}

		if(TextUtils.isEmpty(cus_id)){
			MLog.w("전달 값 오류 [cus_id]");
		}

		// app_id is what a successful join stored via SharedValue.setAppId. If it is null, putOpt
		// leaves the key out of the body instead of writing a JSON null.
		String app_id = SharedValue.getAppId(ctx);
		if(TextUtils.isEmpty(app_id)){
			MLog.w("값 오류 [app_id]");
		}

		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.putOpt(APP_TYPE, mAppType);
			jsonObj.putOpt(CUS_ID, cus_id);
			jsonObj.putOpt(APP_ID, app_id);
		} catch (Exception e) {
			// A JSON build error is only logged, and the request is still sent with whatever
			// fields were added before the exception.
			if(MLog.PRINT_LOG){
				e.printStackTrace();
				MLog.w(e.getMessage());
			}
		}

		// The server's reply reaches l as it is, with no checks or local state changes.
		NetManager.getInstance(ctx).requestSimple(NetManager.URL.TYPE_REQ_CHECK_JOIN, jsonObj, l);
	}

	/**
	 * 신규등록을 처리하는 메소드이다.<br/>
	 * @param ctx   : App_Context
	 * @param auth_token : 인증토큰
	 * @param push_token : 푸시토큰
	 * @param cus_no     : 고객번호(텍스트)
	 * @param cus_id     : 고객ID
	 * @param pwd        : pin-pad 값
	 * @param sp_enc_key : 암복호화 키
	 * @param l          : Response Listener
	 */
	public void reqProcJoinEx( Context ctx, String auth_token, String push_token, String cus_no, String cus_id, String pwd, String sp_enc_key, final OneShotPadListener<SimpleResponse> l )
	{
		// pwd and sp_enc_key are masked in this log line. The tokens and IDs are logged as given.
		MLog.i( "reqProcJoinEx(" + ctx + ", " + auth_token + ", " + push_token + ", " + cus_no + ", " + cus_id + ", " + "****" + ", " + "****" + ", " + l + ")" );
		// Fixed to USED_TYPE_JOIN. It feeds the log map, the signed text and the request body, so
		// all three carry the same type.
		String used_type = USED_TYPE_JOIN;

		if(l == null){
			MLog.e("결과 값을 반환할 곳이 없습니다.");
			return;
		}

		// Reused for every local error reported before the request is sent.
		SimpleResponse res = new SimpleResponse();

		if(ctx == null){
			res.code = BaseResponse.CD_LIB_PARAM;
			res.message = "전달 값 오류 [Context]";
			MLog.e(res.message);
			l.onResult(res);
			return;
		}

		// An empty auth_token, push_token, cus_no, cus_id or pwd only logs a warning. Before the
		// network call, only a null Context, an empty sp_enc_key or an encryption exception abort
		// the join.
		if(TextUtils.isEmpty(auth_token)){
			MLog.w("전달 값 오류 [auth_token]");
		}

		if(TextUtils.isEmpty(push_token)){
			MLog.w("전달 값 오류 [push_token]");
		}

		if(TextUtils.isEmpty(cus_no)){
			MLog.w("전달 값 오류 [cus_no]");
		}

		if(TextUtils.isEmpty(cus_id)){
			MLog.w("전달 값 오류 [cus_id]");
		}
		if(TextUtils.isEmpty(pwd)){
			MLog.w("전달 값 오류 [pwd]");
		}

		// Snapshot of the non-secret inputs. It is serialized into insertSysLog's param field when
		// the method fails before sending, and pwd and sp_enc_key are not in it.
		HashMap<String, String> logMap = new HashMap<String, String>();
		logMap.put(APP_TYPE, mAppType);
		logMap.put(AUTH_TOKEN, auth_token);
		logMap.put(PUSH_TOKEN, push_token);
		logMap.put(CUS_NO, cus_no);
		logMap.put(CUS_ID, cus_id);
		logMap.put(PHONE_TYPE, PHONE_TYPE_ANDROID);
		logMap.put(OS_VERSION, OneShotPadUtil.getOSVersion());
		logMap.put(MODEL_NO, OneShotPadUtil.getDeviceName());
		logMap.put(USED_TYPE, used_type);

		// Element 0 of a new Throwable's stack trace is the frame that created it. This yields the
		// enclosing method's name, reqProcJoinEx, which is used as log_api_id.
		String log_api_id = new Throwable().getStackTrace()[0].getMethodName();     // 메소드 명
		String log_api_name = "신규설정";


		// sp_enc_key encrypts every secret in the body and later decrypts the reply, so nothing
		// useful can be sent without it. The failure is both returned to l and posted as a system
		// log.
		if(TextUtils.isEmpty(sp_enc_key)) {
			res.code = BaseResponse.CD_LIB_PARAM;
			res.message = "전달 값 오류 [sp_enc_key]";
			MLog.e(res.message);
			l.onResult(res);

			insertSysLog(ctx, log_api_id, log_api_name, "", new JSONObject(logMap).toString(), res.code, res.message);

			return;
		}

		// 새로 등록할 때마다 서명용 키를 새로 생성한다.
		RSACryptor.getInstance().delete(ctx);
		// delete must run before init so that init creates the new pair the existing comment
		// describes. The sign and getPublickeyCode calls below then use that pair.
		RSACryptor.getInstance().init(ctx);

		// The text to sign is built from cus_no, used_type and auth_token. It is sent as sign_text
		// as it stands, while the signature and public key go out encrypted.
		String signText = SignUtil.getInstance().getSignTextForJoin(cus_no, used_type, auth_token);
		String sign = RSACryptor.getInstance().sign(signText, ctx);
		String public_key = RSACryptor.getInstance().getPublickeyCode();

		// key_no is read from local storage and sent unchanged as public_key_no.
		String key_no = SharedValue.getPublicKeyNo(ctx);

		String enc_pwd = null;
		String enc_ct_id = null;
		String enc_ct_id_key = null;
		String enc_sub_ct_id = null;
		String enc_sub_ct_id_key = null;

		// All steps here must succeed, or the join stops with CD_DATA_ENCDEC. Steps before a
		// failing one have already run; for example, setCTId may have stored a new client token
		// before a later encryption throws.
		try {
			enc_pwd = MEncDec.encData(pwd, sp_enc_key);

			// Each client token is a UUID with its own key. Locally it is stored encrypted under
			// that key, while the server gets both token and key encrypted under sp_enc_key. The
			// auth methods later get ct_id_key back in PushInfo to decrypt the stored copy.
			String ct_id_key = OneShotPadUtil.makeIdKey();    // 클라이언트 토큰키
			String ct_id = OneShotPadUtil.makeUUID();         // 클라이언트 토큰
			SharedValue.setCTId(ctx, MEncDec.encData(ct_id, ct_id_key));
			enc_ct_id = MEncDec.encData(ct_id, sp_enc_key);
			enc_ct_id_key = MEncDec.encData(ct_id_key, sp_enc_key);

			// Same scheme for the sub token, whose stored copy the auth methods decrypt with
			// push_info.sub_ct_id_key.
			String sub_ct_id_key = OneShotPadUtil.makeIdKey();    // 서브 클라이언트 토큰키
			String sub_ct_id = OneShotPadUtil.makeUUID();         // 서브 클라이언트 토큰
			SharedValue.setSubCTId(ctx, MEncDec.encData(sub_ct_id, sub_ct_id_key));
			enc_sub_ct_id = MEncDec.encData(sub_ct_id, sp_enc_key);
			enc_sub_ct_id_key = MEncDec.encData(sub_ct_id_key, sp_enc_key);

			// sign and public_key are overwritten with their encrypted forms, so neither is sent
			// unencrypted. signText is not encrypted.
			sign = MEncDec.encData(sign, sp_enc_key);
			public_key = MEncDec.encData(public_key, sp_enc_key);
		} catch (Exception e) {
			if(MLog.PRINT_LOG){
				e.printStackTrace();
				MLog.e(e.getMessage());
			}
			// Encryption failures map to CD_DATA_ENCDEC. The exception message becomes the log
			// trace, and the input snapshot becomes the param.
			res.code = BaseResponse.CD_DATA_ENCDEC;
			res.message = BaseResponse.MSG_DATA_ENCDEC;
			MLog.e(res.message);
			l.onResult(res);

			insertSysLog(ctx, log_api_id, log_api_name, e.getMessage(), new JSONObject(logMap).toString(), res.code, res.message);
			return;
		}
		// The input snapshot is only needed for errors before sending. After this point, error
		// logs use the request JSON instead.
		logMap.clear();
		logMap = null;

		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.putOpt(APP_TYPE, mAppType);
			jsonObj.putOpt(AUTH_TOKEN, auth_token);
			jsonObj.putOpt(PUSH_TOKEN, push_token);
			jsonObj.putOpt(CUS_NO, cus_no);
			jsonObj.putOpt(CUS_ID, cus_id);
			jsonObj.putOpt(ENC_PWD, enc_pwd);
			jsonObj.putOpt(ENC_CT_ID, enc_ct_id);
			jsonObj.putOpt(ENC_CT_ID_KEY, enc_ct_id_key);
			jsonObj.putOpt(ENC_SUB_CT_ID, enc_sub_ct_id);
			jsonObj.putOpt(ENC_SUB_CT_ID_KEY, enc_sub_ct_id_key);
			jsonObj.putOpt(PHONE_TYPE, PHONE_TYPE_ANDROID);
			jsonObj.putOpt(OS_VERSION, OneShotPadUtil.getOSVersion());
			jsonObj.putOpt(MODEL_NO, OneShotPadUtil.getDeviceName());
			jsonObj.putOpt(USED_TYPE, used_type);
			jsonObj.putOpt(PUBLIC_KEY, public_key);
			jsonObj.putOpt(PUBLIC_KEY_NO, key_no);
			jsonObj.putOpt(SIGN, sign);
			jsonObj.putOpt(SIGN_TEXT, signText);
		} catch (Exception e) {
			if(MLog.PRINT_LOG){
				e.printStackTrace();
				MLog.w(e.getMessage());
			}
		}

		// Runs when the join reply arrives. sres starts as a copy of the server's code and
		// message, and only local failures overwrite it.
		OneShotPadListener<ServerResponse> innerListener = new OneShotPadListener<ServerResponse>() {
			@Override
			public void onResult(ServerResponse res)
			{
				SimpleResponse sres = new SimpleResponse();
				sres.code = res.code;
				sres.message = res.message;

				// Only code 0000 that also passes the join check in resultCheck continues. Any other
				// server code and message are passed through unchanged.
				if(res.code.equals(BaseResponse.CD_OK)){
					// resultCheck requires non-empty app_id, enc_sp_code and auth_token. If any is
					// missing, the caller gets CD_LIB_UNKNOWN even though the server said OK.
					if(resultCheck(NetManager.URL.TYPE_REQ_PROC_JOIN_EX, res))
					{
						// app_id and the new sec CT are stored before any decoding, so a later
						// decode failure leaves both in place.
						SharedValue.setAppId(ctx, res.app_id);
						// A new sec CT value is created for each join and passed to secTrans
						// below. reqChangePwdEx later passes the stored value to secTrans again.
						SharedValue.setSecCT(ctx, OneShotPadUtil.makeSecCT());

						String dec_sp_code = null;
						try {
							dec_sp_code = MEncDec.decData(res.enc_sp_code, sp_enc_key);
						} catch (Exception e) {
							e.printStackTrace();

							sres.code = BaseResponse.CD_DATA_ENCDEC;
							sres.message = BaseResponse.MSG_DATA_ENCDEC;
							l.onResult(sres);
							return;
						}

						dec_sp_code = OneShotPadUtil.getFirstSubString(dec_sp_code, 32);
						OneShotPadUtil.secTrans(dec_sp_code, SharedValue.getSecCT(ctx));

						try {
							if(!TextUtils.isEmpty(res.once_token)) {       // once_token은 옵션처리
								// The once token is stored decrypted. getPushData sends it back as
								// once_token.
								SharedValue.setOnceToken(ctx, MEncDec.decData(res.once_token, sp_enc_key));
							}
						} catch (Exception e) {
							if(MLog.PRINT_LOG){
								e.printStackTrace();
								MLog.e(e.getMessage());
							}
							sres.code = BaseResponse.CD_DATA_ENCDEC;
							sres.message = BaseResponse.MSG_DATA_ENCDEC;
							l.onResult(sres);

							insertSysLog(ctx, log_api_id, log_api_name, e.getMessage(), jsonObj.toString(), sres.code, sres.message);
							return;
						}

						// At this point sres.code is still the server's CD_OK. The join is
						// finished by a second call, updProcJoin, which uses the auth_token from
						// this reply rather than the one the caller passed.
						if(sres.code.equals(BaseResponse.CD_OK)){
							updProcJoin(ctx, cus_no, res.auth_token, new OneShotPadListener<SimpleResponse>()
							{
								@Override
								public void onResult(SimpleResponse res) {
									// The push token is saved locally only when the finishing call
									// succeeds. Either way, the caller receives updProcJoin's
									// response, not the first one.
									if(res.code.equals(BaseResponse.CD_OK)){
										setUpdatePushToken(ctx, push_token);
									}
									l.onResult(res);
								}
							});
						} else {
							l.onResult(sres);
						}
					}
					else
					{
						// A CD_OK reply without the required fields is reported as a library
						// error, and no local data beyond what was already stored is written.
						sres.code = BaseResponse.CD_LIB_UNKNOWN;
						sres.message = "서버 필수 데이터 오류";
						l.onResult(sres);
					}
				}
				else{
					l.onResult(sres);
				}
			}
		};
		// The body carries only encrypted secrets. The listener keeps ctx, sp_enc_key and
		// push_token so it can use them when the reply arrives.
		NetManager.getInstance(ctx).requestServer(NetManager.URL.TYPE_REQ_PROC_JOIN_EX, jsonObj, innerListener);
	}

	/**
	 * 신규등록 완료를 서버에 요청하는 메소드이다.<br/>
	 * @param ctx   : App_Context
	 * @param cus_no : 고객번호(텍스트)
	 * @param auth_token : 인증토큰
	 * @param l : Response Listener
	 */
	private void updProcJoin( Context ctx, String cus_no, String auth_token, final OneShotPadListener<SimpleResponse> l)
	{
		MLog.i("updProcJoin(" + ctx + ", " + cus_no + ", " + auth_token + ", " + l + ")");

		// This runs only from reqProcJoinEx's reply handler, so l is that method's wrapper
		// listener.
		if(l == null){
			MLog.e("결과 값을 반환할 곳이 없습니다.");
			return;
		}

		SimpleResponse res = new SimpleResponse();

		if(ctx == null){
			res.code = BaseResponse.CD_LIB_PARAM;
			res.message = "전달 값 오류 [Context]";
			MLog.e(res.message);
			l.onResult(res);
			return;
		}

		if(TextUtils.isEmpty(cus_no)){
			MLog.w("전달 값 오류 [cus_no]");
		}

		if(TextUtils.isEmpty(auth_token)){
			MLog.w("전달 값 오류 [auth_token]");
		}

		// Reads the app_id that the join reply handler stored just before the call, so setAppId
		// must run first or the body goes out without it.
		String app_id = SharedValue.getAppId(ctx);
		if(TextUtils.isEmpty(app_id)){
			MLog.w("값 오류 [app_id]");
		}

		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.putOpt(APP_TYPE, mAppType);
			jsonObj.putOpt(CUS_NO, cus_no);
			jsonObj.putOpt(APP_ID, app_id);
			jsonObj.putOpt(AUTH_TOKEN, auth_token);
			// used_type is fixed to USED_TYPE_JOIN to match the request that started the join.
			jsonObj.putOpt(USED_TYPE, USED_TYPE_JOIN);
		} catch (Exception e) {
			if(MLog.PRINT_LOG){
				e.printStackTrace();
				MLog.w(e.getMessage());
			}
		}

		// The completion reply goes to l, which reqProcJoinEx uses to decide whether to save the
		// push token.
		NetManager.getInstance(ctx).requestSimple(NetManager.URL.TYPE_UPD_PROC_JOIN, jsonObj, l);
	}

	/**
	 * Sends a push request for used_type and reports only the server's code and message. Only a
	 * null listener or a null Context stop it.
	 */
	public void reqPushEx(Context ctx, final String used_type, final String cus_id, final String add_cus_id, final OneShotPadListener<DataResponse> l)
	{
		MLog.i("reqPushEx(" + ctx + ", " + used_type + ", " + cus_id + ", " + add_cus_id + ", " + l + ")");
		if(l == null){
			MLog.e("결과 값을 반환할 곳이 없습니다.");
			return;
		}

		DataResponse res = new DataResponse();
		if(ctx == null){
			res.code = BaseResponse.CD_LIB_PARAM;
			res.message = "전달 값 오류 [Context]";
			MLog.e(res.message);
			l.onResult(res);
			return;
		}

		// An empty used_type or cus_id only logs a warning, and the request is still sent.
		if(TextUtils.isEmpty(used_type)){
			MLog.w("전달 값 오류 [used_type]");
		}

		if(TextUtils.isEmpty(cus_id)){
			MLog.w("전달 값 오류 [cus_id]");
		}

		// Only USED_TYPE_ADD_CUS_ID needs add_cus_id, and only that type sends it.
		if(USED_TYPE_ADD_CUS_ID.equals(used_type)) {
			if (TextUtils.isEmpty(add_cus_id)) {
				MLog.w("전달 값 오류 [add_cus_id]");
			}
		}

		// app_id comes from the last successful join. If it is null, putOpt leaves the field out
		// of the body.
		String app_id = SharedValue.getAppId(ctx);
		if(TextUtils.isEmpty(app_id)){
			MLog.w("값 오류 [app_id]");
		}

		HashMap<String, String> logMap = new HashMap<String, String>();
		logMap.put(APP_ID, app_id);
		logMap.put(CUS_ID, cus_id);
		logMap.put(PHONE_TYPE, PHONE_TYPE_ANDROID);
		logMap.put(APP_TYPE, mAppType);
		logMap.put(USED_TYPE, used_type);
		logMap.put(OS_VERSION, OneShotPadUtil.getOSVersion());
		logMap.put(MODEL_NO, OneShotPadUtil.getDeviceName());
		logMap.put(ADD_CUS_ID, add_cus_id);
		logMap.put(NUTR, "1");

		String log_api_id = new Throwable().getStackTrace()[0].getMethodName();     // 메소드 명
		String log_api_name = "푸시요청";


		logMap.clear();
		logMap = null;

		// OS version and device name are read again here, at send time.
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.putOpt(APP_ID, app_id);
			jsonObj.putOpt(CUS_ID, cus_id);
			jsonObj.putOpt(PHONE_TYPE, PHONE_TYPE_ANDROID);
			jsonObj.putOpt(APP_TYPE, mAppType);
			jsonObj.putOpt(USED_TYPE, used_type);
			jsonObj.putOpt(OS_VERSION, OneShotPadUtil.getOSVersion());
			jsonObj.putOpt(MODEL_NO, OneShotPadUtil.getDeviceName());
			jsonObj.putOpt(NUTR, "1");
			// add_cus_id is added only for USED_TYPE_ADD_CUS_ID. For other types it is left out
			// even when given.
			if(USED_TYPE_ADD_CUS_ID.equals(used_type)) {
				jsonObj.putOpt(ADD_CUS_ID, add_cus_id);
			}
		} catch (Exception e) {
			if(MLog.PRINT_LOG){
				e.printStackTrace();
				MLog.w(e.getMessage());
			}
		}

		OneShotPadListener<ServerResponse> innerListener = new OneShotPadListener<ServerResponse>() {
			@Override
			public void onResult(ServerResponse res)
			{
				DataResponse dres = new DataResponse();
				dres.code = res.code;
				dres.message = res.message;

				if(res.code.equals(BaseResponse.CD_OK)) {
					// The push request has no required response fields, so any 0000 passes and only code
					// and message reach the caller.
					if(resultCheck(NetManager.URL.TYPE_REQ_PUSH_EX, res))
					{
						l.onResult(dres);
					}
					else
					{
						dres.code = BaseResponse.CD_LIB_UNKNOWN;
						dres.message = "서버 필수 데이터 오류";
						l.onResult(dres);
					}
				}
				else{
					l.onResult(dres);
				}
			}
		};
		// The server reply is filtered through innerListener before it reaches l.
		NetManager.getInstance(ctx).requestServer(NetManager.URL.TYPE_REQ_PUSH_EX, jsonObj, innerListener);
	}

	/**
	 * 비밀번호 등록/로그인 변경/해지 요청 메소드 (Extra PIN PAD용) 합니다.<br/>
	 * @param ctx : App_Context
	 * @param pwd : PIN Code (원문)
	 * @param push_info : PushInfo
	 * @param l : Response listener
	 */
	public void reqAuthPinPadEx(Context ctx, final String pwd, final PushInfo push_info, final String add_cus_id, final String cus_id, final String signData, final OneShotPadListener<DataResponse> l)
	{
		// pwd is masked in the log, and cus_id and signData are not logged.
		MLog.i("reqAuthPinPadEx(" + ctx + ", " + "****" + ", " + push_info + ", " + add_cus_id + ", " + l + ")");
		if(l == null){
			MLog.e("결과 값을 반환할 곳이 없습니다.");
			return;
		}

		DataResponse res = new DataResponse();
		if(ctx == null){
			res.code = BaseResponse.CD_LIB_PARAM;
			res.message = "전달 값 오류 [Context]";
			MLog.e(res.message);
			l.onResult(res);
			return;
		}

		if(TextUtils.isEmpty(pwd)){
			MLog.w("전달 값 오류 [pwd]");
		}

		// Payload for early-failure logs: app_type, the stored app_id and add_cus_id, with no
		// secrets.
		HashMap<String, String> logMap = new HashMap<String, String>();
		logMap.put(APP_TYPE, mAppType);
		logMap.put(APP_ID, SharedValue.getAppId(ctx));
		logMap.put(ADD_CUS_ID, add_cus_id);

		String log_api_id = new Throwable().getStackTrace()[0].getMethodName();     // 메소드 명
		String log_api_name = "인증요청";

		// push_info supplies every key this method uses (sp_enc_key, ct_id_key, sub_ct_id_key) as
		// well as auth_token and used_type. A null value therefore stops the call with
		// CD_LIB_PARAM and a system log.
		if(push_info == null){
			res.code = BaseResponse.CD_LIB_PARAM;
			res.message = "전달 값 오류 [PushInfo]";
			MLog.e(res.message);
			l.onResult(res);

			insertSysLog(ctx, log_api_id, log_api_name, "", new JSONObject(logMap).toString(), res.code, res.message);

			return;
		}

		// add_cus_id is checked and sent only for USED_TYPE_ADD_CUS_ID. For other types it is
		// ignored.
		if(USED_TYPE_ADD_CUS_ID.equals(push_info.used_type)){
			if(TextUtils.isEmpty(add_cus_id)){
				MLog.w("전달 값 오류 [add_cus_id]");
			}
		}

		String enc_pwd = null;
		String enc_ct_id = null;
		String enc_sub_ct_id = null;
		try
		{
			// Each stored client token is decrypted with its key from push_info and encrypted
			// again under sp_enc_key. Any exception from these steps ends the call with
			// CD_DATA_ENCDEC and a system log, before anything is sent.
			enc_pwd = MEncDec.encData(pwd, push_info.sp_enc_key);
			enc_ct_id = MEncDec.encData(MEncDec.decData(SharedValue.getCTId(ctx), push_info.ct_id_key), push_info.sp_enc_key);
			enc_sub_ct_id = MEncDec.encData(MEncDec.decData(SharedValue.getSubCTId(ctx), push_info.sub_ct_id_key), push_info.sp_enc_key);
		}
		catch (Exception e) {
			if(MLog.PRINT_LOG){
				e.printStackTrace();
				MLog.w(e.getMessage());
			}
			res.code = BaseResponse.CD_DATA_ENCDEC;
			res.message = BaseResponse.MSG_DATA_ENCDEC;
			MLog.e(res.message);
			l.onResult(res);

			insertSysLog(ctx, log_api_id, log_api_name, e.getMessage(), new JSONObject(logMap).toString(), res.code, res.message);

			return;
		}

		logMap.clear();
		logMap = null;

		// app_id is read from storage again here, not taken from the log map.
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.putOpt(APP_TYPE, mAppType);
			jsonObj.putOpt(ENC_PWD, enc_pwd);
			jsonObj.putOpt(ENC_CT_ID, enc_ct_id);
			jsonObj.putOpt(ENC_SUB_CT_ID, enc_sub_ct_id);
			jsonObj.putOpt(AUTH_TOKEN, push_info.auth_token);
			jsonObj.putOpt(USED_TYPE, push_info.used_type);
			if(USED_TYPE_ADD_CUS_ID.equals(push_info.used_type)) {
				jsonObj.putOpt(ADD_CUS_ID, add_cus_id);
			}
			jsonObj.putOpt(APP_ID, SharedValue.getAppId(ctx));
			jsonObj.putOpt(CUS_ID, cus_id);
		} catch (Exception e) {
			if(MLog.PRINT_LOG){
				e.printStackTrace();
				MLog.w(e.getMessage());
			}
		}

		// Handles the auth reply. pass_fail_cnt and cus_id are copied first, so the caller sees
		// them on both success and failure.
		OneShotPadListener<ServerResponse> innerListener = new OneShotPadListener<ServerResponse>() {
			@Override
			public void onResult(ServerResponse res) {
				DataResponse dres = new DataResponse();
				dres.code = res.code;
				dres.message = res.message;
				dres.pass_fail_cnt = res.pass_fail_cnt;
				dres.cus_id = cus_id;
				if(res.code.equals(BaseResponse.CD_OK)){
					// A successful close wipes local data through clearLocalData and returns at
					// once, skipping resultCheck and the signature step.
					if(USED_TYPE_CLOSE.equals(push_info.used_type)) {
						SharedValue.clearLocalData(ctx);        // 해지이면 로컬 데이터 삭제처리

						l.onResult(dres);
					} else {
						// resultCheck needs enc_sp_code and auth_token. A decode failure after
						// that is reported as CD_DATA_ENCDEC and logged with the request JSON.
						if(resultCheck(NetManager.URL.TYPE_REQ_AUTH_PINPAD_EX, res))
						{
							String dec_sp_code = null;
							try {
								dec_sp_code = MEncDec.decData(res.enc_sp_code, push_info.sp_enc_key);
							} catch (Exception e) {
								if(MLog.PRINT_LOG){
									e.printStackTrace();
									MLog.e(e.getMessage());
								}
								dres.code = BaseResponse.CD_DATA_ENCDEC;
								dres.message = BaseResponse.MSG_DATA_ENCDEC;
								l.onResult(dres);

								insertSysLog(ctx, log_api_id, log_api_name, e.getMessage(), jsonObj.toString(), dres.code, dres.message);

								return;
							}

							// Password change and join with bio finish here with the auth reply
							// alone. Every other non-close type goes on to a TYPE_SIGN_VERIFY
							// request.
							if (USED_TYPE_CHANGE_PWD.equals(push_info.used_type) || USED_TYPE_JOIN_BIO_AUTH.equals(push_info.used_type)) {
								l.onResult(dres);
							} else {
								// The signed text covers the stored app_id, used_type, auth_token
								// and the caller's signData. The signature comes from the
								// RSACryptor key pair that reqProcJoinEx created.
								JSONObject signParam = new JSONObject();
								String sign_text = SignUtil.getInstance().getSignTextForAuth(SharedValue.getAppId(ctx), push_info.used_type, push_info.auth_token, signData);
								String sign = RSACryptor.getInstance().sign(sign_text, ctx);
								String enc_sign = null;
								// If encryption or JSON building throws here, the exception is
								// only printed, and signParam is sent with the fields added before
								// it.
								try {
									enc_sign = MEncDec.encData(sign, push_info.sp_enc_key);

									signParam.putOpt(CUS_ID, cus_id);
									signParam.putOpt(SIGN_TEXT, sign_text);
									signParam.putOpt(SIGN, enc_sign);
									signParam.putOpt(AUTH_TOKEN, push_info.auth_token);
									signParam.putOpt(USED_TYPE, push_info.used_type);
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}

								// On CD_OK the caller keeps the auth reply's code and message and
								// also gets the unencrypted signature and signed text. Otherwise,
								// the verify reply's code and message replace them.
								OneShotPadListener<ServerResponse> signListener = new OneShotPadListener<ServerResponse>() {
									@Override
									public void onResult(ServerResponse res) {
										if(res.code.equals(BaseResponse.CD_OK)) {
											dres.sign_text = sign_text;
											dres.sign = sign;
											dres.cus_id = cus_id;
										} else {
											dres.code = res.code;
											dres.message = res.message;
										}
										l.onResult(dres);
									}
								};
								NetManager.getInstance(ctx).requestServer(NetManager.URL.TYPE_SIGN_VERIFY, signParam, signListener);
							}
						}
						else
						{
							// A CD_OK reply without the required fields becomes CD_LIB_UNKNOWN,
							// and no signing is attempted.
							dres.code = BaseResponse.CD_LIB_UNKNOWN;
							dres.message = "서버 필수 데이터 오류";
							l.onResult(dres);
						}
					}
				}
				else{
					l.onResult(dres);
				}
			}
		};
		NetManager.getInstance(ctx).requestServer(NetManager.URL.TYPE_REQ_AUTH_PINPAD_EX, jsonObj, innerListener);
	}

	/**
	 * Signs app_id, used_type, auth_token and signData with the join key pair and sends it as
	 * TYPE_SIGN_VERIFY. It does not check ctx, push_info or l before using them.
	 */
	public void reqSign(Context ctx, PushInfo push_info, final String cus_id, final String signData, final OneShotPadListener<DataResponse> l)
	{
		JSONObject signParam = new JSONObject();
		// Builds the same sign text as the auth flows, so the verify step can run on its own with
		// a PushInfo already in hand.
		String sign_text = SignUtil.getInstance().getSignTextForAuth(SharedValue.getAppId(ctx), push_info.used_type, push_info.auth_token, signData);
		String sign = RSACryptor.getInstance().sign(sign_text, ctx);
		String enc_sign = null;
		try {
			enc_sign = MEncDec.encData(sign, push_info.sp_enc_key);

			signParam.putOpt(CUS_ID, cus_id);
			signParam.putOpt(SIGN_TEXT, sign_text);
			signParam.putOpt(SIGN, enc_sign);
			signParam.putOpt(AUTH_TOKEN, push_info.auth_token);
			signParam.putOpt(USED_TYPE, push_info.used_type);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Unlike the auth methods, the code and message come from the verify reply itself. The
		// sign fields are filled only on CD_OK.
		OneShotPadListener<ServerResponse> signListener = new OneShotPadListener<ServerResponse>() {
			@Override
			public void onResult(ServerResponse res) {
				DataResponse dres = new DataResponse();
				dres.code = res.code;
				dres.message = res.message;
				if(res.code.equals(BaseResponse.CD_OK)) {
					dres.sign_text = sign_text;
					dres.sign = sign;
					dres.cus_id = cus_id;
				}
				l.onResult(dres);
			}
		};
		NetManager.getInstance(ctx).requestServer(NetManager.URL.TYPE_SIGN_VERIFY, signParam, signListener);
	}

    /**
     * 생체인증 등록/로그인 변경/해지 요청 메소드 합니다.<br/>
     * @param ctx : App_Context
     * @param bio_auth_result : BioAuth Result
     * @param push_info : PushInfo
     * @param add_cus_id : 추가 고객 ID
     * @param cus_id : 유저 식별자
     * @param signData : 서명에 사용될 데이터
     * @param l : Response listener
     */
    public void reqAuthBioPadEx(Context ctx, final String bio_auth_result, final PushInfo push_info, final String add_cus_id, final String cus_id, final String signData, final OneShotPadListener<DataResponse> l)
    {
        // Same flow as reqAuthPinPadEx, but it sends bio_auth_result in place of an encrypted PIN.
        // After a non-close success it always goes on to the signature check, with no early return
        // for password change or bio join.
        MLog.i("reqAuthBioPadEx(" + ctx + ", " + bio_auth_result + ", " + push_info + ", " + add_cus_id + ", " + l + ")");
        if(l == null){
            MLog.e("결과 값을 반환할 곳이 없습니다.");
            return;
        }

        DataResponse res = new DataResponse();
        if(ctx == null){
            res.code = BaseResponse.CD_LIB_PARAM;
            res.message = "전달 값 오류 [Context]";
            MLog.e(res.message);
            l.onResult(res);
            return;
        }

        // An empty bio_auth_result only logs a warning, and the request is still sent.
        if(TextUtils.isEmpty(bio_auth_result)){
            MLog.w("전달 값 오류 [bio_auth_result]");
        }

        HashMap<String, String> logMap = new HashMap<String, String>();
        logMap.put(APP_TYPE, mAppType);
        logMap.put(APP_ID, SharedValue.getAppId(ctx));
        logMap.put(ADD_CUS_ID, add_cus_id);

        String log_api_id = new Throwable().getStackTrace()[0].getMethodName();     // 메소드 명
        String log_api_name = "인증요청";

        if(push_info == null){
            res.code = BaseResponse.CD_LIB_PARAM;
            res.message = "전달 값 오류 [PushInfo]";
            MLog.e(res.message);
            l.onResult(res);

            insertSysLog(ctx, log_api_id, log_api_name, "", new JSONObject(logMap).toString(), res.code, res.message);

            return;
        }

        if(USED_TYPE_ADD_CUS_ID.equals(push_info.used_type)){
            if(TextUtils.isEmpty(add_cus_id)){
                MLog.w("전달 값 오류 [add_cus_id]");
            }
        }

        String enc_ct_id = null;
        String enc_sub_ct_id = null;
        try
        {
            // Same token re-encryption as the PIN flow, but there is no password to encrypt.
            enc_ct_id = MEncDec.encData(MEncDec.decData(SharedValue.getCTId(ctx), push_info.ct_id_key), push_info.sp_enc_key);
            enc_sub_ct_id = MEncDec.encData(MEncDec.decData(SharedValue.getSubCTId(ctx), push_info.sub_ct_id_key), push_info.sp_enc_key);
        }
        catch (Exception e) {
            if(MLog.PRINT_LOG){
                e.printStackTrace();
                MLog.w(e.getMessage());
            }
            res.code = BaseResponse.CD_DATA_ENCDEC;
            res.message = BaseResponse.MSG_DATA_ENCDEC;
            MLog.e(res.message);
            l.onResult(res);

            insertSysLog(ctx, log_api_id, log_api_name, e.getMessage(), new JSONObject(logMap).toString(), res.code, res.message);

            return;
        }

        logMap.clear();
        logMap = null;

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.putOpt(APP_TYPE, mAppType);
            // bio_auth_result is sent as given, not encrypted.
            jsonObj.putOpt(BIO_AUTH_RESULT, bio_auth_result);
            jsonObj.putOpt(ENC_CT_ID, enc_ct_id);
            jsonObj.putOpt(ENC_SUB_CT_ID, enc_sub_ct_id);
            jsonObj.putOpt(AUTH_TOKEN, push_info.auth_token);
            jsonObj.putOpt(USED_TYPE, push_info.used_type);
            if(USED_TYPE_ADD_CUS_ID.equals(push_info.used_type)) {
                jsonObj.putOpt(ADD_CUS_ID, add_cus_id);
            }
            jsonObj.putOpt(APP_ID, SharedValue.getAppId(ctx));
            jsonObj.putOpt(CUS_ID, cus_id);
        } catch (Exception e) {
            if(MLog.PRINT_LOG){
                e.printStackTrace();
                MLog.w(e.getMessage());
            }
        }

        OneShotPadListener<ServerResponse> innerListener = new OneShotPadListener<ServerResponse>() {
            @Override
            public void onResult(ServerResponse res) {
                DataResponse dres = new DataResponse();
                dres.code = res.code;
                dres.message = res.message;
                dres.pass_fail_cnt = res.pass_fail_cnt;
                dres.cus_id = cus_id;
                if(res.code.equals(BaseResponse.CD_OK)){
                    // A successful close clears local data and returns without checking fields or
                    // signing, as in the PIN flow.
                    if(USED_TYPE_CLOSE.equals(push_info.used_type)) {
                        SharedValue.clearLocalData(ctx);        // 해지이면 로컬 데이터 삭제처리

                        l.onResult(dres);
                    } else {
                        // Bio auth requires only auth_token, but enc_sp_code is still decoded
                        // below. A decode failure is reported as 1102.
                        if(resultCheck(NetManager.URL.TYPE_REQ_AUTH_BIO_PAD_EX, res))
                        {
                            String dec_sp_code = null;
                            try {
                                dec_sp_code = MEncDec.decData(res.enc_sp_code, push_info.sp_enc_key);
                            } catch (Exception e) {
                                if(MLog.PRINT_LOG){
                                    e.printStackTrace();
                                    MLog.e(e.getMessage());
                                }
                                dres.code = BaseResponse.CD_DATA_ENCDEC;
                                dres.message = BaseResponse.MSG_DATA_ENCDEC;
                                l.onResult(dres);

                                insertSysLog(ctx, log_api_id, log_api_name, e.getMessage(), jsonObj.toString(), dres.code, dres.message);

                                return;
                            }

                            // Every non-close type reaches signing here, including
                            // USED_TYPE_JOIN_BIO_AUTH, which the PIN flow returns early for.
                            JSONObject signParam = new JSONObject();
                            String sign_text = SignUtil.getInstance().getSignTextForAuth(SharedValue.getAppId(ctx), push_info.used_type, push_info.auth_token, signData);
                            String sign = RSACryptor.getInstance().sign(sign_text, ctx);
                            String enc_sign = null;
                            try {
                                enc_sign = MEncDec.encData(sign, push_info.sp_enc_key);

                                signParam.putOpt(CUS_ID, cus_id);
                                signParam.putOpt(SIGN_TEXT, sign_text);
                                signParam.putOpt(SIGN, enc_sign);
                                signParam.putOpt(AUTH_TOKEN, push_info.auth_token);
                                signParam.putOpt(USED_TYPE, push_info.used_type);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Merges the verify result the same way as the PIN flow: on CD_OK the
                            // signature is added, and otherwise the verify code and message
                            // replace the auth reply's.
                            OneShotPadListener<ServerResponse> signListener = new OneShotPadListener<ServerResponse>() {
                                @Override
                                public void onResult(ServerResponse res) {
                                    if(res.code.equals(BaseResponse.CD_OK)) {
                                        dres.sign_text = sign_text;
                                        dres.sign = sign;
                                        dres.cus_id = cus_id;
                                    } else {
                                        dres.code = res.code;
                                        dres.message = res.message;
                                    }
                                    l.onResult(dres);
                                }
                            };
                            NetManager.getInstance(ctx).requestServer(NetManager.URL.TYPE_SIGN_VERIFY, signParam, signListener);
                        }
                        else
                        {
                            dres.code = BaseResponse.CD_LIB_UNKNOWN;
                            dres.message = "서버 필수 데이터 오류";
                            l.onResult(dres);
                        }
                    }
                }
                else{
                    l.onResult(dres);
                }
            }
        };
        NetManager.getInstance(ctx).requestServer(NetManager.URL.TYPE_REQ_AUTH_BIO_PAD_EX, jsonObj, innerListener);
    }

	/**
	 * 비밀번호 변경 메소드 (일반 PIN PAD용) 합니다.<br/>
	 * @param ctx : App_Context
	 * @param pwd : PIN Code (원문)
	 * @param push_info : PushInfo
	 * @param l : Response listener
	 */
	public void reqChangePwdEx(Context ctx, final String pwd, final String cus_id, final PushInfo push_info, String sign, String sign_text, final OneShotPadListener<DataResponse> l)
	{
		// sign and sign_text come from the caller. reqSign and the auth methods return such a pair
		// in DataResponse.
		MLog.i("reqChangePwdEx(" + ctx + ", " + "****" + ", " + push_info + ", " + l + ")");

		if(l == null){
			MLog.e("결과 값을 반환할 곳이 없습니다.");
			return;
		}

		DataResponse res = new DataResponse();
		if(ctx == null){
			res.code = BaseResponse.CD_LIB_PARAM;
			res.message = "전달 값 오류 [Context]";
			MLog.e(res.message);
			l.onResult(res);
			return;
		}

		if(TextUtils.isEmpty(pwd)){
			MLog.w("전달 값 오류 [pwd]");
		}

		// An empty stored app_id only logs a warning here. It is still logged and sent as it is.
		String app_id = SharedValue.getAppId(ctx);
		if(TextUtils.isEmpty(app_id)){
			MLog.w("값 오류 [app_id]");
		}

		HashMap<String, String> logMap = new HashMap<String, String>();
		logMap.put(APP_TYPE, mAppType);
		logMap.put(APP_ID, app_id);

		String log_api_id = new Throwable().getStackTrace()[0].getMethodName();     // 메소드 명
		String log_api_name = "비번변경요청";

		// push_info supplies the keys and auth_token, so a null value stops the change before any
		// encryption.
		if(push_info == null){
			res.code = BaseResponse.CD_LIB_PARAM;
			res.message = "전달 값 오류 [PushInfo]";
			MLog.e(res.message);
			l.onResult(res);

			insertSysLog(ctx, log_api_id, log_api_name, "", new JSONObject(logMap).toString(), res.code, res.message);

			return;
		}

		String enc_pwd = null;
		String enc_ct_id = null;
		String enc_sub_ct_id = null;
		String enc_sign = null;
		try
		{
			// The caller's sign is encrypted under sp_enc_key, while sign_text is sent as given. A
			// null sign reaches encData as it is, and any exception aborts with CD_DATA_ENCDEC.
			enc_pwd = MEncDec.encData(pwd, push_info.sp_enc_key);
			enc_ct_id = MEncDec.encData(MEncDec.decData(SharedValue.getCTId(ctx), push_info.ct_id_key), push_info.sp_enc_key);
			enc_sub_ct_id = MEncDec.encData(MEncDec.decData(SharedValue.getSubCTId(ctx), push_info.sub_ct_id_key), push_info.sp_enc_key);
			enc_sign = MEncDec.encData(sign, push_info.sp_enc_key);
		}
		catch (Exception e) {
			if(MLog.PRINT_LOG){
				e.printStackTrace();
				MLog.e(e.getMessage());
			}
			res.code = BaseResponse.CD_DATA_ENCDEC;
			res.message = BaseResponse.MSG_DATA_ENCDEC;
			MLog.e(res.message);
			l.onResult(res);

			insertSysLog(ctx, log_api_id, log_api_name, e.getMessage(), new JSONObject(logMap).toString(), res.code, res.message);

			return;
		}

		logMap.clear();
		logMap = null;

		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.putOpt(APP_TYPE, mAppType);
			jsonObj.putOpt(CUS_ID, cus_id);
			jsonObj.putOpt(ENC_PWD, enc_pwd);
			jsonObj.putOpt(ENC_CT_ID, enc_ct_id);
			jsonObj.putOpt(ENC_SUB_CT_ID, enc_sub_ct_id);
			jsonObj.putOpt(AUTH_TOKEN, push_info.auth_token);
			jsonObj.putOpt(USED_TYPE, push_info.used_type);
			jsonObj.putOpt(APP_ID, app_id);
			jsonObj.putOpt(SIGN, enc_sign);
			jsonObj.putOpt(SIGN_TEXT, sign_text);
		} catch (Exception e) {
			if(MLog.PRINT_LOG){
				e.printStackTrace();
				MLog.w(e.getMessage());
			}
		}

		// sign, sign_text and cus_id go back to the caller even when the server rejects the
		// change, so the caller can retry with the same pair.
		OneShotPadListener<ServerResponse> innerListener = new OneShotPadListener<ServerResponse>() {
			@Override
			public void onResult(ServerResponse res) {
				DataResponse dres = new DataResponse();
				dres.code = res.code;
				dres.message = res.message;
				dres.pass_fail_cnt = res.pass_fail_cnt;
				dres.sign_text = sign_text;
				dres.sign = sign;
				dres.cus_id = cus_id;
				if(res.code.equals(BaseResponse.CD_OK)){
					// Uses the same required fields as PIN auth: enc_sp_code and auth_token.
					if(resultCheck(NetManager.URL.TYPE_REQ_CHANGE_PWD_EX, res))
					{
						String dec_sp_code = null;
						try {
							dec_sp_code = MEncDec.decData(res.enc_sp_code, push_info.sp_enc_key);
						} catch (Exception e) {
							if(MLog.PRINT_LOG){
								e.printStackTrace();
								MLog.e(e.getMessage());
							}
							dres.code = BaseResponse.CD_DATA_ENCDEC;
							dres.message = BaseResponse.MSG_DATA_ENCDEC;
							l.onResult(dres);

							insertSysLog(ctx, log_api_id, log_api_name, e.getMessage(), jsonObj.toString(), dres.code, dres.message);

							return;
						}

						// The getFirstSubString(…, 32) result goes to secTrans together with the
						// sec CT that reqProcJoinEx saved.
						dec_sp_code = OneShotPadUtil.getFirstSubString(dec_sp_code, 32);
						OneShotPadUtil.secTrans(dec_sp_code, SharedValue.getSecCT(ctx));
						dec_sp_code = OneShotPadUtil.getFirstSubString(dec_sp_code, 32);

						l.onResult(dres);
					}
					else
					{
						dres.code = BaseResponse.CD_LIB_UNKNOWN;
						dres.message = "서버 필수 데이터 오류";
						l.onResult(dres);
					}
				}
				else{
					l.onResult(dres);
				}
			}
		};
		NetManager.getInstance(ctx).requestServer(NetManager.URL.TYPE_REQ_CHANGE_PWD_EX, jsonObj, innerListener);
	}

	/**
	 * 비밀번호 변경 완료를 서버에 요청하는 메소드이다.<br/>
	 * @param ctx   : App_Context
	 * @param auth_token : 인증토큰
	 * @param l : Response Listener
	 */
	private void updChangePwdStat( Context ctx, String auth_token, String sign, String sign_text, final OneShotPadListener<SimpleResponse> l)
	{
		MLog.i("updChangePwdStat(" + ctx + ", " + auth_token + ", " + l + ")");

		if(l == null){
			MLog.e("결과 값을 반환할 곳이 없습니다.");
			return;
		}

		SimpleResponse res = new SimpleResponse();

		if(ctx == null){
			res.code = BaseResponse.CD_LIB_PARAM;
			res.message = "전달 값 오류 [Context]";
			MLog.e(res.message);
			l.onResult(res);
			return;
		}

		if(TextUtils.isEmpty(auth_token)){
			MLog.w("전달 값 오류 [auth_token]");
		}

		String app_id = SharedValue.getAppId(ctx);
		if(TextUtils.isEmpty(app_id)){
			MLog.w("값 오류 [app_id]");
		}

		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.putOpt(APP_TYPE, mAppType);
			jsonObj.putOpt(AUTH_TOKEN, auth_token);
			jsonObj.putOpt(APP_ID, app_id);
			// used_type is fixed to USED_TYPE_CHANGE_PWD. sign is sent exactly as passed, with no
			// encryption here, unlike in reqChangePwdEx.
			jsonObj.putOpt(USED_TYPE, USED_TYPE_CHANGE_PWD);
			jsonObj.putOpt(SIGN_TEXT, sign_text);
			jsonObj.putOpt(SIGN, sign);
		} catch (Exception e) {
			if(MLog.PRINT_LOG){
				e.printStackTrace();
				MLog.w(e.getMessage());
			}
		}

		// The server's reply goes to l without any checks.
		NetManager.getInstance(ctx).requestSimple(NetManager.URL.TYPE_UPD_CHANGE_PWD_STAT, jsonObj, l);
	}

    /**
     * 푸시토큰 변경을 서버에 요청하는 메소드 입니다.<br/>
     * @param ctx   : App_Context
     * @param push_token : 푸시토큰
     * @param l : Response Listener
     */
    public void reqUpdatePushToken(Context ctx, final String push_token, final boolean isServer, final OneShotPadListener<SimpleResponse> l)
    {
        // isServer marks a request the server asked for. That request is sent even when the token
        // is unchanged, and it may have an empty push_token.
        MLog.i("reqUpdatePushToken(" + ctx + ", " + push_token + ", " + isServer + ", " + l + ")");

        if(l == null){
            MLog.e("결과 값을 반환할 곳이 없습니다.");
            return;
        }

        SimpleResponse res = new SimpleResponse();

        if(ctx == null){
            res.code = BaseResponse.CD_LIB_PARAM;
            res.message = "전달 값 오류 [Context]";
            MLog.e(res.message);
            l.onResult(res);
            return;
        }

        String app_id = SharedValue.getAppId(ctx);
        if(TextUtils.isEmpty(app_id)){          // 가입하지 않은 고객이면 토큰 변경요청 처리되지 않음
            res.code = BaseResponse.CD_LIB_PARAM;
            res.message = "값 오류 [app_id]";
            MLog.e(res.message);
            l.onResult(res);
            return;
        }

        // When the app itself updates the token, an empty push_token is rejected with CD_LIB_PARAM
        // and no request.
        if(!isServer && TextUtils.isEmpty(push_token)){
            res.code = BaseResponse.CD_LIB_PARAM;
            res.message = "전달 값 오류 [push_token]";
            MLog.w(res.message);
            l.onResult(res);
            return;
        }

        // The stored value is compared with the SHA-256 hex hash of push_token. An unchanged token
        // is detected only if the stored value has that hashed form.
        String old_push_token = SharedValue.getPushToken(ctx);
        if(!TextUtils.isEmpty(old_push_token))
        {
            try
            {
                String hash_push_token = MEncDec.makeHashToHexByteStr(MEncDec.ALGORITHM_SHA256, push_token);
                MLog.d("old hash Push Token : " + old_push_token);
                MLog.d("cur hash Push Token : " + hash_push_token);

                // Example: if the stored value equals the hash and isServer is false, CD_OK is
                // returned locally with no request. With isServer true, the request is still sent.
                if(!old_push_token.equals(hash_push_token)) {
                    MLog.d("Push Token 변경 됨.");
                } else {
                    MLog.d("Push Token 변경되지 않음.");
                    if(!isServer) {         // 서버 요청이면 토큰이 같아도 요청을 보낸다
                        res.code = BaseResponse.CD_OK;
                        l.onResult(res);
                        return;
                    }
                }
            }
            catch (Exception e) {
                if (MLog.PRINT_LOG) {
                    e.printStackTrace();
                    MLog.e(e.getMessage());
                }
            }
        }

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.putOpt(APP_ID, app_id);
            // old_push_token is the stored value as read. If it is null, putOpt leaves it out.
            jsonObj.putOpt(OLD_PUSH_TOKEN, old_push_token);
            jsonObj.putOpt(NEW_PUSH_TOKEN, push_token);
            jsonObj.putOpt(APP_TYPE, mAppType);
            jsonObj.putOpt(OS_VERSION, OneShotPadUtil.getOSVersion());
            jsonObj.putOpt(MODEL_NO, OneShotPadUtil.getDeviceName());
        } catch (Exception e) {
            if(MLog.PRINT_LOG){
                e.printStackTrace();
                MLog.w(e.getMessage());
            }
        }

        // Local storage is not updated here. setUpdatePushToken must be called separately to
        // record the new token.
        NetManager.getInstance(ctx).requestSimple(NetManager.URL.TYPE_REQ_UPDATE_PUSH_TOKEN, jsonObj, l);
    }

	/**
	 * 푸시 토큰 변경 처리 메소드<br/>
	 * @param ctx   : App_Context
	 * @return boolean : results
	 */
	public boolean setUpdatePushToken(Context ctx, String push_token)
	{
		MLog.i("setUpdatePushToken(" + ctx + ", " + push_token + ")");
		// Returns whatever SharedValue.setPushToken reports. reqProcJoinEx calls this only after
		// the join completion succeeds.
		return SharedValue.setPushToken(ctx, push_token);
	}

	/**
	 * 서버로부터 Push 데이터를 받아 PushInfo로 전달하는 메소드<br/>
	 * @param ctx   : App_Context
	 * @param cus_id : 고객ID
	 * @param l : Response Listener
	 */
	public void getPushData(Context ctx, String cus_id, final OneShotPadListener<DataResponse> l)
	{
		MLog.i("getPushData(" + ctx + ", " + cus_id + ", " + l + ")");

		if(l == null){
			MLog.e("결과 값을 반환할 곳이 없습니다.");
			return;
		}

		DataResponse res = new DataResponse();
		if(ctx == null){
			res.code = BaseResponse.CD_LIB_PARAM;
			res.message = "전달 값 오류 [Context]";
			MLog.e(res.message);
			l.onResult(res);
			return;
		}

		// An empty cus_id only logs a warning, and the request is still sent.
		if(TextUtils.isEmpty(cus_id)){
			MLog.w("전달 값 오류 [cus_id]");
		}

		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.putOpt(CUS_ID, cus_id);
			// Sends back the once token saved during join. If none is stored and the value is
			// null, the key is omitted.
			jsonObj.putOpt(ONCE_TOKEN, SharedValue.getOnceToken(ctx));
		} catch (Exception e) {
			if(MLog.PRINT_LOG){
				e.printStackTrace();
				MLog.w(e.getMessage());
			}
		}

		// Unlike the other handlers, this one does not check the code. push_info is parsed from
		// res.data on every reply, so on failure it depends on what parsePushInfo returns for that
		// data.
		OneShotPadListener<ServerResponse> innerListener = new OneShotPadListener<ServerResponse>() {
			@Override
			public void onResult(ServerResponse res) {
				DataResponse dres = new DataResponse();
				dres.code = res.code;
				dres.message = res.message;
				dres.push_info = PushInfo.parsePushInfo(res.data);
				l.onResult(dres);
			}
		};
		NetManager.getInstance(ctx).requestServer(NetManager.URL.TYPE_GET_PUSH_DATA, jsonObj, innerListener);
	}

	/**
	 * Sends one mobile system-log record. param is a JSON string of the inputs or of the request,
	 * and trace is an exception message or an empty string.
	 */
	private void insertSysLog(Context ctx, String api_id, String api_name, String trace, String param, String code, String message)
	{
		MLog.i("insertSysLog(" + ctx + ", " + api_id + ", " + api_name + ", " + trace + ", " + param + ", " + code + ", " + message + ")");

		// A request cannot be sent without a Context, so the record is dropped.
		if(ctx == null){
			return;
		}

		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.putOpt(LOG_API_ID, api_id);
			jsonObj.putOpt(LOG_API_NAME, api_name);
			jsonObj.putOpt(LOG_PARAM, param);
			jsonObj.putOpt(LOG_TRACE, trace);
			jsonObj.putOpt(LOG_CODE, code);
			jsonObj.putOpt(LOG_MSG, message);
			jsonObj.putOpt(LOG_APP_TYPE, mAppType);
			jsonObj.putOpt(LOG_TYPE, LOG_TYPE_MOBILE);
		} catch (Exception e) {
			if(MLog.PRINT_LOG){
				e.printStackTrace();
				MLog.w(e.getMessage());
			}
		}

		// The reply is ignored. Every caller has already notified its own listener before logging,
		// so the log result never changes what the caller sees.
		OneShotPadListener<SimpleResponse> l = new OneShotPadListener<SimpleResponse>()
		{
			@Override
			public void onResult(SimpleResponse res) {
			}
		};
		NetManager.getInstance(ctx).requestSimple(NetManager.URL.TYPE_INSERT_SYS_LOG, jsonObj, l);
	}

	/**
	 * Checks that the fields each request type must return are non-empty. PIN auth and PIN change
	 * share one rule. The push request checks nothing, and any unlisted type fails, so its caller
	 * reports 1999.
	 */
	private boolean resultCheck(int url_type, ServerResponse res)
	{
		MLog.i("resultCheck(" + url_type + ", " + res + ")");
		// A null reply fails every type.
		if(res == null){
			return false;
		}

		switch(url_type)
		{
			// Example: a join reply with app_id and auth_token but an empty enc_sp_code returns
			// false here.
			case NetManager.URL.TYPE_REQ_PROC_JOIN_EX :
				if(TextUtils.isEmpty(res.app_id)
						|| TextUtils.isEmpty(res.enc_sp_code)
						|| TextUtils.isEmpty(res.auth_token))
				{
					return false;
				}
				break;
			case NetManager.URL.TYPE_REQ_PUSH_EX :
				// 확인할 데이터 없음
				break;
			case NetManager.URL.TYPE_REQ_CHANGE_PWD_EX :
			case NetManager.URL.TYPE_REQ_AUTH_PINPAD_EX :
				if(TextUtils.isEmpty(res.enc_sp_code)
						|| TextUtils.isEmpty(res.auth_token))
				{
					return false;
				}
				break;
			// Bio auth needs only auth_token.
			case NetManager.URL.TYPE_REQ_AUTH_BIO_PAD_EX :
				if(TextUtils.isEmpty(res.auth_token))
				{
					return false;
				}
				break;
			default :
				return false;
		}

		return true;
	}

	/**
	 * 생체인증 해지를 서버에 요청한다.
	 */
	public void bioAuthTermination(Context ctx, String cus_no, String cus_id, final OneShotPadListener<SimpleResponse> l)
	{
		// Only a missing listener or a missing Context stop the call. No local data is cleared
		// here, unlike on the USED_TYPE_CLOSE path of the auth methods.
		MLog.i("bioAuthTermination(" + ctx + ", " + cus_id + ", " + l + ")");
		if(l == null){
			MLog.e("결과 값을 반환할 곳이 없습니다.");
			return;
		}

		if(ctx == null)
		{
			SimpleResponse res = new SimpleResponse();
			res.code = BaseResponse.CD_LIB_PARAM;
			res.message = "전달 값 오류 [Context]";
			MLog.e(res.message);
			l.onResult(res);
			return;
		}

		if(TextUtils.isEmpty(cus_no)){
			MLog.w("전달 값 오류 [cus_no]");
		}

		if(TextUtils.isEmpty(cus_id)){
			MLog.w("전달 값 오류 [cus_id]");
		}

		String app_id = SharedValue.getAppId(ctx);
		if(TextUtils.isEmpty(app_id)){
			MLog.w("값 오류 [app_id]");
		}

		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.putOpt(APP_TYPE, mAppType);
			jsonObj.putOpt(CUS_ID, cus_id);
			jsonObj.putOpt(CUS_NO, cus_no);
			jsonObj.putOpt(APP_ID, app_id);
		} catch (Exception e) {
			if(MLog.PRINT_LOG){
				e.printStackTrace();
				MLog.w(e.getMessage());
			}
		}

		// The server's reply goes to l as it is.
		NetManager.getInstance(ctx).requestSimple(NetManager.URL.TYPE_BIO_AUTH_TERMINATION, jsonObj, l);
	}
}
