/*
 * Decides, for each trace the verifier inspects, whether it ends a combination, and if so builds
 * that combination and reports it. The name is learned once from the first event ending in
 * "::STRT" and cached in the instance; a trace whose last event is "<name>::DONE" counts as
 * complete. A complete trace is turned into a Combination from its "key=value" events, passed to
 * the listener, and answered with the shared COMBINATION_FOUND violation. setListener must be
 * called before any completing trace is inspected.
 */
package torrotro.combinatorials.listing;

import il.ac.bgu.cs.bp.bpjs.analysis.ExecutionTrace;
import il.ac.bgu.cs.bp.bpjs.analysis.ExecutionTraceInspection;
import il.ac.bgu.cs.bp.bpjs.analysis.violations.Violation;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class CombinationCompleteInspection implements ExecutionTraceInspection {
    
    private String combiName = null;
    public static final Violation COMBINATION_FOUND = new Violation(null) {
        @Override
        public String decsribe() {
            return "Combination created";
        }
    };
    private Listener listener;

    @Override
    public String title() {
        return "Combination Complete";
    }

    @Override
    public Optional<Violation> inspectTrace(ExecutionTrace aTrace) {
        if (aTrace.getStateCount() <= 2) {
            return Optional.empty();
        }
        
        // The combination name is taken from the first "<name>::STRT" event seen
        if (combiName == null) {
            Optional<String> startEventName = aTrace.getNodes().stream()
                    .filter(e -> e.getEvent().isPresent())
                    .map(e -> e.getEvent().get().getName())
                    .filter(n -> n.endsWith("::STRT")).findFirst();
            if (startEventName.isEmpty()) {
                return Optional.empty();
            }
            // For example "Order::STRT" gives the name "Order".
            combiName = startEventName.get().split("::")[0];
        }        
        if (aTrace.getLastEvent().filter(e -> e.getName().equals(combiName + "::DONE")).isPresent()) {
            listener.combinationFound(parseCombination(aTrace));
            return Optional.of(COMBINATION_FOUND);
        }
        return Optional.empty();
    }
    
    private Combination parseCombination(ExecutionTrace aTrace) {
        Combination retVal = new Combination();
        List<BEvent> events = aTrace.getNodes().stream()
                .map(ExecutionTrace.Entry::getEvent)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
        // Each name is split at its first '=' only, so "size = 10=x" gives key "size" and value
        // "10=x"; only inputs are filled here, never expected values.
        events.stream().map(BEvent::getName)
                .filter(n -> n.contains("="))
                .map(s -> s.split("=", 2))
                .forEach(s -> retVal.addInput(s[0].trim(), s[1].trim()));
        return retVal;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
    
    public static  interface Listener {
        public void combinationFound(Combination combination);
    }
}
