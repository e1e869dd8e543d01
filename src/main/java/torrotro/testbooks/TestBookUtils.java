/*
 * Gathers the COMBI-library field values recorded in a BPjs event trace into one field-to-value
 * map per combination name.
 */
package torrotro.testbooks;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestBookUtils {
	
	public static Map<String,Map<String,String>> combiToMaps(List<BEvent> trace)
	{
		Map<String,Map<String,String>> retVal = new HashMap<>();
		// An event counts only if its data is a Map with lib, field and value keys and lib equals
		// "COMBI". The combi key is not required, so entries without it gather under a null name.
		trace.stream()
			.filter(e -> e.getData() != null && e.getData() instanceof Map)
			.map(e -> (Map<String,String>) e.getData())
			.filter(m -> m.containsKey("lib") && m.containsKey("field") && m.containsKey("value"))
			.filter(m -> m.get("lib").toString().equals("COMBI") )
			.forEach(m -> { 
				String combiVarName = m.get("combi");
				String fieldName = m.get("field");
				String value = m.get("value");
				if ( !retVal.containsKey(combiVarName) )
				{
					retVal.put(combiVarName, new HashMap<>());
				}
				// A later event overwrites an earlier value for the same combination and field, so
				// the last one in trace order wins.
				retVal.get(combiVarName).put(fieldName, value);
		});
		return retVal;
	}
}
