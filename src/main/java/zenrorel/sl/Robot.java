/*
 * Runs a QQ bot as a JCQ app that counts group members' study-screenshot check-ins and lets admins
 * control it by private message. startup loads the admin and monitored-group id lists from text
 * files under baseDataPath. privateMsg acts on commands from those admins. groupMsg appends a
 * member's card name to a per-group, per-week record file, and privateMsg later has DataManager
 * turn that same file into a spreadsheet. Admin commands can also queue group ids and QQ numbers,
 * and the request handlers accept only queued invitations and friend requests. group() opens a
 * Swing picker that rewrites the monitored-group list.
 */
package zenrorel.sl;

import com.sobte.cqp.jcq.entity.CQImage;
import com.sobte.cqp.jcq.entity.Group;
import com.sobte.cqp.jcq.entity.ICQVer;
import com.sobte.cqp.jcq.entity.IMsg;
import com.sobte.cqp.jcq.entity.IRequest;
import com.sobte.cqp.jcq.event.JcqAppAbstract;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

public class Robot extends JcqAppAbstract implements ICQVer, IMsg, IRequest {
    /**
     * Stays relative until startup prefixes it with the app directory, and every data file path is
     * built from it with backslash separators.
     */
    private String baseDataPath = "data\\";
    private final String groupFileName = "groupList.txt";
    private final String adminFileName = "adminList.txt";
    private final String learnRecordFileName = "learnRecord.txt";

    /**
     * In-memory copies of the lists in groupList.txt and adminList.txt. add does not check for an
     * existing entry, so an id added twice is stored twice.
     */
    private List<Long> groupList = new ArrayList<>();
    private List<Long> adminList = new ArrayList<>();

    /**
     * Maps a queued group id or friend QQ to the admin who queued it, so that admin can be told
     * when the request is accepted; the request handlers remove an entry once it is used.
     */
    private Map<Long, Long> readyAddGroupMap = new Hashtable<>();
    private Map<Long, Long> readyAddFriendMap = new Hashtable<>();

    public static void main(String[] args) {
    }

    @Override
    public String appInfo() {
        String appID = "zenrorel.sl.robot";
        return CQAPIVER + "," + appID;
    }

    @Override
    public int startup() {
        // baseDataPath must be reassigned before the two loads; otherwise they read and create
        // files under the relative default. Loading appends to the lists without clearing them.
        String appDirectory = CQ.getAppDirectory();
        baseDataPath = appDirectory + "data\\";
        loadAdminOrGroupList(0);//加载管理员列表
        loadAdminOrGroupList(1);//加载群聊列表
        return 0;
    }

    @Override
    public int exit() {

        return 0;
    }

    @Override
    public int enable() {
        enable = true;
        return 0;
    }

    @Override
    public int disable() {
        enable = false;
        return 0;
    }

