/*
 * gen-book: hands each event of the played-back trace to the model's TEST_BOOK,
 * until TEST_BOOK_END_EVENT.
 */
bp.registerBThread("test-book-connect", function () {
    let e = bp.sync({waitFor: bp.all});
    while (!e.equals(TEST_BOOK_END_EVENT)) {
        TEST_BOOK(e);
        e = bp.sync({waitFor: bp.all});
    }
});
