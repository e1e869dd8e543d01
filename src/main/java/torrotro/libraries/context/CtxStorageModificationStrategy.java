package torrotro.libraries.context;

import il.ac.bgu.cs.bp.bpjs.execution.jsproxy.MapProxy;
import il.ac.bgu.cs.bp.bpjs.model.BProgramSyncSnapshot;
import il.ac.bgu.cs.bp.bpjs.model.BThreadSyncSnapshot;
import il.ac.bgu.cs.bp.bpjs.model.StorageConsolidationResult;
import il.ac.bgu.cs.bp.bpjs.model.StorageModificationStrategy;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the query results in the store in line with the entities: whenever the entities change, the
 * queries of the {@link ContextProxy} are run on the next store, and their results are stored with the changes.
 * Conflicts are left as they are.
 */
public class CtxStorageModificationStrategy implements StorageModificationStrategy {

  private final ContextProxy proxy;

  public CtxStorageModificationStrategy(ContextProxy proxy) {
    this.proxy = proxy;
  }

  @Override
  public StorageConsolidationResult.Success incomingModifications(StorageConsolidationResult.Success modifications,
      BProgramSyncSnapshot bpss, Set<BThreadSyncSnapshot> bthreads) {
    // An update that touches no entity key cannot change any query result, so it passes through as
    // is.
    if (modifications.getUpdates().keySet().stream().noneMatch(k -> k.startsWith(ContextProxy.ENTITY_PREFIX))) {
      return modifications;
    }
    // Queries must see the store as it will be after these updates, not as it is now.
    Map<String, Object> nextStore = modifications.apply(bpss.getDataStore());
    // The incoming updates are copied. A query result overwrites any update already made to the
    // same query key.
    Map<String, MapProxy.Modification<Object>> updates = new HashMap<>(modifications.getUpdates());
    proxy.runQueries(nextStore, bpss.getBProgram().getGlobalScope())
        .forEach((name, ids) -> updates.put(proxy.queryKey(name), new MapProxy.PutValue<>(ids)));
    return new StorageConsolidationResult.Success(updates);
  }

  @Override
  public StorageConsolidationResult resolve(StorageConsolidationResult.Conflict conflict,
      BProgramSyncSnapshot bpss, Set<BThreadSyncSnapshot> bthreads) {
    // Conflicts are returned unresolved.
    return conflict;
  }
}
