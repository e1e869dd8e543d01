package torrotro.reports;

public class Utils {
    public static String nodeNameFromHashCode(int nodeId) {
        return nodeNameFromHashCode(nodeId, true);
    }

    public static String nodeNameFromHashCode(int nodeId, boolean addQuotes) {
        String num = Integer.toHexString(nodeId);
        // Names must not start with a digit, so a leading digit is prefixed with a letter
        num = Character.isDigit(num.charAt(0))?Character.toString(num.charAt(0)+55)+num:num;
        return addQuotes ? "\"" +num + "\"" : num;
    }
}
