/*
 * Application entry point: on the first start it builds the game canvas, shows it, gives the
 * display to GameUtil for vibration and the canvas to RaceCar.sound, then hands control to the
 * canvas's startGame.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class PinballMIDlet extends MIDlet implements CommandListener {

    private PinballCanvas gameCanvas;

    /**
     * Returns at once once the canvas exists, since the platform calls startApp again on resume;
     * an IOException ends startup silently.
     */
    public final void startApp() {
        if (gameCanvas != null) {
            return;
        }
        try {
            gameCanvas = new PinballCanvas();
            Display display = Display.getDisplay(this);
            display.setCurrent(gameCanvas);
            GameUtil.setDisplay(display);
            RaceCar.sound = gameCanvas;
            System.gc();
            gameCanvas.startGame(this);
        } catch (IOException ioException) {
        }
    }

    public final void pauseApp() {
        Level.stageLoaded = true;
    }

    public final void destroyApp(boolean unconditional) {
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Only an EXIT command reacts, by ending the application.
        if (command.getCommandType() == Command.EXIT) {
            exitApp();
        }
    }

    public final void exitApp() {
        notifyDestroyed();
    }
}
