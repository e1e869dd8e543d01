/*
 * Describes each event of a test in the test book, for the gen-book command.
 * TEST_SCENARIO is the scenario being written.
 */
function TEST_BOOK(event) {
    TEST_SCENARIO.addElement(new Packages.torrotro.testbooks.StepElement("Action", String(event.name), ""));
}
