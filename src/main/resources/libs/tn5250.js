/* TN5250: drives a terminal (tn5250.server, --tn5250 URL); Tn5250Actuator carries the events out. */

const TN5250 = {
    event: function (verb, value) {
        return bp.Event("TN5250." + verb + "(" + value + ")", {lib: "TN5250", verb: verb, value: String(value)});
    },
    /** Types text into the field at the cursor. */
    type: function (text) {
        return bp.sync({request: TN5250.event("type", text)});
    },
    /** Presses a key, e.g. "Enter", "Tab", "F3". */
    key: function (keyName) {
        return bp.sync({request: TN5250.event("key", keyName)});
    },
    /** Fails unless the screen contains the text. */
    assertText: function (text) {
        return bp.sync({request: TN5250.event("assertText", text)});
    }
};
