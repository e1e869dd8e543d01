/*
 * Builds a one-sheet .xlsx workbook of manual test cases, with one row per design step across
 * seven columns. startBook must come first, because it creates the workbook, the two cell styles,
 * the header row and the subject text that later calls reuse. Each processSingleScenario call then
 * adds one row per scenario body element, reading and advancing the shared row counter. endBook
 * sizes the columns and writes the file into the test-script location. It then records that path
 * for getTestBookPath and opens the file unless the run is in batch mode.
 */
package torrotro.testbooks;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import torrotro.AdaptiveOut;
import torrotro.Main;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.util.EnvironmentUtils;
import torrotro.util.ExcelUtils;

public class HPQCXlsTestBookCreator implements TestBookCreator {

    /**
     * Null until endBook computes the output location from the run options.
     */
    private Path xlsPath;

    private XSSFWorkbook workbook;
    private XSSFSheet sheet;

    /**
     * Index of the next row to create. The header takes row 0, and every created row advances it,
     * so the scenarios stack without gaps.
     */
    private int curRowIdx = 0;

    private XSSFCellStyle headerStyle;
    private XSSFCellStyle defaultStyle;
    /**
     * Value written into the Subject column of every data row.
     */
    private String testSubject;

    /**
     * Must run before any other call. ensemble and baseOut are not read here, because the output
     * location comes from options in endBook.
     */
    @Override
    public void startBook(List<List<BEvent>> ensemble, Path baseOut, RunOptions options) {
        // Creates the workbook whose sheet and styles every later call writes into. The title
        // metadata is the project folder name.
        workbook = new XSSFWorkbook();
        workbook.getProperties().getCoreProperties().setCreator("provengo");
        workbook.getProperties().getCoreProperties().setCreated(Optional.of(new Date()));
        workbook.getProperties().getCoreProperties().setTitle(options.getProjectPath().getFileName().toString());

        sheet = workbook.createSheet("tests");

        headerStyle = workbook.createCellStyle();
        Font headerFont = workbook.createFont();
        headerFont.setBold(true);
        headerFont.setFontHeightInPoints((short) 14);
        headerStyle.setFont(headerFont);
        // A solid fill with RGB (0, 176, 240) marks the header cells.
        headerStyle.setFillForegroundColor(ExcelUtils.color(0, 176, 240));
        headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        defaultStyle = workbook.createCellStyle();
        Font defaultFont = workbook.createFont();
        defaultFont.setFontHeightInPoints((short) 14);
        defaultStyle.setFont(defaultFont);
        // Wrap text lets the multi-line descriptions built by describeSceario show in full instead
        // of spilling into the next cells.
        defaultStyle.setWrapText(true);

        int colIdx = 0;
        // Row 0 holds the column titles, and curRowIdx becomes 1, so the first scenario lands on
        // row 1. The order of the titles fixes the column index that every later cell is written
        // to.
        Row row = sheet.createRow(curRowIdx++);
        for (String title : List.of("Type", "Subject", "Test Name", "Description",
                "Step Name (Design Steps)", "Description (Design Steps)", "Expected Result (Design Steps)")) {
            Cell c = row.createCell(colIdx++);
            c.setCellStyle(headerStyle);
            c.setCellValue(title);
        }

        // Uses the qc-subject option when it is given and otherwise the project folder name, so a
        // project folder named shop yields the subject shop.
        testSubject = options.getOptional("qc-subject", String.class).
                orElse(options.getProjectPath().getFileName().toString());
    }

