/* combies: combinations written in spec/combies/*.combi files, each a b-thread choosing their values (see combi).
 * A file holds the combination's name on its first line, then one line per field: "field: value, value, ...".
 * Blank lines and lines starting with # are skipped. */

const Combies = {
    register: function (text) {
        const lines = String(text).split("\n").map(function (l) { return l.trim(); })
            .filter(function (l) { return l !== "" && l.charAt(0) !== "#"; });
        const fields = {};
        lines.slice(1).forEach(function (line) {
            const at = line.indexOf(":");
            fields[line.substring(0, at).trim()] = line.substring(at + 1).split(",").map(function (v) { return v.trim(); });
        });
        bp.registerBThread("combi " + lines[0], function () {
            Combi.choose(lines[0], fields);
        });
    }
};
