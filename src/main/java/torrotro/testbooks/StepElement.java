package torrotro.testbooks;

/**
 * A single step of a test book scenario: its type (e.g. "Action", "Validation"),
 * its text, and optional remarks (the expected result).
 */
public class StepElement extends TestBookScenarioElement {

    private final String type;
    private final String text;
    private final String remarks;

    public StepElement(String type, String text, String remarks) {
        this.type = type;
        this.text = text;
        this.remarks = remarks;
    }

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public String getRemarks() {
        return remarks;
    }

    @Override
    public void accept(Visitor v) {
        // Picks the visitor overload for steps.
        v.visit(this);
    }

    @Override
    public String typeName() {
        // The same for every step, whatever its type field holds.
        return "STEP";
    }
}
