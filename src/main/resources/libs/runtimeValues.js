/* RuntimeValues: store values read from the system under test at run time, and compare them. */

const RuntimeValues = {
    /** Stores the value that url (protocol:address, e.g. "xml:file.xml#/a/b") points at, as variableName. */
    store: function (url, variableName) {
        return bp.sync({request: new Packages.torrotro.libraries.runtimevalues.events.StoreEvent(url, variableName)});
    },
    /** Asserts that the values stored as v1 and v2 are equal (store a literal with the echo: protocol). */
    assertEq: function (v1, v2) {
        return bp.sync({request: new Packages.torrotro.libraries.runtimevalues.events.AssertEq(String(v1), String(v2))});
    },
    /** Asserts that the value stored as v1 is less than or equal to the one stored as v2. */
    assertLe: function (v1, v2) {
        return bp.sync({request: new Packages.torrotro.libraries.runtimevalues.events.AssertLe(String(v1), String(v2))});
    },
    /** Asserts that the value stored as v1 is less than the one stored as v2. */
    assertLt: function (v1, v2) {
        return bp.sync({request: new Packages.torrotro.libraries.runtimevalues.events.AssertLt(String(v1), String(v2))});
    }
};
