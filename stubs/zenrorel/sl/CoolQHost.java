/*
 * Stand-in for the CoolQ host, for running the plug-in here: CoolQ, the Windows QQ client that loads
 * the plug-in through JCQ, is not to be had. It is JCQ's own CQDebug (which logs what is sent) with
 * the group list and the members' cards answered from typed lines, and it keeps what is sent.
 * Its main does the host's part: it starts Robot and hands it one typed event a line.
 */
package zenrorel.sl;

import com.sobte.cqp.jcq.entity.CQDebug;
import com.sobte.cqp.jcq.entity.Group;
import com.sobte.cqp.jcq.entity.IRequest;
import com.sobte.cqp.jcq.entity.IniFile;
import com.sobte.cqp.jcq.entity.Member;
import com.sobte.cqp.jcq.util.DigestUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CoolQHost extends CQDebug {
    public final List<String> sent = new ArrayList<>();
    private final List<Group> groups = new ArrayList<>();
    private final Map<String, String> cards = new HashMap<>();
    private int msgId = 0;

    public CoolQHost(String appDirectory) {
        super(new File(appDirectory).getAbsolutePath() + File.separator, "zenrorel.sl.robot");
    }

    public static void main(String[] args) throws IOException {
        CoolQHost host = new CoolQHost(args.length > 0 ? args[0] : "data" + File.separator + "app" + File.separator + "zenrorel.sl.robot");
        Robot.CQ = host;
        Robot robot = new Robot();
        System.out.println(robot.appInfo());
        robot.startup();
        robot.enable();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.trim().isEmpty()) host.handle(robot, line.trim());
        }
        robot.disable();
        robot.exit();
    }

    /**
     * Hands one typed event to the plug-in the way CoolQ would:
     * group GROUP NAME | card GROUP QQ CARD | private QQ TEXT | groupmsg GROUP QQ TEXT |
     * friend QQ FLAG | invite GROUP QQ FLAG | join GROUP QQ FLAG | menu
     */
    public void handle(Robot robot, String line) throws IOException {
        String[] a = line.split(" ", 4);
        int now = (int) (System.currentTimeMillis() / 1000);
        switch (a[0]) {
            case "group":
                groups.add(new Group(Long.parseLong(a[1]), line.split(" ", 3)[2]));
                break;
            case "card":
                cards.put(a[1] + " " + a[2], a[3]);
                break;
            case "private":
                robot.privateMsg(11, ++msgId, Long.parseLong(a[1]), line.split(" ", 3)[2], 0);
                break;
            case "groupmsg":
                receiveImages(a[3]);
                robot.groupMsg(1, ++msgId, Long.parseLong(a[1]), Long.parseLong(a[2]), "", a[3], 0);
                break;
            case "friend":
                robot.requestAddFriend(1, now, Long.parseLong(a[1]), "", a[2]);
                break;
            case "invite":
            case "join":
                int subtype = a[0].equals("invite") ? IRequest.REQUEST_GROUP_INVITE : IRequest.REQUEST_GROUP_ADD;
                robot.requestAddGroup(subtype, now, Long.parseLong(a[1]), Long.parseLong(a[2]), "", a[3]);
                break;
            case "menu":
                robot.group();
                break;
            default:
                System.out.println("unknown event: " + line);
        }
    }

    // CoolQ keeps the info of each received image in data/image/NAME.cqimg, where CC.getCQImage reads it.
    private void receiveImages(String msg) throws IOException {
        Matcher m = Pattern.compile("\\[CQ:image,file=([^,\\]]+)").matcher(msg);
        while (m.find()) {
            File file = new File("data" + File.separator + "image" + File.separator + m.group(1) + ".cqimg");
            file.getParentFile().mkdirs();
            file.createNewFile();
            new IniFile(file)
                    .setProfileString("image", "md5", DigestUtils.md5Hex(m.group(1).getBytes(StandardCharsets.UTF_8)).toUpperCase())
                    .setProfileString("image", "width", "0")
                    .setProfileString("image", "height", "0")
                    .setProfileString("image", "size", "0")
                    .setProfileString("image", "url", "")
                    .setProfileString("image", "addtime", String.valueOf(System.currentTimeMillis() / 1000))
                    .save();
        }
    }

    @Override
    public List<Group> getGroupList() {
        return groups;
    }

    @Override
    public Member getGroupMemberInfo(long groupId, long qqId, boolean notCache) {
        Member member = new Member();
        member.setGroupId(groupId);
        member.setQqId(qqId);
        String card = cards.get(groupId + " " + qqId);
        member.setCard(card == null ? "" : card);
        return member;
    }

    @Override
    public int sendPrivateMsg(long qq, String msg) {
        sent.add("private " + qq + " " + msg);
        return super.sendPrivateMsg(qq, msg);
    }

    @Override
    public int sendGroupMsg(long groupId, String msg) {
        sent.add("group " + groupId + " " + msg);
        return super.sendGroupMsg(groupId, msg);
    }

    @Override
    public int setFriendAddRequest(String responseFlag, int type, String remark) {
        sent.add("friend " + responseFlag + " " + type);
        return super.setFriendAddRequest(responseFlag, type, remark);
    }

    @Override
    public int setGroupAddRequest(String responseFlag, int requestType, int type, String reason) {
        sent.add("group request " + responseFlag + " " + requestType + " " + type);
        return super.setGroupAddRequest(responseFlag, requestType, type, reason);
    }
}
