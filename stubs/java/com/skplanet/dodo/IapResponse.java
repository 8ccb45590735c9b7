/* Stand-in for a store billing SDK's response (not the real SDK): the JSON text of one answer. */
package com.skplanet.dodo;

import java.nio.charset.StandardCharsets;

public class IapResponse {

    private final String mContent;

    public IapResponse(String content) {
        mContent = content;
    }

    public int getContentLength() {
        return mContent == null ? 0 : mContent.getBytes(StandardCharsets.UTF_8).length;
    }

    public String getContentToString() {
        return mContent;
    }
}
