package torrotro.libraries.context;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.execution.jsproxy.MapProxy;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * The Java side of the context library, published to JavaScript as {@code ctx_proxy}.
 * <p>
 * The context lives in the b-program's store, so that states with different contexts are different states:
 * each entity under {@link #entityKey(String)} (the JS library puts them there), and the sorted ids of the
 * entities answering each registered query under {@link #queryKey(String)} (kept up to date by
 * {@link CtxStorageModificationStrategy} whenever entities change).
 * </p>
 */
public class ContextProxy {

  public static final String ENTITY_PREFIX = "CTX.Entity: ";
  public static final String QUERY_PREFIX = "CTX.Query: ";

  /**
   * Insertion order is kept, so queries run in registration order. Registering a name again
   * replaces its predicate and keeps its position.
   */
  private final Map<String, Function> queries = new LinkedHashMap<>();

  /**
   * @param predicate a JS function taking an entity, returning {@code true} iff the entity answers the query.
   */
  public void registerQuery(String name, Function predicate) {
    queries.put(name, predicate);
  }

  public String entityKey(String id) {
    return ENTITY_PREFIX + id;
  }

  public String queryKey(String name) {
    return QUERY_PREFIX + name;
  }

  /**
   * Ends the calling context b-thread, by throwing {@link EndOfContextException}, when the entity
   * it runs for no longer answers its query.
   */
  public void checkInContext(MapProxy<String, Object> store, String query, String id) {
    // A missing key, a value that is not a list, or an id absent from the list all end the
    // b-thread.
    Object ids = store.get(queryKey(query));
    if (!(ids instanceof List) || !((List<?>) ids).contains(id)) {
      throw new EndOfContextException();
    }
  }

  /**
   * @return for each registered query, the sorted ids of the entities in {@code store} that answer it.
   */
  Map<String, List<String>> runQueries(Map<String, Object> store, Scriptable scope) {
    Map<String, List<String>> results = new LinkedHashMap<>();
    // Rhino function calls need a context entered on this thread. Try-with-resources exits the
    // context afterwards.
    try (Context cx = BPjs.enterRhinoContext()) {
      // Only keys with ENTITY_PREFIX are tested, and the id is the key without the prefix:
      // "CTX.Entity: 7" gives "7". The predicate's result is read with JS truthiness. Sorting
      // makes the list independent of store iteration order, so equal contexts yield equal stored
      // values.
      queries.forEach((name, predicate) -> results.put(name, store.entrySet().stream()
          .filter(e -> e.getKey().startsWith(ENTITY_PREFIX))
          .filter(e -> Context.toBoolean(predicate.call(cx, scope, scope, new Object[]{e.getValue()})))
          .map(e -> e.getKey().substring(ENTITY_PREFIX.length()))
          .sorted()
          .collect(Collectors.toList())));
    }
    return results;
  }
}
