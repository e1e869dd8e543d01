/*
 * Data the model uses.
 */
const data = {};
