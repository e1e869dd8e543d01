/*
 * Pauses the executing thread for a set number of milliseconds without touching any browser. The
 * session is recorded only in the event name and for equality. An interruption is returned as an
 * error record rather than thrown.
 */
package torrotro.libraries.selenium.events;

import java.util.concurrent.TimeUnit;

import torrotro.configs.RunOptions;
import torrotro.reports.ActuationRecord;

public class Sleep extends SeleniumEvent {
    private static final long serialVersionUID = 4813372300635223314L;

    private int milliseconds;

    private Sleep() {
        super("");
    }

    public int getMilliseconds() {
        return milliseconds;
    }

    public void setMilliseconds(int milliseconds) {
        this.milliseconds = milliseconds;
    }

    public Sleep(String session, int milliseconds) {
        super("Sleep [session=" + session + " milliseconds=" + milliseconds + "]");
        this.session = session;
        this.milliseconds = milliseconds;
    }

    @Override
    public ActuationRecord execute(RunOptions runOptions) {
        try {
            // TimeUnit.sleep returns at once for zero or negative values, so those act as a no-op.
            TimeUnit.MILLISECONDS.sleep(milliseconds);
        } catch (InterruptedException e1) {

            // An interrupt ends the pause early and is reported through the record instead of
            // propagating.
            return ActuationRecord.error(e1);
        }
        return ActuationRecord.ok();
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 53 * hash + milliseconds;
        // For example, 500 ms gives 53*7 + 500 = 871, which is then multiplied by the base hash.
        return hash * super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Sleep other = (Sleep) obj;
        return this.milliseconds == other.milliseconds && super.equals(obj);
    }
}