    /**
     * Writes one row per element of the scenario body. The first row fills all seven columns,
     * including the description. Later rows repeat Type, Subject and Test Name, leave Description
     * empty and are numbered Step 2, Step 3 and so on. The body must hold at least one element,
     * since steps.get(0) is read unconditionally and an empty body makes it throw.
     */
    @Override
    public void processSingleScenario(TestBookScenario mdl, List<BEvent> trace, RunOptions options) {
        int colIdx = 0;
        Row row = sheet.createRow(curRowIdx++);
        Cell c;

        c = row.createCell(colIdx++);
        c.setCellStyle(defaultStyle);
        c.setCellValue("Manual");    // Type
        c = row.createCell(colIdx++);
        c.setCellStyle(defaultStyle);
        c.setCellValue(testSubject);    // Subject
        c = row.createCell(colIdx++);
        c.setCellStyle(defaultStyle);
        c.setCellValue(mdl.getTitle());    // Test Name
        c = row.createCell(colIdx++);
        c.setCellStyle(defaultStyle);
        c.setCellValue(describeSceario(mdl));    // Description
        // A taller first row gives room to the multi-line description, while later rows keep the
        // default height.
        row.setHeightInPoints(36.0F);

        List<TestBookScenarioElement> steps = mdl.getBody();
        int stepIdx = 0;
        c = row.createCell(colIdx++);
        c.setCellStyle(defaultStyle);
        c.setCellValue("Step " + (++stepIdx));    // Step Name
        c = row.createCell(colIdx++);
        c.setCellStyle(defaultStyle);
        describeStep(c, steps.get(0));    // Step Description
        c = row.createCell(colIdx++);
        c.setCellStyle(defaultStyle);
        describeExpectedResult(c, steps.get(0));    // Expected Result

        // subList(1, size) skips the element already written on the first row, so with a
        // one-element body the loop runs zero times.
        for (TestBookScenarioElement e : steps.subList(1, steps.size())) {
            row = sheet.createRow(curRowIdx++);
            colIdx = 0;
            c = row.createCell(colIdx++);
            c.setCellStyle(defaultStyle);
            c.setCellValue("Manual");    // Type
            c = row.createCell(colIdx++);
            c.setCellStyle(defaultStyle);
            c.setCellValue(testSubject);    // Subject
            c = row.createCell(colIdx++);
            c.setCellStyle(defaultStyle);
            c.setCellValue(mdl.getTitle());    // Test Name
            // Leaves the Description cell uncreated, so each scenario's description appears only
            // once, on its first row.
            colIdx++;    // skip Description
            c = row.createCell(colIdx++);
            c.setCellStyle(defaultStyle);
            c.setCellValue("Step " + (++stepIdx));    // Step Name
            c = row.createCell(colIdx++);
            c.setCellStyle(defaultStyle);
            describeStep(c, e);    // Step Description
            c = row.createCell(colIdx++);
            c.setCellStyle(defaultStyle);
            describeExpectedResult(c, e);    // Expected Result
        }
    }

    /**
     * Widths scale each column's current width: Description becomes five times wider, Step Name
     * one and a half times, and the step description and expected result seven times. The first
     * three columns are fitted to their content.
     */
    @Override
    public void endBook(List<TestBookScenario> scenarios, List<List<BEvent>> ensemble, RunOptions options) {
        sheet.autoSizeColumn(0);
        sheet.autoSizeColumn(1);
        sheet.autoSizeColumn(2);
        sheet.setColumnWidth(3, sheet.getColumnWidth(3) * 5);
        sheet.setColumnWidth(4, (int) (sheet.getColumnWidth(4) * 1.5));
        sheet.setColumnWidth(5, sheet.getColumnWidth(5) * 7);
        sheet.setColumnWidth(6, sheet.getColumnWidth(6) * 7);

        // The workbook is named after the run source file with its last extension replaced. For
        // example, run.json gives run.xlsx, a.b.json gives a.b.xlsx, and a name with no dot simply
        // gets .xlsx appended.
        Path runSourcePath = options.getRunSourceFilePath("ensemble.json", Config.Keys.GEN_BOOK_SOURCE);
        String baseFileName = runSourcePath.getFileName().toString();
        if (baseFileName.contains(".")) {
            baseFileName = baseFileName.substring(0, baseFileName.lastIndexOf("."));
        }
        baseFileName += ".xlsx";
        xlsPath = options.getLocation(RunOptions.ProjectLocation.TestScript).resolve(baseFileName);

        Main.log.info("Creating Excel workbook file at " + xlsPath.toAbsolutePath().normalize());
        try {
            // If the target folder cannot be created, the error is logged and the method ends, so
            // nothing is written or opened. xlsPath still holds the intended location.
            if (!Files.exists(xlsPath.getParent())) {
                Files.createDirectories(xlsPath.getParent());
            }
        } catch (IOException iox) {
            Main.log.error("Cannot generate parent directory for the target files at " + xlsPath.getParent());
            return;
        }

        // try-with-resources closes the stream even when the write fails. A write error is logged
        // and the method returns before the file can be opened.
        try(OutputStream out = Files.newOutputStream(xlsPath)) {
            workbook.write(out);
            Main.log.fine("Done");
        } catch (IOException iox) {
            Main.log.error("Error creating Excel QC workbook: " + iox.getMessage()).logError(iox);
            Main.log.log(AdaptiveOut.Level.Fine,iox);
            return;
        }

        // Opens the workbook for the user only outside batch mode, passing the configured viewer
        // when one is set and null otherwise.
        boolean openTestBook = !options.get(Config.Keys.BATCH_MODE, boolean.class);
        if (openTestBook) {
            String outputBrowser = options.getOptional(Config.Keys.VIEWER_HTML,String.class).orElse(null);
            EnvironmentUtils.openFile(xlsPath, outputBrowser);
        }
    }

