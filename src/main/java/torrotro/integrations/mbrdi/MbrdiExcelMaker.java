/*
 * Writes an Excel index workbook for generated test-case files using Apache POI. The constructor
 * fixes the sorted file names, the Yes/No execute value and the output path from run options.
 * createExcelFile then builds the shared cell styles before three sheets that depend on them,
 * Index, Index_Torrotro and Torrotro in that tab order, and writes the workbook to disk. Each
 * sheet colours its Execute cells through conditional formatting, red for No and light green for
 * Yes, so editing such a cell in the spreadsheet updates its colour.
 */
package torrotro.integrations.mbrdi;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ComparisonOperator;
import org.apache.poi.ss.usermodel.ConditionalFormattingRule;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.PatternFormatting;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFSheetConditionalFormatting;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import torrotro.Main;
import torrotro.configs.RunOptions;
import torrotro.util.ExcelUtils;

/**
 * Create an Excel index file for the generated test cases.
 */
public class MbrdiExcelMaker {
    /**
     * Sorted once so every sheet lists test cases in the same alphabetical order. Each name's last
     * three characters, such as .py, are cut off for display, and a name shorter than three
     * characters throws.
     */
    private final List<String> fileNames;
    private final Path outputDir;
    private final Path excelOutputDir;
    private final RunOptions options;
    /**
     * Either Yes or No, written to every Execute cell; these strings must match the conditional
     * formatting literals to get coloured.
     */
    final String executeValue;

    /**
     * The workbook and styles are created afresh by each createExcelFile call and are null until
     * then.
     */
    private XSSFWorkbook xls;
    private XSSFCellStyle headerStyle;
    private XSSFCellStyle boldDataStyle;
    private XSSFCellStyle dataStyle;
    private XSSFCellStyle defaultStyle;

    public MbrdiExcelMaker(RunOptions someOptions, Path anOutDir, Set<String> someFileNames) {
        outputDir = anOutDir;
        options = someOptions;
        fileNames = someFileNames.stream().sorted().collect(Collectors.toList());
        // A missing MBRDI-execute-default option counts as true, giving Yes.
        executeValue = (options.getOptional("MBRDI-execute-default", Boolean.class).orElse(true)) ? "Yes" : "No";
        // A relative MBRDI-test-index-path resolves against outputDir, and a path naming an
        // existing directory gets index.xlsx appended. For example, reports with outputDir out
        // becomes out/reports/index.xlsx if that directory exists. Without the option the file is
        // outputDir/index.xlsx.
        excelOutputDir = options.getOptional("MBRDI-test-index-path", String.class).map(s -> {
            var p = Paths.get(s);
            p = p.isAbsolute() ? p : outputDir.resolve(p);
            if (Files.isDirectory(p)) {
                p = p.resolve("index.xlsx");
            }
            return p;
        }).orElse(outputDir.resolve("index.xlsx"));
    }

    public void createExcelFile() {
        Main.log.pushStage("MBRDI");
        Main.log.info(String.format("Creating Excel file at %s.", excelOutputDir.toString()));
        xls = new XSSFWorkbook();

        // Styles must exist before the sheet builders run, since those builders only reference
        // these fields; the order of the three sheet calls sets the tab order.
        setupStyles();
        createIndexSheet();
        createTorrotroIndexSheet();
        createTorrotroSheet();

        // Write failures are logged rather than thrown, and the finally block pops the MBRDI log
        // stage pushed above.
        try (var out = Files.newOutputStream(excelOutputDir)) {
            xls.write(out);
        } catch (IOException iox) {
            Main.log.error("Error creating Excel index sheet").logError(iox);
        } finally {
            Main.log.popStage();
        }
    }

