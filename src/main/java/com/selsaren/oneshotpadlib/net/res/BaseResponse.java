/*
 * Holds the code and message that every reply carries, and fills them from either a server JSON
 * reply or a Volley failure. parseResponse reads the "result" object, stores its code and message,
 * and then hands that object to the subclass's parseData. When there is no "result", it falls back
 * to the "error" object and does not call parseData. parseVolleyError always builds a
 * SimpleResponse: from the "error" object in the body when one exists, otherwise from the HTTP
 * status, a timeout code or a library-unknown code. printLog dumps the fields each known subclass
 * adds.
 */
package com.selsaren.oneshotpadlib.net.res;

import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.selsaren.oneshotpadlib.util.MLog;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseResponse {
    /**
     * Codes are four-digit strings, so callers compare them to code with equals; code holds
     * whatever the server or parseVolleyError put there.
     */
    public static final String CD_OK = "0000";
    public static final String CD_EMPTY = "0001";

    public static final String CD_LIB_PARAM = "1000";
    public static final String CD_TIMEOUT = "1004";
    public static final String CD_DATA_PARSE = "1101";
    public static final String CD_DATA_ENCDEC = "1102";
    public static final String CD_EMPTY_CERT = "1200";
    public static final String CD_CERT_PW_ERR = "1201";
    public static final String CD_CERT_PW_SAFE = "1202";
    public static final String CD_NEW_CERT_PW_SAFE = "1203";
    public static final String CD_NEW_CERT_SAVE = "1204";
    public static final String CD_EMPTY_NEW_CERT = "1205";
    public static final String CD_NEW_CERT_PW_CHANGE = "1206";
    public static final String CD_NEW_CERT_PW_ERR = "1207";
    public static final String CD_AUTH_FOLDER_SAVE = "1214";
    public static final String CD_AUTH_CERT = "1215";
    public static final String CD_THIRD_CT = "1216";
    public static final String CD_THIRD_CT_PWD = "1217";
    public static final String CD_LIB_UNKNOWN = "1999";
    public static final String CD_EMPTY_AUTH_TOKEN_INFO = "2001";
    public static final String CD_TIMEOUT_AUTH_TOKEN = "2002";
    public static final String CD_MISMATCH_TOKEN = "2003";
    public static final String CD_AUTH_FAIL = "2004";
    public static final String CD_SUB_AUTH_FAIL = "2005";
    public static final String CD_ENC_KEY_INFO = "2006";
    public static final String CD_NORMAL_USER = "3000";
    public static final String CD_REGI_USER = "3001";
    public static final String CD_NOT_USER = "3002";
    public static final String REGISTERED_SUCCESS_AND_USED_BIO = "3015";
    public static final String CD_MISMATCH = "3003";
    public static final String CD_PENDING_USER = "3004";
    public static final String CD_UNREGI_USER = "3005";
    public static final String CD_EMPTY_JOIN_INFO = "3006";
    public static final String CD_CERT_INFO = "3007";
    public static final String CD_MAX_PW_ERR = "3008";
    public static final String CD_DUP_ID = "3009";
    public static final String CD_UNUSED_ID = "3010";
    public static final String CD_EMPTY_CERT_NO = "3011";
    public static final String CD_WAIT_CHANGE_PWD = "3012";
    public static final String CD_CUS_NO_MISMATCH = "3101";
    public static final String CD_CERT_NO_MISMATCH = "3102";
    public static final String CD_PUSH_TOKEN = "4001";
    public static final String CD_EMPTY_PUSH_TOKEN = "4002";
    public static final String CD_PARAM = "5000";
    public static final String CD_JSON = "5003";
    public static final String CD_JSON_MEDIA_TYPE = "5004";
    public static final String CD_JSON_PARAM = "5006";
    public static final String CD_PARAM_INTEGER = "5007";
    public static final String CD_PARAM_LENGTH_OVER = "5008";
    public static final String CD_PARAM_LENGTH_UNDER = "5009";
    public static final String CD_SOCKET = "5101";
    public static final String CD_SOCKET_TIMEOUT = "5102";
    public static final String CD_MCI_FAIL = "5201";
    public static final String CD_MCI_EMPTY = "5202";
    public static final String CD_MCI_UNKNOWN = "5203";
    public static final String CD_ENCRYPT = "6001";
    public static final String CD_DUPLI_KEY = "8000";
    public static final String CD_EXIST_DATA = "8001";
    public static final String CD_EMPTY_DATA = "8002";
    public static final String CD_DB = "8999";
    public static final String CD_UNKNOWN = "9999";


    /**
     * Korean texts that share a suffix with the CD_ codes above; in this class only MSG_TIMEOUT
     * and MSG_DATA_PARSE are assigned, both by parseVolleyError.
     */
    public static final String MSG_TIMEOUT = "타임아웃 오류";
    public static final String MSG_DATA_PARSE = "데이터 파싱 오류";
    public static final String MSG_DATA_ENCDEC = "데이터 암복호화 오류";
    public static final String MSG_EMPTY_CERT = "인증서 미존재";
    public static final String MSG_CERT_PW_ERR = "인증서 암호 오류";
    public static final String MSG_CERT_PW_SAFE = "인증서 암호 보호 실패";
    public static final String MSG_NEW_CERT_PW_SAFE = "새 인증서 암호 보호 실패";
    public static final String MSG_NEW_CERT_SAVE = "새 인증서 저장 실패";
    public static final String MSG_EMPTY_NEW_CERT = "새 인증서 미존재";
    public static final String MSG_NEW_CERT_PW_CHANGE = "새 인증서 암호 변경 실패";
    public static final String MSG_NEW_CERT_PW_ERR = "새 인증서 암호 오류";
    public static final String MSG_AUTH_FOLDER_SAVE = "인증 폴더 생성 실패";
    public static final String MSG_AUTH_CERT = "인증서 생성 실패";
    public static final String MSG_THIRD_CT = "코드 테이블 생성 실패";
    public static final String MSG_THIRD_CT_PWD = "인증서 암호 추출 실패";
    public static final String MSG_LIB_UNKNOWN = "알 수 없는 오류";


    /**
     * A reply has a top-level "result" or "error" object, and each of them holds "code" and
     * "message".
     */
    protected static final String KEY_RESULT = "result";
    protected static final String KEY_ERROR = "error";
    protected static final String KEY_CODE = "code";
    protected static final String KEY_MESSAGE = "message";

    /**
     * Null until parseResponse or parseVolleyError sets them.
     */
    public String code;
    public String message;

    /**
     * Subclass hook, called only with the "result" object and only after code and message are set
     * from it.
     */
    public abstract void parseData(JSONObject jsonObj);

    /**
     * Throws JSONException when the reply has neither a "result" nor an "error" object.
     */
    public void parseResponse(JSONObject jsonObj) throws Exception {
        if (jsonObj != null) {
            MLog.d(jsonObj.toString(4));
        }

        // optJSONObject returns null when the key is missing or holds a non-object, so a "result"
        // given as a string takes the error branch.
        JSONObject resultJsonObj = jsonObj.optJSONObject(KEY_RESULT);
        if (resultJsonObj != null) {
            // optString gives "" for a missing key, so {"result":{"message":"x"}} leaves code as
            // "" rather than null.
            this.code = resultJsonObj.optString(KEY_CODE);
            this.message = resultJsonObj.optString(KEY_MESSAGE);

            parseData(resultJsonObj);
        } else {
            MLog.e("result is null.");

            // This branch stores code and message but skips parseData, so the subclass fields keep
            // their defaults.
            JSONObject errorJsonObj = jsonObj.optJSONObject(KEY_ERROR);
            if (errorJsonObj != null) {
                this.code = errorJsonObj.optString(KEY_CODE);
                this.message = errorJsonObj.optString(KEY_MESSAGE);
            } else {
                MLog.e("error is null.");
                // With neither object present, code and message are left as they were before the
                // call.
                throw new JSONException("result, error is null.");
            }
        }
    }

    /**
     * Turns any Volley failure, including null, into a SimpleResponse with a code set; the message
     * may stay null.
     */
    public static BaseResponse parseVolleyError(VolleyError error) {
        SimpleResponse res = new SimpleResponse();
        if (error != null) {
            if (error.networkResponse != null) {
                try {
                    // Decodes the error body as UTF-8 whatever the headers say; text that is not
                    // JSON throws into the catch.
                    JSONObject jsonObj = new JSONObject(new String(error.networkResponse.data, "utf-8"));
                    if (jsonObj != null) {
                        MLog.d(jsonObj.toString(4));
                    }

                    JSONObject errorJsonObj = jsonObj.optJSONObject(KEY_ERROR);
                    if (errorJsonObj != null) {
                        res.code = errorJsonObj.optString(KEY_CODE);
                        res.message = errorJsonObj.optString(KEY_MESSAGE);
                    } else {
                        MLog.e("errorJsonObj is null.");

                        // A JSON body without an "error" object counts as a parse failure, giving
                        // code "1101".
                        res.code = BaseResponse.CD_DATA_PARSE;
                        res.message = BaseResponse.MSG_DATA_PARSE;
                        MLog.e(res.message);
                    }
                } catch (Exception e) {
                    if (MLog.PRINT_LOG) {
                        e.printStackTrace();
                        MLog.e(e.getMessage());
                    }
                    // When the body cannot be read, the HTTP status becomes the code, so status
                    // 500 gives "500"; the message is the VolleyError's own and may be null.
                    res.code = String.valueOf(error.networkResponse.statusCode);
                    res.message = error.getMessage();
                    MLog.e(res.message);
                }
            } else {
                MLog.e("VolleyError networkResponse is null.");

                // With no response at all, a TimeoutError maps to "1004", and any other failure
                // maps to "1999", with the message left null if Volley gave none.
                if (error instanceof TimeoutError) {
                    res.code = BaseResponse.CD_TIMEOUT;
                    res.message = BaseResponse.MSG_TIMEOUT;
                    MLog.e(res.message);
                } else {
                    res.code = BaseResponse.CD_LIB_UNKNOWN;
                    if (error.getMessage() != null) {
                        res.message = error.getMessage();
                        MLog.e(res.message);
                    }
                }
            }
        } else {
            // A null error still yields a usable response with code "1999".
            res.code = BaseResponse.CD_LIB_UNKNOWN;
            res.message = "VolleyError is null.";
            MLog.e(res.message);
        }

        return res;
    }

    /**
     * Chooses the fields to print by runtime type; any other subclass falls to the last branch and
     * prints only code and message. It does not print DataResponse's sign, sign_text, push_info
     * and cus_id, nor ServerResponse's once_token, data, sign, sign_text and cus_id.
     */
    public static void printLog(BaseResponse res) {
        if (res instanceof ServerResponse) {
            ServerResponse serverResponse = (ServerResponse) res;

            MLog.i("# # # # # ServerResponse # # # # #");
            MLog.i("code : " + serverResponse.code);
            MLog.i("message : " + serverResponse.message);
            MLog.i("app_id : " + serverResponse.app_id);
            MLog.i("enc_sp_code : " + serverResponse.enc_sp_code);
            MLog.i("cert_no : " + serverResponse.cert_no);
            MLog.i("auth_token : " + serverResponse.auth_token);
            MLog.i("pass_fail_cnt : " + serverResponse.pass_fail_cnt);
            MLog.i("# # # # # ServerResponse # # # # #");
        } else if (res instanceof DataResponse) {
            DataResponse dataResponse = (DataResponse) res;

            MLog.i("# # # # # DataResponse # # # # #");
            MLog.i("code : " + dataResponse.code);
            MLog.i("message : " + dataResponse.message);
            MLog.i("cert_no : " + dataResponse.cert_no);
            MLog.i("pass_fail_cnt : " + dataResponse.pass_fail_cnt);
            MLog.i("# # # # # DataResponse # # # # #");
        } else if (res instanceof SimpleResponse) {
            SimpleResponse simpleResponse = (SimpleResponse) res;

            MLog.i("# # # # # SimpleResponse # # # # #");
            MLog.i("code : " + simpleResponse.code);
            MLog.i("message : " + simpleResponse.message);
            MLog.i("# # # # # SimpleResponse # # # # #");
        } else {
            MLog.i("# # # # # BaseResponse # # # # #");
            MLog.i("code : " + res.code);
            MLog.i("message : " + res.message);
            MLog.i("# # # # # BaseResponse # # # # #");
        }
    }
}
