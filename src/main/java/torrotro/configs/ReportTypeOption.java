/*
 * Report kinds whose text form is the lower-cased constant name.
 */
package torrotro.configs;

public enum ReportTypeOption {
  GoNoGo, TestLog;


  @Override
  public String toString() {
    return name().toLowerCase();
  }
}
