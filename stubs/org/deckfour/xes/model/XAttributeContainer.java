// A small replacement for OpenXES (org.deckfour.xes), written from the calls torrotro.runsourceio.XesEncoder makes.
package org.deckfour.xes.model;

public interface XAttributeContainer extends XAttribute {}
