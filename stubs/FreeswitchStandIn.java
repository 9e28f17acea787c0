// FreeSWITCH stand-in: a plain replacement for the FreeSWITCH host program, which can't be installed here.
// It speaks the inbound event socket (auth, api, exit) and answers the api commands that this project
// sends from its own state of channels and conferences. It places no real call and plays no media:
// the applications that a call would run are only printed.
// Start: java stubs/FreeswitchStandIn.java [port] [password]   (defaults 8021 and ClueCon; port 0 takes a free one)

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FreeswitchStandIn {

    static class Channel {
        String uuid, name, number, cidName, cidNum, created, conference;
    }

    static class Member {
        String id;
        Channel channel;
        boolean muted;
    }

    static class Conference {
        int nextId = 1;
        boolean locked;
        Map<String, Member> members = new LinkedHashMap<>();
    }

    static final Map<String, Channel> channels = new LinkedHashMap<>();
    static final Map<String, Conference> conferences = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8021;
        String password = args.length > 1 ? args[1] : "ClueCon";
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("FreeSWITCH stand-in listening on 127.0.0.1:" + server.getLocalPort());
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket, password)).start();
        }
    }

    // One event socket connection: auth first, then api commands until exit. Each command ends with a blank line.
    static void serve(Socket socket, String password) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            socket.setTcpNoDelay(true);
            send(out, "Content-Type: auth/request\n\n");
            boolean authenticated = false;
            String line;
            while ((line = in.readLine()) != null) {
                String[] words = line.trim().split(" +", 2);
                String rest = words.length > 1 ? words[1] : "";
                if (line.isBlank()) {
                    continue;
                } else if (!authenticated) {
                    authenticated = words[0].equals("auth") && rest.equals(password);
                    System.out.println("auth " + (authenticated ? "accepted" : "refused"));
                    send(out, "Content-Type: command/reply\nReply-Text: " + (authenticated ? "+OK accepted" : "-ERR invalid") + "\n\n");
                    if (!authenticated) {
                        return;
                    }
                } else if (words[0].equals("exit")) {
                    System.out.println("exit: connection closed");
                    send(out, "Content-Type: command/reply\nReply-Text: +OK bye\n\n");
                    return;
                } else if (words[0].equals("api")) {
                    byte[] body = api(rest).getBytes(StandardCharsets.UTF_8);
                    send(out, "Content-Type: api/response\nContent-Length: " + body.length + "\n\n");
                    out.write(body);
                    out.flush();
                } else {
                    send(out, "Content-Type: command/reply\nReply-Text: -ERR command not found\n\n");
                }
            }
        } catch (IOException e) {
            System.out.println("connection lost: " + e.getMessage());
        }
    }

    static void send(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    // Answers one api command from the state of channels and conferences; prints what it did.
    static synchronized String api(String command) {
        String[] words = command.trim().split(" +", 2);
        String args = words.length > 1 ? words[1] : "";
        String[] arg = args.split(" +");
        switch (words[0]) {
            case "bgapi":
                String job = UUID.randomUUID().toString();
                // Here bgapi runs the command at once inside this api call and prints only its
                // first line. FreeSWITCH's bgapi runs the command in the background and delivers
                // the result as a BACKGROUND_JOB event, which this stub never sends.
                System.out.println("bgapi job " + job + ": " + api(args).split("\n")[0]);
                return "+OK Job-UUID: " + job + "\n";
            case "originate":
                return originate(args);
            case "show":
                if (args.equals("channels")) {
                    return showChannels();
                }
                break;
            case "uuid_kill":
                Channel killed = hangup(arg[0]);
                System.out.println("uuid_kill " + arg[0] + (killed == null ? ": no such channel" : ": hung up " + killed.name));
                return killed == null ? "-ERR No such channel!\n" : "+OK\n";
            case "uuid_broadcast":
                boolean found = channels.containsKey(arg[0]);
                System.out.println("uuid_broadcast " + args + (found ? ": queued" : ": no such channel"));
                return found ? "+OK Message queued\n" : "-ERR No such channel!\n";
            case "conference":
                String answer = conference(arg);
                System.out.println("conference " + args + ": " + answer.split("\n")[0]);
                return answer;
        }
        System.out.println(words[0] + ": command not found");
        return "-ERR " + words[0] + " Command not found!\n";
    }

    // originate {vars}sofia/external/<number>@<host>:<port> <app:args,app:args> inline, or <&app(args)>
    static String originate(String args) {
        String rest = args.trim();
        int varsEnd = rest.startsWith("{") ? rest.indexOf('}') + 1 : 0;
        String[] dial = rest.substring(varsEnd).split(" +", 2);
        Channel a = newChannel(rest.substring(0, varsEnd) + dial[0]);
        String apps = dial.length > 1 ? dial[1].trim() : "";
        if (apps.startsWith("&")) {
            int open = apps.indexOf('(');
            System.out.println("  " + a.uuid + " runs " + apps.substring(1, open) + " " + apps.substring(open + 1, apps.lastIndexOf(')')));
            return "+OK " + a.uuid + "\n";
        }
        if (apps.endsWith(" inline")) {
            apps = apps.substring(0, apps.length() - " inline".length());
        }
        for (String app : split(apps, ',')) {
            String[] nameArgs = app.split(":", 2);
            String data = nameArgs.length > 1 ? nameArgs[1] : "";
            if (nameArgs[0].equals("conference")) {
                String room = data.split("@")[0];
                Conference conference = conferences.computeIfAbsent(room, r -> new Conference());
                Member member = new Member();
                member.id = String.valueOf(conference.nextId++);
                member.channel = a;
                conference.members.put(member.id, member);
                a.conference = room;
                System.out.println("  " + a.uuid + " joins conference " + room + " as member " + member.id);
            } else if (nameArgs[0].equals("bridge")) {
                Channel b = newChannel(data);
                System.out.println("  " + a.uuid + " bridged to " + b.name + " (" + b.uuid + ")");
            } else {
                System.out.println("  " + a.uuid + " runs " + nameArgs[0] + " " + data);
            }
        }
        return "+OK " + a.uuid + "\n";
    }

    // {vars}sofia/external/<number>@<host>:<port>
    static Channel newChannel(String dial) {
        int varsEnd = dial.startsWith("{") ? dial.indexOf('}') + 1 : 0;
        Map<String, String> vars = variables(varsEnd > 0 ? dial.substring(1, varsEnd - 1) : "");
        String name = dial.substring(varsEnd);
        Channel channel = new Channel();
        channel.uuid = vars.getOrDefault("origination_uuid", UUID.randomUUID().toString());
        channel.name = name;
        channel.number = name.substring(name.lastIndexOf('/') + 1).split("@")[0];
        channel.cidNum = vars.getOrDefault("origination_caller_id_number", "0000000000");
        channel.cidName = vars.getOrDefault("origination_caller_id_name", channel.cidNum);
        channel.created = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        channels.put(channel.uuid, channel);
        System.out.println("originate " + name + " as " + channel.uuid + " from " + channel.cidNum);
        return channel;
    }

    // name=value pairs split by commas; a pair or a value may stand in single quotes, \' is a quote inside
    static Map<String, String> variables(String text) {
        Map<String, String> vars = new HashMap<>();
        for (String pair : split(text, ',')) {
            String[] nameValue = pair.replace("\\'", "").replace("'", "").split("=", 2);
            vars.put(nameValue[0].trim(), nameValue.length > 1 ? nameValue[1] : "");
        }
        return vars;
    }

    // splits at the separator where it stands outside quotes and braces
    static List<String> split(String text, char separator) {
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        boolean quoted = false;
        int depth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                part.append(c).append(text.charAt(++i));
                continue;
            }
            quoted ^= c == '\'';
            depth += c == '{' ? 1 : c == '}' ? -1 : 0;
            if (c == separator && !quoted && depth == 0) {
                parts.add(part.toString());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        if (part.length() > 0) {
            parts.add(part.toString());
        }
        return parts;
    }

    static String showChannels() {
        StringBuilder body = new StringBuilder();
        if (!channels.isEmpty()) {
            body.append("uuid,direction,created,name,state,cid_name,cid_num,dest\n");
        }
        for (Channel c : channels.values()) {
            // Every row has direction outbound, state CS_EXECUTE and only eight columns.
            // FreeSWITCH reports each channel's real direction and state, with more columns such
            // as created_epoch.
            body.append(String.join(",", c.uuid, "outbound", c.created, c.name, "CS_EXECUTE", c.cidName, c.cidNum, c.number)).append('\n');
        }
        System.out.println("show channels: " + channels.size() + " total");
        return body.append("\n").append(channels.size()).append(" total.\n").toString();
    }

    // ends the channel and its conference membership; a conference left with no member is gone
    static Channel hangup(String uuid) {
        Channel channel = channels.remove(uuid);
        Conference conference = channel == null ? null : conferences.get(channel.conference);
        if (conference != null) {
            conference.members.values().removeIf(m -> m.channel == channel);
            if (conference.members.isEmpty()) {
                conferences.remove(channel.conference);
            }
        }
        return channel;
    }

    static String conference(String[] arg) {
        if (arg[0].equals("list")) {
            StringBuilder body = new StringBuilder();
            conferences.forEach((name, c) -> body.append("+OK Conference ").append(name).append(" (").append(c.members.size())
                    .append(c.members.size() == 1 ? " member" : " members").append(" rate: 8000 flags: running|answered")
                    .append(c.locked ? "|locked" : "").append(")\n").append(memberLines(c)));
            return conferences.isEmpty() ? "No active conferences.\n" : body.toString();
        }
        Conference conference = conferences.get(arg[0]);
        String sub = arg.length > 1 ? arg[1] : "";
        String value = arg.length > 2 ? arg[2] : "";
        if (conference == null) {
            return "-ERR Conference " + arg[0] + " not found\n";
        }
        Member member = conference.members.get(value);
        switch (sub) {
            case "list":
                return memberLines(conference);
            case "lock":
            case "unlock":
                conference.locked = sub.equals("lock");
                return "OK " + arg[0] + " " + sub + "ed\n";
            case "pin":
                // The pin is only echoed back. FreeSWITCH stores it and asks callers who join
                // later to enter it.
                return "OK pin for conference " + arg[0] + " set: " + value + "\n";
            case "hup":
                // Every member is hung up whatever follows hup. FreeSWITCH's conference hup takes
                // a member id, all or last, and hangs up only those members.
                new ArrayList<>(conference.members.values()).forEach(m -> hangup(m.channel.uuid));
                return "OK hup all\n";
            case "kick":
            case "mute":
            case "unmute":
                if (member == null) {
                    return "-ERR Member " + value + " not found\n";
                } else if (sub.equals("kick")) {
                    hangup(member.channel.uuid);
                } else {
                    member.muted = sub.equals("mute");
                }
                return "OK " + sub + " " + value + "\n";
        }
        return "-ERR " + sub + " Command not found!\n";
    }

    static String memberLines(Conference conference) {
        StringBuilder lines = new StringBuilder();
        for (Member m : conference.members.values()) {
            lines.append(String.join(";", m.id, m.channel.name, m.channel.uuid, m.channel.cidName, m.channel.cidNum,
                    m.muted ? "hear" : "hear|speak", "0", "0", "300")).append('\n');
        }
        return lines.toString();
    }
}