    @Override
    public int privateMsg(int subType, int msgId, long fromQQ, String msg, int font) {
        // Only QQ numbers in adminList get a reply; every other private message falls through to
        // MSG_IGNORE.
        if(adminList.contains(fromQQ)){
            String tmp = "";
            // Only the last <...> pair counts; with no brackets or no number in them id stays 0,
            // which the id <= 0 checks below reject.
            Pattern p = Pattern.compile("<(.*?)>");
            Matcher m = p.matcher(msg);
            while(m.find()) {
                if(m.group(1)!=null) {
                    tmp = m.group(1);
                }
            }
            // For example "添加群<12345>" gives id 12345, while "<abc>" fails to parse and leaves id
            // at 0.
            long id = 0;
            if(!tmp.equals("")) {
                try {
                    id = Long.parseLong(tmp);
                } catch (NumberFormatException e) {}
            }
            // Commands match by substring, so "添加群监听" must be tested before "添加群", which it
            // contains; in the other order a listen command would only queue the group.
            if(msg.contains("生成表格")) {
                System.out.println(msg+"群号："+id);
                CQ.sendPrivateMsg(fromQQ, "准备开始生成表格");
                CQ.sendPrivateMsg(fromQQ, "群号："+id);
                String dataFileName = "data.txt";
                // The folder is the group's folder for the current week, the same one
                // saveLearnRecord appends to, so the spreadsheet covers only this week's
                // check-ins.
                if(new DataManager()
                        .buildExcel(baseDataPath+id+"\\"+getWeekBeginDate()+"\\", learnRecordFileName, dataFileName)) {
                    CQ.sendPrivateMsg(fromQQ, "表格已生成");
                    String downLoadBookBaseUrl = "http://203.0.113.10:1999/data/";
                    // The download link mirrors the on-disk layout: group id, then week start
                    // date, then book.xls.
                    CQ.sendPrivateMsg(fromQQ, CC.share(downLoadBookBaseUrl+id+"/"+getWeekBeginDate()+"/book.xls", "青年大学习统计表", "群<"+id+">本周统计表", ""));
                }
                else CQ.sendPrivateMsg(fromQQ,"生成失败");
                return MSG_INTERCEPT;
            }
            else if(msg.contains("添加群监听")){
                if(id <= 0) {
                    CQ.sendPrivateMsg(fromQQ,"请输入正确的群号");
                    return MSG_INTERCEPT;
                }
                // The file is rewritten right after the add so a restart keeps the new group. This
                // branch and the next three do not return early, so they end at MSG_IGNORE.
                groupList.add(id);
                CQ.sendPrivateMsg(fromQQ,"已将群 "+id+" 置于监听队列");
                saveAdminOrGroupList(1);
            }
            else if(msg.contains("添加群")) {
                if(id <= 0) {
                    CQ.sendPrivateMsg(fromQQ,"请输入正确的群号");
                    return MSG_INTERCEPT;
                }
                // Only requestAddGroup consumes this entry, and only for an invitation subtype.
                readyAddGroupMap.put(id, fromQQ);
                CQ.sendPrivateMsg(fromQQ,"已将群 "+id+" 置于待添加队列，等待入群邀请");
            }
            else if(msg.contains("添加好友")) {
                if(id <= 0) {
                    CQ.sendPrivateMsg(fromQQ,"请输入正确的QQ号码");
                    return MSG_INTERCEPT;
                }
                readyAddFriendMap.put(id, fromQQ);
                CQ.sendPrivateMsg(fromQQ,"已将好友 "+id+" 置于待添加队列，等待添加邀请");
            }
            else if(msg.contains("添加管理员")){
                if(id <= 0) {
                    CQ.sendPrivateMsg(fromQQ,"请输入正确的QQ号码");
                    return MSG_INTERCEPT;
                }
                adminList.add(id);
                CQ.sendPrivateMsg(fromQQ,"已将好友 "+id+" 设为管理员");
                // The new admin is notified before the list is saved; saveAdminOrGroupList(0)
                // writes the whole adminList.
                CQ.sendPrivateMsg(id, "您已经成为我的管理员了"+"\n操作人:"+fromQQ);
                saveAdminOrGroupList(0);
            }
            else {
                // Any other admin message that matches no command gets this help text back.
                CQ.sendPrivateMsg(fromQQ, "请输入正确的指令:" +
                        "\n生成表格<群号> : 生成相应的群里收集到的数据报表" +
                        "\n添加群<群号> : 把该群放置到待添加区" +
                        "\n添加群监听<群号> : 将该群放置到监听列表，将统计此群内的学习记录" +
                        "\n添加好友<好友QQ> : 将好友放置到待添加区" +
                        "\n添加管理员<好友QQ> ： 将该好友设为管理员" +
                        "\n查看日志 : 查看所有日志");
            }
        }
        return MSG_IGNORE;
    }

