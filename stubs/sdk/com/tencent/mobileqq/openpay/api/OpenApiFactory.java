// Stand-in for the QQ wallet open-pay factory (vendor jar, not served). Mobile QQ is never
// installed here, so nothing can be paid through it.
package com.tencent.mobileqq.openpay.api;

import android.content.Context;

import com.tencent.mobileqq.openpay.data.pay.PayApi;

public final class OpenApiFactory {
    private OpenApiFactory() {
    }

    public static IOpenApi getInstance(Context context, String appId) {
        return new IOpenApi() {
            @Override
            public boolean isMobileQQInstalled() {
                // Always false, whether or not the app is installed; the library checks the
                // device.
                return false;
            }

            @Override
            public boolean isMobileQQSupportApi(String api) {
                return false;
            }

            @Override
            public boolean execApi(PayApi api) {
                return false;
            }
        };
    }
}
