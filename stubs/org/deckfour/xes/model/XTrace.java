// A small replacement for OpenXES (org.deckfour.xes), written from the calls torrotro.runsourceio.XesEncoder makes.
package org.deckfour.xes.model;

import java.util.List;

public interface XTrace extends XAttributable, List<XEvent> {}
