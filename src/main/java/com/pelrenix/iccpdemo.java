/*
 * Runs a demo against one FreeSWITCH node whose host, port and password come from the arguments,
 * with local defaults. It registers the node as the single pool client and its host as the single
 * sa address, then dials two numbers into room 3000. It then prints the room and member counts,
 * each listed member and a summary from CommonUntils before closing the client and exiting.
 */
package com.pelrenix;

import com.pelrenix.entity.Meetingnumber;
import com.pelrenix.fsinitesl.IccpInit;
import com.pelrenix.fsinitesl.Iccpcool;
import com.pelrenix.function.MeetingFunction;
import com.pelrenix.until.CommonUntils;

import java.util.List;
import java.util.Map;

import org.freeswitch.esl.client.inbound.Client;

public class iccpdemo {

    public static void main(String[] args) throws InterruptedException {
        String host = args.length > 0 ? args[0] : "127.0.0.1";  //FreeSWITCH节点地址、端口和密码
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8021;
        String password = args.length > 2 ? args[2] : "ClueCon";
        Iccpcool iccpcool = new Iccpcool();
        // client is null if the connect fails. It is pooled anyway, so getCluster drops it and
        // returns null, and every call below reports connect fail.
        Client client = IccpInit.inBand(host, port, password, "sn1");
        iccpcool.addIccpCluster("sn1", client);
        // The node's own host doubles as the sbcpath that getsa hands to each originate.
        iccpcool.addsa(host);
        iccpcool.initCluster();
        MeetingFunction meeting = new MeetingFunction();  //两个成员加入会议室3000
        System.out.println(meeting.createmeeting(iccpcool.getCluster(), "13800000001", "demo", "3000", "", "4000", iccpcool.getsa(), "5060", "vcc1", "m1"));
        System.out.println(meeting.createmeeting(iccpcool.getCluster(), "13800000002", "demo", "3000", "", "4000", iccpcool.getsa(), "5060", "vcc1", "m2"));
        // The originates run as background jobs, so without this pause the listing could run
        // before either member has joined; one second is no guarantee.
        Thread.sleep(1000);  //等待后台originate
        System.out.println(meeting.meetingtotal(iccpcool.getCluster()));
        Map list = meeting.conferencelist(iccpcool.getCluster(), "3000");
        System.out.println("会议成员数：" + list.get("membertotal"));
        // conferencelist stores no list on failure, hence the empty default.
        for (Meetingnumber member : (List<Meetingnumber>) list.getOrDefault("conferencelist", List.of())) {
            System.out.println("成员编号：" + member.getUserline() + "，号码：" + member.getUsernumber());
        }
        System.out.println(new CommonUntils().showtotals(iccpcool.getCluster()));
        if (client != null) {
            client.close();
        }
        System.exit(0);  //ESL客户端的netty线程不随close结束
        }

        }
