/*
 * Four browser names declared as lowercase enum constants, with no other members.
 */
package torrotro.configs;

public enum SeleniumBrowserTypes {

    chrome, firefox, edge, safari

}
