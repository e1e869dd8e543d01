/*
 * Opens a new remote browser session and registers it in SessionManager under the given key. The
 * stored xpath is used as the URL to load first. The browser comes from the constructor or,
 * failing that, from the run options. Per-browser options decide headless mode from SHOW_SESSIONS.
 * The driver is configured, navigated and optionally maximized before being registered, and it is
 * quit if any of those steps throws.
 */
package torrotro.libraries.selenium.events;

import java.net.MalformedURLException;
import java.net.URI;
import java.time.Duration;

import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.chromium.ChromiumOptions;
import org.openqa.selenium.edge.EdgeOptions;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.remote.AbstractDriverOptions;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.safari.SafariOptions;

import torrotro.Main;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.configs.SeleniumBrowserTypes;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationRecord;

public class StartSession extends SeleniumEvent {
    private static final long serialVersionUID = 237637230063549554L;

    private SeleniumBrowserTypes browser = null;

    private StartSession() {
        super("");
    }

    /**
     * Screenshots are disabled. The strings "undefined" and "null" are treated as no browser. Any
     * other name must match a SeleniumBrowserTypes constant exactly, or valueOf throws
     * IllegalArgumentException here.
     */
    public StartSession(String session, String aBrowserType, String xpath) {
        super("StartSession [session=" + session + " xpath=" + xpath + "]", session, xpath, false);

        if ("undefined".equals(aBrowserType) || "null".equals(aBrowserType)) {
            aBrowserType = null;
        }

        this.browser = aBrowserType == null
                ? null
                : SeleniumBrowserTypes.valueOf(aBrowserType);
    }

    public SeleniumBrowserTypes getBrowser() {
        return browser;
    }

    @Override
    public ActuationRecord execute(RunOptions runOptions) {
        // A key that is already registered yields an error record before any remote driver is
        // created.
        if (SessionManager.checkIfDriverExists(session)) {
            return ActuationRecord.error(new RuntimeException("Session key '" + session + "' already exists"));
        }

        if (browser == null) {
            // The fallback is written into the field, so the same event keeps this browser if it
            // is executed again.
            browser = runOptions.get(Config.Keys.SELENIUM_BROWSER, SeleniumBrowserTypes.class);
        }

        try {
            // When SHOW_SESSIONS is absent it counts as false, which makes Chromium and Firefox
            // run headless.
            boolean showSession =
                    runOptions.getOptional(Config.Keys.SHOW_SESSIONS, Boolean.class).orElse(Boolean.FALSE);

            AbstractDriverOptions<?> options;
            switch (browser) {
                case chrome:
                case edge:
                    // Chrome and Edge share the Chromium options API and differ only in the
                    // concrete options class.
                    ChromiumOptions<? extends ChromiumOptions<?>> chromiumOptions;
                    if (browser == SeleniumBrowserTypes.chrome) {
                        chromiumOptions = new ChromeOptions();
                    }
                    else {
                        chromiumOptions = new EdgeOptions();
                    }
                    if (!showSession) {
                        chromiumOptions.setHeadless(true);
                        chromiumOptions.addArguments("--no-sandbox");
                        chromiumOptions.addArguments("--disable-gpu");
                    }

                    options = chromiumOptions;
                    break;
                case firefox:
                    FirefoxOptions firefoxOptions = new FirefoxOptions();
                    if (!showSession) {
                        firefoxOptions.setHeadless(true);
                    }

                    options = firefoxOptions;
                    break;
                case safari:
                    SafariOptions safariOptions = new SafariOptions();
                    // Safari gets no headless setting. A hidden-session request only produces a
                    // log line.
                    if (!showSession) {
                        // Safari does not support headless mode, so it stays in regular mode
                        Main.log.info("Safari does not support headless mode, switching to regular mode.");
                    }


                    options = safariOptions;
                    break;

                default:
                    // The browser is not supported, so an error record is returned and no driver
                    // is created.
                    return ActuationRecord.error(new RuntimeException("Browser type '" + browser + "' is not supported"));
            }

            // An invalid server string throws from URI.create or toURL. Only MalformedURLException
            // becomes an error record below, while an IllegalArgumentException propagates.
            RemoteWebDriver driver = new RemoteWebDriver(
                    URI.create(runOptions.get(Config.Keys.SELENIUM_SERVER, String.class)).toURL(),
                    options);
            // Without SELENIUM_IMPLICIT_WAIT, each element lookup on this driver may wait up to
            // 5000 ms.
            Duration implicitWaitDuration = Duration.ofMillis(
                    runOptions.getOptional(Config.Keys.SELENIUM_IMPLICIT_WAIT, Integer.class)
                            .orElse(5000));
            // Quitting on failure ends the remote browser the constructor started, and the
            // exception is then rethrown.
            try {
                driver.manage()
                        .timeouts()
                        .implicitlyWait(implicitWaitDuration);
                driver.get(xpath);

                // Maximize the window unless the option is set to false
                if (runOptions.getOptional(Config.Keys.MAX_WINDOWS, Boolean.class).orElse(Boolean.TRUE)) {
                    driver.manage()
                            .window()
                            .maximize();
                }
            } catch (RuntimeException e) {
                driver.quit();
                throw e;
            }

            // Registration happens only after setup succeeded, so a failed start leaves no entry
            // under the key.
            SessionManager.setDriver(session, driver);
        } catch (MalformedURLException e) {
            return ActuationRecord.error(new RuntimeException(
                    String.format("Malformed URL '%s'", runOptions.get(Config.Keys.SELENIUM_SERVER, String.class))));
        }
        return ActuationRecord.ok();
    }
}
