/*
 * Places outbound notification calls through FreeSWITCH by sending a bgapi originate command over
 * an ESL inbound Client, which dials the mobile number through the external Sofia profile to
 * sbcpath:sbcport and loops audio playback on the answered channel. Both public methods follow the
 * same sequence: check the client, reject a non-positive playTime, screen inputs with
 * validOriginateParameters and containsAny, build the loop_playback argument, then originate with
 * a freshly generated uuid. They differ only in how the playback list is built. Each returns a new
 * Map whose "result" is success or fail, with a "reason" on failure and the call "uuid" on
 * success.
 */
package com.pelrenix.function;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.freeswitch.esl.client.inbound.Client;

public class NoticeFunction {
	
	// characters that end a single-quoted value of the originate command
	static final String QUOTED_DELIMITERS = "'";
	// characters that end or split the dial string
	static final String DIAL_DELIMITERS = "'{}[],| ";
	
	/**
	 * Returns true when any character is an ISO control character or appears in delimiters.
	 * Example: "138 00" against DIAL_DELIMITERS is true because of the space. A null value returns
	 * false, so null passes the screening.
	 */
	static boolean containsAny(String value, String delimiters) {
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
	
	/**
	 * Values that sit inside single-quoted channel variables only need to be free of quotes and
	 * control characters. The mobile number, host and port form the unquoted dial string, where a
	 * brace, bracket, comma, pipe or space would change the call target, so they are checked
	 * against the wider set.
	 */
	static boolean validOriginateParameters(String mobile, String serviceKey, String displaynumber,
			String sbcpath, String sbcport, String vccid, String messageid) {
		return !containsAny(displaynumber, QUOTED_DELIMITERS)
				&& !containsAny(vccid, QUOTED_DELIMITERS)
				&& !containsAny(messageid, QUOTED_DELIMITERS)
				&& !containsAny(serviceKey, QUOTED_DELIMITERS)
				&& !containsAny(mobile, DIAL_DELIMITERS)
				&& !containsAny(sbcpath, DIAL_DELIMITERS)
				&& !containsAny(sbcport, DIAL_DELIMITERS);
	}
	
	public  Map createttsnotice( Client client ,String mobile,String serviceKey,String welcomefile,String mediafile, int playTime,String displaynumber,
			String sbcpath,String sbcport,String vccid,String messageid)
	{	
		// The map starts as success, and each failure branch overwrites "result" before returning.
		Map resutl = new HashMap();
		resutl.put("result","success");
		
		if (client != null) {
			try {
				// playTime becomes the "+N" repeat count at the front of the loop_playback
				// argument.
				if (playTime <=0)
				{
					resutl.put("result","fail");
					resutl.put("reason","playTime must > 0");
					return resutl;
				
				}
				// The welcome and media file names end up inside the single-quoted loop_playback
				// argument, so only quotes and control characters are refused there.
				if (!validOriginateParameters(mobile, serviceKey, displaynumber, sbcpath, sbcport, vccid, messageid)
						|| containsAny(welcomefile, QUOTED_DELIMITERS)
						|| containsAny(mediafile, QUOTED_DELIMITERS))
				{
					resutl.put("result","fail");
					resutl.put("reason","invalid parameter");
					return resutl;
				}
				 String str="" ;
				
				if("".equals(welcomefile))
				{
					  str="+"+playTime+" "+mediafile;
				}
				else
				{				 
					str="+"+playTime+" "+"file_string://"+welcomefile+"!"+mediafile;
				}
				// The uuid is 32 hex characters without dashes. It is set as origination_uuid so
				// the new channel has a known id that the caller can use later, for example with
				// uuid_kill.
				String uuid = UUID.randomUUID().toString().replaceAll("-", "");							
				// With bgapi, FreeSWITCH runs the originate in the background, so success here
				// means the command was sent, not that the call was answered.
				client.sendSyncApiCommand("bgapi",
						"originate {'origination_caller_id_number="+displaynumber + "',"+
							 "origination_uuid="+uuid+
							 ",'origination_caller_id_name="+displaynumber+"',"+
								 "'ignore_early_media=true',"+
								 "'vccid="+vccid+"',"+
								 "'displaynumber="+displaynumber+"',"+
										 "'messageid="+messageid+"',"+
								 "'servicekey="+serviceKey+"'"+
							 "}"+
							"sofia/external/"+mobile+"@"+sbcpath+":"+sbcport+" "+
							 "&loop_playback('"+str+"')");	
				
				resutl.put("uuid", uuid);
				
			} catch (Exception e) {
				resutl.put("result","fail");
				resutl.put("reason",e);
				
			}
			
		}
		else
		{
			resutl.put("result","fail");
			resutl.put("reason","connect fail");	
		}
		
        return resutl;
	}

	
	
	/**
	 * Like createttsnotice, except the audio is a welcome prompt followed by one spoken prompt for
	 * each character of numcontext.
	 */
	public  Map createnotice( Client client ,String mobile,String serviceKey,String welcomefile,String numcontext, int playTime,String displaynumber,
			String sbcpath,String sbcport,String vccid,String messageid)
	{	
		Map resutl = new HashMap();
		resutl.put("result","success");
		
		if (client != null) {
			try {
				if (playTime <=0)
				{
					resutl.put("result","fail");
					resutl.put("reason","playTime must > 0");
					return resutl;
				
				}
				if (!validOriginateParameters(mobile, serviceKey, displaynumber, sbcpath, sbcport, vccid, messageid)
						|| containsAny(welcomefile, QUOTED_DELIMITERS)
						|| containsAny(numcontext, QUOTED_DELIMITERS))
				{
					resutl.put("result","fail");
					resutl.put("reason","invalid parameter");
					return resutl;
				}
				 String str="" ;
			    
				// An empty welcomefile falls back to the default start prompt.
				if("".equals(welcomefile))
				{
					welcomefile="notice/startnotice.wav";
				}
				
				StringBuffer  mediafile=new StringBuffer();
				
				// A null numcontext throws here and is reported through the catch below.
				if(numcontext.length()<1)
				{
					resutl.put("result","fail");
					resutl.put("reason","numcontext must > 0");
					return resutl;
				}
				else
				{
					// one prompt file per digit
					for(int i=0; i<numcontext.length(); i++)
					{
							// Example: numcontext "42" appends "!notice/4.wav!notice/2.wav", one
							// file per character.
							mediafile.append("!notice/"+numcontext.substring(i,i+1)+ ".wav");
							
					}
				}
				str="+"+playTime+" "+"file_string://"+welcomefile+mediafile;
				
				String uuid = UUID.randomUUID().toString().replaceAll("-", "");							
				client.sendSyncApiCommand("bgapi",
						"originate {'origination_caller_id_number="+displaynumber + "',"+
							 "origination_uuid="+uuid+
							 ",'origination_caller_id_name="+displaynumber+"',"+
								 "'ignore_early_media=true',"+
								 "'vccid="+vccid+"',"+
								 "'displaynumber="+displaynumber+"',"+
										 "'messageid="+messageid+"',"+
								 "'servicekey="+serviceKey+"'"+
							 "}"+
							"sofia/external/"+mobile+"@"+sbcpath+":"+sbcport+" "+
							 "&loop_playback('"+str+"')");	
				
				resutl.put("uuid", uuid);
				
			} catch (Exception e) {
				resutl.put("result","fail");
				// Unlike createttsnotice, the reason here is a string that includes the exception
				// text.
				resutl.put("reason","parameter is error"+e);
				
			}
			
		}
		else
		{
			resutl.put("result","fail");
			resutl.put("reason","connect fail");	
		}
		
        return resutl;
	}
	
		
	

}