    private void setupStyles() {
        xls.getProperties().getCoreProperties().setCreator("example-vendor");

        headerStyle = xls.createCellStyle();
        Font headerFont = xls.createFont();
        headerFont.setBold(true);
        headerFont.setItalic(true);
        headerStyle.setFont(headerFont);
        // Fill colours only show when a solid fill pattern is also set, hence the paired calls in
        // each style.
        headerStyle.setFillForegroundColor(ExcelUtils.color(0, 176, 240));
        headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        boldDataStyle = xls.createCellStyle();
        boldDataStyle.setFillForegroundColor(ExcelUtils.color(146, 208, 80));
        boldDataStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        dataStyle = xls.createCellStyle();
        dataStyle.setFillForegroundColor(ExcelUtils.color(214, 220, 228));
        dataStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        // Applied per column in the Torrotro sheet to give 14-point text wherever no explicit cell
        // style overrides it.
        defaultStyle = xls.createCellStyle();
        Font defaultFont = xls.createFont();
        defaultFont.setFontHeightInPoints((short)14);
        defaultStyle.setFont(defaultFont);
    }

    /**
     * Lays out three rows per test case: a header row, a data row and a blank spacer row. The
     * columns are TestCase, then one per MBRDI-xls- option, then Execute.
     */
    private void createTorrotroSheet() {
        var sheet = xls.createSheet("Torrotro");
        XSSFRow row;
        XSSFCell c;

        String prefix = "MBRDI-xls-";
        // Option keys starting with MBRDI-xls- become sorted column headers with the prefix
        // stripped. For instance, MBRDI-xls-Owner gives the header Owner, and its value is
        // repeated in the data row of every test case.
        var columnHeaders = options.getConfiguredKeys().stream().filter(s -> s.startsWith(prefix))
                .map(s -> s.substring(prefix.length()))
                .sorted().collect(Collectors.toList());
        var columnValues = new HashMap<String, String>();
        columnHeaders.forEach(h -> {
            var v = options.get(prefix+h, String.class);
            columnValues.put(h, v);
        });

        // Covers the TestCase and Execute columns plus one per configured header, for example four
        // columns for two headers.
        for (int i = 0; i < 2+columnHeaders.size(); i++) {
            sheet.setDefaultColumnStyle(i, defaultStyle);
        }
        XSSFSheetConditionalFormatting condFmt = sheet.getSheetConditionalFormatting();
        // The formula strings are quoted so the rule compares cell text with the literals No and
        // Yes.
        ConditionalFormattingRule noRule = condFmt.createConditionalFormattingRule(ComparisonOperator.EQUAL, "\"No\"");
        PatternFormatting noFmt = noRule.createPatternFormatting();
        noFmt.setFillBackgroundColor(IndexedColors.RED.getIndex());
        ConditionalFormattingRule yesRule = condFmt.createConditionalFormattingRule(ComparisonOperator.EQUAL, "\"Yes\"");
        PatternFormatting yesFmt = yesRule.createPatternFormatting();
        yesFmt.setFillBackgroundColor(IndexedColors.LIGHT_GREEN.getIndex());
        var cfRules = new ConditionalFormattingRule[] {noRule, yesRule};

        int rowIdx = 0;
        for (String fileName : fileNames) {
            int colIdx = 0;
            row = sheet.createRow(rowIdx++);

            c = row.createCell(colIdx++);
            c.setCellValue("TestCase");
            c.setCellStyle(headerStyle);
            for (String t : columnHeaders) {
                c = row.createCell(colIdx++);
                c.setCellValue(t);
                c.setCellStyle(headerStyle);
            }
            c = row.createCell(colIdx++);
            c.setCellValue("Execute");
            c.setCellStyle(headerStyle);

            row = sheet.createRow(rowIdx++);
            colIdx = 0;
            c = row.createCell(colIdx++);
            c.setCellValue(fileName.substring(0, fileName.length() - ".py".length()));
            c.setCellStyle(boldDataStyle);
            for (String t : columnHeaders) {
                c = row.createCell(colIdx++);
                c.setCellValue(columnValues.get(t));
                c.setCellStyle(dataStyle);
            }
            c = row.createCell(colIdx++);
            c.setCellValue(executeValue);
            // After the increments, rowIdx-1 is the data row and colIdx-1 is the Execute column.
            // For the first file with two headers, that is row 1, column 3.
            var cra = new CellRangeAddress[] {new CellRangeAddress(rowIdx-1, rowIdx-1, colIdx-1, colIdx-1)};
            sheet.getSheetConditionalFormatting().addConditionalFormatting(cra, cfRules);

            // add empty row between test cases
            row = sheet.createRow(rowIdx++);
            colIdx = 0;
            c = row.createCell(colIdx++);
            c.setCellValue("");
        }

        // Auto-sizing runs after all cells are filled so that the widths fit the final content.
        for (int i = 0; i < 2+columnHeaders.size(); i++) {
            sheet.autoSizeColumn(i);
        }
    }

