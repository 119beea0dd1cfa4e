/*
 * Starts the puzzle game as a MIDlet: the constructor builds the canvas, startApp shows it and
 * turns on cheats when a "cheat" application property exists, and both exit methods call
 * destroyApp before notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class pzl extends MIDlet {

  public PuzzleCanvas gameCanvas;
  public boolean running = false;
  public Display display;
  public boolean cheats = false;


  public pzl () {

    display = Display.getDisplay(this);

    // Create the game canvas
    gameCanvas = new PuzzleCanvas (this);

  }



  /** Start the midlet */
  public void startApp()
  {
	  running = true;
	  display.setCurrent(gameCanvas);


	  // Only the presence of the property matters, not its value.
	  String s=getAppProperty("cheat");
	  if(s!=null)
	  {
		  cheats=true;
	  }

  }


  public void pauseApp() {
   }


  public void destroyApp(boolean unconditional) {
   }


  public void resumeApp() {
	  running = true;
  }

  /** Exit the midlet */
  public void Exit()
  {
	  destroyApp(false);
	  notifyDestroyed();
  }

  public void ExitCore()
  {
	  destroyApp(true);
	  notifyDestroyed();
  }


}
