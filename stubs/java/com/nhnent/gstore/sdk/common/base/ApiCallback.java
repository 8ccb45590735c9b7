/* Stand-in for a store billing SDK's API callback (not the real SDK). */
package com.nhnent.gstore.sdk.common.base;

import android.content.Intent;

public interface ApiCallback {
    void onApiResult(int resultCode, Intent data);
}
