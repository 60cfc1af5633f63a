/*
 * Tests the stereo viewer end to end: a temporary folder gets PNG pairs with a known pixel pattern
 * and a file list, and je3dhost is started on it with command-line parameters. Each test drives
 * the viewer on the AWT event thread with key, button, choice and mouse events. It then checks
 * fields, the composed buffer new_pix3 and an offscreen paint against px and luma. start must run
 * before any helper that uses ap or h, and close disposes the window after each test.
 */
import static org.junit.Assert.*;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Choice;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.IntBinaryOperator;

import javax.imageio.ImageIO;
import javax.media.j3d.Canvas3D;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class je3dviewTest {
	@Rule public TemporaryFolder tmp=new TemporaryFolder();
	/**
	 * Entries are file, name, message. b.png has an empty name and message and c.png no message;
	 * readsList shows the name falling back to the file and the message to null.
	 */
	static final String LIST="a.png,Alpha,First\nb.png,,\nc.png,Gamma\n";
	File dir;
	je3dhost h;
	je3dview ap;

	// Pixel (x,y) of a w-wide pair: red is x within its half, green y (+100 in the right half),
	// blue a checkerboard of 0 and 200.
	static int px(int x,int y,int w){
		int r=x>=w/2?1:0;
		return (x-r*w/2)<<16|(y+100*r)<<8|((x+y)&1)*200;
	}

	static int luma(int p){
		// Integer weights per thousand, truncated: px(10,20,200) gives (10*299+20*587)/1000 = 14.
		return (((p>>16)&0xff)*299+((p>>8)&0xff)*587+(p&0xff)*114)/1000;
	}

	void img(String n,int w,int hh,IntBinaryOperator f) throws Exception{
		BufferedImage b=new BufferedImage(w,hh,BufferedImage.TYPE_INT_RGB);
		for(int y=0;y<hh;y++)for(int x=0;x<w;x++)b.setRGB(x,y,f.applyAsInt(x,y));
		ImageIO.write(b,"png",new File(dir,n));
	}

	void pair(String n,int w,int hh) throws Exception{
		// Pair widths of 200, 202 and 204 let tests tell from ap.w which image is loaded.
		img(n,w,hh,(x,y)->px(x,y,w));
	}

	@Before public void files() throws Exception{
		dir=tmp.getRoot();
		pair("a.png",200,100);
		pair("b.png",202,100);
		pair("c.png",204,100);
	}

	@After public void close(){
		if(h==null)return;
		h.ap.stop();
		h.dispose();
	}

	void start(String list,String... p) throws Exception{
		if(list!=null)Files.writeString(new File(dir,"filelste.txt").toPath(),list);
		// The extra parameters come after these defaults, and je3dhost keeps the last value of a
		// name, so a test can override width, height or zoom. A null list writes no list file.
		ArrayList<String> a=new ArrayList<String>(Arrays.asList(dir.getPath(),"width=605","height=330","zoom=100"));
		a.addAll(Arrays.asList(p));
		h=new je3dhost(a.toArray(new String[0]));
		ap=h.ap;
		// Waits until the events queued during startup have been handled.
		on(()->{});
	}

	void on(Runnable r) throws Exception{
		// Runs the action on the event thread and blocks until it ends, so field checks afterwards
		// see its effects.
		EventQueue.invokeAndWait(r);
	}

	void key(int k) throws Exception{
		on(()->ap.keyPressed(new KeyEvent(ap,KeyEvent.KEY_PRESSED,0,0,k,KeyEvent.CHAR_UNDEFINED)));
	}

	void shift(int k) throws Exception{
		// The key press arrives while shift is down, and shift is released afterwards so later
		// keys are unshifted.
		key(KeyEvent.VK_SHIFT);
		key(k);
		on(()->ap.keyReleased(new KeyEvent(ap,KeyEvent.KEY_RELEASED,0,0,KeyEvent.VK_SHIFT,KeyEvent.CHAR_UNDEFINED)));
	}

	void click(Button b) throws Exception{
		on(()->ap.actionPerformed(new ActionEvent(b,ActionEvent.ACTION_PERFORMED,"")));
	}

	void pick(Choice c,String s) throws Exception{
		on(()->{
			// Choice.select fires no ItemEvent, so the handler is called directly.
			c.select(s);
			ap.itemStateChanged(new ItemEvent(c,ItemEvent.ITEM_STATE_CHANGED,s,ItemEvent.SELECTED));
		});
	}

	Component cv(){
		for(Component k:ap.getComponents())if(k instanceof Canvas)return k;
		return null;
	}

	int[] paint() throws Exception{
		// Draws the canvas content into an image of the applet's apx by apy size and returns its
		// pixels row by row.
		BufferedImage b=new BufferedImage(ap.apx,ap.apy,BufferedImage.TYPE_INT_RGB);
		on(()->ap.canvaspaint(b.getGraphics()));
		return b.getRGB(0,0,ap.apx,ap.apy,null,0,ap.apx);
	}

	int at(int[] s,int x,int y){
		return s[y*ap.apx+x]&0xffffff;
	}

	int comp(int x,int y){
		// Reads the composed buffer, whose rows are wm pixels wide, with alpha masked off.
		return ap.new_pix3[y*ap.wm+x]&0xffffff;
	}

	String status(){
		return h.st.getText();
	}

	void waitfor(BooleanSupplier c) throws Exception{
		// Polls up to 100 times at 100 ms, about ten seconds, and then asserts.
		for(int i=0;i<100&&!c.getAsBoolean();i++)Thread.sleep(100);
		assertTrue(c.getAsBoolean());
	}

	String shown() throws Exception{
		ByteArrayOutputStream o=new ByteArrayOutputStream();
		PrintStream old=System.out;
		// Collects what showDocument prints when it cannot browse. The old stream is put back even
		// if a key throws.
		System.setOut(new PrintStream(o,true));
		try{
			key(KeyEvent.VK_S);
			key(KeyEvent.VK_H);
			key(KeyEvent.VK_G);
		}finally{
			System.setOut(old);
		}
		return o.toString();
	}

	// The window opens with the toolbar, the first image drawn and the status line.
	@Test public void startShowsFirstImage() throws Exception{
		start(LIST);
		// Toolbar at x 5; the canvas starts below it at y 30 and fills the remaining 330 - 30 =
		// 300 rows.
		assertEquals(5,ap.bt1.getX());
		assertEquals(30,cv().getY());
		assertEquals(300,cv().getHeight());
		int s[]=paint();
		// Cross-eyed: the left pane (centred at 100..200) shows the right half.
		assertEquals(px(110,20,200),at(s,110,120));
		// The right pane shows the left half, so x 10 of the image appears at 415.
		assertEquals(px(10,20,200),at(s,415,120));
		assertTrue(status().startsWith("First (Ver0.29)"));
	}

	@Test public void readsList() throws Exception{
		start(LIST);
		assertEquals(3,ap.stmax);
		assertEquals("Alpha",ap.stname[0]);
		assertEquals("First",ap.stmess[0]);
		assertEquals("b.png",ap.stname[1]);
		assertNull(ap.stmess[1]);
		assertEquals("Gamma",ap.c1.getItem(2));
	}

	@Test public void listSkipsShortAndOtherFiles() throws Exception{
		pair("d.PNG",206,100);
		start("ab.p,Short\nnotes.txt,Text\n\nbutton,x\nd.PNG,,Msg\na.png\n");
		// Only d.PNG and a.png survive: a short name, a non-PNG file, a blank line and the line
		// "button" are dropped, and an upper-case extension is accepted.
		assertEquals(2,ap.stmax);
		assertEquals("d.PNG",ap.stname[0]);
		assertEquals("Msg",ap.stmess[0]);
		assertEquals("a.png",ap.stfile[1]);
	}

	@Test public void lrListJoinsTwoFiles() throws Exception{
		img("l.png",100,100,(x,y)->px(x,y,200));
		img("r.png",100,100,(x,y)->px(x+100,y,200));
		// The "L&R" line makes each entry a left and a right file joined side by side. Pixel
		// (150,7) is x 50 of r.png, which was drawn as px(150,7,200).
		start("l.png,r.png,Both,Msg\nL&R\n");
		assertEquals(1,ap.stmax);
		assertEquals("Both",ap.stname[0]);
		assertEquals("Msg",ap.stmess[0]);
		assertEquals(200,ap.w);
		assertEquals(px(150,7,200),ap.pix[7*200+150]&0xffffff);
	}

	@Test public void imgfileIsSelectedOrAppended() throws Exception{
		// An imgfile in the list selects its index. One that is not listed is appended as a fourth
		// entry and selected.
		start(LIST,"imgfile=b.png");
		assertEquals(1,ap.stimg);
		assertEquals(202,ap.w);
		close();
		pair("d.png",206,100);
		start(LIST,"imgfile=d.png");
		assertEquals(4,ap.stmax);
		assertEquals(3,ap.stimg);
		assertEquals("d.png",ap.c1.getSelectedItem());
		assertEquals(206,ap.w);
	}

	@Test public void unreadableListShowsImgfile() throws Exception{
		// With no list file only the imgfile is shown, and the status has no slide-show part.
		start(null,"imgfile=c.png");
		assertEquals(1,ap.stmax);
		assertEquals(204,ap.w);
		paint();
		assertTrue(status().startsWith("c.png (Ver0.29)"));
		assertFalse(status().contains("Slide Show"));
	}

	@Test public void browsesWithWrapAround() throws Exception{
		start(LIST);
		// Back from 0 wraps to the last image, 2, and forward from 2 (space) wraps to 0; bt2 then
		// goes to 1 and backspace returns to 0.
		click(ap.bt1);
		assertEquals(2,ap.stimg);
		assertEquals(204,ap.w);
		assertEquals(2,ap.c1.getSelectedIndex());
		key(KeyEvent.VK_SPACE);
		assertEquals(0,ap.stimg);
		click(ap.bt2);
		assertEquals(202,ap.w);
		key(KeyEvent.VK_BACK_SPACE);
		assertEquals(0,ap.stimg);
		pick(ap.c1,"Gamma");
		assertEquals(204,ap.w);
	}

	// Parallel, above/below and mirrored panes.
	@Test public void sideBySideViews() throws Exception{
		start(LIST);
		// F9 selects type 0, where the left pane shows the left half.
		key(KeyEvent.VK_F9);
		assertEquals(0,ap.sttype);
		int s[]=paint();
		assertEquals(px(10,20,200),at(s,110,120));
		assertEquals(px(110,20,200),at(s,415,120));
		pick(ap.c,"mirrored left");
		s=paint();
		// Mirroring turns left-half x 10 into x 99 - 10 = 89 and leaves the right pane unchanged.
		assertEquals(px(89,20,200),at(s,110,120));
		assertEquals(px(110,20,200),at(s,415,120));
		shift(KeyEvent.VK_F9);
		assertEquals(2,ap.sttype);
		s=paint();
		// Panes of 147 rows: the top one from y 23, the bottom one from y 177.
		assertEquals(px(10,5,200),at(s,262,28));
		assertEquals(px(110,5,200),at(s,262,182));
	}

	// The five anaglyphs of pixel (10,20).
	@Test public void anaglyphs() throws Exception{
		start(LIST);
		int l=px(10,20,200), r=px(110,20,200), gl=luma(l), gr=luma(r);
		// F6: red is the left luma, green and blue the right luma. Shift+F6: right luma in blue
		// only. Shift+F5: right luma in green only. F7: red from the left colour, green and blue
		// from the right colour. Shift+F7: left luma in red, right colour in green and blue.
		key(KeyEvent.VK_F6);
		assertEquals(gl<<16|gr<<8|gr,comp(10,20));
		shift(KeyEvent.VK_F6);
		assertEquals(gl<<16|gr,comp(10,20));
		shift(KeyEvent.VK_F5);
		assertEquals(5,ap.sttype);
		assertEquals(gl<<16|gr<<8,comp(10,20));
		key(KeyEvent.VK_F7);
		assertEquals(l&0xff0000|r&0xffff,comp(10,20));
		shift(KeyEvent.VK_F7);
		assertEquals(gl<<16|r&0xffff,comp(10,20));
		int s[]=paint();
		assertEquals(gl<<16|r&0xffff,at(s,262,120));
	}

	// Rows, then columns, at zoom 200.
	@Test public void interlaced() throws Exception{
		start(LIST,"zoom=200");
		// At zoom 200 each source pixel covers 2x2. Composed (4,2) is source (2,1) of the right
		// half, and row 3 is taken from the left half.
		key(KeyEvent.VK_F4);
		assertEquals(px(102,1,200),comp(4,2));
		assertEquals(px(2,1,200),comp(4,3));
		shift(KeyEvent.VK_F4);
		assertEquals(9,ap.sttype);
		// Column 4 from the right half, column 5 from the left, each with green from its left
		// neighbour.
		assertEquals(px(102,1,200)&0xff00ff|px(1,1,200)&0xff00,comp(4,2));
		assertEquals(px(2,1,200)&0xff00ff|px(102,1,200)&0xff00,comp(5,2));
		int s[]=paint();
		// The composed buffer is painted unscaled at offset (202,50).
		assertEquals(comp(5,2),at(s,202+5,50+2));
	}

	@Test public void singleImage() throws Exception{
		start(LIST);
		key(KeyEvent.VK_F5);
		assertEquals(13,ap.sttype);
		int s[]=paint();
		// Type 13 shows the left half alone, 100 wide and centred at x 252 to 351.
		assertEquals(px(10,20,200),at(s,262,120));
		assertEquals(px(99,20,200),at(s,351,120));
	}

	// The Java 3D canvas draws the halves; without a stereo visual the right one stays.
	@Test public void pageFlip() throws Exception{
		start(LIST,"type=14");
		assertEquals("Page-flip",ap.c.getSelectedItem());
		assertTrue(cv() instanceof Canvas3D);
		Robot rb=new Robot();
		java.awt.Point o=cv().getLocationOnScreen();
		// Canvas point (302,150) lies on image point (50,50). Its screen colour must become
		// right-half x 50, that is px(150,50,200).
		waitfor(()->(rb.getPixelColor(o.x+302,o.y+150).getRGB()&0xffffff)==px(150,50,200));
		// Both eyes are drawn before the one swap, so no repaint puts the left half on screen.
		Component k=cv();
		// Repaints 100 times from another thread while the test thread keeps sampling the screen,
		// which must stay on the right half throughout.
		Thread t=new Thread(()->{
			for(int i=0;i<100;i++)try{
				on(()->k.paint(k.getGraphics()));
			}catch(Exception e){ }
		});
		t.start();
		while(t.isAlive())assertEquals(px(150,50,200),rb.getPixelColor(o.x+302,o.y+150).getRGB()&0xffffff);
		// F9 replaces the Canvas3D with a plain canvas and F8 brings it back.
		key(KeyEvent.VK_F9);
		assertFalse(cv() instanceof Canvas3D);
		key(KeyEvent.VK_F8);
		assertTrue(cv() instanceof Canvas3D);
	}

	// Without Java 3D, type 14 falls back to Cross-eyed and the menu leaves Page-flip out.
	@Test public void noJava3dFallsBack() throws Exception{
		Files.writeString(new File(dir,"filelste.txt").toPath(),LIST);
		// The loader sees only the viewer's own code location with the platform loader as parent,
		// so classes on the test class path, Java 3D among them, cannot be found. The constructor
		// is package-private, hence setAccessible.
		URLClassLoader l=new URLClassLoader(new URL[]{je3dview.class.getProtectionDomain().getCodeSource().getLocation()},
				ClassLoader.getPlatformClassLoader());
		Constructor<?> k=l.loadClass("je3dhost").getDeclaredConstructor(String[].class);
		k.setAccessible(true);
		Frame f=(Frame)k.newInstance((Object)new String[]{dir.getPath(),"type=14"});
		// The applet is the frame's first component because je3dhost adds it before the status
		// label.
		Applet a=(Applet)f.getComponent(0);
		Choice m=null;
		// The mode chooser is added after the image chooser.
		for(Component x:a.getComponents())if(x instanceof Choice)m=(Choice)x;
		a.stop();
		f.dispose();
		assertEquals(14,m.getItemCount());
		assertEquals("Cross-eyed",m.getSelectedItem());
	}

	@Test public void zoom() throws Exception{
		img("big.png",800,300,(x,y)->px(x,y,800));
		start("big.png\n","zoom=0");
		// zoom=0 asks for a fitted zoom, and the label marks the fitted value with a trailing F.
		assertEquals(75,ap.zoom);
		assertEquals("75F",ap.lb.getText());
		click(ap.bt6);
		// bt6 sets 100. Page Up adds 4, two F2 presses take off 8, and one wheel notch takes off
		// 4, which also drops the F.
		assertEquals(100,ap.zoom);
		key(KeyEvent.VK_PAGE_UP);
		assertEquals(104,ap.zoom);
		key(KeyEvent.VK_F2);
		key(KeyEvent.VK_F2);
		assertEquals(96,ap.zoom);
		on(()->cv().dispatchEvent(new MouseWheelEvent(cv(),MouseEvent.MOUSE_WHEEL,0,0,5,5,0,false,MouseWheelEvent.WHEEL_UNIT_SCROLL,1,1)));
		assertEquals(92,ap.zoom);
		assertEquals("92",ap.lb.getText());
		on(()->{
			ap.sr.setValue(60);
			ap.adjustmentValueChanged(new AdjustmentEvent(ap.sr,AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED,AdjustmentEvent.TRACK,60));
		});
		assertEquals(60,ap.zoom);
		key(KeyEvent.VK_F);
		// F refits to the same 75 as at startup.
		assertEquals(75,ap.zoom);
		paint();
		assertTrue(status().contains("(Zoom = 75)"));
	}

	// Below 100% the smooth copy averages the checkerboard, the fast path samples it.
	@Test public void smoothOrFastScaling() throws Exception{
		start(LIST,"zoom=50");
		int s[]=paint();
		// At zoom 50 the smooth copy averages the 0 and 200 blues to 100. After R (nSmooth 1) a
		// sampled pixel keeps 0 or 200.
		assertEquals(100,at(s,150,150)&0xff);
		key(KeyEvent.VK_R);
		assertEquals(1,ap.nSmooth);
		s=paint();
		assertEquals(0,(at(s,150,150)&0xff)%200);
	}

	// Pan and checkscroll's clamps.
	@Test public void panIsClamped() throws Exception{
		start(LIST,"zoom=200","width=205","height=130");
		Component k=cv();
		on(()->{
			k.dispatchEvent(new MouseEvent(k,MouseEvent.MOUSE_PRESSED,0,0,60,60,1,false));
			k.dispatchEvent(new MouseEvent(k,MouseEvent.MOUSE_DRAGGED,0,0,40,50,1,false));
		});
		// At zoom 200 a drag of (20,10) screen pixels scrolls (10,5) image pixels, and scrolling
		// is clamped to 0..50 each way.
		assertEquals(10,ap.sx);
		assertEquals(5,ap.sy);
		// Not (0,0): the first paint puts a 1x1 copy of new_img3 there.
		assertEquals(px(110,5,200),at(paint(),1,1));
		on(()->k.dispatchEvent(new MouseEvent(k,MouseEvent.MOUSE_DRAGGED,0,0,-200,-200,1,false)));
		assertEquals(50,ap.sx);
		assertEquals(50,ap.sy);
		on(()->k.dispatchEvent(new MouseEvent(k,MouseEvent.MOUSE_DRAGGED,0,0,400,400,1,false)));
		assertEquals(0,ap.sx);
		assertEquals(0,ap.sy);
		// Interlaced scroll is in screen pixels: 200 rows less the 100 of the pane.
		key(KeyEvent.VK_F4);
		on(()->{
			ap.sx=ap.sy=1000;
			ap.checkscroll();
		});
		assertEquals(0,ap.sx);
		// After F4, sx and sy set to 1000 are clamped by checkscroll to 0 and 100.
		assertEquals(100,ap.sy);
	}

	// Alignment and the split of dltx and dlty.
	@Test public void alignment() throws Exception{
		start(LIST,"type=6");
		// bt8 and bt10 each shift by 4. Composed (10,20) then takes red from left (10,24) and
		// green and blue from right (114,20).
		click(ap.bt8);
		click(ap.bt10);
		assertEquals(4,ap.dxr);
		assertEquals(4,ap.dyl);
		assertEquals(px(10,24,200)&0xff0000|px(114,20,200)&0xffff,comp(10,20));
		paint();
		assertTrue(status().contains("(Align x = 4 y = -4)"));
		key(KeyEvent.VK_RIGHT);
		key(KeyEvent.VK_RIGHT);
		key(KeyEvent.VK_RIGHT);
		key(KeyEvent.VK_DOWN);
		key(KeyEvent.VK_DOWN);
		// Three right steps and two down steps move dltx and dlty, and each split keeps one side
		// at 0; Home resets both.
		assertEquals(8,ap.dxl);
		assertEquals(0,ap.dxr);
		assertEquals(0,ap.dyl);
		assertEquals(4,ap.dyr);
		key(KeyEvent.VK_HOME);
		assertEquals(0,ap.dltx);
		assertEquals(0,ap.dyr);
		assertEquals(px(10,20,200)&0xff0000|px(110,20,200)&0xffff,comp(10,20));
	}

	@Test public void swapEyes() throws Exception{
		start(LIST,"swap=1");
		// swap=1 starts with the left pane on the left half, and X swaps back.
		assertEquals(px(10,20,200),at(paint(),110,120));
		key(KeyEvent.VK_X);
		assertEquals(px(110,20,200),at(paint(),110,120));
		click(ap.bt5);
		key(KeyEvent.VK_F6);
		// With bt5 swapping again, the anaglyph red holds the right luma and green and blue the
		// left luma (times 0x101 fills both bytes).
		assertEquals(luma(px(110,20,200))<<16|luma(px(10,20,200))*0x101,comp(10,20));
	}

	// Centred, against the centre gap, against the outer edges.
	@Test public void spacing() throws Exception{
		start(LIST);
		click(ap.bt14);
		// With nSpace 1 the panes meet the centre: the left pane ends at 299 with x 199 and the
		// right pane starts at 305 with x 0. E moves them to the outer edges, 0 and 604.
		assertEquals(1,ap.nSpace);
		int s[]=paint();
		assertEquals(px(199,20,200),at(s,299,120));
		assertEquals(px(0,20,200),at(s,305,120));
		key(KeyEvent.VK_E);
		s=paint();
		assertEquals(px(100,20,200),at(s,0,120));
		assertEquals(px(99,20,200),at(s,604,120));
	}

	// Timer() steps and wraps; the interval stays within 1 to 9.
	@Test public void slideShow() throws Exception{
		start(LIST,"slideshow=2");
		paint();
		assertTrue(status().contains("(Slide Show ON"));
		for(int want:new int[]{1,2,0}){
			// Allows up to two Timer calls to reach each next index, covering the wrap from 2 to
			// 0.
			for(int i=0;i<2&&ap.stimg!=want;i++)on(ap::Timer);
			assertEquals(want,ap.stimg);
		}
		click(ap.bt0);
		// bt0 turns the show off (nSF 0). Nine bt4 presses stop at 9 seconds and nine bt3 presses
		// stop at 1.
		assertEquals(0,ap.nSF);
		for(int i=0;i<9;i++)click(ap.bt4);
		assertEquals(9,ap.nSS);
		assertEquals("9Sec.",ap.lb1.getText());
		for(int i=0;i<9;i++)click(ap.bt3);
		assertEquals(1,ap.nSS);
		// The show then advances by itself, but never while the event thread handles something.
		click(ap.bt0);
		int[] seen=new int[2];
		// The event thread is held for two seconds with a 1-second interval, and the image must
		// not change until it is released.
		on(()->{
			seen[0]=ap.stimg;
			try{
				Thread.sleep(2000);
			}catch(InterruptedException e){ }
			seen[1]=ap.stimg;
		});
		assertEquals(seen[0],seen[1]);
		waitfor(()->ap.stimg!=seen[0]);
	}

	@Test public void badParametersFallBack() throws Exception{
		start(LIST,"slideshow=12","zoom=x","type=y");
		// slideshow=12 is out of range, so the show is off at 3 seconds. zoom=x falls back to
		// fitting (nfit 1) and type=y to type 1.
		assertEquals(0,ap.nSF);
		assertEquals(3,ap.nSS);
		assertEquals(1,ap.nfit);
		assertEquals(1,ap.sttype);
	}

	@Test public void menuOnOff() throws Exception{
		start(LIST);
		key(KeyEvent.VK_M);
		// M moves the toolbar off to x 10000, and the canvas takes the full 330 rows.
		assertEquals(10000,ap.bt1.getX());
		assertEquals(0,cv().getY());
		assertEquals(330,cv().getHeight());
		assertEquals(330,ap.apy4);
		key(KeyEvent.VK_M);
		assertEquals(5,ap.bt1.getX());
		assertEquals(30,cv().getY());
	}

	@Test public void statusLine() throws Exception{
		start(LIST,"fast=1");
		key(KeyEvent.VK_SPACE);
		paint();
		// fast=1 adds "(Fast mode)". Space moves to b.png, whose status this is after a paint.
		assertEquals("b.png (Ver0.29) (Zoom = 100) (Align x = 0 y = 0) (swp =0) (Fast mode) (Slide Show OFF)",status());
	}

	// zmax keeps a zoomed half within the budget; past it the image is flagged too large.
	@Test public void zmaxAndTooLarge() throws Exception{
		img("tall.png",1600,2000,(x,y)->0);
		img("huge.png",2600,2500,(x,y)->0);
		start("tall.png\nhuge.png\n");
		// tall.png gives zmax 195 and a slider maximum of 205. huge.png caps zmax at 100, sets
		// nlg, and its status is wmsg2 alone.
		assertEquals(195,ap.zmax);
		assertEquals(205,ap.sr.getMaximum());
		assertEquals(0,ap.nlg);
		key(KeyEvent.VK_SPACE);
		assertEquals(100,ap.zmax);
		assertEquals(1,ap.nlg);
		paint();
		assertEquals(ap.wmsg2,status());
	}

	@Test public void opensPages() throws Exception{
		start(LIST);
		String b=dir.toURI().toURL().toString();
		// S, H and G print the current image's URL, the help page under the folder, and a third
		// fixed page, one per line.
		assertEquals(b+"a.png\n"+b+"helpe.htm\nhttp://stereo-viewer.example/jump/eng.htm\n",shown());
	}

	// Resize and FitSize by mode.
	@Test public void resizeRefits() throws Exception{
		img("big.png",800,300,(x,y)->px(x,y,800));
		start("big.png\n","zoom=0");
		assertEquals(75,ap.zoom);
		on(()->h.setSize(h.getWidth()+200,h.getHeight()));
		// Widening the frame by 200 grows the canvas from 605 to 805, and the fitted zoom rises to
		// 100.
		waitfor(()->cv().getWidth()==805);
		on(()->{});
		assertEquals(805,ap.apx);
		assertEquals(100,ap.zoom);
		shift(KeyEvent.VK_F9);
		// Shift+F9 (above and below) refits to 49, and F6 refits to 100.
		assertEquals(49,ap.zoom);
		key(KeyEvent.VK_F6);
		assertEquals(100,ap.zoom);
	}

	// The box filter's buckets for w=10 and nw=4 hold 2, 3, 2 and 3 pixels.
	@Test public void boxFilterBuckets() throws Exception{
		img("t.png",10,10,(x,y)->x*10<<16);
		start("t.png\n");
		on(()->ap.setZoomPix(4,1));
		// Red is x*10, so the buckets {0,1}, {2,3,4}, {5,6} and {7,8,9} average to 5, 30, 55 and
		// 80.
		int[] want={5,30,55,80};
		for(int i=0;i<4;i++)assertEquals(want[i],(ap.new_pix4[i]>>16)&0xff);
	}
}
