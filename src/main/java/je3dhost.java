// Stands in for the browser that hosted the applet: a window with the applet's stub, context and status bar.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class je3dhost extends Frame implements AppletStub, AppletContext {
	je3dview ap;
	Label st;
	URL base;
	HashMap<String,String> prm=new HashMap<String,String>();
	HashMap<String,InputStream> strm=new HashMap<String,InputStream>();

	// java je3dhost folder [name=value ...]: the folder is the code base, width and height size the applet.
	public static void main(String[] a) throws Exception{
		new je3dhost(a);
	}

	je3dhost(String[] a) throws Exception{
		super("je3dview");
		// The directory in the first argument, made absolute and turned into a file URL, is both
		// the document base and the code base. With no arguments it is the current directory.
		base=new File(a.length>0?a[0]:".").getAbsoluteFile().toURI().toURL();
		for(int ii=1;ii<a.length;ii++){
			int k=a[ii].indexOf('=');
			// Only arguments with a name before the first '=' are kept, so "=x" and "flag" are
			// dropped and "a=b=c" maps a to "b=c". A repeated name keeps its last value.
			if(k>0)prm.put(a[ii].substring(0,k),a[ii].substring(k+1));
		}
		ap=new je3dview();
		// The stub must be attached first, because Applet.getParameter asks the stub, and width
		// and height are read on the next line.
		ap.setStub(this);
		ap.setPreferredSize(new Dimension(ap.getParamint(950,"width"),ap.getParamint(600,"height")));
		add(ap,BorderLayout.CENTER);
		add(st=new Label(""),BorderLayout.SOUTH);
		addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e){
				// Stops and then destroys the applet before the window goes away, and then ends
				// the JVM.
				ap.stop();
				ap.destroy();
				dispose();
				System.exit(0);
			}
		});
		ap.addComponentListener(new ComponentAdapter(){
			public void componentResized(ComponentEvent e){
				// Repaints every child, not just the resized applet, when the applet's size
				// changes.
				for(Component k:ap.getComponents())k.repaint();
			}
		});
		// The frame is packed and shown before init and start, so the applet already has its
		// laid-out size when init runs.
		pack();
		setVisible(true);
		ap.init();
		ap.start();
	}

	/**
	 * Counts as active only while the frame is displayable, that is, until dispose.
	 */
	public boolean isActive(){ return isDisplayable(); }
	public URL getDocumentBase(){ return base; }
	public URL getCodeBase(){ return base; }
	public String getParameter(String nm){ return prm.get(nm); }
	public AppletContext getAppletContext(){ return this; }

	public void appletResize(int w,int h){
		ap.setPreferredSize(new Dimension(w,h));
		pack();
	}

	public AudioClip getAudioClip(URL u){ return Applet.newAudioClip(u); }
	public Image getImage(URL u){ return Toolkit.getDefaultToolkit().createImage(u); }
	/**
	 * Returns the applet only when the argument equals the "name" parameter. Without that
	 * parameter the result is always null.
	 */
	public Applet getApplet(String nm){ return nm.equals(prm.get("name"))?ap:null; }

	public Enumeration<Applet> getApplets(){
		Vector<Applet> v=new Vector<Applet>();
		v.add(ap);
		return v.elements();
	}

	public void showDocument(URL u){
		showDocument(u,"_self");
	}

	/**
	 * The target is ignored. When browsing is unsupported or throws, the URL is printed on
	 * standard output instead.
	 */
	public void showDocument(URL u,String t){
		try{
			if(Desktop.isDesktopSupported()&&Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)){
				Desktop.getDesktop().browse(u.toURI());
				return;
			}
		}catch(Exception e){ }
		System.out.println(u);
	}

	public void showStatus(String s){ st.setText(s); }
	/**
	 * One stream per key; a second setStream with the same key replaces the first.
	 */
	public void setStream(String k,InputStream s){ strm.put(k,s); }
	public InputStream getStream(String k){ return strm.get(k); }
	public Iterator<String> getStreamKeys(){ return strm.keySet().iterator(); }
}
