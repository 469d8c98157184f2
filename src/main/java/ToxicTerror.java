import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class ToxicTerror extends MIDlet {

	    private GameCanvas canvas;

	    public final void startApp() {
	        // startApp runs again when the phone resumes the MIDlet, so the canvas is created
	        // only on the first call.
	        if (canvas == null) {
	            canvas = new GameCanvas(this);
	        }
	        Display.getDisplay(this).setCurrent(canvas);
	    }

	    public final void pauseApp() {
	    }

	    public final void destroyApp(boolean unconditional) {
	    }

	    public final void quit() {
	        destroyApp(true);
	        notifyDestroyed();
	    }
}
