/*
 * Exercises the /welnenia stage command, StageUtil and the script binding through a booted host
 * whose console output is captured. Each test boots into its own temp dir and the host is stopped
 * afterwards. run joins a line's result with the feedback it printed, and clientFlags reads the
 * flags the client player sees, so tests can check both the server state and its sync.
 */
package com.welnenia.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welnenia.stage.StageUtil;

import dev.latvian.mods.kubejs.script.ScriptManager;
import dev.latvian.mods.kubejs.script.ScriptType;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StageConsoleTest {
    @TempDir
    Path dir;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Main.Host host;

    private Main.Host boot() {
        // Output is captured with autoflush, so run can read it right after host.run returns.
        return host = Main.boot(dir, new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    /** Runs a console line and returns its result together with the feedback it printed. */
    private String run(String line) {
        // Cleared first so the string holds only this line's feedback, e.g. "1 Stage flags of Dev:
        // boss_1".
        out.reset();
        return host.run(line) + " " + out.toString(StandardCharsets.UTF_8).strip();
    }

    private List<String> clientFlags() {
        // Read on the client thread and joined, so the check sees what reached the client rather
        // than server state.
        return host.client().submit(() -> StageUtil.getStageFlags(host.client().player)).join();
    }

    @AfterEach
    void stop() {
        // Null if the test never reached boot.
        if (host != null) host.stop();
    }

    @Test
    void typedStageCommandChangesFlagsAndAnswers() {
        boot();
        // A "Dev: " prefix runs the line as that player; the feedback reaches Dev and a bracketed
        // copy is also printed.
        assertEquals("1 [Dev] Added stage flag boss_1 to Dev\n[Dev: Added stage flag boss_1 to Dev]",
                run("Dev: /welnenia stage add boss_1"));
        assertEquals("1 Stage flags of Dev: boss_1", run("/welnenia stage list Dev"));
        assertEquals("1 [Dev] Removed stage flag boss_1 from Dev\n[Dev: Removed stage flag boss_1 from Dev]",
                run("Dev: /welnenia stage remove boss_1"));
        assertEquals(List.of(), StageUtil.getStageFlags(host.dev()));
    }

    @Test
    void flagsSurviveRestartAndReachTheClient() {
        boot();
        run("Dev: /welnenia stage add boss_1");
        assertEquals(List.of("boss_1"), clientFlags());
        // Stopping through the console command and booting again in the same dir shows the flag
        // was saved and sent to the client again.
        host.run("stop");
        assertFalse(host.isRunning());
        boot();
        assertEquals("1 Stage flags of Dev: boss_1", run("/welnenia stage list Dev"));
        assertEquals(List.of("boss_1"), clientFlags());
        assertEquals("0 Stage flags of Guest:", run("/welnenia stage list Guest"));
    }

    @Test
    void serverScriptSeesStageUtilStartupScriptDoesNot() {
        boot();
        // "true true" is the returned value followed by the printed feedback.
        assertEquals("true true", run("Dev: js ViScriptStageUtil.addStageFlag(player, \"x\")"));
        assertEquals(List.of("x"), StageUtil.getStageFlags(host.dev()));
        assertEquals("true true", run("Dev: js ViScriptStageUtil.hasStageFlag(player, \"x\")"));
        // A startup script evaluation has no such binding, so typeof gives undefined.
        assertEquals("undefined", ScriptManager.evaluate(ScriptType.STARTUP, "typeof ViScriptStageUtil", Map.of()));
    }

    @Test
    void stageUtilNormalizesFlags() {
        boot();
        ServerPlayer dev = host.dev();
        // Entries are trimmed and deduplicated and blanks are dropped, so " a", "a", "  ", "b"
        // store a and b; the result is true because something was added.
        assertTrue(host.call(() -> StageUtil.addStageFlags(dev, List.of(" a", "a", "  ", "b"))));
        assertEquals(List.of("a", "b"), StageUtil.getStageFlags(dev));
        // "b " trims to a flag already held and " " is blank, so nothing changes and the result is
        // false.
        assertFalse(host.call(() -> StageUtil.addStageFlags(dev, List.of("b ", " "))));
        assertTrue(StageUtil.hasStageFlag(dev, " a "));
        assertFalse(StageUtil.hasStageFlag(dev, " "));
        // Null and blank entries are skipped, " c" and "c " collapse to one c, and a is already
        // held.
        assertEquals(List.of("c"), StageUtil.getMissingStageFlags(dev, Arrays.asList(" c", null, "a", "c ", "")));
        assertFalse(host.call(() -> StageUtil.removeStageFlag(dev, " ")));
        assertTrue(host.call(() -> StageUtil.removeStageFlag(dev, " a")));
        assertEquals(List.of("b"), clientFlags());
    }

    @Test
    void stageCommandResultsAndPermission() {
        boot();
        run("Dev: /welnenia stage add boss_1");
        // The quoted flag trims to boss_1, which Dev already has, so the result is 0.
        assertEquals("0 [Dev] Dev already has stage flag boss_1\n[Dev: Dev already has stage flag boss_1]",
                run("Dev: /welnenia stage add \" boss_1 \""));
        assertEquals("0 [Dev] The stage flag must not be empty", run("Dev: /welnenia stage add \"  \""));
        assertEquals("0 [Dev] Guest has no stage flag boss_1\n[Dev: Guest has no stage flag boss_1]",
                run("Dev: /welnenia stage remove boss_1 Guest"));
        // Guest lacks the permission, so the stage subcommand does not exist for it.
        assertEquals("0 [Guest] Unknown or incomplete command", run("Guest: /welnenia stage list"));
        // The console has no player to default to, so add without a target fails.
        assertEquals("0 A player is required to run this command here", run("/welnenia stage add x"));
        ServerPlayer mod = new ServerPlayer(host.server(), host.server().overworld(), "Mod", 2);
        host.call(() -> { host.server().getPlayerList().placeNewPlayer(mod); return null; });
        // Mod, joined on the server thread, may list its own flags where Guest could not.
        assertEquals("0 [Mod] Stage flags of Mod:", run("Mod: /welnenia stage list"));
    }
}
