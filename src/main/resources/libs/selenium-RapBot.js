/* selenium-RapBot: run in the page by PatchForRap; window.RapBot.busy is true while a request of the page is pending. */
if (!window.RapBot) {
    window.RapBot = {busy: false, pending: 0};
    var send = XMLHttpRequest.prototype.send;
    XMLHttpRequest.prototype.send = function () {
        RapBot.pending++;
        RapBot.busy = true;
        this.addEventListener("loadend", function () {
            RapBot.pending--;
            RapBot.busy = RapBot.pending > 0;
        });
        return send.apply(this, arguments);
    };
}
