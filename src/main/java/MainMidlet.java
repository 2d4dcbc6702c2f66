/*
 * Creates the race canvas on start, shows it and handles its commands. Most commands become key
 * codes passed to the canvas's keyPressed. Login stores the entered phone number, and on service
 * attempt 2 the password, then starts a worker thread on the canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet implements CommandListener {
    public Display display = Display.getDisplay(this);
    public RacerCanvas gameCanvas;
    public Form requestForm;
    public TextField phoneInput, passwordInput;
    
    public Command loginCommand = new Command("Login", Command.HELP, 1);
    public Command cancelCommand = new Command("Cancel", Command.BACK, 1);
    public Command optionCommand = new Command("Option", Command.HELP, 1);
    public Command nextCommand = new Command("Next", Command.HELP, 1);
    public Command backCommand = new Command("Back", Command.BACK, 1);
    public Command selectCommand = new Command("Select", Command.HELP, 1);
    public Command resumeCommand = new Command("Resume", Command.BACK, 1);
    public Command uploadCommand = new Command("Upload", Command.HELP, 1);
    
    public final void startApp() throws MIDletStateChangeException {
      this.gameCanvas = new RacerCanvas(this);
      this.gameCanvas.setCommandListener(this);
      this.display.setCurrent(gameCanvas);
    }
    
    public final void pauseApp() {
    }
    
    /**
     * Cancels the canvas's game timer; any exception, such as a null canvas when startApp never
     * ran, is ignored.
     */
    public final void destroyApp(boolean unconditional) {
    try {
      gameCanvas.gameTimer.cancel();
		}
		catch (Exception e) {
		}

		System.gc();
    }
    
    /**
     * Option, next, select and upload send key code -6, and back and resume send -7, so the canvas
     * decides what each means on its current screen.
     */
    public final void commandAction(Command cmd, Displayable display) {
    if (cmd == this.cancelCommand) {
      this.gameCanvas.addCommand(this.backCommand);
      this.display.setCurrent(this.gameCanvas);
    } else if(cmd == this.loginCommand) {
      gameCanvas.scoreStore.phoneNumber = this.phoneInput.getString();
        
			// The password field is read only on attempt 2; otherwise the stored password keeps
			// its value.
			if(gameCanvas.serviceAttempt == 2)
      gameCanvas.scoreStore.password = this.passwordInput.getString();
	    
			// Fonts are unloaded and collected before being reloaded. The screen and loading state
			// are set before the worker starts, so the new thread sees those values.
			RacerCanvas.unLoadFonts();
			System.gc();
			RacerCanvas.loadFonts(1, 1, 1);
			this.gameCanvas.addCommand(this.backCommand);
			RacerCanvas.screenState = 9;
			RacerCanvas.loadingStatus = 2;
			this.gameCanvas.worker = null;
			// A Java Thread cannot be started twice, so each login builds a new one that runs the
			// canvas.
			this.gameCanvas.worker = new Thread(this.gameCanvas);
			this.gameCanvas.worker.start(); 
			this.display.setCurrent(this.gameCanvas);
    } else if (cmd == this.optionCommand) {
      this.gameCanvas.keyPressed(-6);
    } else if (cmd == this.nextCommand) {
      this.gameCanvas.keyPressed(-6);
    } else if (cmd == this.backCommand) {
      this.gameCanvas.keyPressed(-7);
    } else if (cmd == this.selectCommand) {
      this.gameCanvas.keyPressed(-6);
    } else if (cmd == this.resumeCommand)   {
      this.gameCanvas.keyPressed(-7);
    } else if (cmd == this.uploadCommand) {
      this.gameCanvas.keyPressed(-6);
    }
    }
}
