/*
 * Holds one shared log4j logger named "framework", created when the class loads.
 */
package df.basic;

public class Logger {

    private static org.apache.log4j.Logger log = null;

    static {
        log = org.apache.log4j.Logger.getLogger("framework");
    }

    public static org.apache.log4j.Logger getLogger() {
        return log;
    }

}
