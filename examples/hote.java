// Stand-in for the browser or applet viewer: plays the host of the applet histokhi2n, whose
// parameters are given as name=value arguments. Run against the built classes:
//   java -cp target/classes examples/hote.java max=30 nclasses=6 nvaleurs=300 nch=5
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Properties;

@SuppressWarnings("removal")
public class hote implements AppletStub
{
	Properties parametres = new Properties();

	public boolean isActive() { return (true); }
	public URL getDocumentBase() { return (null); }
	public URL getCodeBase() { return (null); }
	public AppletContext getAppletContext() { return (null); }
	public void appletResize(int largeur, int hauteur) {}

	// null pour un parametre absent
	public String getParameter(String nom)
	{
		return (parametres.getProperty(nom));
	}

	public static void main(String[] argv)
	{
		hote stub = new hote();
		for (String arg : argv)
		{
			int i = arg.indexOf('=');
			if (i > 0) stub.parametres.setProperty(arg.substring(0,i),arg.substring(i+1));
		}
		histokhi2n applet = new histokhi2n();
		applet.setStub(stub);
		applet.init();
		applet.start();
		Frame f = new Frame(applet.getAppletInfo());
		f.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent ev)
			{
				applet.stop();
				applet.destroy();
				System.exit(0);
			}
		});
		f.add(applet);
		f.setSize(500,400);
		f.setVisible(true);
	}
}
