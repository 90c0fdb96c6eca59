package zenvizo.spamwars;

import java.io.File;
import java.util.Properties;

/**
 * A plugin that the mail filter server calls on each incoming message file;
 * it may change the file in place.
 */
public interface MailPlugin {

    public String getName();

    /**
     * The host passes its system properties as messageProperties.
     */
    public void process(File rfc822file, Properties messageProperties) throws SecurityException;
}
