/*
 * Stand-in for the mail filter server that loads the plugins: it plays the
 * host's part for one plugin and one message file, and no more.
 *
 * java -cp "target/classes:target/lib/*" examples/PluginHost.java PLUGIN-CLASS MESSAGE-FILE
 */
import java.io.File;
import java.io.FileInputStream;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import zenvizo.jms.MailMessage;
import zenvizo.spamwars.MailPlugin;
import zenvizo.spamwars.RulesPlugin;

public class PluginHost {

    public static void main(String[] args) throws Exception {
	// The class needs a public no-argument constructor.
	Object plugin = Class.forName(args[0]).getDeclaredConstructor().newInstance();
	File file = new File(args[1]);
	// Mail plugins change the file and return nothing. Any class that is neither plugin type fails
	// at the cast to RulesPlugin.
	if (plugin instanceof MailPlugin) {
	    MailPlugin mailPlugin = (MailPlugin) plugin;
	    mailPlugin.process(file, System.getProperties());
	    System.out.println(mailPlugin.getName()+" processed "+file);
	} else {
	    RulesPlugin rulesPlugin = (RulesPlugin) plugin;
	    MimeMessage msg = new MimeMessage(Session.getInstance(System.getProperties()),
						new FileInputStream(file));
	    int status = rulesPlugin.getMailStatus(MailMessage.readEnveloppe(msg));
	    // status must be 0, 1 or 2, the indexes of statusText.
	    System.out.println(rulesPlugin.getName()+": "+RulesPlugin.statusText[status]);
	}
    }
}
