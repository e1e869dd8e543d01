/*
 * Writes a test script for a run, for the gen-scripts command.
 * run: the run's events; script: the script builder (append, prepend, getName, setName).
 */
function generateScript(run, script) {
    script.append("// Test " + script.getScriptNumber());
    for (let i = 0; i < run.size(); i++) {
        script.append("// " + run.get(i).name);
    }
}
