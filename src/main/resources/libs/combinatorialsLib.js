/* combi: combinations of field values. A combination is the events "<combi>::STRT", one "field=value" per field, "<combi>::DONE". */

const Combi = {
    event: function (combi, action, name, field, value) {
        const data = {lib: "COMBI", combi: String(combi), action: action};
        if (field !== undefined) {
            data.field = String(field);
            data.value = String(value);
        }
        return bp.Event(name, data);
    },
    /**
     * Chooses a value for each field, and returns the chosen values (call it in a b-thread).
     * Usage: var order = Combi.choose("order", {size: ["S", "M"], color: ["red", "blue"]}); // order.size, order.color
     */
    choose: function (combi, fields) {
        bp.sync({request: Combi.event(combi, "start", combi + "::STRT")});
        const chosen = {};
        for (var field in fields) {
            var options = fields[field].map(function (value) {
                return Combi.event(combi, "set", field + "=" + value, field, value);
            });
            chosen[field] = bp.sync({request: options}).data.value;
        }
        bp.sync({request: Combi.event(combi, "done", combi + "::DONE")});
        return chosen;
    }
};
