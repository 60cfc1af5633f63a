/*
 * An applet that shows stereo image pairs, each stored as one picture with a left and a right half
 * or as two files placed side by side, in one of fifteen view modes: side-by-side, mirrored,
 * above/below, several anaglyphs, interlaced, a single half, and a Java 3D page-flip. Image names
 * come from a list file beside the code base, plus an optional applet parameter. Buttons, choices,
 * keys, mouse drag and wheel all change shared fields (sttype, zoom, scroll sx/sy, alignment
 * dltx/dlty, swp). They then call setstpixnew or setstpix, which rebuild pixel buffers where the
 * mode needs them and ask the active canvas controller to repaint. The 2D canvas calls back into
 * canvaspaint, which maps rectangles of img, new_img3 or new_img4 onto the viewport. A background
 * thread ticks about once a second and runs the slide show on the event thread.
 */
import com.sun.j3d.utils.universe.SimpleUniverse;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.GraphicsConfigTemplate;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.StringTokenizer;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.GraphicsContext3D;
import javax.media.j3d.J3DGraphics2D;

/**
 * The applet handles events from its own controls; the canvases forward their key and mouse events
 * to the same handlers, so every state change passes through these methods.
 */
public class je3dview extends Applet
implements Runnable, ActionListener, MouseListener, MouseMotionListener, KeyListener,
		      ItemListener, AdjustmentListener {
	String stt="StereoPhotoViewer";
	String ver="Ver0.29";
	String wmsg="Loading images...";
	String wmsg1="preparing the image display...";
	String wmsg2="The image size is too large! Can not show the stereo image.";
	/**
	 * img holds the whole pair, first half in columns 0..w/2 and second half in w/2..w; new_img3
	 * shows new_pix3 (composed anaglyph or interlaced output) and new_img4 shows new_pix4 (a
	 * box-filtered downscale).
	 */
	Image img=null, new_img3=null, new_img4=null;
	Button bt0, bt1, bt2, bt3, bt4, bt5, bt6, bt7, bt8, bt9, bt10, bt11, bt12,
	       bt13, bt14;
	Thread trd=null;
	/**
	 * w and h are the full pair size; wm and hm size the new_pix3 buffer for one half at zoom
	 * zmax; sttype indexes strfil; swp is 0 or 1 and exchanges the halves.
	 */
	int w=0, wm, h=0, hm, sttype=1, swp=0;
	/**
	 * zoom is a percentage; nfit 1 means zoom is recomputed to fit the viewport on each rebuild;
	 * zmax caps zoom per image.
	 */
	int zoom=100, nfit=0, zmax=200;                          
	/**
	 * dx/dy keep the last mouse position for dragging; dispx/dispy are one half's size after the
	 * alignment crop at the current zoom; dltx/dlty are signed alignment offsets, split into
	 * nonnegative dxl/dxr and dyl/dyr so only one of each pair is nonzero.
	 */
	int dx=0, dy=0, dispx, dispy, dltx=0, dlty=0, dxl=0, dxr=0, dyl=0, dyr=0;
	/**
	 * nstart records that new_pix3 was prefilled by setPix5; nfirst is 1 only while init runs, so
	 * readImag creates the page-flip canvas there and reuses it later.
	 */
	int nstart=0, nfirst=1;
	/**
	 * nSS is the slide period in seconds (1..9), nSF is 0 off, 1 on, 2 while the next slide loads,
	 * nST the countdown; nFT is the control strip's y; gl4 is 0 before probing Java 3D, 1 if
	 * unavailable, 2 if present; nlg is 1 when the image is too large to buffer.
	 */
	int nSS=3, nSF=0, nST=3, nFT, nFB, nFL, nFR, nshift=0, gl4=0, nlg=0;
	/**
	 * nclear counts the coming paints that first clear the whole canvas; it is set by canrepaint
	 * and decremented in canvaspaint.
	 */
	int nclear=0, zoombak;
	int pix[], new_pix3[], new_pix4[];
	MemoryImageSource mimg3, mimg4;
	Graphics gm;
	Dimension d;
	/**
	 * The position of each label equals its sttype value, so index 14 (Page-flip) is left out of
	 * the choice when Java 3D or wheel events are missing.
	 */
	String strfil[]={"Parallel-eyed","Cross-eyed","Above/Below","Red/Cyan",
					 "Red/Blue","Red/Green","Color Anaglyph","Half color",
					 "Interlaced","Vertical Int.","mirrored left","mirrored right","mirrored both","Single Image","Page-flip"};
	Choice c, c1;
	Label lb, lb1, lb2;
	/**
	 * Parallel arrays indexed by image number: file, second file (only in L&R lists), display name
	 * and optional status message.
	 */
	String stfile[], stfile1[], stname[], stmess[];
	/**
	 * stmax is the number of usable entries, stimg the current one, nWF becomes 1 when the list
	 * contains an L&R line.
	 */
	int stmax=0, stimg=0, nWF=0;
	
	// Canvas controllers (mouse wheel / no wheel / 3D page-flip)
	int nwhl=0;
	/**
	 * Only one of Cancontwh and Cancontnw is created, chosen by nwhl; Cancont is created on first
	 * use of page-flip.
	 */
	canvascont  Cancont  = null;
	canvascontwh Cancontwh = null;
	canvascontnw Cancontnw = null;
	wheelcanvas whcanvas = null;
	nowheelcanvas nowhcanvas = null;
    SimpleUniverse universe=null;

	/**
	 * Viewport split: apx2 ends the left pane and apx3 starts the right one with a 5-pixel gap,
	 * e.g. apx=805 gives apx2=400, apx3=405; apy2/apy3 split the height the same way for
	 * Above/Below, and apy4 leaves 30 pixels for the controls when nFull is 0.
	 */
	int nFull, centx, centy, apx, apy, apx1, apx2, apx3, apx4, apy1, apy2, apy3, apy4;
	String fnm;
	/**
	 * sx/sy are the scroll origin, in source pixels except in the interlaced modes where they are
	 * display pixels; nSmoothimg 2 means new_pix4 must be rebuilt from pix, nSmoothnew 2 means it
	 * must be rebuilt from new_pix3; nSpace picks one of three pane layouts.
	 */
	int sx=0, sy=0, nSmooth=0, nSmoothimg=2, nSmoothnew=2, nSpace=0;

	/**
	 * Setup order matters: the list is read before the choice is filled, all controls exist before
	 * SetButton places them, and listeners are attached before the first image is loaded and the
	 * canvas is created.
	 */
	public void init(){
		nFT=5;
		nfirst=1;
		setBackground(Color.lightGray);
		gm=getGraphics();
		setLayout(null);
		add(bt1=new Button("<"));
		add(bt2=new Button(">"));
		readtxt();
		// With no usable list the arrays get one slot, which the imgfile parameter can then fill;
		// readtxt allocates one slot more than the lines it counts, so an appended file also fits
		// there.
		if(stmax==0){
			stfile=new String[1];
			stname=new String[1];
			stmess=new String[1];
			stfile[0]=" ";
		}
		// Applet parameter naming the image to show first
		fnm=getParameter("imgfile");
		// The name must be longer than four characters, e.g. "a.jpg" with five passes; a name
		// already in the list just selects that entry.
		if((fnm!=null)&&(fnm.length()>4)){
			stimg=-1;
			for(int ii=0;ii<stmax;ii++){
				if(stfile[ii].equals(fnm))stimg=ii;
			}
			// A name not found in the list is appended as a new entry whose display name is the
			// file name and which has no message.
			if(stimg==-1){
				stfile[stmax]=fnm;
				stname[stmax]=fnm;
				stmess[stmax]=null;
				stimg=stmax;
				stmax=stmax+1;
			}
		}
		c1=new Choice();
		for(int ii=0;ii<stmax;ii++){
			c1.addItem(stname[ii]);
		}
		add(c1);
		c=new Choice();
		add(c);
		add(bt5=new Button("Swap"));
		add(sr);
		add(lb=new Label(""));
		add(bt6=new Button("100%"));
		add(bt7=new Button("FIT"));
		add(bt8=new Button("L"));
		add(bt9=new Button("R"));
		add(bt10=new Button("U"));
		add(bt11=new Button("D"));
		add(bt12=new Button("Reset"));
		add(bt13=new Button("Fast"));
		add(bt14=new Button("SPC"));
		add(bt0=new Button("SS"));
		add(bt3=new Button("<"));
		add(bt4=new Button(">"));
		add(lb1=new Label(""+nSS+"Sec."));
		add(lb2=new Label(ver));
		// menu defaults to 1, giving nFull=(1+1)%2=0 and a visible control strip; menu=0 gives
		// nFull=1 and hides the strip.
		nFull=(getParamint(1,"menu")+1)%2;
		SetButton();
		// Any nonzero swap value is normalised to 1, and the button colour mirrors the state (blue
		// for on).
		swp=getParamint(0,"swap");
		if(swp==0)bt5.setForeground(Color.black);
		else{		
			swp=1;
			bt5.setForeground(Color.blue);
		}
		bt5.setLabel("Swap");
		nSmooth=getParamint(0,"fast");
		if(nSmooth==0)bt13.setForeground(Color.black);
		else{		
			nSmooth=1;
			bt13.setForeground(Color.blue);
		}
		bt13.setLabel("Fast");
		// spacing 0 and 1 are kept; every other value, negative ones included, becomes 2 and shows
		// red.
		nSpace=getParamint(0,"spacing");
		if(nSpace==0)bt14.setForeground(Color.black);
		else if(nSpace==1)bt14.setForeground(Color.blue);
		else{
			nSpace=2;
			bt14.setForeground(Color.red);
		}
		bt14.setLabel("SPC");
		// type defaults to 1 (Cross-eyed); type 14 is kept only if the Java 3D canvas class loads,
		// otherwise it falls back to 1.
		sttype=getParamint(1,"type");
		if(sttype==14) {
			gl4=2;
			try{
				Class.forName("javax.media.j3d.Canvas3D");
			}catch(Exception e){
				gl4=1;
				sttype=1;
			}
		}
		
		// Determine whether the current Java is mouse wheel enabled
		nwhl=1;
		// Without MouseWheelEvent the no-wheel canvas is used and page-flip is disabled, since the
		// 3D canvas listens for wheel events.
		try{
			Class.forName("java.awt.event.MouseWheelEvent");
		}catch(Exception e){
			nwhl=0;
			gl4=1;
		}
		if (nwhl==1) Cancontwh = new canvascontwh(this);
		else Cancontnw = new canvascontnw(this);

		// The mode choice gets 14 entries without page-flip support and 15 with it.
		if(gl4==1){		
			for(int ii=0;ii<14;ii++)c.addItem(strfil[ii]);
		}else{		
			for(int ii=0;ii<15;ii++)c.addItem(strfil[ii]);
		}
		c.select(sttype);
		// A missing or zero zoom parameter turns on fit-to-window.
		zoom=getParamint(0,"zoom");
		if(zoom==0)nfit=1;
		// Slide show control
		nSF=getParamint(0,"slideshow");
		// A slide show starts only for a period of 1 to 9 seconds and at least two images;
		// otherwise it stays off with a 3-second default.
		if((nSF>=1)&&(nSF<=9)&&(stmax>=2)){
			nSS=nSF;
			nST=nSF;
			nSF=1;
			bt0.setForeground(Color.blue);
			bt0.setLabel("SS");
			lb1.setText(""+nST+"Sec.");
		}else{		
			nSF=0;
			nSS=3;
			nST=3;
		}
		bt0.addActionListener(this);
		bt1.addActionListener(this);
		bt2.addActionListener(this);
		bt3.addActionListener(this);
		bt4.addActionListener(this);
		bt5.addActionListener(this);
		bt6.addActionListener(this);
		bt7.addActionListener(this);
		bt8.addActionListener(this);
		bt9.addActionListener(this);
		bt10.addActionListener(this);
		bt11.addActionListener(this);
		bt12.addActionListener(this);
		bt13.addActionListener(this);
		bt14.addActionListener(this);
		addKeyListener(this);
		addMouseListener(this);
		addMouseMotionListener(this);
		sr.addAdjustmentListener(this);
		c.addItemListener(this);
		c1.addItemListener(this);
		// nfirst is still 1 here, so a page-flip start creates its controller; clearing it
		// afterwards makes later loads rebuild the existing 3D canvas.
		readImag(stimg);
		nfirst=0;
		// In the 2D modes the canvas is created only now, after the image and buffers exist, and
		// the first repaint clears it once.
		if(sttype!=14){
			// wheel or no wheel
			if (nwhl==1) Cancontwh.canstart();
			else Cancontnw.canstart();
			nSmoothimg=2;
			nSmoothnew=2;
			setstpixnew(1);
			if (nwhl==1) Cancontwh.canrepaint(1);
			else Cancontnw.canrepaint(1);
		}
	}

	//Display button settings
	void SetButton(){
		// Visible controls sit on one row at y=nFT; a hidden control is moved to x=10000 with zero
		// size, and with a single image the navigation and slide-show controls are hidden.
		if(nFull==0){
			if(stmax>1){
				bt1.setBounds(5,nFT,20,20);
				c1.setBounds(25,nFT,140,20);
				bt2.setBounds(165,nFT,20,20);			
				c.setBounds(190,nFT,120,20);
				bt5.setBounds(315,nFT,40,20);
				bt13.setBounds(355,nFT,40,20);
				bt14.setBounds(395,nFT,35,20);		
				sr.setBounds(435,nFT,100,20);
				lb.setBounds(535,nFT,32,20);
				bt6.setBounds(567,nFT,40,20);
				bt7.setBounds(607,nFT,28,20);
				bt8.setBounds(640,nFT,20,20);
				bt9.setBounds(660,nFT,20,20);
				bt10.setBounds(680,nFT,20,20);
				bt11.setBounds(700,nFT,20,20);
				bt12.setBounds(720,nFT,43,20);
				bt0.setBounds(768,nFT,27,20);
				bt3.setBounds(795,nFT,20,20);
				bt4.setBounds(815,nFT,20,20);
				lb1.setBounds(835,nFT,50,20);
				lb2.setBounds(885,nFT,60,20);
			}else{		
				bt1.setBounds(10000,nFT,0,0);
				c1.setBounds(10000,nFT,0,0);
				bt2.setBounds(10000,nFT,0,0);
				bt0.setBounds(10000,nFT,0,0);
				bt3.setBounds(10000,nFT,0,0);
				bt4.setBounds(10000,nFT,0,0);
				lb1.setBounds(10000,nFT,0,0);
				c.setBounds(5,nFT,150,20);
				bt5.setBounds(160,nFT,40,20);
				bt13.setBounds(200,nFT,40,20);
				bt14.setBounds(240,nFT,35,20);
				sr.setBounds(280,nFT,150,20);
				lb.setBounds(435,nFT,35,20);
				bt6.setBounds(475,nFT,40,20);
				bt7.setBounds(515,nFT,30,20);
				bt8.setBounds(550,nFT,20,20);
				bt9.setBounds(570,nFT,20,20);
				bt10.setBounds(590,nFT,20,20);
				bt11.setBounds(610,nFT,20,20);
				bt12.setBounds(630,nFT,45,20);
				lb2.setBounds(675,nFT,60,20);
			}
		}else{		
			bt1.setBounds(10000,nFT,0,0);
			c1.setBounds(10000,nFT,0,0);
			bt2.setBounds(10000,nFT,0,0);
			c.setBounds(10000,nFT,0,0);
			bt5.setBounds(10000,nFT,0,0);
			bt13.setBounds(10000,nFT,0,0);
			bt14.setBounds(10000,nFT,0,0);
			sr.setBounds(10000,nFT,0,0);
			lb.setBounds(10000,nFT,0,0);
			bt6.setBounds(10000,nFT,0,0);
			bt7.setBounds(10000,nFT,0,0);
			bt8.setBounds(10000,nFT,0,0);
			bt9.setBounds(10000,nFT,0,0);
			bt10.setBounds(10000,nFT,0,0);
			bt11.setBounds(10000,nFT,0,0);
			bt12.setBounds(10000,nFT,0,0);
			bt0.setBounds(10000,nFT,0,0);
			bt3.setBounds(10000,nFT,0,0);
			bt4.setBounds(10000,nFT,0,0);
			lb1.setBounds(10000,nFT,0,0);
			lb2.setBounds(10000,nFT,0,0);
		}
		// The viewport split is recomputed here and again in canvaspaint when the applet size
		// changes, e.g. apy=630 with controls gives apy4=600, apy2=297, apy3=303.
		d=getSize();
		apx=d.width;
		apy=d.height;
		apx1=0;
		apx4=apx;
		apx2=apx1+(apx4-5)/2;
		apx3=apx4-(apx4-5)/2;
		apy1=0;
		if(nFull==0) apy4=apy-30;
		else apy4=apy;
		apy2=apy1+(apy4-5)/2;
		apy3=apy4-(apy4-5)/2;
	}

	/**
	 * Only one timer thread runs; stop clears trd and the loop in run ends at its next check.
	 */
	public void start(){
		if(trd==null){
			trd=new Thread(this);
			trd.start();
		}
	}

	public void stop(){
		trd=null;
	}

	/**
	 * The loop keeps going only while trd still refers to this thread, so stop followed by start
	 * leaves the old thread to exit on its own.
	 */
	public void run(){
		// ss counts 100 ms sleeps, so Timer runs about once every 10 sleeps, roughly each second.
		int ss=10;
		Thread mt=Thread.currentThread();
		while(trd==mt){
			if(ss==0){
				// The next image is loaded on the event thread, so it never changes under a paint.
				try{
					EventQueue.invokeAndWait(new Runnable(){
						public void run(){
							Timer();
						}
					});
				}catch(Exception e){ }
				ss=10;
			}
			ss--;
			try{
				Thread.sleep(100);
			}catch(InterruptedException e){ }
		}
		// After the loop ends the image resources are flushed and released.
		if(img!=null){
			img.flush(); img=null;
		}
		if(new_img3!=null){
			new_img3.flush(); new_img3=null;
		}
		if(new_img4!=null){
			new_img4.flush(); new_img4=null;
		}
	}

	/**
	 * Does nothing unless the slide show is on; it counts nST down once per tick and refreshes the
	 * status line.
	 */
	public void Timer(){
		if(nSF==0)return;
		nST--;
		lb1.setText(""+nST+"Sec.");
		showfileinfo();
		if(nST==0){
			// nSF=2 makes keyPressed ignore keys while the next image loads; the index wraps, e.g.
			// stmax=3 and stimg=2 gives 0.
			nSF=2;
			nST=nSS;
			stimg++;
			if(stimg>stmax-1)stimg=0;
			readImag(stimg);
			nSmoothimg=2;
			nSmoothnew=2;		
			setstpixnew(1);
			if (nwhl==1) Cancontwh.canrepaint(1);
			else Cancontnw.canrepaint(1);
			nSF=1;
		}
	}

	/**
	 * Blocks until the MediaTracker reports the image done; an interrupt is ignored, so a partly
	 * loaded image can be returned.
	 */
	public Image getI(String nm){
		MediaTracker t=new MediaTracker(this);
		Image i=getImage(getCodeBase(),nm);
		t.addImage(i,0);
		try{
			t.waitForID(0);
		}catch(InterruptedException e){ }
		return i;
	}

	/**
	 * The visible amount of 10 limits values to 1..200; readImag later sets the maximum to zmax+10
	 * so the range tops out at zmax.
	 */
	Scrollbar sr=new Scrollbar(Scrollbar.HORIZONTAL,1,10,1,210);

	/**
	 * A missing parameter makes parseInt throw NumberFormatException, just like a non-numeric one,
	 * and both return defvalue.
	 */
	public int getParamint(int defvalue,String st){
		int ret;
		try{
			ret=Integer.parseInt(getParameter(st));
		}catch(NumberFormatException e){
			ret=defvalue;
		}
		return ret;
	}

	/**
	 * Reads the list twice: the first pass counts lines and looks for a leading L&R token, the
	 * second parses entries into arrays sized from that count.
	 */
	public void readtxt(){
		String st1="";
		int max=0;
		// The list name defaults to filelste.txt, resolved against the code base.
		String s=getParameter("filelist");
		if(s==null)s="filelste.txt";
		InputStreamReader isr=null;
		try{
			URL url=new URL(getCodeBase(),s);
			InputStream is=url.openStream();
			isr=new InputStreamReader(is);
			BufferedReader br=new BufferedReader(isr,64000);
			String str;
			StringTokenizer token;
			// Only the first comma-separated token of each line matters in this pass; every line
			// counts, including ones rejected later.
			while((str=br.readLine())!=null){
				token=new StringTokenizer(str,",",false);
				if(token.hasMoreTokens()){
					st1=token.nextToken();
					if(st1.equals("L&R"))nWF=1;
				}
				max++;
			}
			// One slot more than the line count is allocated so init can append the imgfile
			// parameter.
			stmax=max+1;
			stfile=new String[stmax];
			if(nWF==1)stfile1=new String[stmax];
			stname=new String[stmax];
			stmess=new String[stmax];
			max=0;
			// The list is read again from its start, whatever its length.
			isr.close();
			isr=new InputStreamReader(url.openStream());
			br=new BufferedReader(isr,64000);
			while((str=br.readLine())!=null){
				// Delimiters are returned as tokens here, so an empty field shows up as a ","
				// token and can be told apart from a name.
				token=new StringTokenizer(str,",",true);
				if(token.hasMoreTokens()){
					stfile[max]=token.nextToken();
					// L&R and button lines are read but not counted; their slot is overwritten by
					// the next entry because max does not advance.
					if((!stfile[max].equals("L&R"))&&(!stfile[max].equals("button"))){
						int st1len=stfile[max].length();
						// Entries shorter than five characters or not ending in .jpg, jpeg, .png,
						// .gif or .jps (any case) are skipped the same way.
						if(st1len<5)continue;
						String st2=stfile[max].substring(st1len-4,st1len).toLowerCase();
						int ff=0;
						if(st2.equals(".jpg")||st2.equals("jpeg")||st2.equals(".png")||st2.equals(".gif")||st2.equals(".jps"))ff=1;
						if(ff==0)continue;
						if(token.hasMoreTokens())token.nextToken();
						// In L&R lists the second file is the next field; a line without it is
						// skipped.
						if(nWF==1){
							if(token.hasMoreTokens())stfile1[max]=token.nextToken();
							else continue;
							if(token.hasMoreTokens())token.nextToken();
						}
						if(token.hasMoreTokens())stname[max]=token.nextToken();
						else stname[max]=" ";
						// For "a.jpg,,Note" the token after the first comma is a second comma, so
						// the name becomes blank and that comma is not skipped; "Note" then
						// becomes the message. A blank name is replaced by the file name below.
						if(stname[max].equals(",")){
							stname[max]=" ";
						}else{
							if(token.hasMoreTokens())token.nextToken();
						}
						if(stname[max].equals(" "))stname[max]=stfile[max];

						// Only one more token is taken as the message, so text after a further
						// comma is dropped; with nothing left the message is null and showfileinfo
						// uses the name.
						if(token.hasMoreTokens()){
							stmess[max]=token.nextToken();
						}
						else stmess[max]=null;
						max++;
					}
				}
			}
			// The final count covers accepted entries only; any exception ends the read and is
			// swallowed, leaving stmax as last set.
			stmax=max;
		}catch(Exception e){
		}finally{
			try{
				if(isr!=null)isr.close();
			}catch(Exception e){ }
		}
	}

	/**
	 * Loads entry nn into img, derives the zoom cap and buffer sizes, and for modes 2..9 builds
	 * the composed buffer; callers then call setstpixnew to repaint.
	 */
	public void readImag(int nn){
		showStatus(wmsg);
		if(img!=null){
			img.flush(); img=null;
		}
		if(new_img3!=null){
			new_img3.flush(); new_img3=null;
		}
		if(new_img4!=null){
			new_img4.flush(); new_img4=null;
		}
		// A collection is forced only after an image that was too large to buffer.
		if(nlg==1)free();
		// For L&R lists the two files are drawn side by side into a new image twice the left
		// width, with the left image's height.
		if(nWF==0){
			img=getI(stfile[nn]);
		}else{		
			Image imgl=getI(stfile[nn]);
			Image imgr=getI(stfile1[nn]);
			int www=imgl.getWidth(this);
			img=createImage(www*2,imgl.getHeight(this));
			Graphics gr=img.getGraphics();
			gr.drawImage(imgl,0,0,this);
			gr.drawImage(imgr,www,0,this);
			imgl.flush(); imgl=null;
			imgr.flush(); imgr=null;
		}
		showStatus(wmsg1);
		c1.select(nn);
		// getWidth and getHeight return -1 while the size is unknown, so a failed load falls back
		// to 100 by 50.
		w=img.getWidth(this);
		h=img.getHeight(this);
		if(w<10)w=100;
		if(h<10)h=50;
		// zmax shrinks as the area grows: w=2000, h=750 gives 25000000/8000=3125, then
		// 312500/750=416, capped at 200; w=8000, h=3000 gives 781 then 26, so zmax becomes 100 and
		// nlg=1.
		zmax=25000000/(w*4);
		zmax=(zmax*100)/h;
		nlg=0;
		if(zmax>200)zmax=200;
		if(zmax<100){
			zmax=100; nlg=1;
		}
		sr.setMaximum(zmax+10);
		// new_pix3 must hold one half at zmax, e.g. w=2000, h=750, zmax=200 gives wm=2000,
		// hm=1500.
		wm=(w/2)*zmax/100;
		hm=h*zmax/100;
		dispx=w/2; dispy=h; centx=0; centy=0;
		pix=null; new_pix3=null; new_pix4=null;
		// For an oversized image no pixel arrays are allocated and the status line shows the size
		// warning instead.
		if(nlg==1) nstart=1;
		else{		
			pix=new int[w*h];
			new_pix3=new int[wm*hm];
			new_pix4=new int[w*h];
			setPix1();
			if(zoom==0)nfit=1;
			if(nfit==1)FitSize();
			if(zoom>zmax)zoom=zmax;
			// Modes 2..9 prefill new_pix3 and mark nstart, then build the buffer for their mode;
			// modes 3..7 build it at 100% and are scaled at paint time, modes 8 and 9 at the
			// current zoom.
			if ((sttype>1)&&(sttype<10)){
				nstart=1;
				setPix5();
				if(sttype==3)setPix2(0);
				if(sttype==4)setPix2(1);
				if(sttype==5)setPix2(2);
				if(sttype==6)setPix3(0);
				if(sttype==7)setPix3(1);
				if(sttype==8)setPix4(0);
				if(sttype==9)setPix4(1);
			}
		}
		// Page-flip creates its controller and canvas while init runs; later loads rebuild the
		// canvas's two half images and repaint.
		if(sttype==14){
			if(nfirst==1){			
				if(Cancont==null)Cancont=new canvascont(this);
				Cancont.canvasstart();
			}else{			
				Cancont.canvasmkimg();
				Cancont.canvasrepaint();
			}
		}
	}

	/**
	 * Runs the collector twice with finalization between them to free memory held by the previous
	 * large image.
	 */
	public void free(){
		Runtime rt=Runtime.getRuntime();
		rt.gc();
		rt.runFinalization();
		rt.gc();
	}

	/**
	 * Dragging the zoom bar leaves fit mode; in smooth mode the downscaled buffers are marked
	 * stale so the next paint rebuilds them.
	 */
	public void adjustmentValueChanged(AdjustmentEvent e){
		if(e.getAdjustable()==sr){
			nfit=0;
			zoombak=zoom;
			zoom=sr.getValue();
			lb.setText(""+zoom);
			// newscrollpos must see the old and new zoom before setstpix redraws.
			newscrollpos(zoombak,zoom);
			if(nSmooth==0){
				nSmoothimg=2;
				nSmoothnew=2;
			}
			setstpix();
		}
		requestFocus();
	}

	public void keyTyped(KeyEvent e){ }
	public void keyPressed(KeyEvent e){
		// Keys are ignored while the slide show loads its next image (nSF==2).
		if(nSF==2)return;
		switch (e.getKeyCode()){
		case KeyEvent.VK_SHIFT:
			nshift=1;
			break;
		case KeyEvent.VK_A:
			if(stmax<2)break;
			lb1.setText(""+nSS+"Sec.");
			// Toggles the slide show; turning it on restarts the countdown from nSS.
			nSF=(nSF+1)%2;
			if(nSF==0){
				bt0.setForeground(Color.black);
			}else{			
				bt0.setForeground(Color.blue);
				nST=nSS;
			}
			bt0.setLabel("SS");
			showfileinfo();
			break;
		case KeyEvent.VK_BACK_SPACE:
			if(stmax<2)break;
			// Steps back one image, wrapping from 0 to the last entry.
			stimg--;
			if(stimg<0)stimg=stmax-1;
			readImag(stimg);
			nSmoothimg=2;
			nSmoothnew=2;
			setstpixnew(1);
			break;
		case KeyEvent.VK_S:
			try{
				URL furl;
				// Opens the current image file in a new browser window.
				furl=new URL(getCodeBase(),stfile[stimg]);
				getAppletContext().showDocument(furl,"_blank");
			}catch(Exception ee){ }
			break;
		case KeyEvent.VK_M:
			// Toggles the control strip; the canvas is removed and created again so it picks up
			// the new bounds.
			nFull=(nFull+1)%2;
			SetButton();
			if(sttype==14){
				Cancont.canvasstop();
				if(Cancont==null)Cancont=new canvascont(this);
				Cancont.canvasstart();
			}else{
				if (nwhl==1) Cancontwh.canstop();
				else Cancontnw.canstop();
				if (nwhl==1) Cancontwh.canstart();
				else Cancontnw.canstart();
				nSmoothimg=2;
				nSmoothnew=2;
				setstpix();
			}
			break;
		case KeyEvent.VK_E:
			// Cycles the pane spacing 0, 1, 2, 0; only a repaint is needed because spacing affects
			// placement alone.
			nSpace=(nSpace+1)%3;
			if(nSpace==0){
				bt14.setForeground(Color.black);
			}else if(nSpace==1){			
				bt14.setForeground(Color.blue);
			}else{			
				bt14.setForeground(Color.red);
			}
			bt14.setLabel("SPC");
			if (nwhl==1) Cancontwh.canrepaint(1);
			else Cancontnw.canrepaint(1);
			break;
		case KeyEvent.VK_F:
			nfit=1;
			nSmoothimg=2;
			nSmoothnew=2;
			setstpix();
			break;
		case KeyEvent.VK_G:
			// Opens a fixed external page in a new window; failures are ignored.
			try{
				URL furl=new URL("http://stereo-viewer.example/jump/eng.htm");
				getAppletContext().showDocument(furl,"_blank");
			}catch(Exception ee){ }
			break;
		case KeyEvent.VK_H:
		case KeyEvent.VK_F1:
			try{
				URL furl;
				furl=new URL(getCodeBase(),"helpe.htm");
				getAppletContext().showDocument(furl,"_blank");
			}catch(Exception ee){ }
			break;
		case KeyEvent.VK_PAGE_UP:
		case KeyEvent.VK_F3:
			nfit=0;
			zoombak=zoom;
			// Zooms in by 4 points up to 200; setPix4 and FitSize apply the per-image zmax
			// separately.
			zoom+=4;
			if(zoom>200)zoom=200;
			newscrollpos(zoombak,zoom);
			if(nSmooth==0){
				nSmoothimg=2;
				nSmoothnew=2;
			}
			setstpix();
			break;
		case KeyEvent.VK_J:
			nfit=0;
			zoombak=zoom;
			// At 100% no downscale buffer is used, so both rebuild flags are cleared.
			zoom=100;
			newscrollpos(zoombak,zoom);
			nSmoothimg=0;
			nSmoothnew=0;
			setstpix();
			break;
		case KeyEvent.VK_F4:
			// F4 through F9 all share this pattern: leaving page-flip tears down the 3D canvas and
			// creates the 2D one first, then Shift picks the second mode of the pair (here
			// Interlaced or Vertical Int.).
			if(sttype==14){
				Cancont.canvasstop();
				// wheel or no wheel
				if (nwhl==1) Cancontwh.canstart();
				else Cancontnw.canstart();
			}
			// nshift is set by keyPressed and cleared by keyReleased on the Shift key.
			if(nshift==0)sttype=8;
			else sttype=9;
			c.select(sttype);
			nSmoothimg=2;
			nSmoothnew=2;
			setstpixnew(1);
			break;
		case KeyEvent.VK_F5:
			if(sttype==14){
				Cancont.canvasstop();
				// wheel or no wheel
				if (nwhl==1) Cancontwh.canstart();
				else Cancontnw.canstart();
			}
			if(nshift==0)sttype=13;
			else sttype=5;
			c.select(sttype);
			nSmoothimg=2;
			nSmoothnew=2;
			setstpixnew(1);
			break;
		case KeyEvent.VK_F6:
			if(sttype==14){
				Cancont.canvasstop();
				// wheel or no wheel
				if (nwhl==1) Cancontwh.canstart();
				else Cancontnw.canstart();
			}
			if(nshift==0)sttype=3;
			else sttype=4;
			c.select(sttype);
			nSmoothimg=2;
			nSmoothnew=2;
			setstpixnew(1);
			break;
		case KeyEvent.VK_F7:
			if(sttype==14){
				Cancont.canvasstop();
				// wheel or no wheel
				if (nwhl==1) Cancontwh.canstart();
				else Cancontnw.canstart();
			}
			if(nshift==0)sttype=6;
			else sttype=7;
			c.select(sttype);
			nSmoothimg=2;
			nSmoothnew=2;
			setstpixnew(1);
			break;
		case KeyEvent.VK_F8:
			// F8 enters page-flip unless Java 3D is known missing or page-flip is already active.
			if(gl4==1)break;
			if(sttype==14)break;
			if(sttype!=14){
				if (nwhl==1) Cancontwh.canstop();
				else Cancontnw.canstop();
			}
			sttype=14;
			// Java 3D is probed once; if it is missing, page-flip is removed from the choice and
			// the viewer returns to Cross-eyed on the 2D canvas.
			if(gl4==0){			
				gl4=2;
				try{
					Class.forName("javax.media.j3d.Canvas3D");
				}catch(Exception ee){					
					c.removeAll();
					for(int ii=0;ii<14;ii++)c.addItem(strfil[ii]);
					gl4=1;
					sttype=1;
				}
			}
			c.select(sttype);
			if(sttype==1){
				// wheel or no wheel
				if (nwhl==1) Cancontwh.canstart();
				else Cancontnw.canstart();
				nSmoothimg=2;
				nSmoothnew=2;	
				setstpixnew(1);
			}else{			
				if(Cancont==null)Cancont=new canvascont(this);
				Cancont.canvasstart();
			}
			break;
		case KeyEvent.VK_X:
			// Swap only changes which half is drawn where, so the downscale from pix stays valid
			// (nSmoothimg=1) while the composed buffer is rebuilt.
			swp=(swp+1)%2;
			if(swp==0)bt5.setForeground(Color.black);
			else{		
				bt5.setForeground(Color.blue);
			}
			bt5.setLabel("Swap");
			// nSmoothimg=1 keeps the existing new_pix4 from pix; nSmoothnew=2 forces the composed
			// downscale again.
			nSmoothimg=1;
			nSmoothnew=2;
			setstpixnew(1);
			break;
		case KeyEvent.VK_R:
			nSmooth=(nSmooth+1)%2;
			if(nSmooth==0)bt13.setForeground(Color.black);
			else{		
				bt13.setForeground(Color.blue);
			}
			bt13.setLabel("Fast");
			nSmoothimg=2;
			nSmoothnew=2;	
			// Interlaced modes rebuild because setPix4 chooses its sampling path by nSmooth; other
			// modes decide at paint time.
			if((sttype==8)||(sttype==9))setstpixnew(1);
			else{			
				if (nwhl==1) Cancontwh.canrepaint(1);
				else Cancontnw.canrepaint(1);
			}
			break;
		case KeyEvent.VK_F9:
			if(sttype==14){
				Cancont.canvasstop();
				// wheel or no wheel
				if (nwhl==1) Cancontwh.canstart();
				else Cancontnw.canstart();
			}
			// F9 toggles between Parallel-eyed and Cross-eyed; with Shift it selects Above/Below.
			if(nshift==0){
				if(sttype==1)sttype=0;
				else sttype=1;
			}
			else sttype=2;
			c.select(sttype);
			nSmoothimg=2;
			nSmoothnew=2;
			setstpixnew(1);
			break;
		case KeyEvent.VK_SPACE:
			if(stmax<2)break;
			stimg++;
			if(stimg>stmax-1)stimg=0;
			readImag(stimg);
			nSmoothimg=2;
			nSmoothnew=2;	
			setstpixnew(1);
			break;
		case KeyEvent.VK_PAGE_DOWN:
		case KeyEvent.VK_F2:
			nfit=0;
			zoombak=zoom;
			zoom-=4;
			// Zooms out by 4 points with a floor of 1.
			if(zoom<1)zoom=1;
			newscrollpos(zoombak,zoom);
			if(nSmooth==0){
				nSmoothimg=2; nSmoothnew=2;
			}
			setstpix();
			break;
		case KeyEvent.VK_LEFT:
			// dltx is signed and split into two nonnegative offsets: dltx=-4 gives dxl=4, dxr=0;
			// dltx=8 gives dxl=0, dxr=8.
			dltx+=4;
			if(dltx<0){
				dxl=-dltx; dxr=0;
			}else{			
				dxl=0; dxr=dltx;
			}
			setshift();
			break;
		case KeyEvent.VK_RIGHT:
			dltx-=4;
			if(dltx<0){
				dxl=-dltx; dxr=0;
			}else{			
				dxl=0; dxr=dltx;
			}
			setshift();
			break;
		case KeyEvent.VK_UP:
			// Vertical alignment follows the same split into dyl and dyr.
			dlty-=4;
			if(dlty<0){
				dyl=-dlty; dyr=0;
			}else{			
				dyl=0; dyr=dlty;
			}
			setshift();
			break;
		case KeyEvent.VK_DOWN:
			dlty+=4;
			if(dlty<0){
				dyl=-dlty; dyr=0;
			}else{			
				dyl=0; dyr=dlty;
			}
			setshift();
			break;
		case KeyEvent.VK_HOME:
			// Home clears all alignment offsets and redraws.
			dltx=0;
			dlty=0;
			dyl=0;
			dyr=0;
			dxl=0;
			dxr=0;
			nSmoothimg=1;
			nSmoothnew=2;
			setstpixnew(1);
			break;
		}
	}
	
	public void keyReleased(KeyEvent e){
			switch (e.getKeyCode()){
			case KeyEvent.VK_SHIFT:
				nshift=0;
				break;
			}
	}
	
	/**
	 * Writes the current entry's message, or its name, to the status bar with zoom, alignment,
	 * swap, fast mode and slide show state; an oversized image shows only the warning.
	 */
	public void showfileinfo(){
		String str2=" (Slide Show OFF)";
		String str4=" (Fast mode)";
		String str5=" (Slide Show ON "+nST+"Sec.)";
		String str="";
		String str1="";
		
		str=" ("+ver+") (Zoom = "+zoom+")";
		str=str+" (Align x = "+dltx+" y = "+dlty+")";
		str=str+" (swp ="+swp+")";
		if(nSmooth==1)str=str+str4;
		if(stmax<2)str1=str;
		else{		
			if(nSF==0)str1=str+str2;
			else str1=str+str5;
		}
		// stmess holds null for entries without a message, so the name is shown instead.
		if(nlg==1)showStatus(wmsg2);
		else if(stmess[stimg]==null)showStatus(stname[stimg]+str1);
		else showStatus(stmess[stimg]+str1);
	}

	/**
	 * Alignment does not affect the full-image downscale, so only the composed buffer is rebuilt.
	 */
	void setshift(){
		nSmoothimg=1;
		nSmoothnew=2;
		setstpixnew(1);
	}

	/**
	 * Fills pix with packed ARGB pixels, w per row; grab failures are ignored and leave pix zero.
	 */
	void setPix1(){
		PixelGrabber pg=new PixelGrabber(img,0,0,w,h,pix,0,w);
		try{
			pg.grabPixels();
		}catch(Exception e){}
		mimg3=null;
		mimg3=new MemoryImageSource(wm,hm,new_pix3,0,wm);
		// Animated sources let newPixels push later changes of new_pix3 and new_pix4 into the same
		// Image objects.
		mimg3.setAnimated(true);
		new_img3=createImage(mimg3);
		mimg4=null;
		mimg4=new MemoryImageSource(w,h,new_pix4,0,w);
		mimg4.setAnimated(true);
		new_img4=createImage(mimg4);
	}

	/**
	 * Crops each half by the larger offset so both shifted windows stay inside their half.
	 */
	void getDispSize(int zm){
		int mdx,mdy;
		if(dxl>dxr)mdx=dxl;
		else mdx=dxr;
		if(dyl>dyr)mdy=dyl;
		else mdy=dyr;
		// For w=2000, h=750, dxl=8, dyr=4, zm=50: mdx=8, mdy=4, dispx=(1000-8)*50/100=496,
		// dispy=(750-4)*50/100=373.
		dispx=(w/2-mdx)*zm/100;
		dispy=(h-mdy)*zm/100;
	}

	/**
	 * Gray anaglyph built at 100% scale into new_pix3 with row stride wm; the first half is read
	 * at offsets dxl/dyl, the second at w/2 plus dxr/dyr.
	 */
	void setPix2(int nn){
		int px, py, r, g, b, p=0, hh=0, hh2;
		getDispSize(100);
		for(int y=0;y<dispy;y++){
			hh=wm*y;
			hh2=w*(y+dyl);
			for(int x=0;x<dispx;x++){
				p=pix[hh2+x+dxl];
				r=(p>>16)&0xff;
				g=(p>>8)&0xff;
				b=(p)&0xff;
				// Gray uses weights 299, 587 and 114 per thousand, e.g. r=200, g=100, b=50 gives
				// 124200/1000=124.
				px=(r*299+g*587+b*114)/1000;
				p=pix[w*(y+dyr)+w/2+x+dxr];
				r=(p>>16)&0xff;
				g=(p>>8)&0xff;
				b=(p)&0xff;
				py=(r*299+g*587+b*114)/1000;
				// nn 0 puts the first half's gray in red and the second's in green and blue, nn 2
				// in red and green only, nn 1 in red and blue; swp exchanges the two grays.
				if(nn==0){				
					if(swp==0){				
						p=px<<16|py<<8|py;
					}
					else p=py<<16|px<<8|px;
				}else if (nn==2){			
					if(swp==0){				
						p=px<<16|py<<8;
					}
					else p=py<<16|px<<8;
				}else{					
					if(swp==0){				
						p=px<<16|py;
					}
					else p=py<<16|px;
				}
				// Alpha is forced opaque so the image draws without transparency.
				new_pix3[hh+x]=p|0xff000000;
			}
		}
		// Only the dispx by dispy region changed, so only it is pushed to the image.
		mimg3.newPixels(0,0,dispx,dispy);
		// Restores dispx/dispy to the current zoom, which canvaspaint and setZoom read.
		getDispSize(zoom);
	}

	/**
	 * Colour anaglyph: nn 0 takes red from the first half and green and blue from the second; nn 1
	 * replaces that red with the first half's gray; swp exchanges the halves.
	 */
	void setPix3(int nn){
		int px, py, r, g, b, p=0, hh2;
		getDispSize(100);
		for(int y=0;y<dispy;y++){
			hh2=w*(y+dyl);
			for(int x=0;x<dispx;x++){
				p=pix[hh2+x+dxl];
				r=(p>>16)&0xff;
				g=(p>>8)&0xff;
				b=(p)&0xff;
				px=(r<<16)|(g<<8)|(b);
				p=pix[w*(y+dyr)+x+w/2+dxr];
				r=(p>>16)&0xff;
				g=(p>>8)&0xff;
				b=(p)&0xff;
				py=(r<<16)|(g<<8)|(b);
				if(nn==0){
					if(swp==0){				
						p=(0xff<<24)|(px&0xff0000)|(py&0xffff);
					}else{		
						p=(0xff<<24)|(py&0xff0000)|(px&0xffff);
					}
				}else{				
					if(swp==0){				
						r=(px>>16)&0xff;
						g=(px>>8)&0xff;
						b=(px)&0xff;
						r=r*299+g*587+b*114;
						r=r/1000;
						p=(0xff<<24)|(r<<16)|(py&0xffff);
					}else{			
						r=(py>>16)&0xff;
						g=(py>>8)&0xff;
						b=(py)&0xff;
						r=r*299+g*587+b*114;
						r=r/1000;
						p=(0xff<<24)|(r<<16)|(px&0xffff);
					}
				}
				new_pix3[y*wm+x]=p;
			}
		}
		mimg3.newPixels(0,0,dispx,dispy);
		getDispSize(zoom);
	}

	// Box-filter downscale of the whole image into new_pix4 (nw x nh)
	void setZoomPix(int nw, int nh){
		// Separable box filter: the first pass averages runs of pixels in each row of pix into
		// new_pix4, the second averages runs of rows in place; needs nw at most w and nh at most
		// h.
		int i, p=0, rr=0, gg=0, bb=0;
		for(int y=0;y<h;y++){
			rr=0; gg=0; bb=0;
			i=0;
			int x2=0;
			for(int x=0;x<w;x++){
				p=pix[w*y+x];
				rr+=(p>>16)&0xff;
				gg+=(p>>8)&0xff;
				bb+=(p)&0xff;
				i++;
				// Output column x2 closes when w*(x2+1)/nw reaches x+1, e.g. w=10, nw=4 closes
				// after x=1, 4, 6, 9, averaging 2, 3, 2 and 3 pixels.
				if(w*(x2+1)/nw<=x+1){
					rr/=i; gg/=i; bb/=i;
					p=(0xff<<24)|(rr<<16)|(gg<<8)|(bb);
					new_pix4[y*w+x2]=p;
					rr=0; gg=0; bb=0;
					i=0;
					x2++;
				}
			}
		}

		// Writing row y2 in place is safe because y2 never exceeds the row y being read, and row
		// y2 has already been read.
		for(int x=0;x<nw;x++){
			rr=0; gg=0; bb=0;
			i=0;
			int y2=0;
			for(int y=0;y<h;y++){
				p=new_pix4[y*w+x];
				rr+=(p>>16)&0xff;
				gg+=(p>>8)&0xff;
				bb+=(p)&0xff;
				i++;
				if(h*(y2+1)/nh<=y+1){
					rr/=i; gg/=i; bb/=i;
					p=(0xff<<24)|(rr<<16)|(gg<<8)|(bb);
					new_pix4[y2*w+x]=p;
					rr=0; gg=0; bb=0;
					i=0;
					y2++;
				}
			}
		}
		// Only the nw by nh corner of new_pix4 is valid; its row stride stays w.
		mimg4.newPixels(0,0,nw,nh);
	}

	// Box-filter downscale of the composed anaglyph (new_pix3) into new_pix4
	void setZoomPix2(int nw, int nh){
		// Uses the same two-pass average over the dispx by dispy region of new_pix3 taken at 100%,
		// then restores the zoomed display size.
		int i, p=0, rr=0, gg=0, bb=0;
		getDispSize(100);
		for(int y=0;y<dispy;y++){
			rr=0; gg=0; bb=0;
			i=0;
			int x2=0;
			for(int x=0;x<dispx;x++){
				p=new_pix3[y*wm+x];
				rr+=(p>>16)&0xff;
				gg+=(p>>8)&0xff;
				bb+=(p)&0xff;
				i++;
				// Reads new_pix3 with its stride wm but writes new_pix4 with stride w.
				if(dispx*(x2+1)/nw<=x+1){
					rr/=i; gg/=i; bb/=i;
					p=(0xff<<24)|(rr<<16)|(gg<<8)|(bb);
					new_pix4[y*w+x2]=p;
					rr=0; gg=0; bb=0;
					i=0;
					x2++;
				}
			}
		}

		for(int x=0;x<nw;x++){
			rr=0; gg=0; bb=0;
			i=0;
			int y2=0;
			for(int y=0;y<dispy;y++){
				p=new_pix4[y*w+x];
				rr+=(p>>16)&0xff;
				gg+=(p>>8)&0xff;
				bb+=(p)&0xff;
				i++;
				if(dispy*(y2+1)/nh<=y+1){
					rr/=i; gg/=i; bb/=i;
					p=(0xff<<24)|(rr<<16)|(gg<<8)|(bb);
					new_pix4[y2*w+x]=p;
					rr=0; gg=0; bb=0;
					i=0;
					y2++;
				}
			}
		}
		mimg4.newPixels(0,0,nw,nh);
		// Restores dispx/dispy for the current zoom.
		getDispSize(zoom);
	}

	/**
	 * Interlaced output built directly at display scale into new_pix3, which canvaspaint then
	 * copies one to one.
	 */
	void setPix4(int nn){
		// The clamp keeps dispx by dispy inside the wm by hm buffer sized for zmax.
		if(zoom>zmax)zoom=zmax;
		// Below 100% in smooth mode the image is box-filtered first instead of sampled.
		if(nSmooth==0 && zoom<100){
			setPix42(nn);
			return;
		}
		getDispSize(zoom);
		if(nn==0){		
			for(int y=0;y<dispy;y++){
				for(int x=0;x<dispx;x++){
					// Nearest sampling maps display row y to source row y*100/zoom, e.g. zoom 50
					// and y=3 read row 6; rows with y%2 equal to swp come from the second half.
					if(y%2==swp)new_pix3[y*wm+x]=pix[w*(y*100/zoom+dyr)+w/2+x*100/zoom+dxr];
					else new_pix3[y*wm+x]=pix[w*(y*100/zoom+dyl)+x*100/zoom+dxl];
				}
			}
		}else{			
			// Vertical interleave alternates columns between the halves by x%2 and swp.
			int rr=0, bb=0;
			int pn[]=new int[dispx];
			for(int y=0;y<dispy;y++){
				for(int x=0;x<dispx;x++){
					if(x%2==swp) pn[x]=pix[w*(y*100/zoom+dyr)+w/2+x*100/zoom+dxr];
					else pn[x]=pix[w*(y*100/zoom+dyl)+x*100/zoom+dxl];
				}
				// Each output pixel keeps red and blue of its own column but takes green from the
				// previous column; the first column gets zero green.
				int rrbb=0;
				for(int x=0;x<dispx;x++){
					rr=(pn[x]>>16)&0xff;
					bb=pn[x]&0xff;
					new_pix3[y*wm+x]=(0xff<<24)|(rr<<16)|(rrbb<<8)|(bb);
					rrbb=(pn[x]>>8)&0xff;
				}
			}
			pn=null;
		}
		mimg3.newPixels(0,0,dispx,dispy);
	}

	/**
	 * Downscales the whole pair to w*zoom/100 wide first, then copies without further scaling, so
	 * the second half starts at w*zoom/200 in each downscaled row.
	 */
	void setPix42(int nn){
		setZoomPix(w*zoom/100,h*zoom/100);
		getDispSize(zoom);
		if(nn==0){		
			// Offsets are scaled to the downscaled image, e.g. dxr=8 at zoom 50 gives 4.
			int dxrc=dxr*zoom/100, dyrc=dyr*zoom/100, dxlc=dxl*zoom/100, dylc=dyl*zoom/100;
			for(int y=0;y<dispy;y++){
				for(int x=0;x<dispx;x++){
					if(y%2==swp)new_pix3[y*wm+x]=new_pix4[w*(y+dyrc)+w*zoom/200+x+dxrc];
					else new_pix3[y*wm+x]=new_pix4[w*(y+dylc)+x+dxlc];
				}
			}
		}else{			
			int rr=0, bb=0;
			int pn[]=new int[dispx];
			int dxrc=dxr*zoom/100, dyrc=dyr*zoom/100, dxlc=dxl*zoom/100, dylc=dyl*zoom/100;
			for(int y=0;y<dispy;y++){
				for(int x=0;x<dispx;x++){
					if(x%2==swp)pn[x]=new_pix4[w*(y+dyrc)+w*zoom/200+x+dxrc];
					else pn[x]=new_pix4[w*(y+dylc)+x+dxlc];
				}
				int rrbb=0;
				for(int x=0;x<dispx;x++){
					rr=(pn[x]>>16)&0xff;
					bb=pn[x]&0xff;
					new_pix3[y*wm+x]=(0xff<<24)|(rr<<16)|(rrbb<<8)|(bb);
					rrbb=(pn[x]>>8)&0xff;
				}
			}
			pn=null;
		}
		mimg3.newPixels(0,0,dispx,dispy);
	}

	/**
	 * Fills the whole new_pix3 buffer with the colour of the first source pixel so no stale pixels
	 * show around the composed area.
	 */
	void setPix5(){
		for(int y=0;y<hm;y++){
			for(int x=0;x<wm;x++){
				new_pix3[y*wm+x]=pix[0];
			}
		}
		mimg3.newPixels(0,0,wm,hm);
	}

	/**
	 * Clamps the scroll, then centres the content in any direction where it is smaller than the
	 * viewport, zeroing the scroll there.
	 */
	void setZoom(){
		centx=0; centy=0;
		int apxt=apx1;
		int apxt1=apx2;
		checkscroll();
		getDispSize(zoom);
		// Side-by-side modes use half the width per pane, Above/Below half the height; all other
		// modes use the whole viewport.
		if((sttype==0)||(sttype==1)||(sttype==10)||(sttype==11)||(sttype==12))apxt1=apx2;
		else apxt1=apx4;
		if(sttype==2)apxt=apy2-apy1;
		else apxt=apy4-apy1;
		// E.g. pane width 400 and dispx 300 give centx=50.
		if(apxt1-apx1>dispx){
			sx=0;
			centx=(apxt1-apx1-dispx)/2;
		}
		if(apxt>dispy){
			sy=0;
			centy=(apxt-dispy)/2;
		}
	}

	/**
	 * Full redraw after an image, mode, swap or alignment change: sync zoom controls, rebuild the
	 * mode's buffer, recentre and repaint with nnc clearing paints.
	 */
	void setstpixnew(int nnc){
		if(nfit==1)FitSize();
		sr.setValue(zoom);
		if(nfit==0)lb.setText(""+zoom);
		else lb.setText(""+zoom+"F");
		// Page-flip draws from its own buffers, so only its canvas is repainted.
		if(sttype==14){
			Cancont.canvasrepaint();
			return;
		}
		// Modes 3..7 are rebuilt here at 100% because their buffer depends on alignment and swap
		// but not on zoom.
		if(sttype==3)setPix2(0);
		if(sttype==4)setPix2(1);
		if(sttype==5)setPix2(2);
		if(sttype==6)setPix3(0);
		if(sttype==7)setPix3(1);
		if(sttype==8)setPix4(0);
		if(sttype==9)setPix4(1);
		// setZoom must follow the rebuild, since the builders reset dispx/dispy.
		setZoom();
		if (nwhl==1) Cancontwh.canrepaint(nnc);
		else Cancontnw.canrepaint(nnc);
	}

	/**
	 * Zoom-only redraw: only the interlaced buffers depend on zoom; the others are scaled when
	 * painted.
	 */
	void setstpix(){
		if(nfit==1)FitSize();
		sr.setValue(zoom);
		if(nfit==0)lb.setText(""+zoom);
		else lb.setText(""+zoom+"F");
		if(sttype==14){
			Cancont.canvasrepaint();
			return;
		}
		// Modes 3..7 are not rebuilt here; their new_img3 is scaled when painted, and below 100%
		// in smooth mode it is downscaled again because the callers set nSmoothnew to 2.
		if(sttype==8)setPix4(0);
		if(sttype==9)setPix4(1);
		setZoom();
		if (nwhl==1) Cancontwh.canrepaint(1);
		else Cancontnw.canrepaint(1);
	}

	/**
	 * Fit zoom is the smaller of the width and height ratios, e.g. pane 400 by 600 and a 2000 by
	 * 750 pair give 400*200/2000=40 and 600*100/750=80, so zoom 40.
	 */
	void FitSize(){
		int apxt=apx1;
		int apxt1=apx2;
		int apxt2,apxt3, zz;
		sx=0;
		sy=0;
		if((sttype==0)||(sttype==1)||(sttype==10)||(sttype==11)||(sttype==12))apxt1=apx2;
		else apxt1=apx4;
		if(sttype==2)apxt=apy2-apy1;
		else apxt=apy4-apy1;
		apxt2=apxt1-apx1;
		apxt3=apxt;
		// One half is w/2 wide, hence 200 instead of 100.
		apxt2=apxt2*200/w;
		apxt3=apxt3*100/h;
		if(apxt2<apxt3)zz=apxt2;
		else zz=apxt3;
		zoom=zz;
		// The fitted value is still capped at zmax.
		if(zoom>zmax)zoom=zmax;
		sr.setValue(zoom);
		lb.setText(""+zoom+"F");
	}

	/**
	 * Adjusts the scroll origin when zoom changes from zmb to zmn; the result is clamped later by
	 * checkscroll.
	 */
	void newscrollpos(int zmb, int zmn){
	 	int ggx1, ggy1, ggx2, ggy2, mdx, mdy;
		if(dxl>dxr)mdx=dxl;
		else mdx=dxr;
		if(dyl>dyr)mdy=dyl;
		else mdy=dyr;
		ggx1=(w/2-mdx)*zmb/100;
	 	ggy1=(h-mdy)*zmb/100;
	 	ggx2=(w/2-mdx)*zmn/100;
	 	ggy2=(h-mdy)*zmn/100;
		// E.g. cropped half width 1000, zmb=100, zmn=50, sx=200: ggx1=1000, ggx2=500,
		// sx=400+(-500)*100/100=-100, which checkscroll turns into 0.
		sx=sx*zmb/zmn+(ggx2-ggx1)*100/(zmn*2);
		sy=sy*zmb/zmn+(ggy2-ggy1)*100/(zmn*2);
	}

	/**
	 * Clamps sx/sy so the visible window does not run past the cropped half, and resets them to 0
	 * when the content fits or the value is negative.
	 */
	void checkscroll(){
		int mdx,mdy;
		if(dxl>dxr)mdx=dxl;
		else mdx=dxr;
		if(dyl>dyr)mdy=dyl;
		else mdy=dyr;
		// E.g. side-by-side with w/2=1000, no crop, pane 400 wide at zoom 50: sx is capped at
		// 1000-800=200.
		if((sttype==0)||(sttype==1)||(sttype==10)||(sttype==11)||(sttype==12)){
			if(sx>w/2-mdx-(apx2-apx1)*100/zoom)sx=w/2-mdx-(apx2-apx1)*100/zoom;
			if((apx2-apx1>dispx)||(sx<0))sx=0;
			if(sy>h-mdy-(apy4-apy1)*100/zoom)sy=h-mdy-(apy4-apy1)*100/zoom;
			if((apy4-apy1>dispy)||(sy<0))sy=0;
		}else{			
			if(sttype==2){	
			if(sx>w/2-mdx-(apx4-apx1)*100/zoom)sx=w/2-mdx-(apx4-apx1)*100/zoom;
			if((apx4-apx1>dispx)||(sx<0))sx=0;
			if(sy>h-mdy-(apy2-apy1)*100/zoom)sy=h-mdy-(apy2-apy1)*100/zoom;
			if((apy2-apy1>dispy)||(sy<0))sy=0;
			}else{		
				// Interlaced scroll is in display pixels, so it is compared with dispx directly.
				if((sttype==8)||(sttype==9)){	
					if(sx>dispx-(apx4-apx1))sx=dispx-(apx4-apx1);
					if((apx4-apx1>dispx)||(sx<0))sx=0;
					if(sy>dispy-(apy4-apy1))sy=dispy-(apy4-apy1);
					if((apy4-apy1>dispy)||(sy<0))sy=0;
				}else{		
					if(sx>w/2-mdx-(apx4-apx1)*100/zoom)sx=w/2-mdx-(apx4-apx1)*100/zoom;
					if((apx4-apx1>dispx)||(sx<0))sx=0;
					if(sy>h-mdy-(apy4-apy1)*100/zoom)sy=h-mdy-(apy4-apy1)*100/zoom;
					if((apy4-apy1>dispy)||(sy<0))sy=0;
				}
			}
		}
	}

	/**
	 * The mode choice maps the selected label to its index; an unmatched label leaves sttype at 0.
	 */
	public void itemStateChanged(ItemEvent e){
		if (e.getItemSelectable() == c){
			int si=sttype;
			sttype=0;
			for(int ii=0;ii<15;ii++){
				if(strfil[ii].equals(e.getItem())){
					sttype=ii;
				}
			}
			// Reselecting the current mode does nothing.
			if(sttype==si)return;
			// Leaving page-flip removes the 3D canvas and restores the 2D one before redrawing.
			if(si==14){		
				Cancont.canvasstop();
				// wheel or no wheel
				if (nwhl==1) Cancontwh.canstart();
				else Cancontnw.canstart();
			}

			if(sttype!=14){
				nSmoothimg=2;
				nSmoothnew=2;
				setstpixnew(2);
			}else{
				if (nwhl==1) Cancontwh.canstop();
				else Cancontnw.canstop();
				// Entering page-flip removes the 2D canvas; if Java 3D then fails to load, the 2D
				// canvas is recreated in Cross-eyed mode.
				if(gl4!=2){			
					gl4=2;
					try{
						Class.forName("javax.media.j3d.Canvas3D");
					}catch(Exception noj3dc){						
						c.removeAll();
						for(int ii=0;ii<14;ii++)c.addItem(strfil[ii]);
						gl4=1;
						sttype=1;
						c.select(sttype);
					}
				}
				if(sttype==1){
					// wheel or no wheel
					if (nwhl==1) Cancontwh.canstart();
					else Cancontnw.canstart();
					nSmoothimg=2;
					nSmoothnew=2;	
					setstpixnew(2);
				}else{			
					if(Cancont==null)Cancont=new canvascont(this);
					Cancont.canvasstart();
				}
			}
		}
		if (e.getItemSelectable() == c1){
			// An image is found by display name; with duplicate names the last match wins.
			int si=-1;
			for(int ii=0;ii<stmax;ii++){
				if(stname[ii].equals(e.getItem())){
					si=ii;
				}
			}
			if(si<0)return;
			if(stimg==si)return;
			stimg=si;
			readImag(stimg);
			nSmoothimg=2;
			nSmoothnew=2;
			setstpixnew(2);
		}
		requestFocus();
	}

	/**
	 * Buttons mirror the keyboard commands; each ends by returning focus to the applet so keys
	 * keep working.
	 */
	public void actionPerformed(ActionEvent ae){
		if(ae.getSource()==bt0){
			lb1.setText(""+nSS+"Sec.");
			nSF=(nSF+1)%2;
			if(nSF==0){
				bt0.setForeground(Color.black);
			}else{			
				bt0.setForeground(Color.blue);
				nST=nSS;
			}
			bt0.setLabel("SS");
			showfileinfo();
		}
		if(ae.getSource()==bt3){
			// The period stays within 1..9 seconds and is used from the next toggle or the next
			// slide.
			nSS--;
			if(nSS<1)nSS=1;
			lb1.setText(""+nSS+"Sec.");
		}
		if(ae.getSource()==bt4){
			nSS++;
			if(nSS>9)nSS=9;
			lb1.setText(""+nSS+"Sec.");
		}
		if(ae.getSource()==bt6){
			nfit=0;
			zoombak=zoom;
			zoom=100;
			newscrollpos(zoombak,zoom);
			// At 100% no downscale buffer is needed.
			nSmoothimg=0;
			nSmoothnew=0;
			setstpix();
		}
		if(ae.getSource()==bt7){
			nfit=1;
			nSmoothimg=2;
			nSmoothnew=2;
			setstpix();
		}
		if(ae.getSource()==bt1){
			stimg--;
			if(stimg<0)stimg=stmax-1;
			readImag(stimg);
			nSmoothimg=2;
			nSmoothnew=2;
			setstpixnew(1);
		}
		if(ae.getSource()==bt2){
			stimg++;
			if(stimg>stmax-1)stimg=0;
			readImag(stimg);
			nSmoothimg=2;
			nSmoothnew=2;
			setstpixnew(1);
		}
		if(ae.getSource()==bt5){
			swp=(swp+1)%2;
			if(swp==0)bt5.setForeground(Color.black);
			else{		
				bt5.setForeground(Color.blue);
			}
			bt5.setLabel("Swap");
			nSmoothimg=1;
			nSmoothnew=2;
			setstpixnew(1);
		}
		if(ae.getSource()==bt13){
			nSmooth=(nSmooth+1)%2;
			if(nSmooth==0)bt13.setForeground(Color.black);
			else{		
				bt13.setForeground(Color.blue);
			}
			bt13.setLabel("Fast");
			nSmoothimg=2;
			nSmoothnew=2;
			if((sttype==8)||(sttype==9))setstpixnew(1);
			else{			
				if (nwhl==1) Cancontwh.canrepaint(1);
				else Cancontnw.canrepaint(1);
			}
		}
		
		if(ae.getSource()==bt14){
			nSpace=(nSpace+1)%3;
			if(nSpace==0){
				bt14.setForeground(Color.black);
			}else if(nSpace==1){			
				bt14.setForeground(Color.blue);
			}else{			
				bt14.setForeground(Color.red);
			}
			bt14.setLabel("SPC");
			if (nwhl==1) Cancontwh.canrepaint(1);
			else Cancontnw.canrepaint(1);
		}
	
		if(ae.getSource()==bt8){
			dltx+=4;
			if(dltx<0){
				dxl=-dltx; dxr=0;
			}else{			
				dxl=0; dxr=dltx;
			}
			setshift();
		}
		if(ae.getSource()==bt9){
			dltx-=4;
			if(dltx<0){
				dxl=-dltx; dxr=0;
			}else{			
				dxl=0; dxr=dltx;
			}
			setshift();
		}
		if(ae.getSource()==bt10){
			dlty-=4;
			if(dlty<0){
				dyl=-dlty; dyr=0;
			}else{			
				dyl=0; dyr=dlty;
			}
			setshift();
		}
		if(ae.getSource()==bt11){
			dlty+=4;
			if(dlty<0){
				dyl=-dlty; dyr=0;
			}else{			
				dyl=0; dyr=dlty;
			}
			setshift();
		}
		if(ae.getSource()==bt12){
			dltx=0;
			dlty=0;
			dyl=0;
			dyr=0;
			dxl=0;
			dxr=0;
			nSmoothimg=1;
			nSmoothnew=2;
			setstpixnew(1);
		}
		requestFocus();
	}

	/**
	 * Stores the drag anchor; mouseDragged moves it along with each step.
	 */
	public void mousePressed(MouseEvent e){
		dx=e.getX();
		dy=e.getY();
		requestFocus();
	}

	public void mouseReleased(MouseEvent e){ }

	public void mouseEntered(MouseEvent e){ }

	public void mouseExited(MouseEvent e){ }

	public void mouseClicked(MouseEvent e){ }

	public void mouseMoved(MouseEvent e){}

	/**
	 * Dragging pans the view; in page-flip the 3D canvas handles its own dragging.
	 */
	public void mouseDragged(MouseEvent e){
		if(sttype==14)return;
		int x=e.getX();
		int y=e.getY();
		if((sttype==0)||(sttype==1)||(sttype==10)||(sttype==11)||(sttype==12)){	
			// If the content already fits in both directions nothing moves; otherwise only the
			// axis that overflows scrolls.
			if((apx2-apx1>dispx-2)&&(apy4-apy1>dispy-2))return;
			// Screen motion is converted to source pixels, e.g. 10 pixels at zoom 50 move sx by
			// 20.
			if(apx2-apx1<dispx)sx+=(dx-x)*100/zoom;
			if(apy4-apy1<dispy)sy+=(dy-y)*100/zoom;
		}else{			
			if(sttype==2){	
				if((apx4-apx1>dispx-2)&&(apy2-apy1>dispy-2))return;
				if(apx4-apx1<dispx)sx+=(dx-x)*100/zoom;
				if(apy2-apy1<dispy)sy+=(dy-y)*100/zoom;
			}else{		
				if((sttype==8)||(sttype==9)){	
					if((apx4-apx1>dispx-2)&&(apy4-apy1>dispy-2))return;
					// Interlaced buffers are already at display scale, so motion is applied
					// unscaled.
					if(apx4-apx1<dispx)sx+=(dx-x);
					if(apy4-apy1<dispy)sy+=(dy-y);
				}else{		
					if((apx4-apx1>dispx-2)&&(apy4-apy1>dispy-2))return;
					if(apx4-apx1<dispx)sx+=(dx-x)*100/zoom;
					if(apy4-apy1<dispy)sy+=(dy-y)*100/zoom;
				}
			}
		}
		// Clamps before repaint; a repaint count of 0 means no clearing.
		checkscroll();
		dx=x;
		dy=y;
		if (nwhl==1) Cancontwh.canrepaint(0);
		else Cancontnw.canrepaint(0);
		}

	/**
	 * Paints the 2D canvas for every mode except page-flip: srcx1..srcx2 and srcx3..srcx4 (or srcy
	 * ranges) are the destination panes, and srcx0/srcy0 end the source window.
	 */
	public void canvaspaint(Graphics ga){
		showfileinfo();
		int mdx,mdy,srcx0,srcx1,srcx2,srcx3,srcx4,srcy0,srcy1,srcy2,srcy3,srcy4;
		d=getSize();
		// A size change recomputes the split, refits when in fit mode and resizes and redraws the
		// canvas.
		if((d.width!=apx)||(d.height!=apy)){
			apx=d.width;
			apy=d.height;
			apx1=0;
			apx4=apx;
			apx2=apx1+(apx4-5)/2;
			apx3=apx4-(apx4-5)/2;
			apy1=0;
			if(nFull==0) apy4=apy-30;
			else apy4=apy;
			apy2=apy1+(apy4-5)/2;
			apy3=apy4-(apy4-5)/2;
			if(nfit==1)FitSize();
			if(sttype==14)Cancont.canresize();
			else{			
				if (nwhl==1) Cancontwh.canresize();
				else Cancontnw.canresize();
				nSmoothimg=2;
				nSmoothnew=2;
				setstpixnew(1);
			}
		}
		srcx1=apx1+centx;
		srcy1=apy1+centy;
		srcx2=apx2-centx;
		srcy2=apy4-centy;
		// Source width equals the pane width in source pixels, e.g. a 400-pixel pane at zoom 50
		// covers 800.
		srcx0=sx+(srcx2-srcx1)*100/zoom;
		srcy0=sy+(srcy2-srcy1)*100/zoom;
		srcx3=apx3+centx;
		srcx4=apx4-centx;
		if(dxl>dxr)mdx=dxl;
		else mdx=dxr;
		if(dyl>dyr)mdy=dyl;
		else mdy=dyr;
		// Scroll and offsets converted to the coordinates of the downscaled new_img4.
		int sxc=sx*zoom/100, syc=sy*zoom/100, dxrc=dxr*zoom/100, dyrc=dyr*zoom/100;
		int dxlc=dxl*zoom/100, dylc=dyl*zoom/100;

		if((sttype==0)||(sttype==1)||(sttype==10)||(sttype==11)||(sttype==12)){
			// When a half is narrower than its pane, nSpace 0 centres it in the pane, 1 pushes
			// both halves against the middle gap, 2 pushes them to the outer edges.
			if(centx>0){
				if(nSpace==0){
					srcx1=apx1+centx; srcx2=srcx1+dispx; srcx3=apx4-centx-dispx; srcx4=srcx3+dispx;
				}else if(nSpace==1){	
					srcx1=apx2-dispx; srcx2=apx2; srcx3=apx3; srcx4=apx3+dispx;
				}else{				
					srcx1=0; srcx2=dispx; srcx3=apx4-dispx; srcx4=apx4;
				}
				// Centred content shows the whole cropped half, so the source window ends at its
				// width.
				srcx0=w/2-mdx;
			}
			if(centy>0){
				srcy1=apy1+centy; srcy2=srcy1+dispy; srcy0=h-mdy;
			}
			// Fast mode and zoom of 100% or more draw straight from img and let drawImage scale
			// it.
			if((nSmooth==1)||(zoom>=100)){		
				if(nclear>0){			
					ga.clearRect(0,0,apx,apy);
					nclear--;
				}
				if(swp==0){				
				 	// Cross-eyed puts the second half in the left pane; Parallel-eyed and Mirrored
				 	// right put the first half there unflipped; Mirrored left and Mirrored both
				 	// give destination x from srcx2 to srcx1, which draws it mirrored.
				 	if(sttype==1){	
				 		ga.drawImage(img,srcx1,srcy1,srcx2,srcy2,sx+w/2+dxr,sy+dyr,srcx0+w/2+dxr,srcy0+dyr,this);
				 	}else{			
				 		if((sttype==0)||(sttype==11))ga.drawImage(img,srcx1,srcy1,srcx2,srcy2,sx+dxr,sy+dyr,srcx0+dxr,srcy0+dyr,this);
				 		else ga.drawImage(img,srcx2,srcy1,srcx1,srcy2,sx+dxr,sy+dyr,srcx0+dxr,srcy0+dyr,this);
				 	}
				 	ga.drawImage(img,srcx3+1,srcy1,srcx3,srcy1+1,0,0,1,1,this);
				 	if(sttype==1){	
				 		ga.drawImage(img,srcx3,srcy1,srcx4,srcy2,sx+dxl,sy+dyl,srcx0+dxl,srcy0+dyl,this);
				 	}else{			
				 		if((sttype==0)||(sttype==10))ga.drawImage(img,srcx3,srcy1,srcx4,srcy2,sx+w/2+dxl,sy+dyl,srcx0+w/2+dxl,srcy0+dyl,this);
				 		else ga.drawImage(img,srcx4,srcy1,srcx3,srcy2,sx+w/2+dxl,sy+dyl,srcx0+w/2+dxl,srcy0+dyl,this);
				 	}
				}else{			
				 	if(sttype==1){	
				 		ga.drawImage(img,srcx1,srcy1,srcx2,srcy2,sx+dxr,sy+dyr,srcx0+dxr,srcy0+dyr,this);
				 	}else{			
				 		if((sttype==0)||(sttype==11))ga.drawImage(img,srcx1,srcy1,srcx2,srcy2,sx+w/2+dxr,sy+dyr,srcx0+w/2+dxr,srcy0+dyr,this);
				 		else ga.drawImage(img,srcx2,srcy1,srcx1,srcy2,sx+w/2+dxr,sy+dyr,srcx0+w/2+dxr,srcy0+dyr,this);
				 	}
				 	ga.drawImage(img,srcx3+1,srcy1,srcx3,srcy1+1,0,0,1,1,this);
				 	if(sttype==1){				
				 		ga.drawImage(img,srcx3,srcy1,srcx4,srcy2,sx+w/2+dxl,sy+dyl,srcx0+w/2+dxl,srcy0+dyl,this);
				 	}else{			
				 		if((sttype==0)||(sttype==10))ga.drawImage(img,srcx3,srcy1,srcx4,srcy2,sx+dxl,sy+dyl,srcx0+dxl,srcy0+dyl,this);
				 		else ga.drawImage(img,srcx4,srcy1,srcx3,srcy2,sx+dxl,sy+dyl,srcx0+dxl,srcy0+dyl,this);
				 	}
				}
			}
			// The first side-by-side paint prefills new_pix3 once and draws one pixel of new_img3.
			if(nstart==0){
				nstart=1;
				setPix5();
				ga.drawImage(new_img3,0,0,1,1,this);
			}
			// Smooth mode below 100% draws the box-filtered new_img4 instead, rebuilding it only
			// when flagged and then marking both buffers current.
			if(nSmooth==0 && zoom<100){
				int nw=w*zoom/100, nh=h*zoom/100;
				if(nSmoothimg==2){		
					setZoomPix(nw,nh);
					nSmoothimg=1;
					nSmoothnew=1;
				}
				// sx1 ends the source window in downscaled pixels; centred content uses the whole
				// dispx.
				int sx1=sxc+(srcx2-srcx1), sy1=syc+(srcy2-srcy1);
				if(centx>0)sx1=dispx;
				if(centy>0)sy1=dispy;
				if(nclear>0){				
					ga.clearRect(0,0,apx,apy);
					nclear--;
				}
				if(swp==0){					
					if(sttype==1)ga.drawImage(new_img4,srcx1,srcy1,srcx2,srcy2,sxc+nw/2+dxrc,syc+dyrc,
									sx1+nw/2+dxrc,sy1+dyrc,this);
					else if ((sttype==0)||(sttype==11))
							ga.drawImage(new_img4,srcx1,srcy1,srcx2,srcy2,sxc+dxrc,syc+dyrc,
                                        sx1+dxrc,sy1+dyrc,this);
				    else  ga.drawImage(new_img4,srcx2,srcy1,srcx1,srcy2,sxc+dxrc,syc+dyrc,
							        sx1+dxrc,sy1+dyrc,this);
					ga.drawImage(new_img4,srcx3+1,srcy1,srcx3,srcy1+1,0,0,1,1,this);
					if(sttype==1)ga.drawImage(new_img4,srcx3,srcy1,srcx4,srcy2,sxc+dxlc,syc+dylc,sx1+dxlc,sy1+dylc,this);
					else  if((sttype==0)||(sttype==10))  ga.drawImage(new_img4,srcx3,srcy1,srcx4,srcy2,sxc+nw/2+dxlc,syc+dylc,sx1+nw/2+dxlc,sy1+dylc,this);
					else ga.drawImage(new_img4,srcx4,srcy1,srcx3,srcy2,sxc+nw/2+dxlc,syc+dylc,sx1+nw/2+dxlc,sy1+dylc,this);
				}else{		
					if(sttype==1)ga.drawImage(new_img4,srcx1,srcy1,srcx2,srcy2,sxc+dxrc,syc+dyrc,
										sx1+dxrc,sy1+dyrc,this);
					else if ((sttype==0)||(sttype==11))
							ga.drawImage(new_img4,srcx1,srcy1,srcx2,srcy2,sxc+nw/2+dxrc,syc+dyrc,
										sx1+nw/2+dxrc,sy1+dyrc,this);
				    else ga.drawImage(new_img4,srcx2,srcy1,srcx1,srcy2,sxc+nw/2+dxrc,syc+dyrc,
										sx1+nw/2+dxrc,sy1+dyrc,this);
					ga.drawImage(new_img4,srcx3+1,srcy1,srcx3,srcy1+1,0,0,1,1,this);
					if(sttype==1)ga.drawImage(new_img4,srcx3,srcy1,srcx4,srcy2,sxc+nw/2+dxlc,syc+dylc,sx1+nw/2+dxlc,sy1+dylc,this);
					else if((sttype==0)||(sttype==10))  
							ga.drawImage(new_img4,srcx3,srcy1,srcx4,srcy2,sxc+dxlc,syc+dylc,
									 sx1+dxlc,sy1+dylc,this);
					else ga.drawImage(new_img4,srcx4,srcy1,srcx3,srcy2,sxc+dxlc,syc+dylc,
									 sx1+dxlc,sy1+dylc,this);
				}
			}
		}else{			
			// Above/Below stacks the halves, top pane from apy1 to apy2 and bottom from apy3 to
			// apy4, with nSpace placing them vertically.
			if(sttype==2){			
				srcx1=apx1+centx;
				srcy1=apy1+centy;
				srcx2=srcx1+dispx;
				srcy2=apy2-centy;
				srcx0=sx+(srcx2-srcx1)*100/zoom;
				srcy0=sy+(srcy2-srcy1)*100/zoom;
				srcy3=apy3+centy;
				srcy4=apy4-centy;
				if(centy>0){
					if(nSpace==0){
						srcy1=apy1+centy; srcy2=srcy1+dispy; srcy3=apy4-centy-dispy; srcy4=srcy3+dispy;
					}else if(nSpace==1){
						srcy1=apy2-dispy; srcy2=apy2; srcy3=apy3; srcy4=srcy3+dispy;
					}else{	
						srcy1=0; srcy2=dispy; srcy3=apy4-dispy; srcy4=apy4;
					}
				    srcy0=h-mdy;
				}
				if(centx>0)srcx0=w/2-mdx;
				if((nSmooth==1)||(zoom>=100)){	
					if(nclear>0){			
						ga.clearRect(0,0,apx,apy);
						nclear--;
					}
					if(swp==0){				
						ga.drawImage(img,srcx1,srcy1,srcx2,srcy2,sx+dxr,sy+dyr,srcx0+dxr,srcy0+dyr,this);
						ga.drawImage(img,srcx1+1,srcy3,srcx1,srcy3+1,0,0,1,1,this);
						ga.drawImage(img,srcx1,srcy3,srcx2,srcy4,sx+w/2+dxl,sy+dyl,srcx0+w/2+dxl,srcy0+dyl,this);
					}else{			
						ga.drawImage(img,srcx1,srcy1,srcx2,srcy2,sx+w/2+dxr,sy+dyr,srcx0+w/2+dxr,srcy0+dyr,this);
						ga.drawImage(img,srcx1+1,srcy3,srcx1,srcy3+1,0,0,1,1,this);
						ga.drawImage(img,srcx1,srcy3,srcx2,srcy4,sx+dxl,sy+dyl,srcx0+dxl,srcy0+dyl,this);
					}
				}
				// Smooth downscaled drawing for Above/Below follows the side-by-side rules with
				// vertical panes.
				if(nSmooth==0 && zoom<100){
					int nw=w*zoom/100, nh=h*zoom/100;
					if(nSmoothimg==2){		
						setZoomPix(nw,nh);
						nSmoothimg=1;
						nSmoothnew=1;
					}
					srcx0=sxc+(srcx2-srcx1);
					srcy0=syc+(srcy2-srcy1);
					if(centx>0)srcx0=dispx;
					if(centy>0)srcy0=dispy;
					if(nclear>0){				
						ga.clearRect(0,0,apx,apy);
						nclear--;
					}
					if(swp==0){					
						ga.drawImage(new_img4,srcx1,srcy1,srcx2,srcy2,sxc+dxrc,syc+dyrc,srcx0+dxrc,srcy0+dyrc,this);
						ga.drawImage(new_img4,srcx1+1,srcy3,srcx1,srcy3+1,0,0,1,1,this);
						ga.drawImage(new_img4,srcx1,srcy3,srcx2,srcy4,sxc+nw/2+dxlc,syc+dylc,srcx0+nw/2+dxlc,srcy0+dylc,this);
					}else{					
						ga.drawImage(new_img4,srcx1,srcy1,srcx2,srcy2,sxc+nw/2+dxrc,syc+dyrc,srcx0+nw/2+dxrc,srcy0+dyrc,this);
						ga.drawImage(new_img4,srcx1+1,srcy3,srcx1,srcy3+1,0,0,1,1,this);
						ga.drawImage(new_img4,srcx1,srcy3,srcx2,srcy4,sxc+dxlc,syc+dylc,srcx0+dxlc,srcy0+dylc,this);
					}
				}
		}else{		
				// Interlaced buffers are already at display scale, so a window of the same size is
				// copied without scaling.
				if((sttype==8)||(sttype==9)){	
					srcx1=apx1+centx;
					srcy1=apy1+centy;
					srcx2=apx4-centx;
					srcy2=apy4-centy;
					if(nclear>0){				
						ga.clearRect(0,0,apx,apy);
						nclear--;
					}
					ga.drawImage(new_img3,srcx1,srcy1,srcx2,srcy2,sx,sy,sx+(srcx2-srcx1),sy+(srcy2-srcy1),this);
				}else{			
				// Single Image fills the whole viewport with one half, chosen by swp.
				if(sttype==13){		
					srcx1=apx1+centx;
					srcy1=apy1+centy;
					srcx2=apx4-centx;
					srcy2=apy4-centy;
					srcx0=sx+(srcx2-srcx1)*100/zoom;
					srcy0=sy+(srcy2-srcy1)*100/zoom;
					if(centx>0){
						srcx0=w/2-mdx; srcx1=apx1+centx; srcx2=srcx1+dispx;
					}
					if(centy>0){
						srcy0=h-mdy; srcy1=apy1+centy; srcy2=srcy1+dispy;
					}
					if((nSmooth==1)||(zoom>=100)){		
			if(nclear>0){				
				ga.clearRect(0,0,apx,apy);
				nclear--;
			}
			if(swp==0)ga.drawImage(img,srcx1,srcy1,srcx2,srcy2,sx+dxr,sy+dyr,srcx0+dxr,srcy0+dyr,this);
			else ga.drawImage(img,srcx1,srcy1,srcx2,srcy2,sx+w/2+dxr,sy+dyr,srcx0+w/2+dxr,srcy0+dyr,this);
					}
					if(nSmooth==0 && zoom<100){
						int nw=w*zoom/100, nh=h*zoom/100;
						if(nSmoothimg==2){		
							setZoomPix(nw,nh);
							nSmoothimg=1;
							nSmoothnew=1;
						}
						int sx1=sxc+(srcx2-srcx1), sy1=syc+(srcy2-srcy1);
						if(centy>0)sy1=dispy;
						if(centx>0)sx1=dispx;
						if(nclear>0){				
							ga.clearRect(0,0,apx,apy);
							nclear--;
						}
						if(swp==0)ga.drawImage(new_img4,srcx1,srcy1,srcx2,srcy2,sxc+dxrc,syc+dyrc,sx1+dxrc,sy1+dyrc,this);
						else ga.drawImage(new_img4,srcx1,srcy1,srcx2,srcy2,sxc+nw/2+dxrc,syc+dyrc,sx1+nw/2+dxrc,sy1+dyrc,this);
					}
				}else{			
					// Modes 3..7 draw new_img3, built at 100%, and scale it with drawImage.
					srcx2=apx4-centx;
					srcx0=sx+(srcx2-srcx1)*100/zoom;
					srcy0=sy+(srcy2-srcy1)*100/zoom;
					if(centx>0)srcx0=w/2-mdx;
					if(centy>0)srcy0=h-mdy;
					if((nSmooth==1)||(zoom>=100)){		
						if(nclear>0){			
							ga.clearRect(0,0,apx,apy);
							nclear--;
						}
						ga.drawImage(new_img3,srcx1,srcy1,srcx2,srcy2,sx,sy,srcx0,srcy0,this);
					}
					if(nSmooth==0 && zoom<100){
						int nw=new_img3.getWidth(this)*zoom/100;
						int nh=new_img3.getHeight(this)*zoom/100;
						int nw1=w*zoom/200;
						int nh1=h*zoom/100;
					 	// The composed buffer is downscaled only when flagged, to one cropped half
					 	// at the current zoom.
					 	if(nSmoothnew==2){		
							// E.g. w=2000, zoom 50, mdx=8: nw1=500 and the target width is
							// 500-4=496.
							setZoomPix2(nw1-mdx*zoom/100,nh1-mdy*zoom/100);
							nSmoothnew=1;
							nSmoothimg=1;
						}
						int sx1=sxc+(srcx2-srcx1), sy1=syc+(srcy2-srcy1);
						if(centx>0)sx1=nw1-mdx*zoom/100;
						if(centy>0)sy1=nh1-mdy*zoom/100;
						if(nclear>0){				
							ga.clearRect(0,0,apx,apy);
							nclear--;
						}
						// The downscaled buffer is drawn without further scaling.
						ga.drawImage(new_img4,srcx1,srcy1,srcx2,srcy2,sxc,syc,sx1,sy1,this);
					}
				}
			  }
			}
		}
	}



	/**
	 * 2D drawing surface used when wheel events exist; it covers the applet below the 30-pixel
	 * control strip and forwards keys and mouse events to the applet.
	 */
	private class wheelcanvas extends Canvas implements KeyListener, MouseWheelListener, MouseListener, MouseMotionListener {
		je3dview applet3d;

		public wheelcanvas(je3dview applet3d){
			this.applet3d=applet3d;
			this.applet3d.setLayout(null);
			// The applet uses a null layout, so the constraint is ignored and the bounds set next
			// decide placement.
			this.applet3d.add("Center",this);
			if(nFull==0)setBounds(0, 30, this.applet3d.getSize().width, this.applet3d.getSize().height-30);
			else setBounds(0,0,this.applet3d.getSize().width, this.applet3d.getSize().height);
			requestFocus();
			addKeyListener(this);
			addMouseListener(this);
			addMouseMotionListener(this);
			addMouseWheelListener(this);
			setBackground(Color.black);
	}

	 public void canremove(){
	 	applet3d.remove(this);
	}

	public void canresize(){
		if(nFull==0)setBounds(0, 30, applet3d.getSize().width, applet3d.getSize().height-30);
		else setBounds(0,0,applet3d.getSize().width, applet3d.getSize().height);
	}

	/**
	 * Skipping the default background clear leaves clearing to canvaspaint's nclear count.
	 */
	public void update(Graphics ga){
		paint(ga);
	}

	/**
	 * In page-flip the 3D canvas paints instead.
	 */
	public void paint(Graphics ga){
		if(sttype==14)return;
		applet3d.canvaspaint(ga);
	}

	public void keyTyped(KeyEvent e){ }

	public void keyPressed(KeyEvent e){
		applet3d.keyPressed(e);
	}
	
	public void keyReleased(KeyEvent e){
		applet3d.keyReleased(e);
	}

	public void mouseEntered(MouseEvent e){
		if(e.getComponent().equals(this)){
		}
	}

	public void mouseExited(MouseEvent e){ }

	public void mousePressed(MouseEvent e){
		applet3d.mousePressed(e);
		requestFocus();
	}

	public void mouseMoved(MouseEvent e){}

	public void mouseDragged(MouseEvent e){
		applet3d.mouseDragged(e);
	}

	/**
	 * A rotation of 1 zooms out by 4 with a floor of 4; any other value zooms in by 4; setstpix
	 * then redraws.
	 */
	public void mouseWheelMoved(MouseWheelEvent e){
		if(sttype==14)return;
		nfit=0;
		zoombak=zoom;
		if(e.getWheelRotation()==1){
			zoom-=4;
			if(zoom<4)zoom=4;
		}else{		
			zoom+=4;
		}
		newscrollpos(zoombak,zoom);
		if(nSmooth==0){
			nSmoothimg=2;
			nSmoothnew=2;
		}
		applet3d.setstpix();
	}

	public void mouseReleased(MouseEvent e){ }

	public void mouseClicked(MouseEvent e){
		if(e.getComponent().equals(this)){
			requestFocus();
		}
	}
  }





	/**
	 * Same surface as wheelcanvas for Java versions without wheel events.
	 */
	private class nowheelcanvas extends Canvas implements KeyListener, MouseListener, MouseMotionListener {
		je3dview applet3d;

		public nowheelcanvas(je3dview applet3d){
			this.applet3d=applet3d;
			this.applet3d.setLayout(null);
			this.applet3d.add("Center",this);
			if(nFull==0)setBounds(0, 30, this.applet3d.getSize().width, this.applet3d.getSize().height-30);
			else setBounds(0,0,this.applet3d.getSize().width, this.applet3d.getSize().height);
			requestFocus();
			addKeyListener(this);
			addMouseListener(this);
			addMouseMotionListener(this);
			setBackground(Color.black);
		}

		 public void canremove(){
		 	applet3d.remove(this);
		}

		public void canresize(){
			if(nFull==0)setBounds(0, 30, applet3d.getSize().width, applet3d.getSize().height-30);
			else setBounds(0,0,applet3d.getSize().width, applet3d.getSize().height);
		}

		public void update(Graphics ga){
			paint(ga);
		}

		public void paint(Graphics ga){
			if(sttype==14)return;
			applet3d.canvaspaint(ga);
		}

		public void keyTyped(KeyEvent e){ }

		public void keyPressed(KeyEvent e){
			applet3d.keyPressed(e);
		}
		
		public void keyReleased(KeyEvent e){
			applet3d.keyReleased(e);
		}

		public void mouseEntered(MouseEvent e){
			if(e.getComponent().equals(this)){
			}
		}

		public void mouseExited(MouseEvent e){ }

		public void mousePressed(MouseEvent e){
			applet3d.mousePressed(e);
			requestFocus();
		}

		public void mouseMoved(MouseEvent e){}

		public void mouseDragged(MouseEvent e){
			applet3d.mouseDragged(e);
		}

		public void mouseReleased(MouseEvent e){ }

		public void mouseClicked(MouseEvent e){
			if(e.getComponent().equals(this)){
				requestFocus();
			}
		}
	}









    // Java 3D canvas showing the left and right halves as a page-flip stereo pair
    private class stereocanvas extends Canvas3D implements KeyListener, MouseWheelListener, MouseListener, MouseMotionListener{
		/**
		 * The graphics context and the two half images are created by paint and makebufimage and
		 * released by bufclear.
		 */
		private GraphicsContext3D _gc3D;
		private BufferedImage _imageLeft;
		private BufferedImage _imageRight;
        /**
         * Each eye's image is half the pair's width.
         */
        int nImgwidth;
        int nImgheight;
        int nScrheight;
        int nScrwidth;
        /**
         * Scroll offsets in screen pixels; paint keeps them between the screen-minus-image
         * difference and 0.
         */
        int xCurrentScroll;
        int yCurrentScroll;
		je3dview applet3d;

  		/**
  		 * Listeners and half images are set up first, then stereo is enabled and the renderer
  		 * stopped so frames are drawn only by paint; the canvas is then added and given a
  		 * universe.
  		 */
  		public stereocanvas(je3dview applet3d,GraphicsConfiguration config){
			super(config);
			xCurrentScroll = 0;
			yCurrentScroll = 0;
			this.applet3d=applet3d;
			addKeyListener(this);
			addMouseListener(this);
			addMouseMotionListener(this);
			addMouseWheelListener(this);
			// makebufimage reads img and overwrites the applet's w and h.
			makebufimage();
			setStereoEnable(true);
			stopRenderer();
			this.applet3d.setLayout(null);
			this.applet3d.add("Center",this);
			if(nFull==0)setBounds(0, 30, this.applet3d.getSize().width, this.applet3d.getSize().height-30);
			else setBounds(0,0,this.applet3d.getSize().width, this.applet3d.getSize().height);
	        universe=new SimpleUniverse(this);
			universe.getViewingPlatform().setNominalViewingTransform();
		}

		public void canremove(){
		 	applet3d.remove(this);
		}

		/**
		 * Must run before the universe is cleaned up and the canvas removed, as
		 * canvascont.canvasstop does.
		 */
		public void bufclear(){
    		_gc3D.flush(true);
			_imageLeft.flush();
			_imageRight.flush();
			_imageLeft=null;
			_imageRight=null;
			_gc3D=null;
		}	

		/**
		 * The first image receives columns 0..w/2 by clipping, the second is drawn from the source
		 * rectangle w/2..w.
		 */
		public void makebufimage(){
            w=img.getWidth(this);
            h=img.getHeight(this);
			nImgwidth=w/2;
			nImgheight=h;
            _imageLeft = new BufferedImage(nImgwidth, nImgheight,BufferedImage.TYPE_3BYTE_BGR);
            Graphics g=_imageLeft.getGraphics();
            g.drawImage(img,0,0,null);
            g.dispose();
            _imageRight = new BufferedImage(nImgwidth, nImgheight,BufferedImage.TYPE_3BYTE_BGR);
            g=_imageRight.getGraphics();
            g.drawImage(img, 0, 0, nImgwidth, nImgheight,
                    nImgwidth, 0, nImgwidth*2, nImgheight, null);
            g.dispose();
		}

        /**
         * Clears and draws each eye buffer in turn, then swaps; the image is centred when smaller
         * than the screen, otherwise placed at the clamped scroll.
         */
        public void paint(Graphics g){
			super.paint(g);
			applet3d.showfileinfo();
    		Dimension dim=this.getSize();
            nScrheight=dim.height;
            nScrwidth =dim.width;
            int _panelX, _panelY;
            BufferedImage _imageL, _imageR;
            int _offsetX, _offsetY;
        	int nImgwidth1=nImgwidth*zoom/100;
        	int nImgheight1=nImgheight*zoom/100;
            if(nScrwidth-nImgwidth1>0){
                _panelX = (nScrwidth-nImgwidth1)/2;
                xCurrentScroll =0;
            }
            else{
                // E.g. screen 800 wide and scaled image 1200: the scroll stays within -400..0.
                if(xCurrentScroll<nScrwidth-nImgwidth1){
                    xCurrentScroll =nScrwidth-nImgwidth1;
                }
                if(xCurrentScroll>0){
                    xCurrentScroll=0;
                }
                _panelX = xCurrentScroll;
            }
            if(nScrheight-nImgheight1>0){
                _panelY = (nScrheight-nImgheight1)/2;
                yCurrentScroll=0;
            }
            else{
                if(yCurrentScroll<nScrheight-nImgheight1){
                    yCurrentScroll=nScrheight-nImgheight1;
                }
                if(yCurrentScroll>0){
                    yCurrentScroll=0;
                }
                _panelY= yCurrentScroll;
            }
            // Alignment is split between the eyes in opposite directions, e.g. dltx=8 at zoom 100
            // gives 4 pixels each; swap exchanges the images and negates the shift.
            if(swp==0){
                _imageL = _imageLeft;
                _imageR = _imageRight;
                _offsetX=dltx*zoom/200;
                _offsetY=dlty*zoom/200;
            }else{	
                _imageR = _imageLeft;
                _imageL = _imageRight;
                _offsetX=-dltx*zoom/200;
                _offsetY=-dlty*zoom/200;
            }
			// Both eye buffers are drawn through the same 2D wrapper, each flushed before the
			// stereo mode changes.
			J3DGraphics2D _j2dGraphics = this.getGraphics2D();
            _gc3D = this.getGraphicsContext3D();
            _gc3D.setBufferOverride(true);
            _gc3D.setStereoMode(GraphicsContext3D.STEREO_LEFT);
            _gc3D.clear();
        	if((nImgwidth1>0)&&(nImgheight1>0))
                _j2dGraphics.drawImage(_imageL, _panelX+_offsetX ,_panelY+_offsetY,nImgwidth1,nImgheight1, this);
            _j2dGraphics.flush(true);
            _gc3D.setStereoMode(GraphicsContext3D.STEREO_RIGHT);
            _gc3D.clear(); 
        	if((nImgwidth1>0)&&(nImgheight1>0))
                _j2dGraphics.drawImage(_imageR, _panelX-_offsetX ,_panelY-_offsetY,nImgwidth1,nImgheight1, this);
            _j2dGraphics.flush(true);
            // swap shows the finished left and right frames together.
            this.swap();
   		}

		public void update(Graphics g){
			paint(g);
		}

		public void keyTyped(KeyEvent e){ }

		public void keyPressed(KeyEvent e){
			applet3d.keyPressed(e);
		}
		
		public void keyReleased(KeyEvent e){
			applet3d.keyReleased(e);
		}

		public void mouseEntered(MouseEvent e){
			if(e.getComponent().equals(this)){
			}
		}

		public void mouseExited(MouseEvent e){ }

		public void mousePressed(MouseEvent e){
			dx=e.getX();
			dy=e.getY();
			this.requestFocus();
		}

		public void mouseMoved(MouseEvent e){}

		/**
		 * Drag moves the image by the screen distance directly; paint clamps the result.
		 */
		public void mouseDragged(MouseEvent e){
	        int x=e.getX();
	        int y=e.getY();
            xCurrentScroll+=(x-dx);
            yCurrentScroll+=(y-dy);
    	    this.repaint();
			dx=x;
			dy=y;
		}

		/**
		 * Wheel zoom here changes zoom without the scroll adjustment used in 2D modes.
		 */
		public void mouseWheelMoved(MouseWheelEvent e){
			nfit=0;
			if(e.getWheelRotation()==1){
				zoom-=4;
				if(zoom<4)zoom=4;
			}else{		
				zoom+=4;
			}
		    this.repaint();
		}

		public void mouseReleased(MouseEvent e){ }

		public void mouseClicked(MouseEvent e){
			if(e.getComponent().equals(this)){
				this.requestFocus();
			}
		}


  	} //End of stereocanvas class


	/**
	 * Owns the page-flip canvas: start builds it on a stereo-capable configuration, stop releases
	 * its buffers and universe and removes it.
	 */
	private class canvascont{
		je3dview applet3d;
		stereocanvas myCanvas3D=null;


		public canvascont(je3dview applet3d){
			this.applet3d=applet3d;
		}

		/**
		 * Each start creates a new canvas and universe, so it must be paired with a stop before
		 * the next start.
		 */
		public void canvasstart(){
		    GraphicsConfigTemplate3D template=new GraphicsConfigTemplate3D();
	        // Stereo is marked REQUIRED in the template used to pick the screen configuration.
	        template.setStereo(GraphicsConfigTemplate.REQUIRED);
			GraphicsConfiguration config=GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getBestConfiguration(template);
			myCanvas3D=new stereocanvas(applet3d,config);
			if(nfit==1)FitSize();
			myCanvas3D.repaint();
		}

		/**
		 * Order matters: buffers first, then the universe, then removing the canvas from the
		 * applet.
		 */
		public void canvasstop(){
			myCanvas3D.bufclear();
			universe.cleanup();
			myCanvas3D.canremove();
			myCanvas3D=null;
			universe=null;
		}

		public void canvasmkimg(){
			myCanvas3D.makebufimage();
		}

		public void canresize(){
			if(nFull==0)myCanvas3D.setBounds(0,30,applet3d.getSize().width,applet3d.getSize().height-30);
			else myCanvas3D.setBounds(0,0,applet3d.getSize().width,applet3d.getSize().height);
			myCanvas3D.repaint();
		}

		public void canvasrepaint(){
			myCanvas3D.repaint();
		}
	} //End of canvascont class

	/**
	 * Holds the wheel-capable 2D canvas; canstart creates a new one each time, so calls to
	 * canstart and canstop must alternate.
	 */
	private class canvascontwh{
		je3dview applet3d;
		wheelcanvas whcanvas = null;


		public canvascontwh(je3dview applet3d){
			this.applet3d=applet3d;
		}
	 
		/**
		 * In page-flip only the status line is refreshed; otherwise ncc sets how many coming
		 * paints clear the canvas first.
		 */
		public void canrepaint(int ncc){
		    if(sttype==14){
		   		applet3d.showfileinfo();
			}else{			
				nclear=ncc;
				whcanvas.repaint();
			 }
		}

		public void canstart(){
			whcanvas=new wheelcanvas(applet3d);
		}

		public void canstop(){
			whcanvas.canremove();
		}

		public void canresize(){
			whcanvas.canresize();
		}
	} //End of canvascontwh class

	/**
	 * Same controller for the no-wheel canvas, with the same pairing of canstart and canstop.
	 */
	private class canvascontnw{
		je3dview applet3d;
		nowheelcanvas nowhcanvas = null;


		public canvascontnw(je3dview applet3d){
			this.applet3d=applet3d;
		}

		public void canrepaint(int ncc){
		    if(sttype==14){
		   		applet3d.showfileinfo();
			}else{			
				nclear=ncc;
			 	nowhcanvas.repaint();
			 }
		}

		public void canstart(){
			nowhcanvas=new nowheelcanvas(applet3d);
		}

		public void canstop(){
			nowhcanvas.canremove();
		}

		public void canresize(){
			nowhcanvas.canresize();
		}
	} // End of canvascontnw class
}
