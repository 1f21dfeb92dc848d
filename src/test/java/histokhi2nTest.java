/*
 * Drives the histokhi2n applet through a real window in JUnit tests: each window test opens the
 * applet, either through its own main or through the hote host with name=value parameters, finds
 * the showing frame by title, and waits until the canvas and table are repainted. It then types
 * into the text fields, presses buttons on the event thread, and checks the table text, the drawn
 * image and the simulated data. The distribution functions and the donnees class are also tested
 * directly, with no window.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

// Needs a display: run under xvfb-run where there is none.
public class histokhi2nTest
{
	/**
	 * Set by trouver so that fermer can dispose the window even when a test fails. JUnit builds a
	 * fresh instance for each test, so this is null in tests that open no window.
	 */
	Frame f;

	@After
	public void fermer()
	{
		if (f != null) f.dispose();
	}

	private histokhi2n ouvrir() throws Exception
	{
		// main gets no arguments, and the frame is then looked up by its title, so main must show
		// the frame before it returns.
		histokhi2n.main(new String[0]);
		return (trouver("histokhi2n"));
	}

	private histokhi2n trouver(String titre) throws Exception
	{
		// If no showing frame has the title, f keeps its old value, and the cast below fails on
		// null.
		for (Frame g : Frame.getFrames())
			if (g.isShowing() && g.getTitle().equals(titre)) f = g;
		return (attendre((histokhi2n)f.getComponent(0)));
	}

	// Waits until the canvas and the table have been painted.
	private histokhi2n attendre(histokhi2n app) throws Exception
	{
		// Polls at most 250 times, 20 ms apart (about 5 s). Each empty invokeAndWait flushes the
		// event queue, so pending repaints run before the flags are read again.
		for (int i=0; i<250 && (app.D.img == null || app.D.retrace || app.T.retrace); i++)
		{
			Thread.sleep(20);
			EventQueue.invokeAndWait(() -> {});
		}
		// Fails here rather than hanging when a flag is still set after the limit.
		assertTrue("painted", !app.D.retrace && !app.T.retrace);
		EventQueue.invokeAndWait(() -> {});  // the paint under way ends
		return (app);
	}

	private void presser(histokhi2n app, Button b) throws Exception
	{
		// Sent on the event thread as a real click would be. invokeAndWait returns only after the
		// listener has run.
		EventQueue.invokeAndWait(() ->
			b.dispatchEvent(new ActionEvent(b,ActionEvent.ACTION_PERFORMED,b.getLabel())));
		attendre(app);
	}

	private String[] lignes(histokhi2n app)
	{
		// Row 0 holds the tab-separated class labels and row 1 the counts.
		return (app.T.ta.getText().split("\n"));
	}

	private int compter(double[] valeurs, double bas, double haut)
	{
		int n = 0;
		// Half-open interval, matching the [bas;haut[ labels.
		for (double v : valeurs) if ((v >= bas) && (v < haut)) n++;
		return (n);
	}

	// Job 1
	@Test
	public void demarrer() throws Exception
	{
		histokhi2n app = ouvrir();
		assertEquals(500,f.getWidth());
		assertEquals(400,f.getHeight());
		BorderLayout l = (BorderLayout)app.getLayout();
		assertSame(app.C,l.getLayoutComponent(BorderLayout.NORTH));
		assertSame(app.D,l.getLayoutComponent(BorderLayout.CENTER));
		assertSame(app.T,l.getLayoutComponent(BorderLayout.SOUTH));
		assertEquals(100,app.D.don.valeurs.length);
		String[] classes = lignes(app)[0].split("\t");
		assertEquals(10,classes.length);
		// The default is 10 classes of width 5 up to 50.
		assertEquals("[0.0;5.0[",classes[0]);
		assertEquals("[45.0;50.0[",classes[9]);
		assertTrue(Arrays.stream(f.getWindowListeners()).anyMatch(e -> e instanceof histokhi2n.fermer));
	}

	// Job 2: the same values, counted again into the new classes
	@Test
	public void ok() throws Exception
	{
		histokhi2n app = ouvrir();
		double[] valeurs = app.D.don.valeurs;
		app.C.tnclasses.setText("4");
		app.C.tmax.setText("20");
		presser(app,app.C.ok);
		// ok recounts the same array; it does not draw new values.
		assertSame(valeurs,app.D.don.valeurs);
		String[] l = lignes(app);
		assertEquals("[0.0;5.0[\t[5.0;10.0[\t[10.0;15.0[\t[15.0;20.0[\t",l[0]);
		String[] nombres = l[1].split("\t");
		// For i=2 this is the count of values in [10;15[.
		for (int i=0; i<4; i++)
			assertEquals(Integer.toString(compter(valeurs,5*i,5*i+5)),nombres[i]);
	}

	// Job 3
	@Test
	public void nouvelleSimulation() throws Exception
	{
		histokhi2n app = ouvrir();
		double[] valeurs = app.D.don.valeurs;
		app.C.tnvaleurs.setText("40");
		app.C.tnval.setText("20");
		app.C.tnch.setText("4");
		app.C.tnmin.setText("-1");
		app.C.tnmax.setText("1.5");
		app.C.tnclasses.setText("5");
		presser(app,app.C.nv);
		histokhi2n.donnees don = app.D.don;
		// nv draws a new array.
		assertNotSame(valeurs,don.valeurs);
		assertEquals(40,don.valeurs.length);
		assertEquals(20,don.nval);
		assertEquals(4,don.nch);
		assertEquals(-1.,don.nmin,0.);
		assertEquals(1.5,don.nmax,0.);
		int total = 0;
		for (String n : lignes(app)[1].split("\t")) total += Integer.parseInt(n);
		// With the default max of 50, the classes cover [0;50[, so values outside it are counted
		// nowhere in the table.
		assertEquals(compter(don.valeurs,0.,50.),total);
	}

	// Jobs 2 and 3: lower bounds, text that is not a number, nmin and nmax in reverse
	@Test
	public void reglesDesChamps() throws Exception
	{
		histokhi2n app = ouvrir();
		TextField[] champs = {app.C.tnclasses,app.C.tmax,app.C.tnvaleurs,app.C.tnval,
				app.C.tnch,app.C.tnmin,app.C.tnmax};
		// Each entry is paired with what the field reads afterwards: 0 classes becomes 1, max 0.5
		// becomes 1.0, nval -5 becomes 1, nch 1 becomes 2, and nmin 2.5 with nmax -0.5 are
		// swapped.
		String[] saisies = {"0","0.5","0","-5","1","2.5","-0.5"};
		String[] lus = {"1","1.0","1","1","2","-0.5","2.5"};
		for (int i=0; i<champs.length; i++) champs[i].setText(saisies[i]);
		presser(app,app.C.nv);
		for (int i=0; i<champs.length; i++) assertEquals(lus[i],champs[i].getText());
		assertEquals(-0.5,app.D.don.nmin,0.);
		assertEquals(1,app.D.don.valeurs.length);

		// Text that is not a number restores the previous values, so nclasses stays 1 and max
		// stays 1.0.
		for (TextField tf : champs) tf.setText("abc");
		presser(app,app.C.nv);
		for (int i=0; i<champs.length; i++) assertEquals(lus[i],champs[i].getText());
		assertEquals(1,app.D.nclasses);
		assertEquals(1.,app.D.max,0.);
	}

	// Job 4: bounds rounded to the nearest hundredth, and the table rebuilt after a resize
	@Test
	public void table() throws Exception
	{
		histokhi2n app = ouvrir();
		app.C.tmax.setText("11.5");
		presser(app,app.C.ok);
		// 11.5 over 10 classes gives a width of 1.15. The third bound, 3*1.15, is
		// 3.4499999999999997 in double and must print as 3.45.
		assertTrue(lignes(app)[0].startsWith("[0.0;1.15[\t[1.15;2.3[\t[2.3;3.45[\t[3.45;4.6[\t"));
		app.C.tmax.setText("3.3");
		presser(app,app.C.ok);
		// 3*0.33 is 0.9900000000000001 in double and must print as 0.99.
		assertTrue(lignes(app)[0].startsWith("[0.0;0.33[\t[0.33;0.66[\t[0.66;0.99[\t"));
		String s = app.T.ta.getText();
		// Clears the text and resizes on the event thread. The table must then be refilled with
		// the same text.
		EventQueue.invokeAndWait(() -> { app.T.ta.setText(""); f.setSize(600,450); });
		attendre(app);
		// attendre checks only the flags, so this waits up to 2 s for the text to come back.
		for (int i=0; i<100 && app.T.ta.getText().isEmpty(); i++) Thread.sleep(20);
		assertEquals(s,app.T.ta.getText());
	}

	// Job 5: blue bars scaled to the tallest, yellow bars at the expected counts
	@Test
	public void histogramme() throws Exception
	{
		histokhi2n app = ouvrir();
		histokhi2n.dessin D = app.D;
		BufferedImage img = (BufferedImage)D.img;
		// w0 is the pixel width of one class. Bar i is sampled at x = w0*i + w0/2.
		int w0 = D.w/D.nclasses;
		int imax = 0;
		for (int i=0; i<D.nclasses; i++) if (D.histogramme[i] > D.histogramme[imax]) imax = i;
		assertEquals(D.histogramme[imax],D.hmax);
		double dy = (D.h-100)/(double)D.hmax;
		// The tallest bar ends 100 px below the top, give or take truncation. With h=300 and
		// hmax=17, dy*17 may come out as 199.999…, so haut is 100 instead of 99.
		int haut = D.h-(int)(dy*D.hmax)-1;
		assertTrue(haut == 99 || haut == 100);
		assertEquals(Color.blue.getRGB(),img.getRGB(w0*imax+w0/2,haut));
		int vus = 0;
		for (int i=0; i<D.nclasses; i++)
		{
			// The yellow mark sits at 100 times the class probability, the default number of
			// values.
			int y = D.h-(int)(dy*100*D.don.proba(5*i,5*i+5))-1;
			// Skips marks that fall outside the plot or on the top row of the blue bar, where blue
			// would hide the yellow.
			if ((y > 100) && (y < D.h-1) && (y != D.h-(int)(dy*D.histogramme[i])-1))
			{
				assertEquals(Color.yellow.getRGB(),img.getRGB(w0*i+w0/2,y));
				vus++;
			}
		}
		assertTrue(vus > 0);
	}

	// Job 6
	@Test
	public void simulation() throws Exception
	{
		histokhi2n app = new histokhi2n();
		// One draw, two classes [-6;0[ and [0;6[ each expecting 1/2: 1/2 + 1/2 whatever the draw.
		for (double v : app.new donnees(20,-6.,6.,1,2).valeurs) assertEquals(1.,v,1.e-6);
		// 100 draws in the 10 classes and the two tails: 12 cells, a mean near 11.
		double somme = 0.;
		// 2000 repetitions, so the mean is checked with a tolerance of 0.6.
		histokhi2n.donnees don = app.new donnees(2000,-2.,2.,100,10);
		for (double v : don.valeurs) somme += v;
		assertEquals(11.,somme/2000,0.6);
		// proba, behind the yellow bars, follows the same law: about 47% below 10.
		assertEquals(don.proba(0.,10.),compter(don.valeurs,0.,10.)/2000.,0.05);
	}

	// Job 7: the parameters of the host, played by examples/hote.java
	@Test
	public void parametresDuHote() throws Exception
	{
		hote.main(new String[] {"max=30","nclasses=6","nvaleurs=300","nch=5",
				"min=abc","nval=0","nmin=-1.5"});
		// The frame title comes from getAppletInfo in hote.main.
		histokhi2n app = trouver("histogrammes par m. Martin");
		// max=30 with 6 classes makes the last class [25.0;30.0[.
		assertEquals("[25.0;30.0[",lignes(app)[0].split("\t")[5]);
		assertEquals("300",app.C.tnvaleurs.getText());
		assertEquals("5",app.C.tnch.getText());
		// nval=0 is raised to its lower bound of 1.
		assertEquals("1",app.C.tnval.getText());
		assertEquals("-1.5",app.C.tnmin.getText());
		assertEquals("2.0",app.C.tnmax.getText());
		// min=abc is not a number, so min stays 0.
		assertEquals(0.,app.D.min,0.);
		assertEquals(300,app.D.don.valeurs.length);
		// stop and destroy must remove every component from the applet.
		EventQueue.invokeAndWait(() -> { app.stop(); app.destroy(); });
		assertEquals(0,app.getComponentCount());
	}

	// Job 8
	@Test
	public void fonctionsDeRepartition()
	{
		// Standard normal values: Φ(1.96)≈0.975, by symmetry Φ(-1.96)≈0.025, and Φ(0) is exactly
		// 0.5.
		assertEquals(0.975,histokhi2n.normal(1.96),1.e-3);
		assertEquals(0.025,histokhi2n.normal(-1.96),1.e-3);
		assertEquals(0.5,histokhi2n.normal(0.),0.);
		assertEquals(0.563,histokhi2n.fkhi2(9.,9),1.e-3);
		assertEquals(0.230,histokhi2n.fisher(0.5,5,10),2.e-3);
		assertEquals(0.698,histokhi2n.fisher(2.,5,3),2.e-3);
		assertEquals(0.,histokhi2n.fisher(0.,5,3),0.);
		// far in the tails
		assertEquals(1.,histokhi2n.fkhi2(500.,10),0.);
		assertEquals(0.,histokhi2n.fkhi2(20.,99),1.e-3);
		assertEquals(0.,histokhi2n.fkhi2(0.001,10),1.e-3);
	}

	// donnees.proba of each class stays a probability, even far in the tails
	@Test
	public void probaDesClasses() throws Exception
	{
		// Classes of width 20 over [0;200[ reach far into the tails.
		histokhi2n.donnees don = new histokhi2n().new donnees(1,-2.,2.,1000,100);
		for (int i=0; i<10; i++)
		{
			double p = don.proba(20*i,20*i+20);
			// Even there, each class probability must stay within [0;1].
			assertTrue(p >= 0. && p <= 1.);
		}
	}
}
