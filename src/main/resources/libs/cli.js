/* cli: local commands, carried out by CLIActuator. */

const CLI = {
    /**
     * An event running cmd (an array of words, in the project's folder; "|" pipes one command into the next;
     * words may hold {RTV-name} and {RND-name} placeholders). The command's exit code must be one of codes
     * (default [0]) and its output must match regex (default: anything); it is waited for up to waitMs (default 10000).
     */
    event: function (cmd, codes, regex, waitMs) {
        return new Packages.torrotro.libraries.cli.events.CLIEvent(cmd, codes || [0], regex || "", waitMs || 10000);
    },
    /** Runs cmd (see event). */
    run: function (cmd, codes, regex, waitMs) {
        return bp.sync({request: CLI.event(cmd, codes, regex, waitMs)});
    }
};
