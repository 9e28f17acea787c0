/*
 * Drives FreeSWITCH conference rooms over ESL. createmeeting dials one number and, on answer,
 * plays a greeting and joins the caller to a named room. The other methods send conference
 * commands to set a pin, kick, mute or unmute a member, hang up all members, or lock or unlock the
 * room. They can also kill a call by uuid, or count and list rooms and members by parsing the text
 * reply of conference list. Each method takes its client from the caller, fails with connect fail
 * when the client is null, and returns a map whose result is success or fail. On failure, reason
 * holds either a message or the caught exception.
 */
package com.pelrenix.function;

import com.pelrenix.entity.Meetingnumber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.freeswitch.esl.client.inbound.Client;
import org.freeswitch.esl.client.transport.message.EslMessage;

public class MeetingFunction {
	/*点击会议体*/
	public Map createmeeting(Client iccpclient,String mobile,String serviceKey,String meetingname,String mediafile,String displaynumber,String sbcpath,String sbcport,String vccid,String messageid){
		// Each call dials a single member; joining several people to one room means calling this
		// again with the same meetingname.
		Map resutl = new HashMap();
		resutl.put("result","success");  //初始化成功
		if (iccpclient != null) {
			try {  //创建会议
				if ("".equals(mediafile)) mediafile = "conference/welcome.wav"; //未指定时使用默认欢迎音
				// The meeting name and media sit unquoted among the inline applications.
				if (!NoticeFunction.validOriginateParameters(mobile, serviceKey, displaynumber, sbcpath, sbcport, vccid, messageid)
						|| NoticeFunction.containsAny(meetingname, NoticeFunction.DIAL_DELIMITERS)
						|| NoticeFunction.containsAny(mediafile, NoticeFunction.DIAL_DELIMITERS)) {
					// A validation failure returns before any uuid is made or any command is sent.
					resutl.put("result","fail");
					resutl.put("reason","invalid parameter");
					return  resutl;
				}
				String uuid = UUID.randomUUID().toString().replaceAll("-", ""); //生成一个拨打标记
				// Each channel variable is quoted. On answer, the inline dialplan plays the media
				// and then joins conference name@default. Because the call is a bgapi job, success
				// here means the job was queued, not that the member joined.
				iccpclient.sendSyncApiCommand("bgapi", "originate {'origination_caller_id_number=" + displaynumber
										+ "',origination_uuid=" + uuid
										+ ",'origination_caller_id_name=" + displaynumber
										+ "','ignore_early_media=true','vccid="+ vccid +"'"
										+ ",'meetingname=" + meetingname +"'"
										+ ",'displaynumber="+ displaynumber +"','messageid="+ messageid +"','servicekey="+ serviceKey +"'}" //输出自定义信息，获取回调时使用
										+ "sofia/external/" + mobile + "@" +sbcpath +":"+sbcport +" playback:"+ mediafile + ",conference:"+ meetingname +"@default inline" );
					// The origination_uuid of this member's call, which huaupmember can use to
					// drop only that member.
					resutl.put("uuid",uuid);
			} catch (Exception e) {
				resutl.put("result","fail");
				resutl.put("reason",e);
				return  resutl;
			
			}
		}else{
			 resutl.put("result","fail");
			 resutl.put("reason","connect fail");

			return resutl;
		}
		// Reached only after a successful send, since both failure paths return early.
		return  resutl;
	}
// 此处未判断会议是否创建成功
	/*设置会议创建pin密码*/
	public Map conferencepin(Client iccpclient,String meetingname,String pwd){
		// The reply to this and the later conference commands is never inspected, so success means
		// only that the command went out without an exception, even if the room or member does not
		// exist.
		Map resutl = new HashMap();
		resutl.put("result","success");
		if (iccpclient != null) {
			try {  //设置会议密码
				iccpclient.sendSyncApiCommand("conference", meetingname + "  pin " + pwd);
			} catch (Exception e) {
				resutl.put("result","fail");
				resutl.put("reason",e);
				return  resutl;
			}
		}else{
			resutl.put("result","fail");
			resutl.put("reason","connect fail");

			return  resutl;
			
		}
		return  resutl;
	}
	/*会议中踢人*/
	public Map killconference(Client iccpclient,String meetingname,String line){
		Map resutl = new HashMap();
		resutl.put("result","success");
		if (iccpclient != null) {
			try {  //踢出成员
				// line is the member id within the room and is sent unchanged after kick.
				iccpclient.sendSyncApiCommand("conference", meetingname + "  kick " + line);

			} catch (Exception e) {
				resutl.put("result","fail");
				resutl.put("reason",e);
				return  resutl;

			}

		}else{
			resutl.put("result","fail");
			resutl.put("reason","connect fail");
			return  resutl;

		}
		return  resutl;
	}
	/*挂断会议室内所有成员*/
	public Map endconference(Client iccpclient,String meetingname){
		Map resutl = new HashMap();
		resutl.put("result","success");
		if (iccpclient != null) {
			try {  //结束会议
				// hup all hangs up every member of the named room.
				iccpclient.sendSyncApiCommand("conference", meetingname + " hup all");

			} catch (Exception e) {
				resutl.put("result","fail");
				resutl.put("reason",e);
				return  resutl;
			}
		}else{
			resutl.put("result","fail");
			resutl.put("reason","connect fail");
			return  resutl;
		}
		return  resutl;
	}
	/*会议中禁言*/
	public Map mutemember(Client iccpclient,String meetingname,String line){
		Map resutl = new HashMap();
		resutl.put("result","success");
		if (iccpclient != null) {
			try {  //禁言成员
				// mute and unmute take the same member line as kick.
				iccpclient.sendSyncApiCommand("conference", meetingname + " mute " + line);
			} catch (Exception e) {
				resutl.put("result","fail");
				resutl.put("reason",e);
				return  resutl;
			}
		}else{
			resutl.put("result","fail");
			resutl.put("reason","connect fail");
			return  resutl;
		}
		return  resutl;
	}
	/*会议中解开禁言*/
	public Map unmutemember(Client iccpclient,String meetingname,String line){
		Map resutl = new HashMap();
		resutl.put("result","success");
		if (iccpclient != null) {
			try {  //解除禁言
				iccpclient.sendSyncApiCommand("conference", meetingname + " unmute " + line);
			} catch (Exception e) {
				resutl.put("result","fail");
				resutl.put("reason",e);
				return  resutl;
			}
		}else{
			resutl.put("result","fail");
			resutl.put("reason","connect fail");
			return  resutl;
		}
		return  resutl;
	}
	//设置锁/解锁会议
	public Map lockconference(Client iccpclient,String meetingname){
		Map resutl = new HashMap();
		resutl.put("result","success");
		if (iccpclient != null) {
			try {  //锁定会议
				// lock keeps new members from joining; unlockconference sends the reverse.
				iccpclient.sendSyncApiCommand("conference ", meetingname + " lock");
			} catch (Exception e) {
				resutl.put("result","fail");
				resutl.put("reason",e);
				return  resutl;
			}
		}else{
			resutl.put("result","fail");
			resutl.put("reason","connect fail");
			return  resutl;
		}
		return  resutl;
	}
	public Map unlockconference(Client iccpclient,String meetingname){
		Map resutl = new HashMap();
		resutl.put("result","success");
		if (iccpclient != null) {
			try {  //解锁会议
				iccpclient.sendSyncApiCommand("conference ", meetingname + " unlock");
			} catch (Exception e) {
				resutl.put("result","fail");
				resutl.put("reason",e);
				return  resutl;
			}
		}else{
			resutl.put("result","fail");
			resutl.put("reason","connect fail");
			return  resutl;
		}
		return  resutl;
	}
	//挂断指定uuid的通话
	public Map huaupmember(Client iccpclient,String uuid){
		Map resutl = new HashMap();
		resutl.put("result","success");
		if (iccpclient != null) {
			try {
				// uuid_kill runs as a background job on the call with that uuid, such as one
				// returned by createmeeting or clickphone; an unknown uuid still reports success
				// here.
				iccpclient.sendSyncApiCommand("bgapi"," uuid_kill " + uuid);
			} catch (Exception e) {
				resutl.put("result","fail");
				resutl.put("reason",e);
				return  resutl;
			}
		}else{
			resutl.put("result","fail");
			resutl.put("reason","connect fail");
			return  resutl;
		}
		return  resutl;
	}

