package com.lorvozo.globallauncher.util;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The debug console: a Form listing the entries that Log kept, newest first. Back returns to the
 * screen that opened it.
 */
public class LogForm extends Form implements CommandListener {

    public static final Command COMMAND_BACK = new Command("Back", Command.BACK, 1);

    private static MIDlet midlet;

    private final Displayable previous;

    private LogForm(Displayable previous) {
        super("Debug console");
        this.previous = previous;
        String[] entries = Log.getEntries();
        for (int i = entries.length - 1; i >= 0; i--) {
            append(entries[i] + "\n");
        }
        addCommand(COMMAND_BACK);
        setCommandListener(this);
    }

    /**
     * Gives the console the MIDlet whose Display shows it.
     */
    public static void setMIDlet(MIDlet m) {
        midlet = m;
    }

    public static void show(Displayable previous) {
        Display.getDisplay(midlet).setCurrent(new LogForm(previous));
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == COMMAND_BACK) {
            Display.getDisplay(midlet).setCurrent(previous);
        }
    }
}
