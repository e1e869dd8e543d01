/*
 * Receives combinations: start once, then write each, then done.
 */
package torrotro.combinatorials.listing;

public interface CombinationWriter {

    public void start();
    public void write(Combination cmb);
    public void done();
}