    @Override
    public Path getTestBookPath() {
        return xlsPath;
    }

    /**
     * Builds the Description text: first each metadata line, then one line per header element
     * through a visitor. Steps give their text plus any non-blank remarks, trimmed, in
     * parentheses, so a step Login with remark " as admin " gives Login (as admin). Tables give
     * Title: row=c1, c2; for each row. The final trim drops the trailing newline.
     */
    private String describeSceario(TestBookScenario mdl) {
        StringBuilder bld = new StringBuilder();
        mdl.getMetadataLines().forEach(l -> bld.append(l).append("\n"));
        TestBookScenarioElement.Visitor vst = new TestBookScenarioElement.Visitor() {
            @Override
            public void visit(StepElement aStep) {
                bld.append(aStep.getText());
                if ( aStep.getRemarks() != null && !aStep.getRemarks().isBlank()) {
                    bld.append(" (").append(aStep.getRemarks().trim()).append(")");
                }
                bld.append("\n");
            }

            @Override
            public void visit(TableElement aTable) {
                bld.append(aTable.getTitle()).append(": ");
                aTable.getRowObjects().forEach(r ->
                        bld.append(r.getTitle()).append("=")
                                .append(r.getCells().stream().collect(Collectors.joining(", ")))
                                .append("; ")
                );
                bld.append("\n");
            }
        };
        mdl.getHeader().forEach(e -> e.accept(vst));
        return bld.toString().trim();
    }

    /**
     * Fills a step-description cell. A table becomes its title followed by title=cells pairs, for
     * example Users: alice=admin, on; bob=guest; while a step becomes its type, a colon and its
     * text. Any other element type throws IllegalArgumentException.
     */
    private void describeStep(Cell c, TestBookScenarioElement e) {
        if ( e instanceof TableElement ) {
            TableElement tbl = (TableElement) e;
            StringBuilder bld = new StringBuilder();
            bld.append(tbl.getTitle()).append(": ");
            tbl.getRowObjects().forEach(r ->
                    bld.append(r.getTitle()).append("=")
                            .append(r.getCells().stream().collect(Collectors.joining(", ")))
                            .append("; ")
            );
            c.setCellValue(bld.toString());
        } else if ( e instanceof StepElement) {
            StepElement stp = (StepElement) e;
            c.setCellValue(stp.getType() + ": " + stp.getText());
        } else {
            throw new IllegalArgumentException("Unsupported element type: " + e);
        }
    }

    /**
     * The expected result is the element's remarks, for both tables and steps. Any other element
     * type throws IllegalArgumentException.
     */
    private void describeExpectedResult(Cell c, TestBookScenarioElement e) {
        if ( e instanceof TableElement ) {
            TableElement tbl = (TableElement) e;
            c.setCellValue( tbl.getRemarks() );
        } else if ( e instanceof StepElement) {
            StepElement stp = (StepElement) e;
            c.setCellValue( stp.getRemarks() );
        } else {
            throw new IllegalArgumentException("Unsupported element type: " + e);
        }
    }


}
