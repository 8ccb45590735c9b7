/* Stand-in for the platform SDK's answer to the UnregisterPushClient request (not the real SDK): header only. */
package com.ixrorio.hsp.xdr.hsp13.response;

import com.ixrorio.hsp.xdr.XdrMessage;

public class AnsUnregisterPushClient extends XdrMessage {
}
