/* textAssertion: the modifiers of text assertions (e.g. selenium's assertText). */

var TextAssertions = {
    Negate: Packages.torrotro.assertions.TextAssertion.Modifier.valueOf("Negate"),
    Regex: Packages.torrotro.assertions.TextAssertion.Modifier.valueOf("Regex"),
    Trim: Packages.torrotro.assertions.TextAssertion.Modifier.valueOf("Trim"),
    IgnoreWhiteSpace: Packages.torrotro.assertions.TextAssertion.Modifier.valueOf("IgnoreWhiteSpace"),
    IgnoreCase: Packages.torrotro.assertions.TextAssertion.Modifier.valueOf("IgnoreCase"),
    Contains: Packages.torrotro.assertions.TextAssertion.Modifier.valueOf("Contains")
};
