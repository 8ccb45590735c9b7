/* Stand-in for the platform SDK's answer to the RegisterPushClient request (not the real SDK): header only. */
package com.ixrorio.hsp.xdr.hsp13.response;

import com.ixrorio.hsp.xdr.XdrMessage;

public class AnsRegisterPushClient extends XdrMessage {
}
