/*
 * Callback through which NetManager delivers each request's response object, whether the request
 * succeeded or failed.
 */
package com.selsaren.oneshotpadlib.net;

import com.selsaren.oneshotpadlib.net.res.BaseResponse;

public interface OneShotPadListener<T extends BaseResponse> {
    /**
     * @param response 처리 결과
     */
    public void onResult(T response);
}