    @Override
    public int groupMsg(int subType, int msgId, long fromGroup, long fromQQ, String fromAnonymous, String msg, int font) {
        // Messages from groups that are not monitored are ignored before any parsing.
        if(!groupList.contains(fromGroup)) return MSG_IGNORE;
        // Messages are skipped when the sender number equals this constant and an anonymous
        // identity is present.
        if(fromQQ==80000000L&&!fromAnonymous.equals("")) return MSG_IGNORE;
        List<Long> ats = CC.getAts(msg);
        // Both conditions are required: the bot's own QQ must be @-mentioned and the text must
        // contain the keyword.
        if(ats.contains(CQ.getLoginQQ())&&msg.contains("青年大学习")) {
            CQImage image = null;
            // Any exception while extracting the image is treated the same as a message with no
            // image.
            try {
                image = CC.getCQImage(msg);
            }catch (Exception e) {}
            if(image != null) {
                CQ.sendGroupMsg(fromGroup, CC.at(fromQQ) + "已收到青年大学习截图");
                // The group card is the only name stored in the record, so a member with an empty
                // or null card gets a prompt instead of a line in the file.
                String cardName = CQ.getGroupMemberInfo(fromGroup, fromQQ, true).getCard();
                if (cardName==null||cardName.equals("")) {
                    CQ.sendGroupMsg(fromGroup, CC.at(fromQQ) + "记录失败\n请先设置群名片:\n格式: 姓名");
                } else {
                    saveLearnRecord(fromGroup, cardName);
                }
            }
            else CQ.sendGroupMsg(fromGroup, CC.at(fromQQ)+"请发送青年大学习截图");
            return MSG_INTERCEPT;
        }
        return MSG_IGNORE;
    }

    @Override
    public int discussMsg(int subtype, int msgId, long fromDiscuss, long fromQQ, String msg, int font) {
        return MSG_IGNORE;
    }

    @Override
    public int groupUpload(int subType, int sendTime, long fromGroup, long fromQQ, String file) {
        // The upload's file is fetched, but the event is still passed on with MSG_IGNORE.
        CQ.getGroupFile(file);
        return MSG_IGNORE;
    }

    @Override
    public int groupAdmin(int subtype, int sendTime, long fromGroup, long beingOperateQQ) {
        return MSG_IGNORE;
    }

    @Override
    public int groupMemberDecrease(int subtype, int sendTime, long fromGroup, long fromQQ, long beingOperateQQ) {

        return MSG_IGNORE;
    }

    @Override
    public int groupMemberIncrease(int subtype, int sendTime, long fromGroup, long fromQQ, long beingOperateQQ) {

        return MSG_IGNORE;
    }

    @Override
    public int friendAdd(int subtype, int sendTime, long fromQQ) {
        return MSG_IGNORE;
    }

    @Override
    public int requestAddFriend(int subtype, int sendTime, long fromQQ, String msg, String responseFlag) {
        // Only QQ numbers queued by "添加好友" are accepted; other requests are left untouched for
        // other handlers.
        Long toQQ = readyAddFriendMap.get(fromQQ);
        if(toQQ != null) {
            // Removing the entry first makes each queued friend a one-time acceptance.
            readyAddFriendMap.remove(fromQQ);
            CQ.setFriendAddRequest(responseFlag, REQUEST_ADOPT, null);
            CQ.sendPrivateMsg(toQQ, "已添加好友:"+fromQQ);
            return MSG_INTERCEPT;
        }
        return MSG_IGNORE;
    }

    @Override
    public int requestAddGroup(int subtype, int sendTime, long fromGroup, long fromQQ, String msg, String responseFlag) {
        // Only invitations for queued groups are adopted, and each queue entry is used at most
        // once. Join requests of other subtypes are ignored even when the group is queued.
        Long toQQ = readyAddGroupMap.get(fromGroup);
        if(subtype==REQUEST_GROUP_INVITE&&toQQ!=null) {
            readyAddGroupMap.remove(fromGroup);
            CQ.setGroupAddRequest(responseFlag, REQUEST_GROUP_INVITE, REQUEST_ADOPT, null);
            CQ.sendPrivateMsg(toQQ, "已同意入群邀请\n群号："+fromGroup);
        }
        // Returns MSG_IGNORE even after accepting the invitation.
        return MSG_IGNORE;
    }

