/*
 * Drives the robot end to end through CoolQHost, which records every reply it sends. Each test
 * gets an empty temporary app directory holding an admin list with 300, installs a new host as
 * Robot.CQ, and starts the robot. Tests feed typed event lines through say and check the recorded
 * replies and the files under data. Calling start again builds a fresh robot and host, which
 * checks what is reloaded from files. The menu test finds Swing components by type and button text
 * and clicks them on the event thread.
 */
package zenrorel.sl;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RobotTest {
    private static final String ADMIN = "300";
    /**
     * The tests treat this line as a valid submission: group 100, member 200, a mention of 10001,
     * the keyword, and an image.
     */
    private static final String SCREENSHOT = shot(100, 200);
    /**
     * This is the ISO date of the current week's Monday, or today on a Monday. week() uses it as
     * the directory name for each week's files.
     */
    private final String monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toString();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File app;
    private CoolQHost host;
    private Robot robot;

    @Before
    public void setUp() throws IOException {
        app = folder.getRoot();
        // The admin list is written before start, so 300 is already an admin when the robot loads.
        Files.write(file("adminList.txt").toPath(), (ADMIN + "\r\n").getBytes(StandardCharsets.UTF_8));
        start();
    }

    /**
     * A new host starts with empty group and card tables and no recorded replies, so a test that
     * restarts must send cards again.
     */
    private void start() {
        host = new CoolQHost(app.getPath());
        Robot.CQ = host;
        robot = new Robot();
        robot.startup();
        robot.enable();
    }

    private File file(String name) {
        return new File(app, "data\\" + name);
    }

    /**
     * Builds the path data\GROUP\MONDAY\NAME.
     */
    private File week(String group, String name) {
        return file(group + "\\" + monday + "\\" + name);
    }

    private static String shot(long group, long qq) {
        return "groupmsg " + group + " " + qq + " [CQ:at,qq=10001] 青年大学习 [CQ:image,file=shot.png]";
    }

    private List<String> lines(File file) throws IOException {
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    }

    /**
     * The list is cleared first so it holds only the replies to these events. The same live list
     * is returned, so callers must read it before the next say.
     */
    private List<String> say(String... events) throws IOException {
        host.sent.clear();
        for (String event : events) host.handle(robot, event);
        return host.sent;
    }

    @Test
    public void startCreatesMissingListsEmpty() throws IOException {
        // This uses a new folder with no admin list, to check that startup creates both lists
        // empty.
        app = folder.newFolder();
        start();
        assertEquals("9,zenrorel.sl.robot", robot.appInfo());
        assertTrue(lines(file("adminList.txt")).isEmpty());
        assertTrue(lines(file("groupList.txt")).isEmpty());
        assertEquals(0, robot.disable() + robot.exit());
    }

    @Test
    public void listenedGroupIsSavedAndSurvivesRestart() throws IOException {
        say("card 100 200 张三");
        // The group is not listened yet, so the screenshot gets no reply.
        assertEquals(Collections.emptyList(), say(SCREENSHOT));
        assertEquals(Arrays.asList("private 300 已将群 100 置于监听队列"), say("private 300 添加群监听<100>"));
        assertEquals(Arrays.asList("100"), lines(file("groupList.txt")));
        assertEquals(1, say(SCREENSHOT).size());
        // After the restart, group 100 is still listened, read back from groupList.txt.
        start();
        assertEquals(Arrays.asList("group 100 [CQ:at,qq=200] 已收到青年大学习截图"), say("card 100 200 张三", SCREENSHOT));
    }

    @Test
    public void addedAdminIsSavedAndBothAreTold() throws IOException {
        assertEquals(Arrays.asList("private 300 已将好友 400 设为管理员", "private 400 您已经成为我的管理员了\n操作人:300"),
                say("private 300 添加管理员<400>"));
        assertEquals(Arrays.asList(ADMIN, "400"), lines(file("adminList.txt")));
        start();
        // 400 is loaded as an admin, so any private text draws exactly one reply.
        assertEquals(1, say("private 400 随便说").size());
    }

    @Test
    public void onlyQueuedGroupInvitesAreAcceptedOnce() throws IOException {
        say("private 300 添加群<500>");
        // A join request for the queued group, and an invite for another group, are both ignored.
        assertEquals(Collections.emptyList(), say("join 500 600 j1", "invite 501 600 i0"));
        // Only the first invite is accepted, so the queue entry is used up. The "2 1" part is the
        // request type and answer type passed to setGroupAddRequest.
        assertEquals(Arrays.asList("group request i1 2 1", "private 300 已同意入群邀请\n群号：500"),
                say("invite 500 600 i1", "invite 500 600 i2"));
    }

    @Test
    public void queuedFriendRequestIsAcceptedOnce() throws IOException {
        // A friend request that arrives before it is queued is ignored.
        assertEquals(Collections.emptyList(), say("friend 700 f0"));
        say("private 300 添加好友<700>");
        assertEquals(Arrays.asList("friend f1 1", "private 300 已添加好友:700"), say("friend 700 f1", "friend 700 f2"));
    }

    @Test
    public void otherTextMissingIdsAndStrangers() throws IOException {
        assertTrue(say("private 300 你好").get(0).startsWith("private 300 请输入正确的指令:\n生成表格<群号>"));
        // A missing id, a zero id and a negative id are each rejected.
        assertEquals(Arrays.asList("private 300 请输入正确的群号", "private 300 请输入正确的群号", "private 300 请输入正确的QQ号码"),
                say("private 300 添加群监听", "private 300 添加群<0>", "private 300 添加管理员<-1>"));
        // A non-admin gets no reply and cannot add itself.
        assertEquals(Collections.emptyList(), say("private 999 添加管理员<999>"));
        assertEquals(Arrays.asList(ADMIN), lines(file("adminList.txt")));
    }

    @Test
    public void screenshotNeedsCardImageMentionAndWord() throws IOException {
        say("private 300 添加群监听<100>");
        // Without a card the bot acknowledges the screenshot and then reports failure, and no
        // record file is written.
        assertEquals(Arrays.asList("group 100 [CQ:at,qq=200] 已收到青年大学习截图", "group 100 [CQ:at,qq=200] 记录失败\n请先设置群名片:\n格式: 姓名"),
                say(SCREENSHOT));
        assertFalse(week("100", "learnRecord.txt").exists());
        assertEquals(Arrays.asList("group 100 [CQ:at,qq=200] 请发送青年大学习截图"),
                say("groupmsg 100 200 [CQ:at,qq=10001] 青年大学习"));
        // These draw no reply: no mention, no keyword, and a group that is not listened.
        assertEquals(Collections.emptyList(), say("card 100 200 张三", "groupmsg 100 200 青年大学习 [CQ:image,file=shot.png]",
                "groupmsg 100 200 [CQ:at,qq=10001] [CQ:image,file=shot.png]", shot(101, 200)));
        say(SCREENSHOT);
        assertEquals(Arrays.asList("张三"), lines(week("100", "learnRecord.txt")));
    }

    @Test
    public void tableHasEachMemberOnceInOrder() throws IOException {
        // 张三 submits twice, so the table must still list 张三 then 李四, once each.
        say("private 300 添加群监听<100>", "card 100 200 张三", "card 100 201 李四",
                SCREENSHOT, shot(100, 201), SCREENSHOT);
        List<String> replies = say("private 300 生成表格<100>");
        assertEquals(Arrays.asList("private 300 准备开始生成表格", "private 300 群号：100", "private 300 表格已生成"), replies.subList(0, 3));
        assertTrue(replies.get(3).contains("/100/" + monday + "/book.xls"));
        assertEquals(Arrays.asList("张三", "李四"), lines(week("100", "data.txt")));
        try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(week("100", "book.xls")))) {
            HSSFSheet sheet = book.getSheetAt(0);
            // There are three rows: the header plus two distinct members.
            assertEquals(3, sheet.getPhysicalNumberOfRows());
            assertEquals("序号 姓名", sheet.getRow(0).getCell(0) + " " + sheet.getRow(0).getCell(1));
            assertEquals(2.0, sheet.getRow(2).getCell(0).getNumericCellValue(), 0);
            assertEquals("李四", sheet.getRow(2).getCell(1).getStringCellValue());
        }
        // Group 200 has no record file, so the third reply reports failure and no book is created.
        assertEquals("private 300 生成失败", say("private 300 生成表格<200>").get(2));
        assertFalse(week("200", "book.xls").exists());
    }

    @Test
    public void menuWindowSavesSelectedGroups() throws Exception {
        say("group 100 一班", "group 101 二班", "group 102 三班", "private 300 添加群监听<101>");
        Frame frame = openMenu();
        JList<?> list = find(frame, JList.class, null);
        // Only group 101 is listened, so the list opens with index 1 selected.
        assertArrayEquals(new int[]{1}, list.getSelectedIndices());
        click(frame, "全选");
        // Cancel discards the select-all, so groupList.txt is unchanged.
        click(frame, "取消");
        assertEquals(Arrays.asList("101"), lines(file("groupList.txt")));
        Frame closed = openMenu();
        // Closing the window disposes it without saving.
        SwingUtilities.invokeAndWait(() -> closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING)));
        assertFalse(closed.isDisplayable());
        frame = openMenu();
        click(frame, "全选");
        click(frame, "保存");
        assertEquals(Arrays.asList("100", "101", "102"), lines(file("groupList.txt")));
        assertFalse(frame.isDisplayable());
    }

    private Frame openMenu() throws IOException {
        say("menu");
        for (Frame frame : Frame.getFrames()) {
            if (frame.isDisplayable()) return frame;
        }
        return null;
    }

    private void click(Container frame, String text) throws Exception {
        AbstractButton button = find(frame, AbstractButton.class, text);
        SwingUtilities.invokeAndWait(button::doClick);
    }

    /**
     * The search is depth-first through nested containers. A non-null text casts the match to
     * AbstractButton, so text may only be given with button types.
     */
    private <T> T find(Container container, Class<T> type, String text) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) return type.cast(c);
            if (c instanceof Container) {
                T found = find((Container) c, type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
