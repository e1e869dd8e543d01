/*
 * Collects combinations in a set, dropping equal ones, and in done writes them to a single-sheet
 * workbook in the binary HSSF (.xls) format via Apache POI. Row 0 is a bold, frozen header of the
 * sorted input keys followed by the sorted expected keys in parentheses. Each later row is one
 * combination, with values joined by ", " and empty cells for keys it lacks. start is a no-op and
 * nothing is written before done. I/O failures are rethrown as RuntimeException.
 */
package torrotro.combinatorials.listing;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;

public class OdsCombinationWriter implements CombinationWriter {

    private final Path outputFile;
    private final Set<Combination> combinations = new HashSet<>();

    public OdsCombinationWriter(Path outputFile) {
        this.outputFile = outputFile;
    }

    @Override
    public void start() {
        /*no op*/
    }

    @Override
    public void write(Combination cmb) {
        combinations.add(cmb);
    }

    @Override
    public void done() {
        Set<String> inputHeaders = new HashSet<>();
        Set<String> expectedHeaders = new HashSet<>();
        combinations.forEach(c -> {
            inputHeaders.addAll(c.getInputs().keySet());
            expectedHeaders.addAll(c.getExpected().keySet());
        });
        List<String> inputTitles = inputHeaders.stream().sorted().collect(Collectors.toList());
        List<String> expectedTitles = expectedHeaders.stream().sorted()
                .map(s -> "(" + s + ")")
                .collect(Collectors.toList());

        // The workbook is closed by try-with-resources once it has been written.
        try (final HSSFWorkbook workbook = new HSSFWorkbook()) {
            workbook.createInformationProperties();
            workbook.getSummaryInformation().setAuthor("sampleco");
            HSSFSheet sheet = workbook.createSheet("Sampleco");
            HSSFRow header = sheet.createRow(0);
            final CellStyle headerStyle = workbook.createCellStyle();
            HSSFFont font = workbook.createFont();
            font.setBold(true);
            headerStyle.setFont(font);            
            header.setRowStyle(headerStyle);
            final List<String> allHeaders
                    = new ArrayList<>(inputTitles.size() + expectedTitles.size());
            allHeaders.addAll(inputTitles);
            allHeaders.addAll(expectedTitles);

            for (int i = 0; i < allHeaders.size(); i++) {
                final Cell headerCell = header.createCell(i);
                headerCell.setCellValue(allHeaders.get(i));
                headerCell.setCellStyle(headerStyle);
            }
            // Freezing at column 0, row 1 keeps the header row visible while scrolling.
            sheet.createFreezePane(0, 1);

            // rowNum is increased before use, so data starts at row 1 under the header.
            int rowNum = 0;
            for (Combination c : combinations) {
                ++rowNum;
                final Row curRow = sheet.createRow(rowNum);
                int col = 0;
                for (String k : allHeaders) {
                    // Columns below inputTitles.size() read inputs; later ones read expected
                    // values after stripping the parentheses. With inputs [a, b] and expected
                    // [(x)], column 2 reads key "x" from the expected map.
                    Map<String, Set<String>> values = col < inputTitles.size() ? c.getInputs() : c.getExpected();
                    String key = col < inputTitles.size() ? k : k.substring(1, k.length() - 1);
                    String toWrite = values.containsKey(key)
                            ? stringify(values.get(key)) : "";
                    final Cell cell = curRow.createCell(col);
                    cell.setCellValue(toWrite);
                    ++col;
                }
            }

            // The file is written only after every row is built, and opened with default options
            // that replace an existing file.
            try (OutputStream out = Files.newOutputStream(outputFile)) {
                workbook.write(out);
            }
        } catch (IOException ex) {
            throw new RuntimeException("Failed writing output file", ex);
        }
    }

    /**
     * Multiple values are joined with ", ", so {"a","b"} gives "a, b".
     */
    private String stringify(Set<String> set) {
        if (set.isEmpty()) {
            return "";
        } else if (set.size() == 1) {
            return set.iterator().next();
        } else {
            return String.join(", ", set);
        }
    }

}
