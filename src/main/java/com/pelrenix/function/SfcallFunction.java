/*
 * Starts an outbound call through the external Sofia profile and, once the call is answered, runs
 * the Lua script expresscall.lua inline with ddnumber, mediafile and mobile as space-separated
 * arguments. sfcall checks the client and an empty ddnumber, screens every input against a
 * character set, then sends a bgapi originate tagged with a random uuid. It returns a Map with
 * "result", a "reason" on failure and the "uuid" on success.
 */
package com.pelrenix.function;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.freeswitch.esl.client.inbound.Client;

public class SfcallFunction {

	// characters that end a single-quoted value of the originate command
	private static final String QUOTED_DELIMITERS = "'";
	// characters that end or split the dial string
	private static final String DIAL_DELIMITERS = "'{}[],| ";
	// characters that end or split the script arguments
	private static final String ARGUMENT_DELIMITERS = "' ";

	/**
	 * Returns true for any ISO control character or delimiter character; a null value returns
	 * false.
	 */
	private static boolean containsAny(String value, String delimiters) {
		if (value == null) {
			return false;
		}
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (Character.isISOControl(c) || delimiters.indexOf(c) >= 0) {
				return true;
			}
		}
		return false;
	}

	public Map sfcall(Client client, String mobile, String serviceKey,
			String ddnumber,String mediafile, String displaynumber, String sbcpath,
			String sbcport,String vccid, String messageid) {
		Map resutl = new HashMap();
		resutl.put("result", "success");

		if (client != null) {
			try {
				if("".equals(ddnumber))
				{
					resutl.put("result", "fail");
					resutl.put("reason","ddnumber is null");
					return resutl;
				}
				// ddnumber and mediafile are positional script arguments inside the single-quoted
				// lua argument, so a space would shift the argument order and a quote would end
				// the argument early.
				if (containsAny(displaynumber, QUOTED_DELIMITERS)
						|| containsAny(vccid, QUOTED_DELIMITERS)
						|| containsAny(messageid, QUOTED_DELIMITERS)
						|| containsAny(serviceKey, QUOTED_DELIMITERS)
						|| containsAny(mobile, DIAL_DELIMITERS)
						|| containsAny(sbcpath, DIAL_DELIMITERS)
						|| containsAny(sbcport, DIAL_DELIMITERS)
						|| containsAny(ddnumber, ARGUMENT_DELIMITERS)
						|| containsAny(mediafile, ARGUMENT_DELIMITERS))
				{
					resutl.put("result", "fail");
					resutl.put("reason","invalid parameter");
					return resutl;
				}
				String str = "";
				// Example: ddnumber "4001", mediafile "a.wav" and mobile "138" give "4001 a.wav
				// 138", in the order the script receives them.
				str = ddnumber+" "
							+ mediafile
							+" "+mobile;
				String uuid = UUID.randomUUID().toString().replaceAll("-", "");	
				
				// The trailing "inline" makes the lua application run directly on the answered
				// channel instead of routing the call through a dialplan.
				client.sendSyncApiCommand("bgapi",
				
						"originate {'origination_caller_id_number="+displaynumber + "',"+
						 "origination_uuid="+uuid+","+
					 	 "'origination_caller_id_name="+displaynumber+"',"+
						 "'ignore_early_media=true',"+
						 "'vccid="+vccid+"',"+
						 "'messageid="+messageid+"',"+
						 "'displaynumber="+displaynumber+"',"+
						 "'servicekey="+serviceKey+"'"+
						 "}"+
						 "sofia/external/"+mobile+"@"+sbcpath+":"+sbcport+
						 " lua:'expresscall.lua "+str+"' inline");	
				
				resutl.put("uuid", uuid);
			} catch (Exception e) {

				// Any exception becomes fail, and the exception object is stored as the reason.
				resutl.put("result", "fail");
				resutl.put("reason", e);
			}

		} else {
			resutl.put("result", "fail");
			resutl.put("reason", "connect fail");
		}
		
		return resutl;
	}
}
