/* rest: calls to HTTP services, carried out by RESTActuator. */

const REST = {
    /**
     * An event calling url with method. spec may hold: header and parameters ({name: value or [values]}),
     * body (a string), expectedReturnCodes (default [200]), runtimeVarStoreInstructions ({name: regex whose
     * first group, found in the response, is stored as {RTV-name}}) or runtimeVarStoreFunction (response ->
     * {name: value}), validateResponseFunction ((response, runtimeVarStoreInstructions) -> false fails the call).
     * url, method, header and parameter values and body may hold {RTV-name} and {RND-name} placeholders.
     */
    event: function (method, url, spec) {
        spec = spec || {};
        return bp.Event("REST " + method + " " + url, {
            lib: "REST", url: url, method: method,
            header: spec.header || {}, parameters: spec.parameters || {}, body: spec.body || "",
            expectedReturnCodes: spec.expectedReturnCodes || [200],
            runtimeVarStoreInstructions: spec.runtimeVarStoreFunction ? undefined : (spec.runtimeVarStoreInstructions || {}),
            runtimeVarStoreFunction: spec.runtimeVarStoreFunction,
            validateResponseFunction: spec.validateResponseFunction
        });
    },
    /** Calls url with method (see event). */
    call: function (method, url, spec) {
        return bp.sync({request: REST.event(method, url, spec)});
    }
};
