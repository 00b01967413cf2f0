/*
 * Tests the game window by driving its panel with synthetic mouse events and reading the panel's
 * fields directly. Each test calls start, which can write an rc file into a temporary home folder,
 * points user.home at it and builds a new FrictionGame. The close hook disposes the last game.
 * Clicks run through invokeAndWait on the event thread, and await polls until the game reaches an
 * expected state.
 */
import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FrictionGameTest
{
    /**
     * A fresh folder for each test serves as the home directory, so rc files written here never
     * touch the real one.
     */
    @Rule
    public TemporaryFolder home = new TemporaryFolder();
    FrictionGame game;

    @BeforeClass
    public static void loadMouseEvent() throws Exception
    {
	// loaded here first: loading it on this thread while the new window gets its first
	// pointer event from the X server can deadlock the JDK
	Class.forName("java.awt.event.MouseEvent");
    }

    @After
    public void close()
    {
	if(game != null)
	    game.dispose();
    }

    FrictionGame.FrictionPanel start(String rc) throws Exception
    {
	// Disposes a window left by an earlier start in the same test, as in the second start of the
	// first test.
	close();
	// With null no rc file is written; otherwise the given text plus a newline is the whole file.
	if(rc != null)
	    Files.writeString(new File(home.getRoot(), ".3210rc").toPath(), rc + "\n");
	// Must be set before the constructor runs, since the stored high score is checked straight
	// after it.
	System.setProperty("user.home", home.getRoot().getPath());
	game = new FrictionGame();
	return(game.fp);
    }

    void shoot(int x) throws Exception
    {
	// aimed and clicked in one go on the event thread, so that no pointer event comes between
	FrictionGame.FrictionPanel fp = game.fp;
	SwingUtilities.invokeAndWait(() ->
	{
	    fp.mouseMoved(new MouseEvent(fp, MouseEvent.MOUSE_MOVED, 0, 0, x, 300, 0, false));
	    fp.mouseClicked(new MouseEvent(fp, MouseEvent.MOUSE_CLICKED, 0, 0, x, 300, 1, false));
	});
    }

    void click() throws Exception
    {
	FrictionGame.FrictionPanel fp = game.fp;
	SwingUtilities.invokeAndWait(() ->
	    fp.mouseClicked(new MouseEvent(fp, MouseEvent.MOUSE_CLICKED, 0, 0, 225, 300, 1, false)));
    }

    static void await(String what, BooleanSupplier state) throws Exception
    {
	// The deadline is 30 seconds, checked every 10 ms; fail throws, which ends the loop.
	long end = System.currentTimeMillis() + 30000;
	while(!state.getAsBoolean())
	{
	    if(System.currentTimeMillis() > end)
		fail("timed out waiting for: " + what);
	    Thread.sleep(10);
	}
    }

    @Test
    public void startShowsWindowAndStoredHighScore() throws Exception
    {
	FrictionGame.FrictionPanel fp = start("7");
	assertTrue(game.isVisible());
	assertEquals("Gimme Friction offline remake", game.getTitle());
	assertEquals(450, fp.getWidth());
	assertEquals(600, fp.getHeight());
	assertEquals(7, fp.hiscore);
	// The text "none" is not a number, and the high score comes out as 0.
	assertEquals(0, start("none").hiscore);
    }

    @Test
    public void shotStopsAboveLineAndGrowsIntoBall() throws Exception
    {
	FrictionGame.FrictionPanel fp = start(null);
	shoot(225);
	assertFalse(fp.ready);
	double[] seen = new double[2];
	// The ball's y is read twice while the event thread is held for 100 ms, so equal values show
	// the ball only moves on that thread.
	SwingUtilities.invokeAndWait(() ->
	{
	    seen[0] = fp.by;
	    try { Thread.sleep(100); } catch(InterruptedException e) {}
	    seen[1] = fp.by;
	});
	assertEquals("the ball moved while the event thread was busy", seen[0], seen[1], 0);
	await("bounce off the top", () -> fp.bay > 0);
	click();
	// The ball must still be rising after the bounce and above the baseline, proving the click did
	// not restart it.
	assertTrue("a second click relaunched the moving ball", fp.bay > 0 && fp.by < fp.baseline);
	await("new ball", () -> fp.ready && fp.balls.size() == 1);
	FrictionGame.FrictionPanel.FrictionBall b = fp.balls.get(0);
	assertEquals(3, b.hits);
	assertTrue(b.radius > 10);
	// The tolerance of 1e-9 allows for floating-point error when the ball touches an edge.
	assertTrue(b.x - b.radius >= -1e-9 && b.x + b.radius <= fp.w + 1e-9);
	assertTrue(b.y - b.radius >= -1e-9 && b.y + b.radius <= fp.baseline + 1e-9);

	// At x 445 the shot goes nearly sideways on the 450-wide panel.
	shoot(445);
	await("sideways shot stops", () -> fp.ready);
	assertFalse(fp.ingame);
	assertTrue(fp.by > fp.baseline - 10);
	assertEquals(1, fp.balls.size());
	assertEquals(-1, fp.gameover);
    }

    @Test
    public void hitScoresThenReturningShotEndsGameAndClickStartsNew() throws Exception
    {
	FrictionGame.FrictionPanel fp = start(null);
	// With one hit left, the shot removes the ball, giving score 1, which is also saved as the new
	// high score.
	FrictionGame.FrictionPanel.FrictionBall b = fp.new FrictionBall(225, 300, 30);
	b.hits = 1;
	fp.balls.add(b);
	shoot(225);
	await("game over", () -> fp.gameover >= 0);
	assertTrue(fp.balls.isEmpty());
	assertEquals(1, fp.score);
	assertEquals(1, fp.hiscore);
	assertEquals("1", Files.readString(new File(home.getRoot(), ".3210rc").toPath()).trim());

	click();
	assertTrue(fp.balls.isEmpty());
	assertEquals(0, fp.score);
	assertEquals(-1, fp.gameover);
	assertTrue(fp.ready);

	FrictionGame.FrictionPanel.FrictionBall three = fp.new FrictionBall(225, 300, 30);
	fp.balls.add(three);
	shoot(225);
	await("game over", () -> fp.gameover >= 0);
	// A new ball starts with 3 hits, as the earlier test shows, so one hit leaves 2 and adds no
	// score.
	assertEquals(2, three.hits);
	assertEquals(0, fp.score);
	await("balls shrink", () -> three.radius < 30);
    }

    public static class CloseWindow
    {
	/**
	 * Runs in a child JVM, so any exit on close ends that process rather than the test runner.
	 */
	public static void main(String[] arg)
	{
	    FrictionGame g = new FrictionGame();
	    g.dispatchEvent(new WindowEvent(g, WindowEvent.WINDOW_CLOSING));
	}
    }

    @Test
    public void closingWindowEndsProgram() throws Exception
    {
	Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				       "-Duser.home=" + home.getRoot(), "-cp", System.getProperty("java.class.path"),
				       CloseWindow.class.getName()).inheritIO().start();
	boolean ended = p.waitFor(10, TimeUnit.SECONDS);
	// Kills the child if it outlived the wait, so a failing test leaves no process behind.
	p.destroyForcibly();
	assertTrue("program still running after the window closed", ended);
	assertEquals(0, p.exitValue());
    }

    @Test
    public void infoPrintsMembersOfClassOnly() throws Exception
    {
	PrintStream out = System.out;
	ByteArrayOutputStream buf = new ByteArrayOutputStream();
	// Output goes to a buffer and is restored in the finally block, even when an assertion fails.
	System.setOut(new PrintStream(buf, true));
	try
	{
	    FrictionGame.info("FrictionGame");
	    assertTrue(buf.toString().contains("public FrictionGame()"));
	    assertTrue(buf.toString().contains("public static void FrictionGame.main(java.lang.String[])"));
	    buf.reset();
	    FrictionGame.info("NoSuchClass");
	    assertEquals("", buf.toString());
	}
	finally
	{
	    System.setOut(out);
	}
    }
}
