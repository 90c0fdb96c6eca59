package zenvizo.spamwars;

import zenvizo.jms.MailMessage;

/**
 * A plugin that pronounces a status on a message: 0 no decision, 1 sender
 * accepted, 2 refused.
 */
public interface RulesPlugin {

    /** the name of each status, indexed by the status that getMailStatus returns */
    public static final String[] statusText = { "unknown", "white", "black" };

    public String getName();

    public String getDescription();

    public String getConfigPage();

    /**
     * Must return 0, 1 or 2, since callers index statusText with it.
     */
    public int getMailStatus(MailMessage mail);
}
