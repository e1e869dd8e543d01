package torrotro.util;

import org.apache.poi.xssf.usermodel.XSSFColor;

/**
 * Helpers for writing Excel files.
 */
public class ExcelUtils {
	public static XSSFColor color(int r, int g, int b) {
		// Each component keeps its low eight bits, e.g. 255 becomes byte -1 with the same bits.
		return new XSSFColor(new byte[]{(byte) r, (byte) g, (byte) b}, null);
	}
}
