/* storylines: loaded for files named *story.js or *plotlines.js. */

/**
 * A story line: a b-thread whose actions are framed by a start and an end event.
 */
function story(name, body) {
    bp.registerBThread(name, function () {
        bp.sync({request: bp.Event("StartSession " + name, {lib: "story-lines", name: name, highLevel: true})});
        body();
        bp.sync({request: bp.Event("EndOfAction " + name, {lib: "story-lines", name: name, highLevel: true})});
    });
}

/**
 * A single low-level action of a story line.
 */
function action(name) {
    return bp.sync({request: bp.Event(name, {lib: "story-lines", name: name, highLevel: false})});
}
