/* context: entities, named queries over them, and context b-threads that run for each entity a query answers.
 * The entities and the queries' answers live in the b-program's store (through ctx_proxy), so states with
 * different contexts are different states. Entities change only through the effects of selected events. */

const ctx = {
    /** Selected after each effect, once the store holds the new answers of the queries. */
    changed: bp.Event("CTX.Changed", {lib: "CTX", eventPriority: 100, hidden: true}),
    entities: [],
    effects: {},

    /** Declares an entity: id, and its fields (e.g. {open: true}). */
    entity: function (id, fields) {
        ctx.entities.push(Object.assign({}, fields, {id: String(id)}));
    },
    /** Names a query: predicate takes an entity and returns true iff the entity answers the query. */
    registerQuery: function (name, predicate) {
        ctx_proxy.registerQuery(name, predicate);
    },
    /** When an event named eventName is selected, effect(event) runs, and may change entities (updateEntity). */
    registerEffect: function (eventName, effect) {
        ctx.effects[eventName] = effect;
    },
    applyEffect: function (e) {
        ctx.effects[String(e.name)](e);
    },
    getEntityById: function (id) {
        return Object.assign({}, bp.store.get(ctx_proxy.entityKey(id)));
    },
    /** Stores the changed entity (call from an effect). */
    updateEntity: function (entity) {
        bp.store.put(ctx_proxy.entityKey(entity.id), Object.assign({}, entity));
    },
    /**
     * Runs body(entity) in a b-thread for each entity that answers the query, from when it answers it.
     * The b-thread ends when the entity no longer answers the query; body syncs through ctx.sync for that.
     */
    bthread: function (name, query, body) {
        bp.registerBThread("CTX.Starter: " + name, function () {
            var running = [];
            while (true) {
                bp.sync({waitFor: ctx.changed});
                running = ctx.startLiveCopies(name, query, body, running);
            }
        });
    },
    /** Starts body for the entities that answer the query now but not before; returns those answering now. */
    startLiveCopies: function (name, query, body, running) {
        const ids = bp.store.get(ctx_proxy.queryKey(query));
        const answers = [];
        for (var i = 0; ids && i < ids.size(); i++) {
            answers.push(String(ids.get(i)));
        }
        answers.filter(function (id) {
            return running.indexOf(id) < 0;
        }).forEach(function (id) {
            bp.registerBThread(name + " " + id, {query: query, id: id}, function () {
                try {
                    body(ctx.getEntityById(id));
                } catch (e) {
                    if (!(e.javaException instanceof Packages.torrotro.libraries.context.EndOfContextException)) {
                        throw e;
                    }
                }
            });
        });
        return answers;
    },
    /** bp.sync for context b-threads: also wakes up after each change, and ends the b-thread out of context. */
    sync: function (stmt) {
        const s = Object.assign({}, stmt, {waitFor: [ctx.changed].concat(stmt.waitFor || [])});
        var e;
        do {
            e = null; // keeps no earlier event across the sync: a state after a change equals the one before
            e = bp.sync(s);
            ctx_proxy.checkInContext(bp.store, bp.thread.data.query, bp.thread.data.id);
        } while (e.equals(ctx.changed));
        return e;
    }
};

bp.registerBThread("CTX.Effects", function () {
    for (var i = 0; i < ctx.entities.length; i++) {
        ctx.updateEntity(ctx.entities[i]);
    }
    const withEffect = bp.EventSet("CTX.Effects", function (e) {
        return ctx.effects.hasOwnProperty(String(e.name));
    });
    while (true) {
        bp.sync({request: ctx.changed});
        ctx.applyEffect(bp.sync({waitFor: withEffect}));
    }
});
