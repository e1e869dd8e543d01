/* textAssertion: the modifiers of text assertions (e.g. selenium's assertText). */

const TextAssertions = {
    Negate: Packages.torrotro.assertions.TextAssertion.Modifier.Negate,
    Regex: Packages.torrotro.assertions.TextAssertion.Modifier.Regex,
    Trim: Packages.torrotro.assertions.TextAssertion.Modifier.Trim,
    IgnoreWhiteSpace: Packages.torrotro.assertions.TextAssertion.Modifier.IgnoreWhiteSpace,
    IgnoreCase: Packages.torrotro.assertions.TextAssertion.Modifier.IgnoreCase,
    Contains: Packages.torrotro.assertions.TextAssertion.Modifier.Contains
};
