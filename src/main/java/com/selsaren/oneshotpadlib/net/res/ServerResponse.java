/*
 * Copies the fields of a reply's "result" object into public strings. BaseResponse.parseResponse
 * calls parseData after it has set code and message, and only when a "result" object exists.
 */
package com.selsaren.oneshotpadlib.net.res;

import org.json.JSONObject;

public class ServerResponse extends BaseResponse {
    private static final String KEY_APP_ID = "app_id";
    private static final String KEY_ENC_SP_CODE = "enc_sp_code";
    private static final String KEY_CERT_NO = "cert_no";
    private static final String KEY_AUTH_TOKEN = "auth_token";
    private static final String KEY_PASS_FAIL_CNT = "pass_fail_cnt";
    private static final String KEY_ONCE_TOKEN = "once_token";
    private static final String KEY_DATA = "data";

    private static final String CUS_ID = "cus_id";
    private static final String SIGN = "sign";
    private static final String SIGN_TEXT = "sign_text";

    public String app_id;
    public String enc_sp_code;
    public String cert_no;
    public String auth_token;
    public String pass_fail_cnt;
    public String once_token;
    public String data;

    public String sign;
    public String cus_id;
    public String sign_text;

    @Override
    public void parseData(JSONObject jsonObj) {
        // optString gives "" for a missing key and the text "null" for a JSON null, so these five
        // fields are never null after parsing.
        this.app_id = jsonObj.optString(KEY_APP_ID);
        this.enc_sp_code = jsonObj.optString(KEY_ENC_SP_CODE);
        this.cert_no = jsonObj.optString(KEY_CERT_NO);
        this.auth_token = jsonObj.optString(KEY_AUTH_TOKEN);
        this.pass_fail_cnt = jsonObj.optString(KEY_PASS_FAIL_CNT);
        // isNull is true for a missing key or a JSON null, so {"once_token":null} leaves the field
        // null rather than "" or the text "null"; the same holds for data, sign, sign_text and
        // cus_id.
        this.once_token = jsonObj.isNull(KEY_ONCE_TOKEN) ? null : jsonObj.optString(KEY_ONCE_TOKEN);
        this.data = jsonObj.isNull(KEY_DATA) ? null : jsonObj.optString(KEY_DATA);

        this.sign = jsonObj.isNull(SIGN) ? null : jsonObj.optString(SIGN);
        this.sign_text = jsonObj.isNull(SIGN_TEXT) ? null : jsonObj.optString(SIGN_TEXT);
        this.cus_id = jsonObj.isNull(CUS_ID) ? null : jsonObj.optString(CUS_ID);
    }
}
