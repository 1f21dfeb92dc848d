/*
 * Simulates chi-square goodness-of-fit statistics for normal samples and shows their distribution
 * as a histogram against the chi-square law. Each simulated value comes from drawing nval standard
 * normal numbers and counting them into nch classes between nmin and nmax plus two tails. The
 * statistic compares these counts with the expected counts from the normal distribution function.
 * The drawing canvas bins those values over [min, max) and draws a blue histogram with yellow
 * boxes for the expected counts. The control panel rewrites the shared canvas fields and forces a
 * recount, and the text table below lists the same counts.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Random;

public class histokhi2n extends Applet
{
	static final long serialVersionUID = 180207L;

	controles C;
	dessin D;
	table T;

	/**
	 * Reads an integer applet parameter, keeping valdef when it is absent or unparsable, then
	 * clamps to 1. For example, a parameter of 0 or -5 gives 1.
	 */
	private int gpi(String s, int valdef)
	{
		int val;
		
		val = valdef;
		try { val = Integer.parseInt(getParameter(s)); }
		// si le parametre n'existe pas
		catch (NullPointerException e) {}
		// si le parametre existe mais n'est pas un nombre
		catch (NumberFormatException e) {}
		return (Math.max(val,1));  // doit etre au moins egal a 1
	}
	
	/**
	 * Same as gpi for doubles, but without clamping, so min, max, nmin and nmax may arrive in any
	 * order or sign.
	 */
	private double gpd(String s, double valdef)
	{
		double val;
		
		val = valdef;
		try { val = Double.parseDouble(getParameter(s)); }
		// si le parametre n'existe pas
		catch (NullPointerException e) {}
		// si le parametre existe mais n'est pas un nombre
		catch (NumberFormatException e) {}
		return (val);
	}

	@Override
	public void init()
	{
		double min,max,nmin,nmax;
		int nclasses,nvaleurs,nval,nch;

		min = gpd("min",0.0);
		max = gpd("max",50.0);
		nclasses = gpi("nclasses",10);
		nvaleurs = gpi("nvaleurs",100);
		nmin = gpd("nmin",-2.0);
		nmax = gpd("nmax",2.0);
		nval = gpi("nval",100);
		nch = gpi("nch",10);

		// The canvas is built first because the table and the controls both keep a reference to it
		// and read its fields.
		setLayout(new BorderLayout());
		D = new dessin(min,max,nclasses,nvaleurs,nmin,nmax,nval,nch);
		T = new table(D);
		C = new controles(D,T);
		add(C,BorderLayout.NORTH);
		add(D,BorderLayout.CENTER);
		add(T,BorderLayout.SOUTH);
	}

	@Override
	public void destroy()
	{
		remove(D);
		remove(C);
		remove(T);
	}

	@Override
	public String getAppletInfo()
	{
		return ("histogrammes" + " par m. Martin");
	}

	//****************************************************************
	protected class dessin extends Canvas
	{
		static final long serialVersionUID = 180207L;

		/**
		 * Offscreen image and its graphics; paint draws everything here, then copies it to the
		 * screen in one call.
		 */
		Image img;
		Graphics g;
		int w,h,hmax,nclasses,nvaleurs,nval,nch;
		/**
		 * Counts per display class; the array is only reallocated when it must grow, so only the
		 * first nclasses entries are meaningful.
		 */
		int[] histogramme;
		/**
		 * Lower bound of each display class: with min 0, max 50 and 10 classes, ref holds 0, 5, …,
		 * 45.
		 */
		double[] ref;
		int arrond = 2;
		double min,max,nmin,nmax,darrond = 100.;
		/**
		 * Set whenever the counts must be rebuilt from don.valeurs; paint clears it after
		 * recounting.
		 */
		boolean retrace;
		String surl, message;
		donnees don;

		public dessin(double min0, double max0,
					  int nclasses0, int nvaleurs0,
					  double nmin, double nmax,
					  int nval0, int nch0)
		{
			min = min0;
			max = max0;
			nclasses = nclasses0;
			nvaleurs = nvaleurs0;
			this.nmin = nmin;
			this.nmax = nmax;
			nval = nval0;
			nch = nch0;
			don = new donnees(nvaleurs,nmin,nmax,nval,nch);  // loi khi2
			init();
		}

		/**
		 * Zeroes the counts and recomputes the class bounds. It must run before each recount
		 * because paint only adds to histogramme.
		 */
		private void init()
		{
			if ((histogramme == null)
					|| (nclasses > histogramme.length))
			{
				histogramme = new int[nclasses];
				ref = new double[nclasses];
			}
			for (int i=0; i<nclasses; i++)
			{
				histogramme[i] = 0;
				ref[i] = min + (max-min)*i/nclasses;
			}
			hmax = 0;
			retrace = true;
		}

		private String sarrondi(double x)
		{
			// Rounds to the nearest: 3.14159 gives 3.14 and 1.15 (114.99999... hundredths) gives 1.15.
			if (arrond > 0) x = Math.round(x*darrond)/darrond;
			return (Double.toString(x));
		}

		/**
		 * Skips the default background clear, since the offscreen image supplies the whole
		 * picture.
		 */
		@Override
		public void update(Graphics g)
		{
			paint(g);
		}

		//****************************************************************
		public void message(Graphics g, String s)
		{
			g.setColor(Color.black);
			g.drawString(s,10,10);
		}

		//****************************************************************
		private void painthisto(Graphics g)
		{
			int w0;
			double dy;

			// tracage du cadre
			g.setColor(Color.black);
			g.drawRect(0,0,w-1,h-1);

			// tracage de l'histogramme
			g.setColor(Color.blue);
			// Integer bar width, so some pixels may be left at the right edge. dy maps the tallest
			// count to h-100 pixels: with h 300 and hmax 20, dy is 10 and a count of 15 gives a
			// bar 150 pixels tall.
			w0 = w/nclasses;
			dy = (h-100)/(double)hmax;
			for (int i=0; i<nclasses; i++)
				g.drawRect(w0*i,h-(int)(dy*histogramme[i])-1,w0,
						(int)(dy*histogramme[i])+1);

			// tracage d'une echelle
			g.setColor(Color.black);
			// Labels the tallest count at its height, with a short tick between x 20 and 40.
			g.drawString(Integer.toString(hmax),0,h-(int)(dy*hmax)-1);
			g.drawLine(20,h-(int)(dy*hmax)-1,40,h-(int)(dy*hmax)-1);
		}

		//****************************************************************
		@Override
		public void paint(Graphics g0)
		{
			int w0;
			double dy;

			// A new image is needed on first paint or after a resize, and the table is flagged so
			// it is refreshed too.
			if ((img == null)||(w != this.getSize().width)
					||(h != this.getSize().height))
			{
				w = this.getSize().width;
				h = this.getSize().height;
				img = createImage(w,h);
				g = img.getGraphics();
				if (histokhi2n.this.T != null)
					histokhi2n.this.T.retrace = true;
			}

			if (retrace)
			{
				retrace = false;
				if (histokhi2n.this.T != null) histokhi2n.this.T.retrace = true;
				// calcul de l'histogramme
				hmax = 0;
				for (int ival=0; ival<don.valeurs.length; ival++)
				{
					double curval = don.valeurs[ival];
					if ((curval >= min) && (curval < max))
					{
						// Finds the first bound not below the value, then steps back one. With
						// bounds 0, 5, …, 45, a value of 12 stops at i 3 and lands in class 2,
						// [10;15). A value of 45.5 stops at i 10 and lands in class 9.
						int i = 0;
						while ((i < nclasses)&&(curval > ref[i])) i++;
						histogramme[--i]++;
						if (histogramme[i] > hmax) hmax = histogramme[i];
					}
					// The buffer is cleared and the histogram redrawn after each counted value, so
					// the bars grow on screen during the recount.
					g.setColor(Color.white);
					g.fillRect(0,0,w,h);
					painthisto(g);
					g0.drawImage(img,0,0,this);
				}
			}

			// tracage des probabilites
			g.setColor(Color.yellow);
			// Expected count for each class: the number of simulated values times the chi-square
			// probability between the class bounds. This is drawn before the blue bars so those
			// stay on top.
			w0 = w/nclasses;
			dy = (h-100)/(double)hmax;
			for (int i=0; i<nclasses; i++)
				g.drawRect(w0*i,
						h-(int)(dy*don.valeurs.length*
								don.proba(min+(max-min)*i/nclasses,
										min+(max-min)*(i+1)/nclasses))-1,
										w0,
										(int)(dy*don.valeurs.length*
												don.proba(min+(max-min)*i/nclasses,
														min+(max-min)*(i+1)/nclasses))+1);
			painthisto(g);
			g0.drawImage(img,0,0,this);
			// The table is rebuilt from the counts and the size that were just drawn.
			if ((histokhi2n.this.T != null) && histokhi2n.this.T.retrace) histokhi2n.this.T.repaint();
		}
	}

	//****************************************************************
	protected class controles extends Panel implements ActionListener
	{
		static final long serialVersionUID = 180207L;

		/**
		 * Shares the same canvas and table objects as the applet; every edit here writes straight
		 * into the canvas fields.
		 */
		dessin D;
		table T;
		Font f;
		Button ok,nv;
		TextField tnclasses,tnvaleurs,tnch,tnval,tmax,tnmin,tnmax;

		private Label ajoutlbl(String s)
		{
			Label lbl = new Label(s);
			lbl.setBackground(Color.lightGray);
			lbl.setFont(f);
			return (lbl);
		}

		private TextField ajouttf(int i)
		{
			TextField tf = new TextField(Integer.toString(i));
			tf.setFont(f);
			return (tf);
		}

		private TextField ajouttfd(double x)
		{
			TextField tf = new TextField(Double.toString(x));
			tf.setFont(f);
			return (tf);
		}

		private Button ajoutb(String s)
		{
			Button b = new Button(s);
			b.setFont(f);
			b.addActionListener(this);
			return (b);
		}

		public controles(dessin D0, table T0)
		{
			Panel p1,p2;

			D = D0;
			T = T0;
			setLayout(new GridLayout(2,1));
			add(p1 = new Panel());
			add(p2 = new Panel());
			setBackground(Color.lightGray);
			f = new Font("Arial",Font.PLAIN,10);

			p1.add(ajoutlbl("Nbr. de classes :"));
			p1.add(tnclasses = ajouttf(D0.nclasses));
			p1.add(ajoutlbl("max :"));
			p1.add(tmax = new TextField(Double.toString(D0.max)));
			tmax.setFont(f);
			p1.add(ok = ajoutb("Ok"));

			p1.add(ajoutlbl("Nbr. de simulations :"));
			p1.add(tnvaleurs = ajouttf(D0.nvaleurs));
			p1.add(nv = ajoutb("Nouv. Simul."));

			p2.add(tnval = ajouttf(D0.nval));
			p2.add(ajoutlbl("donn\u00e9es de loi N [0, 1] r\u00e9parties dans"));
			p2.add(tnch = ajouttf(D0.nch));
			p2.add(ajoutlbl("classes. de"));
			p2.add(tnmin = ajouttfd(D0.nmin));
			p2.add(ajoutlbl("\u00e0"));
			p2.add(tnmax = ajouttfd(D0.nmax));
		}

		@Override
		public void actionPerformed(ActionEvent ev)
		{
			// Ok only rebins the existing values with new nclasses and max. Nouv. Simul. also
			// reads the simulation settings and builds a new donnees before rebinning.
			if ((ev.getSource() == ok)||(ev.getSource() == nv))
			{
				if (ev.getSource() == nv)
				{
					// On a parse error the field keeps its old value, and the text box is then
					// rewritten with whatever value is in use.
					try { D.nvaleurs = Integer.parseInt(tnvaleurs.getText()); }
					catch (NumberFormatException e) {}  // on ne considere pas l'erreur
					if (D.nvaleurs <= 0) D.nvaleurs = 1;
					tnvaleurs.setText(Integer.toString(D.nvaleurs));
					try { D.nval = Integer.parseInt(tnval.getText()); }
					catch (NumberFormatException e) {}  // on ne considere pas l'erreur
					if (D.nval <= 0) D.nval = 1;
					tnval.setText(Integer.toString(D.nval));
					try { D.nch = Integer.parseInt(tnch.getText()); }
					catch (NumberFormatException e) {}  // on ne considere pas l'erreur
					// At least 2 classes.
					if (D.nch <= 1) D.nch = 2;
					tnch.setText(Integer.toString(D.nch));
					try { D.nmin = Double.parseDouble(tnmin.getText()); }
					catch (NumberFormatException e) {}  // on ne considere pas l'erreur
					try { D.nmax = Double.parseDouble(tnmax.getText()); }
					catch (NumberFormatException e) {}  // on ne considere pas l'erreur
					if (D.nmin > D.nmax)  // ca y'est on va echanger min et max
					{
						double temp = D.nmin;	// c'est pas gentil de ma part
						D.nmin = D.nmax;		// mais c'est fait !!!
						D.nmax = temp;
					}	
					tnmin.setText(Double.toString(D.nmin));
					tnmax.setText(Double.toString(D.nmax));
					// The new data replaces don before init and the repaint below, so the recount
					// uses the new values.
					D.don = new donnees(D.nvaleurs,D.nmin,D.nmax,D.nval,D.nch);
				}
				try { D.nclasses = Integer.parseInt(tnclasses.getText());
				} catch (NumberFormatException e) {}  // on ne considere pas l'erreur
				if (D.nclasses <= 0) D.nclasses = 1;
				tnclasses.setText(Integer.toString(D.nclasses));
				try { D.max = Double.parseDouble(tmax.getText()); }
				catch (NumberFormatException e) {}  // on ne considere pas l'erreur
				// max is clamped to at least 1. min has no field here and keeps its parameter
				// value.
				if (D.max <= 1.) D.max = 1.;
				tmax.setText(Double.toString(D.max));

				D.init();
			}  // fin du if
			// Both flags are set so the canvas recounts and the table rebuilds its text.
			T.retrace = D.retrace = true;
			D.repaint();
			T.repaint();
		}
	}

	//****************************************************************
	protected class table extends Panel
	{
		static final long serialVersionUID = 180207L;

		TextArea ta;
		dessin D;
		/**
		 * Gates the text rebuild so ordinary repaints don't reset the text area.
		 */
		boolean retrace;

		public table(dessin D0)
		{
			D = D0;
			setLayout(new FlowLayout());
			setBackground(Color.lightGray);
			add(ta = new TextArea("",3,50,TextArea.SCROLLBARS_HORIZONTAL_ONLY));
			retrace = false;
		}

		@Override
		public void paint(Graphics g)
		{
			if (retrace)
			{
				retrace = false;
				String s = "";
				// The first row holds half-open intervals "[a;b[" rounded by sarrondi, separated
				// by tabs. The second row holds the matching counts from the canvas.
				for (int i=0; i<D.nclasses; i++)
					s +=
					"[" + D.sarrondi(D.min+(D.max-D.min)*i/D.nclasses)
					+ ";" + D.sarrondi(D.min+(D.max-D.min)*(i+1)/D.nclasses)
					+"[\t";
				s += "\n";
				for (int i=0; i<D.nclasses; i++)
					s += Integer.toString(D.histogramme[i]) + "\t";
				ta.setText(s);
			}
		}
	}

	//****************************************************************
	protected class donnees
	{
		static final long serialVersionUID = 180207L;

		double[] valeurs;
		/**
		 * Class counts, plus histomin and histomax for the tails, for the sample being drawn. They
		 * are reset for each simulated value.
		 */
		int[] histo;
		Random rnd;
		int nch,nval,ddl,histomin,histomax;
		double nmin,nmax;

		// une valeur normale est gardee en reserve pour le tirage suivant
		boolean hasSpare;

		// loi khi2
		public donnees(int nvaleurs, double nmin, double nmax, int nval, int nch)
		{
			double x, temp, spare, twopi;

			this.nval = nval;
			this.nch = nch;
			this.nmin = nmin;
			this.nmax = nmax;
			// The statistic has nch+2 cells (the two tails and the nch classes), so nch+1
			// degrees of freedom (ddl) are handed to fkhi2 by proba.
			ddl = nch+1;
			rnd = new Random();
			spare = 0;
			twopi = 2.0*Math.PI;
			valeurs = new double[nvaleurs];
			histo = new int[nch];
			// Each simulated value is one chi-square statistic built from nval normal draws.
			for (int ival=0; ival<nvaleurs; ival++) // creation de nvaleurs valeurs
			{
				for (int i=0; i<nch; i++) histo[i] = 0;
				histomax = histomin = 0;
				for (int i=0; i<nval; i++)  // nval tirages de loi N [0, 1] pour chaque valeur
				{
					x = 0;
					// tirage d'une valeur de loi N [0, 1]
					if (hasSpare) {hasSpare = false; x = spare;}
					else
					{
						// methode de Box-Muller : deux valeurs independantes par tirage
						hasSpare = true;
						double r = Math.sqrt(-2.0 * Math.log(rnd.nextDouble()));
						double theta = twopi*rnd.nextDouble();
						x = Math.sin(theta)*r;
						spare = Math.cos(theta)*r;
					}
					if (x < nmin) ++histomin;
					else if (x >= nmax) ++histomax;
					else
					{
						// Counts boundaries below x, comparing scaled quantities. With nmin -2,
						// nmax 2, nch 10 and x 0.1, 21 exceeds 4·iclasse up to iclasse 5. The loop
						// ends at 6, and x goes into class 5, [0;0.4).
						int iclasse = 0;
						while ((iclasse < nch)&&((x-nmin)*nch > (nmax-nmin)*iclasse))
							iclasse++;
						histo[--iclasse]++;
					}
				}
				double np,chi2,cumul;
				// Expected count below nmin. cumul then carries nval·Φ(upper bound) so each
				// class's expected count is a difference of successive values.
				cumul = normal(nmin)*nval;
				chi2 = (histomin-cumul)*(histomin-cumul)/cumul;
				// Expected count at or above nmax, nval·(1−Φ(nmax)).
				np = (nval-normal(nmax)*nval);
				chi2 += (histomax-np)*(histomax-np)/np;
				for (int i=0; i<nch; i++)
				{
					temp = normal(nmin+(nmax-nmin)*(i+1)/nch)*nval;
					np = temp - cumul;
					cumul = temp;
					chi2 += (histo[i]-np)*(histo[i]-np)/np;
				}
				// Sum of (observed−expected)²/expected over the two tails and the nch classes.
				valeurs[ival] = chi2;
			}
		}

		/**
		 * Chi-square probability of [min, max) with ddl degrees of freedom, or 0 for an empty or
		 * reversed interval.
		 */
		public double proba(double min, double max)
		{
			if (min < max)
				return (fkhi2(max,ddl)-fkhi2(min,ddl));
			else return 0;
		}
	}

	//****************************************************************
	public static double normal(double x)
		// fonction de repartition de la loi N [0, 1] (approximation polynomiale)
	{
		int     j;
		double[] b = {0.319382, -0.356564,  1.781478, -1.821256, 1.330274};
		double  z, t, sum;

		// Returns 0.5 at the centre. z is the standard normal density at x, and the polynomial in
		// t, built from powers t¹ to t⁵, scales it to the upper tail beyond |x|.
		if (Math.abs(x) < 1.e-7) return (0.5);
		z = Math.exp(-x*x/2.)*0.39894228;
		t = 1./(1.+0.2316419*Math.abs(x));
		sum = 0.;
		for (j=0; j<5; j++)
		{
			double p = t;
			for (int i=0; i<j; i++) p = p*t;
			sum = sum+b[j]*p;
		}
		// By symmetry, the upper tail is subtracted from 1 for x ≥ 0 and used as is for x < 0.
		if (x>=0.) return(1.-z*sum);
		return(z*sum);
	}

	//****************************************************************
	public static double fkhi2(double x, int n)
	{
		// Since chi²/n follows F(n, ∞), Integer.MAX_VALUE stands in for the infinite second degree
		// of freedom, making cb essentially 0 in fisher.
		return (fisher(x/n, n, Integer.MAX_VALUE));
	}

	//****************************************************************
	public static double fisher(double x, int n1, int n2)
		// fonction de fisher cumulative
	{
		double u=0, w=0, a, b, ca, cb;

		// Returns 0 for values at or near zero; the cumulative probability starts there.
		if (x < 1.e-7) return(0.);
		u = x;
		a = n1; b = n2;
		// Below 1 the ratio is inverted and the degrees of freedom swapped. The result is then
		// complemented at the end.
		if (x < 1.) { u = 1./x; a = n2; b = n1;	}
		ca = 2./(9.*a);
		cb = 2./(9.*b);
		// Cube-root transform of the ratio into an approximately standard normal w.
		w =((1.-cb)*Math.pow(u, 0.33333333)-(1.-ca))/Math.sqrt(ca+cb*Math.pow(u, 0.666667));
		// Adjusts w when the second degree of freedom is 3 or less. That only happens on the
		// inverted branch, where b is the chi-square ddl.
		if (b <= 3) w *= 1.+0.08*w*w*w*w/(b*b*b);	// correction
		// Beyond 6 standard deviations the probability is rounded to 0 or 1, complemented below 1.
		if (Math.abs(w)>6) return((w>6) != (x < 1.) ? 1:0);
		if (x < 1.) return( 1.-normal(w));
		return( normal(w));
	}

	//****************************************************************
	public static void main(String[] argv)
	{
		// Runs outside a browser by calling init and start by hand and placing the applet in a 500
		// by 400 window.
		histokhi2n tst = new histokhi2n();
		tst.init();
		tst.start();
		Frame f =  new Frame("histokhi2n");
		f.addWindowListener(new fermer());
		f.add(tst);
		f.setSize(500,400);
		f.setVisible(true);
	}

	//****************************************************************
	protected static final class fermer extends WindowAdapter
	{
		/**
		 * Ends the program when the standalone window is closed.
		 */
		@Override
		public void windowClosing(WindowEvent ev)
		{ System.exit(0); }
	}
}
