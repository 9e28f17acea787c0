/*
 * Places two-leg calls and plays media into them through FreeSWITCH ESL commands sent on a
 * caller-supplied client. clickphone validates its inputs and builds one bgapi originate: it dials
 * the A number and, once answered, runs an inline dialplan that optionally records and then
 * bridges to the B number. callplay broadcasts a media file into an existing call by its uuid.
 * Both methods report through a map whose result is success or fail, with reason on failure and,
 * for clickphone, the generated uuid.
 */
package com.pelrenix.function;

import com.pelrenix.until.mediatimeuntil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.freeswitch.esl.client.inbound.Client;

public class ClickphoneFunction {
	mediatimeuntil mt = new mediatimeuntil(); //时间工具，用于生成录音目录和文件名
	/*点击呼叫方法体*/
	public Map clickphone(Client iccpclient,String amobile, String bmobile,String adisplaynumber,
						  String servicekey,String bdisplaynumber,String sbcpath,String sbcport,
						  String vccid,String welcomemedia,int record,int maxtime,String messageid){
		// Starts as success; each failure path overwrites result and adds reason, so a caller
		// should read result before uuid.
		Map resutl = new HashMap();
		resutl.put("result","success");  //初始化返回结果，结果为success/fail
		// record picks the recording or the plain dial string below; any other value is rejected
		// before the client is touched.
		if (record < 0 || record > 1) {
			resutl.put("result", "fail");
			resutl.put("reason", "record must =  0 or  1 !");
			return  resutl;		}
		// maxtime becomes the sched_hangup delay in seconds after answer, so zero or a negative
		// value is refused.
		if (maxtime <= 0) {
			resutl.put("result","fail");
			resutl.put("reason","maxtime must > 0");  //处理结果返回参数
			return  resutl;

		}
		// A null client, as getCluster gives for an empty pool or IccpInit for a failed connect,
		// goes straight to connect fail.
		if (iccpclient != null) {
			try {
				/* 拨打信号处理部分 */
				if ("".equals(welcomemedia)) welcomemedia = "tmp/bgm.wav";  //未指定时使用默认回铃音
				// Numbers, host and port sit unquoted in the dial strings; with a recording so do the parts
				// of the record file's path, which must stay inside its folder.
				if (!NoticeFunction.validOriginateParameters(amobile, servicekey, adisplaynumber, sbcpath, sbcport, vccid, messageid)
						|| NoticeFunction.containsAny(adisplaynumber, NoticeFunction.DIAL_DELIMITERS)
						|| NoticeFunction.containsAny(bdisplaynumber, NoticeFunction.DIAL_DELIMITERS)
						|| NoticeFunction.containsAny(bmobile, NoticeFunction.DIAL_DELIMITERS)
						|| NoticeFunction.containsAny(welcomemedia, NoticeFunction.QUOTED_DELIMITERS)
						|| record == 1 && (NoticeFunction.containsAny(vccid, NoticeFunction.DIAL_DELIMITERS + "/")
								|| "..".equals(vccid) || NoticeFunction.containsAny(amobile + bmobile, "/"))) {
					// If any check fails, no command is sent and no uuid is returned.
					resutl.put("result","fail");
					resutl.put("reason","invalid parameter");
					return  resutl;
				}
				// A random UUID with its hyphens stripped, 32 hex characters, set as
				// origination_uuid so the call can later be addressed by uuid_broadcast or
				// uuid_kill with the value returned here.
				String uuid = UUID.randomUUID().toString().replaceAll("-", ""); //生成一个拨打标记
				if (record == 1) {  //需要录音，生成录音文件路径

					String recordfile = "/home/media/media/callout/rec/" + vccid + "/" + mt.createtime() + "/" + mt.gettime() + "_" + amobile + "_" + bmobile + ".wav" ;// 按vccid和日期子目录保存，文件名为时间+A号码+B号码
					// bgapi queues the originate as a background job, so this returns once the job
					// is accepted, not when either leg answers. A failed dial shows up only in
					// later job events, not in this result.
					iccpclient.sendSyncApiCommand("bgapi", "originate {origination_caller_id_number=" + adisplaynumber
							+",origination_uuid="+uuid+",origination_caller_id_name=" + adisplaynumber
							+",hangup_after_bridge=true,ignore_early_media=true,ringback='/" + welcomemedia +"','vccid="+ vccid +"'"
							+",'displaynumber="+ adisplaynumber +"','servicekey="+ servicekey+"'" //输出自定义信息，便于回调
							+",'messageid=" + messageid +"','execute_on_answer=\\'sched_hangup +"+ maxtime +" allotted_timeout'\\'}" //接通后maxtime秒自动挂断
							+ "sofia/external/" + amobile + "@" +sbcpath +":"+sbcport //A 号码，sip上游主机地址和端口
							+"  "+ "record_session:"+recordfile+",bridge:{origination_caller_id_number=" + bdisplaynumber +"}" //B 号码，录音并设置呼叫显号
							+"sofia/external/" + bmobile + "@" +sbcpath +":"+sbcport+" inline"); //inline 以内联拨号计划执行
				} else {     /* 非录音播放回铃音模式处理部分  */
					// Same originate without record_session: A is dialed with the chosen ringback,
					// and on answer the inline dialplan bridges straight to B.
					iccpclient.sendSyncApiCommand("bgapi", "originate {origination_caller_id_number=" + adisplaynumber
							+",origination_uuid="+uuid+",origination_caller_id_name=" + adisplaynumber
							+",hangup_after_bridge=true,ignore_early_media=true,ringback='/" + welcomemedia +"','vccid="+ vccid +"'"
							+",'displaynumber="+ adisplaynumber +"','servicekey="+ servicekey+"'" //输出自定义信息，便于回调
							+",'messageid=" + messageid +"','execute_on_answer=\\'sched_hangup +"+ maxtime +" allotted_timeout'\\'}" //接通后maxtime秒自动挂断
							+ "sofia/external/" + amobile + "@" +sbcpath +":"+sbcport //A 号码外呼接入sbc地址信息
							+" bridge:{origination_caller_id_number=" + bdisplaynumber +"}sofia/external/" + bmobile + "@" +sbcpath +":"+sbcport +" inline");  //B号码外呼sbc地址
				}
				resutl.put("uuid",uuid);  //成功时返回该字段
				return resutl;
				} catch (Exception e) {  //返回错误信息
						resutl.put("result","fail");
						// reason carries the exception object itself, not its message.
						resutl.put("reason",e);
						return resutl;
					}

				} else {
					resutl.put("result","fail");
					resutl.put("reason","connect fail");

			return resutl;
			}
		}

	public Map callplay(Client iccpclient,String uuid,String mediafile){
		// Null and empty mediafile are both refused. The uuid is passed as given, so it must be
		// the origination_uuid of a live call; with both, uuid_broadcast plays the file to both
		// legs.
		Map resutl = new HashMap();
		resutl.put("result","success");  //初始化默认成功
		if ("".equals(mediafile) || mediafile == null) {
			resutl.put("result","fail");
			resutl.put("reason","mediafile is null");  //处理结果返回参数
			return  resutl;
		} else if ( iccpclient != null ){
			try {  //播放业务逻辑
				iccpclient.sendSyncApiCommand("bgapi ", "uuid_broadcast  " + uuid + " " + mediafile + " both"); //注意uuid未验证 需确保通话呼叫uuid不会交叉
				return resutl;
				} catch (Exception e) {  //返回错误信息
					resutl.put("result", "fail");
					resutl.put("reason",e);
					return  resutl;
				}
		}else{
			resutl.put("result","fail");
			resutl.put("reason","connect fail");
			return resutl;
		}
	}


	
}