    public int group() {
        // Reloads groupList from the ids saved on disk so the preselection matches the file.
        groupList.clear();
        loadAdminOrGroupList(1);
        JFrame jFrame = new JFrame("管理群");
        jFrame.setSize(300, 400);
        jFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        JPanel jPanel = new JPanel();
        jPanel.setSize(250, 400);
        List<Group> tmp= CQ.getGroupList();
        String[] listData = new String[tmp.size()];
        JList<String> jList = new JList<>();
        jList.setListData(listData);
        // Collects the list positions of groups already monitored. For example, with five groups
        // where ids at positions 1 and 3 are monitored, indice becomes {1,3,0,0,0} with
        // selectedCount 2, and copyOf trims it to {1,3}.
        int[] indice = new int[tmp.size()];
        int selectedCount = 0;
        for(int i=0;i<tmp.size();i++) {
            listData[i] = tmp.get(i).getName();
            if(groupList.contains(tmp.get(i).getId())) {
                indice[selectedCount++]=i;
            }
        }
        jList.setSelectedIndices(Arrays.copyOf(indice, selectedCount));
        DefaultListCellRenderer renderer = new DefaultListCellRenderer();
        renderer.setHorizontalAlignment(SwingConstants.CENTER);
        jList.setCellRenderer(renderer);
        jList.setLocation(300, 400);
        jList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        JScrollPane jScrollPane = new JScrollPane(jList);
        jScrollPane.setPreferredSize(new Dimension(250,310));
        jPanel.add(jScrollPane);
        JButton save = new JButton("保存");
        JButton cancel = new JButton("取消");
        JButton checkAll = new JButton("全选");
        JButton checkNotAll = new JButton("全不选");
        // Save replaces groupList with exactly the selected rows, so any monitored id that is not
        // in the bot's current group list is dropped from the file.
        save.addActionListener(e -> {
            int[] indexs = jList.getSelectedIndices();
            groupList.clear();
            for(int i:indexs) {
                System.out.println("选中"+i);
                groupList.add(tmp.get(i).getId());
            }
            saveAdminOrGroupList(1);
            jFrame.dispose();
        });
        cancel.addActionListener(e -> jFrame.dispose());
        checkAll.addActionListener(e->{
            // Builds every index from 0 to size-1 so all rows become selected.
            int[]indices = new int[tmp.size()];
            for(int i=0;i<indices.length;i++) {
                indices[i]=i;
            }
            jList.setSelectedIndices(indices);
        });
        checkNotAll.addActionListener(e->jList.clearSelection());
        jPanel.add(checkAll);
        jPanel.add(checkNotAll);
        jPanel.add(cancel);
        jPanel.add(save);
        jFrame.setContentPane(jPanel);
        jFrame.setVisible(true);
        return MSG_IGNORE;
    }


