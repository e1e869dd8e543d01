/*
 * Carries out Selenium events chosen by a behavioral program and turns each outcome into an
 * actuation record. The constructor reads an optional per-action delay from the run options.
 * actuate sleeps for that delay, runs the event against its browser session, and attaches the
 * event's own picture when it supplies one. Driver failures are not thrown. They are folded into
 * the record, with a capture of the screen when the session's driver still exists and no alert is
 * open. Drivers live in SessionManager's shared map, which clean empties at the end.
 */
package torrotro.libraries.selenium;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

import org.openqa.selenium.NoAlertPresentException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.SessionNotCreatedException;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.Main;
import torrotro.bprogram.Actuator;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.events.SeleniumEvent;
import torrotro.libraries.selenium.events.StartSession;
import torrotro.reports.ActuationRecord;
import torrotro.reports.ActuationResult;
import torrotro.reports.LoggerArtifact;

public class SeleniumActuator implements Actuator {
    private final RunOptions config;
    /**
     * Empty when ACTION_DELAY is not configured; otherwise the wait is applied before every event
     * except StartSession.
     */
    private final Optional<Duration> defaultDelay;

    public SeleniumActuator(RunOptions config) {
        this.config = config;
        if (config.getOptional(Config.Keys.ACTION_DELAY, Integer.class).isPresent()) {
            Integer delayInMs = config.getOptional(Config.Keys.ACTION_DELAY, Integer.class).get();
            // With the %,d pattern a configured delay of 1500 is logged as 1,500 milliseconds.
            Main.log.fine(String.format("Adding implicit wait of %,d milliseconds before each Selenium action", delayInMs));
            defaultDelay = Optional.of(Duration.of(delayInMs, ChronoUnit.MILLIS));
        } else {
            defaultDelay = Optional.empty();
        }
    }

    /**
     * Events that are not SeleniumEvents are not executed here and yield an empty result.
     */
    @Override
    public Optional<ActuationRecord> actuate(BProgram bp, BEvent e) {
        if (e instanceof SeleniumEvent) {
            SeleniumEvent event = (SeleniumEvent) e;
            try {
                // If there's a default delay configuration, wait before performing actions.
                // Session creation is exempt.
                defaultDelay.ifPresent(d -> {
                    if ( ! (event instanceof StartSession) ) {
                        try {
                            Thread.sleep(d.toMillis());
                        } catch (InterruptedException ex) {
                            // The interrupt flag is restored and the interruption logged, but the
                            // event still runs afterwards.
                            Thread.currentThread().interrupt();
                            Main.log.error("Interrupted while waiting for Selenium delay").logError(ex);
                        }
                    }
                });
                ActuationRecord record = event.execute(config);
                // The picture is added to the record the event returned, labelled with the event's
                // name.
                event.takePicture().ifPresent(image -> record.add(new LoggerArtifact("After " + event.getName(), image, "image/png")));
                return Optional.of(record);
            } catch (SessionNotCreatedException sessionNotCreatedException) {
                String failedMessage = sessionNotCreatedException.getRawMessage();
                ActuationRecord actuationRecord = new ActuationRecord(ActuationResult.error(sessionNotCreatedException, failedMessage));
                return Optional.of(actuationRecord);
            } catch (WebDriverException wde) {
                ActuationRecord actuationRecord;
                // A visibility-wait timeout counts as a test failure, not an execution error;
                // every other driver exception becomes an error naming the event.
                if (wde.getMessage().contains("waiting for visibility of element")) {
                    actuationRecord = new ActuationRecord(ActuationResult.fail(wde.getMessage()));
                } else {
                    actuationRecord = new ActuationRecord(ActuationResult.error(wde,
                      String.format("Failed to execute %s , because: %s", e, wde.getMessage())));
                }

                // The session may never have been created or may already be removed, and getDriver
                // would throw in that case, so the lookup is guarded.
                if (SessionManager.checkIfDriverExists(event.getSession())) {
                    RemoteWebDriver driver = SessionManager.getDriver(event.getSession());
                    // A screenshot can't be taken while an alert is open
                    if (!switchToDialogIfPresent(driver)) {
                        byte[] res = driver.getScreenshotAs(OutputType.BYTES);
                        actuationRecord.add(new LoggerArtifact("Screen while the error occured", res, "image/png"));
                    }
                }
                return Optional.of(actuationRecord);
            }
        }

        // Unknown event type
        return Optional.empty();
    }

    /**
     * Returns true and leaves the driver focused on the alert when one is open; returns false when
     * switching fails with NoAlertPresentException.
     */
    public static boolean switchToDialogIfPresent(RemoteWebDriver driver) {
        try {
            driver.switchTo().alert();
            return true;
        } catch (NoAlertPresentException Ex) {
            return false;
        }
    }
    /**
     * Quits every session in SessionManager, not only those this actuator ran events on, because
     * the driver map is static.
     */
    @Override
    public void clean() {
        SessionManager.closeAll();
    }
}
