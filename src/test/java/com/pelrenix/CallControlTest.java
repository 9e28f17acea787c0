package com.pelrenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelrenix.entity.Meetingnumber;
import com.pelrenix.fsinitesl.IccpInit;
import com.pelrenix.fsinitesl.Iccpcool;
import com.pelrenix.function.ClickphoneFunction;
import com.pelrenix.function.MeetingFunction;
import com.pelrenix.function.NoticeFunction;
import com.pelrenix.function.SfcallFunction;
import com.pelrenix.until.CommonUntils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.freeswitch.esl.client.inbound.Client;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Each job against the FreeSWITCH stand-in from stubs/, joined as a caller joins it: node and SBC from Iccpcool.
public class CallControlTest {

    private static Process standIn;
    private static int port;
    private static final List<String> printed = Collections.synchronizedList(new ArrayList<>());
    private static final Iccpcool iccpcool = new Iccpcool();

    /**
     * JUnit 4 makes a new instance for each test method, so these objects are fresh per test,
     * while the static pool and its connection are shared.
     */
    private final ClickphoneFunction clickphone = new ClickphoneFunction();
    private final MeetingFunction meeting = new MeetingFunction();
    private final NoticeFunction notice = new NoticeFunction();
    private final CommonUntils common = new CommonUntils();

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/FreeswitchStandIn.java", "0")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream(), "UTF-8"));
        // Read on this thread before the reader starts, so the port is known before connecting.
        // This call blocks until the child has bound its socket. If the child fails, this line is
        // not the banner and the parse below throws, failing the whole class.
        String listening = out.readLine();
        port = Integer.parseInt(listening.substring(listening.lastIndexOf(':') + 1));
        // Daemon, so this thread cannot keep the test JVM alive.
        Thread reader = new Thread(() -> out.lines().forEach(printed::add));
        reader.setDaemon(true);
        reader.start();
        iccpcool.addIccpCluster("sn1", IccpInit.inBand("127.0.0.1", port, "ClueCon", "sn1"));
        iccpcool.addsa("127.0.0.1");
    }

    @AfterClass
    public static void stopStandIn() {
        iccpcool.getCluster().close();
        standIn.destroy();
    }

    @After
    public void hangUpAll() {
        for (String row : api("show", "channels")) {
            if (row.contains(",")) {
                api("uuid_kill", row.split(",")[0]);
            }
        }
    }

    private static List<String> api(String command, String args) {
        return iccpcool.getCluster().sendSyncApiCommand(command, args).getBodyLines();
    }

    // the stand-in prints what a call runs; its output is read on another thread
    private static boolean printed(String text) throws InterruptedException {
        // Polls up to 50 times at 100 ms, about 5 s, because output arrives asynchronously. A
        // timeout returns false, so assertTrue fails instead of hanging.
        for (int wait = 0; wait < 50; wait++) {
            // Streaming over a synchronizedList must hold its lock by hand; the list's own locking
            // covers only single calls.
            synchronized (printed) {
                if (printed.stream().anyMatch(line -> line.contains(text))) {
                    return true;
                }
            }
            Thread.sleep(100);
        }
        return false;
    }

    private Object channels() {
        // Tests compare this with assertEquals(int, Object), which boxes to Integer, so "total"
        // must be an Integer to compare equal.
        return common.showtotals(iccpcool.getCluster()).get("total");
    }

    private Map click(int record, int maxtime) {
        // Only record and maxtime vary between tests; parameterRulesRefuseBeforeSending calls
        // clickphone directly to vary a number.
        return clickphone.clickphone(iccpcool.getCluster(), "13800000001", "13800000002", "4001", "sk", "4002",
                iccpcool.getsa(), "5060", "v1", "", record, maxtime, "m1");
    }

    private String meet(String room, String mobile) {
        return (String) meeting.createmeeting(iccpcool.getCluster(), mobile, "sk", room, "", "4000", iccpcool.getsa(),
                "5060", "v1", "m1").get("uuid");
    }

    private Map notice(String mobile, String numcontext) {
        return notice.createnotice(iccpcool.getCluster(), mobile, "sk", "", numcontext, 30, "4000", iccpcool.getsa(),
                "5060", "v1", "m1");
    }

    private Map sfcall(String ddnumber) {
        return new SfcallFunction().sfcall(iccpcool.getCluster(), "13800000001", "sk", ddnumber, "a.wav", "4000",
                iccpcool.getsa(), "5060", "v1", "m1");
    }

    @Test
    public void clickphoneBridgesAToB() {
        Map result = click(0, 60);
        assertEquals("success", result.get("result"));
        assertEquals(2, channels());
        String rows = String.join("\n", api("show", "channels"));
        assertTrue(rows.contains(result.get("uuid") + ",outbound"));
        // Row order is name, state, cid_name, so 4002 is the caller-id name carried by the bridged
        // leg to 13800000002.
        assertTrue(rows.contains("sofia/external/13800000002@127.0.0.1:5060,CS_EXECUTE,4002"));
    }

    @Test
    public void clickphoneRecordsBeforeBridging() throws Exception {
        Map result = click(1, 60);
        assertEquals("success", result.get("result"));
        assertEquals(2, channels());
        assertTrue(printed(result.get("uuid") + " runs record_session /home/media/media/callout/rec/v1/"));
        assertTrue(printed("_13800000001_13800000002.wav"));
    }

    @Test
    public void callplayBroadcastsIntoTheCall() throws Exception {
        Object uuid = click(0, 60).get("uuid");
        assertEquals("success", clickphone.callplay(iccpcool.getCluster(), (String) uuid, "hold.wav").get("result"));
        assertTrue(printed("uuid_broadcast " + uuid + " hold.wav both: queued"));
    }

    @Test
    public void createmeetingJoinsMembersToOneRoom() throws Exception {
        String uuid = meet("3000", "13800000001");
        meet("3000", "13800000002");
        Map total = meeting.meetingtotal(iccpcool.getCluster());
        assertEquals(1, total.get("roomtotal"));
        assertEquals(2, total.get("membertotal"));
        assertTrue(printed(uuid + " runs playback conference/welcome.wav"));
    }

    @Test
    public void meetingtotalCountsRoomsAndMembers() {
        // Holds only because hangUpAll of earlier tests emptied every conference.
        assertEquals(0, meeting.meetingtotal(iccpcool.getCluster()).get("roomtotal"));
        meet("3000", "13800000001");
        meet("3001", "13800000002");
        meet("3001", "13800000003");
        Map total = meeting.meetingtotal(iccpcool.getCluster());
        // Rooms 3000 and 3001 give 2 rooms with 1 + 2 = 3 members.
        assertEquals(2, total.get("roomtotal"));
        assertEquals(3, total.get("membertotal"));
    }

    @Test
    public void conferencelistGivesLinesAndNumbers() {
        meet("3000", "13800000001");
        meet("3000", "13800000002");
        // Adds a third member, channel loopback/3000, to room 3000. The test expects
        // conferencelist to leave it out and report two.
        api("originate", "loopback/3000 conference:3000@default inline");
        Map result = meeting.conferencelist(iccpcool.getCluster(), "3000");
        assertEquals(2, result.get("membertotal"));
        assertEquals(2, ((List<Meetingnumber>) result.get("conferencelist")).size());
        Meetingnumber second = ((List<Meetingnumber>) result.get("conferencelist")).get(1);
        assertEquals("2", second.getUserline());
        assertEquals("13800000002", second.getUsernumber());
    }

    @Test
    public void conferencepinSetsThePin() throws Exception {
        meet("3000", "13800000001");
        assertEquals("success", meeting.conferencepin(iccpcool.getCluster(), "3000", "4321").get("result"));
        assertTrue(printed("OK pin for conference 3000 set: 4321"));
    }

    @Test
    public void killconferenceKicksOneMember() {
        meet("3000", "13800000001");
        meet("3000", "13800000002");
        // Kicking member 1 hangs up its channel, leaving only member 2 and one channel.
        assertEquals("success", meeting.killconference(iccpcool.getCluster(), "3000", "1").get("result"));
        Map result = meeting.conferencelist(iccpcool.getCluster(), "3000");
        assertEquals(1, result.get("membertotal"));
        assertEquals("13800000002", ((List<Meetingnumber>) result.get("conferencelist")).get(0).getUsernumber());
        assertEquals(1, channels());
    }

    @Test
    public void endconferenceHangsUpEveryMember() {
        meet("3000", "13800000001");
        meet("3000", "13800000002");
        assertEquals("success", meeting.endconference(iccpcool.getCluster(), "3000").get("result"));
        assertEquals(0, meeting.meetingtotal(iccpcool.getCluster()).get("roomtotal"));
        assertEquals(0, channels());
    }

    @Test
    public void muteAndUnmuteMember() {
        meet("3000", "13800000001");
        assertEquals("success", meeting.mutemember(iccpcool.getCluster(), "3000", "1").get("result"));
        // The flags field is "hear" when muted and "hear|speak" otherwise. The surrounding
        // semicolons stop ";hear;" from matching "hear|speak".
        assertTrue(api("conference", "3000 list").get(0).contains(";hear;"));
        assertEquals("success", meeting.unmutemember(iccpcool.getCluster(), "3000", "1").get("result"));
        assertTrue(api("conference", "3000 list").get(0).contains(";hear|speak;"));
    }

    @Test
    public void lockAndUnlockConference() {
        meet("3000", "13800000001");
        assertEquals("success", meeting.lockconference(iccpcool.getCluster(), "3000").get("result"));
        // The first line of conference list is the room header, whose flags end in "|locked" only
        // while locked.
        assertTrue(api("conference", "list").get(0).contains("|locked"));
        assertEquals("success", meeting.unlockconference(iccpcool.getCluster(), "3000").get("result"));
        assertFalse(api("conference", "list").get(0).contains("|locked"));
    }

    @Test
    public void huaupmemberAndCancallHangUpByUuid() {
        String first = meet("3000", "13800000001");
        String second = meet("3000", "13800000002");
        assertEquals("success", meeting.huaupmember(iccpcool.getCluster(), first).get("result"));
        assertEquals(1, channels());
        assertEquals("success", common.cancall(iccpcool.getCluster(), second).get("result"));
        assertEquals(0, channels());
    }

    @Test
    public void createttsnoticeLoopsWelcomeAndMedia() throws Exception {
        Map result = notice.createttsnotice(iccpcool.getCluster(), "13800000001", "sk", "hello.wav", "tts.wav", 30, "4000",
                iccpcool.getsa(), "5060", "v1", "m1");
        assertEquals(1, channels());
        // Here 30 is the count given to createttsnotice, and the two files are joined with '!'.
        assertTrue(printed(result.get("uuid") + " runs loop_playback '+30 file_string://hello.wav!tts.wav'"));
    }

    @Test
    public void createnoticeReadsOutEachDigit() throws Exception {
        Map result = notice("13800000001", "12");
        assertEquals(1, channels());
        // Numcontext "12" becomes startnotice.wav followed by one file per digit, 1.wav then
        // 2.wav.
        assertTrue(printed(result.get("uuid")
                + " runs loop_playback '+30 file_string://notice/startnotice.wav!notice/1.wav!notice/2.wav'"));
    }

    @Test
    public void sfcallRunsExpresscall() throws Exception {
        Map result = sfcall("100");
        assertEquals(1, channels());
        // The lua arguments come in the order ddnumber, media file, mobile.
        assertTrue(printed(result.get("uuid") + " runs lua 'expresscall.lua 100 a.wav 13800000001'"));
    }

    @Test
    public void showtotalsOfNoChannelIsZero() {
        Map result = common.showtotals(iccpcool.getCluster());
        assertEquals("success", result.get("result"));
        assertEquals(0, result.get("total"));
    }

    @Test
    public void inBandWithWrongPasswordGivesNull() {
        assertNull(IccpInit.inBand("127.0.0.1", port, "wrong", "sn2"));
    }

    @Test
    public void parameterRulesRefuseBeforeSending() {
        // Each bad input must be refused with a reason before any command is sent. Numbers or
        // rooms with spaces give "invalid parameter". The final check of zero channels shows none
        // of these calls reached the host.
        assertEquals("record must =  0 or  1 !", click(2, 60).get("reason"));
        assertEquals("maxtime must > 0", click(0, 0).get("reason"));
        assertEquals("mediafile is null", clickphone.callplay(iccpcool.getCluster(), "x", "").get("reason"));
        assertEquals("ddnumber is null", sfcall("").get("reason"));
        assertEquals("numcontext must > 0", notice("13800000001", "").get("reason"));
        assertEquals("invalid parameter", notice("138 00000001", "12").get("reason"));
        assertEquals("invalid parameter", sfcall("1 00").get("reason"));
        assertEquals("invalid parameter", common.cancall(iccpcool.getCluster(), "a b").get("reason"));
        assertEquals("invalid parameter", clickphone.clickphone(iccpcool.getCluster(), "138 0000 0001", "13800000002", "4001",
                "sk", "4002", iccpcool.getsa(), "5060", "v1", "", 0, 60, "m1").get("reason"));
        assertEquals("invalid parameter", meeting.createmeeting(iccpcool.getCluster(), "13800000001", "sk", "room 1", "",
                "4000", iccpcool.getsa(), "5060", "v1", "m1").get("reason"));
        assertEquals(0, channels());
    }

    @Test
    public void hostFailuresAnswerFail() {
        Map list = meeting.conferencelist(iccpcool.getCluster(), "9999");
        assertEquals("fail", list.get("result"));
        assertEquals("no member", list.get("reason"));
        // A null client is expected to give "connect fail" rather than an exception.
        assertEquals("connect fail", meeting.meetingtotal(null).get("reason"));
    }
}
