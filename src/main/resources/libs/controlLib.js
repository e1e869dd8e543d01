/* ctrl: control events of a run (sleep, pause, marker), carried out by ControlActuator. */

const Ctrl = {
    event: function (verb, value) {
        return bp.Event("Ctrl." + verb + "(" + (value === undefined ? "" : value) + ")", {lib: "Ctrl", verb: verb, value: value});
    },
    /** Waits for the given number of milliseconds. */
    sleep: function (milliseconds) {
        return bp.sync({request: Ctrl.event("sleep", milliseconds)});
    },
    /** Pauses the run until the user presses enter (skipped in batch mode). */
    pause: function () {
        return bp.sync({request: Ctrl.event("pause")});
    },
    /** Marks a point in the run's log. */
    marker: function (value) {
        return bp.sync({request: Ctrl.event("marker", value)});
    }
};
