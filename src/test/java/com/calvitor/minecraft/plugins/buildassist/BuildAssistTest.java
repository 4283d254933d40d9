/*
 * Checks from the console that the plug-in binds its nine commands and writes its save files when
 * disabled. The second test drives Console.main itself, swapping standard input and output for a
 * script and a buffer.
 */
package com.calvitor.minecraft.plugins.buildassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;

import org.bukkit.Console;
import org.junit.Test;

public class BuildAssistTest extends ConsoleHarness {
    private static final String[] COMMANDS = {"bareset", "baautotorch", "baextend", "bafill", "baclear",
        "baquickreturn", "basound", "baportcullisknockallow", "baportcullisknockdeny"};

    @Test
    public void loadsWithAllNineCommandsBoundAndSavesOnDisable() {
        for (String command : COMMANDS) {
            // Each command sent by the console must answer with the player-only message, which
            // shows it reached the plug-in's executor rather than getting the unknown-command
            // reply.
            assertTrue(command, run("console " + command).startsWith("[console] This command must be run by a player."));
        }
        run("stop");
        for (String save : new String[] {"baautotorch", "baquickreturn", "babuildportcullis"}) {
            assertTrue(save, new File(folder.getRoot(), "plugins/BuildAssist/" + save + ".save").isFile());
        }
    }

    @Test
    public void consoleReadsPipedActionsUntilStop() throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream("join Alice\n/bareset\nconsole bafill\nstop\n".getBytes("UTF-8")));
            System.setOut(new PrintStream(printed, true));
            Console.main(new String[] {folder.getRoot().getPath()});
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        // The whole captured output must be this one console reply, so the join and /bareset lines
        // are expected to print nothing.
        assertEquals("[console] This command must be run by a player.", printed.toString().trim());
        assertTrue(new File(folder.getRoot(), "plugins/BuildAssist/baautotorch.save").isFile());
    }
}
