/*
 * Declares public reply fields, but its parseData is empty, so parseResponse sets only code and
 * message and these stay null.
 */
package com.selsaren.oneshotpadlib.net.res;

import com.selsaren.oneshotpadlib.data.PushInfo;

import org.json.JSONObject;

public class DataResponse extends BaseResponse {
    public String cert_no;
    public String sign;
    public String sign_text;
    public String pass_fail_cnt;
    public PushInfo push_info;
    public String cus_id;

    @Override
    public void parseData(JSONObject jsonObj) {
    }

}
