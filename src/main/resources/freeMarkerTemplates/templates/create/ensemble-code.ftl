/*
 * Ranks a test suite (an array of runs, each an array of events) for the ensemble command:
 * the higher, the better. This one counts the distinct events the suite covers.
 */
function rankingFunction(ensemble) {
    const seen = new Set();
    for (let i = 0; i < ensemble.length; i++) {
        for (let j = 0; j < ensemble[i].length; j++) {
            seen.add(String(ensemble[i][j].name));
        }
    }
    return seen.size;
}
