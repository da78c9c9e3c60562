package blir.mini.oops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import net.sf.robocode.robotpaint.Graphics2DSerialized;
import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.RobotSetup;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.BattleErrorEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IRobotSnapshot;

/**
 * Each test runs a real battle in Robocode's engine against a sample robot and checks one job of
 * the robot from what the engine reports.
 */
public class SplooshluTest
{
	private static final int WIDTH = 800, HEIGHT = 600;

	/** Only one engine can run in a JVM, so all tests share it. */
	private static final RobocodeEngine engine = new RobocodeEngine();

	/** What one battle showed of the robot. */
	private static class Battle extends BattleAdaptor
	{
		final List<String> errors = new ArrayList<>();
		final StringBuilder console = new StringBuilder();
		BattleResults results;
		int wallTurns;
		/** The robot and its enemy at the last turn. */
		IRobotSnapshot me, enemy;

		@Override
		public void onTurnEnded(TurnEndedEvent e)
		{
			// Index 0 is the robot and 1 the enemy, because battle() lists the robot first in the
			// repository string.
			me = e.getTurnSnapshot().getRobots()[0];
			enemy = e.getTurnSnapshot().getRobots()[1];
			console.append(me.getOutputStreamSnapshot());
			// A robot is 36 wide, so its centre within 18 of an edge touches the wall.
			if (Math.min(me.getX(), WIDTH - me.getX()) < 19 || Math.min(me.getY(), HEIGHT - me.getY()) < 19)
				wallTurns++;
		}

		@Override
		public void onBattleCompleted(BattleCompletedEvent e)
		{
			// Indexed results follow the robot order, not the ranking, so 0 stays the robot even
			// when it loses.
			results = e.getIndexedResults()[0];
		}

		@Override
		public void onBattleError(BattleErrorEvent e)
		{
			errors.add(e.getError());
		}
	}

	private static Battle battle(String enemy, int rounds, RobotSetup... setups)
	{
		Battle battle = new Battle();
		engine.addBattleListener(battle);
		// The true makes runBattle block until the battle ends, so every event has arrived before
		// the listener is removed.
		engine.runBattle(new BattleSpecification(new BattlefieldSpecification(WIDTH, HEIGHT), rounds, 450, 0.1, 100, false,
				engine.getLocalRepository("blir.mini.oops.Splooshlu*," + enemy), setups.length == 0 ? null : setups), true);
		// The engine is shared, so a listener left on would keep collecting the next test's
		// battles.
		engine.removeBattleListener(battle);
		// Comparing with an empty list makes a failure print the engine's errors.
		assertEquals(List.of(), battle.errors);
		return battle;
	}

	private static Battle againstSittingDuck()
	{
		// Fixed starts, each robot 100 from a wall, make the wall count repeatable.
		return battle("sample.SittingDuck", 3, new RobotSetup(400.0, 100.0, 0.0), new RobotSetup(400.0, 500.0, 90.0));
	}

	@Test
	public void fightsAndDealsDamage()
	{
		assertTrue(battle("sample.Fire", 3).results.getBulletDamage() > 0);
	}

	@Test
	public void logsEnemyFire()
	{
		assertTrue(battle("sample.Fire", 1).console.toString()
				.matches("(?s).*Enemy Fired! \\(TD=\\d+,TF=\\d+,TB=\\d+,Dodge=(true|false),Fire=(true|false)\\).*"));
	}

	@Test
	public void takesItsOwnHitsForNoEnemyFire()
	{
		// SittingDuck never fires; its energy drops only from the robot's bullets, at least 0.4 each.
		assertFalse(againstSittingDuck().console.toString().contains("Enemy Fired!"));
	}

	@Test
	public void switchesModesOnPoorRecord()
	{
		String console = battle("sample.Crazy", 10).console.toString();
		assertTrue(console.contains("Switching firing modes."));
		assertTrue(console.contains("Switching dodge modes."));
	}

	@Test
	public void keepsOffTheWalls()
	{
		// Its wall check broken, the robot touches a wall in thousands of turns here.
		assertTrue(againstSittingDuck().wallTurns < 200);
	}

	@Test
	public void paintsTwoCirclesAroundTheEnemy() throws ReflectiveOperationException
	{
		Battle battle = againstSittingDuck();
		// The snapshot's class lives in the engine's own class loader, so it is called by reflection.
		Object paintCalls = battle.me.getClass().getMethod("getGraphicsCalls").invoke(battle.me);
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2DSerialized calls = new Graphics2DSerialized();
		calls.setPaintingEnabled(true);
		calls.processTo(image.createGraphics(), paintCalls);
		// The red pixels lie on two circles around the enemy: at the smallest and largest distance.
		List<Double> distances = new ArrayList<>();
		for (int x = 0; x < WIDTH; x++)
			for (int y = 0; y < HEIGHT; y++)
				if (image.getRGB(x, y) == 0xFFFF0000)
					distances.add(Math.hypot(x - battle.enemy.getX(), y - battle.enemy.getY()));
		assertFalse("nothing red is painted", distances.isEmpty());
		// The enemy's last-turn position is used, which only holds because SittingDuck never
		// moves.
		double near = Collections.min(distances), far = Collections.max(distances);
		assertTrue(far - near > 10);
		// A 3-pixel band allows for line width. With near 50 and far 80, 52 passes but 65 fails.
		for (double d : distances)
			assertTrue(d + " is on neither circle", Math.min(d - near, far - d) < 3);
	}
}