    /**
     * Lists each test case once under a single header row, with its Execute value in column 1.
     */
    private void createTorrotroIndexSheet() {
        var sheet = xls.createSheet("Index_Torrotro");
        XSSFRow row = sheet.createRow(0);
        XSSFCell cell;

        cell = row.createCell(0);
        cell.setCellStyle(headerStyle);
        cell.setCellValue("TestCase");
        cell = row.createCell(1);
        cell.setCellStyle(headerStyle);
        cell.setCellValue("Execute");

        XSSFSheetConditionalFormatting condFmt = sheet.getSheetConditionalFormatting();
        ConditionalFormattingRule noRule = condFmt.createConditionalFormattingRule(ComparisonOperator.EQUAL, "\"No\"");
        PatternFormatting noFmt = noRule.createPatternFormatting();
        noFmt.setFillBackgroundColor(IndexedColors.RED.getIndex());
        ConditionalFormattingRule yesRule = condFmt.createConditionalFormattingRule(ComparisonOperator.EQUAL, "\"Yes\"");
        PatternFormatting yesFmt = yesRule.createPatternFormatting();
        yesFmt.setFillBackgroundColor(IndexedColors.LIGHT_GREEN.getIndex());
        var cfRules = new ConditionalFormattingRule[] {noRule, yesRule};

        int rowIdx = 0;
        for (String fileName : fileNames) {
            // Pre-increment leaves row 0 for the header, so the first file lands on row 1, and the
            // range below targets that same row's Execute cell.
            row = sheet.createRow(++rowIdx);
            cell = row.createCell(0);
            cell.setCellStyle(dataStyle);
            cell.setCellValue(fileName.substring(0, fileName.length() - ".py".length()));
            cell = row.createCell(1);
            cell.setCellValue(executeValue);
            var cra = new CellRangeAddress[] {new CellRangeAddress(rowIdx, rowIdx, 1, 1)};
            sheet.getSheetConditionalFormatting().addConditionalFormatting(cra, cfRules);
        }

        sheet.autoSizeColumn(0);
        sheet.autoSizeColumn(1);
    }

    /**
     * Top-level index with a single module row, Torrotro, whose Execute cell uses the same value
     * and colouring as the per-test rows.
     */
    private void createIndexSheet() {
        var sheet = xls.createSheet("Index");
        XSSFRow row = sheet.createRow(0);
        XSSFCell cell;

        cell = row.createCell(0);
        cell.setCellStyle(headerStyle);
        cell.setCellValue("Module Name");
        cell = row.createCell(1);
        cell.setCellStyle(headerStyle);
        cell.setCellValue("Execute");

        XSSFSheetConditionalFormatting condFmt = sheet.getSheetConditionalFormatting();
        ConditionalFormattingRule noRule = condFmt.createConditionalFormattingRule(ComparisonOperator.EQUAL, "\"No\"");
        PatternFormatting noFmt = noRule.createPatternFormatting();
        noFmt.setFillBackgroundColor(IndexedColors.RED.getIndex());
        ConditionalFormattingRule yesRule = condFmt.createConditionalFormattingRule(ComparisonOperator.EQUAL, "\"Yes\"");
        PatternFormatting yesFmt = yesRule.createPatternFormatting();
        yesFmt.setFillBackgroundColor(IndexedColors.LIGHT_GREEN.getIndex());
        var cfRules = new ConditionalFormattingRule[] {noRule, yesRule};

        row = sheet.createRow(1);
        cell = row.createCell(0);
        cell.setCellStyle(dataStyle);
        cell.setCellValue("Torrotro");
        cell = row.createCell(1);
        cell.setCellStyle(dataStyle);
        cell.setCellValue(executeValue);
        var cra = new CellRangeAddress[] {new CellRangeAddress(1,1, 1, 1)};
        sheet.getSheetConditionalFormatting().addConditionalFormatting(cra, cfRules);

        sheet.autoSizeColumn(0);
        sheet.autoSizeColumn(1);
    }
}
