/*
 * Matches events by exact, case-sensitive name, ignoring their data; sets with the same name are
 * equal and hash alike, so they can be compared or used as map keys.
 */
package torrotro.bprogram.eventsets;

import java.util.Objects;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.eventsets.EventSet;

/**
 * An event set containing every event with a given name.
 */
public class AnyNamed implements EventSet {

    private final String name;

    public AnyNamed(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean contains(BEvent event) {
        // An event whose name is null is simply not contained, but a set built with a null name
        // throws NullPointerException here.
        return name.equals(event.getName());
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof AnyNamed) && name.equals(((AnyNamed) other).name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }

    @Override
    public String toString() {
        return "[AnyNamed " + name + "]";
    }
}
