/* Stand-in for the platform SDK's answer to the UpdatePushDeviceToken request (not the real SDK): header only. */
package com.ixrorio.hsp.xdr.hsp13.response;

import com.ixrorio.hsp.xdr.XdrMessage;

public class AnsUpdatePushDeviceToken extends XdrMessage {
}