	public Map meetingtotal(Client iccpclient){  //统计会议室数量和成员数量
		Map resutl = new HashMap();
		resutl.put("result","success");
		int roomtotal = 0 ;
		int membertotal =0;
		if (iccpclient != null) {
			try {
				// Counts work only from text lines: every line containing Conference is taken as a
				// room header and every other line as a member. For a five-line reply with two
				// such headers, roomtotal is 2 and membertotal is 5 - 2 = 3.
				EslMessage response = iccpclient.sendSyncApiCommand("conference", " list");
				for (int i = 0; i  < response.getBodyLines().size(); i++) {  //逐行统计
					if (response.getBodyLines().get(i).indexOf("Conference") >= 0) {
						roomtotal++;
					}
				}
				// With no header lines, the member count is forced to zero instead of counting
				// whatever other lines the reply holds.
				if (roomtotal < 1) {
					membertotal = 0;
				}else{
					membertotal = response.getBodyLines().size() - roomtotal;
				}
				resutl.put("roomtotal",roomtotal);
				resutl.put("membertotal",membertotal);
			} catch (Exception e) {
				resutl.put("result","fail");
				resutl.put("reason",e);
				return  resutl;
			}
		}else {
			resutl.put("result","fail");
			resutl.put("reason","connect fail");
			return  resutl;
		}
		return  resutl;
	}
	public Map conferencelist(Client iccpclient,String meetingname){
		Map resutl = new HashMap();
		resutl.put("result","success");
		int membertotal =0;
		List<Meetingnumber> conferencelist =new ArrayList<Meetingnumber>();
		if (iccpclient != null) {
			try {
				EslMessage response = iccpclient.sendSyncApiCommand("conference", meetingname + " list");
				// The first pass counts lines containing sofia as members; with none, the method
				// fails with no member instead of returning an empty list.
				for (int i = 0; i  < response.getBodyLines().size(); i++) {  //逐行统计
					if (response.getBodyLines().get(i).indexOf("sofia") >= 0) {
						membertotal ++;
					}
				}
				if (membertotal> 0) {
					for (int i = 0; i  < response.getBodyLines().size(); i++) {
						if (response.getBodyLines().get(i).indexOf("sofia") < 0) continue;  //只解析sofia成员行
						Meetingnumber meetingnumber = new Meetingnumber();
						// userline is the text before the first semicolon, and usernumber the text
						// from after the second slash up to the first @. For a line such as
						// 7;sofia/external/13800000001@host;... that gives 7 and 13800000001. A
						// sofia line lacking a semicolon or an @ makes substring throw, and the
						// whole call fails.
						String userline = response.getBodyLines().get(i).substring(0,response.getBodyLines().get(i).indexOf(";"));
						String usernumber = response.getBodyLines().get(i).substring(response.getBodyLines().get(i).indexOf("/",response.getBodyLines().get(i).indexOf("/")+1)+1,response.getBodyLines().get(i).indexOf("@"));
						meetingnumber.setUserline(userline);
						meetingnumber.setUsernumber(usernumber);
						conferencelist.add(meetingnumber);
					}
					resutl.put("membertotal",membertotal);
					// The list holds Meetingnumber objects in reply order.
					resutl.put("conferencelist",conferencelist);
				} else{
					resutl.put("result","fail");
					resutl.put("reason","no member");
					return  resutl;
				}
			} catch (Exception e) {
				resutl.put("result","fail");
				resutl.put("reason",e);
				return  resutl;
			}
		}else{
			resutl.put("result","fail");
			resutl.put("reason","connect fail");
			return  resutl;
		}
		return  resutl;
	}
}
