/*
 * A small model: a greeting, and the choice of whom to greet.
 */
bp.registerBThread("hello world", function () {
    bp.sync({request: bp.Event("Hello")});
    const whom = select("whom").from("World", "Provengo");
    bp.sync({request: bp.Event("Greeted " + whom)});
});
