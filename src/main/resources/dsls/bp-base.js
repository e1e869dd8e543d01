/* bp-base: loaded first into every b-program. */

/**
 * Chooses one of the given values: each value is offered as an event, and the selected one is returned.
 * Usage: var size = select("size").from("S", "M", "L");
 */
function select(name) {
    return {
        from: function () {
            const options = Array.prototype.slice.call(arguments).map(function (value) {
                return Packages.torrotro.dsls.BpBaseHelper.isEvent(value) ? value
                    : bp.Event(name + ": " + value, {lib: "bp-base", type: "selection", name: name, value: value});
            });
            const selected = bp.sync({request: options});
            return (selected.data && selected.data.lib === "bp-base") ? selected.data.value : selected;
        }
    };
}

/**
 * Runs the given functions in parallel b-threads, and returns when all of them are done.
 */
function inParallel() {
    const id = bp.thread.name;
    const functions = Array.prototype.slice.call(arguments);
    const ends = functions.map(function (f, i) {
        const end = bp.Event("inParallel-end " + id + " #" + i, {lib: "bp-base", type: "inParallel-end", name: id, value: i});
        bp.registerBThread(id + " #" + i, function () {
            f();
            bp.sync({request: end});
        });
        return end;
    });
    var left = ends;
    while (left.length > 0) {
        var done = bp.sync({waitFor: left});
        left = left.filter(function (end) { return !end.equals(done); });
    }
}
