/* constraints: restrictions on the events of a run. */

const Constraints = {
    /** The events named by any of the given names. */
    named: function (names) {
        return bp.EventSet("named " + names.join(" | "), function (e) {
            return names.indexOf(String(e.name)) > -1;
        });
    },
    /**
     * The named events never all happen in one run: once all but one did, the last one is blocked.
     * Usage: Constraints.never("size=S", "color=red");
     */
    never: function () {
        const names = Array.prototype.slice.call(arguments).map(String);
        bp.registerBThread("never " + names.join(" & "), function () {
            var left = names;
            while (left.length > 1) {
                var name = String(bp.sync({waitFor: Constraints.named(left)}).name);
                left = left.filter(function (n) { return n !== name; });
            }
            bp.sync({block: Constraints.named(left)});
        });
    }
};
