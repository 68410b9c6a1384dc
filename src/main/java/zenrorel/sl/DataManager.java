/*
 * Turns a week's learning record, one member name per line, into two outputs in the same
 * directory: a plain data file listing each name once, and an Excel sheet book.xls with a numbered
 * row per name under a "序号/姓名" header. Blank lines and repeats are dropped, keeping the order of
 * first appearance. It returns false, with nothing written, when the record file does not exist,
 * and false on any I/O error.
 */
package zenrorel.sl;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class DataManager {

    /**
     * 由本周的学习记录生成数据文件与统计表格 book.xls
     * @param path 本周记录所在目录
     * @param learnRecordFileName 学习记录文件名
     * @param dataFileName 数据文件名
     * @return 表格是否已生成
     */
    public boolean buildExcel(String path, String learnRecordFileName, String dataFileName) {
        // The directory and file names are joined by plain concatenation, so path must already end
        // with a separator: "w/" + "r.txt" gives "w/r.txt", but "w" + "r.txt" gives "wr.txt".
        File recordFile = new File(path+learnRecordFileName);
        // No record file: nobody has sent a screenshot this week.
        if(!recordFile.exists()) return false;
        BufferedReader bufferedReader = null;
        BufferedWriter bufferedWriter = null;
        HSSFWorkbook workbook = null;
        FileOutputStream bookOutputStream = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(recordFile), StandardCharsets.UTF_8));
            // A member who sent a screenshot twice counts once, in the order of first submission.
            List<String> names = new ArrayList<>();
            String str;
            while((str = bufferedReader.readLine())!=null) {
                // Example: lines "A", "", "B", "A" leave names as [A, B].
                if(str.equals("")||names.contains(str)) continue;
                names.add(str);
            }
            // The false flag truncates the data file, so each call rewrites it rather than
            // appending.
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path+dataFileName, false), StandardCharsets.UTF_8));
            workbook = new HSSFWorkbook();
            HSSFSheet sheet = workbook.createSheet();
            HSSFRow header = sheet.createRow(0);
            header.createCell(0).setCellValue("序号");
            header.createCell(1).setCellValue("姓名");
            // Row i+1 holds name i, so with names [A, B] the header sits in row 0, A in row 1
            // numbered 1, and B in row 2 numbered 2 (stored as a numeric cell).
            for(int i=0;i<names.size();i++) {
                bufferedWriter.write(names.get(i)+"\r\n");
                HSSFRow row = sheet.createRow(i+1);
                row.createCell(0).setCellValue(i+1);
                row.createCell(1).setCellValue(names.get(i));
            }
            // The sheet always goes to the fixed name book.xls, replacing any earlier one.
            bookOutputStream = new FileOutputStream(path+"book.xls");
            workbook.write(bookOutputStream);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        finally {
            // Errors while closing are only printed; they do not change the value already being
            // returned.
            try {
                if(bufferedReader!=null) bufferedReader.close();
                if(bufferedWriter!=null) bufferedWriter.close();
                if(workbook!=null) workbook.close();
                if(bookOutputStream!=null) bookOutputStream.close();
            } catch (IOException e) { e.printStackTrace(); }
        }
    }
}
