/*
 * Stand-in for org.core136.common.utils.ExcelExportData of the maker's common library, which is not
 * served: writes rows as an .xlsx attachment with POI.
 */
package org.core136.common.utils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelExportData {
    public void export(HttpServletResponse response, String fileName, String sheetName, List<String> headers, List<Map<String, Object>> rows) throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet(sheetName);
            Row headRow = sheet.createRow(0);
            for (int i = 0; i < headers.size(); i++) {
                headRow.createCell(i).setCellValue(headers.get(i));
            }
            for (int r = 0; r < rows.size(); r++) {
                Row row = sheet.createRow(r + 1);
                for (int i = 0; i < headers.size(); i++) {
                    Object value = rows.get(r).get(headers.get(i));
                    row.createCell(i).setCellValue(value == null ? "" : value.toString());
                }
            }
            response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(fileName, "UTF-8"));
            workbook.write(response.getOutputStream());
            response.getOutputStream().flush();
        }
    }
}
