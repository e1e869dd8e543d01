# ${projectName}

A provengo project, created by ${username} on ${date}.

Folders:
* `config/provengo.yml` - the project's settings.
* `spec/js` - the model: JavaScript b-threads.
* `meta-spec` - code for `ensemble` (ranking function), `gen-scripts` (script writer) and `gen-book` (test book writer).
* `lib` - JavaScript helpers, loaded before the model.
* `data` - data the model uses.

Try:

    provengo analyze ${path}
    provengo run ${path}
