/* stateory: loaded for files named *states.js or *stateory.js. */

/**
 * A state machine, run by its own b-thread.
 * transitions maps each state to an object that maps event names to the next state.
 * A state with no outgoing transitions ends the machine.
 */
function stateMachine(name, initialState, transitions) {
    bp.registerBThread(name, function () {
        let state = initialState;
        while (transitions[state] && Object.keys(transitions[state]).length > 0) {
            var options = Object.keys(transitions[state]).map(function (eventName) {
                return bp.Event(eventName);
            });
            state = transitions[state][bp.sync({request: options}).name];
        }
    });
}