    /**
     * 保存管理员表或群聊列表
     * @param target 0-管理员 1-群聊
     */
    private void saveAdminOrGroupList(int target) {
        // Opening the stream with append false truncates the file, so the file always mirrors the
        // whole list. Ids are written one per line with CRLF endings, which readLine in
        // loadAdminOrGroupList splits back into single ids.
        FileOutputStream fileOutputStream=null;
        BufferedWriter bufferedWriter = null;
        try {
            File path = new File(baseDataPath);
            if(!path.exists()) {
                path.mkdirs();
            }
            // target 0 picks the admin file; any other value picks the group file, and the same
            // rule picks the list at tmpList.
            File file = new File(baseDataPath+(target==0?adminFileName:groupFileName));
            fileOutputStream = new FileOutputStream(file, false);
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream));
            if(!file.exists()) file.createNewFile();
            List<Long> tmpList = (target==0)?adminList:groupList;
            for(Long id:tmpList) {
                bufferedWriter.write(id+"\r\n");
            }
            fileOutputStream.flush();
        } catch (Exception e) { e.printStackTrace(); }
        finally {
            try {
                if(bufferedWriter!=null) bufferedWriter.close();
                if(fileOutputStream!=null) fileOutputStream.close();
            } catch (IOException e) { e.printStackTrace(); }
        }
    }

    /**
     * 加载管理员表或群聊列表
     * @param target 0-管理员 1-群聊
     */
    private void loadAdminOrGroupList(int target) {
        FileInputStream inputStream =null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {
            File path = new File(baseDataPath);
            if(!path.exists()) {
                path.mkdirs();
            }
            // A missing file is created empty and the method returns, leaving the list as it was.
            File file = new File(baseDataPath+(target==0?adminFileName:groupFileName));
            if(!file.exists()) {
                file.createNewFile();
                return;
            }
            inputStream = new FileInputStream(file);
            inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            bufferedReader = new BufferedReader(inputStreamReader);
            String str="";
            Long id=0L;
            while((str = bufferedReader.readLine())!=null) {
                // Blank lines are skipped. A line that is not a number throws
                // NumberFormatException, which the IOException catch does not handle, so it
                // propagates to the caller after the earlier ids have already been added.
                if(str.equals(""))continue;
                id = Long.parseLong(str);
                if(target==0) adminList.add(id);
                else groupList.add(id);
            }

        } catch (IOException e) { e.printStackTrace(); }
        finally {
            try {
                if(bufferedReader!=null) bufferedReader.close();
                if(inputStreamReader!=null) inputStreamReader.close();
                if(inputStream!=null) inputStream.close();
            } catch (IOException e) { e.printStackTrace(); }
        }
    }

    /**
     * 保存群聊学习记录（来自群聊监听）
     * @param groupId 群号
     * @param memberName 群成员名
     */
    private synchronized void saveLearnRecord(Long groupId, String memberName) {
        // The method is synchronized, so concurrent group messages on this object append whole
        // lines one after another. The per-group, per-week folder means a new file starts each
        // Monday.
        String pathStr = baseDataPath+groupId+"\\"+getWeekBeginDate()+"\\";
        FileOutputStream outputStream=null;
        BufferedWriter bufferedWriter=null;
        try {
            File path = new File(pathStr);
            if(!path.exists()) {
                path.mkdirs();
            }
            File file = new File(pathStr+learnRecordFileName);
            if(!file .exists()) {
                file.createNewFile();
            }
            // The file is opened in append mode, so each accepted screenshot adds one line; a
            // member who sends twice appears twice.
            outputStream = new FileOutputStream(file, true);
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
            bufferedWriter.write(memberName+"\r\n");
            bufferedWriter.flush();
        } catch (IOException e) { e.printStackTrace(); }
        finally {
            try {
                if(outputStream!=null) outputStream.close();
                if(bufferedWriter!=null) bufferedWriter.close();
            } catch (IOException e) { e.printStackTrace(); }
        }
    }

    /**
     * 获取本周周一的日期
     * @return 本周周一的日期 格式: yyyy-MM-dd
     */
    private String getWeekBeginDate() {
        // Returns the Monday of the current week. With Monday set as the first day of the week, a
        // Sunday maps back six days to the preceding Monday, and a Monday maps to itself. Only the
        // date part is formatted, so the time of day is irrelevant.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

        Calendar cld = Calendar.getInstance(Locale.CHINA);

        // 设置一周的第一天是周一
        cld.setFirstDayOfWeek(Calendar.MONDAY);
        // 设置时间mills毫秒
        cld.setTimeInMillis(System.currentTimeMillis());
        // 将日期设置为本周周一
        cld.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        return df.format(cld.getTime());
    }
}
