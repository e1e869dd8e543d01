/*
 * Extracts one value and stores it under a variable name. The text of the URL before its first
 * colon selects an extractor from the storage. The URL, with its runtime parts filled in, is
 * passed to that extractor, and the result is stored. A missing extractor or an extraction
 * exception produces a failure record.
 */
package torrotro.libraries.runtimevalues.events;

import java.util.Objects;

import torrotro.reports.ActuationRecord;
import torrotro.runtimevalues.RunTimeVarsAndRandomStringsManager;
import torrotro.runtimevalues.RuntimeValueExtractionException;
import torrotro.runtimevalues.RuntimeValueExtractor;
import torrotro.runtimevalues.RuntimeValueStorage;

/**
 * Event requesting the extraction and storage of a runtime value.
 * 
 */
public class StoreEvent extends RuntimeValuesEvent {
    private String url;
    private String variableName;
    
    private StoreEvent() {
        super("");
    }
    
    public StoreEvent(String url, String variableName) {
        super("Store(" + variableName + ", " + url + ")");
        this.url = url;
        this.variableName = variableName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getVariableName() {
        return variableName;
    }

    public void setVariableName(String variableName) {
        this.variableName = variableName;
    }
    
    @Override
    public ActuationRecord execute(RuntimeValueStorage rvs) {
        RuntimeValueExtractor rve = rvs.getExtractor(url.split(":")[0]);
        
        if (rve == null) {
            return ActuationRecord.fail("No extractor found for protocol '" + url.split(":")[0] + "'");
        } else {
            try {
                // Runtime parts are substituted only into the extractor's input; the protocol
                // lookup above used the raw URL.
                Object res = rve.extract(RunTimeVarsAndRandomStringsManager.setRuntimeParts(url));
                // Storing happens only after a successful extract, so when extraction throws, the
                // variable is left as it was.
                rvs.storeValue(variableName, res);
                return ActuationRecord.ok();
                
            } catch (RuntimeValueExtractionException rtee) {
                // Extraction problems are reported as failures carrying the exception's message.
                return ActuationRecord.fail(rtee.getMessage());
            }
        }
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Only url and variableName affect hashing and equality; the event name does not.
        hash = 73 * hash + Objects.hashCode(this.url);
        hash = 73 * hash + Objects.hashCode(this.variableName);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final StoreEvent other = (StoreEvent) obj;
        if (!Objects.equals(this.variableName, other.variableName)) {
            return false;
        }
        return Objects.equals(this.url, other.url);
    }
}
