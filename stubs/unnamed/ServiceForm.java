// Stand-in for the outside SMS billing kit's offer screen (not part of the project), written from
// GameMIDlet.showPanel alone. It shows the offer's title and text with OK and back commands, sends
// nothing, and answers unpaid to its callback on either command. Only a direct call of
// answer(true) (a test's own call) makes it answer paid.
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class ServiceForm extends Form implements CommandListener {
    private ServiceCallback callback;

    public ServiceForm(MIDlet midlet, Canvas canvas, String provider, String channel, String region,
            String portal, int compileId, String title, String text, String phone) {
        super(title);
        this.append(text);
        this.addCommand(new Command("OK", Command.OK, 1));
        this.addCommand(new Command("Back", Command.BACK, 2));
        this.setCommandListener(this);
    }

    public void setCallback(ServiceCallback callback) {
        this.callback = callback;
    }

    public void commandAction(Command c, Displayable d) {
        this.answer(false);
    }

    public void answer(boolean paid) {
        this.callback.onResult(paid);
    }
}
