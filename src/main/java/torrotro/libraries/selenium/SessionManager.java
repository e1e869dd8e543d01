/*
 * Keeps the open browser drivers in one static map keyed by session name, shared by the actuator
 * and every event. Events register drivers with setDriver and fetch them with getDriver. Drivers
 * are removed one at a time or all at once with closeAll.
 */
package torrotro.libraries.selenium;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.Main;

public class SessionManager {
  /**
   * A ConcurrentHashMap rejects null keys, so session names passed to any method here must be
   * non-null.
   */
  private static final Map<String, RemoteWebDriver> DRIVERS = new ConcurrentHashMap<>();

  public static boolean checkIfDriverExists(String session) {
      return DRIVERS.containsKey(session);
  }

  public static RemoteWebDriver getDriver(String session) {
    RemoteWebDriver remoteWebDriver = DRIVERS.get(session);
    if (remoteWebDriver == null) {
        throw new RuntimeException(String.format("Session %s does not exist", session));
    }
    return remoteWebDriver;
  }

  public static void closeSession(String session) {
      RemoteWebDriver remoteWebDriver = DRIVERS.get(session);
      if (remoteWebDriver == null) {
          throw new RuntimeException(String.format("Cannot close session %s since it does not exist", session));
      }
      // Quit driver and remove from session manager
      remoteWebDriver.quit();
      // The entry is removed only after quit returns; if quit throws, the driver stays in the map.
      DRIVERS.remove(session);
  }

  public static void quitSession(String session) {
    RemoteWebDriver remoteWebDriver = DRIVERS.get(session);
    if (remoteWebDriver == null) {
        throw new RuntimeException(String.format("Cannot quit session %s since it does not exist", session));
    }
    remoteWebDriver.quit();
    DRIVERS.remove(session);
  }
  public static void closeAll() {
    // Quits from a snapshot and then clears the live map, so drivers whose quit failed are dropped
    // as well.
    Map<String, RemoteWebDriver> copyDrivers = new HashMap<>(DRIVERS);
    for (String s: copyDrivers.keySet()) {
      try {
        copyDrivers.get(s).quit();
      } catch (WebDriverException e) {
        Main.log.warn(String.format("Could not quit session %s: %s", s, e.getMessage()));
      }
    }
    DRIVERS.clear();
  }

  public static void setDriver(String session, RemoteWebDriver driver) {
    // A driver already stored under the same name is replaced without being quit.
    DRIVERS.put(session, driver);
  }

}
