/*
 * Reply that keeps only code and message; parseData ignores the result object.
 */
package com.selsaren.oneshotpadlib.net.res;

import org.json.JSONObject;

public class SimpleResponse extends BaseResponse {

    @Override
    public void parseData(JSONObject jsonObj) {
    }

}
