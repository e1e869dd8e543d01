/* selenium: drives web browsers through a selenium server (option selenium.server), carried out by SeleniumActuator.
 * Use: const s = new SeleniumSession("user"); s.start("http://..."); s.writeText("//input", "hi"); s.close(); */

const SeleniumEvents = Packages.torrotro.libraries.selenium.events;

function SeleniumSession(name) {
    this.name = String(name);
}

SeleniumSession.prototype = {
    request: function (event) { return bp.sync({request: event}); },
    /** Opens a browser at url; browserType (chrome, firefox, edge, safari) defaults to option selenium.browser. */
    start: function (url, browserType) { return this.request(new SeleniumEvents.StartSession(this.name, String(browserType), url)); },
    close: function () { return this.request(new SeleniumEvents.CloseSession(this.name)); },
    quit: function () { return this.request(new SeleniumEvents.QuitSession(this.name)); },
    click: function (xpath) { return this.request(new SeleniumEvents.Click(this.name, xpath)); },
    doubleClick: function (xpath) { return this.request(new SeleniumEvents.DoubleClick(this.name, xpath)); },
    contextClick: function (xpath) { return this.request(new SeleniumEvents.ContextClick(this.name, xpath)); },
    moveToElement: function (xpath) { return this.request(new SeleniumEvents.MoveToElement(this.name, xpath)); },
    clear: function (xpath) { return this.request(new SeleniumEvents.Clear(this.name, xpath)); },
    writeText: function (xpath, text) { return this.request(new SeleniumEvents.WriteText(this.name, xpath, String(text))); },
    selectByValue: function (xpath, value) { return this.request(new SeleniumEvents.SelectByValue(this.name, xpath, String(value))); },
    selectByVisibleText: function (xpath, text) { return this.request(new SeleniumEvents.SelectByVisibleText(this.name, xpath, String(text))); },
    pressShiftTab: function (xpath) { return this.request(new SeleniumEvents.PressShiftTabKey(this.name, xpath)); },
    putPropertyInDom: function (xpath, property) { return this.request(new SeleniumEvents.PutPropertyInDom(this.name, xpath, property)); },
    /** files: a path (relative to the project) or an array of paths. */
    uploadFile: function (xpath, files) { return this.request(new SeleniumEvents.FileUpload(this.name, xpath, [].concat(files).map(String))); },
    back: function () { return this.request(new SeleniumEvents.Back(this.name)); },
    forward: function () { return this.request(new SeleniumEvents.Forward(this.name)); },
    refresh: function () { return this.request(new SeleniumEvents.Refresh(this.name)); },
    /** type: TOP, BOTTOM, TO_ELEMENT, BY_AMOUNT or FROM_ORIGIN (whose xpath may be "viewport"). */
    scroll: function (type, xpath, deltaX, deltaY, offsetX, offsetY) {
        return this.request(new SeleniumEvents.Scroll(this.name, SeleniumEvents.Scroll.Type.valueOf(type), xpath || null,
            deltaX || 0, deltaY || 0, offsetX || 0, offsetY || 0));
    },
    scrollToBottom: function (xpath) { return this.request(new SeleniumEvents.ScrollToBottom(this.name, xpath || null)); },
    /** Switches to the frame at xpath, or back to the page with "Main Frame". */
    switchFrame: function (xpath) { return this.request(new SeleniumEvents.SwitchFrame(this.name, xpath)); },
    switchTab: function (index) { return this.request(new SeleniumEvents.SwitchTab(this.name, String(index))); },
    /** action: "ACCEPT" or "DISMISS"; promptText (optional) is typed before accepting. */
    handleAlert: function (action, timeoutMillis, promptText) {
        const a = SeleniumEvents.HandleAlert.AlertAction.valueOf(action);
        return this.request(promptText === undefined ? new SeleniumEvents.HandleAlert(this.name, a, timeoutMillis)
            : new SeleniumEvents.HandleAlert(this.name, a, timeoutMillis, String(promptText)));
    },
    waitForClickability: function (xpath, timeoutMillis) {
        return this.request(new SeleniumEvents.WaitForClickability(this.name, xpath, timeoutMillis === undefined ? null : timeoutMillis));
    },
    sleep: function (milliseconds) { return this.request(new SeleniumEvents.Sleep(this.name, milliseconds)); },
    /** Asserts the text (or value) of the element at xpath; modifiers: an array of TextAssertions values. */
    assertText: function (xpath, expected, modifiers) {
        return this.request(new SeleniumEvents.AssertText(this.name, xpath, String(expected), modifiers || []));
    },
    assertNotEditable: function (xpath) { return this.request(new SeleniumEvents.AssertNotEditable(this.name, xpath)); },
    screenshot: function () { return this.request(new SeleniumEvents.TakeScreenshot(this.name)); },
    patchForRap: function () { return this.request(new SeleniumEvents.PatchForRap(this.name)); }
};
